/*
 * Stand-in for the Facebook SDK's LoginManager. The login screen is the user's part: logging in
 * starts it for a result, and the result the activity receives decides. RESULT_OK carrying
 * "user_id" and "access_token" is a login (with the profile's "name" and "picture", if given),
 * RESULT_CANCELED a cancel, anything else an error (its "error" extra, if any, is the message).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();
    private AccessToken currentAccessToken;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            String userId = data == null ? null : data.getStringExtra("user_id");
            String token = data == null ? null : data.getStringExtra("access_token");
            if (resultCode == Activity.RESULT_OK && userId != null && token != null) {
                currentAccessToken = new AccessToken(token, userId, data.getStringExtra("name"),
                        data.getStringExtra("picture"));
                callback.onSuccess(new LoginResult(currentAccessToken));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                String error = data == null ? null : data.getStringExtra("error");
                callback.onError(new FacebookException(error == null ? "login failed" : error));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        currentAccessToken = null;
    }

    public AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }
}
