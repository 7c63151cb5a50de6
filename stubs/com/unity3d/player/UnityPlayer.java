/*
 * Stand-in for Unity's engine view, UnityPlayer: the engine and the game are not rebuilt. It shows
 * as a plain black view; UnitySendMessage logs each message that reaches the game's side under the
 * tag "Unity", and showSoftInput plays the engine's part when the game focuses a text field.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    g mSoftInputDialog;

    public UnityPlayer(Activity activity) {
        super(activity);
        setBackgroundColor(Color.BLACK);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }

    /** The game focused a text field: the engine shows its soft input dialog with the text. */
    public void showSoftInput(String text) {
        mSoftInputDialog = new g(getContext(), this, text);
        mSoftInputDialog.show();
    }

    /** The soft input dialog hands its text to the game. */
    void reportSoftInputStr(String text) {
        Log.i("Unity", "softInput: " + text);
    }
}
