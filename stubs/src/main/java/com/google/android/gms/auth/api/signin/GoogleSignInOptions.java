/*
 * Stands in for Google Sign-In (play-services-auth): the scopes the sign-in asks for, which the
 * account chooser is given as its token type. The chooser always names the account by its e-mail
 * address, so requestEmail needs nothing more.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<>());
    private final Set<String> scopes;

    private GoogleSignInOptions(Set<String> scopes) {
        this.scopes = scopes;
    }

    String scopes() {
        return "oauth2:" + String.join(" ", scopes);
    }

    public static class Builder {
        private final Set<String> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new LinkedHashSet<>(options.scopes);
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.getScopeUri());
            for (Scope s : more) {
                scopes.add(s.getScopeUri());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(scopes));
        }
    }
}
