package com.google.android.gms.auth.api.signin;

import android.content.Intent;

// PLACEHOLDER so the tree compiles; issue 6 writes the sign-in stand-in whole.
public class GoogleSignInClient {
    public Intent getSignInIntent() { return new Intent(); }
}
