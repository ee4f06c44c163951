// Stand-in for Google Sign-In's GoogleSignIn (sign-in service; not served). The account comes
// from the result data of the sign-in activity, as String extras: "id", "idToken",
// "serverAuthCode", "email", "displayName", "givenName", "familyName" and "photoUrl" (a URL).
// Data with none of them (or no data) means the user cancelled: a failed Task with the real
// ApiException, status code 12501 (sign-in cancelled). The last account read this way is the
// signed-in one until GoogleSignInClient.signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private static final int SIGN_IN_CANCELLED = 12501;

    private static final String[] ACCOUNT_EXTRAS = {
        "id", "idToken", "serverAuthCode", "email", "displayName", "givenName", "familyName", "photoUrl",
    };

    private static volatile GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (!hasAccount(data)) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in cancelled")));
        }
        String photoUrl = data.getStringExtra("photoUrl");
        GoogleSignInAccount account = new GoogleSignInAccount(
            data.getStringExtra("id"),
            data.getStringExtra("idToken"),
            data.getStringExtra("serverAuthCode"),
            data.getStringExtra("email"),
            data.getStringExtra("displayName"),
            data.getStringExtra("givenName"),
            data.getStringExtra("familyName"),
            photoUrl == null ? null : Uri.parse(photoUrl)
        );
        lastSignedInAccount = account;
        return Tasks.forResult(account);
    }

    static void signOut() {
        lastSignedInAccount = null;
    }

    private static boolean hasAccount(Intent data) {
        if (data == null) {
            return false;
        }
        for (String key : ACCOUNT_EXTRAS) {
            if (data.getStringExtra(key) != null) {
                return true;
            }
        }
        return false;
    }
}
