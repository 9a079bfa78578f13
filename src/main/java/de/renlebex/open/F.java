/*
 * Static helpers for byte and crypto work: uppercase hex encoding, left zero-padding, AES key
 * derivation from a password, digests encoded as Base64 or hex, AES encryption and decryption in
 * ECB or CBC mode, and the current two-digit year. Each cipher call derives its key again from the
 * password string through getkey. CBC calls left-pad the IV bytes to 16 with fillto.
 */
package de.renlebex.open;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class F {

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte gives two characters, high nibble first; the mask makes negative bytes count as
     * 0..255, e.g. -1 becomes "FF".
     */
    public static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Right-aligns buffer in a zeroed array of len bytes, e.g. {1,2} with len 4 gives {0,0,1,2};
     * buffer must not be longer than len.
     */
    public static byte[] fillto(byte[] buffer, int len) {
        byte[] b = new byte[len];
        System.arraycopy(buffer,0,b,len-buffer.length,buffer.length);
        return b;
    }

    /**
     * Turns the password into UTF-8 bytes; if the encoding lookup fails, an empty array is hashed
     * instead.
     */
    public static SecretKeySpec getkey(String pw) {
        byte[] key = new byte[0];
        try {
            key = pw.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return getkey(key);
    }

    public static SecretKeySpec getkey(byte[] pw) {
        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // An MD5 digest is 16 bytes, so copyOf keeps all of it and yields a 128-bit AES key.
        byte[] k=Arrays.copyOf(sha.digest(pw),16);
        return new SecretKeySpec(k, "AES");
    }

    /**
     * Hashes with whatever algorithm name is given and returns Base64 with no line breaks and no
     * '=' padding.
     */
    public static String sha(byte[] in, String typ) {
        MessageDigest d = null;
        try {
            d = MessageDigest.getInstance(typ);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] m = d.digest(in);
        return Base64.encodeToString(m,Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static String sha(String in) {
        byte[] m = null;
        try {
            // "SHA" is SHA-1, so the result is 20 bytes, or 40 hex characters.
            MessageDigest d = MessageDigest.getInstance("SHA");
            m = d.digest(in.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return toHexString(m);
    }

    public static byte[] ecb_encrypt(byte[] plaintext, String secretKey) throws Exception {
        Cipher c = Cipher.getInstance(C.AES_ECB_PKCS5_PADDING);
        c.init(Cipher.ENCRYPT_MODE, getkey(secretKey));
        return c.doFinal(plaintext);
    }

    public static byte[] cbc_encrypt(byte[] plaintext, byte[] v, String secretKey) throws Exception {
        Cipher c = Cipher.getInstance(C.AES_CBC_PKCS5_PADDING);
        // The IV is v left-padded with zeros to 16 bytes, so v may hold at most 16 bytes.
        AlgorithmParameterSpec iv = new IvParameterSpec(fillto(v,16));
        c.init(Cipher.ENCRYPT_MODE, getkey(secretKey),iv);
        return c.doFinal(plaintext);
    }

    @SuppressLint("GetInstance")
    public static byte[] ecb_decrypt(byte[] ciphertext, String secretKey) throws Exception {
        Cipher c = null;
        try {
            c = Cipher.getInstance(C.AES_ECB_PKCS5_PADDING);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        c.init(Cipher.DECRYPT_MODE, getkey(secretKey));
        return c.doFinal(ciphertext);
    }

    public static byte[] cbc_decrypt(byte[] cipherText, byte[] v, String secretKey) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(C.AES_CBC_PKCS5_PADDING);
            AlgorithmParameterSpec iv = new IvParameterSpec(fillto(v,16));
            cipher.init(Cipher.DECRYPT_MODE, getkey(secretKey), iv);
            return cipher.doFinal(cipherText);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the cipher algorithm is missing; padding or key errors propagate to
        // the caller.
        return null;
    }

    public static int getYearYY() {
        Date now = new Date();
        SimpleDateFormat formatterYY = new SimpleDateFormat("yy", Locale.getDefault());
        String currentyear = formatterYY.format(now);
        // Returns the two-digit year as a number, so "07" becomes 7.
        return Integer.parseInt(currentyear);
    }

}
