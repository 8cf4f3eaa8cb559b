/*
 * Routes a deep link that opened the screen to one of three outcomes. Password-reset links go to
 * the browser. Follow links open the pack request view in HomePackActivity. Any other link is
 * split into path pieces and shown in a confirmation dialog; confirming calls
 * Api.acceptInvitation. Results come back through onTaskCompleted and onTaskError, matched by
 * request code, and lead to SplashActivity, the already-user dialog (which can log out) or a
 * toast. When a follow link arrives through the WebView and no user details are cached, the
 * dashboard is fetched under request code 34, saved to a file and then used to open the follow
 * requests.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.utils.CacheFileUtils;

import io.intercom.android.sdk.Intercom;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONObject;

public class AcceptInvitationActivity extends FBActionBarActivity implements AsyncTaskCompleteListener {

    /**
     * The request code.
     */
    private static final int REQUEST_CODE_ACCEPT_INVITE = 1;

    /**
     * The TAG.
     */
    static final String TAG = AcceptInvitationActivity.class.getSimpleName();

    /**
     * The constant ARGS_DOG_NAME.
     */
    private static final String ARGS_DOG_NAME = TAG.concat("ARGS_DOG_NAME");

    /**
     * The dog name extracted from a the invitation url.
     */
    private String _dogName;

    /**
     * The progress dialog.
     */
    private ProgressDialog _progressDialog;

    /**
     * Stored access token read in onCreate; an empty or missing value blocks every link except
     * password resets.
     */
    private String access_token;

    /**
     * Holds whichever alert dialog was built last, either the invitation confirmation or the
     * already-user warning.
     */
    private AlertDialog dialog;

    /**
     * Precondition: the launching intent carries a data URI, because getData() is dereferenced in
     * both the login check and the routing below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_invitation);

        // Restores the dog name so the success toast can still name the dog if the activity is
        // recreated while the request is running.
        if (savedInstanceState != null) {
            _dogName = savedInstanceState.getString(ARGS_DOG_NAME);
        }

        access_token = AppSharedPreferences.getAccessToken(this);
        // Password-reset links need no login, so they pass the check even when no token is stored;
        // any other link without a token shows a toast and closes the screen.
        if ((access_token == null || access_token.equals("")) && !getIntent().getData().toString().contains("password_resets")) {
            Toast.makeText(this, "Please login before you click on the link.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        WebView mWebView = new WebView(this);
        // forces the link to be loaded and inspected in our implementation
        mWebView.setWebViewClient(new WebViewClient() {
            // Returning true stops the WebView from loading the URL itself, because this code
            // handled it; returning false lets the WebView load any non-app link normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "url -->" + url);
                boolean response = true;
                if (url.contains("password_resets")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    finish();
                } else if (url.startsWith("tordevik")) {
                    url = url.replace('@', '/');
                    if (url.startsWith("tordevik://follow/")) {
                        // A cached user array supplies the name at index 0 and the numeric id
                        // string at index 1, which is the order showFollowRequests takes them.
                        String user[] = CacheFileUtils.getUserDetails();
                        if (user != null) {
                            showFollowRequests(user[0], user[1]);
                        } else {
                            _progressDialog = ProgressDialog.show(AcceptInvitationActivity.this, "Please wait...", null, true);
                            _progressDialog.setTitle("Loading...");
                            _progressDialog.show();
                            // Request code 34 sends the dashboard reply to the matching case in
                            // onTaskCompleted, which saves it and then opens the follow requests.
                            Api.get(AcceptInvitationActivity.this).getUserDashboardInfo(AppSharedPreferences.getAccessToken(AcceptInvitationActivity.this), AcceptInvitationActivity.this,34);
                        }
                    } else {
                        showAlertDialog(url);
                    }
                } else {
                    response = false;
                }
                return response;
            }
        });
        String data = getIntent().getData().toString();
        if (data.contains("password_resets")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
            startActivity(browserIntent);
            finish();
        } else if (data.startsWith("tordevik://follow/")) {
            String user[] = CacheFileUtils.getUserDetails();
            if (user != null) {
                showFollowRequests(user[0], user[1]);
            } else {
                // Without cached user details this path does not fetch them; it only shows a toast
                // and leaves the screen open.
                Toast.makeText(this,"Please login to the app before opening the link",Toast.LENGTH_SHORT).show();
            }
        } else {
            data = data.replace('@', '/');
            showAlertDialog(data);
        }
    }

    private void showAlertDialog(String url) {
        final String[] dataString = url.split("\\/");
        for (String s : dataString) {
            Log.d(TAG, s);
        }
        // With fewer than five pieces there is no dog name to show, so the screen closes without
        // asking.
        if (dataString.length < 5) {
            finish();
            return;
        }
        _dogName = dataString[4];
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.accept_invitation_title);

        // Not cancelable, so the user must choose Yes or No and each choice ends in a known state.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.setMessage(String.format(getResources().getString(R.string.accept_invitation_msg), _dogName));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This progress dialog is dismissed by whichever of onTaskCompleted or onTaskError
                // answers the request.
                _progressDialog = ProgressDialog.show(AcceptInvitationActivity.this,
                        getString(R.string.progress_dialog_accept_invitation), null, true);
                // Sends the piece at index 3 together with the current token. The reply returns
                // with REQUEST_CODE_ACCEPT_INVITE.
                Api.get(AcceptInvitationActivity.this).acceptInvitation(AppSharedPreferences.getAccessToken(AcceptInvitationActivity.this),
                        dataString[3], AcceptInvitationActivity.this, REQUEST_CODE_ACCEPT_INVITE);

            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }


    /**
     * Shown when accepting fails with 403. Logout clears the session so the user can sign in with
     * the account the invitation was sent to; Close simply finishes.
     */
    public void showAlreadyUserDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning:");

        builder.setCancelable(false);
        dialog = builder.create();
        dialog.setMessage("This invitation was meant for another user. You can either:\n\n 1) Request a new invitation to the current user's email account, or\n 2) Log out, login from the email account the invite was directed to, and click the email invite link again");

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Logout", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logOut();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARGS_DOG_NAME, _dogName);
    }

    /**
     * Success for the invitation shows the dog name saved from the link and restarts at
     * SplashActivity.
     */
    @Override
    public void onTaskCompleted(int requestCode, List result) {
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
        if (null == this) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_ACCEPT_INVITE:
                Toast.makeText(this, String.format(getString(R.string.notification_accept_invitation_ok), _dogName),
                        Toast.LENGTH_SHORT).show();
                Intent openLoginIntent = new Intent(AcceptInvitationActivity.this, SplashActivity.class);
                startActivity(openLoginIntent);
                finish();
                break;
            case 34:
                // Expects the first result to be a ServiceResponse whose extras hold a JSON object
                // shaped like {"user_dashboard":{"id":..,"name":..}}.
                ServiceResponse response = (ServiceResponse) result.get(0);
                JSONObject extras = (JSONObject) response.get_extras();
                try {
                    final String FILENAME = "userInfo";
                    // The whole reply is saved as userInfo.json before parsing. A missing key or
                    // bad cast is only printed, and the screen then stays open.
                    writeToFile(FILENAME, extras.toString());
                    JSONObject user_obj = extras.getJSONObject("user_dashboard");
                    final int user_id = user_obj.getInt("id");
                    final String name = user_obj.getString("name");
                    // The int id is turned back into a string because showFollowRequests parses it
                    // again.
                    showFollowRequests(name, "" + user_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {

        // Unlike the success path, this dismisses without checking isShowing.
        if (_progressDialog != null) {
            _progressDialog.dismiss();
        }

        if (null == this) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_ACCEPT_INVITE:
                int errorCode = error.get_errorCode();
                // 404 is treated as already accepted and 403 as sent to another user. Every other
                // code gets the generic error. All cases except 403 continue to SplashActivity.
                if (errorCode == 404) {
                    Toast.makeText(this, R.string.invitation_error_already_accepted, Toast.LENGTH_SHORT).show();
                    Intent openLoginIntent = new Intent(AcceptInvitationActivity.this, SplashActivity.class);
                    startActivity(openLoginIntent);
                    finish();
                } else if (errorCode == 403) {
                    showAlreadyUserDialog();
                } else {
                    Toast.makeText(this, R.string.notification_accept_invitation_error, Toast.LENGTH_SHORT).show();
                    Intent openLoginIntent = new Intent(AcceptInvitationActivity.this, SplashActivity.class);
                    startActivity(openLoginIntent);
                    finish();
                }
                break;
            case 34:
                // A failed dashboard fetch only shows a toast; the screen stays open with no
                // follow request opened.
                Toast.makeText(this, "Unable to get user info. Please log out and login again.", Toast.LENGTH_SHORT).show();
                break;
        }

    }

    /**
     * Order matters: the push-token logout reads the access token and registration id before
     * clearData wipes them. The listener is null, so request code 58 never gets a callback here.
     */
    public void logOut() {

        Context ctx = getApplicationContext();
        Api.get(ctx).pushTokenLogout(
                AppSharedPreferences.getAccessToken(ctx),
                AppSharedPreferences.getGcmRegId(ctx),
                null,
                58);
        AppSharedPreferences.clearData(this);
        DataManager.getInstance(ctx).clean();
        Intercom.client().reset();
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        // Any screen that registered for ACTION_FINISH_ACTIVITY, such as AddDeviceActivity, closes
        // itself, leaving LoginActivity as the way back in.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("ACTION_FINISH_ACTIVITY");
        sendBroadcast(broadcastIntent);
        finish();
    }
    /**
     * user_id must parse as an int, otherwise Integer.parseInt throws. HomePackActivity receives
     * the name, the int id and a navigate_to value of PACK_REQUEST.
     */
    private void showFollowRequests(final String userName, final String user_id) {
        int id = Integer.parseInt(user_id);
        Intent followRequestIntent = new Intent(this, HomePackActivity.class);
        followRequestIntent.putExtra("userName",userName);
        followRequestIntent.putExtra("user_id", id);
        followRequestIntent.putExtra("navigate_to", "PACK_REQUEST");
        startActivity(followRequestIntent);
        finish();
    }

    /**
     * Writes to "<external storage>/.Tordevik/Data/<fileName>.json", creating the folders if
     * needed and overwriting any earlier file. The bytes use the platform default charset.
     * Failures are printed and swallowed, so callers continue either way.
     */
    private void writeToFile(String fileName, String userInfo) {
        FileOutputStream out = null;
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/.Tordevik/Data");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName + ".json");
        try {
            out = new FileOutputStream(file);
            out.write(userInfo.getBytes());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
