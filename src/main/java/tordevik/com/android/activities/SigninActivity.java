package tordevik.com.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SigninActivity:
 * This activity will be shown when user already has an account
 * But installing the app for the first time.
 * Tasks Performed:
 * Login
 * Forgot password
 * Goto Signup screen
 */
public class SigninActivity extends AppCompatActivity implements AsyncTaskCompleteListener, View.OnClickListener {

    /**
     * Class name to be used during loggin
     */
    static final String TAG = SigninActivity.class.getSimpleName();

    /**
     * Toolbar instance
     */
    private Toolbar _toolbar;

    /**
     * EditText: user name
     */
    private EditText _userNameField;

    /**
     * EditText: password
     */
    private EditText _passwordField;

    /**
     * Button: signin
     */
    private Button _signinButton;

    /**
     * TextView: Footer 1
     */
    private TextView _signinFooterText1;

    /**
     * TextView: Footer 2_1
     */
    private TextView _signinFooterText2_1;

    /**
     * TextView: Footer 2_2
     */
    private TextView _signinFooterText2_2;

    /**
     * user name for forgot password
     */
    private String user_name;

    /**
     * password reset success or fail msg alert
     */
    private AlertDialog mPasswordResetDlg;

    /**
     * Handle progress while signin
     */
    private ProgressDialog mProgressDlg;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setTitle("Loading...");
        mProgressDlg.setMessage("Please wait...");


