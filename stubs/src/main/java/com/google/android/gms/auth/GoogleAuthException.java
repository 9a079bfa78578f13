/*
 * Stands in for Google Sign-In's token service (play-services-auth-base): a token request that
 * failed. GoogleAccountCredential names it.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
