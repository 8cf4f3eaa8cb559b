/*
 * Lets the user enter an invitation code, validates it with the backend and passes the accepted
 * code back to the caller. The code can arrive prefilled from the "invitation_code" extra. Verify
 * sends the code with the stored access token as request 92 and shows a progress dialog that can't
 * be cancelled. The result callbacks then dismiss the dialog, show the server's "ui.message", and
 * on success store "result.benefit_type". The `code` field carries state through the flow: it is
 * set on verify and cleared on empty input or a server error. Closing returns it with the benefit
 * only while it is non-empty. A Custom Tabs service is bound between onStart and onStop, and the
 * link opens only once that connection is up.
 */
package tordevik.com.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.helpers.CustomTabActivityHelper;
import tordevik.com.android.helpers.WebviewFallback;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionInvitationCodeActivity extends AppCompatActivity implements View.OnClickListener, CustomTabActivityHelper.ConnectionCallback, AsyncTaskCompleteListener<ServiceResponse> {
    private TextView mTitleTextView;
    private EditText mCodeEditext;
    private Button mVerifyButton;
    private ImageButton mCloseButton;
    private TextView mLinkTextView;
    private LinearLayout mLinkLayout;
    private TextView mResponseTextView;
    /**
     * Holds the last code typed or passed in. A prefilled code is returned on close even if it was
     * never verified, because nothing clears it until verify fails.
     */
    private String code = null;
    /**
     * Stays null unless a successful validation response contains "result.benefit_type", so
     * callers can get RESULT_OK with a null benefit.
     */
    private String benefit = null;
    private ProgressDialog progressDialog;
    private Uri invitationCodeUri;
    private CustomTabActivityHelper customTabActivityHelper;
    /**
     * Set by the Custom Tabs connection callbacks; taps on the link before the service connects do
     * nothing.
     */
    private boolean chromeTabWarmedUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_code);
        code = getIntent().getStringExtra("invitation_code");
        initializeUI();
        customTabActivityHelper = new CustomTabActivityHelper();
        customTabActivityHelper.setConnectionCallback(this);
    }

    private void initializeUI() {
        invitationCodeUri = Uri.parse(getString(R.string.invitation_code_url));

        mTitleTextView = findViewById(R.id.title_tv);
        mCodeEditext = findViewById(R.id.code_et);
        mVerifyButton = findViewById(R.id.verify_btn);
        mCloseButton = findViewById(R.id.close_btn);
        mLinkTextView = findViewById(R.id.link_tv);
        mLinkLayout = findViewById(R.id.link_layout);
        mResponseTextView = findViewById(R.id.response_tv);
        // Turn the color placeholders of the link text into HTML tags
        String replacedLink = mLinkTextView.getText().toString()
                .replace("%%color_tag%%",
                        "<font color=\"#" + Utils.getColorHex(this, R.color.primary, false) + "\"><b>")
                .replace("%%end_color_tag%%", "</b></font>");
        // Html.fromHtml turns the inserted font and bold tags into styled text, so the marked part
        // of the link text shows bold in the primary colour.
        mLinkTextView.setText(Html.fromHtml(replacedLink));
        if (code != null) {
            mCodeEditext.setText(code);
        }
        mLinkLayout.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
        mVerifyButton.setOnClickListener(this);
        setFonts();
    }

    private void setFonts() {
        ((TextView)findViewById(R.id.what_tv)).setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
        ((TextView)findViewById(R.id.question_tv)).setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
        mTitleTextView.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
        mCodeEditext.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
        mVerifyButton.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
        mLinkTextView.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_heavy));
        mResponseTextView.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
    }

    /**
     * Builds a new dialog on every call and keeps only the latest one in progressDialog, which the
     * callbacks and onDestroy dismiss.
     */
    public void startProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.subscription_invitation_code_verify));
        // Because the dialog can't be cancelled, the back key is consumed while it shows, so the
        // screen can't close until the backend answers.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_btn:
                onBackPressed();
                break;
            case R.id.verify_btn:
                code = mCodeEditext.getText().toString();
                // An empty field clears `code`, so a later close returns RESULT_CANCELED. The
                // message uses the error colour and left alignment, matching onTaskError.
                if (code.equals("")) {
                    code = null;
                    mResponseTextView.setText(R.string.subscription_invitation_code_insert_valid);
                    mResponseTextView.setTextColor(getResources().getColor(R.color.errtext_textColor));
                    mResponseTextView.setGravity(Gravity.LEFT);
                    mResponseTextView.setVisibility(View.VISIBLE);
                } else {
                    // The request is sent before the dialog is shown. The callbacks dismiss
                    // whatever dialog is current, which depends on startProgressDialog having run
                    // by then.
                    Api.get(this).validateInvitationCode(AppSharedPreferences.getAccessToken(this), code, this, 92);
                    startProgressDialog();

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // Uses the clicked button's window token to close the soft keyboard, so the
                    // response text below is not hidden.
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                break;
            case R.id.link_layout:
                // Reuses the warmed-up session from the helper, so the page can load faster
                // because mayLaunchUrl was called on connect.
                if (chromeTabWarmedUp) {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession())
                            .addDefaultShareMenuItem()
                            .setToolbarColor(getResources().getColor(R.color.app_bg_grey))
                            .setShowTitle(true)
                            .setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left)
                            .setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                            .build();
                    CustomTabActivityHelper.openCustomTab(
                            this, customTabsIntent, invitationCodeUri, new WebviewFallback());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A close counts as success whenever a non-empty code remains, whether or not it was
        // verified.
        if (code != null && !code.equals("")) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("invitation_code", code);
            returnIntent.putExtra("benefit", benefit);
            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        // Sets the slide-out-to-top exit animation as the activity finishes.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_top);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCustomTabsConnected() {
        // Opens the gate checked in onClick before the link may launch.
        chromeTabWarmedUp = true;
        // Warm up the Chrome process to load the URL faster
        customTabActivityHelper.mayLaunchUrl(invitationCodeUri, null, null);
    }

    @Override
    public void onCustomTabsDisconnected() {
        // Custom tab is disconnected
        chromeTabWarmedUp = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding here and unbinding in onStop ties the Custom Tabs connection to the visible
        // period of the screen. The connect and disconnect callbacks flip chromeTabWarmedUp.
        customTabActivityHelper.bindCustomTabsService(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        customTabActivityHelper.unbindCustomTabsService(this);
    }

    @Override
    protected void onDestroy() {
        // The dialog may still be showing if the activity ends during a request; dismissing it
        // first avoids leaking its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onTaskCompleted(int operationType, List<ServiceResponse> resourcesList) {
        progressDialog.dismiss();
        if (operationType == 92) {
            ServiceResponse serviceResponse = resourcesList.get(0);
            JSONObject extra = (JSONObject) serviceResponse.get_extras();
            String message = "";
            try {
                // Getting success message from ui tag of invitation code response
                message = extra.getJSONObject("ui").getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mResponseTextView.setText(message);
            mResponseTextView.setTextColor(getResources().getColor(R.color.primary_text));
            mResponseTextView.setGravity(Gravity.CENTER);
            mResponseTextView.setVisibility(View.VISIBLE);

            try {
                // Parsed separately from the message, so a response with a message but no benefit
                // still shows the message and leaves benefit unchanged.
                benefit = extra.getJSONObject("result").getString("benefit_type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskError(int operationType, ServiceResponse serviceResponse) {
        progressDialog.dismiss();
        if (operationType == 92) {
            code = null;
            String message = "";
            try {
                // The extras are rebuilt from their string form into a new JSONObject before
                // "ui.message" is read; if that fails, the message shown is empty.
                JSONObject extra = new JSONObject(serviceResponse.get_extras().toString());
                // Getting error message from ui tag of invitation code response
                message = extra.getJSONObject("ui").getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mResponseTextView.setText(message);
            mResponseTextView.setTextColor(getResources().getColor(R.color.errtext_textColor));
            mResponseTextView.setGravity(Gravity.LEFT);
            mResponseTextView.setVisibility(View.VISIBLE);
        }
    }
}
