package tordevik.com.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.User;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CreateUserActivity:
 * Opened from the sign-up links of LoginActivity and SigninActivity.
 * Tasks Performed:
 * Create an account with name, e-mail and password
 * Then continue as SigninActivity does after a sign-in
 * A taken e-mail address opens UserAlreadyExistsActivity
 */
public class CreateUserActivity extends AppCompatActivity implements AsyncTaskCompleteListener, View.OnClickListener {

    static final String TAG = CreateUserActivity.class.getSimpleName();

    /**
     * Error code of a create_account reply when the user name is taken (see Api.setErrorResponse)
     */
    private static final int ERROR_USERNAME_TAKEN = 3;

    private Toolbar _toolbar;
    private EditText _firstNameField;
    private EditText _lastNameField;
    private EditText _emailField;
    private EditText _passwordField;
    private Button _createButton;

    /**
     * e-mail address sent as user name
     */
    private String user_name;

    private ProgressDialog mProgressDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setTitle(R.string.loading);
        mProgressDlg.setMessage(getString(R.string.please_wait));

        _toolbar = (Toolbar) findViewById(R.id.create_user_toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setTitle(getString(R.string.create_user_toolbar_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        _firstNameField = (EditText) findViewById(R.id.create_user_first_name_field);
        _lastNameField = (EditText) findViewById(R.id.create_user_last_name_field);
        _emailField = (EditText) findViewById(R.id.create_user_email_field);
        _passwordField = (EditText) findViewById(R.id.create_user_password_field);
        _createButton = (Button) findViewById(R.id.create_user_button);
        _createButton.setOnClickListener(this);

        _firstNameField.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _lastNameField.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _emailField.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _passwordField.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _createButton.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_user_button:
                user_name = _emailField.getText().toString().trim();
                String password = _passwordField.getText().toString();
                String firstName = _firstNameField.getText().toString().trim();
                String lastName = _lastNameField.getText().toString().trim();
                if (user_name.isEmpty() || password.isEmpty() || firstName.isEmpty() || lastName.isEmpty()) {
                    Toast.makeText(this, R.string.create_user_fields_required, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!mProgressDlg.isShowing()) {
                    mProgressDlg.setCancelable(false);
                    mProgressDlg.show();
                    Api.get(v.getContext()).createUser(new User(user_name, password, firstName, lastName), this, 7);
                }
                break;
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 7:
                ServiceResponse s = (ServiceResponse) result.get(0);
                /**
                 * format of the reply:
                 * {"login":{"access_token":"<access_token>"}}
                 */
                try {
                    if (s.get_hasError()) {
                        if (mProgressDlg.isShowing()) {
                            mProgressDlg.dismiss();
                        }
                        if (s.get_errorCode() == ERROR_USERNAME_TAKEN) {
                            Intent i = new Intent(this, UserAlreadyExistsActivity.class);
                            i.putExtra("email", user_name);
                            startActivity(i);
                        } else {
                            Toast.makeText(this, s.get_message(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        JSONObject j = (JSONObject) s.get_extras();
                        AppSharedPreferences.setAccessToken(this, j.getJSONObject("login").getString("access_token"));
                        AppSharedPreferences.setUserName(this, user_name);
                        Api.get(this).getUserDashboardInfo(AppSharedPreferences.getAccessToken(this), this, 5);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mProgressDlg.isShowing()) {
                        mProgressDlg.dismiss();
                    }
                }
                break;

            case 5:
                ServiceResponse sr = (ServiceResponse) result.get(0);
                JSONObject sr_json = (JSONObject) sr.get_extras();
                if (mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }
                SigninActivity.openAfterSignIn(this, sr_json);
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        Toast.makeText(this, error.get_message(), Toast.LENGTH_SHORT).show();
        if (mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
    }
}
