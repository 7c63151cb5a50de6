/*
 * Connects game commands to AppLovin MAX rewarded ads. SendToJava sends "init" and "showad"
 * commands to init and ShowAd. init stores the unit id and user id, and starts the SDK only if it
 * is not yet initialized; when that start finishes, initRewardAD creates the rewarded ad, attaches
 * a listener and begins loading. Each listener callback logs its event and passes a lowercase
 * event name under "applovin" to the game through UnityToNative.SendToGame. The static rewardedAd
 * and retryAttempt are shared by the listener, the delayed retry and ShowAd, so ShowAd does
 * nothing until initRewardAD has run and an ad has loaded.
 */
package com.unity3d.player.SDK;

import android.os.Handler;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityToNative;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SDK_AppLovin{

    /**
     * Replaced by init with the "unitid" value before the SDK starts, so initRewardAD reads the
     * game-supplied id rather than this initial text.
     */
    private static String ADUnitID = "YOUR_AD_UNIT_ID";

    private static MaxRewardedAd rewardedAd ;
    /**
     * Counts load failures since the last successful load and serves as the exponent of the retry
     * delay.
     */
    private static int retryAttempt;

    /**
     * The command is matched exactly as given, with no lowercasing, and unknown commands are
     * ignored.
     */
    public static void SendToJava(String type, Map<String, String> t) {

        switch(type){
            case "init":
            {
                init(t);
                break;
            }
            case "showad":
            {
                ShowAd(t);
                break;
            }

            default:
            {
            }
        }
    }

    // Initialize the SDKs
    public static void init(Map<String, String> data) {
        //获取登录成功的用户ID
        String rUID = data.get("uid");
        // A map with no "unitid" key leaves ADUnitID null, and initRewardAD later passes that null
        // on.
        ADUnitID = data.get("unitid");

        // If the SDK is already initialized, this call does not reach initRewardAD, so a second
        // init does not rebuild the ad even when the unit id changes.
        if(!AppLovinSdk.getInstance( UnityPlayerActivity.context ).isInitialized()) {
            AppLovinSdk.getInstance(UnityPlayerActivity.context).setMediationProvider("max");
            AppLovinSdk.initializeSdk(UnityPlayerActivity.context, new AppLovinSdk.SdkInitializationListener() {
                @Override
                public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                    // AppLovin SDK is initialized, start loading ads
                    initRewardAD();
                }
            } );
        }

        // The user id is set on every init call, whether or not this call started the SDK.
        AppLovinSdk.getInstance( UnityPlayerActivity.context ).setUserIdentifier(rUID);
    }

    private static void initRewardAD(){

        rewardedAd = MaxRewardedAd.getInstance( ADUnitID , UnityPlayerActivity.context );
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdClicked(MaxAd ad) {
                Log.i("AppLovin", "onAdClicked");
                UnityToNative.SendToGame("applovin", "onadclicked", null);
            }
            @Override
            public void onAdLoaded(MaxAd maxAd) {
                Log.i("AppLovin", "onAdLoaded");
                // Reset retry attempt
                retryAttempt = 0;

                UnityToNative.SendToGame("applovin", "onadloaded", null);

            }
            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.i("AppLovin", "onAdLoadFailed:" + error.getMessage());
                Log.i("AppLovin", "getCode:" + error.getCode());

                retryAttempt++;
                // Waits 2^min(6, retryAttempt) seconds: the first failure waits 2 s, the third 8
                // s, and the sixth and every later one 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow( 2, Math.min( 6, retryAttempt ) ) );
                // The no-argument Handler posts to the Looper of the thread that runs this
                // callback.
                new Handler().postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        rewardedAd.loadAd();
                    }
                }, delayMillis );

                UnityToNative.SendToGame("applovin", "onadloadfailed", null);

            }
            @Override
            public void onAdDisplayed(MaxAd ad) {
                Log.i("AppLovin", "onAdDisplayed");
                UnityToNative.SendToGame("applovin", "onaddisplayed", null);
            }
            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.i("AppLovin", "onAdDisplayFailed");
                // Starts a new load after a failed display so that a later ShowAd can find a ready
                // ad.
                rewardedAd.loadAd();

                UnityToNative.SendToGame("applovin", "onaddisplayfailed", null);

            }
            @Override
            public void onAdHidden(MaxAd maxAd) {
                Log.i("AppLovin", "onAdHidden");
                // After the ad closes, the next ad is loaded at once; without this, isReady would
                // stay false and ShowAd would do nothing.
                rewardedAd.loadAd();

                UnityToNative.SendToGame("applovin", "onadhidden", null);
            }
            @Override
            public void onRewardedVideoStarted(MaxAd ad) {
                Log.i("AppLovin", "onRewardedVideoStarted");
                UnityToNative.SendToGame("applovin", "onrewardedvideostarted", null);
            }
            @Override
            public void onRewardedVideoCompleted(MaxAd ad) {
                Log.i("AppLovin", "onRewardedVideoCompleted");
                UnityToNative.SendToGame("applovin", "onrewardedvideocompleted", null);
                }
            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                Log.i("AppLovin", "onUserRewarded");
                UnityToNative.SendToGame("applovin", "onuserrewarded", null);

            }
        });

        rewardedAd.loadAd();


    }


    /**
     * If no ad is ready, nothing is shown and no event reaches the game.
     */
    public static void ShowAd(Map<String, String> data) {

        if (rewardedAd != null && rewardedAd.isReady()) {

            // When the map lacks a key, an empty string is passed for placement or custom data.
            String placement = "";
            String customDataString = "";
            if(data.containsKey("placement")) placement =data.get("placement");
            if(data.containsKey("custom")) customDataString = data.get("custom");

            rewardedAd.showAd(placement, customDataString  );
        }

    }
}
