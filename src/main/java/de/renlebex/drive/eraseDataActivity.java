/*
 * Signs the user in to Google with the drive.file scope, builds a Drive client for that account,
 * and starts eraseDataAsyncTask with a DriveServiceHelper and the progress bar from
 * activity_progress. onCreate starts the sign-in flow at once. Its result comes back through
 * onActivityResult, and only a successful result that carries data leads to the Drive setup. A
 * cancelled or failed sign-in leaves this activity open with no task started, and a failure is
 * only logged.
 */
package de.renlebex.drive;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import de.renlebex.R;
import de.renlebex.demo.Database;

import java.text.SimpleDateFormat;
import java.util.Collections;

public class eraseDataActivity extends Activity
{
    private static final String TAG = "eraseDataActivity";
    /**
     * Request code used to recognise the sign-in result in onActivityResult.
     */
    private static final int REQUEST_CODE_SIGN_IN= 1;
    private final SQLiteDatabase db;
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat sdf;
    ProgressBar mProgressBar;
    AsyncTask ist;
    private DriveServiceHelper mDriveServiceHelper;

    public eraseDataActivity()
    {
        // Database.getdb is read when the activity object is constructed, before onCreate runs.
        db = Database.getdb();
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        // The same bar is handed to the task, which updates it while deleting.
        mProgressBar=findViewById(R.id.progressBar);
        requestSignIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode) {
        // Continues only on RESULT_OK with a non-null Intent; every result is still passed on to
        // super.
        case REQUEST_CODE_SIGN_IN: if (resultCode == RESULT_OK && resultData != null) {
                handleSignInResult(resultData);
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Starts a sign-in activity flow.
     */
    private void requestSignIn() {
        Log.d(TAG, "Requesting sign-in");
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                        .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Handles the {@code result} of a completed sign-in activity initiated from {@link
     * #requestSignIn()}.
     */
    private void handleSignInResult(Intent result) {
        Activity activity=this;
        // The account is resolved asynchronously, so mDriveServiceHelper stays null until the
        // success listener has run.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener((GoogleSignInAccount googleAccount) -> {
                    Log.d(TAG, "Signed in as " + googleAccount.getEmail());

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(activity,
                                    Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                    // The credential must hold the signed-in account before the Drive client sends
                    // any request.
                    credential.setSelectedAccount(googleAccount.getAccount());
                    Drive googleDriveService =
                            new Drive.Builder(
                                    AndroidHttp.newCompatibleTransport(),
                                    new GsonFactory(),
                                    credential)
                                    .setRootUrl(PreferenceManager.getDefaultSharedPreferences(activity).getString("DRIVE_ROOT_URL", Drive.DEFAULT_ROOT_URL))
                                    .setApplicationName("Drive API Migration")
                                    .build();
                    mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
                    // The async task finishes this activity when it completes or fails.
                    startTask(mDriveServiceHelper);
                })
                .addOnFailureListener(exception -> Log.e(TAG, "Unable to sign in.", exception));
    }

    /** Starts this screen's Drive task once signed in; ReplicationActivity starts its own. */
    void startTask(DriveServiceHelper helper) {
        new eraseDataAsyncTask(this, getBaseContext(), mProgressBar, helper).execute();
    }
}
