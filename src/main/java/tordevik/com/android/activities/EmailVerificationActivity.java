/*
 * Shows the signed-in user's stored email address and lets the user ask for the verification email
 * to be sent again. The resend button starts an Api request with task code 80 and this activity as
 * listener. Any completion or error is reported by a toast, whatever the task code. Leaving
 * through the Done menu item or the back button goes through close, which asks DataManager to
 * refresh the user dashboard and slides the screen out toward the top.
 */
package tordevik.com.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.utils.Utils;

import java.util.List;

public class EmailVerificationActivity extends FBActionBarActivity implements AsyncTaskCompleteListener {

    private Toolbar _toolbar;
    private TextView titleTv;
    private TextView labelTv1;
    private TextView emailTv;
    private TextView descTv;
    private TextView labelTv2;

    private Button resendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verification);

        _toolbar = (Toolbar) findViewById(R.id.email_verification_toolbar);

        titleTv = findViewById(R.id.title_tv);
        labelTv1 = findViewById(R.id.label_tv1);
        emailTv = findViewById(R.id.email_tv);
        descTv = findViewById(R.id.desc_tv);
        labelTv2 = findViewById(R.id.dint_receive_tv);
        resendBtn = findViewById(R.id.resend_btn);

        setFonts();

        // The email comes from shared preferences, so the screen shows whatever address was last
        // stored there.
        emailTv.setText(AppSharedPreferences.getUserEmail(this));

        resendBtn.setOnClickListener((btn) -> {
            Api.get(this).resendVerificationEmail(this, 80);
        });

        // The toolbar title is blanked so the action bar shows no title text of its own.
        _toolbar.setTitle("");
        setSupportActionBar(_toolbar);
    }

    private void setFonts(){
        titleTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_heavy));
        labelTv1.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
        emailTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_heavy));
        descTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
        labelTv2.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_book));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.done, menu);
        return true;
    }

    private void close() {
        Utils.logi(getApplicationContext(), "EmailVerification", "Request user dashboard checkException:false");
        // Passes false, matching the logged checkException:false. The refresh is requested before
        // the exit animation and finish.
        DataManager.getInstance(getApplicationContext()).fetchUserDashboard(false);

        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_top);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so no item is passed on to the superclass handler.
        switch (item.getItemId()) {
            case R.id.action_done:
                close();
                break;

        }

        return true;
    }

    /**
     * Overridden without calling super, so back takes the same path as Done, including the
     * dashboard refresh.
     */
    @Override
    public void onBackPressed() {
        close();
    }

    @Override
    public void onTaskCompleted(int iTaskCode, List lstServiceResponse) {
        Toast.makeText(this, R.string.resent_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTaskError(int iTaskCode, ServiceResponse errorResponse) {
        Toast.makeText(this, R.string.resent_error, Toast.LENGTH_SHORT).show();
    }
}
