/*
 * Plays the tag flow through MainActivity. Each present call types an amount, picks the action
 * radio button and hands an emulated tag to the activity as a new intent, then returns the message
 * text. onTag reads the tag back on its own, with authentication, to compare the stored balance
 * with what the message claims. The tests cover top-up, pay, cancel, insufficient funds, a
 * restored older image and reset on NTAG213. They also cover a first top-up on NTAG203 and 3DES
 * protection on Ultralight C.
 */
package de.renlebex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import de.renlebex.R;
import de.renlebex.stubs.NfcTag;

/** The tag flow as a user runs it: amount, action, tag held to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class TagFlowTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // SYS_SQL off keeps replication from starting while tags are presented.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SYS_SQL", false).commit();
        // Set before setup, so MainActivity starts with this password and sys_auf.
        C.sys_pwd = "0123456789ab";
        C.sys_auf = true;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private String present(NfcTag tag, int action, String amount) {
        ((TextView) activity.findViewById(R.id.amount)).setText(amount);
        ((RadioGroup) activity.findViewById(R.id.action)).check(action);
        controller.newIntent(tag.intent());
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    private String balance(String amount) {
        // The expected balance message: the amount, the currency USD and a date of 31 December,
        // whose year is "20" followed by F.getYearYY() plus 3.
        return activity.getString(R.string.text_balance, amount, "USD", "20" + (F.getYearYY() + 3) + "/12/31");
    }

    /** What the tag holds, read the way the app reads it. */
    private static int onTag(NfcTag tag) throws Exception {
        NfcType2 nfc = new NfcType2(tag.tag());
        nfc.isSupported();
        nfc.auth();
        byte[] data = nfc.readall();
        nfc.close();
        // Calls isSupported, then auth, then readall, and decodes the bytes against C.uid.
        return new Wallet(data, C.uid).balance();
    }

    @Test
    public void payTopUpCancelOnNtag213() throws Exception {
        NfcTag tag = new NfcTag(NfcTag.Type.NTAG213, new byte[]{4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
        assertEquals(activity.getString(R.string.text_no_amount), present(tag, R.id.action_topup, ""));
        assertEquals(balance("20.0"), present(tag, R.id.action_topup, "20.00"));
        assertEquals(2000, onTag(tag));
        // 20.00 minus 12.50 leaves 7.5, stored as 750.
        assertEquals(balance("7.5"), present(tag, R.id.action_pay, "12.50"));
        assertEquals(750, onTag(tag));
        // Cancel with no amount takes back the last payment, so 750 goes back to 2000.
        assertEquals(balance("20.0"), present(tag, R.id.action_cancel, ""));
        assertEquals(2000, onTag(tag));
        // Snapshot of the tag at 2000, a state the next payment spends.
        byte[] older = tag.image();
        assertEquals(balance("15.0"), present(tag, R.id.action_pay, "5.00"));
        assertEquals(1500, onTag(tag));
        assertEquals("5.0", ((AutoCompleteTextView) activity.findViewById(R.id.amount)).getAdapter().getItem(0));
        try (Cursor c = Database.getdb().rawQuery("select sum(haben)-sum(soll) from saldo", null)) {
            c.moveToFirst();
            assertEquals(1500, c.getInt(0)); // topped up 20, paid 12.50, cancelled, paid 5
        }
        // Refused with a fixed German text, and the tag keeps 1500.
        assertEquals("Guthaben reicht nicht aus!", present(tag, R.id.action_pay, "100"));
        assertEquals(1500, onTag(tag));

        tag.restore(older);
        // The restored image carries the 2000 state already spent by the 5.00 payment, so the
        // ledger flags it.
        assertEquals(activity.getString(R.string.text_doublespent), present(tag, R.id.action_pay, "1.00"));

        assertEquals(activity.getString(R.string.text_tag_reset), present(tag, R.id.action_reset, ""));
        // After reset a top-up of 1.00 shows 1.0, not 16.0, so the old balance is gone.
        assertEquals(balance("1.0"), present(tag, R.id.action_topup, "1.00")); // a new wallet
    }

    @Test
    public void newNtag203TakesItsFirstTopUp() throws Exception {
        NfcTag tag = new NfcTag(NfcTag.Type.NTAG203, new byte[]{4, 0x13, 0x24, 0x35, 0x46, 0x57, 0x68});
        assertEquals(balance("7.0"), present(tag, R.id.action_topup, "7.00")); // its lock-control TLV holds no wallet
        assertEquals(balance("5.8"), present(tag, R.id.action_pay, "1.20"));
        assertEquals(580, onTag(tag));
    }

    @Test
    public void ultralightCThroughTripleDesAuthentication() throws Exception {
        NfcTag tag = new NfcTag(NfcTag.Type.ULTRALIGHT_C, new byte[]{4, 0x12, 0x23, 0x34, 0x45, 0x56, 0x67});
        assertEquals(balance("20.0"), present(tag, R.id.action_topup, "20.00"));
        assertEquals(balance("17.5"), present(tag, R.id.action_pay, "2.50"));
        // Byte 0 of page 0x2A, at four bytes per page.
        assertEquals(5, tag.image()[0x2A * 4]); // AUTH0: protected from page 5 with the 3DES key
        NfcType2 unauthenticated = new NfcType2(tag.tag());
        unauthenticated.isSupported();
        // Without auth the protected pages cannot be read.
        assertThrows(Exception.class, unauthenticated::readall);
        unauthenticated.close();

        assertEquals(activity.getString(R.string.text_tag_reset), present(tag, R.id.action_reset, ""));
        assertEquals(0x30, tag.image()[0x2A * 4]); // no protection
        assertEquals(balance("1.0"), present(tag, R.id.action_topup, "1.00"));
    }
}
