/*
 * Stand-in for a Facebook Graph API request. There is no Graph API here: the me request answers
 * the asked fields of the profile the login gave (gender is never given), and without a profile
 * it completes with no object, as a failed one does.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = null;
        if (accessToken != null && accessToken.name != null) {
            me = new JSONObject();
            try {
                for (String field : parameters.getString("fields", "id").split(",")) {
                    if (field.equals("id"))
                        me.put("id", accessToken.getUserId());
                    else if (field.equals("name"))
                        me.put("name", accessToken.name);
                    else if (field.equals("picture") && accessToken.picture != null)
                        me.put("picture", new JSONObject().put("data", new JSONObject().put("url", accessToken.picture)));
                }
            } catch (JSONException e) {
                me = null;
            }
        }
        callback.onCompleted(me, new GraphResponse());
    }
}
