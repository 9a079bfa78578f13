/*
 * Wraps the random key that encrypts the settings password. The wrapping key is an RSA key pair
 * in the Android keystore under the given alias, made on first use; the wrapped key is a Base64
 * string that SettingsActivity stores as SYS_PWD_WRAP and C.readPref unwraps again.
 */
package de.renlebex.demo;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.security.auth.x500.X500Principal;

class SecretKeyWrapper {
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    SecretKeyWrapper(Context context, String alias) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
            end.add(Calendar.YEAR, 100);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            generator.initialize(new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
            generator.generateKeyPair();
        }
        publicKey = keyStore.getCertificate(alias).getPublicKey();
        privateKey = (PrivateKey) keyStore.getKey(alias, null);
    }

    /** Makes a new random AES key and returns it wrapped with the public key, as Base64. */
    String gen_pwd_wrap() throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
        cipher.init(Cipher.WRAP_MODE, publicKey);
        return Base64.encodeToString(cipher.wrap(keyGenerator.generateKey()), Base64.NO_WRAP);
    }

    /** Unwraps a key made by gen_pwd_wrap and gives it as the hex string F.ecb_* take as password. */
    String unwrap_pwd(String wrapped) throws Exception {
        Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
        cipher.init(Cipher.UNWRAP_MODE, privateKey);
        Key key = cipher.unwrap(Base64.decode(wrapped, Base64.NO_WRAP), "AES", Cipher.SECRET_KEY);
        return F.toHexString(key.getEncoded());
    }
}
