/*
 * Stand-in for Google Identity's signed-in credential.
 */
package com.google.android.gms.auth.api.identity;

import android.net.Uri;

public class SignInCredential {
    private final String id, googleIdToken, displayName, givenName, familyName, password;
    private final Uri profilePictureUri;

    SignInCredential(String id, String googleIdToken, String displayName, String givenName,
                     String familyName, Uri profilePictureUri, String password) {
        this.id = id;
        this.googleIdToken = googleIdToken;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.profilePictureUri = profilePictureUri;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public Uri getProfilePictureUri() {
        return profilePictureUri;
    }

    public String getPassword() {
        return password;
    }
}
