/*
 * Stands in for Google Sign-In (play-services-auth): the signed-in Google account, named by its
 * e-mail address.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    static final String ACCOUNT_TYPE = "com.google";
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, ACCOUNT_TYPE);
    }
}
