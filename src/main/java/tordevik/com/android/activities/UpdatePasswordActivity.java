/*
 * Lets a user change their password and then moves them on to the next screen. As the new password
 * is typed, its strength is rated and shown on a label button. The update button and the toolbar
 * action both check that the new and confirm fields match, then send the update with the access
 * token from the launching intent. The reply arrives in onTaskCompleted under operation 69, which
 * stores the new session and asks for dashboard info as operation 5; that reply decides whether to
 * open the add-device screen or the home screen. One progress dialog stays up from the first
 * request until the dashboard answer or an error.
 */
package tordevik.com.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordActivity extends AppCompatActivity implements View.OnClickListener,
        AsyncTaskCompleteListener
{

    /**
     * Strength levels from worst to best, produced by getPasswordStrength and passed to
     * updatePassStnBtn.
     */
    private static final int PW_VERY_POOR = 1;
    private static final int PW_WEAK = 2;
    private static final int PW_GOOD = 3;
    private static final int PW_STRONG = 4;

    private EditText oldPassET, newPassET, confirmPassET;
    private Button updatePassBtn, pwdStrengthBtn;
    private Toolbar _toolbar;
    private String access_token;
    private ProgressDialog mProgressDlg;


    /**
     * Maps a strength level to a label and a background drawable, and makes the indicator visible;
     * a value outside 1 to 4 leaves the button as it was.
     */
    private void updatePassStnBtn(int passwordStrength)
    {

        if (pwdStrengthBtn != null)
        {
            switch (passwordStrength)
            {
                case PW_VERY_POOR:
                    pwdStrengthBtn.setVisibility(View.VISIBLE);
                    pwdStrengthBtn.setText(R.string.very_poor);
                    pwdStrengthBtn.setBackgroundResource(R.drawable.round_rect_week);
                    break;
                case PW_WEAK:
                    pwdStrengthBtn.setVisibility(View.VISIBLE);
                    pwdStrengthBtn.setText(R.string.poor);
                    pwdStrengthBtn.setBackgroundResource(R.drawable.round_rect_week);
                    break;
                case PW_GOOD:
                    pwdStrengthBtn.setVisibility(View.VISIBLE);
                    pwdStrengthBtn.setText(R.string.good);
                    pwdStrengthBtn.setBackgroundResource(R.drawable.round_rect_good);
                    break;
                case PW_STRONG:
                    pwdStrengthBtn.setVisibility(View.VISIBLE);
                    pwdStrengthBtn.setText(R.string.strong);
                    pwdStrengthBtn.setBackgroundResource(R.drawable.round_rect_strong);
                    break;
            }
        }
    }

    /**
     * Attached only to the new password field, so it re-rates on every edit there; an emptied
     * field hides the indicator instead of rating it.
     */
    private TextWatcher onTextChangeListener = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

            String password = s.toString();
            if (password.length() == 0)
            {

                if (pwdStrengthBtn != null)
                    pwdStrengthBtn.setVisibility(View.INVISIBLE);
                return;
            }
            int pwdStength = getPasswordStrength(password);
            updatePassStnBtn(pwdStength);
        }

        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {

        }

        
        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    /**
     * Tiers are tested from best to worst, so a password gets the highest tier it meets. For
     * example, "xY3!abcdef" has length 10, an upper-case letter, a lower-case letter, a digit and
     * "!", which makes it strong. "abcdef1" has length 7, too short for good, and is rated weak.
     * Anything of 5 characters or fewer is very poor whatever it contains.
     */
    private int getPasswordStrength(String password)
    {

        int passwordLength = password.length();
        // Each class flag is true when the password holds a character of that class.
        boolean isUpperCase = Pattern.compile("[A-Z]").matcher(password).find();
        boolean isLowerCase = Pattern.compile("[a-z]").matcher(password).find();
        boolean isNumeric = Pattern.compile("[0-9]").matcher(password).find();
        // Any character that is not a letter, a digit or a space counts as special.
        boolean specialCharactersPresent = Pattern.compile("[^a-z0-9 ]",
                Pattern.CASE_INSENSITIVE).matcher(password).find();

        if (passwordLength > 9)
        {
            if (isUpperCase && isLowerCase && isNumeric && specialCharactersPresent)
                return PW_STRONG;
        }

        // A password that is long enough for strong but lacks a special character falls through to
        // this tier.
        if (passwordLength > 7)
        {
            if (isUpperCase && isLowerCase && isNumeric)
                return PW_GOOD;
        }

        if (passwordLength > 5)
            return PW_WEAK;

        return PW_VERY_POOR;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_password);
        // Built once and reused by both request paths; it is shown in onClick or
        // onOptionsItemSelected and dismissed in the task callbacks.
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setTitle(R.string.loading);
        mProgressDlg.setMessage(getString(R.string.please_wait));

        // getStringExtra gives null if the caller did not supply this extra, and the value is
        // passed to the update request as it stands.
        access_token = getIntent().getStringExtra("access_token");

        initializeToolbar();

        initializeUI();
    }

    private void initializeUI()
    {

        oldPassET = (EditText) findViewById(R.id.old_pass_et);
        newPassET = (EditText) findViewById(R.id.new_pass_et);
        confirmPassET = (EditText) findViewById(R.id.confirm_pass_et);
        updatePassBtn = (Button) findViewById(R.id.update_pass_btn);
        pwdStrengthBtn = (Button) findViewById(R.id.pwd_strength_btn);
        updatePassBtn.setOnClickListener(this);
        newPassET.addTextChangedListener(onTextChangeListener);
        // Stays hidden until the first character is typed into the new password field.
        pwdStrengthBtn.setVisibility(View.INVISIBLE);
    }

    private void initializeToolbar()
    {

        _toolbar = (Toolbar) findViewById(R.id.signin_toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setTitle(
                getString(R.string.password_update_toolbar_title));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wizard, menu);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The action_next item runs the same submit flow as the update button in onClick.
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_next:
            {
                String newPassword = newPassET.getText().toString();
                String confirmPassword = confirmPassET.getText().toString();

                // Only the match between the new and confirm fields is checked here; the strength
                // rating does not block submission.
                if (newPassword.equals(confirmPassword))
                {
                    // Skips re-showing if a request is already pending, and is made non-cancelable
                    // so the user cannot dismiss it while waiting.
                    if (!mProgressDlg.isShowing())
                    {
                        mProgressDlg.setCancelable(false);
                        mProgressDlg.show();
                    }
                    String oldPassword = oldPassET.getText().toString();
                    // 69 is the operation code that onTaskCompleted and onTaskError switch on to
                    // recognise this request's result.
                    Api.get(this).updatePassword(oldPassword, newPassword, access_token, this, 69);
                } else
                {
                    Toast.makeText(this,
                            R.string.password_not_match,
                            Toast.LENGTH_SHORT).show();

                }

                // The item is reported as handled even when the passwords differ and only a toast
                // is shown.
                return true;
            }
            default:
                return false;
        }
    }

    
    @Override
    public void onClick(View v)
    {

        int id = v.getId();
        switch (id)
        {
            case R.id.update_pass_btn:
            {
                String newPassword = newPassET.getText().toString();
                String confirmPassword = confirmPassET.getText().toString();

                if (newPassword.equals(confirmPassword))
                {
                    if (!mProgressDlg.isShowing())
                    {
                        mProgressDlg.setCancelable(false);
                        mProgressDlg.show();
                    }
                    String oldPassword = oldPassET.getText().toString();
                    Api.get(this).updatePassword(oldPassword, newPassword, access_token, this, 69);
                } else
                {
                    Toast.makeText(this,
                            R.string.password_not_match,
                            Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    
    @SuppressWarnings("unchecked")
    @Override
    public void onTaskCompleted(int operation, List response)
    {
        // Operation codes match those passed with each Api request: 69 for the password update and
        // 5 for the dashboard.
        switch (operation)
        {
            // password update finished
            case 69:

                JSONObject responseOBJ = (JSONObject) ((ServiceResponse) response
                        .get(0)).get_extras();

                try
                {
                    JSONObject sessionObject = responseOBJ.getJSONObject("session");
                    String pname = sessionObject.getString("associated_partner");

                    // The partner flag is stored true only for an exact, case-sensitive match of
                    // this one name, and false otherwise.
                    if (pname.equals("PURINA"))
                    {
                        AppSharedPreferences.setIsPurinaUser(this, true);
                    } else
                    {
                        AppSharedPreferences.setIsPurinaUser(this, false);
                    }

                    // This local variable hides the field, so the field keeps the old token; later
                    // requests read the new one back from AppSharedPreferences.
                    String access_token = sessionObject
                            .getString("access_token");
                    AppSharedPreferences.setAccessToken(this, access_token);


                    // Registers the user with the Intercom client, using the stored user name as
                    // the email.
                    Registration registration = new Registration().withEmail(AppSharedPreferences.getUserName(this));
                    Intercom.client().registerIdentifiedUser(registration);

                    // The progress dialog is left showing so it covers this second request; case 5
                    // or onTaskError dismisses it.
                    Api.get(this).getUserDashboardInfo(AppSharedPreferences.getAccessToken(this),
                            this, 5);


                } catch (Exception e)
                {
                    // Any parse failure only closes the dialog, leaving the user on this screen
                    // with no message.
                    e.printStackTrace();
                    if (mProgressDlg.isShowing())
                        mProgressDlg.dismiss();
                }
                break;
            // dashboard info loaded, pick the next screen
            case 5:
            {
                JSONObject responseOBJect = (JSONObject) ((ServiceResponse) response
                        .get(0)).get_extras();
                // Dismissed before parsing so the dialog closes even if the JSON below is
                // malformed.
                if (mProgressDlg.isShowing())
                    mProgressDlg.dismiss();

                try
                {
                    Intent nextScreenIntent;
                    JSONObject userDashboardObj = responseOBJect.getJSONObject("user_dashboard");
                    JSONArray relationsObj = userDashboardObj.getJSONArray("relations");
                    // A user with no relations is sent to add a device; otherwise to the home
                    // screen.
                    if (relationsObj.length() == 0)
                    {
                        nextScreenIntent = new Intent(this,
                                AddDeviceActivity.class);
                    } else
                    {
                        nextScreenIntent = new Intent(this,
                                HomePackActivity.class);
                    }

                    // Sent as every sender of this action sends it, so the open screens registered
                    // for it (LoginActivity, AddDeviceActivity, DogHomeActivity) close before the
                    // next screen opens.
                    Intent intent = new Intent();
                    intent.setAction("ACTION_FINISH_ACTIVITY");
                    sendBroadcast(intent);

                    startActivity(nextScreenIntent);
                    // Finishing removes this screen, so pressing back from the next screen does
                    // not return here.
                    finish();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    
    @Override
    public void onTaskError(int operation, ServiceResponse error)
    {
        switch (operation)
        {
            case 69:
                if (mProgressDlg != null) {
                    if (mProgressDlg.isShowing())
                        mProgressDlg.dismiss();
                }
                // Shows the message carried by the error response.
                Toast.makeText(this,
                        error.get_message(),
                        Toast.LENGTH_SHORT).show();
                break;
            // A dashboard failure only closes the dialog; the password change and the new token
            // are already stored, and the user stays on this screen.
            case 5:
                if (mProgressDlg != null) {
                    if (mProgressDlg.isShowing())
                        mProgressDlg.dismiss();
                }
                break;
        }
    }
}
