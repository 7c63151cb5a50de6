/*
 * Stand-in for the Zego Express voice engine (a voice service and the audio device are not
 * rebuilt): it keeps the room, the published stream and the played streams with their volumes,
 * logging each call under the tag "Zego". With the spectrum monitor on, it reports the spectrum of
 * each played stream every 500 ms on the main thread; no audio arrives here, so it is silence.
 */
package im.zego.zegoexpress;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoUser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZegoExpressEngine {

    private static final String TAG = "Zego";
    private static final int SPECTRUM_BANDS = 64;

    private final IZegoEventHandler eventHandler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> playing = new LinkedHashMap<>();

    private ZegoExpressEngine(IZegoEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public static ZegoExpressEngine createEngine(ZegoEngineProfile profile, IZegoEventHandler eventHandler) {
        Log.i(TAG, "createEngine appID " + profile.appID);
        return new ZegoExpressEngine(eventHandler);
    }

    public void loginRoom(String roomID, ZegoUser user) {
        Log.i(TAG, "loginRoom " + roomID + " as " + user.userID);
    }

    public void logoutRoom(String roomID) {
        Log.i(TAG, "logoutRoom " + roomID);
    }

    public void startPublishingStream(String streamID) {
        Log.i(TAG, "startPublishingStream " + streamID);
    }

    public void stopPublishingStream() {
        Log.i(TAG, "stopPublishingStream");
    }

    public void startPlayingStream(String streamID) {
        playing.put(streamID, 100);
        Log.i(TAG, "startPlayingStream " + streamID);
    }

    public void stopPlayingStream(String streamID) {
        playing.remove(streamID);
        Log.i(TAG, "stopPlayingStream " + streamID);
    }

    public void setPlayVolume(String streamID, int volume) {
        if (playing.containsKey(streamID))
            playing.put(streamID, volume);
        Log.i(TAG, "setPlayVolume " + streamID + " " + volume);
    }

    public void startAudioSpectrumMonitor() {
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!playing.isEmpty()) {
                    HashMap<String, float[]> spectrums = new HashMap<>();
                    for (String streamID : playing.keySet())
                        spectrums.put(streamID, new float[SPECTRUM_BANDS]);
                    eventHandler.onRemoteAudioSpectrumUpdate(spectrums);
                }
                main.postDelayed(this, 500);
            }
        }, 500);
    }
}
