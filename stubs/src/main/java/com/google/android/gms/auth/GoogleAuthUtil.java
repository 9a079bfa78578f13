/*
 * Stands in for Google Sign-In's token service (GoogleAuthUtil of play-services-auth-base), which
 * reaches Google Play services and can't run here. GoogleAccountCredential asks it for the OAuth2
 * token of the signed-in account: the token is made here, one random token per account and scope,
 * kept until clearToken drops it.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    public static synchronized String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        String key = accountName + "\n" + scope;
        String token = tokens.get(key);
        if (token == null) {
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            StringBuilder sb = new StringBuilder("ya29.");
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            token = sb.toString();
            tokens.put(key, token);
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
