/*
 * Drives NfcType2 against an emulated NfcTag and checks the Database ledger rules that a tag
 * payment relies on. The header test writes a wallet-sized block and inspects the raw tag image.
 * It reads the block back, then tears a write by hand and expects readall to refuse the tag. The
 * ledger tests record a wallet state with soll and a ticket serial with ticket. They then show how
 * correct and set_uncorrectable decide which of these records survive. setUp rebuilds Database and
 * resets C before each test, so both ledger tests start empty.
 */
package de.renlebex.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.NfcA;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import de.renlebex.stubs.NfcTag;

/** The NfcType2 header and the ledger's doublespending and ticket rules the tag flow rests on. */
@RunWith(RobolectricTestRunner.class)
public class LedgerAndHeaderTest {

    private static final byte[] UID = {4, 1, 2, 3, 4, 5, 6};

    @Before
    public void setUp() {
        C.sys_pwd = "";
        C.sys_d2i = 100;
        C.uid = UID;
        new Database(RuntimeEnvironment.getApplication());
    }

    @Test
    public void headerCarriesBalanceDivisorAndLength() throws Exception {
        NfcTag tag = new NfcTag(NfcTag.Type.NTAG213, UID);
        NfcType2 nfc = new NfcType2(tag.tag());
        assertTrue(nfc.isSupported());
        assertEquals("NTAG213", nfc.getTagType());
        assertEquals(0, nfc.readall().length); // blank

        byte[] data = new byte[128];
        Arrays.fill(data, (byte) 7);
        nfc.writeall(data, 1250);
        // Bytes 16 to 19 of the image are page 4, at four bytes per page. Byte 18 is 100, the
        // C.sys_d2i set in setUp, and byte 19 is 0x80, the 128 bytes just written.
        assertArrayEquals(new byte[]{0x04, (byte) 0xE2, 100, (byte) 0x80}, Arrays.copyOfRange(tag.image(), 16, 20));
        assertArrayEquals(data, nfc.readall());
        // 1250 divided by the divisor 100 gives the text 12.5.
        assertEquals("12.5", nfc.get_unverified_balance());
        assertEquals(1250, nfc.balance());

        nfc.writeall(new byte[64], 1250);
        nfc.readall();
        assertEquals("", nfc.get_unverified_balance()); // not a wallet's 128 bytes

        // a write torn after its first header (length 0) on the tag written last
        NfcA.get(tag.tag()).transceive(new byte[]{(byte) 0xA2, 4, 0x04, (byte) 0xE2, 0, 0});
        assertEquals("incomplete transaction", assertThrows(Exception.class, nfc::readall).getMessage());
        nfc.close();

        NfcType2 older = new NfcType2(new NfcTag(NfcTag.Type.NTAG203, new byte[]{4, 9, 9, 9, 9, 9, 9}).tag());
        assertTrue(older.isSupported()); // no GET_VERSION: found by its READ answer
        assertEquals("NTAG203", older.getTagType());
    }

    @Test
    public void aSpentWalletStateIsDoublespendingOnlyOnItsOwnTag() throws Exception {
        Wallet wallet = new Wallet(2000);
        assertFalse(wallet.doublespending());
        Database.soll(wallet.toByteArray(), 500);
        assertTrue(wallet.doublespending());
        // The same wallet bytes seen under another tag uid are not a spent state, so the recorded
        // state is tied to C.uid.
        C.uid = new byte[]{4, 7, 7, 7, 7, 7, 7};
        assertFalse(wallet.doublespending());
    }

    @Test
    public void correctDropsOnlyPendingTicketsAndTokens() throws Exception {
        byte[] snr = {1, 2, 3};
        Wallet wallet = new Wallet(2000);
        // A null serial passes; an unknown one fails until ticket and soll have recorded it.
        assertTrue(Database.check_ticket(null));
        assertFalse(Database.check_ticket(snr));
        Database.ticket(snr, 500);
        Database.soll(wallet.toByteArray(), 500);
        assertTrue(Database.check_ticket(snr));
        Database.correct();
        assertFalse(Database.check_ticket(snr));
        assertFalse(wallet.doublespending());

        Database.ticket(snr, 500);
        Database.soll(wallet.toByteArray(), 500);
        Database.set_uncorrectable(); // a later payment makes them final
        Database.correct();
        assertTrue(Database.check_ticket(snr));
        assertTrue(wallet.doublespending());
    }
}
