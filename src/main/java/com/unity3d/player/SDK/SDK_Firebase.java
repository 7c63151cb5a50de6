/*
 * Passes game commands to Firebase Analytics and Dynamic Links. init must run before any analytics
 * method, because they all use the static fa. "createlink" first builds a long link locally into
 * dLink_long, then requests a short link; the asynchronous success callback sends both to the game
 * as "firebase"/"oncreatelink". "getlinkinfo" reads any pending dynamic link from the activity's
 * intent and returns the query parameters the game named as "onlinkinfo". The class extends
 * Service, but onBind, which returns null, is its only Service member.
 */
package com.unity3d.player.SDK;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityToNative;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK_Firebase extends Service {

    /**
     * Holds the analytics instance set by init. The event methods use it directly, so init must be
     * called before them.
     */
    private static FirebaseAnalytics fa;
    public  static void   init(Context context){
        fa = FirebaseAnalytics.getInstance(context);
    }

    public static void SendToJava(String type,Map<String, String> t)
    {
        // Commands are matched exactly as given, unlike the Facebook and Google bridges, which
        // lowercase them first.
        switch (type)
        {
            case "signup":
            {
                SignUp(t);
                break;
            }
            case "login":
            {Login(t);
                break;
            }
            case "logevent":
            {
                logEvent(t);
                break;
            }
            case "createlink":
            {
                // The long link must be built first: the short-link success callback reads
                // dLink_long, and both links come from the same map.
                CDynamicLink_long(t);
                CDynamicLink(t);
                break;
            }
            case "getlinkinfo":
            {
                GetLinkInfo(t);
                break;
            }
            default:
            {

            }
        }

    }

    public static void logEvent(Map<String, String> data)
    {
        Bundle params = new Bundle();
        // The ITEM_ID parameter takes the "item_name" value; a map without that key gives null.
        params.putString(FirebaseAnalytics.Param.ITEM_ID,data.get("item_name"));
        fa.logEvent("select_content",params);
    }

    //注册
    public static  void SignUp(Map<String, String> data)
    {

        Bundle params = new Bundle();

        // The event has no parameters, and the data map is ignored.
        fa.logEvent("sign_up", params);

    }


    //登录
    public static  void Login(Map<String, String> data)
    {
        Log.i("Firebase","Login");
        Bundle params = new Bundle();
        // The METHOD parameter is always the fixed text "login".
        params.putString(FirebaseAnalytics.Param.METHOD,"login");
        fa.logEvent("login", params);
    }


    /**
     * This String overload is not reached from SendToJava. Each space becomes an underscore, so
     * "level up" is logged as "level_up".
     */
    public static void logEvent(String event)
    {
        String strNew = event.replaceAll(" ", "_");
        fa.logEvent(strNew, new Bundle());
    }



    private static String dLink_long = "";
    // 创建动态链接
    public static void CDynamicLink_long(Map<String, String> data)
    {
        String link = "https://play.google.com/store/apps/details?id=com.example.game";
        // Each entry is added as &key=value with no URL encoding. For example, {ref=abc} gives
        // "...?id=com.example.game&ref=abc", and the order of entries follows the map's iteration
        // order.
        for(String key : data.keySet()){
            String value= data.get(key);
            link = link+"&"+key+"="+value;
        }

        Log.i("创建动态链接:",link);

        DynamicLink.GoogleAnalyticsParameters.Builder googleAnalyticsParams = new DynamicLink.GoogleAnalyticsParameters.Builder();

        DynamicLink.AndroidParameters.Builder android = new   DynamicLink.AndroidParameters.Builder("com.example.game");

        // buildDynamicLink builds the long link locally and returns at once, so dLink_long is set
        // before CDynamicLink runs.
        Uri dynamicLinkUri = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix("https://links.example/")
                .setAndroidParameters( android.build())
                .setGoogleAnalyticsParameters(googleAnalyticsParams.build())
                .buildDynamicLink().getUri();
                dLink_long = dynamicLinkUri.toString();

    }

    private static String dLink_short = "";
    // 创建动态链接
    public static void CDynamicLink(Map<String, String> data)
    {
        String link = "https://play.google.com/store/apps/details?id=com.example.game";
        for(String key : data.keySet()){
            String value= data.get(key);
            link = link+"&"+key+"="+value;
        }

        Log.i("创建动态链接:",link);

        DynamicLink.GoogleAnalyticsParameters.Builder googleAnalyticsParams = new DynamicLink.GoogleAnalyticsParameters.Builder();

        DynamicLink.AndroidParameters.Builder android = new   DynamicLink.AndroidParameters.Builder("com.example.game");
        // The only difference from the long link is this fallback URL, which is the same store
        // link carrying the parameters.
        android.setFallbackUrl(Uri.parse(link));

        // buildShortDynamicLink returns a Task, and exactly one of the two listeners below
        // receives its outcome later.
        FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix("https://links.example/")
                .setAndroidParameters( android.build())
                .setGoogleAnalyticsParameters(googleAnalyticsParams.build())
                .buildShortDynamicLink().addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    @Override
                    public void onSuccess(ShortDynamicLink t) {

                        dLink_short = t.getShortLink().toString();
                        Log.i("Firebase",dLink_short);

                        JSONObject datajson = new JSONObject();
                        try {
                            datajson.put("link", dLink_short);
                            datajson.put("link_long", dLink_long);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The message is sent even if a put failed, in which case that key is
                        // missing.
                        UnityToNative.SendToGame("firebase","oncreatelink",datajson);


                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure the error is only logged, and the game receives no
                        // "oncreatelink" message.
                        Log.i("Firebase","失败："+e.getMessage());
                    }
                });

    }


    // 获取深度链接信息
    public static  void GetLinkInfo(Map<String, String> data)
    {
        Log.i("Firebase","GetLinkInfo");

        Activity  context = UnityPlayerActivity.context;

        // The listener is tied to the activity, so the Tasks API removes it if the activity stops
        // before the result arrives.
        FirebaseDynamicLinks.getInstance().getDynamicLink(context.getIntent())
                .addOnSuccessListener(context, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        if( deepLink != null) {
                            JSONObject datajson = new JSONObject();

                            // Only the keys the game asked for and the link holds are copied; the
                            // map's values are ignored.
                            for(String key : data.keySet()){
                                // The map's keys name query parameters: keys {ref} with a link
                                // ending "&ref=abc" produce {"ref":"abc"}.
                                String value= deepLink.getQueryParameter(key);
                               if(value != null)
                               {
                                   //显示参数值
                                   Log.i("Firebase",value);

                                   try { datajson.put(key, value); }
                                   catch (JSONException e) { e.printStackTrace(); }
                               }
                            }

                            UnityToNative.SendToGame("firebase","onlinkinfo",datajson);

                        }
                        else
                        {
                            // When there is no link, the game receives no "onlinkinfo" message.
                            Log.i("Firebase","没有信息");
                        }
                    }
                });

    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so nothing can bind to this service.
        return null;
    }

}
