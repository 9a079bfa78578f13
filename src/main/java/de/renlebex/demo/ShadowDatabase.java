/*
 * Runs as a background task that copies the local SQLite ledger to a remote MySQL database and
 * then copies remote rows back. doInBackground opens a JDBC connection shared by all instances,
 * pushes pending local soll rows and the newest seven saldo rows for C.posid, then calls
 * syncSQLite to pull saldo rows and new soll hashes into SQLite. The high-water mark sys_sql_repid
 * is kept in shared preferences and advances as rows arrive, so later runs fetch only newer ids.
 * An optional TextView shows progress through onProgressUpdate and the final online or offline
 * state through onPostExecute.
 */
package de.renlebex.demo;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import de.renlebex.R;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShadowDatabase extends AsyncTask<Void, Integer, Void> {

    /**
     * Host part of the JDBC URL; each new instance overwrites it from the SYS_SQL_SERVER
     * preference.
     */
    static String app_database = "testdb.db.example";
    static boolean sys_sql;
    /**
     * Highest remote soll id already copied into SQLite; zero means nothing has been copied yet,
     * which makes syncSQLite load every saldo row instead of the newest 62.
     */
    static int sys_sql_repid = 0;

    /**
     * Static, so one connection is reused by later tasks as long as it stays open.
     */
    private static Connection conn;

    /**
     * oldconstr has no jdbc prefix and is never used to connect; it only feeds the password
     * derivation in doInBackground.
     */
    private String constr, oldconstr;
    private String passwd;
    /**
     * Collects the messages of failed execute calls; nothing here clears it.
     */
    private String errMsg = "";
    /**
     * The statement currently open, kept in a field so the cleanup code in execute, getInt and
     * syncSQLite can close it.
     */
    private Statement stmt;
    private SharedPreferences pref;
    /**
     * Remote soll rows still to copy; syncSQLite counts it down and passes it to publishProgress.
     */
    private int gap = 0;

    /**
     * Starts true and is cleared only when syncSQLite finishes without an SQLException, so every
     * early return in doInBackground ends in the failure display.
     */
    private boolean sync_err = true;
    private SQLiteDatabase db = Database.getdb();
    private TextView repstat;  // wenn diese TextView gesetzt ist, wird online/offline nach RenleBex Id gemeldet

    /**
     * Reloads the static settings from preferences, so constructing a task resets state that all
     * instances share; v may be null to run without a display.
     */
    public ShadowDatabase(Context context, TextView v) {
        repstat = v;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        sys_sql_repid = pref.getInt("SYS_SQL_REPID", 0);
        sys_sql = pref.getBoolean("SYS_SQL", true);
        app_database = pref.getString("SYS_SQL_SERVER", "testdb.db.example");
    }

    /**
     * Binds args to the placeholders in order, starting at index 1; on SQLException it appends the
     * message to errMsg and returns false, and the finally block closes the statement in both
     * cases. conn must already be open.
     */
    private boolean execute(String sql, Object... args) {
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            stmt = ps;
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ps.execute();
        } catch (SQLException e) {
            errMsg += e.getMessage();
            return false;
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException se) { /*ignore*/ }
                stmt = null;
            }
        }
        return true;
    }

    /**
     * Returns the first column of the last result row, or 0 when there are no rows or the query
     * fails; used here for a count(*).
     */
    private int getInt(String sql) {
        ResultSet rs;
        int value = 0;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                value = rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException se) { /*ignore*/ }
            stmt = null;
        }
        return value;
    }

    private void syncSQLite() {
        // Counted once before copying starts; for example with sys_sql_repid at 100 and remote ids
        // 101 to 130, gap is 30.
        gap = getInt("select count(*) from renlebex.soll where sysname='" + C.sys_hash()
                + "' and id>" + sys_sql_repid);

        ResultSet rs;
        ResultSet rs1;

        try {
            String limit = "";
            // The first sync loads all saldo rows; later syncs load only the 62 most recent by
            // datum.
            if (sys_sql_repid != 0) limit = "limit 62";
            stmt = conn.createStatement();
            String sql = "select datum,posid,soll,haben from renlebex.saldo " +
                    "where sysname='" + C.sys_hash() + "' order by datum desc " + limit;
            rs = stmt.executeQuery(sql);
            db.beginTransaction();

            while (rs.next()) {
                String datum = rs.getString(1);
                String posid = rs.getString(2);
                int soll = rs.getInt(3);
                int haben = rs.getInt(4);
                ContentValues cv = new ContentValues();
                cv.put("datum", datum);
                cv.put("posid", posid);
                cv.put("soll", soll);
                cv.put("haben", haben);
                // When a row conflicts with a local one, rows for this device's own posid keep the
                // local values, while rows for other posids take the server's values.
                if (posid.equals(C.posid))
                    db.insertWithOnConflict("saldo", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                else
                    db.insertWithOnConflict("saldo", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            rs.close();

            // Each pass reads up to 25000 rows in id order starting after the current
            // sys_sql_repid, which the inner loop advances, so passes do not overlap.
            while (gap > 0) {
                // This local stmt hides the field, which is therefore reached as this.stmt when
                // the query runs.
                SQLiteStatement stmt = db.compileStatement("insert or replace into soll (hash,betrag,datum,status) values (?,?,?,?)");
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                sql = "select id,hash from renlebex.soll where sysname='" + C.sys_hash()
                        + "' and id>" + sys_sql_repid + " order by id limit 25000";
                rs1 = this.stmt.executeQuery(sql);
                db.beginTransaction();
                while (rs1.next()) {
                    int id = rs1.getInt(1);
                    stmt.bindString(1, rs1.getString(2)); // hash
                    // Pulled rows get betrag "0" and status "1"; doInBackground uploads only
                    // status 0 rows, so they are never sent back.
                    stmt.bindString(2, "0");              // betrag
                    stmt.bindString(3, sdf.format(date)); // datum
                    stmt.bindString(4, "1"); // status
                    stmt.execute();
                    if (id > sys_sql_repid) sys_sql_repid = id;
                    // Checkpoint on every row once fewer than 100 remain, otherwise whenever gap
                    // is a multiple of 997 (for example 2991). It commits the open batch before
                    // saving sys_sql_repid, so the saved id never runs ahead of committed rows,
                    // and an interrupted run starts again after that id.
                    if (gap < 100 || gap % 997 == 0) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        publishProgress(gap);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("SYS_SQL_REPID", sys_sql_repid);
                        editor.commit();
                        db.beginTransaction();
                    }
                    --gap;
                }
                rs1.close();
                stmt.close();
                // The last-sync time is recorded only once all counted rows have been copied.
                if (gap <= 0) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putLong("SYS_SQL_LAST_SYNC", System.currentTimeMillis());
                    editor.commit();
                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
            sync_err = false;
            // A zero makes onProgressUpdate show sys_sql_repid instead of a remaining count.
            publishProgress(0);

        } catch (SQLException e) {
            e.printStackTrace();
            if (db.inTransaction()) db.endTransaction(); // the open batch is rolled back
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException se) { /*ignore*/ }
            stmt = null;
        }
    }

    /**
     * Runs on the UI thread; a positive value is the number of rows still to copy, and zero shows
     * the replication id only after a successful sync with a nonzero id.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (repstat != null) {
            if (progress[0] > 0) {
                repstat.setText("" + progress[0]);
            } else {
                if (!sync_err & sys_sql_repid != 0)
                    repstat.setText("" + sys_sql_repid);
            }
        }
    }

    /**
     * Does nothing when C.sys_pwd is empty; a missing driver or a failed connection returns early
     * with sync_err still true.
     */
    @Override
    protected Void doInBackground(Void... nothing) {
        if (!C.sys_pwd.isEmpty()) {
            try {
                String table = "renlebex";

                oldconstr = app_database + "/" + table + "?" +
                        "verifyServerCertificate=false&useSSL=true&requireSSL=true&user=testuser&password=";
                // Parameters come from the SYS_SQL_PARAMETERS preference; the value ends in
                // "password=" so that passwd can be appended when connecting.
                constr = "jdbc:mysql://" + app_database + "/" + table + "?" + pref.getString("SYS_SQL_PARAMETERS",
                        "verifyServerCertificate=true&enabledTLSProtocols=TLSv1.1&trustCertificateKeyStoreUrl=https://certs.example/cakeystore.bks&trustCertificateKeyStoreType=BKS&trustCertificateKeyStorePassword=KEYSTORE_PASSWORD&useSSL=true&requireSSL=true&user=testuser&password=");
                // The password is computed from oldconstr, G.g() and the length of C.androidid;
                // changing any of them changes the password.
                passwd = F.sha(oldconstr + G.g() + C.androidid.length());
                Log.i("Renlebex", "Android-ID " + constr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Loading the driver class registers it with DriverManager; without it the sync
                // stops here.
                Class.forName("com.mysql.jdbc.Driver");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return null;
            }

            try {
                if (conn == null || conn.isClosed()) {
                    conn = DriverManager.getConnection(constr + passwd);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            Cursor cs = db.rawQuery("select hash,datum,betrag from soll where status=0", null);
            // Accepted hashes are collected and marked locally only after the upload loop, so a
            // row the server refused keeps status 0.
            ArrayList<String> sent = new ArrayList<>();
            while (cs.moveToNext()) {
                String hash = cs.getString(0);
                String datum = cs.getString(1);
                int betrag = cs.getInt(2);
                if (execute("insert into renlebex.soll (hash,sysname,betrag,datum) values (?,?,?,?)",
                        hash, C.sys_hash(), betrag, datum)) sent.add(hash);
            }
            cs.close();
            // only the rows the server took; a refused one stays pending for the next sync
            for (String hash : sent) db.execSQL("update soll set status=1 where hash=?", new Object[]{hash});

            // Upserts the seven newest local balances for this posid; the key conflict updates
            // soll and haben, and the result of execute is not checked.
            cs = db.rawQuery("select datum, soll, haben from saldo where posid=? " +
                    "order by datum desc limit 7", new String[]{C.posid});
            while (cs.moveToNext()) {
                String datum = cs.getString(0);
                int soll = cs.getInt(1);
                int haben = cs.getInt(2);

                execute("insert into renlebex.saldo (sysname,posid,datum,soll,haben)" +
                        " values (?,?,?,?,?)ON DUPLICATE KEY UPDATE soll=?,haben=?",
                        C.sys_hash(), C.posid, datum, soll, haben, soll, haben);
            }
            cs.close();
            // The pull runs only after the push, so it also sees the rows just uploaded.
            syncSQLite();
        }
        return null;
    }

    /**
     * On failure the text turns red and shows the settings hint when no password is set, otherwise
     * OFFLINE; on success only the colour is reset, keeping the text set by onProgressUpdate.
     */
    @Override
    protected void onPostExecute(Void v) {
        if (repstat != null) {
            if (sync_err) {
                repstat.setTextColor(Color.RED);
                if (C.sys_pwd.isEmpty()) {
                    repstat.setText(R.string.text_settings);
                } else {
                    repstat.setText("OFFLINE");
                }
            } else {
                repstat.setTextColor(Color.BLACK);
            }
        }
    }
}
