/*
 * Lets the user pick the hour a dog's sleep interval starts, derives an end hour four hours later,
 * and sends the start hour to the server. The dog arrives as a parcelable argument and is written
 * back in onSaveInstanceState, so recreation reads it from saved state instead. onCreateView finds
 * the views, sets fonts and binds one shared 24-entry hour adapter, and choosing a start hour
 * moves the disabled end spinner. The done menu action stores both positions on the dog and calls
 * the API with action code 3. The async callbacks then close the screen on success or toast the
 * error message.
 */
package tordevik.com.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EditSleepIntervalFragment extends Fragment implements AsyncTaskCompleteListener, AdapterView.OnItemSelectedListener {
    /**
     * Bundle key prefixed with the fully qualified class name; the same key is used for both the
     * arguments and the saved state, so onCreate can read the dog from either.
     */
    private static final String ARGS_DOG = EditSleepIntervalFragment.class.getName().concat("ARGS_DOG");
    public static final String FRAGMENT_TAG = EditSleepIntervalFragment.class.getName();

    private Dog _dog;
    private Spinner _startSpinner;
    private Spinner _endSpinner;
    private TextView _startTimeTv;
    private TextView _endTimeTv;

    public static EditSleepIntervalFragment newInstance(Dog dog, int relation_id) {
        EditSleepIntervalFragment frag = new EditSleepIntervalFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_DOG, dog);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // First creation reads the dog from the arguments; after recreation it comes from the
        // bundle filled in onSaveInstanceState.
        if (savedInstanceState == null) {
            _dog = getArguments().getParcelable(ARGS_DOG);
        } else {
            _dog = savedInstanceState.getParcelable(ARGS_DOG);
        }

        Utils.trackScreen(getActivity().getApplication(), "Dog Edit Sleep Interval");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_edit_dog_sleep_interval, container, false);
        initializeControls(v);
        setFonts();
        setData();
        return v;
    }

    /**
     * Get references to resource controls
     */
    private void initializeControls(final View parent) {
        _startSpinner = parent.findViewById(R.id.start_spinner);
        _startTimeTv = parent.findViewById(R.id.start_from_tv);
        _endTimeTv = parent.findViewById(R.id.end_to_tv);
        _endSpinner = parent.findViewById(R.id.end_spinner);
        // The end spinner is display only; its value is set from the start selection in
        // onItemSelected.
        _endSpinner.setEnabled(false);
    }

    /**
     * Set fonts to corresponding resource
     */
    private void setFonts() {
        _startTimeTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _endTimeTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    /**
     * bind data to corresponding controls
     */
    private void setData() {

        // The listener is registered before the selections below, so delivery of the initial start
        // selection also runs onItemSelected and can reset the end spinner to start plus four.
        _startSpinner.setOnItemSelectedListener(this);
        // Index i holds hour i+1, with midnight last at index 23; positions, not clock hours, are
        // what the dog stores and what is sent, so position 0 means 1:00 AM.
        List<String> eachHour = new ArrayList<>();
        eachHour.add("1:00 AM");
        eachHour.add("2:00 AM");
        eachHour.add("3:00 AM");
        eachHour.add("4:00 AM");
        eachHour.add("5:00 AM");
        eachHour.add("6:00 AM");
        eachHour.add("7:00 AM");
        eachHour.add("8:00 AM");
        eachHour.add("9:00 AM");
        eachHour.add("10:00 AM");
        eachHour.add("11:00 AM");
        eachHour.add("12:00 PM");
        eachHour.add("1:00 PM");
        eachHour.add("2:00 PM");
        eachHour.add("3:00 PM");
        eachHour.add("4:00 PM");
        eachHour.add("5:00 PM");
        eachHour.add("6:00 PM");
        eachHour.add("7:00 PM");
        eachHour.add("8:00 PM");
        eachHour.add("9:00 PM");
        eachHour.add("10:00 PM");
        eachHour.add("11:00 PM");
        eachHour.add("12:00 AM");
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, eachHour);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        _startSpinner.setAdapter(dataAdapter);
        // Both spinners share one adapter, so the same position shows the same hour label in each.
        _endSpinner.setAdapter(dataAdapter);

        // Stored values are used directly as list positions.
        _startSpinner.setSelection(_dog.getSleep_score_start_hour());
        _endSpinner.setSelection(_dog.getSleep_score_end_hour());
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGS_DOG,_dog);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hide the first menu item and show the second one.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_done:
                saveChanges();

                return true;

        }

        return false;
    }
    /**
     * Copies both spinner positions into the dog before the request, so the local dog holds the
     * new interval whatever the server replies; only the start position is sent, with this
     * fragment as listener and action 3 to route the callback.
     */
    private void saveChanges(){
        _dog.setSleep_score_start_hour(_startSpinner.getSelectedItemPosition());
        _dog.setSleep_score_end_hour(_endSpinner.getSelectedItemPosition());
        Api.get(getActivity()).editDogSleepInterval(AppSharedPreferences.getAccessToken(getActivity()),String.valueOf
                (_dog.get_slug()), _startSpinner.getSelectedItemPosition(), this, 3);
    }

    /**
     * Returns the current start position, 0 to 23, the same index that saveChanges stores and
     * sends.
     */
    public int getSleepIntervalStart() {

            return _startSpinner.getSelectedItemPosition();
    }


    @Override
    public void onTaskCompleted(int action, List serviceResponses) {

        switch (action) {
            // Action 3 matches the code passed in saveChanges; on success the screen closes
            // through a back press.
            case 3:
                JSONObject result = (JSONObject) ((ServiceResponse) serviceResponses.get(0)).get_extras();
                getActivity().onBackPressed();
                break;
        }
    }


    @Override
    public void onTaskError(int action, ServiceResponse exception) {

        switch (action) {
            // Shows the server's message for the failed save; the screen stays open so the user
            // can try again.
            case 3:
                Toast.makeText(getActivity(), exception.get_message(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // End is four positions after start, wrapping at 24: position 0 (1:00 AM) gives 4 (5:00
        // AM), and position 22 (11:00 PM) gives 26 % 24 = 2 (3:00 AM).
        int switchPosition = (position + 4) % 24;
        _endSpinner.setSelection(switchPosition);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
