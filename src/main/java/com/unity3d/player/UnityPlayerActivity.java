/*
 * Hosts the engine's player view and publishes the activity and player in static fields that the
 * SDK bridges and GetSoftInputDialog read. Both stay null until onCreate runs, and a later
 * onCreate replaces them. Activity results go first to the Facebook callback manager, when one
 * exists, then to Google sign-in, then to JustPay. Permission answers become a JSON message to the
 * game. SendToJava takes the game's activity-level commands; only hidesoftinput is handled.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.SDK.SDK_FaceBook;
import com.unity3d.player.SDK.SDK_Firebase;
import com.unity3d.player.SDK.SDK_Google;
import com.unity3d.player.manager.mInputManager;

import java.util.Locale;
import java.util.Map;

import libx.android.billing.JustPay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: shows the engine's view and keeps the running activity where the SDK bridges read it.
 */
public class UnityPlayerActivity extends Activity {

    public static Activity context;
    public static UnityPlayer mmUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before the SDK inits below, so bridge calls made from here on see this
        // instance.
        context = this;
        mmUnityPlayer = new UnityPlayer(this);
        setContentView(mmUnityPlayer);
        mmUnityPlayer.requestFocus();

        SDK_Firebase.init(this);
        mInputManager.Init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook manager is only present once its bridge has created one. The Google and
        // JustPay receivers get every result, whatever its request code.
        if (SDK_FaceBook.callbackManager != null)
            SDK_FaceBook.callbackManager.onActivityResult(requestCode, resultCode, data);
        SDK_Google.onActivityResult(requestCode, resultCode, data);
        JustPay.INSTANCE.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tells the game the answer in the shape UnityToNative.getPermission sends: result 1 granted,
     * 0 not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JSONObject obj = new JSONObject();
        try {
            JSONArray permissionArray = new JSONArray();
            JSONArray resultArray = new JSONArray();
            // Both arrays are filled in the same order, so index i of result answers index i of
            // permission. For example, RECORD_AUDIO denied gives permission [RECORD_AUDIO] and
            // result [0].
            for (int i = 0; i < permissions.length; i++) {
                permissionArray.put(permissions[i]);
                resultArray.put(grantResults[i] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            }
            obj.put("permission", permissionArray);
            obj.put("result", resultArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This is sent even when building the JSON threw; the object may then lack one or both
        // arrays.
        UnityToNative.SendToGame("permission", "", obj);
    }

    public static void SendToJava(String method, Map<String, String> data) {
        // The comparison is in lower case with an English locale, so any casing works; unknown
        // methods are ignored.
        switch (method.toLowerCase(Locale.ENGLISH)) {
            case "hidesoftinput":
                HideSoftInputDialog();
                break;
        }
    }

    /**
     * The engine's soft input dialog, or null before the engine made one.
     */
    public static g GetSoftInputDialog() {
        return mmUnityPlayer == null ? null : mmUnityPlayer.mSoftInputDialog;
    }

    public static void HideSoftInputDialog() {
        // Posted to the UI thread, where Android requires views to be handled. The dialog is
        // looked up when the runnable runs, not when it is posted.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                g dialog = GetSoftInputDialog();
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }
}
