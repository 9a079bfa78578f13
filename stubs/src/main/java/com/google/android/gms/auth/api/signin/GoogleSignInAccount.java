package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

// PLACEHOLDER so the tree compiles; issue 6 writes the sign-in stand-in whole.
public class GoogleSignInAccount {
    public String getEmail() { return null; }
    public Account getAccount() { return null; }
}
