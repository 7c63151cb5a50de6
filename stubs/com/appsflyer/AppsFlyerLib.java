/*
 * Stand-in for the AppsFlyer SDK (attribution and event analytics), with only the members the
 * app calls: it keeps the customer user id and logs each event it would report under the tag
 * "AppsFlyer".
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void start(Context context, String devKey) {
        Log.i("AppsFlyer", "start for " + customerUserId);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i("AppsFlyer", "event " + eventName + " " + eventValues + " of " + customerUserId);
    }
}
