/*
 * Backs a screen that edits a dog's sex, neutered state, birthday, weight, country, postal code
 * and time zone. The dog comes in as a fragment argument; setData copies it into the widgets, and
 * the click handlers, dialogs and spinner listener then update the widgets and a few fields
 * (selectedCountry, mBirthDayDate, mtzName, mtzOffset). The host calls getDogJson once editing is
 * done. It builds a JSON object holding only the values that differ from the dog, and writes those
 * same values back into the dog. The views must be inflated before getDogJson is called, because
 * it reads them directly.
 */
package tordevik.com.android.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tordevik.com.android.R;
import tordevik.com.android.adapters.CountryAdapter;
import tordevik.com.android.components.CustomSwitch;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.watchers.MoneyTextWatcher;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class EditGeneralInfoFragment extends Fragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = EditGeneralInfoFragment.class.getName();
    /**
     * Bundle key built from the class name, so it cannot clash with other fragments' keys. It is
     * used both for the arguments and for saved instance state.
     */
    public static final String ARGS_EDIT_DOG = EditGeneralInfoFragment.class.getName().concat("ARGS_EDIT_DOG");

    private TextView mSexLabel, mNeuteredLabel, mBirthdayLabel, mWeightLabel, mLocationLabel, mTimeZoneLabel;

    private CustomSwitch mSexSwitch, mNeuteredSwitch;

    private Button mMonthBtn, mDayBtn, mYearBtn;

    private EditText mWeightEt, mZipcodeEt;

    private TextView mWeightUnits, mLocationBtn;

    private ImageView mZipcodeBtn;

    /**
     * Two-letter country code. It is shared by setData, fillLocation, the country dialog and
     * getDogJson, and the last writer wins.
     */
    private String selectedCountry;

    private Spinner _timezoneSpinner;
    /**
     * The time zone ID and its current UTC offset in seconds. They are written only by the
     * spinner's selection listener and are then compared against the dog in getDogJson.
     */
    private String mtzName;
    private int mtzOffset;

    /**
     * The birthday the screen shows. It starts from the dog's stored date and is replaced by the
     * date picker, and getBirthdayDate formats it for the JSON.
     */
    private Date mBirthDayDate;

    private Dog _selectedDog;
    private String _status;

    /**
     * Factory that packs the dog and a status string into the arguments, so both survive the
     * fragment being recreated by the framework.
     */
    public static EditGeneralInfoFragment newInstance(Dog sel, String status) {

        EditGeneralInfoFragment fragment = new EditGeneralInfoFragment();
        Bundle args = new Bundle();
        args.putString("status", status);
        args.putParcelable(ARGS_EDIT_DOG, sel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh start the dog comes from the arguments; after recreation it is read from the
        // saved state under the same key.
        if (savedInstanceState == null) {
            _selectedDog = getArguments().getParcelable(ARGS_EDIT_DOG);
            _status = getArguments().getString("status");
        } else {
            _selectedDog = savedInstanceState.getParcelable(ARGS_EDIT_DOG);
            _status = getArguments().getString("status");
        }
        setHasOptionsMenu(true);
        Utils.trackScreen(getActivity().getApplication(), "Dog Edit General");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGS_EDIT_DOG, _selectedDog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_dog_info_layout, container, false);
        initializeControls(v);
        // setData must run after initializeControls, since it writes into the views that
        // initializeControls looks up.
        setData();
        return v;
    }

    private void initializeControls(View v) {
        mSexLabel = (TextView) v.findViewById(R.id.edit_dog_info_sex_header);
        mNeuteredLabel = (TextView) v.findViewById(R.id.edi_dog_info_neutered_header);
        mBirthdayLabel = (TextView) v.findViewById(R.id.birthday_label);
        mWeightLabel = (TextView) v.findViewById(R.id.weight_label);
        mLocationLabel = (TextView) v.findViewById(R.id.location_label);
        mTimeZoneLabel = (TextView) v.findViewById(R.id.timezone_label);

        mSexSwitch = (CustomSwitch) v.findViewById(R.id.edit_dog_info_sex_switch);
        mNeuteredSwitch = (CustomSwitch) v.findViewById(R.id.dog_info_info_neutered_switch);

        mMonthBtn = (Button) v.findViewById(R.id.month_btn);
        mDayBtn = (Button) v.findViewById(R.id.day_btn);
        mYearBtn = (Button) v.findViewById(R.id.year_btn);
        mWeightEt = (EditText) v.findViewById(R.id.weight_et);
        mWeightUnits = (TextView) v.findViewById(R.id.weight_units);
        mLocationBtn = (TextView) v.findViewById(R.id.location_btn);
        mZipcodeEt = (EditText) v.findViewById(R.id.zip_code_et);
        mZipcodeBtn = (ImageView) v.findViewById(R.id.zip_code_btn);
        _timezoneSpinner = (Spinner) v.findViewById(R.id.timezone_btn);

        mTimeZoneLabel.setVisibility(View.VISIBLE);
        _timezoneSpinner.setVisibility(View.VISIBLE);
        // Starts the neutered switch with the value -1 before setData sets its real checked state.
        mNeuteredSwitch.setCheckedStatus(-1);
        // Weight input is reformatted as the user types by MoneyTextWatcher.
        mWeightEt.addTextChangedListener(new MoneyTextWatcher(mWeightEt));

        mMonthBtn.setOnClickListener(this);
        mDayBtn.setOnClickListener(this);
        mYearBtn.setOnClickListener(this);
        mWeightUnits.setOnClickListener(this);
        mLocationBtn.setOnClickListener(this);
        mZipcodeBtn.setOnClickListener(this);
        mZipcodeBtn.setEnabled(true);
    }

    private void setData() {
        // A default locale with country JP or language ja overrides the dog's stored country with
        // JP. The country name set just after may then replace the hard-coded Japan label.
        selectedCountry = _selectedDog.get_country();

        Locale current = Locale.getDefault();
        if (current.getCountry().equalsIgnoreCase("JP") || current.getLanguage().equalsIgnoreCase("ja")) {
            mLocationBtn.setText(R.string.japan_country);
            selectedCountry = "JP";
        }

        // US and JP postal codes get a numeric keyboard; every other country gets free text. The
        // country dialog's Done handler repeats this same rule.
        if (selectedCountry.equals("US") || selectedCountry.equals("JP")) {
            mZipcodeEt.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            mZipcodeEt.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        updateLocationUIVisibility();

        String country = getCountryName(selectedCountry);
        if (country != null) {
            mLocationBtn.setText(country);
        }

        // A missing or unparsable birth date leaves mBirthDayDate null, so the date buttons show
        // their placeholder labels instead.
        mBirthDayDate = getDate(_selectedDog.get_birth());
        if (mBirthDayDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mBirthDayDate);
            // Calendar months are 0-based, which is what getMonth expects. For example, 7 March
            // 2015 gives MONTH 2, so the buttons read the mar string, then 7, then 2015.
            mMonthBtn.setText(getMonth(cal.get(Calendar.MONTH)));
            mDayBtn.setText("" + cal.get(Calendar.DAY_OF_MONTH));
            mYearBtn.setText("" + cal.get(Calendar.YEAR));

            int age = Utils.getAge(mBirthDayDate);
            // An age of exactly 1 uses the singular format string; 0 and every other age use the
            // plural one.
            if (age == 1) {
                mBirthdayLabel.setText(String.format(getString(R.string.birthday_year), age));
            } else {
                mBirthdayLabel.setText(String.format(getString(R.string.birthday_years), age));
            }
        } else {
            mMonthBtn.setText(R.string.month);
            mDayBtn.setText(R.string.day);
            mYearBtn.setText(R.string.year);
        }

        String dogName = _selectedDog.get_name();

        mLocationLabel.setText(dogName + getString(R.string.location));
        mTimeZoneLabel.setText(dogName + getString(R.string.timezone));

        mZipcodeEt.setText(_selectedDog.get_zip());

        // Always shows two fraction digits using '.' as the separator. For example, 25.5
        // becomes "25.50", and 30 becomes "30.00".
        DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        df.setDecimalSeparatorAlwaysShown(true);
        df.setMinimumFractionDigits(2);
        String weight = df.format(_selectedDog.get_weight());
        mWeightEt.setText(weight);
        mWeightUnits.setText(_selectedDog.get_weight_unit());

        String gender = _selectedDog.get_gender();
        // A checked sex switch means female and accepts F or Female. Anything else, including an
        // unknown value, leaves it unchecked as male.
        if (gender.equals("F") || gender.equals("Female")) {
            mSexSwitch.setChecked(true);
        } else if (gender.equals("M") || gender.equals("Male")) {
            mSexSwitch.setChecked(false);
        } else {
            mSexSwitch.setChecked(false);
        }

        // The neutered switch is inverted: checked means not neutered. getDogJson applies the same
        // inversion when it reads the switch back.
        mNeuteredSwitch.setChecked(!_selectedDog.is_neutered());

        // Every ID that java.util.TimeZone knows is offered. The stored tzname is matched by exact
        // string, and if nothing matches the spinner keeps its default first item.
        final String[] timezones = TimeZone.getAvailableIDs();
        final ArrayAdapter<String> adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, timezones);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _timezoneSpinner.setAdapter(adapter);
        String tzname = _selectedDog.get_tzname();
        for (int i = 0; i < timezones.length; ++i) {
            if (tzname.equals(timezones[i])) {
                _timezoneSpinner.setSelection(i);
                break;
            }
        }
        _timezoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TimeZone tz = TimeZone.getTimeZone(timezones[position]);
                mtzName = tz.getID();
                // getOffset returns milliseconds including any daylight saving in effect now, and
                // dividing by 1000 gives seconds. For example, UTC+2 gives 7200000 ms, which
                // becomes 7200.
                mtzOffset = tz.getOffset(System.currentTimeMillis()) / 1000;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills country and postal code from the device's current address. If no address is returned,
     * all fields are left untouched.
     */
    public void fillLocation() {
        Address address = Utils.getAddressFromCurrentLocation(getContext());
        if (address == null)
            return;

        String zipcode = address.getPostalCode();
        String countryCode = address.getCountryCode();
        String country = getCountryName(countryCode);
        mLocationBtn.setText(country);
        // The raw country code is stored, not the display name, because getDogJson sends
        // selectedCountry as the country value.
        selectedCountry = countryCode;

        Log.i("FILL_LOCATION", countryCode + ":" + country + ":" + zipcode);

        mZipcodeEt.setText(zipcode);
        updateLocationUIVisibility();
    }

    /**
     * Shows the postal-code field when the country code resolves to a name. Otherwise it hides the
     * field and shows the locate button in its place, and only the locate button calls
     * fillLocation.
     */
    public void updateLocationUIVisibility() {
        String country = getCountryName(selectedCountry);
        mZipcodeEt.setVisibility(country == null ? View.GONE : View.VISIBLE);
        mZipcodeBtn.setVisibility(country == null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Any of the three date buttons opens the same picker, because day, month and year are
        // edited together.
        switch (v.getId()) {
            case R.id.month_btn:
            case R.id.day_btn:
            case R.id.year_btn: {
                showDateDialog();
            }
            break;
            case R.id.location_btn: {
                showCountryDialog();
            }
            break;
            case R.id.weight_units: {
                // Toggles the unit label between the lbs and kg strings. The weight number is not
                // converted here; getDogJson handles the unit change.
                if (mWeightUnits.getText().toString().equals(getString(R.string.lbs))) {
                    mWeightUnits.setText(R.string.kg);
                } else {
                    mWeightUnits.setText(R.string.lbs);
                }
            }
            break;
            case R.id.zip_code_btn: {
                fillLocation();
            }
        }
    }

    private void showCountryDialog() {
        // A full-screen searchable country list. Tapping a row only marks it as selected, and
        // nothing is committed until Done is pressed.
        final Dialog countryDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        countryDialog.setContentView(R.layout.country_spinner_dlg);
        ImageView closeIv = (ImageView) countryDialog.findViewById(R.id.close_iv);
        TextView done = (TextView) countryDialog.findViewById(R.id.done);
        EditText searchBox = (EditText) countryDialog.findViewById(R.id.search_box);
        searchBox.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        done.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        ListView lv = (ListView) countryDialog.findViewById(R.id.lv);
        lv.setDivider(null);
        final CountryAdapter adapter = new CountryAdapter(getContext());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Highlights the tapped item in the adapter. Done then sets selectedCountry to
                // the adapter's selected country code.
                adapter.setSelected(position);
            }
        });

        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without running Done's handling of the keyboard type, label
                // and visibility.
                countryDialog.dismiss();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryAdapter.Country country = adapter.getSelectedCountry();
                // Pressing Done with no row selected shows a toast and keeps the dialog open.
                if (country == null) {
                    Toast.makeText(getContext(), R.string.select_a_country_msg, Toast.LENGTH_SHORT).show();
                } else {
                    selectedCountry = country.countryCode;
                    if (selectedCountry.equals("US") || selectedCountry.equals("JP")) {
                        mZipcodeEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else {
                        mZipcodeEt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    mLocationBtn.setText(country.countryName);
                    updateLocationUIVisibility();
                    countryDialog.dismiss();
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change to the search text narrows the adapter's list through its filter
                // method.
                adapter.filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        countryDialog.setCancelable(true);
        countryDialog.setTitle(R.string.select_country);
        countryDialog.show();
    }

    /**
     * Convert the given country code(2 letters) to proper name
     */
    private String getCountryName(String countryCode) {
        // A null code returns null, which updateLocationUIVisibility treats as no country.
        if (countryCode == null)
            return null;

        // A Locale with an empty language and only a region gives the region's display name in the
        // device's default language.
        Locale locale = new Locale("", countryCode);
        return locale.getDisplayCountry();
    }

    private Date getDate(String receivedDate) {
        // Expects dates shaped like 2015-03-07. A null input or any parse failure is caught and
        // logged, and null is returned.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = dateFormat.parse(receivedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * This function will return json after finding the updated items.
     */
    public JSONObject getDogJson() {

        // Each block adds a key only when the widget value differs from the dog, and updates the
        // dog to match. Calling this twice without further edits therefore returns an empty object
        // the second time. The first exception stops the remaining checks, and the object is
        // returned as far as it was filled.
        JSONObject json = new JSONObject();

        try {
            String birthday = getBirthdayDate("-");
            // compared as dates, since the stored text may be zero-padded and this one is not
            if (mBirthDayDate == null || !mBirthDayDate.equals(getDate(_selectedDog.get_birth()))) {
                json.put("birth", birthday);
                _selectedDog.set_birth(birthday);
            }

            String gender = mSexSwitch.isChecked() ? "F" : "M";
            if (!_selectedDog.get_gender().equals(gender)) {
                json.put("gender", gender);
                _selectedDog.set_gender(gender);
            }

            // The switch is inverted, so the value has changed when the stored flag equals the
            // switch state. For example, a neutered dog with the switch checked is now not
            // neutered, and false is sent.
            if (_selectedDog.is_neutered() == mNeuteredSwitch.isChecked()) {
                json.put("neutered", !mNeuteredSwitch.isChecked());
                _selectedDog.set_neutered(!mNeuteredSwitch.isChecked());
            }

            if (_selectedDog.get_weight() != Float.parseFloat(mWeightEt.getText().toString())) {
                // US symbols ensure the rounded text uses '.', so that Double.valueOf can parse
                // it. For example, 25.456 is sent as 25.46.
                final DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
                json.put("weight", Double.valueOf(decimalFormat.format(Float.parseFloat(mWeightEt.getText().toString()))).doubleValue());
                _selectedDog.set_weight(Float.parseFloat(mWeightEt.getText().toString()));
            }

            if (!_selectedDog.get_weight_unit().equals(mWeightUnits.getText().toString())) {
                // Compares against the localized kg string but always sends "kg" or "lbs". It then
                // caps the weight, from the JSON or else the dog, at 108 for kg or 240 for lbs, and writes
                // the cap into the dog as well.
                if (mWeightUnits.getText().toString().equals(getString(R.string.kg))) {
                    json.put("weight_unit", "kg");
                    _selectedDog.set_weight_unit("kg");
                    if (json.optDouble("weight", _selectedDog.get_weight()) > 108.0f) {
                        json.put("weight", 108.0f);
                        _selectedDog.set_weight(108.0f);
                    }
                } else {
                    json.put("weight_unit", "lbs");
                    _selectedDog.set_weight_unit("lbs");
                    if (json.optDouble("weight", _selectedDog.get_weight()) > 240.0f) {
                        json.put("weight", 240.0f);
                        _selectedDog.set_weight(240.0f);
                    }
                }
            }

            if (!_selectedDog.get_country().equals(selectedCountry)) {
                json.put("country", selectedCountry);
                _selectedDog.set_country(selectedCountry);
            }

            String zipcode = mZipcodeEt.getText().toString();

            if (!_selectedDog.get_zip().equals(zipcode)) {
                json.put("zip", zipcode);
                _selectedDog.set_zip(zipcode);
            }

            // mtzName and mtzOffset come only from the spinner listener, so they hold whatever it
            // last set.
            if (!_selectedDog.get_tzname().equals(mtzName)) {
                json.put("tzname", mtzName);
                _selectedDog.set_tzname(mtzName);
            }

            if (_selectedDog.get_tzoffset() != mtzOffset) {
                json.put("tzoffset", mtzOffset);
                _selectedDog.set_tzoffset(mtzOffset);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    public void showDateDialog() {

        // Runs when the user confirms a date, and updates the buttons, mBirthDayDate and the age
        // label.
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                try {
                    Calendar calendar = Calendar.getInstance();
                    // Calendar.set here changes only the date fields, so the current time of day
                    // stays on selectedDate.
                    calendar.set(year, monthOfYear, dayOfMonth);
                    Date selectedDate = calendar.getTime();
                    // The age is computed before any widget changes. If this or anything below
                    // throws, the toast is shown, and whatever had not yet been written keeps its
                    // old value.
                    int age = Utils.getAge(selectedDate);
                    mMonthBtn.setText(getMonth(monthOfYear));
                    mDayBtn.setText(String.valueOf(dayOfMonth));
                    mYearBtn.setText(String.valueOf(year));

                    mBirthDayDate = selectedDate;
                    if (age == 1) {
                        mBirthdayLabel.setText(String.format(getString(R.string.birthday_year), age));
                    } else {
                        mBirthdayLabel.setText(String.format(getString(R.string.birthday_years), age));
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), R.string.birthday_cannot_in_future, Toast.LENGTH_SHORT).show();
                }
            }
        };

        int year;
        int month;
        int day;
        // The picker opens on the current birthday, or on today's date when none is set.
        if (mBirthDayDate == null) {
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mBirthDayDate);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        new DatePickerDialog(getActivity(), R.style.TordeVikDatePickerDialogTheme, callback, year, month, day).show();
    }

    /**
     * Maps a 0-based Calendar month (0 to 11) to its localized short name. Any other value returns
     * an empty string.
     */
    private String getMonth(int month) {
        String monthInString = "";

        switch (month) {
            case 0: {
                monthInString = getString(R.string.jan);
            }
            break;
            case 1: {
                monthInString = getString(R.string.feb);
            }
            break;
            case 2: {
                monthInString = getString(R.string.mar);
            }
            break;
            case 3: {
                monthInString = getString(R.string.apr);
            }
            break;
            case 4: {
                monthInString = getString(R.string.may);
            }
            break;
            case 5: {
                monthInString = getString(R.string.jun);
            }
            break;
            case 6: {
                monthInString = getString(R.string.jul);
            }
            break;
            case 7: {
                monthInString = getString(R.string.aug);
            }
            break;
            case 8: {
                monthInString = getString(R.string.sep);
            }
            break;
            case 9: {
                monthInString = getString(R.string.oct);
            }
            break;
            case 10: {
                monthInString = getString(R.string.nov);
            }
            break;
            case 11: {
                monthInString = getString(R.string.dec);
            }
        }
        return monthInString;
    }

    /**
     * Joins year, 1-based month and day with the separator and no zero padding. For example, 7
     * March 2015 with "-" gives "2015-3-7". When no birthday is set, it returns null.
     */
    private String getBirthdayDate(String separator) {
        if (mBirthDayDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mBirthDayDate);

            return cal.get(Calendar.YEAR) + separator + (cal.get(Calendar.MONTH) + 1) + separator + cal.get(Calendar.DAY_OF_MONTH);
        }
        return null;
    }
}
