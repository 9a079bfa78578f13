package de.renlebex.demo;

/** Test helper: the settings of a device (C's fields as readPref leaves them) and its wallets. */
public final class DriveDevice {
    /** Every device of the shop has the same settings, so the same sys_hash; posid tells them apart. */
    public static void use(String posid) {
        C.posid = posid;
        C.sys_name = "Shop";
        C.sys_curr = "EUR";
        C.sys_d2i = 100;
        C.sys_pwd = "shop-password-1";
        C.sys_auf = true;
        C.uid = new byte[]{4, 17, 34, 51, 68, 85, 102};
        C.sys_gdrive_last_imp = 0;
        C.sess_imp = 0;
        C.sess_exp = 0;
    }

    public static Wallet wallet(int amount) throws Exception {
        return new Wallet(amount);
    }
}
