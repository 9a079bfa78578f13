/*
 * Host side of runs, not part of the app and no stand-in: the SQL server of ShadowDatabase is the
 * real MariaDB that .ci/mariadb starts on this machine (database renlebex, admin account
 * renlebex_admin@127.0.0.1). pointAt sets the app's server settings to a host:port; createAccount
 * gives the device its server account testuser with the password the app computes itself: the
 * account is dropped, a ShadowDatabase run (refused) computes the password, it is read from that
 * task and handed to the server through the admin connection, never shown or stored.
 */
package de.renlebex.stubs;

import android.content.Context;
import android.preference.PreferenceManager;

import de.renlebex.demo.ShadowDatabase;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class SqlServer {

    public static final String ADDRESS = "127.0.0.1:3306";
    private static final String ACCOUNT = "'testuser'@'127.0.0.1'";

    private SqlServer() {
    }

    public static void pointAt(Context context, String address) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SYS_SQL_SERVER", address)
                .putString("SYS_SQL_PARAMETERS", "useSSL=false&user=testuser&password=")
                .commit();
    }

    public static Connection admin() throws SQLException, ClassNotFoundException {
        Class.forName("com.mysql.jdbc.Driver");
        return DriverManager.getConnection("jdbc:mysql://" + ADDRESS + "/renlebex?useSSL=false&user=renlebex_admin");
    }

    /** The device must be pointed at ADDRESS, with its password and android id set as the app sets them. */
    public static void createAccount(Context context) throws Exception {
        try (Connection admin = admin(); Statement st = admin.createStatement()) {
            st.execute("DROP USER IF EXISTS " + ACCOUNT);
            ShadowDatabase probe = new ShadowDatabase(context, null);
            probe.execute().get();
            Field passwd = ShadowDatabase.class.getDeclaredField("passwd");
            passwd.setAccessible(true);
            if (passwd.get(probe) == null)
                throw new IllegalStateException("no password computed: set the device's password and ANDROID_ID first");
            try (PreparedStatement ps = admin.prepareStatement("CREATE USER " + ACCOUNT + " IDENTIFIED BY ?")) {
                ps.setString(1, (String) passwd.get(probe));
                ps.execute();
            }
            st.execute("GRANT SELECT, INSERT, UPDATE ON renlebex.* TO " + ACCOUNT);
        }
    }
}
