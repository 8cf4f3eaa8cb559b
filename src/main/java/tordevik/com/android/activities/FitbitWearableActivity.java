/*
 * Links and unlinks a Fitbit account for the signed-in user through the OAuth 2 authorization-code
 * flow. Tapping the sync banner asks the app's server for the required scopes, then opens Fitbit's
 * authorize page in a browser. When the activity starts with a "code" extra, a background task
 * trades that code at Fitbit's token endpoint, checks that the profile and activity scopes were
 * granted, and forwards the tokens to the app's server. The sync and unsync banners are switched
 * by showSyncLayout. That switch is driven by the cached external service name and by server
 * callbacks, and service_name holds the name later used to delete the token.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.MenuView;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Handles clicks for the toolbar, the Fitbit link text and both banners through the single onClick
 * switch.
 */
public class FitbitWearableActivity extends TordeVikActivity implements View.OnClickListener {

    private final static String TAG = FitbitWearableActivity.class.getSimpleName();

    private TextView mFitbitUrlTv, mFitbitTv1, mFitbitTv2;

    // Request Codes
    private static final int FITBIT_USER_AUTHENTICATION = 6;
    /**
     * URL-encoded form of callback_url_original, for direct concatenation into the authorize query
     * string. The token exchange sends the raw form, because UrlEncodedFormEntity encodes it
     * there; both must name the same redirect, or Fitbit rejects the exchange.
     */
    public static String callback_url = "tordevik%3A%2F%2Ffitbit%2Fauth%2Fcallback";
    public static String callback_url_original = "tordevik://fitbit/auth/callback";


    public static String version = "1.0";
    public static String temp_auth_token = "";
    public static String temp_token_secret = "";
    public static String verifier = "";
    private ToolBarView _toolbar;
    private ProgressDialog mProgressDlg;
    /**
     * Request codes passed to Api calls and matched again in externalTokenListener to tell the
     * responses apart.
     */
    private static final int REQUEST_EXTERNAL_TOKEN = 7;
    private static final int REQUEST_EXTERNAL_TOKEN_DELETE = 8;
    private static final int REQUEST_EXTERNAL_SERVICE_SCOPES = 9;
    private LinearLayout syncLayout;
    private LinearLayout unsyncLayout;

    private MenuView menuView;
    /**
     * Starts as "fitbit_oauth2" and is replaced by the cached name in onCreate when one exists; it
     * is the name sent to deleteUserExternalToken when unsyncing.
     */
    private String service_name = "fitbit_oauth2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fitbit_layout);

        mFitbitUrlTv = (TextView) findViewById(R.id.fitbit_link_tv);
        mFitbitTv1 = (TextView) findViewById(R.id.fitbit_tordevik_tv1);
        mFitbitTv2 = (TextView) findViewById(R.id.fitbit_tordevik_tv2);
        syncLayout = (LinearLayout) findViewById(R.id.sync_banner);
        unsyncLayout = (LinearLayout) findViewById(R.id.unsync_banner);


        mFitbitUrlTv.setOnClickListener(this);
        syncLayout.setOnClickListener(this);
        unsyncLayout.setOnClickListener(this);

        //Initially hide the view. Depends on API call display the view
        showSyncLayout(true);

        initializeToolbar();
        setFonts();
        // Profile data for the menu header comes from the starting intent; user_id falls back to
        // -1 when the extra is absent.
        String name = getIntent().getStringExtra("userName");
        int user_id = getIntent().getIntExtra("user_id", -1);
        menuView.showProfilePic(user_id, name);

        // A non-null cached service name is taken to mean an account is already linked, so the
        // unsync banner is shown instead of the sync banner.
        String externalService = CacheFileUtils.getExternalServiceName();
        if (externalService != null) {
            service_name = externalService;
            showSyncLayout(false);
        } else {
            showSyncLayout(true);
        }

        String code = getIntent().getStringExtra("code");

