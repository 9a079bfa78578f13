package de.renlebex.drive;

import android.support.v4.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

// PLACEHOLDER so the tree compiles; issue 6 writes it whole.
class DriveServiceHelper {
    DriveServiceHelper(Drive drive) { }
    Task<FileList> queryFiles(String name) { return null; }
    Task<FileList> queryFiles(String startFromDate, String hash) { return null; }
    Task<String> createAcFolder() { return null; }
    Task<String> createFile(String folderId) { return null; }
    Task<Void> saveFile(String fileId, String name, String content, String description) { return null; }
    Task<Pair<String, String>> readFile(String fileId) { return null; }
    Task<Pair<String, String>> importFile(String fileId) { return null; }
    Task<Void> eraseFile(String fileId) { return null; }
}
