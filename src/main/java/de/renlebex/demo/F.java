/*
 * Static helpers, grouped as follows. String wrappers around the inherited ECB byte encryption
 * using Base64. Conversions between displayed amounts and integer units scaled by C.sys_d2i, which
 * need C.readPref to have loaded sys_d2i and sys_curr. Hex and bit helpers, byte-array comparison
 * and concatenation, whole-file read and write, and checks for an su binary.
 */
package de.renlebex.demo;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

public class F extends de.renlebex.open.F {

    public static String ecb_encrypt(String strToEncrypt, String password) throws Exception {
        // The text is encoded as UTF-8, encrypted by the inherited byte-array overload, and
        // returned as Base64. ecb_decrypt reverses this but builds its string with the platform
        // default charset.
        return Base64.encodeToString(ecb_encrypt(strToEncrypt.getBytes("UTF8"), password), Base64.DEFAULT);
    }

    public static String ecb_decrypt(String strToDecrypt, String password) throws Exception {
        return new String(ecb_decrypt(Base64.decode(strToDecrypt, Base64.DEFAULT), password));
    }

    /**
     * Each pair of hex digits becomes one byte, so "0a" gives 10 and "ff" gives -1. An odd-length
     * string throws when the loop reads past its end.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * With sys_d2i 1 the amount is shown as a whole number; otherwise it is shown as a float
     * string, so 1250 with 100 gives "12.5" and 5 gives "0.05".
     */
    static String int2cur(int betrag) {
        float f = betrag / C.sys_d2i;
        if (C.sys_d2i == 1) return "" + (int) f;
        else return "" + f;
    }

    static int cur2int(String betrag) {
        double f = 0;
        // Turns commas into points, shortens ".00" to ".0", and removes spaces and the currency
        // code. Unparsable input leaves f at 0, and Math.abs below drops any sign.
        betrag = betrag.replace(",", ".").replace(".00", ".0").replaceAll(" ", "").replace(C.sys_curr, "");
        try {
            f = Double.parseDouble(betrag) * C.sys_d2i;
        } catch (Exception e) {};
        return Math.abs((int) (float) f);
    }
    
// -----------------------------------------------------------------------------------------------  
//                                          Helper
// -----------------------------------------------------------------------------------------------

        public static String tobinaerByte(byte[] bytes) {
            String ausgabe = "";
            for (byte b : bytes) {
                // Adding 0x100 forces nine binary digits, so substring(1) keeps eight with leading
                // zeros; 5 gives "00000101".
                String s2 = Integer.toBinaryString((b & 0xFF) + 0x100).substring(1);
                ausgabe += " " + s2;
            }
            return ausgabe;
        }


        /*
          Konstanter Zeitvergleich (Schutz gegen Zeit-Analysen)
          Returns true if two byte arrays are equal. The actual comparison is done in constant time to prevent timing attacks.
         */
        public static boolean isEqual(byte[] first, byte[] second) {
            // Differing lengths return early. Otherwise every byte pair is XORed into result,
            // wherever the mismatches are.
            if (first.length != second.length) return false;
            int result = 0;
            for (int i = 0; i < first.length; i++) {
                byte f = first[i];
                byte s = second[i];
                result |= f ^ s;
            }
            return result == 0;
        }

        /*  Concatenator */
        public static byte[] concat(byte[] a, byte[] b) {
            byte[] joined = new byte[a.length + b.length];
            System.arraycopy(a, 0, joined, 0, a.length);
            System.arraycopy(b, 0, joined, a.length, b.length);
            return joined;
        }

        public static byte[] read(File file) throws Exception {
            // The buffer is sized from file.length before opening. An error opening or reading
            // the file is thrown to the caller, and the stream is closed in every case.
            byte[] buffer = new byte[(int) file.length()];
            try (FileInputStream i = new FileInputStream(file)) {
                i.read(buffer);
            }
            return buffer;
        }

        public static void save(File file, byte[] data) throws Exception {
            // I/O errors are thrown to the caller, and the stream is closed in every case.
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(data);
            }
        }     
        
        // Utility Methods that check whether the current android device is rooted or not
        static public boolean isRootAvailable() {
            // Searches every PATH directory for an entry named su.
            for (String pathDir : System.getenv("PATH").split(":")) {
                if (new File(pathDir, "su").exists()) {
                    return true;
                }
            }
            return false;
        }

        static public boolean isRootGiven() {
            if (isRootAvailable()) {
                Process process = null;
                try {
                    // Root counts as granted only if su runs and the first line of id's output
                    // contains uid=0. The process is destroyed in every case.
                    process = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String output = in.readLine();
                    if (output != null && output.toLowerCase().contains("uid=0")) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (process != null)
                        process.destroy();
                }
            }
            return false;
        }

        private static boolean canExecuteCommand(String command) {
            boolean executedSuccesfully;
            try {
                Runtime.getRuntime().exec(command);
                executedSuccesfully = true;
            } catch (Exception e) {
                executedSuccesfully = false;
            }

            return executedSuccesfully;
        }
        
        public static int countbits(byte[] data) {
            int count=0;
            for (byte b : data) {
                // j walks the masks 1, 2, ... 128, then becomes 256 and ends the loop, so all
                // eight bits of each byte are tested; 0xF0 adds 4.
                for(int j=1; j != 256; j<<= 1) {
                    if((b&j)!=0) {
                        count++;
                    }
                }
            }
            return count;
        }
        
}
