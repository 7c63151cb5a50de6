/*
 * Google One Tap sign-in for the game. SendToJava lowercases the command and, for "login", calls
 * SignIn. SignIn builds a request that offers only previously authorized accounts, using the
 * server client id from resources, and launches the One Tap UI on the activity with request code
 * REQ_ONE_TAP. The result must be passed into the static onActivityResult. That method reads the
 * credential into the static fields, and onLoginFinish sends them to the game as a
 * "google"/"login" JSON message. Failures at either step are only logged, and the game gets no
 * message.
 */
package com.unity3d.player.SDK;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.unity3d.player.R;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityToNative;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK_Google {

    Intent data ;
    private static final String TAG = "谷歌账号登录";
    private static SignInClient oneTapClient;                               // 谷歌登录客户端
    public static BeginSignInRequest  signInRequest;
    /**
     * Must match the case in onActivityResult, because the result is routed by this code.
     */
    private static final int REQ_ONE_TAP = 2;                               // Can be any integer unique to the Activity.

    private static boolean showOneTapUI = true;
    /**
     * Overwritten on each successful result and kept between logins. Picture becomes an empty
     * string when the credential has no picture.
     */
    public static String Picture = "" , ID = "", Token = "", DisPlayName = "", FamilyName = "" , GivenName = "" , Password = "";


    public static void SendToJava(String type, Map<String, String> t) {

        // Locale.ENGLISH makes "LOGIN" always become "login", whatever the device's language rules
        // for letter case.
        String flag = type.toLowerCase(Locale.ENGLISH);
        switch(flag){
            case "login":
            {
                SignIn();
               break;
            }
            default:
            {
            }
        }
    }


    /* Google Login start********************************************************************************************/
    public static void SignIn()
    {
        signInRequest = BeginSignInRequest.builder()
                .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                        .setSupported(true)
                        // Your server's client ID, not your Android client ID.
                        .setServerClientId(UnityPlayerActivity.context.getString(R.string.default_web_client_id))
                        // Only show accounts previously used to sign in.
                        .setFilterByAuthorizedAccounts(true)
                        .build())
                .build();

        Activity activity = UnityPlayerActivity.context;
        // A new client is made on every SignIn call.
        oneTapClient = Identity.getSignInClient(activity);
        oneTapClient.beginSignIn(signInRequest)
                .addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
                    @Override
                    public void onSuccess(BeginSignInResult result) {
                        try {
                            // The outcome does not come back here; Android delivers it to the
                            // activity's onActivityResult with request code REQ_ONE_TAP. The other
                            // arguments pass no fill-in intent and no flags.
                            activity.startIntentSenderForResult(result.getPendingIntent().getIntentSender(),
                                    REQ_ONE_TAP, null, 0, 0, 0);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e(TAG, "Couldn't start One Tap UI: " + e.getLocalizedMessage());
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // No saved credentials found, or sign-in is not available.
                        Log.d(TAG, e.getLocalizedMessage());
                    }
                });
    }

    public static void onActivityResult(int requestCode , int resultCode , Intent data )
    {
        // Other request codes fall through the switch without any effect.
        switch (requestCode)
        {
            case REQ_ONE_TAP:
            {
                try {
                    // Throws ApiException when no credential can be read from the intent; the
                    // fields then keep their earlier values and nothing is sent.
                    SignInCredential credential = Identity.getSignInClient(UnityPlayerActivity.context).getSignInCredentialFromIntent(data);

                    Token = credential.getGoogleIdToken();
                    ID = credential.getId();
                    DisPlayName = credential.getDisplayName();
                    Picture = credential.getProfilePictureUri() == null ? "" : credential.getProfilePictureUri().toString();
                    FamilyName = credential.getFamilyName();
                    GivenName = credential.getGivenName();
                    Password = credential.getPassword();

                    onLoginFinish();

                } catch (ApiException e) {

                    e.printStackTrace();
                }
            }
        }

    }
    //endregion

    private static void onLoginFinish()
    {
        JSONObject featureJson = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when the value is null, so a null name,
            // password or similar field is left out of the message.
            featureJson.put("id", ID);
            featureJson.put("token", Token );
            featureJson.put("icon", Picture);
            featureJson.put("familyname", FamilyName );
            featureJson.put("displayname", DisPlayName );
            featureJson.put("givename", GivenName );
            featureJson.put("password", Password );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The message is sent even if a put threw, in which case the later keys are missing.
        UnityToNative.SendToGame("google","login",featureJson);
    }

}
