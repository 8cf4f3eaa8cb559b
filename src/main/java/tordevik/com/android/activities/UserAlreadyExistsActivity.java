/*
 * Shows an email address that already has an account and lets the user close the screen or request
 * a password reset for it. Pressing resend sends a forgot-password call with request code 42.
 * onTaskCompleted reads the JSON reply and opens either the success or the failure dialog, while
 * onTaskError shows the error's message as a toast. Both dialogs share one field, so only one is
 * on screen at a time, and pressing Ok on either closes the activity.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

import java.util.List;

import org.json.JSONObject;

public class UserAlreadyExistsActivity extends TordeVikActivity implements View.OnClickListener , AsyncTaskCompleteListener{

    private TextView mEmailTv;
    private ImageView mCloseBtn;
    private Button mOkBtn;
    private Button mResendPwd;
    /**
     * Set from the "email" extra in onCreate. It is both displayed and sent as the address for the
     * reset.
     */
    private String emailId = "";
    /**
     * Holds the result dialog shown last, so a new one can dismiss the previous one before
     * appearing.
     */
    private AlertDialog mPasswordResetDlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_already_exists_layout);
        emailId = getIntent().getStringExtra("email");

        // Must come after setContentView and after reading the extra, since it looks up views and
        // writes emailId into the text view.
        initializeViews();

    }

    private void initializeViews() {
        mCloseBtn = (ImageView) findViewById(R.id.close_iv);
        mEmailTv = (TextView) findViewById(R.id.user_exists_tv2);
        mOkBtn = (Button) findViewById(R.id.ok_btn);
        mResendPwd = (Button) findViewById(R.id.resend_pwd);

        mEmailTv.setText(emailId);

        mCloseBtn.setOnClickListener(this);
        mOkBtn.setOnClickListener(this);
        mResendPwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The close icon and the Ok button both just finish; only resend starts a network call.
        switch (v.getId()) {
            case R.id.close_iv:
                finish();
                break;
            case R.id.ok_btn:
                finish();
                break;
            case R.id.resend_pwd:
                resendPassword();
                break;
        }
    }

    private void resendPassword() {
        // Request code 42 routes the reply to the matching case in onTaskCompleted.
        Api.get(this).forgotPassword(emailId, this, 42);
    }

    @Override
    public void onTaskCompleted(int requestId, List result) {
        JSONObject res;
        ServiceResponse response;
        switch (requestId) {
            case 42:
                response = (ServiceResponse) result.get(0);
                res = (JSONObject) response.get_extras();
                try {
                    // A reply that carries neither forgot_password nor error falls through without
                    // showing any dialog.
                    if (res.has("forgot_password")) {
                        JSONObject forgotpwd = res.getJSONObject("forgot_password");
                        String status = forgotpwd.getString("status");
                        // Any status other than exactly "success" counts as failure and uses the
                        // generic message from resources.
                        if (status.equals("success")) {
                            showPasswordResetSuccessDialog();
                        } else {
                            showPasswordResetFailDialog(getString(R.string.password_reset__error_msg));
                        }
                    } else if (res.has("error")) {
                        JSONObject error = res.getJSONObject("error");
                        String msg = error.getString("message");

                        showPasswordResetFailDialog(msg);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Parsing failures, such as a missing status or message field, end in the
                    // generic failure dialog.
                    showPasswordResetFailDialog(getString(R.string.password_reset__error_msg));
                }
                break;
        }
    }

    @Override
    public void onTaskError(int request, ServiceResponse error) {
        Toast.makeText(this, error.get_message(), Toast.LENGTH_SHORT).show();
    }

    private void showPasswordResetFailDialog(String message) {

        // Dismissing an open dialog first keeps two reset dialogs from stacking when replies
        // arrive back to back.
        if ((mPasswordResetDlg != null) && (mPasswordResetDlg.isShowing())) {
            mPasswordResetDlg.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.password_reset_error_title);
        // Not cancelable, so back or an outside touch cannot dismiss it. The only way out is Ok,
        // which also finishes the activity.
        builder.setCancelable(false);
        mPasswordResetDlg = builder.create();
        mPasswordResetDlg.setMessage(message);
        mPasswordResetDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPasswordResetDlg.dismiss();
                finish();
            }
        });
        mPasswordResetDlg.show();
    }

    /**
     * Built the same way as the failure dialog, but with the success title and message from
     * resources.
     */
    private void showPasswordResetSuccessDialog() {

        if ((mPasswordResetDlg != null) && (mPasswordResetDlg.isShowing())) {
            mPasswordResetDlg.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.password_reset__success_title);
        builder.setCancelable(false);
        mPasswordResetDlg = builder.create();
        mPasswordResetDlg.setMessage(getResources().getString(R.string.password_reset__success_msg));
        mPasswordResetDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPasswordResetDlg.dismiss();
                finish();
            }
        });
        mPasswordResetDlg.show();
    }
}
