package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

// PLACEHOLDER so the tree compiles; issue 6 writes the sign-in stand-in whole.
public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) { return new GoogleSignInClient(); }
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) { return null; }
}
