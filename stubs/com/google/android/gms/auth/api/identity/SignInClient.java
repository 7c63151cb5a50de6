/*
 * Stand-in for Google Identity's One Tap client. Signing in is the user's part: beginSignIn
 * answers with the sign-in screen, and the credential is read from the result that screen gives
 * back: "id" and "id_token", with "display_name", "given_name", "family_name",
 * "profile_picture_uri" and "password" where the account has them.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.identity.SIGN_IN";

    private final Activity activity;

    SignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<BeginSignInResult> beginSignIn(BeginSignInRequest request) {
        Intent intent = new Intent(ACTION_SIGN_IN)
                .putExtra("server_client_id", request.getGoogleIdTokenRequestOptions().getServerClientId());
        return Tasks.forResult(new BeginSignInResult(
                PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE)));
    }

    public SignInCredential getSignInCredentialFromIntent(Intent data) throws ApiException {
        if (data == null || data.getStringExtra("id") == null || data.getStringExtra("id_token") == null)
            throw new ApiException(new Status(CommonStatusCodes.CANCELED));
        String picture = data.getStringExtra("profile_picture_uri");
        return new SignInCredential(data.getStringExtra("id"), data.getStringExtra("id_token"),
                data.getStringExtra("display_name"), data.getStringExtra("given_name"),
                data.getStringExtra("family_name"), picture == null ? null : Uri.parse(picture),
                data.getStringExtra("password"));
    }
}
