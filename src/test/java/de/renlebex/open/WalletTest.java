/*
 * Exercises Wallet as a caller sees it: a payment moves the amount from balance to revenue, both
 * come back unchanged from toByteArray through the byte-array constructor, and correct() undoes
 * the payment. Refused payments leave the balance as it was. SerialNumber.correctable accepts only
 * the banknotes whose ticket was selected. A wallet read from bytes is valid until the end of the
 * year three years on, and it expires once its last byte is set to F.getYearYY() - 1.
 */
package de.renlebex.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalletTest {

    @Test
    public void payGivesChangeThatSurvivesTheTagAndCorrectRestoresIt() throws Exception {
        Wallet wallet = new Wallet(2000);
        wallet.pay(1250);
        assertEquals(750, wallet.balance());
        assertEquals(1250, wallet.revenue());

        Wallet read = new Wallet(wallet.toByteArray());
        assertEquals(750, read.balance());
        assertEquals(1250, read.revenue());

        read.correct();
        assertEquals(2000, read.balance());
        assertEquals(0, read.revenue());
    }

    @Test
    public void walletRulesRefuseOverspendingAndTheMaximum() throws Exception {
        Wallet wallet = new Wallet(1000);
        assertEquals("Guthaben reicht nicht aus!", assertThrows(Exception.class, () -> wallet.pay(1001)).getMessage());
        assertEquals(1000, wallet.balance());
        assertEquals("Maximalguthaben erreicht!",
                assertThrows(Exception.class, () -> wallet.pay(-(C.sys_gut_max - 999))).getMessage());
        assertEquals(1000, wallet.balance());
    }

    @Test
    public void onlyThePaymentWhoseTicketWasSelectedIsCorrectable() throws Exception {
        Wallet paid = new Wallet(2000);
        paid.pay(700);
        SerialNumber.select_ticket(paid.getBanknotes());
        assertTrue(SerialNumber.correctable(paid.getBanknotes()));

        Wallet other = new Wallet(2000);
        other.pay(700);
        assertFalse(SerialNumber.correctable(other.getBanknotes()));
    }

    @Test
    public void aWalletIsValidThreeYearsAndThenExpires() throws Exception {
        byte[] data = new Wallet(500).toByteArray();
        assertEquals("20" + (F.getYearYY() + 3) + "/12/31", new Wallet(data).valid());
        assertFalse(new Wallet(data).expired());
        data[data.length - 1] = (byte) (F.getYearYY() - 1);
        assertTrue(new Wallet(data).expired());
    }
}
