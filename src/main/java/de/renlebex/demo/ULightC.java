/*
 * Drives an NFC-A tag through raw transceive commands: it protects the tag with a key, removes
 * that protection, and runs a challenge-response exchange in both directions. The 16-byte key is
 * an MD5 digest of the tag uid concatenated with G.g(), C.sys_pwd, C.sys_name and C.sys_curr, so
 * the same tag gets a different key under other settings. auth uses two-key triple DES in CBC
 * mode, and the iv field carries the chaining block from one cipher call to the next. The order of
 * cipher calls therefore has to match the tag's.
 */
package de.renlebex.demo;

import android.nfc.tech.NfcA;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ULightC {

    private NfcA nfca;
    private byte[] uid;
    private byte[] key;
    /**
     * Starts as eight zero bytes and is replaced after every cipher call, so each call depends on
     * the one before it.
     */
    private byte[] iv = new byte[8];
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static SecureRandom rnd = new SecureRandom();

    /**
     * If hashing fails, key stays null.
     */
    ULightC(NfcA nfc, byte[] id) {
        nfca = nfc;
        uid = id;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            key = md.digest(
            F.concat(F.concat(F.concat(F.concat(id, G.g().getBytes()),
                    C.sys_pwd.getBytes()),
                    C.sys_name.getBytes()),
                    C.sys_curr.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the key in four commands of four bytes, each group in reverse order (the first
     * carries key[7], key[6], key[5], key[4]), then the two protection settings. The first failure
     * returns false, which can leave earlier writes in place.
     */
    boolean format() {
        byte[] cmd;
        try {
            cmd = new byte[]{(byte) 0xa2, (byte) 0x2c, key[7], key[6], key[5], key[4]};
            nfca.transceive(cmd);
            cmd = new byte[]{(byte) 0xa2, (byte) 0x2d, key[3], key[2], key[1], key[0]};
            nfca.transceive(cmd);
            cmd = new byte[]{(byte) 0xa2, (byte) 0x2e, key[15], key[14], key[13], key[12]};
            nfca.transceive(cmd);
            cmd = new byte[]{(byte) 0xa2, (byte) 0x2f, key[11], key[10], key[9], key[8]};
            nfca.transceive(cmd);
            byte[] data = {(byte) 0xa2, (byte) 0x2b, 0x00, 0x00, 0x00, 0x00}; // AUTH1: read and write need authentication
            nfca.transceive(data);
            data = new byte[]{(byte) 0xa2, (byte) 0x2a, 0x05, 0x00, 0x00, 0x00}; // AUTH0: protected from page 5
            nfca.transceive(data);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Changes only the protection start page; the stored key is left as it is.
     */
    boolean reset() {
        try {
            nfca.transceive(new byte[]{(byte) 0xa2, (byte) 0x2a, 0x30, 0x00, 0x00, 0x00}); // AUTH0 0x30: no protection
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true only when both replies have the expected shape and the tag returns our own
     * challenge correctly rotated, which shows that it holds the same key.
     */
    boolean auth() {
        byte[] response = null;
        byte[] rndA;
        byte[] rndB;

        try {
            response = nfca.transceive(new byte[]{0x1a, 0x00}); // AUTHENTICATE, part 1
            Log.d("Renlebex", "" + toHex(response));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // A valid first reply is the 0xaf marker followed by 8 encrypted bytes.
        if (response.length != 9 || response[0] != (byte) 0xaf) {
            return false;
        }

        rndB = Arrays.copyOfRange(response, 1, 9);

        Log.d("Renlebex", "" + toHex(rndB));

        rndB = desDecrypt(key, rndB);

        Log.d("Renlebex", "rndB: " + toHex(rndB));

        byte[] rndBrot = rotateLeft(rndB);

        Log.d("Renlebex", "rndBrot: " + toHex(rndBrot));

        rndA = new byte[8];
        ULightC.generateRandom(rndA);

        Log.d("Renlebex", "rndA: " + toHex(rndA));

        // The 16 bytes of rndA followed by the rotated rndB are encrypted with the IV left by the
        // previous decryption, then prefixed with 0xaf.
        byte[] rndAplusrndBrot = F.concat(new byte[]{(byte) 0xaf},
                desEncrypt(key, F.concat(rndA, rndBrot)));

        Log.d("Renlebex", "rndArndBrot: " + toHex(rndAplusrndBrot));

        try {
            response = nfca.transceive(rndAplusrndBrot);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // The second reply must be status 0x00 followed by 8 encrypted bytes.
        if (response.length != 9 || response[0] != 0x00) {
            return false;
        }

        byte[] enc = Arrays.copyOfRange(response, 1, 9);
        byte[] rndArot = desDecrypt(key, enc);

        if (!Arrays.equals(rotateLeft(rndA), rndArot)) {
            return false;
        }

        return true;
    }

    private byte[] desEncrypt(byte[] key, byte[] input) {
        return performDes(Cipher.ENCRYPT_MODE, key, input);
    }

    private byte[] desDecrypt(byte[] key, byte[] input) {
        return performDes(Cipher.DECRYPT_MODE, key, input);
    }

    /**
     * Extends the 16-byte key to 24 bytes by appending its first 8, so the first and third DES
     * keys are equal. NoPadding needs input in multiples of 8 bytes. The next IV is the last
     * ciphertext block: taken from the output when encrypting and from the input when decrypting.
     * Any failure is rethrown unchecked.
     */
    private byte[] performDes(int mode, byte[] key, byte[] input) {
        try {
            Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
            SecretKeyFactory sk = SecretKeyFactory.getInstance("DESede");
            DESedeKeySpec ks = new DESedeKeySpec(F.concat(key, Arrays.copyOf(key, 8)));
            des.init(mode, sk.generateSecret(ks), new IvParameterSpec(iv));

            byte[] res = des.doFinal(input);
            if (mode == Cipher.ENCRYPT_MODE) {
                iv = Arrays.copyOfRange(res, res.length - 8, res.length);
            } else {
                iv = Arrays.copyOfRange(input, input.length - 8, input.length);
            }

            return res;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses only the first 8 bytes and moves the first one to the end; for example 01..08 becomes
     * 02..08 followed by 01.
     */
    private static byte[] rotateLeft(byte[] input) {
        byte[] prep = new byte[]{input[0]};
        return F.concat(Arrays.copyOfRange(input, 1, 8), prep);
    }

    /**
     * Two uppercase digits per byte, high nibble first; masking with 0xFF keeps negative bytes
     * from giving a negative index.
     */
    private String toHex(byte [] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * A trailing odd character is ignored; a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexStringToByteArray(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(s.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }

    /**
     * Returns false when the reply is a single byte with bits 0x08 and 0x02 both clear, or when
     * there is no reply; any other non-empty reply returns true. After an IOException it
     * reconnects the tag so that it can be used again.
     */
    boolean isSupported() throws IOException {

        try {
            byte[] response = nfca.transceive(new byte[]{0x1a, 0x00}); // AUTHENTICATE, part 1
            if (response != null && response.length > 0) {

                if ((response.length == 1) & ((response[0] & 0x0A) == 0)) {
                    return false;
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                nfca.close();
                nfca.connect();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        return false;
    }

    public static void generateRandom(byte[] buf) {
        rnd.nextBytes(buf);
    }
}
