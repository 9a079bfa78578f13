/*
 * Signs the user in to Google and builds the Drive client the way eraseDataActivity does, then
 * starts ReplicationAsyncTask with a DriveServiceHelper and the progress bar from
 * activity_progress. The intent extra EXTRA_REPORT (false unless given) starts the task in report
 * mode, which only imports. A cancelled or failed sign-in leaves this activity open with no task
 * started, and a failure is only logged.
 */
package de.renlebex.drive;

public class ReplicationActivity extends eraseDataActivity
{
    public static final String EXTRA_REPORT = "report";

    @Override
    void startTask(DriveServiceHelper helper) {
        // The async task finishes this activity when it completes or fails.
        ist = new ReplicationAsyncTask(this, getBaseContext(), getIntent().getBooleanExtra(EXTRA_REPORT, false), mProgressBar, helper).execute();
    }
}
