package com.unity3d.player.SDK;

import com.appsflyer.AppsFlyerLib;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * AppsFlyer attribution for the game: init starts it for the game's user, and events are logged
 * by name with their values.
 */
public class SDK_AppsFlyer {

    public static String DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    public static void SendToJava(String type, Map<String, String> t) {
        switch (type.toLowerCase(Locale.ENGLISH)) {
            case "init":
                AppsFlyerLib.getInstance().setCustomerUserId(t.get("uid"));
                AppsFlyerLib.getInstance().start(UnityPlayerActivity.context, DEV_KEY);
                break;
            case "logevent":
                // "event" names the event; every other entry goes with it as a value.
                Map<String, String> values = new HashMap<String, String>(t);
                LogEvent(values.remove("event"), values);
                break;
        }
    }

    public static void LogEvent(String name, Map<String, String> values) {
        AppsFlyerLib.getInstance().logEvent(UnityPlayerActivity.context, name, new HashMap<String, Object>(values));
    }
}
