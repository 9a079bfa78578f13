/*
 * Deletes from Drive every file returned by a query for the account hash followed by -T, running
 * on a background thread. All erase requests are started first and kept in tasks, and then each
 * one is awaited in turn while the progress bar counts down. A failed or interrupted wait finishes
 * the hosting activity early, and onPostExecute finishes it once the task returns.
 */
package de.renlebex.drive;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import de.renlebex.demo.C;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

class eraseDataAsyncTask extends AsyncTask
{
    private ProgressBar mProgressBar;
    private DriveServiceHelper mDriveServiceHelper;
    private ArrayList<Task<String>> tasks;
    private Activity activity;
    private Context context;

    eraseDataAsyncTask(Activity activity, Context context, ProgressBar mProgressBar, DriveServiceHelper mDriveServiceHelper) {
        this.mProgressBar = mProgressBar;
        this.activity = activity;
        this.context = context;
        this.mDriveServiceHelper = mDriveServiceHelper;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        tasks = new ArrayList<>();
            mProgressBar.setIndeterminate(false);
            // The query term is C.sys_hash() followed by -T; how it is matched against files is
            // decided by DriveServiceHelper.queryFiles.
            Task<FileList> taskhashx=mDriveServiceHelper.queryFiles(C.sys_hash()+"-T");
            try
            {
                Tasks.await(taskhashx);
                int fileCnt = taskhashx.getResult().getFiles().size();

                mProgressBar.setIndeterminate(false);
                mProgressBar.setMax(fileCnt);
                for (File file : taskhashx.getResult().getFiles())
                {
                    // Each request starts before any is awaited, so deletions may run at the same
                    // time.
                    Task taskhash=mDriveServiceHelper.eraseFile(file.getId());
                    tasks.add(taskhash);
                }
                for (Task<String> taskwait : tasks)
                {
                    Tasks.await(taskwait);
                    // fileCnt-- passes the value before decrementing: with 3 files the bar shows
                    // 3, 2, 1 against a maximum of 3.
                    mProgressBar.setProgress(fileCnt--);
                }
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
                activity.finish();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                activity.finish();
            }
        mProgressBar.setIndeterminate(true);
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Finishes the activity that started this task.
        activity.finish();
    }
}
