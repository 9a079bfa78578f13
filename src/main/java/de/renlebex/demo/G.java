/*
 * Builds a 34-character string from a fixed table of byte values, decoding each byte on its own as
 * UTF-8 and appending the results in order. Several entries are derived from b[6], which depends
 * on the private parameter c; the public g() always passes 0. The character at position 12 is
 * replaced at the end.
 */
package de.renlebex.demo;

import java.io.UnsupportedEncodingException;

public class G {

    public static String g() {
        return g(0);
    }

    private static String g(int c) {
        byte[] b=new byte[34];
        b[2] = 115;
        b[3] = 84;
        b[4] = 45;
        b[5] = 52;
        b[6] = (byte) (101 - c);
        b[7] = (byte) (b[6] - 1);
        b[1] = (byte) (b[6] - 1);
        b[0] = (byte) (b[6] - 21);
        b[8] = 54;
        b[9] = 46;
        b[10] = (byte) (b[6] - 3);
        b[11] = b[6];
        b[12] = -33;
        b[13] = 54;
        b[14] = 63;
        b[15] = 52;
        b[16] = (byte) (b[6] + 1);
        b[17] = 57;
        b[18] = b[6];
        b[19] = 49;
        b[20] = (byte) (b[6] + 1);
        b[21] = 52;
        b[22] = 99;
        b[23] = 57;
        b[24] = 56;
        b[25] = b[6];
        b[26] = 50;
        b[27] = 98;
        b[28] = (byte) (b[6] + 1);
        b[29] = 49;
        b[30] = 98;
        b[31] = 50;
        b[32] = 99;
        b[33] = 57;

        String res = "";
        for (int i = 0; i < b.length; i++) {
            try {
                // Each byte is decoded separately, so every position yields exactly one character,
                // and res has length 34 before the substitution.
                res += new String(b, i, 1, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();   
            }
        }
        
        // Index 12 is overwritten after decoding, because decoding one byte at a time cannot
        // produce a character outside the single-byte range.
        return res.substring(0, 12) + "\u00df" + res.substring(13, 34);
    }
}
