/*
 * Edits how many activity points a dog needs for one mile, showing the value in miles or
 * kilometres depending on the device's unit locale. It is built through newInstance, which passes
 * the dog and a points-per-mile figure as arguments. onCreate restores those, and onCreateView
 * fills the views from them. Saving converts the entered number back to points per mile and sends
 * it to the server, and reset asks for confirmation before requesting the default. Each request
 * carries its own request code, and onTaskCompleted matches on that code to leave the screen.
 */
package tordevik.com.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.UnitLocale;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class EditDistanceSettingsFragment extends Fragment implements AsyncTaskCompleteListener, View.OnClickListener {

    public static final String FRAGMENT_TAG = EditSleepIntervalFragment.class.getName();

    /**
     * Same key is used for the arguments and the saved-state bundle, so onCreate can read either
     * source the same way.
     */
    private static final String ARGS_DOG = FRAGMENT_TAG.concat("ARGS_DOG");
    private static final String ARGS_PTS_PER_MILE = "PTS_PER_MILE";
    private TextView _headerTv;
    private TextView _stepsTv;
    private EditText _ptsToDstEt;
    private Button _defaultBtn;
    private Dog _dog;
    /**
     * Used only to fill the header strings; the editable value comes from the dog itself.
     */
    private int currentPtsPerMile;

    public static EditDistanceSettingsFragment newInstance(Dog dog, int current_points_per_mile) {
        EditDistanceSettingsFragment fragment = new EditDistanceSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_DOG, dog);
        args.putInt(ARGS_PTS_PER_MILE, current_points_per_mile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // On first creation the values come from the arguments set in newInstance; after
        // recreation they come from what onSaveInstanceState stored under the same keys.
        if (savedInstanceState == null) {
            _dog = getArguments().getParcelable(ARGS_DOG);
            currentPtsPerMile = getArguments().getInt(ARGS_PTS_PER_MILE);
        } else {
            _dog = savedInstanceState.getParcelable(ARGS_DOG);
            currentPtsPerMile = savedInstanceState.getInt(ARGS_PTS_PER_MILE);
        }

        Utils.trackScreen(getActivity().getApplication(), "Dog Edit Sleep Interval");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_edit_dist_layout, container, false);

        initializeControls(view);
        setFonts();
        setData();

        return view;
    }

    private void initializeControls(View v) {
        _headerTv = v.findViewById(R.id.edit_dist_header_tv);
        _stepsTv = v.findViewById(R.id.edit_dist_steps_tv);
        _ptsToDstEt = v.findViewById(R.id.pts_to_miles_et);
        _defaultBtn = v.findViewById(R.id.reset_default_btn);

        _defaultBtn.setOnClickListener(this);
    }

    private void setFonts() {
        _headerTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _stepsTv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _ptsToDstEt.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    private void setData() {
        // The km header scales the mile figure by 0.621 before rounding, so 2000 becomes 1242.
        String headerTxtMi = getString(R.string.dist_setup_header_mile, _dog.get_name(), String.valueOf(currentPtsPerMile));
        String headerTxtKm = getString(R.string.dist_setup_header_km, _dog.get_name(), String.valueOf(Math.round(currentPtsPerMile*0.621f)));
        String stepsTxt = getString(R.string.dist_setup_msg1);
        String hintTxt = getString(R.string.dist_setup_msg2);
        // A value of -1 means the dog has no stored figure.
        int mPtsPerMile = _dog.getPoints_per_mile();
        // No stored value: derive it from the dog's activity and distance
        if(mPtsPerMile == -1 && _dog.getDist_in_miles() > 0) {
            // Requires a positive distance to avoid dividing by zero; the cast truncates, so 5000
            // activity over 2.5 miles gives 2000. If the distance is zero or less, -1 stays and
            // flows into the display.
            mPtsPerMile = (int)(_dog.get_activity_value()/_dog.getDist_in_miles());
        }

        int _formattedVal;
        String formattedTxt;
        String unitTxt;
        if(UnitLocale.getDefault(getContext()) == UnitLocale.Imperial) {
            // Shows points per mile divided by the dog's points scale, rounded; with 2000 and a
            // scale of 2 the field shows 1000.
            _formattedVal = Math.round((mPtsPerMile)/_dog.getPoints_scale());
            formattedTxt = headerTxtMi;
            unitTxt = stepsTxt;
        } else {
            // Metric converts to the per-kilometre figure with 0.621, so 2000 at scale 2 shows
            // 621.
            _formattedVal = Math.round(((mPtsPerMile)/_dog.getPoints_scale())*0.621f);
            formattedTxt = headerTxtKm;
            unitTxt = hintTxt;
        }

        _headerTv.setText(formattedTxt);
        _stepsTv.setText(unitTxt);
        _ptsToDstEt.setText(String.valueOf(_formattedVal));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGS_DOG, _dog);
        outState.putInt(ARGS_PTS_PER_MILE, currentPtsPerMile);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Assumes the host's menu already holds at least two items; getItem throws if it does not.
        MenuItem menuItem = menu.getItem(0);
        menuItem.setVisible(false);
        menuItem = menu.getItem(1);
        menuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                saveChanges();
                return true;
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                break;
        }

        return false;
    }

    private void saveChanges() {

        // Non-numeric input only shows a toast, so nothing is sent and the screen stays open.
        if (Utils.isNumber(_ptsToDstEt.getText().toString())) {
            int ptsValue = Integer.parseInt(_ptsToDstEt.getText().toString());
            int mDistVal;
            if(UnitLocale.getDefault(getContext()) == UnitLocale.Metric) {
                // Reverses the metric display step, multiplying by the scale and 1.609, so 621 at
                // scale 2 becomes round(1998.4) = 1998. The round trip can differ slightly from
                // the starting value.
                mDistVal = Math.round( (ptsValue * _dog.getPoints_scale()) * 1.609f );
            } else {
                mDistVal = Math.round( ptsValue * _dog.getPoints_scale() );
            }

            String accessToken = AppSharedPreferences.getAccessToken(getActivity());
            // The local dog is updated before the server replies, so it holds the new value even
            // if the request fails.
            _dog.setPoints_per_mile(mDistVal);
            // Request code 66 sends the reply to the first branch of onTaskCompleted.
            Api.get(getActivity()).updateDogMilesEst(accessToken, _dog.get_slug(), mDistVal,
                    this, 66);

        } else {
            Toast.makeText(getActivity(), R.string.valid_number, Toast.LENGTH_SHORT).show();
        }
    }

    private void resetDefault() {
        String accessToken = AppSharedPreferences.getAccessToken(getActivity());
        // Request code 74 sends the reply to the second branch of onTaskCompleted; the fragment
        // pops without re-reading the value.
        Api.get(getActivity()).resetPointsPerMile(accessToken, _dog.get_slug(),
                this, 74);
    }

    /**
     * Returns -1 when the field cannot be parsed as an int, including when it is empty; any
     * exception is caught and printed.
     */
    public int getPtsPerMile() {
        int num = -1;
        String mStr = _ptsToDstEt.getText().toString();
        try {
            num = Integer.parseInt(mStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        if (requestCode == 66) {
            ServiceResponse resp = (ServiceResponse) result.get(0);
            JSONObject json = (JSONObject) resp.get_extras();
            // Both successful requests end by going back, which closes this screen.
            getActivity().onBackPressed();
        } else if (requestCode == 74) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        if (requestCode == 66 || requestCode == 74) {
            Toast.makeText(getActivity(), error.get_message(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reset_default_btn:
                showConfirmDialog();
                break;
            default:
                break;
        }
    }

    private void showConfirmDialog() {
        // Final so the anonymous button listeners below can dismiss the same dialog instance.
        final AlertDialog mConfirmDlg;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.warning_title);
        mConfirmDlg = builder.create();

        mConfirmDlg.setMessage(getString(R.string.are_you_sure));
        mConfirmDlg.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mConfirmDlg.dismiss();
                        // The reset request is sent only after the user confirms; choosing no just
                        // closes the dialog.
                        resetDefault();
                    }
                });
        mConfirmDlg.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mConfirmDlg.dismiss();

                    }
                });
        mConfirmDlg.show();
    }
}
