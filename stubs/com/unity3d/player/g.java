/*
 * Stand-in for the engine's soft input dialog (Unity names it g): a background view
 * (1057292291) holding a text field (1057292289) and its button (1057292290). The button, or
 * Enter in the field, hands the text to the game and closes the dialog.
 */
package com.unity3d.player;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class g extends Dialog implements View.OnClickListener {

    private final UnityPlayer player;

    g(Context context, UnityPlayer player, String text) {
        super(context);
        this.player = player;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout back = new LinearLayout(context);
        back.setId(1057292291);
        back.setBackgroundColor(Color.DKGRAY);

        EditText editText = new EditText(context);
        editText.setId(1057292289);
        editText.setText(text);
        editText.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                onClick(view);
            }
            return false;
        });
        back.addView(editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        Button button = new Button(context);
        button.setId(1057292290);
        button.setText("OK");
        button.setOnClickListener(this);
        back.addView(button);

        setContentView(back);
    }

    @Override
    public void onClick(View view) {
        EditText editText = findViewById(1057292289);
        player.reportSoftInputStr(editText.getText().toString());
        dismiss();
    }
}
