/*
 * Stands in for Google Sign-In (play-services-auth), which reaches Google Play services and can't
 * run here. The sign-in step is Android's own account chooser for Google accounts: its result
 * names the chosen account in AccountManager.KEY_ACCOUNT_NAME, and getSignedInAccountFromIntent
 * turns that into the signed-in account, or into a failed Task when no account was chosen.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No account chosen")));
        }
        return Tasks.forResult(new GoogleSignInAccount(name));
    }
}
