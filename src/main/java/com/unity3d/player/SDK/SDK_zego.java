package com.unity3d.player.SDK;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the room, stream and user ids for a voice session and routes Unity calls by lowercased
 * method name.
 */
public class SDK_zego {

    private static String roomId = "";

    private static ArrayList<String> streamList = new ArrayList<>();
    private static String streamId = "";
    private static String userId = "";
    /**
     * Average of the samples, truncated toward zero: {10, 20, 31} gives 61/3 = 20.33, returned as
     * 20. An empty array yields NaN, which casts to 0.
     */
    private static int getVolume(float[] sound_volumes){
        float sum = 0f;
        for(float volume : sound_volumes)
        {
            sum+=volume;
        }
        return (int)(sum/sound_volumes.length);
    }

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
        // Below API 23 the permission is granted at install. From API 23 on it is requested at
        // runtime, and the answer arrives in the activity's onRequestPermissionsResult with code
        // 101.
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
        if(_uid!=userId)
            LogoutRoom();
        userId = _uid;
        // The stream id is the user id with an "sm_" prefix, e.g. "42" becomes "sm_42".
        streamId ="sm_"+_uid;
    }
    //登入房间
    public static void LoginRoom(String _room_id){
        // Leaves the current room before taking the new id.
        if(roomId!="")
            LogoutRoom();
        roomId = _room_id;
    }





    public static void StartPull(Map<String, String> streamkeyAndRoomId){


    }

    public static void StartPush(){

    }

    public static void StopPush(){

    }

    public static void StopPull(String streamkey){

    }

    public static void LogoutRoom(){

    }

    public static void SetVolume(Map<String, String> streamkeyAndRoomId)
    {
    }
}