        initializeToolbar();
        initializeControls();
        setFonts();
    }

    /**
     * Initialize toolbar instance
     */
    private void initializeToolbar() {
        _toolbar = (Toolbar) findViewById(R.id.signin_toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setTitle(getString(R.string.signin_toolbar_title));


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    /**
     * Initialize variables for controls
     */
    private void initializeControls(){
        _userNameField = (EditText) findViewById(R.id.signin_user_name_field);
        _passwordField = (EditText) findViewById(R.id.signin_password_field);

        _signinButton = (Button) findViewById(R.id.signin_button);
        _signinButton.setOnClickListener(this);

        _signinFooterText1 = (TextView) findViewById(R.id.signin_footer_text1);
        _signinFooterText1.setOnClickListener(this);

        _signinFooterText2_1 = (TextView) findViewById(R.id.signin_footer_text2_1);
        _signinFooterText2_2 = (TextView) findViewById(R.id.signin_footer_text2_2);
        _signinFooterText2_2.setOnClickListener(this);

    }

    /**
     * Set default fonts
     */
    private void setFonts(){
        _userNameField.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _passwordField.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _signinButton.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _signinFooterText1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _signinFooterText2_1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _signinFooterText2_2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    /**
     * Set menu for this activity
     * @param menu Menu attached with ActionBar
     * @return Create menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signin, menu);
        return true;
    }

    /**
     * Handle the clicks of menu
     * @param item MenuItem clicked by user
     * @return True boolean; if clicked item is among menu list else false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle the clicks of various controls
     * @param v View clicked by user
     */
    @Override
    public void onClick(View v) {

        int id =v.getId();
        switch (id) {
            case R.id.signin_button:
                user_name = _userNameField.getText().toString();
                String password = _passwordField.getText().toString();
                if (!mProgressDlg.isShowing()) {
                    mProgressDlg.setCancelable(false);
                    mProgressDlg.show();
                    Api.get(v.getContext()).login(user_name, password, this, 1);
                }
                break;

            case R.id.signin_footer_text1:
                user_name = _userNameField.getText().toString();
                Api.get(v.getContext()).forgotPassword(user_name, this, 42);
                break;

            case R.id.signin_footer_text2_2:
                Intent i = new Intent(v.getContext(), CreateUserActivity.class);
                v.getContext().startActivity(i);
                break;

        }
    }

    /**
     * Where a sign-in leads: with dogs the sign-in screens close; then SplashActivity, with the token
     * now stored, starts the app's work as it does from the launcher and opens the tracker setup or
     * the pack, with the setup problems on top. Also the path of a newly created account
     * (CreateUserActivity).
     */
    static void openAfterSignIn(Activity activity, JSONObject sr_json) {
        try {
            JSONObject user_dashboard = sr_json.getJSONObject("user_dashboard");
            JSONArray relations_obj = user_dashboard.getJSONArray("relations");

            if ( relations_obj.length() > 0) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("ACTION_FINISH_ACTIVITY");
                activity.sendBroadcast(broadcastIntent);
            }
            activity.startActivity(new Intent(activity, SplashActivity.class));
            activity.finish();
        } catch (JSONException e) {
            // Application can't proceed further.
            // Tell the user instead of crashing
            e.printStackTrace();
            Toast.makeText(activity, "Unable to load your account. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode){
            case 1:
                ServiceResponse s = (ServiceResponse) result.get(0);
                JSONObject j = (JSONObject) s.get_extras();
                /**
                 * format of Access_token:
                 * {"session":{"access_token":"<access_token>"}}
                 */
                try {
                    if(s.get_hasError()) {
                        Toast.makeText(this, s.get_message(), Toast.LENGTH_SHORT).show();
                        if (mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                    } else {
                        AppSharedPreferences.setAccessToken(this, j.getJSONObject("session").getString("access_token"));
                        AppSharedPreferences.setUserName(this, user_name);
                        Api.get(this).getUserDashboardInfo(AppSharedPreferences.getAccessToken(this), this, 5);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if(mProgressDlg.isShowing()){
                        mProgressDlg.dismiss();
                    }
                }
                break;

            case 5 :
                ServiceResponse sr = (ServiceResponse) result.get(0);
                JSONObject sr_json = (JSONObject) sr.get_extras();
                if(mProgressDlg.isShowing()){
                    mProgressDlg.dismiss();
                }
                openAfterSignIn(this, sr_json);
                break;

            case 42:
                s = (ServiceResponse) result.get(0);
                sr_json = (JSONObject) s.get_extras();
                try {
                    if(sr_json.has("forgot_password")) {
                        String response = sr_json.getJSONObject("forgot_password").getString("status");
                        if (response.equals("success")) {
                            showPasswordResetSuccessDialog();
                        } else {
                            showPasswordResetFailDialog(getString(R.string.password_reset__error_msg));
                        }
                    } else if(sr_json.has("error")){
                        showPasswordResetFailDialog(sr_json.getJSONObject("error").getString("message"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showPasswordResetFailDialog(getString(R.string.password_reset__error_msg));
                }
                Log.d(TAG, sr_json.toString());
                break;
        }
    }

    private void showPasswordResetFailDialog(String msg){
        if(mPasswordResetDlg!=null && mPasswordResetDlg.isShowing()){
            mPasswordResetDlg.dismiss();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
        builder.setTitle(R.string.password_reset_error_title);
        builder.setCancelable(false);
        mPasswordResetDlg = builder.create();
        mPasswordResetDlg.setMessage(msg);
        mPasswordResetDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPasswordResetDlg.dismiss();
            }
        });
        mPasswordResetDlg.show();
    }

    private void showPasswordResetSuccessDialog(){
        if(mPasswordResetDlg!=null && mPasswordResetDlg.isShowing()){
            mPasswordResetDlg.dismiss();
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
        builder.setTitle(R.string.password_reset__success_title);
        builder.setCancelable(false);
        mPasswordResetDlg = builder.create();
        mPasswordResetDlg.setMessage(getResources().getString(R.string.password_reset__success_msg));
        mPasswordResetDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPasswordResetDlg.dismiss();
            }
        });
        mPasswordResetDlg.show();
    }


    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        Toast.makeText(this, error.get_message(), Toast.LENGTH_SHORT).show();
        switch (requestCode) {
            case 1:

                if (mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }
                break;

            case 5 :

                if(mProgressDlg.isShowing()){
                    mProgressDlg.dismiss();
                }
                break;
        }
    }
}
