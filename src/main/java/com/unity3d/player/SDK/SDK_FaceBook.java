/*
 * Connects game commands to Facebook login and link sharing. SendToJava lowercases the command,
 * sends "login" or "sharelink" to its handler, and logs any exception instead of letting it reach
 * the caller. Login registers a callback on a new CallbackManager and starts a public_profile
 * login. On success it stores the access token, user id and token in static fields, and
 * requestFBInfo then runs an asynchronous Graph "me" request. That request's callback sends a
 * "facebook"/"login" JSON message to the game, or falls back to onLoginFinish with the stored
 * fields when no profile object comes back.
 */
package com.unity3d.player.SDK;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityToNative;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDK_FaceBook {

    /**
     * Replaced by a new manager on every Login call, so callbacks registered earlier stay with the
     * old instance.
     */
    public static CallbackManager callbackManager;

    /**
     * Created on the first ShareLink call and reused after that, bound to the activity that was
     * current at that time.
     */
    private static ShareDialog dialog ;
    public static AccessToken accessToken;

    /**
     * Login success sets UserID and Token. onLoginFinish sends all five values as they stand at
     * that moment.
     */
    public static String Picture = "" , ID = "" , Name ="" , UserID = "" , Token = "" ;
    private static boolean isInit = false;

    public static void SendToJava(String type, Map<String, String> t) {

        try {
            // Locale.ENGLISH makes "LOGIN" always become "login", whatever the device's language
            // rules for letter case.
            String flag = type.toLowerCase(Locale.ENGLISH);
            switch(flag) {
                case "login":
                {
                    Login(UnityPlayerActivity.context);
                    break;
                }
                case "sharelink":
                {
                    ShareLink(t);
                    break;
                }
                default:
                {
                }
            }
        }catch (Exception e)
        {
            Log.e("Facebook",e.getMessage());
        }

    }

    public static void LoginOut()
    {
        // None of the commands handled by SendToJava reach this method.
        LoginManager.getInstance().logOut();

    }

    public static void ShareLink(Map<String, String> data) {

        if( dialog == null )
            dialog = new ShareDialog( UnityPlayerActivity.context );

        ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder();
        // A missing "url" or "quote" key leaves that field unset, and the content is still built.
        if(data.containsKey("url"))  linkBuilder.setContentUrl( Uri.parse(data.get("url")) );
        if(data.containsKey("quote"))  linkBuilder.setQuote(data.get("quote"));

        // If the share dialog cannot show link content, the request is dropped without any message
        // to the game.
        if (ShareDialog.canShow(ShareLinkContent.class))
            dialog.show(linkBuilder.build());
    }


    // Facebook登录
    public static void Login( Activity context )
    {
        // Each Login creates a new manager and registers a new callback on the shared
        // LoginManager.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("FB","登录成功");

                        Log.d("FB", loginResult.getAccessToken().getUserId());

                        //保存属性
                        accessToken = loginResult.getAccessToken();
                        // The user id and token must be saved first, because requestFBInfo reads
                        // them from the static fields.
                        UserID = loginResult.getAccessToken().getUserId();
                        Token = loginResult.getAccessToken().getToken();

                        requestFBInfo();
                    }

                    @Override
                    public void onCancel() {
                        // 取消登录
                        Log.d("FB","登录取消");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // 登录时遇到异常
                        Log.d("FB","登录异常："+exception.getMessage());

                    }
                });

        // Only the public_profile permission is requested, and the outcome arrives later in one of
        // the three callback methods above.
        LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile"));

    }

    private static void requestFBInfo()
    {
        Log.d("FB","请求facebook用户信息"+ " 123");

        Bundle parameters = new Bundle();
        // The fields parameter limits the Graph response to id, name, gender and picture.
        parameters.putString("fields", "id,name,gender,picture");

        GraphRequest request = GraphRequest.newMeRequest(accessToken,new GraphRequest.GraphJSONObjectCallback(){
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // 这里我们得到要的数据，json数据格式
                if (object != null)
                {
                    try {
                        JSONObject userInfo = new JSONObject();
                        // getString throws if id or name is missing, and the catch below turns
                        // that into a RuntimeException, so no message is sent. gender uses
                        // optString and becomes an empty string when absent.
                        userInfo.put("id", object.getString("id"));
                        userInfo.put("name",object.getString("name"));
                        userInfo.put("gender", object.optString("gender"));
                        // The picture URL sits at picture.data.url, and the "icon" key is left out
                        // when either nested object is missing.
                        JSONObject jsonURL = object.optJSONObject("picture");
                        if (jsonURL != null)
                        {
                            JSONObject jsonData = jsonURL.optJSONObject("data");
                            if (jsonData != null)
                                userInfo.put("icon", jsonData.getString("url"));

                        }
                        // The finished object holds id, name, gender, an optional icon, userid and
                        // token.
                        userInfo.put("userid",UserID);
                        userInfo.put("token",Token);

                        UnityToNative.SendToGame("facebook","login",userInfo);

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
                else
                {
                    Log.d("FB","FB用户数据返回失败");
                    // The fallback sends the same "login" message type, but id, name and icon come
                    // from the static ID, Name and Picture fields rather than from Graph.
                    onLoginFinish();
                }
            }
        });

        request.setParameters(parameters);
        // The request runs asynchronously, so this method returns before onCompleted is called.
        request.executeAsync();

    }


    /**
     * Sends the stored fields to the game as a facebook/login message when the profile request
     * fails. If a put fails, the error is printed and the partly filled object is still sent.
     */
    private static void onLoginFinish()
    {
        JSONObject featureJson = new JSONObject();
        try {
            featureJson.put("id", ID);
            featureJson.put("name", Name);
            featureJson.put("icon", Picture);
            featureJson.put("userid",UserID);
            featureJson.put("token",Token);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityToNative.SendToGame("facebook","login",featureJson);
    }


}
