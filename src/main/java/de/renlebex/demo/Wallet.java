/*
 * Extends the open Wallet by encrypting its byte form under a tag-supplied seedkey and by
 * delegating correction and checks to Database. The decrypting constructor and
 * toByteArray(seedkey) build the same seed from G.g(), the C settings and the hex form of seedkey,
 * so data written under one set of settings decrypts only under the same settings.
 */
package de.renlebex.demo;

import de.renlebex.open.Banknote;

public class Wallet extends de.renlebex.open.Wallet {

    private String uid = "";

    Wallet() {
        super();
    }

    Wallet(int i) throws Exception {
        super(i);
    }

    Wallet(byte[] data, byte[] seedkey) throws Exception {
        uid = F.toHexString(seedkey);
        String seed = G.g() + C.sys_name + C.sys_pwd +
                C.sys_curr + C.sys_d2i + uid;
        byte[] plain;
        try {
            // If the CBC form fails, it falls back to F.ecb_decrypt with the seed alone.
            plain = F.cbc_decrypt(data, seedkey, seed);
        } catch (Exception e) {
            plain = F.ecb_decrypt(data, seed);
        }
        fromByteArray(plain);
    }

    byte[] toByteArray(byte[] seedkey) throws Exception {
        uid = F.toHexString(seedkey);
        String seed = G.g() + C.sys_name + C.sys_pwd +
                C.sys_curr + C.sys_d2i + uid;
        return F.cbc_encrypt(toByteArray(), seedkey, seed);
    }

    @Override
    public void correct() throws Exception {
        super.correct();
        Database.correct();
    }

    @Override
    public void cleanup() throws Exception {
        super.cleanup();
        Database.set_uncorrectable();
    }

    boolean doublespending() {
        return Database.doublespending(this);
    }

    /**
     * Returns the hex serial of the first banknote with positive revenue that
     * Database.check_ticket accepts, or null if none does.
     */
    String check_ticket() {

        for (Banknote bn : getBanknotes()) {
            if ((bn.revenue() > 0) && Database.check_ticket(bn.getSnr())) {
                return F.toHexString(bn.getSnr());
            }
        }
        return null;
    }
}
