/*
 * Routes commands from the Unity game to native Android handlers and sends results back as JSON
 * text. SendToJava lowercases the key and either handles the command itself or forwards the method
 * and data to the matching SDK or activity class. The commands it handles itself are clipboard
 * copy, app restart, logging, system info and permission checks. Replies go through SendToGame,
 * which adds key and method fields to the JSON and delivers it to the game object named "Native".
 * The local handlers use the activity held in UnityPlayerActivity.context, so it must be set
 * before they run.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.unity3d.player.SDK.SDK_AppLovin;
import com.unity3d.player.SDK.SDK_AppsFlyer;
import com.unity3d.player.SDK.SDK_FaceBook;
import com.unity3d.player.SDK.SDK_Firebase;
import com.unity3d.player.SDK.SDK_Google;
import com.unity3d.player.SDK.SDK_JustPay;
import com.unity3d.player.SDK.SDK_OpenUrl;
import com.unity3d.player.SDK.SDK_WhatsApp;
import com.unity3d.player.SDK.SDK_zego;
import com.unity3d.player.manager.mInputManager;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityToNative {

    /**
     * The key picks the handler. For copy, log and openurl the method argument is the payload
     * itself; elsewhere it names a sub-command and data carries its arguments. Keys that match no
     * case are ignored.
     */
    public static void SendToJava(String key,String method,Map<String, String> data) {
        // Log commands are not echoed here, so each one is written once, under the UnityLog tag.
        if(!"log".equals(key)){
            Log.i("SendToJava",key+"."+method +":"+data.toString());
        }
        // Locale.ENGLISH keeps matching the same on every device, so "SysInfo" becomes "sysinfo"
        // even under a locale with different rules for the letter I.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "copy":
                textCopy(method);
                break;
            case "restart":
                restartAPP();
                break;
            case "log":
                Log(method);
                break;
            case "firebase":
                SDK_Firebase.SendToJava(method,data);
                break;
            case "sysinfo":
                getSysInfo();
                break;
            case "getpermission":
                getPermission(data);
                break;
            case "facebook":
                SDK_FaceBook.SendToJava(method,data);
                break;
            case "google":
                SDK_Google.SendToJava(method,data);
                break;
            case "activity":
                UnityPlayerActivity.SendToJava(method,data);
                break;
            case "justpay":
                SDK_JustPay.SendToJava(method,data);
                break;
            case "appsflyer":
                SDK_AppsFlyer.SendToJava(method,data);
                break;
            case "applovin":
                SDK_AppLovin.SendToJava(method,data);
                break;
            case "whatsapp":
                SDK_WhatsApp.SendToJava(method,data);
                break;
            case "zego":
                SDK_zego.SendToJava(method,data);
                break;
            case "inputmanager":
                mInputManager.SendToJava(method,data);
                break;
            case "openurl":
                SDK_OpenUrl.LoadUrl(method);
                break;
        }
    }

    /**
     * 发送数据到游戏组件
     * @param key 类型
     * @param method 方法
     * @param jsonObject 数据
     */
    public static void SendToGame(String key,String method,JSONObject jsonObject){
        SendToGame(key, method, jsonObject,true);
    }
    public static void SendToGame(String key,String method,JSONObject jsonObject,boolean log){
        // A null payload becomes an empty object, so the game still gets a message such as
        // {"key":"sysInfo","method":"sysInfo"}.
        if(jsonObject == null) jsonObject = new JSONObject();
        try {
            // These fields overwrite any entries with the same name in the caller's object, which
            // is changed in place.
            jsonObject.put("key", key);
            jsonObject.put("method", method);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(key!="zego"){
            Log.i("SendToGame", jsonObject.toString());
        }
        // The whole message is passed as one string argument to the SendToGame method of the
        // "Native" GameObject.
        UnityPlayer.UnitySendMessage("Native","SendToGame",jsonObject.toString());
    }

    /**
     * 获取系统信息
     */
    private static void getSysInfo() {
        // The network country ISO comes from the current mobile network and can be empty when the
        // device is registered on none.
        TelephonyManager telephonyManager =((TelephonyManager) UnityPlayerActivity.context.getSystemService(Context.TELEPHONY_SERVICE));
        String Local = telephonyManager.getNetworkCountryIso();
        // Daylight is true and style 0 is TimeZone.SHORT, so this gives a short abbreviation in
        // the default locale rather than a long name.
        String timeZone= TimeZone.getDefault().getDisplayName(true, 0);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("local",Local);
            jsonObject.put("timeZone",timeZone);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SendToGame("sysInfo", "sysInfo",jsonObject);
    }

    /**
     * 复制文本
     */
    private static void textCopy(String text) {
        // Gets a handle to the clipboard service.
        ClipData clip = ClipData.newPlainText("", text);
        // Set the clipboard's primary clip.
        ClipboardManager clipboard = (ClipboardManager)UnityPlayerActivity.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // This replaces whatever the clipboard held, using an empty label.
        clipboard.setPrimaryClip(clip);
    }

    /**
     * 重启应用
     */
    private static void restartAPP(){
        Activity activity=UnityPlayerActivity.context;
        // The PendingIntent wraps the app's launcher intent, so the alarm starts the app from its
        // normal entry point.
        PendingIntent intent = PendingIntent.getActivity(
                activity, 0,
                activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()), 0);
        ((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 10, intent); // 10毫秒后重启应用
        // The alarm is set before the process is killed, so it still fires and starts a new
        // process once this one is gone.
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取权限
     * @param data [permission:权限字符串code:回调码]
     */
    private static void getPermission(Map<String, String> data) {
        Activity activity= UnityPlayerActivity.context;
        String permission = data.get("permission");
        // The code entry must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        int code = Integer.parseInt(data.get("code"));
        // 检查权限
        Log.i("权限","获取1："+permission);
        // Below API 23, permissions are granted at install, so this branch is skipped and no reply
        // is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkRes = ContextCompat.checkSelfPermission(activity, permission);
            if (checkRes != PackageManager.PERMISSION_GRANTED) {
                Log.i("权限","获取2："+permission);
                // 请求权限
                activity.requestPermissions(new String[] { permission }, code);
            } else {
                JSONObject obj = new JSONObject();
                try {
                    JSONArray permissionArray = new JSONArray();
                    JSONArray resultArray = new JSONArray();
                    permissionArray.put(permission);
                    // If the permission is already granted, the reply uses parallel arrays where 1
                    // means granted, e.g.
                    // {"permission":["android.permission.CAMERA"],"result":[1],"key":"permission","method":""}.
                    resultArray.put(1);
                    obj.put("permission", permissionArray);
                    obj.put("result",resultArray);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                SendToGame("permission","",obj);
            }
        }
    }

    /**
     * 输出Log
     */
    private static void Log(String str) {
        android.util.Log.i("UnityLog",str);
    }
}
