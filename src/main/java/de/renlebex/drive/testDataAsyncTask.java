/*
 * Creates ten test CSV files on Google Drive in the background, one per day counting back from
 * today, each with 100 random rows shaped to the columns of the local soll table. doInBackground
 * walks the days and calls createTestSollFile for each. createTestSollFile finds or creates the
 * ".renlebex" folder, creates an empty file in it, builds the CSV text and saves it. Every Drive
 * call returns a Task that is waited on with Tasks.await, so the steps run strictly in order on
 * the worker thread. onPostExecute closes the calling activity once all files are done.
 */
package de.renlebex.drive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.FileList;

import de.renlebex.demo.C;
import de.renlebex.demo.Database;
import de.renlebex.demo.F;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

// Background Task zum Erzeugen von Testdaten auf Google Drive.
class testDataAsyncTask extends AsyncTask {

    /**
     * Key written into the second header line of each CSV, naming the table whose rows follow.
     */
    private static final String DB_BACKUP_TABLE_NAME = "table";
    /**
     * Key written into the first header line, followed by the SQLite schema version of the local
     * database.
     */
    private static final String DB_BACKUP_DB_VERSION_KEY = "dbVersion";

    /**
     * Source of the 32-byte random values that fill the first column of every generated row.
     */
    private static final SecureRandom zufall   = new SecureRandom();
    private static final int N_files=10;
    private static final int N_records_per_file=100;

    private ProgressBar mProgressBar;
    private Activity activity;
    private Context context;

    /**
     * Drive folder that receives the files; createTestSollFile overwrites it on each call, so the
     * "root" start value is always replaced before use.
     */
    private String acfolderID="root";

    private final SQLiteDatabase db;

    /**
     * Gives six digits, two each for year, month and day; the result is both the date column value
     * and part of the file name.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");

    private DriveServiceHelper mDriveServiceHelper;

    /**
     * Takes the database handle at construction, so Database must already be open when the task is
     * built.
     */
    testDataAsyncTask(Activity _activity, Context _context, ProgressBar progressBar, DriveServiceHelper mDriveServiceHelper) {
        db = Database.getdb();
        mProgressBar = progressBar;
        activity = _activity;
        context = _context;
        this.mDriveServiceHelper = mDriveServiceHelper;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The bar counts finished files from 0 to N_files, and goes back to indeterminate after
        // the loop.
        mProgressBar.setIndeterminate(false);
        mProgressBar.setMax(N_files);
        for (int i = 0; i < N_files; i++) {
            mProgressBar.setProgress(i);
            // A fresh Calendar each pass, moved back i days, so i=0 gives today and i=9 the day
            // nine days earlier.
            final Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -i);
            createTestSollFile(sdf.format(c.getTime()));
        }
        mProgressBar.setIndeterminate(true);
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Ends the calling activity once every file has been attempted, whether or not the
        // individual saves succeeded.
        activity.finish();
    }

    /**
     * Failures in a Drive step end only this date's file; the loop in doInBackground carries on
     * with the next date.
     */
    private void createTestSollFile(String date) {
        Task<FileList> folders;
        try {
            // Prüfe ob Renlebex Ordner auf Google Drive vorhanden
            folders = mDriveServiceHelper.queryFiles(".renlebex");
            // Blocks until the query finishes, so getResult below never reads an unfinished task.
            Tasks.await(folders);

            if (folders.getResult().getFiles().size() == 0 ){
                // Erzeuge einen Renlebex Datenordner auf Google Drive
                Task<String> newFolder = mDriveServiceHelper.createAcFolder();
                Tasks.await(newFolder);
                acfolderID=newFolder.getResult();
            } else {
                // When several folders match, the first one returned is used.
                acfolderID=folders.getResult().getFiles().get(0).getId();
            }

            // erzeuge ein neues Soll-File

            Task<String> newFile = mDriveServiceHelper.createFile(acfolderID);
            Tasks.await(newFile);
            String fileID = newFile.getResult();

            // Erzeuge Sollfile ------------------------------------------------------------------------------------

            String filecsv="";
            // The header is two key=value lines, then a line of column names, then the data rows,
            // all separated by semicolons.
            filecsv+=DB_BACKUP_DB_VERSION_KEY+"="+db.getVersion()+"\n";         // DBVERSION
            filecsv+=DB_BACKUP_TABLE_NAME+"=soll\n";  // TABLE Name

            //Haupttabelle
            Cursor csr = null;
            try {
                // "limit 0" returns no rows but still exposes the table's column names and count.
                csr = db.rawQuery("SELECT * FROM soll limit 0", null);
                String[] columnNames = csr.getColumnNames();
                for (String s : columnNames) filecsv += s+";";
                filecsv += "\n";
                for (int i = 0; i<N_records_per_file; i++) {
                    // Only the first four columns get values; the rest stay null, which string
                    // concatenation writes as "null". The table needs at least four columns,
                    // otherwise the index error is caught below and the rows are cut short.
                    String rowdata[] = new String[csr.getColumnCount()];
                    // 32 random bytes become 64 uppercase hex characters.
                    rowdata[0] = F.toHexString(generate());       // Nr
                    rowdata[1] = "0";
                    rowdata[2] = "0";
                    rowdata[3] = date;              // datum

                    for (String s : rowdata) {
                        filecsv += s+";";
                    }
                    filecsv += "\n";
                }
            } catch (Exception ex) {
                // After a logged error the partly built CSV is still saved below.
                Log.e("Renlebex", ex.getMessage(), ex);
            } finally {
                if (csr != null) {
                    csr.close();
                    csr = null;
                }
            }

            // speichere Sollfile auf Google Drive ------------------------------------------

            Task<?> saved = mDriveServiceHelper.saveFile(fileID,
                    sollTestName(date),
                    filecsv,
                    C.posid + ";" + date + ";" + 0 + ";" + (10000) + ";");
            // Waits for the upload, so the next date does not start until this file is stored.
            Tasks.await(saved);


        } catch (ExecutionException e) {
            // Any failed or interrupted await stops work on this date only.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * File name is the system hash, the fixed "-TESTTEST-" marker and the date, with a .csv
     * extension.
     */
    private String sollTestName(String date) {
        return C.sys_hash()+"-TESTTEST-"+date+".csv";
    }

    /**
     * Returns a new 32-byte array from SecureRandom on each call.
     */
    static byte[] generate() {
        // 32 Byte Zufallszahl
        byte[] v = new byte[32];
        zufall.nextBytes(v);
        return v;
    }

}
