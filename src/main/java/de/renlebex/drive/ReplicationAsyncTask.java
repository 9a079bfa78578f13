/*
 * Synchronises ledger records between this device and Google Drive on a background thread.
 * doInBackground first runs impTasks, which asks Drive for files changed since the last import and
 * writes each file's description into the local saldo table. It then runs expTasks, which finds
 * every day with status 0 rows in soll or saldo and writes them into one CSV per day inside a
 * Drive folder. The static timestamps C.sess_imp and C.sess_exp limit each phase to once per five
 * minutes, except that report mode always imports and never exports. Exported rows are flagged
 * status 1, and the hosting activity is finished when the task ends or fails.
 */
package de.renlebex.drive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.renlebex.demo.C;
import de.renlebex.demo.Database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Uses raw Object parameter, progress and result types; the result handed to onPostExecute is the
 * error string, which is empty when nothing failed.
 */
class ReplicationAsyncTask extends AsyncTask {
    private static final String DB_BACKUP_TABLE_NAME = "table";
    private static final String DB_BACKUP_DB_VERSION_KEY = "dbVersion";
    private final SQLiteDatabase db;
    /**
     * Distinct datum values that still have status 0 rows, collected by expTasks from soll first
     * and then from saldo.
     */
    private final ArrayList<String> days;
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat sdf;
    private ProgressBar mProgressBar;
    private DriveServiceHelper mDriveServiceHelper;
    private ArrayList<Task<String>> tasks;
    private Activity activity;
    private Context context;
    /**
     * Drive id of the folder that new export files are created in; findSoll replaces the initial
     * root with the id of the .renlebex folder before any file is created.
     */
    private String acfolderID;
    /**
     * Message of the last caught failure; doInBackground clears it at the start and returns it at
     * the end.
     */
    private String error;
    private boolean report;

    ReplicationAsyncTask(Activity activity, Context context, boolean report, ProgressBar mProgressBar, DriveServiceHelper mDriveServiceHelper) {
        db = Database.getdb();
        error = "";
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        days = new ArrayList<>();
        acfolderID = "root";
        this.mProgressBar = mProgressBar;
        this.activity = activity;
        this.context = context;
        this.mDriveServiceHelper = mDriveServiceHelper;
        this.report = report;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Cleared so the result reflects only this run.
        error = "";
        // Import only if older than 5 Min
        if ((System.currentTimeMillis() - C.sess_imp) > 300000 || this.report) {
            // 300000 ms is five minutes, so a run four minutes after the last import skips it
            // unless report is set.
            impTasks();
        }
        if ((System.currentTimeMillis() - C.sess_exp) > 300000) {
            // Called only when no export has finished in the last five minutes; sess_exp is
            // refreshed only by a fully successful expTasks.
            Database.set_uncorrectable();
        }
        if (!this.report) {
            // Report mode only imports; the export pass and the status 1 marking of rows are
            // skipped.
            expTasks();
        }
        return error;
    }

