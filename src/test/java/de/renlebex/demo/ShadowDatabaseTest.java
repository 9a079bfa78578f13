/*
 * Runs MainActivity's SQL replication against a real MariaDB server and checks repstat and both
 * ledgers afterwards. Each resume builds a fresh activity, waits for the replication task on a
 * single background thread and flushes the main looper. The steps build on each other. No password
 * gives the settings hint, a closed port gives OFFLINE, and a seeded server exchanges rows both
 * ways. A check constraint then makes the server refuse one payment, so only that row stays
 * pending locally until the following sync.
 */
package de.renlebex.demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import de.renlebex.R;
import de.renlebex.stubs.SqlServer;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Needs MariaDB from .ci/mariadb on 127.0.0.1:3306. */
@RunWith(RobolectricTestRunner.class)
public class ShadowDatabaseTest {

    /**
     * One thread for AsyncTask work, so a no-op submitted after a task returns only once that task
     * has finished.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    @Test
    public void replicatesWithServerOrShowsWhyNot() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(background);
        SqlServer.pointAt(context, SqlServer.ADDRESS);
        C.sys_pwd = "";

        TextView repstat = resume();
        assertEquals(context.getString(R.string.text_settings), repstat.getText().toString());
        assertEquals(Color.RED, repstat.getCurrentTextColor());

        C.sys_pwd = "correct horse battery";
        int closedPort;
        // Port 0 picks a free port; the socket closes at the end of the try block, so nothing
        // listens there afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SqlServer.pointAt(context, "127.0.0.1:" + closedPort);
        repstat = resume();
        assertEquals("OFFLINE", repstat.getText().toString());
        assertEquals(Color.RED, repstat.getCurrentTextColor());

        SqlServer.pointAt(context, SqlServer.ADDRESS);
        SqlServer.createAccount(context);
        String sysname = C.sys_hash(), today = new SimpleDateFormat("yyMMdd").format(new Date());
        try (Connection admin = SqlServer.admin()) {
            // Clears this shop's server rows, then seeds another device's saldo of 700 and one of
            // its soll rows dated today for the import to fetch.
            update(admin, "delete from soll where sysname=?", sysname);
            update(admin, "delete from saldo where sysname=?", sysname);
            update(admin, "insert into saldo (sysname,posid,datum,soll,haben) values (?,?,?,?,?)", sysname, "other", today, 0, 700);
            update(admin, "insert into soll (hash,sysname,betrag,datum) values (?,?,?,?)", "otherhash", sysname, 700, today);
        }
        // One local payment of 250 with its booking, made final by set_uncorrectable before it is
        // synced.
        C.uid = new byte[]{1, 2, 3, 4, 5, 6, 7};
        Database.soll(new byte[]{9, 8, 7}, 250);
        Database.book(250);
        Database.set_uncorrectable();

        repstat = resume();
        try (Connection admin = SqlServer.admin()) {
            // Exactly one row of this device reached the server, holding 250, and repstat shows
            // the highest soll id.
            ResultSet rs = query(admin, "select max(id), count(*), sum(betrag) from soll where sysname=? and hash<>'otherhash'", sysname);
            assertEquals(1, rs.getInt(2));
            assertEquals(250, rs.getInt(3));
            assertEquals(String.valueOf(rs.getInt(1)), repstat.getText().toString());
            rs = query(admin, "select soll, haben, datum from saldo where sysname=? and posid=?", sysname, C.posid);
            assertEquals(250, rs.getInt(1));
            assertEquals(today, rs.getString(3));
        }
        assertEquals(Color.BLACK, repstat.getCurrentTextColor());
        // Locally no soll row is left with a status other than 1, and the other device's soll row
        // and saldo of 700 were imported.
        assertEquals("0", local("select count(*) from soll where status<>1"));
        assertEquals(today, local("select datum from soll where hash='otherhash' and status=1"));
        assertEquals("700", local("select haben from saldo where posid='other' and datum='" + today + "'"));

        // the server refuses one of two payments: only that one stays pending, for the next sync
        Database.soll(new byte[]{6, 5, 4}, 120);
        Database.soll(new byte[]{3, 2, 1}, 300);
        Database.set_uncorrectable();
        try (Connection admin = SqlServer.admin()) {
            update(admin, "set check_constraint_checks=0"); // other runs' rows stay as they are
            update(admin, "alter table soll add constraint refuse300 check (betrag<>300)");
            try {
                // The constraint is dropped in finally, so a failing resume cannot leave the
                // server refusing 300.
                resume();
            } finally {
                update(admin, "alter table soll drop constraint refuse300");
            }
        }
        assertEquals("300", local("select group_concat(betrag) from soll where status=0"));
        resume();
        assertEquals("0", local("select count(*) from soll where status=0"));
        try (Connection admin = SqlServer.admin()) {
            // 250 from the first sync plus 120 and 300 now gives 670.
            assertEquals(670, query(admin, "select sum(betrag) from soll where sysname=? and hash<>'otherhash'", sysname).getInt(1));
        }
    }

    /** MainActivity as the user opens it; its ShadowDatabase runs to the end. */
    private TextView resume() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Queued behind the replication task on the single thread, so get returns after that task
        // ends.
        background.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.repstat);
    }

    private static void update(Connection c, String sql, Object... args) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Asserts there is a first row and returns the result set positioned on it.
     */
    private static ResultSet query(Connection c, String sql, Object... args) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        ResultSet rs = ps.executeQuery();
        assertEquals(true, rs.next());
        return rs;
    }

    private static String local(String sql) {
        try (Cursor cursor = Database.getdb().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }
}
