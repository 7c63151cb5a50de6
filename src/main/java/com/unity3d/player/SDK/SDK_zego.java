/*
 * Drives ZEGO Express voice chat for the game, with SendToJava mapping lowercased names to room,
 * publish and play calls. Init comes first, because it sets the user id used by LoginRoom and the
 * stream id "sm_" plus that id, which StartPush publishes. One engine is created on first use and
 * shared by every call. Between calls the class keeps the current room id and the list of played
 * streams, and LogoutRoom stops and clears that list. The engine's spectrum callback sends one
 * averaged level per remote stream to the game.
 */
package com.unity3d.player.SDK;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityToNative;

import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.entity.ZegoEngineProfile;
import im.zego.zegoexpress.entity.ZegoUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK_zego {

    private static final long APP_ID = 0L;
    private static final String APP_SIGN = "YOUR_ZEGO_APP_SIGN";
    private static ZegoExpressEngine engine;
    /**
     * Holds "" when no room is joined. LoginRoom uses this value to decide whether to leave a room
     * first.
     */
    private static String roomId = "";

    /**
     * Holds the streams started by StartPull, without duplicates, so that LogoutRoom can stop each
     * of them.
     */
    private static ArrayList<String> streamList = new ArrayList<>();
    private static String streamId = "";
    private static String userId = "";
    /**
     * Returns the mean of the values, truncated to int. For example, {2.0, 3.0, 5.5} gives 10.5 /
     * 3 = 3.5, which becomes 3. An empty array gives 0f / 0, which is NaN, and that casts to 0.
     */
    private static int getVolume(float[] sound_volumes){
        float sum = 0f;
        for(float volume : sound_volumes)
        {
            sum+=volume;
        }
        return (int)(sum/sound_volumes.length);
    }

    /**
     * Names are lowercased before matching, and unknown names do nothing. "startpull" passes the
     * whole map, whose keys are the stream ids.
     */
    public static void SendToJava(String method, Map<String, String> _map){
        switch (method.toLowerCase(Locale.ENGLISH))
        {
            case "init":
                Init(_map.get("uid"));
                break;
            case "loginroom":
                LoginRoom(_map.get("roomid"));
                break;
            case "startpull":
                StartPull(_map);
                break;
            case "startpush":
                StartPush();
                break;
            case "stoppush":
                StopPush();
                break;
            case "stoppull":
                StopPull(_map.get("uid"));
                break;
            case "logoutroom":
                LogoutRoom();
                break;
            case "setvolume":
                SetVolume(_map);
                break;
        }
    }

    public static void GetPermission(Activity context){
        final String[] PERMISSIONS_RECORD_AUDIO = {
                Manifest.permission.RECORD_AUDIO,
        };
        // Below API 23 (M), the permission is granted at install, so nothing is requested. Request
        // code 101 is the code the activity's permission result callback receives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                //申请录音权限
                context.requestPermissions(PERMISSIONS_RECORD_AUDIO, 101);
            }
        }
    }

    public static void Init(String _uid){
        // A different user id first leaves the room and stops every stream, while the same id
        // keeps the room. For example, uid "42" gives stream "sm_42".
        if(!Objects.equals(_uid, userId))
            LogoutRoom();
        userId = _uid;
        streamId ="sm_"+_uid;
    }
    //登入房间
    public static void LoginRoom(String _room_id){
        // Leaving first keeps at most one room joined at a time.
        if(!"".equals(roomId))
            LogoutRoom();
        roomId = _room_id;
        engine().loginRoom(roomId, new ZegoUser(userId));
    }





    public static void StartPull(Map<String, String> streamkeyAndRoomId){
        // Every key is started again even if it is already playing. The map's values are not read.
        for (String stream : streamkeyAndRoomId.keySet()) {
            engine().startPlayingStream(stream);
            if (!streamList.contains(stream))
                streamList.add(stream);
        }
    }

    public static void StartPush(){
        engine().startPublishingStream(streamId);
    }

    public static void StopPush(){
        engine().stopPublishingStream();
    }

    /**
     * The user's stream is named as Init names one.
     */
    public static void StopPull(String uid){
        // For example, uid "42" stops "sm_42". A stream that is not in the list is removed from
        // nothing.
        String stream = "sm_" + uid;
        engine().stopPlayingStream(stream);
        streamList.remove(stream);
    }

    public static void LogoutRoom(){
        // Publishing is stopped even if StartPush was never called. Afterwards roomId is "", so
        // the next LoginRoom does not log out again.
        engine().stopPublishingStream();
        for (String stream : streamList)
            engine().stopPlayingStream(stream);
        streamList.clear();
        engine().logoutRoom(roomId);
        roomId = "";
    }

    /**
     * Each entry names a stream and its play volume, 0 to 200.
     */
    public static void SetVolume(Map<String, String> streamVolumes)
    {
        for (Map.Entry<String, String> entry : streamVolumes.entrySet())
            engine().setPlayVolume(entry.getKey(), Integer.parseInt(entry.getValue()));
    }

    /**
     * Made on first use; it reports each played stream's sound level to the game.
     */
    private static ZegoExpressEngine engine(){
        if (engine == null) {
            ZegoEngineProfile profile = new ZegoEngineProfile();
            profile.appID = APP_ID;
            profile.appSign = APP_SIGN;
            profile.application = UnityPlayerActivity.context.getApplication();
            engine = ZegoExpressEngine.createEngine(profile, new IZegoEventHandler() {
                @Override
                public void onRemoteAudioSpectrumUpdate(HashMap<String, float[]> audioSpectrums) {
                    for (Map.Entry<String, float[]> entry : audioSpectrums.entrySet()) {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("streamid", entry.getKey());
                            data.put("volume", getVolume(entry.getValue()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        UnityToNative.SendToGame("zego", "volume", data);
                    }
                }
            });
            // Without this monitor, onRemoteAudioSpectrumUpdate would not deliver the levels the
            // game reads.
            engine.startAudioSpectrumMonitor();
        }
        return engine;
    }
}