    /**
     * Pulls other devices' saldo records from Drive. The query starts two days before the newest
     * modified time seen on the last run, or at a fixed early timestamp on the first run, so
     * recently changed files are read again and re-inserted with CONFLICT_REPLACE. This device's own
     * files only restore days the ledger does not hold (CONFLICT_IGNORE).
     */
    protected void impTasks() {
        // Stamped before any work, so even a failed import holds off the next one for five
        // minutes.
        C.sess_imp = System.currentTimeMillis();
        tasks = new ArrayList<>();
        // Without a Drive helper nothing is queried, though sess_imp has already been set above.
        if (mDriveServiceHelper != null) {
            Log.d("Renlebex", "Querying for files.");
            Calendar have_shift_date = Calendar.getInstance();
            have_shift_date.setTime(new Date(C.sys_gdrive_last_imp));
            String start_from_date;

            if (C.sys_gdrive_last_imp > 0) {
                // Example: a last import on day 10 at 12:00 gives a query start of day 8 at 12:00,
                // formatted by sdf.
                have_shift_date.add(Calendar.DAY_OF_YEAR, -2);
                start_from_date = sdf.format(have_shift_date.getTime());
            } else {
                start_from_date = "2017-01-01T01:01:01";
            }
            Task<FileList> taskx = mDriveServiceHelper.queryFiles(start_from_date, C.sys_hash());
            try {
                //next line is a kind of "wait for". Waits until fileList is there.
                Tasks.await(taskx);
                // Starts from the stored value, so an empty file list leaves GDRIVE_LAST_IMP
                // unchanged.
                long latestModTime = C.sys_gdrive_last_imp;
                // Every returned file counts toward the total, including files later skipped. The
                // division below only runs after an import task was created, so the total is at
                // least one there.
                int progressTotal = taskx.getResult().getFiles().size();
                List<File> fileList = taskx.getResult().getFiles();
                int fileListSize = fileList.size();
                int progressLeft = progressTotal;
                // Files are handled in pairs. File i is read and its import is started; file i+1
                // is handled inline in the same iteration, and i is then advanced past it.
                for (int i = 0; i < fileListSize; ++i) {
                    Task<Pair<String, String>> task = null;
                    File file = fileList.get(i);
                    String fileName = file.getName();
                    String fileContent = file.getDescription();
                    // Only names that begin with the account hash are used. Other files are
                    // skipped but still count in progressTotal.
                    if (fileName.startsWith(C.sys_hash())) {
                        // A name without this device's hash_posid_ belongs to another device and is
                        // read and imported. This device's own files are read only while
                        // sys_gdrive_last_imp is 0, and restore only the days the ledger lacks.
                        if (!fileName.contains(C.sys_hash() + "_" + C.posid + "_")) {
                            readSaldo(fileContent, SQLiteDatabase.CONFLICT_REPLACE);
                            task = mDriveServiceHelper.importFile(file.getId());
                        } else {
                            if (C.sys_gdrive_last_imp == 0)
                                 {
                                readSaldo(fileContent, SQLiteDatabase.CONFLICT_IGNORE);
                            }
                            if (progressLeft > 0) {
                                --progressLeft;
                            }
                        }
                    }
                    // the next file is handled in the same pass
                    if (i + 1 < fileListSize) {
                        File file_next = fileList.get(i + 1);
                        String file_next_name = file_next.getName();
                        String file_next_content = file_next.getDescription();
                        if (file_next_name.startsWith(C.sys_hash())) {
                            if (file_next_name.contains(C.sys_hash() + "_" + C.posid + "_")) {
                                if (C.sys_gdrive_last_imp == 0) {
                                    readSaldo(file_next_content, SQLiteDatabase.CONFLICT_IGNORE);
                                }
                                if (progressLeft > 0) {
                                    --progressLeft;
                                }
                            } else {
                                readSaldo(file_next_content, SQLiteDatabase.CONFLICT_REPLACE);
                                // The pair's second file is imported and awaited right here,
                                // whereas the first file's import task is awaited further down.
                                Tasks.await(mDriveServiceHelper.importFile(file_next.getId()));
                                if (progressLeft > 0) {
                                    --progressLeft;
                                }
                            }
                        }
                        // Keeps the newest modified time seen, which sets the start of the next
                        // query.
                        if (latestModTime < file_next.getModifiedTime().getValue()) {
                            latestModTime = file_next.getModifiedTime().getValue();
                        }
                        ++i;
                    }
                    // now import data to db
                    if (task != null) {
                        Tasks.await(task);
                        if (progressLeft > 0) {
                            --progressLeft;
                        }
                        // Example: with 10 files and 4 left this publishes 100 - 40 = 60 percent.
                        // Progress is published only when the pair's first file was imported.
                        publishProgress(100 - progressLeft * 100 / progressTotal);
                        if (latestModTime < file.getModifiedTime().getValue()) {
                            latestModTime = file.getModifiedTime().getValue();
                        }
                    }
                }
                // The newest modified time is stored in C and in the default preferences under
                // GDRIVE_LAST_IMP.
                C.sys_gdrive_last_imp = latestModTime;
                SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefer.edit();
                edit.putLong("GDRIVE_LAST_IMP", latestModTime);
                edit.apply();
            }
            catch (ExecutionException | InterruptedException e) {
                // On failure the last-import time is not advanced, the message becomes the task
                // result, and the activity is finished.
                e.printStackTrace();
                error = e.getMessage();
                activity.finish();
            }
        }
    }

