package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

// PLACEHOLDER so the tree compiles; issue 6 writes the sign-in stand-in whole.
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();
    public static class Builder {
        public Builder(GoogleSignInOptions options) { }
        public Builder requestEmail() { return this; }
        public Builder requestScopes(Scope scope, Scope... more) { return this; }
        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
