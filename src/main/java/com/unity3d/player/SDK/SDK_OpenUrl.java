package com.unity3d.player.SDK;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Opens a url from the game in the app that views it.
 */
public class SDK_OpenUrl {

    public static void LoadUrl(String url) {
        UnityPlayerActivity.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
