/*
 * Signs the user in to Google with the drive.file scope and then passes a DriveServiceHelper and
 * the activity_progress bar to testDataAsyncTask. onCreate begins sign-in straight away, and the
 * chosen account returns through onActivityResult. Only a RESULT_OK result with data builds the
 * Drive client for that account and starts the task. A sign-in failure is only logged, and the
 * activity then stays open with no task started.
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

public class testDataActivity extends Activity
{
    private static final String TAG = "testDataActivity";
    /**
     * Matched in onActivityResult to pick out the sign-in result from other requests.
     */
    private static final int REQUEST_CODE_SIGN_IN= 1;
    private final SQLiteDatabase db;
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat sdf;
    ProgressBar mProgressBar;
    AsyncTask ist;
    private DriveServiceHelper mDriveServiceHelper;

    public testDataActivity()
    {
        // The database handle is taken at construction, before onCreate.
        db = Database.getdb();
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress);
        // Shared with the task so it can show progress on this screen.
        mProgressBar=findViewById(R.id.progressBar);
        requestSignIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        switch (requestCode) {
        // Any other result code, or a missing Intent, ends the flow here; super still receives
        // every result.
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
        // Resolving the account is asynchronous; mDriveServiceHelper is null until the success
        // listener runs.
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener((GoogleSignInAccount googleAccount) -> {
                    Log.d(TAG, "Signed in as " + googleAccount.getEmail());

                    // Use the authenticated account to sign in to the Drive service.
                    GoogleAccountCredential credential =
                            GoogleAccountCredential.usingOAuth2(activity,
                                    Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                    // The selected account is what the OAuth2 credential authorises Drive requests
                    // for.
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
                    // The task receives this activity, its base context, the bar and the new
                    // helper.
                    new testDataAsyncTask(activity, this.getBaseContext(), mProgressBar, mDriveServiceHelper).execute();
                })
                .addOnFailureListener(exception -> Log.e(TAG, "Unable to sign in.", exception));
    }
}