    /**
     * Collects every day that has status 0 rows in soll or saldo and runs findSoll for each one.
     * sess_exp is updated only if every day succeeds. Any exception is logged, and the activity is
     * finished in every case.
     */
    protected void expTasks() {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT datum FROM soll where status=0 group by datum", null);
            while (cursor.moveToNext()) {
                this.days.add(cursor.getString(0));
            }
            cursor.close();
            cursor = db.rawQuery("SELECT datum FROM saldo where status=0 group by datum", null);
            while (cursor.moveToNext()) {
                String day = cursor.getString(0);
                // A day that has rows in both tables is added only once.
                if (!days.contains(day)) {
                    days.add(day);
                }
            }
            for (String day : days) {
                findSoll(day);
            }
            C.sess_exp = System.currentTimeMillis();
        }
        catch (Exception e) {
            Log.e("Renlebex", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            activity.finish();
        }
    }

    @Override
    protected void onPreExecute() {
        if ((System.currentTimeMillis() - C.sess_imp) > 300000 || this.report) {
            // Matches the import condition in doInBackground: the bar is determinate when an
            // import with percentage progress will run, and indeterminate otherwise.
            mProgressBar.setIndeterminate(false);
        } else {
            mProgressBar.setIndeterminate(true);
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        mProgressBar.setIndeterminate(true);
        super.onPostExecute(result);
        activity.finish();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // publishProgress sends a single boxed Integer percentage from 0 to 100.
        int progress = (int) values[0];
        mProgressBar.setProgress(progress);
        super.onProgressUpdate(values);
    }

    /**
     * Parses one posid;datum;soll;haben record and stores it in saldo with status 1, so expTasks,
     * which selects status 0, never exports it again. An existing row in conflict is replaced, or
     * kept with CONFLICT_IGNORE.
     * Null or empty input is ignored. Fewer than four fields throw, which records the message in
     * error and finishes the activity.
     */
    private void readSaldo(String str_saldo, int conflict) {
        try {
            if (str_saldo == null || str_saldo.isEmpty()) {
                return;
            }
            db.beginTransaction();
            String[] fields = str_saldo.split(";");
            ContentValues cv = new ContentValues();
            cv.put("posid", fields[0]);
            cv.put("datum", fields[1]);
            cv.put("soll", fields[2]);
            cv.put("haben", fields[3]);
            cv.put("status", Database.STATUS_REPLICATED);
            db.insertWithOnConflict("saldo", null, cv, conflict);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
            activity.finish();
        }
    }

    /**
     * Runs the folder lookup for each day: it uses the first .renlebex match, or creates the
     * folder when none exists. It then searches for the day's export file by name: a missing file
     * is created with a header, and otherwise every file with that name gets the day's pending
     * soll rows appended.
     */
    private void findSoll(String day) throws ExecutionException, InterruptedException {
        Task<FileList> taskp = mDriveServiceHelper.queryFiles(".renlebex");
        Tasks.await(taskp);
        if (taskp.getResult().getFiles().size() == 0) {
            Task<String> taskpost = mDriveServiceHelper.createAcFolder();
            Tasks.await(taskpost);
            this.acfolderID = taskpost.getResult();
        } else {
            this.acfolderID = taskp.getResult().getFiles().get(0).getId();
        }
        taskp = mDriveServiceHelper.queryFiles(sollExportName(day));
        Tasks.await(taskp);
        if (taskp.getResult().getFiles().size() == 0) {
            createSollFile(day);
        } else {
            for (File file : taskp.getResult().getFiles()) {
                Log.i("Renlebex", " SOLL:  " + file.getName());
                appendSoll(file.getId(), day);
            }
        }
    }

    /**
     * Creates a file in acfolderID and builds a header of dbVersion=<version>, then table=soll,
     * then the soll column names, each followed by ';' (columns a,b give a;b;). It saves this
     * header with the day's saldo string and then lets appendSoll add the rows.
     */
    private void createSollFile(String day) throws ExecutionException, InterruptedException {
        Task<String> taskcf = this.mDriveServiceHelper.createFile(this.acfolderID);
        Tasks.await(taskcf);
        String saldo = getSaldo(day);
        String fileId = taskcf.getResult();
        String content = DB_BACKUP_DB_VERSION_KEY + '=' + db.getVersion() + '\n';
        content += DB_BACKUP_TABLE_NAME + '=' + "soll" + '\n';
        Cursor cursor = null;
        try {
            // limit 0 returns no rows but still gives the column names.
            cursor = db.rawQuery("SELECT * FROM soll limit 0", null);
            for (String columnName : cursor.getColumnNames()) {
                content += columnName + ';';
            }
            content += '\n';
        }
        catch (Exception e) {
            Log.e("Renlebex", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Tasks.await(mDriveServiceHelper.saveFile(fileId, sollExportName(day), content, saldo));
        appendSoll(fileId, day);
    }

    /**
     * Reads the file's current content and appends each status 0 soll row of the day, with each
     * field followed by ';' and a newline after the row. It saves the result with the current
     * saldo and marks rows status 1 only after the save returns. A null column is written as the
     * text null by string concatenation.
     */
    private void appendSoll(String fileId, String day) throws ExecutionException, InterruptedException {
        Cursor cursor = null;
        Task<Pair<String, String>> taskq = mDriveServiceHelper.readFile(fileId);
        Tasks.await(taskq);
        String content = taskq.getResult().second;
        try {
            cursor = db.rawQuery("SELECT * FROM soll where datum=? and status=0", new String[]{day});
            while (cursor.moveToNext()) {
                String[] row = new String[cursor.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = cursor.getString(i);
                }
                for (String field : row) {
                    content += field + ';';
                }
                content += '\n';
            }
            Tasks.await(mDriveServiceHelper.saveFile(fileId, sollExportName(day), content, getSaldo(day)));
            // Placed after the save, so a failed upload leaves the rows at status 0 for the next
            // export.
            db.execSQL("update soll set status=1 where datum=? and status=0", new Object[]{day});
            db.execSQL("update saldo set status=1 where datum=? and posid=? and status=0", new Object[]{day, C.posid});
        }
        catch (Exception e) {
            Log.e("Renlebex", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Joins this device's saldo rows for the day in the posid;datum;soll;haben form that readSaldo
     * parses, with ';' after every field. Several rows run together, and no rows give an empty
     * string. Errors are only printed.
     */
    private String getSaldo(String day) {
        StringBuilder saldo = new StringBuilder();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select posid,datum,soll,haben from saldo where datum=? and posid=?", new String[]{day, C.posid});
            while (cursor.moveToNext()) {
                String[] fields = new String[cursor.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = cursor.getString(i);
                }
                for (String field : fields) {
                    saldo.append(field);
                    saldo.append(";");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return saldo.toString();
    }

    private String sollExportName(String day) {
        // Example: hash h, posid 7 and day D give h_7_D.csv. The import side recognises this
        // device's own files by the same h_7_ part, so that posid 1 does not claim posid 12's files.
        return C.sys_hash() + "_" + C.posid + "_" + day + ".csv";
    }
}
