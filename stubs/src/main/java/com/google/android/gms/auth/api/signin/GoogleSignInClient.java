/*
 * Stands in for Google Sign-In (play-services-auth): the client whose sign-in intent is Android's
 * account chooser, limited to Google accounts.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[]{GoogleSignInAccount.ACCOUNT_TYPE}, null, options.scopes(), null, null);
    }
}
