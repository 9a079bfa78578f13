package de.renlebex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /** C's fields as a fresh start of the app has them. */
    static void freshStart() {
        C.posid = "0a0b0c0d";
        C.sys_pwd = "";
        C.sys_name = "";
        C.sys_curr = "USD";
        C.sys_d2i = 100;
        C.sys_30€_max = false;
        C.sys_auf = true;
        C.sys_gdrive = true;
        C.sys_gdrive_last_imp = 0;
    }

    @Before
    public void setUp() {
        freshStart();
    }

    private void storePassword(String text) throws Exception {
        SecretKeyWrapper skw = new SecretKeyWrapper(context, "demo.renlebex.eu");
        String wrapped = skw.gen_pwd_wrap();
        prefs.edit().putString("SYS_PWD_WRAP", wrapped)
                .putString("SYS_PWD", F.ecb_encrypt(text, skw.unwrap_pwd(wrapped))).commit();
    }

    @Test
    public void firstCallCreatesAndKeepsPosidWhichIsTheNameWithoutSysName() {
        assertEquals("", C.readPref(context));
        String posid = C.posid;
        assertTrue(posid, posid.matches("[0-9A-F]{8}"));
        assertEquals(posid, prefs.getString("POSID", ""));
        assertEquals(posid, C.sys_name);

        freshStart();
        C.readPref(context);
        assertEquals(posid, C.posid);
        prefs.edit().putString("SYS_NAME", "Kiosk 2").commit();
        C.readPref(context);
        assertEquals("Kiosk 2", C.sys_name);
    }

    @Test
    public void aufwertenMarkerSetsSysAufAndIsNotPartOfThePassword() throws Exception {
        storePassword("AUFWERTENsecret pass 12");
        C.sys_auf = false;
        assertEquals("", C.readPref(context));
        assertTrue(C.sys_auf);
        assertEquals("secret pass 12", C.sys_pwd);

        storePassword("secret pass 12");
        assertEquals("", C.readPref(context));
        assertFalse(C.sys_auf);
        assertEquals("secret pass 12", C.sys_pwd);
    }

    @Test
    public void undecryptablePasswordGivesTheErrorAndKeepsTheOldPassword() throws Exception {
        storePassword("secret pass 12");
        prefs.edit().putString("SYS_PWD", "AAAA").commit();
        C.sys_pwd = "old password";
        String error = C.readPref(context);
        assertNotNull(error);
        assertNotEquals("", error);
        assertEquals("old password", C.sys_pwd);
    }
}
