// Stand-in for Google Sign-In's GoogleSignInAccount (sign-in service; not served): the signed-in
// account, read by GoogleSignIn from the sign-in activity's result data.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Unlike Google's class, this one has no getAccount or getGrantedScopes.
 */
public class GoogleSignInAccount {

    private final String id;
    private final String idToken;
    private final String serverAuthCode;
    private final String email;
    private final String displayName;
    private final String givenName;
    private final String familyName;
    private final Uri photoUrl;

    GoogleSignInAccount(
        String id,
        String idToken,
        String serverAuthCode,
        String email,
        String displayName,
        String givenName,
        String familyName,
        Uri photoUrl
    ) {
        this.id = id;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.email = email;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    public String getEmail() {
        return email;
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

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
