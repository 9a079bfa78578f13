/*
 * Process-wide static settings read by the widget, Database, F and DebitHistory. readPref loads
 * them from the default shared preferences and must run before any code that relies on posid,
 * sys_d2i or sys_curr. The first call generates and stores a random posid, and later calls reuse
 * it. sys_hash combines name, currency, divisor and password into a single MD5 digest through
 * F.sha.
 */
package de.renlebex.demo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.charset.Charset;
import java.util.Random;

public class C extends de.renlebex.open.C {

    /**
     * After readPref this holds the hex form of four random bytes, and Database uses it as the
     * per-device key of saldo rows.
     */
    static public String posid = "0a0b0c0d";
    static String sys_pwd = "";

    public static String sys_name = "";            /* Systemname */
    static String sys_curr = "USD";                /* Währungskürzel */
    /**
     * Number of integer units per currency unit; F.int2cur divides by it and F.cur2int multiplies
     * by it, so with 100 a stored 1250 is shown as 12.5.
     */
    static float sys_d2i = 100;
    static boolean sys_30€_max = false;                    /* 30€ Aufwerten Limit */
    static String androidid = "";            /* Android Device ID */
    static boolean sys_auf = true;            /* Aufwertung erlaubt? */
    static boolean sys_lizenz_ok=false;
    public static boolean sys_gdrive=true;
    public static long  sys_gdrive_last_imp = 0;
    public static long sess_imp = 0;
    public static long sess_exp = 0;

    static boolean sys_io_error = false;
    static byte[] sys_last_wrote = null;
    static byte[] uid=null;
    
    static int sys_last_betrag = 0;

    static final long[] duration = {50,100,200,300,50,100,200,300,50,100,200,300};

    public static String sys_hash() {
        // The float sys_d2i adds its string form, such as "100.0", so changing the divisor also
        // changes the hash.
        return F.sha((sys_name + sys_curr + sys_d2i + sys_pwd).getBytes(Charset.forName("UTF-8")), "MD5");
    }

    static String readPref(Context context) {
        String error_msg = "";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        posid = pref.getString("POSID", "");
        // An empty value means no id was ever stored. Four random bytes give an eight-character
        // hex id, which is committed synchronously so that later reads see it.
        if (posid.equals("")) {
            byte[] rbytes = new byte[4];
            new Random().nextBytes(rbytes);
            posid = F.toHexString(rbytes);
            SharedPreferences.Editor ed = pref.edit();
            ed.putString("POSID", posid);
            ed.commit();
        }

        // If SYS_NAME is missing, the system name defaults to posid.
        sys_name = pref.getString("SYS_NAME", posid);
        sys_curr = pref.getString("SYS_CURR", "USD");
        sys_d2i = pref.getFloat("SYS_D2I", 100);
        sys_30€_max = pref.getBoolean("SYS_30€_MAX", false);
        sys_lizenz_ok = pref.getBoolean("SYS_LIZENZ_OK", false);
        sys_gdrive = pref.getBoolean("SYS_GDRIVE", false);
        sys_gdrive_last_imp = pref.getLong("GDRIVE_LAST_IMP", 0);

        // The password is stored encrypted, and its key is stored wrapped; SecretKeyWrapper
        // unwraps the key before ECB decryption. If SYS_PWD is empty, sys_pwd and sys_auf keep
        // their previous values.
        String encrypted_pwd = pref.getString("SYS_PWD", "");
        try {
            if (!encrypted_pwd.equals("")) {
                SecretKeyWrapper skw = new SecretKeyWrapper(context, "demo.renlebex.eu");
                String wrapped_pwd = pref.getString("SYS_PWD_WRAP", "");
                String pwd_pin = skw.unwrap_pwd(wrapped_pwd);
                String decSysPwd = F.ecb_decrypt(encrypted_pwd, pwd_pin);
                // A marker word inside the decrypted text turns sys_auf on and is then removed, so
                // it never becomes part of sys_pwd.
                if (decSysPwd.contains("AUFWERTEN")) {
                    C.sys_auf = true;
                    decSysPwd = decSysPwd.replace("AUFWERTEN", "");
                } else C.sys_auf = false;
                sys_pwd = decSysPwd;
            }
        } catch (Exception e) {
            // Unwrap or decrypt failures are not thrown. The message is returned instead, and
            // sys_pwd keeps its previous value.
            error_msg = e.getLocalizedMessage();
        }
        return error_msg;
    }
}
