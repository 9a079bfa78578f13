/*
 * Starts MainActivity under Robolectric and checks what its start wires together. That covers the
 * posid and android id in C, the Database.info text and the amount history as the completion list.
 * It also covers SQL replication on resume, the options menu targets and the calculator round
 * trip. prefs seeds the default preferences before each start. The second test shows that with
 * SYS_SQL off the replication status stays blank.
 */
package de.renlebex.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import de.renlebex.R;
import de.renlebex.calc.CalculatorActivity;
import de.renlebex.drive.ReplicationActivity;
import de.renlebex.drive.eraseDataActivity;
import de.renlebex.drive.testDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A device as it comes: no password set yet, a debit history, SQL replication on or off. */
    private static void prefs(boolean sql) {
        C.sys_pwd = "";
        // DEB_HISTORY is a semicolon list; its first entry, 12.5, becomes item 0 of the amount
        // field's adapter.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEB_HISTORY", "12.5;3.0").putBoolean("SYS_SQL", sql).commit();
    }

    @Test
    public void startJoinsLedgerHistoryMenuAndCalculator() throws Exception {
        prefs(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(C.posid.isEmpty());
        assertFalse(C.androidid == null || C.androidid.isEmpty());
        assertEquals(Database.info(), ((TextView) activity.findViewById(R.id.info)).getText().toString());
        AutoCompleteTextView amount = activity.findViewById(R.id.amount);
        assertEquals("12.5", amount.getAdapter().getItem(0));

        // SQL replication runs on resume; without a password it asks for the settings
        TextView repstat = activity.findViewById(R.id.repstat);
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds, and idles the main looper
        // each time so the background result can reach the view. The loop ends as soon as repstat
        // has any text.
        for (int i = 0; i < 100 && repstat.getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(activity.getString(R.string.text_settings), repstat.getText().toString());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Menu items in order: items 1 and 2 both open ReplicationActivity, and only item 2 sets
        // EXTRA_REPORT, which the check of i == 2 enforces.
        Class<?>[] screens = {SettingsActivity.class, ReplicationActivity.class, ReplicationActivity.class,
                testDataActivity.class, eraseDataActivity.class};
        for (int i = 0; i < screens.length; i++) {
            activity.onOptionsItemSelected(menu.getItem(i));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals(i == 2, started.getBooleanExtra(ReplicationActivity.EXTRA_REPORT, false));
        }

        amount.setText("7.5");
        activity.findViewById(R.id.calculator_button).performClick();
        Intent calc = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalculatorActivity.class.getName(), calc.getComponent().getClassName());
        assertEquals("Amount", calc.getStringExtra("title_activity"));
        assertEquals("7.5", calc.getStringExtra("value_calculator"));
        // The OK result's value_calculator replaces the amount text, so 7.5 becomes 15.
        shadowOf(activity).receiveResult(calc, Activity.RESULT_OK, new Intent().putExtra("value_calculator", "15"));
        assertEquals("15", amount.getText().toString());
    }

    @Test
    public void sqlReplicationStaysOffWhenSysSqlIsOff() throws Exception {
        prefs(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives any started task 300 ms and then flushes the main looper; an empty repstat shows
        // nothing was started or reported.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.repstat)).getText().length() == 0);
    }
}
