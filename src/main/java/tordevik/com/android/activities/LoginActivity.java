/*
 * Presents the entry screen with Facebook login, sign-in, account creation and an external web
 * link. A Facebook login fires a Graph "me" request for id, names and email, builds a User from it
 * and posts it with createUserV2 under request code 7, first fetching and storing a client token
 * (code 57) when none is saved. Server replies come back through onTaskCompleted and onTaskError,
 * keyed by those codes. A successful login stores the access token and user name, starts a thread
 * that uploads the Facebook profile picture, and hands off to SplashActivity, while the shared
 * _progressDialog stays up across these asynchronous steps.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.BitmapHelper;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.User;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements AsyncTaskCompleteListener, View.OnClickListener {

    static final String TAG = LoginActivity.class.getSimpleName();
    private ProgressDialog _progressDialog;
    private Button _facebookLoginButton;
    private Button _signupButton;
    private TextView _loginFooterText1_1;
    private TextView _loginFooterText1_2;
    private TextView _loginFooterText2_1;
    private TextView _loginFooterText2_2;
    private TextView _loginFooterText2_3;
    private CallbackManager callbackManager;
    /**
     * Set in the Graph callback and read again only when the code-7 server reply arrives, so the
     * picture upload and stored user name depend on that callback having run first.
     */
    private String fb_user_id;
    private ProfileTracker profileTracker;
    private BroadcastReceiver _receiver;
    /**
     * Built from the Graph response and reused both by the direct createUserV2 call and by the
     * code-57 branch, which posts it after a client token arrives.
     */
    private User newUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before the LoginManager and CallbackManager calls below, which
        // rely on it.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Clears any existing Facebook login state so each visit to this screen starts a fresh
        // login instead of reusing a cached session.
        LoginManager.getInstance().logOut();

        // Created before registerCallback; onActivityResult feeds it the login result, which is
        // how the callback below gets invoked.
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_login);
        initializeControls();
        setFonts();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {


            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();
                loginResult.getRecentlyGrantedPermissions();

                // The dialog is null again after onStop, so it is recreated here; if it still
                // exists but was dismissed in onResume, it is re-shown.
                if (_progressDialog == null) {
                    _progressDialog = ProgressDialog.show(LoginActivity.this, "Loading...", null, true);
                }
                if (!_progressDialog.isShowing()) {
                    _progressDialog.show();
                }

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                // The fields come from the response's own JSON; a missing field
                                // such as "email" (when that permission is refused) throws, and
                                // the catch reports it as error code 5, which toasts and dismisses
                                // the dialog.
                                JSONObject json = response.getJSONObject();
                                Log.v("LoginActivity", response.toString());

                                try {
                                    fb_user_id = json.getString("id");
                                    newUser = new User(json.getString("email"), null, json.getString("first_name"), json.getString("last_name")
                                            , accessToken.getToken());

                                    // Create a user object and post it to the server
                                    String client_token = AppSharedPreferences.getClientToken(LoginActivity.this);
                                    // With a saved non-empty client token the user is posted right
                                    // away (reply code 7); otherwise a token is requested first
                                    // (code 57), and that branch then posts the same user.
                                    if (client_token != null && !client_token.equals("")) {
                                        Api.get(LoginActivity.this).createUserV2(client_token, newUser, LoginActivity.this, 7);
                                    } else {
                                        Api.get(LoginActivity.this).getClientToken(LoginActivity.this, 57);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LoginActivity.this.onTaskError(5, null);
                                }

                            }
                        });
                Bundle parameters = new Bundle();
                // These four fields are exactly the ones read in onCompleted above.
                parameters.putString("fields", "id,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }


            @Override
            public void onCancel() {
                if (_progressDialog != null && _progressDialog.isShowing())
                    _progressDialog.dismiss();
            }


            @Override
            public void onError(FacebookException exception) {
                if (_progressDialog != null && _progressDialog.isShowing())
                    _progressDialog.dismiss();

            }
        });

        // Tracks Facebook profile changes until stopTracking in onDestroy.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                if (currentProfile != null) {
                    currentProfile.getName();
                } else if (oldProfile != null) {
                    oldProfile.getName();
                }
            }
        };

        // Lets other screens close this one by broadcasting "ACTION_FINISH_ACTIVITY"; the receiver
        // is unregistered in onDestroy.
        IntentFilter ift = new IntentFilter();
        ift.addAction("ACTION_FINISH_ACTIVITY");
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(_receiver, ift);

        // This dialog is shown during creation and dismissed in onResume, so it covers only the
        // time until the screen becomes interactive.
        _progressDialog = ProgressDialog.show(this, "Loading...", null, true);

        // Development and staging builds turn background sync off.
        if (Constants.release == Constants.Release.DEVELOPMENT || Constants.release == Constants.Release.STAGING) {
            AppSharedPreferences.setIsBackgroundSyncOn(this, false);
        }
    }

    /**
     * Both buttons and the two footer texts 1_2 and 2_2 route to onClick; the remaining footer
     * texts are display only.
     */
    private void initializeControls() {
        this._facebookLoginButton = (Button) findViewById(R.id.button_facebook_login);
        this._facebookLoginButton.setOnClickListener(this);
        this._signupButton = (Button) findViewById(R.id.button_signup);
        this._signupButton.setOnClickListener(this);
        _loginFooterText1_1 = (TextView) findViewById(R.id.login_footer_text1_1);
        _loginFooterText1_2 = (TextView) findViewById(R.id.login_footer_text1_2);
        _loginFooterText1_2.setOnClickListener(this);
        _loginFooterText2_1 = (TextView) findViewById(R.id.login_footer_text2_1);
        _loginFooterText2_2 = (TextView) findViewById(R.id.login_footer_text2_2);
        _loginFooterText2_3 = (TextView) findViewById(R.id.login_footer_text2_3);
        _loginFooterText2_2.setOnClickListener(this);
    }

    /**
     * The two clickable footer texts use the black weight and everything else uses the regular
     * weight, so the tappable parts stand out.
     */
    private void setFonts() {
        this._facebookLoginButton.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        this._signupButton.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _loginFooterText1_1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _loginFooterText1_2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BLACK));
        _loginFooterText2_1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _loginFooterText2_2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BLACK));
        _loginFooterText2_3.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result;
        int id = item.getItemId();

        switch (id) {
            // The settings item is consumed without doing anything.
            case R.id.action_settings:
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dismiss the progress dialog
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding here is what delivers the Facebook login result to the callback registered in
        // onCreate; without it, onSuccess, onCancel and onError never fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(_receiver);
        profileTracker.stopTracking();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        ServiceResponse sync_result = null;
        JSONObject jsonObject = null;
        switch (requestCode) {
            // The app navigates to HomePackActivity only when the reply holds
            // user_dashboard.relations; otherwise the JSONException is printed and the screen
            // stays as it is.
            case 5:
                sync_result = (ServiceResponse) result.get(0);
                jsonObject = (JSONObject) sync_result.get_extras();
                try {
                    jsonObject.getJSONObject("user_dashboard").getJSONArray("relations");
                    if (_progressDialog != null && _progressDialog.isShowing()) {
                        _progressDialog.dismiss();
                    }
                    Intent homeIntent = new Intent(this, HomePackActivity.class);
                    startActivity(homeIntent);
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                // Parse the response if successfully posted to the server.
                sync_result = (ServiceResponse) result.get(0);
                jsonObject = (JSONObject) sync_result.get_extras();
                try {
                    // An "error" key only toasts, and "login" completes the sign-in; a reply with
                    // neither key changes nothing and leaves the dialog as it was.
                    if (jsonObject.has("error")) {
                        Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                    } else if (jsonObject.has("login")) {
                        String access_token = jsonObject.getJSONObject("login").getString("access_token");

                        // The token is stored before the picture thread starts, because the thread
                        // is built from the stored value.
                        AppSharedPreferences.setAccessToken(this, access_token);
                        AppSharedPreferences.setUserName(this, newUser.get_username());
                        // Get FB picture
                        new FBProfilePicThread(fb_user_id, AppSharedPreferences.getAccessToken(this)).start();

                        openHomePackActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onTaskError(7, null);
                }
                break;
            // Saves the new client token with its expires_in value, then continues the pending
            // user creation, whose reply returns as code 7.
            case 57:
                sync_result = (ServiceResponse) result.get(0);
                jsonObject = (JSONObject) sync_result.get_extras();
                try {
                    String access_token = jsonObject.getString("access_token");
                    long expires_in = jsonObject.getLong("expires_in");

                    AppSharedPreferences.setClientToken(this, access_token, expires_in);

                    // Post the user to the server
                    Api.get(this).createUserV2(access_token, newUser, this, 7);
                } catch (Exception e) {
                    e.printStackTrace();
                    onTaskError(57, null);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        switch (requestCode) {
            case 5:
                Toast.makeText(this, "Error in requesting user info", Toast.LENGTH_SHORT).show();
                if (_progressDialog != null && _progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                }
                break;
            case 7:
                Toast.makeText(this, "Error in creating a user", Toast.LENGTH_SHORT).show();
                if (_progressDialog != null && _progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                }
                break;
            case 57:
                Toast.makeText(this, "Error in requesting client token.", Toast.LENGTH_SHORT).show();
                if (_progressDialog != null && _progressDialog.isShowing()) {
                    _progressDialog.dismiss();
                }
                break;
            default:
                break;
        }
        if (requestCode == 5) {
            if (_progressDialog != null && _progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
        }
    }

    /**
     * Through SplashActivity, which starts the app's work for the stored token and opens the pack
     * (the tracker setup for a user without dogs).
     */
    private void openHomePackActivity() {
        Intent homeIntent = new Intent(this, SplashActivity.class);
        startActivity(homeIntent);
        finish();
    }

    @Override
    public void onClick(final View v) {

        int vId = v.getId();

        switch (vId) {
            // The "email" permission is requested because the Graph callback reads the email
            // field.
            case R.id.button_facebook_login:
                // Facebook login
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
                break;
            case R.id.button_signup: {
                Intent intent = new Intent(v.getContext(), SigninActivity.class);
                v.getContext().startActivity(intent);
                break;
            }
            case R.id.login_footer_text1_2: {
                Intent intent = new Intent(v.getContext(), CreateUserActivity.class);
                v.getContext().startActivity(intent);
                break;
            }
            case R.id.login_footer_text2_2: {
                // Hands the address to whichever app handles ACTION_VIEW, normally a browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.petactivity.example"));
                startActivity(browserIntent);
                break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulling the dialog here makes onSuccess create a new one when the login result arrives
        // after the activity comes back.
        if (_progressDialog != null) {
            if (_progressDialog.isShowing())
                _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    /**
     * Does a blocking download, so it is called from FBProfilePicThread rather than the UI thread.
     * For user id "42" it fetches FACEBOOK_GRAPH_URL + "42/picture?type=large", and it returns
     * null on any failure.
     */
    public Bitmap getFbProfilePic(String user_id) {
        Bitmap bitmap;
        try (InputStream in = new URL(Constants.FACEBOOK_GRAPH_URL + user_id + "/picture?type=large").openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            bitmap = null;
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Runs the picture download and upload off the UI thread, using the id and token captured when
     * it is constructed.
     */
    class FBProfilePicThread extends Thread {
        private String user_id;
        private String access_token;

        FBProfilePicThread(String user_id_, String access_token_) {
            user_id = user_id_;
            access_token = access_token_;
        }

        @Override
        public void run() {
            super.run();
            Bitmap bitmap = getFbProfilePic(user_id);
            String user_picture = null;
            // The upload happens only when decoding produced a bitmap; the bitmap goes as a string
            // from BitmapHelper under request code 35, which onTaskCompleted sends to its default
            // branch.
            if (bitmap != null) {
                user_picture = BitmapHelper.bitmapToString(bitmap);
                Api.get(LoginActivity.this).setUserPicture(access_token, user_picture, LoginActivity.this, 35);
            }
        }
    }
}
