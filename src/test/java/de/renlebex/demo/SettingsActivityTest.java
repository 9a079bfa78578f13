/*
 * Fills SettingsActivity's fields, presses save, walks its alert dialogs and then checks what was
 * stored. A confirmed save empties the local saldo table, finishes the screen and starts
 * ReplicationActivity. On a later start, C.readPref returns the saved values. Invalid passwords
 * end in a warning dialog and leave SYS_PWD unwritten. clickSave and confirm each idle the main
 * looper and return the newest dialog, so each step acts on the dialog the previous click opened.
 */
package de.renlebex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import de.renlebex.R;
import de.renlebex.drive.ReplicationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private SettingsActivity activity;

    @Before
    public void setUp() {
        CTest.freshStart();
        new Database(context);
        // These values differ from the ones saved below, so the later readPref checks pass only if
        // the stored settings are read back.
        C.sys_d2i = 1;
        C.sys_auf = false;
        C.sys_gdrive = false;
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void enter(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void enterPasswords(String password, String repeat) {
        enter(R.id.editTextPasswort, password);
        enter(R.id.editTextWiederholung, repeat);
    }

    private AlertDialog clickSave() {
        activity.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void savedSettingsResetTheLedgerAndComeBackAtTheNextStart() {
        ContentValues row = new ContentValues();
        row.put("datum", "240101");
        row.put("posid", "0a0b0c0d");
        row.put("soll", 500);
        // A ledger row that the confirmed save is expected to remove.
        Database.getdb().insert("saldo", null, row);

        enter(R.id.editTextName, "Kiosk 1");
        enter(R.id.editTextWährung, "EUR");
        activity.findViewById(R.id.radioButton200).performClick();
        enterPasswords("correct horse 12", "correct horse 12");
        activity.findViewById(R.id.switchAufwerten).performClick();
        activity.findViewById(R.id.switchGDrive).performClick();
        // The GDrive switch writes SYS_GDRIVE at once, before save is pressed.
        assertTrue(prefs.getBoolean("SYS_GDRIVE", false));

        // Save first shows a dialog; only its positive button commits the settings.
        confirm(clickSave());
        assertTrue(activity.isFinishing());
        assertEquals(0, DatabaseUtils.queryNumEntries(Database.getdb(), "saldo"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReplicationActivity.class.getName(), started.getComponent().getClassName());

        // Clears the static state again and spoils two fields; readPref must then restore 100 and
        // true from the preferences.
        CTest.freshStart();
        C.sys_d2i = 1;
        C.sys_auf = false;
        assertEquals("", C.readPref(context));
        assertEquals("Kiosk 1", C.sys_name);
        assertEquals("EUR", C.sys_curr);
        assertEquals(100f, C.sys_d2i, 0f);
        assertEquals("correct horse 12", C.sys_pwd);
        assertTrue(C.sys_auf);
        assertTrue(C.sys_gdrive);
    }

    @Test
    public void shortOrDifferentPasswordsShowTheWarningAndSaveNothing() {
        enterPasswords("too short", "too short");
        // A 9-character password is refused on the first dialog, before any confirmation.
        assertEquals(activity.getString(R.string.text_pwd_at_least_12characters), message(clickSave()));

        enterPasswords("correct horse 12", "correct horse 13");
        // Two differing passwords of valid length get past the first dialog and are refused only
        // after it is confirmed.
        assertEquals(activity.getString(R.string.text_passwords_different), message(confirm(clickSave())));
        assertFalse(prefs.contains("SYS_PWD"));
    }
}
