/*
 * Sends the game's text as a plain-text share intent addressed to the WhatsApp package. It starts
 * the intent only when an installed activity can take it; otherwise it logs once under the
 * WhatsApp tag and returns.
 */
package com.unity3d.player.SDK;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Locale;
import java.util.Map;

/**
 * Shares the game's text through WhatsApp.
 */
public class SDK_WhatsApp {

    public static void SendToJava(String type, Map<String, String> t) {
        // The type is lower-cased with an English locale, so "Share" and "SHARE" both reach Share.
        // Any other type is ignored.
        switch (type.toLowerCase(Locale.ENGLISH)) {
            case "share":
                Share(t.get("text"));
                break;
        }
    }

    public static void Share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Pinning the package keeps the system chooser out, and it also means only a WhatsApp
        // activity can resolve the intent below.
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Without WhatsApp installed nothing can take the intent, so nothing is sent.
        if (intent.resolveActivity(UnityPlayerActivity.context.getPackageManager()) == null) {
            Log.i("WhatsApp", "WhatsApp is not installed");
            return;
        }
        UnityPlayerActivity.context.startActivity(intent);
    }
}