        // Only an intent carrying an authorization code starts the token exchange; without it the
        // screen just shows the banners.
        if (code != null) {
            FitbitExhangeTokenTask tokenExchangeTask = new FitbitExhangeTokenTask();
            tokenExchangeTask.execute(code);
        }


    }

    private void setFonts() {
        mFitbitTv1.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_roman));
        mFitbitTv2.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_roman));
        mFitbitUrlTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_heavy));
    }

    /**
     * true shows the sync banner and hides the unsync one, false does the reverse; INVISIBLE keeps
     * both banners' space in the layout.
     */
    private void showSyncLayout(boolean b) {
        if (b) {
            syncLayout.setVisibility(View.VISIBLE);
            unsyncLayout.setVisibility(View.INVISIBLE);

        } else {
            syncLayout.setVisibility(View.INVISIBLE);
            unsyncLayout.setVisibility(View.VISIBLE);
        }
    }

    private void initializeToolbar() {
        _toolbar = (ToolBarView) findViewById(R.id.toolbar);
        _toolbar.setTitle(getString(R.string.human_tracker_toolbar_title));
        _toolbar.setOnClickListener(this);

        menuView = (MenuView) findViewById(R.id.menu_view);
        menuView.setActivity(FitbitWearableActivity.this);

    }

    @Override
    public void onBackPressed() {
        // Back closes the slide-out menu first when it is showing, and only otherwise leaves the
        // screen with the slide-out-right animation.
        if (menuView.getScrollVisibility() == View.VISIBLE) {
            menuView.closeMenu();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.menu_iv:
                menuView.setVisibility(View.VISIBLE);
                break;
            case R.id.sync_banner:
                // Asks the server which scopes to request; the reply reaches externalTokenListener
                // under request code 61, whose branch builds the authorize URL.
                Api.get(this).getUserExternalScopes(AppSharedPreferences.getAccessToken(this), "fitbit_oauth2", externalTokenListener, 61);
                break;
            case R.id.unsync_banner:
                showUnsyncDialog();
                break;
            case R.id.fitbit_link_tv:
                openFitbitStore();
                break;
        }
    }


    private void openFitbitAuth(String scope) {
        // The scope argument is already joined with "%20" and callback_url is pre-encoded, so both
        // go into the query string unchanged.
        String url_auth = Constants.FITBIT_WEB_URL + "oauth2/authorize?response_type=code&client_id=" + Constants.FIT_BIT_CLIENT_ID + "&redirect_uri=" + callback_url + "&scope=" + scope;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_auth));
        startActivity(browserIntent);
    }


    private void openFitbitStore(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tordevik.com/fitbit-affiliate"));
        startActivity(browserIntent);
    }

    /**
     * Asks the user to confirm unsyncing the Fitbit account
     */
    private void showUnsyncDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_yourself_title);
        // The dialog is created from the builder before the buttons are added, so the buttons and
        // message are set on the dialog itself.
        final AlertDialog mWarningDlg = builder.create();
        mWarningDlg.setMessage("Are you sure you want to unsync your Fitbit account?");
        mWarningDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Remove",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The result arrives at externalTokenListener as
                            // REQUEST_EXTERNAL_TOKEN_DELETE, which resets the cached name and
                            // shows the sync banner. An exception while issuing the call is only
                            // printed, and the dialog is dismissed either way.
                            Api.get(FitbitWearableActivity.this).deleteUserExternalToken(AppSharedPreferences.getAccessToken(FitbitWearableActivity.this),
                                    service_name, externalTokenListener, REQUEST_EXTERNAL_TOKEN_DELETE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
        mWarningDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        mWarningDlg.show();
    }

    /**
     * Shared callback for the delete, scope-lookup and REQUEST_EXTERNAL_TOKEN responses, branching
     * on the request code each call was issued with.
     */
    AsyncTaskCompleteListener externalTokenListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int requestCode, List result) {
            // A stored-token response marks the account as linked under "fitbit_oauth2" and
            // switches to the unsync banner.
            if (requestCode == REQUEST_EXTERNAL_TOKEN) {
                ServiceResponse response = (ServiceResponse) result.get(0);
                JSONObject object = (JSONObject) response.get_extras();
                service_name = "fitbit_oauth2";
                showSyncLayout(false);

            } else if (requestCode == REQUEST_EXTERNAL_TOKEN_DELETE) {
                // Marks the account unlinked by storing the text "null" as the cached name, then
                // shows the sync banner again.
                CacheFileUtils.setExternalServiceName("null");
                showSyncLayout(true);
            } else if (requestCode == 61) {
                ServiceResponse response = (ServiceResponse) result.get(0);
                JSONObject object = (JSONObject) response.get_extras();
                try {
                    // Turns the server's comma list into Fitbit's space-separated scope parameter.
                    // For example, "profile,activity,heartrate" becomes
                    // "profile%20activity%20heartrate". A missing "scopes" key throws a
                    // JSONException, which the catch turns into the error toast.
                    String[] scopes = object.getString("scopes").split(",");
                    if (scopes != null && scopes.length != 0) {
                        String scope = scopes[0];
                        for (int i = 1; i < scopes.length; i++) {
                            scope += "%20" + scopes[i];
                        }
                        openFitbitAuth(scope);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error on external token scope", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse error) {
            // A token error is only logged and a scope-lookup error shows a toast; errors for any
            // other request code, including delete, are ignored.
            if (requestCode == REQUEST_EXTERNAL_TOKEN) {
                Log.e(HumanTrackersListActivity.class.getSimpleName(), error.get_message());
            } else if (requestCode == 61) {
                Toast.makeText(getApplicationContext(), "Unable to get external token scope. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground performs the
     * blocking HTTP exchange off it, and onPostExecute dismisses the dialog. The task's result
     * value is always null.
     */
    class FitbitExhangeTokenTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDlg = new ProgressDialog(FitbitWearableActivity.this);
            mProgressDlg.setTitle("Loading...");
            mProgressDlg.setMessage("Please wait...");
            mProgressDlg.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String code = strings[0];
            String url = Constants.FITBIT_API_URL + "oauth2/token";
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            try {
                // The token request authenticates the client with a Basic header built from a
                // constant. The grant fields are sent as a form body, as the OAuth token endpoint
                // expects.
                httppost.addHeader("Authorization", "Basic " + Constants.FIT_BIT_BASIC_HEADER_TOKEN);
                httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("client_id", Constants.FIT_BIT_CLIENT_ID));
                nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
                nameValuePairs.add(new BasicNameValuePair("code", code));
                // The redirect_uri must equal the one given to the authorize page. It is sent raw
                // here because the form entity encodes it.
                nameValuePairs.add(new BasicNameValuePair("redirect_uri", callback_url_original));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Blocking network call. When the response has no entity nothing further happens,
                // with no toast, although the progress dialog is still dismissed.
                HttpEntity entity = httpclient.execute(httppost).getEntity();
                if (entity != null) {
                    InputStream instream = entity.getContent();
                    String jsonResponse = convertStreamToString(instream);
                    // getString and getInt throw when a field is missing, for example in an error
                    // response without access_token; the general catch below reports that as a
                    // failed exchange.
                    JSONObject json = new JSONObject(jsonResponse);
                    final String access_token = json.getString("access_token");
                    final String refresh_token = json.getString("refresh_token");
                    final String user_id = json.getString("user_id");
                    final int expires_in = json.getInt("expires_in");
                    // Fitbit lists granted scopes separated by spaces, so "activity profile"
                    // becomes [activity, profile]. The list is what the profile-and-activity check
                    // below tests.
                    final List<String> scopeList = Arrays.asList(json.getString("scope").split(" "));
                    Log.i("Read from server", json.getString("scope"));

                    //Send the Fitbit tokens to the server for this user
                    if (scopeList.contains("profile") && scopeList.contains("activity")) {
                        String accessToken = AppSharedPreferences.getAccessToken(FitbitWearableActivity.this);
                        // The inline listener handles the result whatever request code (25) it
                        // comes back with. On success it caches "fitbit_oauth2" so the next
                        // onCreate shows the unsync banner.
                        Api.get(FitbitWearableActivity.this).setUserExternalToken(accessToken,
                                "fitbit_oauth2", access_token, refresh_token, user_id, expires_in, null, new AsyncTaskCompleteListener() {
                                    @Override
                                    public void onTaskCompleted(int requestCode, List result) {
                                        //Successfully authenticated user. Proceed further
                                        showToast("Successfully connected to the Fitbit account.");
                                        service_name = "fitbit_oauth2";
                                        CacheFileUtils.setExternalServiceName("fitbit_oauth2");
                                        showSyncLayout(false);

                                    }

                                    @Override
                                    public void onTaskError(int requestCode, ServiceResponse error) {
                                        showToast("Failed to connect to Fitbit account.");
                                    }
                                }, 25);
                    } else {
                        // A partial grant stores nothing on the server, so the user stays on the
                        // sync banner and can authorize again.
                        showToast("You need to allow TordeVik to access \"Profile\" & \"Activity\" of your fitbit account to compare with your dog.");
                    }
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                showToast("Sorry unable to exchange token with the fitbit server. Please try again later.");
            } catch (IOException e) {
                e.printStackTrace();
                showToast("Sorry unable to exchange token with the fitbit server. Please try again later.");
            } catch (Exception e) {
                e.printStackTrace();
                showToast("Sorry unable to exchange token with the fitbit server. Please try again later.");
            } finally {
                // Releases the client's connections on every path, including after any of the
                // caught exceptions.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the UI thread once doInBackground returns, so the dialog closes after
            // success and failure alike.
            mProgressDlg.dismiss();
        }
    }

    /**
     * Posts the toast to the UI thread, which lets doInBackground and the network callbacks report
     * messages.
     */
    private void showToast(final String s){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(FitbitWearableActivity.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the whole stream line by line, appending '\n' after each line, so "a" then "b" gives
     * "a\nb\n". On a read error it returns what was read so far, and it always closes the stream.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

}
