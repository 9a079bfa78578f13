/*
 * Stands in for the device's Android keystore (the "AndroidKeyStore" security provider), which
 * Robolectric does not have. It does what de.renlebex.demo.SecretKeyWrapper asks of it: a
 * KeyPairGenerator "RSA" that makes a real RSA pair with the JDK's own RSA and keeps it under the
 * alias of its KeyPairGeneratorSpec, and a KeyStore that answers whether an alias exists and gives
 * back its private key and a certificate carrying its public key. The wrapping and unwrapping
 * itself is done by the JDK's Cipher with these keys. Entries live in memory for the life of the
 * process. HostApplication registers it.
 */
package de.renlebex.stubs;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AndroidKeyStoreProvider extends Provider {
    static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyPair> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    public static class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("the Android keystore needs a spec with an alias");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyPairGeneratorSpec))
                throw new InvalidAlgorithmParameterException("expected a KeyPairGeneratorSpec, got " + params);
            KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) keySize = spec.getKeySize();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialized with a spec");
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(keySize);
                KeyPair pair = rsa.generateKeyPair();
                entries.put(alias, pair);
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = entries.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = entries.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        // Not used by the app.
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
        @Override public Date engineGetCreationDate(String alias) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unused(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unused(); }
        @Override public void engineDeleteEntry(String alias) { throw unused(); }
        @Override public Enumeration<String> engineAliases() { throw unused(); }
        @Override public int engineSize() { throw unused(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }

        private static UnsupportedOperationException unused() {
            return new UnsupportedOperationException("not supported by the keystore stand-in");
        }
    }

    /** The certificate of a key pair, as far as the app reads it: its public key. */
    static class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("stand-in");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() throws CertificateEncodingException {
            throw new CertificateEncodingException("the keystore stand-in has no encoded certificates");
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException("not supported by the keystore stand-in");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException("not supported by the keystore stand-in");
        }

        @Override
        public String toString() {
            return "stand-in certificate of " + publicKey.getAlgorithm() + " key";
        }
    }
}
