/*
 * Lets the user view and change how many activity points count as one mile or kilometre for a dog,
 * sends the new value to the server and hands it back to the caller. onCreate reads the dog and
 * the caller's default points per mile, builds the views, and setData fills the field in the
 * user's unit. Save and reset each start an Api request with its own task code and first store the
 * value to return in newPtsPerMile. onTaskCompleted puts that value in the result intent under
 * "ptsPerMile" and closes the screen.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.UnitLocale;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class EditDistanceSettingsActivity extends Activity implements View.OnClickListener, AsyncTaskCompleteListener {

    public static String ARGS_EDIT_DOG = "ARGS_DOG";
    public static String ARGS_DEFAULT_PTS_MILE = "ARGS_PTS_PER_MILE";

    private ImageView _backIV;
    private Dog _dog;
    private EditText _ptsToDstEt;
    private TextView _headerTv;
    private TextView _stepsTv;
    private TextView _saveTv;
    private Button _defaultBtn;
    /**
     * Value returned to the caller once a save or reset request succeeds; it is set just before
     * the request so onTaskCompleted can read it.
     */
    private float newPtsPerMile;
    /**
     * Default points per mile supplied by the caller, 0 when the intent lacks that extra; used for
     * both headers and for reset.
     */
    private int currentPtsPerMile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_edit_dist_layout);
        
        // A fresh launch reads from the intent; a recreated activity reads the saved bundle under
        // the same keys.
        if (savedInstanceState == null) {
            _dog = getIntent().getParcelableExtra(ARGS_EDIT_DOG);
            currentPtsPerMile = getIntent().getIntExtra(ARGS_DEFAULT_PTS_MILE, 0);
        } else {
            _dog = savedInstanceState.getParcelable(ARGS_EDIT_DOG);
            currentPtsPerMile = savedInstanceState.getInt(ARGS_DEFAULT_PTS_MILE);
        }

        Utils.trackScreen(getApplication(), "Dog Edit Sleep Interval");

        initializeControls();
        setFonts();
        setData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGS_EDIT_DOG, _dog);
        outState.putInt(ARGS_DEFAULT_PTS_MILE, currentPtsPerMile);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the back navigation so the screen slides out to the right; finish follows, so
        // every caller, including onTaskCompleted, ends the activity here.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    private void initializeControls() {
        _headerTv = (TextView) findViewById(R.id.edit_dist_header_tv);
        _backIV = (ImageView) findViewById(R.id.back_iv);
        _saveTv = (TextView) findViewById(R.id.save_tv);
        _stepsTv = (TextView) findViewById(R.id.edit_dist_steps_tv);
        _ptsToDstEt = (EditText) findViewById(R.id.pts_to_miles_et);
        _defaultBtn = findViewById(R.id.reset_default_btn);

        _defaultBtn.setOnClickListener(this);
        _backIV.setOnClickListener(this);
        _saveTv.setOnClickListener(this);
    }

    private void setFonts() {
        TextView titleTv = (TextView) findViewById(R.id.toolbar_title);
        titleTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_heavy));

        _headerTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _stepsTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _ptsToDstEt.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    private void setData() {
        String mileHeader = getString(R.string.dist_setup_header_mile,
                _dog.get_name(), String.valueOf(currentPtsPerMile));

        // The km header multiplies the default by 0.621 and truncates it to an int: a default of
        // 1000 shows 621.
        String kmHeader = getString(R.string.dist_setup_header_km,
                _dog.get_name(), String.valueOf((int)(currentPtsPerMile * 0.621f)));

        String mileStepsMsg = getString(R.string.dist_setup_msg1);
        String kmStepsMsg = getString(R.string.dist_setup_msg2);

        int ptsPerMile = _dog.getPoints_per_mile();
        // -1 marks a dog with no stored value, and the rate is then derived from activity value
        // over miles walked: 6000 points over 3 miles gives 2000. With no distance the -1 stays
        // and is shown scaled.
        if (ptsPerMile == -1 && _dog.getDist_in_miles() > 0) {
            ptsPerMile = (int) (_dog.get_activity_value() / _dog.getDist_in_miles());
        }

        String header;
        String stepsMsg;
        int ptsToDisplay;

        //display for Imperial
        if (UnitLocale.getDefault(getApplicationContext()) == UnitLocale.Imperial) {
            header = mileHeader;
            stepsMsg = mileStepsMsg;
            // The shown value is stored points divided by the dog's points scale: 2000 with scale
            // 2 shows 1000. The metric branch multiplies that by 0.621, so the same dog shows 621
            // per km.
            ptsToDisplay = Math.round(ptsPerMile / _dog.getPoints_scale());

        } else {
            header = kmHeader;
            stepsMsg = kmStepsMsg;
            ptsToDisplay = Math.round((ptsPerMile / _dog.getPoints_scale()) * 0.621f);
        }

        _headerTv.setText(header);
        _stepsTv.setText(stepsMsg);
        _ptsToDstEt.setText(String.valueOf(ptsToDisplay));
    }

    private void saveChanges(){
        // Input that Utils.isNumber rejects only shows a toast, and no request is sent.
        boolean valid = Utils.isNumber(_ptsToDstEt.getText().toString());
        if (valid){
            int ptsToDst = Integer.parseInt(_ptsToDstEt.getText().toString());
            int ptsPerMil = ptsToDst;

            // Inverts setData's scaling: metric 621 with scale 2 gives round(621 × 2 × 1.609) =
            // 1998, and imperial 1000 gives 2000.
            if (UnitLocale.getDefault(getApplicationContext()) == UnitLocale.Metric){
                ptsPerMil = Math.round(ptsToDst * _dog.getPoints_scale() * 1.609f);
            } else {
                ptsPerMil = Math.round(ptsToDst * _dog.getPoints_scale());
            }

            String token = Constants.access_token;
            // The dog is updated before the server answers. The request uses task code 66, so
            // onTaskCompleted returns newPtsPerMile.
            _dog.setPoints_per_mile(ptsPerMil);

            newPtsPerMile = ptsPerMil;
            Api.get(this).updateDogMilesEst(token, _dog.get_slug(), ptsPerMil, this, 66);
        } else {
            Toast.makeText(this, R.string.valid_number, Toast.LENGTH_SHORT).show();
        }

    }

    private void resetDefault(){
        String token = Constants.access_token;

        // The expected result of a reset is the caller's default times the points scale. The reset
        // request carries no value and uses task code 74.
        newPtsPerMile = currentPtsPerMile * _dog.getPoints_scale();

        Api.get(this).resetPointsPerMile(token, _dog.get_slug(), this, 74);
    }

    /**
     * Returns the typed number, or -1 when the text does not parse as an int, such as empty text
     * or "12.5".
     */
    public int getPtsPerMile() {
        String ptsToDst = _ptsToDstEt.getText().toString();

        int pointsPerMile = -1;
        try {
            pointsPerMile = Integer.parseInt(ptsToDst);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pointsPerMile;
    }
    
    @Override
    public void onTaskCompleted(int iTaskCode, List lstServiceResponse) {
        switch (iTaskCode) {
            case 66:
                JSONObject editDistObj = (JSONObject) ((ServiceResponse) lstServiceResponse.get(0)).get_extras();

                Intent editIntent = new Intent();
                editIntent.putExtra("ptsPerMile", (int) newPtsPerMile);
                setResult(Activity.RESULT_OK, editIntent);

                onBackPressed();
                break;
            case 74:
                Intent intent = new Intent();
                intent.putExtra("ptsPerMile", (int) newPtsPerMile);
                setResult(Activity.RESULT_OK, intent);

                onBackPressed();

                break;
        }
    }

    @Override
    public void onTaskError(int iTaskCode, ServiceResponse errorResponse) {
        // Task codes 3, 66 and 74 toast the server message; other codes fall through without
        // feedback and the screen stays open.
        switch (iTaskCode) {
            case 66:
            case 74:
            case 3:
                Toast.makeText(this, errorResponse.get_message(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save_tv:
                saveChanges();
                break;
            case R.id.back_iv:
                onBackPressed();
                break;
            case R.id.reset_default_btn:
                // Reset goes through a confirmation dialog first, and only its positive button
                // calls resetDefault.
                showConfirmDialog();
        }
    }

    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditDistanceSettingsActivity.this);

        builder.setTitle(R.string.warning_title);
        final AlertDialog mConfirmDlg = builder.create();

        mConfirmDlg.setMessage(getString(R.string.are_you_sure));

        mConfirmDlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mConfirmDlg.dismiss();
                resetDefault();
            }
        });

        mConfirmDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mConfirmDlg.dismiss();
            }
        });

        mConfirmDlg.show();
    }
}
