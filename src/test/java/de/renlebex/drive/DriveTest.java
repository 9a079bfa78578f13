/*
 * Runs ReplicationActivity, testDataActivity and eraseDataActivity against DriveServer from the
 * stubs package, whose root URL setUp stores under DRIVE_ROOT_URL. Each test prepares a device's
 * ledger through DriveDevice and Database, then starts a screen with run, which answers the
 * sign-in and waits for the background task. It then checks the server's files by name, parent,
 * text and description, or checks the local tables. Exports are named sys_hash_posid_day.csv, one
 * per day with pending rows, and their description carries that day's saldo as
 * posid;datum;soll;haben;. Devices A and B share settings and so share sys_hash.
 */
package de.renlebex.drive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.renlebex.demo.C;
import de.renlebex.demo.Database;
import de.renlebex.demo.DriveDevice;
import de.renlebex.demo.Wallet;
import de.renlebex.stubs.DriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private static final String A = "aaaa0001", B = "bbbb0002";
    /**
     * Both are in yyMMdd, matching the datum columns and file names.
     */
    private final String today = day(0), yesterday = day(-1);
    private DriveServer drive;
    private SQLiteDatabase db;
    private ThreadPoolExecutor background;
    private Wallet spentOnA;

    @Before
    public void setUp() throws Exception {
        drive = new DriveServer();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DRIVE_ROOT_URL", drive.rootUrl()).commit();
        new Database(RuntimeEnvironment.getApplication());
        db = Database.getdb();
        // A ThreadPoolExecutor so run can read its task counts; its one thread serializes the
        // activities' AsyncTasks.
        background = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        drive.stop();
        background.shutdownNow();
    }

    @Test
    public void replicationExportsOneFilePerPendingDayAndMarksItsRowsReplicated() throws Exception {
        deviceAReplicates();
        String soll = query("select hash from soll where datum=?", today).get(0);
        // Sorted names: the .renlebex folder and one export for each day that had pending rows.
        assertEquals(List.of(".renlebex", exportName(A, yesterday), exportName(A, today)), names());
        DriveServer.DriveFile file = file(exportName(A, today));
        assertEquals(List.of(file(".renlebex").id), file.parents);
        // The row is written with status 0 though the local row ends as 1; betrag 1250 is the paid
        // amount.
        assertEquals("dbVersion=2\ntable=soll\nhash;betrag;status;datum;\n" + soll + ";1250;0;" + today + ";\n", file.text());
        // Database.book(-1250) shows as haben 1250 with soll 0.
        assertEquals(A + ";" + today + ";0;1250;", file.description);
        assertEquals(A + ";" + yesterday + ";0;300;", file(exportName(A, yesterday)).description);
        // After the export every soll and saldo row of the device has status 1.
        assertEquals(List.of("1"), query("select distinct status from soll union select distinct status from saldo"));

        // A later export of the same day appends to that day's file.
        Database.soll(DriveDevice.wallet(40).toByteArray(), 40);
        // Zeroed as DriveDevice.use left it before the first export; the second run then exports
        // again.
        C.sess_exp = 0;
        run(ReplicationActivity.class, false, "shop@example.com");
        assertEquals(3, names().size());
        // Three header lines plus today's two rows: the new row was appended and no fourth file
        // was made.
        assertEquals(5, file(exportName(A, today)).text().split("\n").length);
    }

    @Test
    public void replicationOnDeviceBImportsSaldoAndSpentWalletsOfA() throws Exception {
        deviceAReplicates();
        deviceB();
        // B knows nothing of A's wallet until it imports A's soll rows.
        assertFalse(Database.doublespending(spentOnA));
        run(ReplicationActivity.class, false, "shop@example.com");
        assertTrue(Database.doublespending(spentOnA));
        assertEquals(List.of(A, B), query("select distinct posid from saldo order by posid"));
        // 12.50 and 3.00 from A plus 2.50 from B make 18.00 with the divisor 100.
        assertTrue(Database.info(), Database.info().contains("18.00 EUR"));
        assertTrue(names().contains(exportName(B, today)));
    }

    @Test
    public void reportOnlyImportsEvenRightAfterAnImport() throws Exception {
        deviceAReplicates();
        deviceB();
        C.sess_imp = System.currentTimeMillis();
        // EXTRA_REPORT is true and sess_imp records an import just made. The import still runs,
        // but B exports nothing and its saldo row stays at status 0.
        run(ReplicationActivity.class, true, "shop@example.com");
        assertTrue(Database.doublespending(spentOnA));
        assertFalse(names().contains(exportName(B, today)));
        assertEquals(List.of("0"), query("select status from saldo where posid=?", B));
    }

    @Test
    public void testDataCreatesTenFilesOfHundredRows() throws Exception {
        DriveDevice.use(A);
        run(testDataActivity.class, false, "shop@example.com");
        List<String> expected = new ArrayList<>(List.of(".renlebex"));
        // Ten days, from nine days back to today, named with a -TESTTEST- part where exports have
        // a posid.
        for (int i = -9; i <= 0; i++) expected.add(C.sys_hash() + "-TESTTEST-" + day(i) + ".csv");
        assertEquals(expected, names());
        for (String name : expected.subList(1, 11)) {
            // Three header lines and 100 rows each.
            assertEquals(3 + 100, file(name).text().split("\n").length);
            assertEquals(List.of(file(".renlebex").id), file(name).parents);
        }
    }

    @Test
    public void eraseDeletesExactlyTheTestFiles() throws Exception {
        deviceAReplicates();
        run(testDataActivity.class, false, "shop@example.com");
        // The folder, two exports and ten test files.
        assertEquals(13, names().size());
        run(eraseDataActivity.class, false, "shop@example.com");
        assertEquals(List.of(".renlebex", exportName(A, yesterday), exportName(A, today)), names());
    }

    @Test
    public void failedSignInLeavesTheScreenOpenWithNothingStarted() throws Exception {
        deviceA();
        // A null account leaves the result without KEY_ACCOUNT_NAME, the failing sign-in case.
        Activity activity = run(ReplicationActivity.class, false, null);
        assertFalse(activity.isFinishing());
        assertEquals(0, drive.requests());
        assertEquals(0, background.getTaskCount());
        // The soll row written by Database.soll keeps status -1 and sess_imp stays 0.
        assertEquals(List.of("-1"), query("select status from soll where datum=?", today));
        assertEquals(0, C.sess_imp);
    }

    @Test
    public void importTakesBothFilesOfEachPairAndAnOddLastOne() throws Exception {
        DriveDevice.use(B);
        drive.add(exportName("cccc0003", yesterday), "cccc0003;" + yesterday + ";0;100;", csv("c1"));
        drive.add(exportName("dddd0004", yesterday), "dddd0004;" + yesterday + ";0;200;", csv("d1"));
        drive.add(exportName("cccc0003", today), "cccc0003;" + today + ";0;300;", csv("c2"));
        // Its description and content look like an export, but its name does not follow the
        // pattern, and its n1 row and saldo 9 are not imported.
        drive.add("notes.txt", "zzzz;" + today + ";0;9;", csv("n1"));
        long newest = drive.add(exportName("eeee0005", today), "eeee0005;" + today + ";0;400;", csv("e1")).modifiedTime;
        run(ReplicationActivity.class, true, "shop@example.com");
        assertEquals(List.of("c1", "c2", "d1", "e1"), query("select hash from soll where status=1 order by hash"));
        assertEquals(List.of("100", "200", "300", "400"), query("select haben from saldo order by haben"));
        // The modifiedTime of the last file added is kept in C and in the preferences under
        // GDRIVE_LAST_IMP.
        assertEquals(newest, C.sys_gdrive_last_imp);
        assertEquals(newest, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong("GDRIVE_LAST_IMP", 0));
    }

    @Test
    public void ownFilesGiveOnlyTheirSaldoAndOnlyOnTheFirstImport() throws Exception {
        DriveDevice.use(A);
        drive.add(exportName(A, yesterday), A + ";" + yesterday + ";0;500;", csv("a1"));
        drive.add(exportName("cccc0003", yesterday), "cccc0003;" + yesterday + ";0;100;", csv("c1"));
        drive.add(exportName("dddd0004", today), "dddd0004;" + today + ";0;200;", csv("d1"));
        drive.add(exportName(A, today), A + ";" + today + ";0;700;", csv("a2"));
        run(ReplicationActivity.class, true, "shop@example.com");
        assertEquals(List.of("100", "200", "500", "700"), query("select haben from saldo order by haben"));
        // Files under the device's own posid give their saldo, 500 and 700, but their soll rows a1
        // and a2 are skipped.
        assertEquals(List.of("c1", "d1"), query("select hash from soll order by hash"));

        // Empties the ledger but leaves sys_gdrive_last_imp set from the first import.
        Database.reset();
        assertTrue(C.sys_gdrive_last_imp > 0);
        run(ReplicationActivity.class, true, "shop@example.com");
        // On this second import the own saldo rows are not fetched again.
        assertEquals(List.of("100", "200"), query("select haben from saldo order by haben"));
        assertEquals(List.of("c1", "d1"), query("select hash from soll order by hash"));
    }

    @Test
    public void loneDeviceKeepsAPaymentMadeAfterItsExport() throws Exception {
        deviceAReplicates();
        Database.book(-200);
        run(ReplicationActivity.class, true, "shop@example.com");
        // The report run keeps the local 1250 plus 200, not the 1250 that was exported.
        assertEquals(List.of("1450"), query("select haben from saldo where datum=?", today));
        C.sess_exp = 0;
        run(ReplicationActivity.class, false, "shop@example.com");
        assertEquals(A + ";" + today + ";0;1450;", file(exportName(A, today)).description);
    }

    /** Device A: a wallet paid today and a row of yesterday, both not yet replicated. */
    private void deviceA() throws Exception {
        DriveDevice.use(A);
        spentOnA = DriveDevice.wallet(1250);
        Database.soll(spentOnA.toByteArray(), 1250);
        Database.book(-1250);
        // Columns in the order hash, betrag, status, datum, as in the export header.
        db.execSQL("insert into soll values (?,?,?,?)", new Object[]{"77aa", 300, 0, yesterday});
        db.execSQL("insert into saldo (datum,posid,soll,haben,status) values (?,?,?,?,?)", new Object[]{yesterday, A, 0, 300, 0});
    }

    private void deviceAReplicates() throws Exception {
        deviceA();
        run(ReplicationActivity.class, false, "shop@example.com");
    }

    /** Device B of the same shop: its own ledger, with a payment of today. */
    private void deviceB() throws Exception {
        Database.reset();
        DriveDevice.use(B);
        // B's own payment of the day, 250, booked like A's.
        Database.book(-250);
    }

    /** Starts the activity as the menu does, picks the account in the sign-in step, waits for its task. */
    private <T extends Activity> T run(Class<T> type, boolean report, String account) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra(ReplicationActivity.EXTRA_REPORT, report);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The sign-in screen the activity opened for a result; answering it with RESULT_OK hands
        // over the chosen account.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent();
        if (account != null) result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        // Counted before the result is delivered, so the loop can tell when the activity has
        // submitted its task.
        long tasks = background.getTaskCount();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 2000 times 10 ms, about 20 seconds, until a new task was submitted and
        // every submitted task has completed. With no account no task is expected, so it does not
        // wait.
        for (int i = 0; account != null && i < 2000 && (background.getTaskCount() == tasks
                || background.getCompletedTaskCount() < background.getTaskCount()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (DriveServer.DriveFile file : drive.files()) names.add(file.name);
        Collections.sort(names);
        return names;
    }

    private DriveServer.DriveFile file(String name) {
        for (DriveServer.DriveFile file : drive.files()) if (file.name.equals(name)) return file;
        // The message lists the names present, to show what the run produced.
        throw new AssertionError("no file " + name + " in " + names());
    }

    private List<String> query(String sql, String... args) {
        List<String> rows = new ArrayList<>();
        // Collects column 0 of every row as text.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0));
        }
        return rows;
    }

    private static String exportName(String posid, String day) {
        // sys_hash, posid and day joined by underscores, the name exports carry.
        return C.sys_hash() + "_" + posid + "_" + day + ".csv";
    }

    private static String csv(String hash) {
        // A one-row file in export form with betrag 5, status 0 and today's date; only the hash
        // differs between calls.
        return "dbVersion=2\ntable=soll\nhash;betrag;status;datum;\n" + hash + ";5;0;" + day(0) + ";\n";
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return new SimpleDateFormat("yyMMdd").format(c.getTime());
    }
}
