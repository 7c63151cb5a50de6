/*
 * Handles game text input on the Android side. Init, which must run before ShowInput, creates a
 * single-line EditText with a search action and keeps the input method service. ShowInput adds
 * that field to the activity once and shows the keyboard for it. The other calls restyle the
 * object from UnityPlayerActivity.GetSoftInputDialog: they find its text field, button and
 * backdrop by fixed view ids, move the field off screen, hide or shift the button, clear the
 * backdrop colour, and choose what a backdrop tap does.
 */
package com.unity3d.player.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.g;

import java.util.Map;

public class mInputManager {
    /**
     * These fields are filled by Init and read by ShowInput.
     */
    private static EditText et_search;
    private static InputMethodManager mgr;
    private static Activity context;
    public static void Init(){
        context = UnityPlayerActivity.context;
        mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        et_search = new EditText(context);
        et_search.setSingleLine(true);
        et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        et_search.setHeight(100);
    }
    public static void SendToJava(String _methodname, Map<String, String> _data)
    {
        // Names match exactly and with case, so only the lowercase forms are handled, and any
        // other name does nothing.
        switch (_methodname)
        {
            case "showinput":
                ShowInput();
                break;
            case "setinputtalk":
                SetInputTalk();
                break;
            case "setinputsearch":
                SetInputSearch();
                break;
            case "hideinput":
                HideInput();
                break;
        }
    }

    public static void ShowInput(){
        Log.i("IMMGR","打开输入法");
        // The views are changed on the UI thread. The parent check keeps a second call from adding
        // the same view again, which Android rejects with an exception.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (et_search.getParent() == null)
                    context.addContentView(et_search, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                et_search.requestFocus();
                mgr.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    static private void SetInputTalk(){
        UnityPlayerActivity.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                g _iDialog = UnityPlayerActivity.GetSoftInputDialog();
                // Nothing changes unless the dialog exists and is showing.
                if(_iDialog==null)
                    return;
                if(!_iDialog.isShowing())
                    return;

                EditText editText = _iDialog.findViewById(1057292289);
                Button button = _iDialog.findViewById(1057292290);
                View dialog_back = _iDialog.findViewById(1057292291);

                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                editText.setSingleLine(true);

                editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        Log.i("inputmgr","keyCode:"+keyCode);
                        // Only the key-down of Enter triggers, so one press calls onClick once
                        // rather than again on key up. Returning false lets the key still be
                        // handled normally.
                        if(keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                            _iDialog.onClick(view);
                        }
                        return false;
                    }
                });

                // Shifts the field 10000 px left, moving it far off screen without removing it or
                // hiding it.
                editText.setTranslationX(-10000);
                button.setAlpha(0.0f);
                button.setTranslationX(50);
                // Color.alpha(0) is 0, so the backdrop colour becomes fully transparent.
                dialog_back.setBackgroundColor(Color.alpha(0));
                dialog_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the backdrop is passed on as a click on mmUnityPlayer.
                        UnityPlayerActivity.mmUnityPlayer.callOnClick();
                    }
                });
            }
        });

    }

    /**
     * Works like SetInputTalk but uses the search action, moves the button off screen as well, and
     * lets a backdrop tap hide the dialog.
     */
    static private void SetInputSearch(){
        UnityPlayerActivity.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                g _iDialog = UnityPlayerActivity.GetSoftInputDialog();
                if (_iDialog == null)
                    return;
                if (!_iDialog.isShowing())
                    return;
                EditText editText = (EditText) _iDialog.findViewById(1057292289);
                Button button = (Button) _iDialog.findViewById(1057292290);
                View dialog_back = (View) _iDialog.findViewById(1057292291);

                editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                editText.setSingleLine(true);

                editText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                        Log.i("inputmgr","keyCode:"+keyCode);
                        if(keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                            _iDialog.onClick(view);
                        }
                        return false;
                    }
                });

                editText.setTranslationX(-10000);
                button.setTranslationX(-10000);
                dialog_back.setBackgroundColor(Color.alpha(0));
                dialog_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UnityPlayerActivity.HideSoftInputDialog();
                    }
                });
            }
        });
    }

    static public void HideInput(){
        // These checks run before posting. The posted code checks again for null, because the
        // dialog may be gone by the time the UI thread runs it.
        if(UnityPlayerActivity.GetSoftInputDialog()==null)
            return;
        if(!UnityPlayerActivity.GetSoftInputDialog().isShowing())
            return;
        UnityPlayerActivity.context.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(UnityPlayerActivity.GetSoftInputDialog()==null)
                    return;
                g _iDialog = UnityPlayerActivity.GetSoftInputDialog();
                EditText editText = _iDialog.findViewById(1057292289);
                Button button = _iDialog.findViewById(1057292290);
                View dialog_back = _iDialog.findViewById(1057292291);

                editText.setTranslationX(-10000);
                button.setAlpha(0.0f);
                button.setTranslationX(50);
                Log.i("button",button.getTranslationX()+", x:"+ button.getX());
                dialog_back.setBackgroundColor(Color.alpha(0));
                dialog_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After this call, a tap on the transparent backdrop calls onBackPressed
                        // on the dialog.
                        _iDialog.onBackPressed();
                    }
                });
            }
        });
    }
}
