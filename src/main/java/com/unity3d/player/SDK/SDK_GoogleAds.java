/*
 * Looks up the device advertising id on a background thread and only logs it; nothing is returned
 * or sent to the game.
 */
package com.unity3d.player.SDK;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;

public class SDK_GoogleAds {

    // 获取Android 广告表示符 使用时在线程内调用（调用前不需在主线程调用 GetAdvertisingIdInfo）
    public static void GetGAID() {
        // A separate thread is needed because getAdvertisingIdInfo blocks and must not be called
        // on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayerActivity.context);
                } catch (IOException e) {
                    Log.e("GoogleAds", "IOException");
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.e("GoogleAds", "GooglePlayServicesNotAvailableException");
                } catch (Exception e) {
                    // Any other failure also leaves idInfo null instead of ending the thread with
                    // an exception.
                    Log.e("GoogleAds", "Exception:" + e.toString());
                }
                // Stays an empty string when the lookup failed, and that empty value is logged.
                String advertId = "";

                if (idInfo != null) {
                    advertId = idInfo.getId();
                    Log.w("GoogleAds", "gaid:" + advertId);
                }

                Log.i("GoogleAds", "============== GAID:" + advertId);
            }
        }).start();
    }

}
