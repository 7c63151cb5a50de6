/*
 * Stand-in for the Facebook SDK's access token: the user id and token a login gave, with the
 * name and picture of the profile it gave, if any.
 */
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;
    final String name;
    final String picture;

    public AccessToken(String token, String userId, String name, String picture) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.picture = picture;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
