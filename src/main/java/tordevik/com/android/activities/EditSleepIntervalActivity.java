/*
 * Lets the user pick the hour a dog's sleep-score window starts, derives an end hour four hours
 * later, and saves the start hour to the server. The dog arrives through the intent or the saved
 * bundle. setData fills both spinners from one 24-entry hour list and selects the dog's stored
 * hours, and choosing a start moves the disabled end spinner through onItemSelected. Saving writes
 * both positions into the dog and sends an Api request with task code 3; on success the edited dog
 * goes back to the caller under "EDITED_DOG".
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditSleepIntervalActivity extends Activity implements View.OnClickListener, AsyncTaskCompleteListener, AdapterView.OnItemSelectedListener {

    public static String ARGS_DOG = "args_dogs";

    private Dog _dog;

    private TextView _saveTV;
    private TextView _startTimeTv;
    private TextView _endTimeTv;
    private TextView _infoTv;
    private Spinner _startSpinner;
    private Spinner _endSpinner;
    private ImageView _backIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            _dog = getIntent().getParcelableExtra(ARGS_DOG);
        } else {
            _dog = savedInstanceState.getParcelable(ARGS_DOG);
        }

        setContentView(R.layout.frag_edit_dog_sleep_interval);

        Utils.trackScreen(getApplication(), "Dog Edit Sleep Interval");

        initializeControls();
        setFonts();
        setData();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Stores the dog under the same key onCreate reads, so a recreated activity gets the same dog
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putParcelable(ARGS_DOG, _dog);
    }

    private void initializeControls() {
        _backIV = (ImageView) findViewById(R.id.back_iv);
        _saveTV = (TextView) findViewById(R.id.save_tv);

        _startSpinner = (Spinner) findViewById(R.id.start_spinner);
        _startTimeTv = (TextView) findViewById(R.id.start_from_tv);
        _infoTv = (TextView) findViewById(R.id.sleep_score_info_txt);

        _endTimeTv = (TextView) findViewById(R.id.end_to_tv);
        _endSpinner = (Spinner) findViewById(R.id.end_spinner);
        // The end spinner cannot be changed by the user; its value is set by setData and then by
        // onItemSelected on the start spinner.
        _endSpinner.setEnabled(false);

        _backIV.setOnClickListener(this);
        _saveTV.setOnClickListener(this);
    }

    private void setFonts() {
        TextView titleTv = (TextView) findViewById(R.id.toolbar_title);
        titleTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_heavy));

        _startTimeTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _endTimeTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _infoTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    private void setData() {
        _startSpinner.setOnItemSelectedListener(this);

        // The list index equals the hour of day in 24-hour form, 0 to 23, so spinner positions are
        // used directly as hours.
        List<String> hours = new ArrayList<>();
        hours.add("0:00 AM");
        hours.add("1:00 AM");
        hours.add("2:00 AM");
        hours.add("3:00 AM");
        hours.add("4:00 AM");
        hours.add("5:00 AM");
        hours.add("6:00 AM");
        hours.add("7:00 AM");
        hours.add("8:00 AM");
        hours.add("9:00 AM");
        hours.add("10:00 AM");
        hours.add("11:00 AM");
        hours.add("12:00 PM");
        hours.add("1:00 PM");
        hours.add("2:00 PM");
        hours.add("3:00 PM");
        hours.add("4:00 PM");
        hours.add("5:00 PM");
        hours.add("6:00 PM");
        hours.add("7:00 PM");
        hours.add("8:00 PM");
        hours.add("9:00 PM");
        hours.add("10:00 PM");
        hours.add("11:00 PM");

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>
                (this, android.R.layout.simple_spinner_item,hours);

        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _startSpinner.setAdapter(spinnerArrayAdapter);
        // Both spinners share one adapter, so a position means the same hour in each.
        _endSpinner.setAdapter(spinnerArrayAdapter);

        // Stored hours are used directly as positions; this code does not check them against the
        // range 0 to 23.
        _startSpinner.setSelection(_dog.getSleep_score_start_hour());
        _endSpinner.setSelection(_dog.getSleep_score_end_hour());
    }

    private void saveChanges(){
        _dog.setSleep_score_start_hour(_startSpinner.getSelectedItemPosition());
        _dog.setSleep_score_end_hour(_endSpinner.getSelectedItemPosition());

        // Only the start hour is sent in the request; the end hour stays in the local dog that is
        // returned to the caller.
        Api.get(this).editDogSleepInterval(Constants.access_token, String.valueOf(_dog.get_slug()),
                _startSpinner.getSelectedItemPosition(), this, 3);
    }

    /**
     * Returns the start spinner position, which is the start hour from 0 to 23.
     */
    public int getSleepIntervalStart(){
        return _startSpinner.getSelectedItemPosition();
    }
    
    @Override
    public void onTaskCompleted(int iTaskCode, List lstServiceResponse) {
        switch (iTaskCode) {
            case 3:
                JSONObject extras = (JSONObject) ((ServiceResponse) lstServiceResponse.get(0)).get_extras();

                Intent resultIntent = new Intent();
                Bundle resultBundle = new Bundle();

                // The dog already holds the new hours from saveChanges; the response extras are
                // read but not used.
                resultBundle.putParcelable("EDITED_DOG", _dog);

                resultIntent.putExtras(resultBundle);

                setResult(Activity.RESULT_OK, resultIntent);
                onBackPressed();

                break;
        }
    }

    @Override
    public void onTaskError(int iTaskCode, ServiceResponse errorResponse) {
        switch (iTaskCode) {
            case 3:
                Toast.makeText(this, errorResponse.get_message(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The end is four hours after the start and wraps past midnight: start 22 gives (22 + 4) %
        // 24 = 2, and start 5 gives 9.
        int newSelection = (position + 4) % 24;
        _endSpinner.setSelection(newSelection);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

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
        }
    }
}
