/*
 * Runs the Drive v3 requests of ReplicationAsyncTask, testDataAsyncTask and eraseDataAsyncTask.
 * Every call returns a Task that is run on a single background thread, so the callers wait for it
 * with Tasks.await from their own background thread. Files are found by name (queryFiles) or by
 * modified time (the import query), the .renlebex folder holds the exports, and importFile copies
 * another device's exported soll rows into the local soll table as replicated.
 */
package de.renlebex.drive;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.renlebex.demo.Database;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class DriveServiceHelper {
    private static final String FOLDER_NAME = ".renlebex";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private static final String CSV_MIME_TYPE = "text/csv";
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    DriveServiceHelper(Drive drive) {
        mDriveService = drive;
    }

    /**
     * Files that are not in the trash and whose name contains the given text, with id and name.
     */
    Task<FileList> queryFiles(String name) {
        return Tasks.call(mExecutor, () -> mDriveService.files().list()
                .setQ("name contains '" + name + "' and trashed = false")
                .setSpaces("drive")
                .setFields("files(id, name)")
                .execute());
    }

    /**
     * Files of this account (names containing the account hash) modified after startFromDate,
     * which is given in the yyyy-MM-dd'T'HH:mm:ss form, with name, description, id and modified
     * time.
     */
    Task<FileList> queryFiles(String startFromDate, String hash) {
        return Tasks.call(mExecutor, () -> mDriveService.files().list()
                .setQ("modifiedTime > '" + startFromDate + "' and name contains '" + hash + "' and trashed = false")
                .setSpaces("drive")
                .setFields("files(name, description, id, modifiedTime)")
                .execute());
    }

    /**
     * Creates the .renlebex folder in the root of the Drive and returns its id.
     */
    Task<String> createAcFolder() {
        return Tasks.call(mExecutor, () -> mDriveService.files()
                .create(new File()
                        .setParents(Collections.singletonList("root"))
                        .setMimeType(FOLDER_MIME_TYPE)
                        .setName(FOLDER_NAME))
                .setFields("id")
                .execute()
                .getId());
    }

    /**
     * Creates an empty CSV file in the folder and returns its id; saveFile gives it its name.
     */
    Task<String> createFile(String folderId) {
        return Tasks.call(mExecutor, () -> mDriveService.files()
                .create(new File()
                        .setParents(Collections.singletonList(folderId))
                        .setMimeType(CSV_MIME_TYPE)
                        .setName("Untitled file"))
                .setFields("id")
                .execute()
                .getId());
    }

    /**
     * Replaces the file's name, description and content.
     */
    Task<Void> saveFile(String fileId, String name, String content, String description) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File().setName(name).setDescription(description);
            ByteArrayContent contentStream = ByteArrayContent.fromString(CSV_MIME_TYPE, content);
            mDriveService.files().update(fileId, metadata, contentStream).execute();
            return null;
        });
    }

    /**
     * The file's name and content.
     */
    Task<Pair<String, String>> readFile(String fileId) {
        return Tasks.call(mExecutor, () -> read(fileId));
    }

    /**
     * Reads an export of another device (the dbVersion and table header lines, the column line,
     * then one line per soll row) and stores its rows in the local soll table with status
     * STATUS_REPLICATED; a hash that is already there keeps its row. Returns name and content.
     */
    Task<Pair<String, String>> importFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            Pair<String, String> file = read(fileId);
            String[] lines = file.second.split("\n");
            SQLiteDatabase db = Database.getdb();
            db.beginTransaction();
            try {
                // lines[0] and lines[1] are the header, lines[2] names the columns.
                String[] columns = lines.length > 2 ? lines[2].split(";") : new String[0];
                for (int i = 3; i < lines.length; i++) {
                    String[] fields = lines[i].split(";");
                    ContentValues cv = new ContentValues();
                    for (int c = 0; c < columns.length; c++) {
                        cv.put(columns[c], fields[c]);
                    }
                    cv.put("status", Database.STATUS_REPLICATED);
                    db.insertWithOnConflict("soll", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return file;
        });
    }

    Task<Void> eraseFile(String fileId) {
        return Tasks.call(mExecutor, () -> {
            mDriveService.files().delete(fileId).execute();
            return null;
        });
    }

    private Pair<String, String> read(String fileId) throws Exception {
        String name = mDriveService.files().get(fileId).setFields("name").execute().getName();
        try (InputStream is = mDriveService.files().get(fileId).executeMediaAsInputStream()) {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) != -1; ) {
                content.write(buffer, 0, n);
            }
            return Pair.create(name, content.toString(StandardCharsets.UTF_8.name()));
        }
    }
}
