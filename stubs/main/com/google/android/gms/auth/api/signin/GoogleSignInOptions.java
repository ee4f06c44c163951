// Stand-in for Google Sign-In's GoogleSignInOptions (sign-in service; not served): what a
// sign-in asks for - an ID token for a server client id, the e-mail address, extra scopes.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleSignInOptions {

    /**
     * Google's DEFAULT_SIGN_IN requests the user id and basic profile; this one requests nothing.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false, Collections.emptyList());

    final String serverClientId;
    final boolean requestEmail;
    final List<String> scopes;

    private GoogleSignInOptions(String serverClientId, boolean requestEmail, List<String> scopes) {
        this.serverClientId = serverClientId;
        this.requestEmail = requestEmail;
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
    }

    public static final class Builder {

        private String serverClientId;
        private boolean requestEmail;
        private final List<String> scopes;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            requestEmail = options.requestEmail;
            scopes = new ArrayList<>(options.scopes);
        }

        /**
         * A different second id simply replaces the first; Google's builder rejects two different
         * server client ids.
         */
        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            requestEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            addScope(scope);
            for (Scope more : scopes) {
                addScope(more);
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, requestEmail, scopes);
        }

        private void addScope(Scope scope) {
            if (!scopes.contains(scope.getScopeUri())) {
                scopes.add(scope.getScopeUri());
            }
        }
    }
}
