/*
 * Collects a dog's sex, neutered state, birthday, weight with unit, country and postal code for
 * one wizard step, starting from the WizardDog passed in the fragment arguments. The view is built
 * once, and setData refreshes it on every resume, so the country choice and birthday kept in
 * fields are shown again when the user returns to the step. The date and location buttons open a
 * date picker or a full-screen country list, and both write their result back into those fields.
 * When Next is chosen, dataIsValid must pass before getData copies the inputs into the dog. The
 * hosting activity, which must implement OnWizardNextClickListener, is then asked to advance.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.CountryAdapter;
import tordevik.com.android.components.CustomSwitch;
import tordevik.com.android.interfaces.OnWizardNextClickListener;
import tordevik.com.android.models.WizardDog;
import tordevik.com.android.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class WizardGeneralInfoFragment1 extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = WizardGeneralInfoFragment1.class.getName();
    /**
     * The argument key is prefixed with this class's name, which keeps it distinct from the keys
     * of fragments with other class names.
     */
    private static final String ARGS_WIZARD_DOG = FRAGMENT_TAG.concat("ARGS_WIZARD_DOG");
    private TextView mSexLabel;
    private TextView mNeuteredLabel;
    private TextView mBirthdayLabel;
    private TextView mWeightLabel;
    private TextView mLocationLabel;
    private CustomSwitch mSexSwitch;
    private CustomSwitch mNeuteredSwitch;
    private Button mMonthBtn;
    private Button mDayBtn;
    private Button mYearBtn;
    private EditText mWeightEt;
    private TextView mWeightUnits;
    private TextView mLocationBtn;
    private EditText mZipcodeEt;
    /**
     * Dog being built across the wizard; it is read from the arguments in onCreate, and setData
     * and getData need it to be non-null.
     */
    private WizardDog _wizardDog;
    private OnWizardNextClickListener _mCallback;
    /**
     * Tracks whether selectedCountry is "US". It decides the zip keyboard type and whether
     * dataIsValid requires a five-digit zip; both fields start in the US case.
     */
    private boolean isUSASelected=true;
    private String selectedCountry="US";
    /**
     * Chosen birthday, null until the date picker returns a date that gives a valid age;
     * dataIsValid refuses to advance while it is null.
     */
    private Date mBirthDayDate;

    /**
     * A factory is used instead of a constructor so the dog travels in the argument bundle, which
     * the framework keeps when it recreates the fragment.
     */
    public static WizardGeneralInfoFragment1 newInstance(WizardDog wizardDog) {
        WizardGeneralInfoFragment1 fragment = new WizardGeneralInfoFragment1();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_WIZARD_DOG, wizardDog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the home and Next items.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            _wizardDog = getArguments().getParcelable(ARGS_WIZARD_DOG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.edit_dog_info_layout, container, false);
        initializeControls(v);
        setFonts();
        setData();
        return v;
    }

    private void initializeControls(View v) {
        mSexLabel = (TextView) v.findViewById(R.id.edit_dog_info_sex_header);
        mNeuteredLabel = (TextView) v.findViewById(R.id.edi_dog_info_neutered_header);
        mBirthdayLabel = (TextView) v.findViewById(R.id.birthday_label);
        mWeightLabel = (TextView) v.findViewById(R.id.weight_label);
        mLocationLabel = (TextView) v.findViewById(R.id.location_label);
        mSexSwitch = (CustomSwitch) v.findViewById(R.id.edit_dog_info_sex_switch);
        mNeuteredSwitch = (CustomSwitch) v.findViewById(R.id.dog_info_info_neutered_switch);
        mMonthBtn = (Button) v.findViewById(R.id.month_btn);
        mDayBtn = (Button) v.findViewById(R.id.day_btn);
        mYearBtn = (Button) v.findViewById(R.id.year_btn);
        mWeightEt = (EditText) v.findViewById(R.id.weight_et);
        mWeightUnits = (TextView) v.findViewById(R.id.weight_units);
        mLocationBtn = (TextView) v.findViewById(R.id.location_btn);
        mZipcodeEt = (EditText) v.findViewById(R.id.zip_code_et);
        // Starts the neutered switch at status -1, the value dataIsValid treats as not yet
        // answered, so the user must choose before moving on.
        mNeuteredSwitch.setCheckedStatus(-1);
        // All three date buttons open the same picker.
        mMonthBtn.setOnClickListener(this);
        mDayBtn.setOnClickListener(this);
        mYearBtn.setOnClickListener(this);
        mWeightUnits.setOnClickListener(this);
        mLocationBtn.setOnClickListener(this);
    }

    private void setFonts() {

    }

    /**
     * Pushes the field state back into the views. It runs from onCreateView and again from
     * onResume, so it must not rely on anything only one of them provides.
     */
    private void setData() {

        // Re-derives the input type and the zip rule from the remembered country so they stay
        // consistent after the view is rebuilt.
        if (selectedCountry.equals("US")) {
            mZipcodeEt.setInputType(InputType.TYPE_CLASS_NUMBER);
            isUSASelected = true;
        } else {
            mZipcodeEt.setInputType(InputType.TYPE_CLASS_TEXT);
            isUSASelected = false;
        }

        if (mBirthDayDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mBirthDayDate);
            mMonthBtn.setText(getMonth(cal.get(Calendar.MONTH)));
            mDayBtn.setText("" + cal.get(Calendar.DAY_OF_MONTH));
            mYearBtn.setText("" + cal.get(Calendar.YEAR));
            // The label uses the singular only for exactly 1, so an age of 0 reads "0 years old".
            int age = Utils.getAge(mBirthDayDate);
            if (age == 1)
                mBirthdayLabel.setText("Birthday - " + age + " year old");
            else
                mBirthdayLabel.setText("Birthday - " + age + " years old");
        } else {
            // Placeholders shown until a birthday is picked.
            mMonthBtn.setText("Mon");
            mDayBtn.setText("Day");
            mYearBtn.setText("Year");
        }
        // The location header uses the dog's name, so the argument dog must be present.
        String dogName = _wizardDog.get_name();
        mLocationLabel.setText(dogName + "'s Location");
    }

    @Override
    public void onResume() {
        super.onResume();
        setData();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes any host without the listener fail at attach time rather than on the
            // first Next tap.
            _mCallback = (OnWizardNextClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWizardNextClickListener");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_next:
                if (dataIsValid()) {
                    getData();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard using the zip field's window token before the step
                    // changes.
                    imm.hideSoftInputFromWindow(mZipcodeEt.getWindowToken(), 0);
                    _mCallback.moveToNextWizardStep(_wizardDog, FRAGMENT_TAG);
                }
                // Returns true even when validation fails, so the Next tap is consumed and the
                // step stays put while a toast shows the reason.
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks in order and stops at the first failure with a toast: birthday set, weight present,
     * weight within the limit, US zip format, neutered answered.
     */
    private boolean dataIsValid() {
        if (mBirthDayDate == null) {
            Toast.makeText(getContext(), "Please select the birthday to move forward", Toast.LENGTH_SHORT).show();
            return false;
        } else if (mWeightEt.getText().toString().matches("")) {
            Toast.makeText(getActivity(), getString(R.string.empty_weight_fields_wizard), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // The weight is parsed as a whole number; kilograms are converted to pounds and
            // truncated before the limit check.
            int weight = Integer.parseInt(mWeightEt.getText().toString());
            if (mWeightUnits.getText().toString().trim().equalsIgnoreCase("kg")) {
                // Example: 108 kg gives 238.14, which truncates to 238 and passes; 109 kg gives
                // 240.345, which truncates to 240 and fails the >= test.
                weight = (int) (weight * 2.205);
                if (weight >= 240) {
                    Toast.makeText(getActivity(), getString(R.string.max_weight_fields_wizard_kgs), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // The pound limit is inclusive, so 240 lbs passes and 241 fails. A kg value that
            // reaches here is already below 240, so in practice this branch only rejects pound
            // entries.
            if (weight > 240) {
                Toast.makeText(getActivity(), getString(R.string.max_weight_fields_wizard_lbs), Toast.LENGTH_SHORT).show();
                return false;
            } else {
                String zipcode = mZipcodeEt.getText().toString();
                // Outside the US the zip is not checked at all and may be empty.
                if (isUSASelected) {
                    // The empty test is needed because isNumeric returns true for an empty string.
                    // Example: "0213" fails on length and "02138" passes.
                    if (zipcode.matches("") || !isNumeric(zipcode) || zipcode.length() != 5) {
                        Toast.makeText(getActivity(), getString(R.string.empty_zipcode_fields_wizard), Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
                // This check runs only when the earlier checks pass, so the neutered prompt
                // appears last.
                if (mNeuteredSwitch.getStatus() == -1) {
                    Toast.makeText(getActivity(), getString(R.string.empty_neutered), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when every char passes Character.isDigit, which also accepts non-ASCII digits;
     * an empty string also returns true.
     */
    private boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.month_btn:
            case R.id.day_btn:
            case R.id.year_btn:
                showDateDialog();
                break;
            case R.id.weight_units:
                // Toggles between the two units, and any text other than "lbs" becomes "lbs".
                if (mWeightUnits.getText().toString().equals("lbs")) {
                    mWeightUnits.setText("kg");
                } else {
                    mWeightUnits.setText("lbs");
                }
                break;
            case R.id.location_btn:
                showCountryDialog();
                break;
        }
    }

    /**
     * Copies the inputs into the dog. Call it only after dataIsValid returns true, because the
     * weight parse and the birthday rely on fields that method has checked.
     */
    private void getData() {
        // A checked sex switch maps to "F" and an unchecked one to "M".
        if (mSexSwitch.isChecked()) {
            _wizardDog.set_gender("F");
        } else {
            _wizardDog.set_gender("M");
        }
        _wizardDog.set_birth(getBirthdayDate("-"));
        // The weight is stored as typed, in the chosen unit; the pound conversion in dataIsValid
        // is used only for the limit check.
        _wizardDog.set_weight(Float.valueOf(mWeightEt.getText().toString()));
        _wizardDog.set_weight_unit(mWeightUnits.getText().toString());
        // Neutered is stored as the inverse of isChecked: checked gives false and unchecked gives
        // true.
        if (mNeuteredSwitch.isChecked()) {
            _wizardDog.set_neutered(false);
        } else {
            _wizardDog.set_neutered(true);
        }
        _wizardDog.set_country(selectedCountry);
        _wizardDog.set_zip(mZipcodeEt.getText().toString());
    }

    /**
     * Joins the year, the one-based month and the day with the separator, without zero padding;
     * for example, MONTH 2 and day 7 give the year followed by "-3-7". Returns null when no
     * birthday is set.
     */
    private String getBirthdayDate(String separator) {
        String birthday = null;
        if (mBirthDayDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mBirthDayDate);
            int year = cal.get(Calendar.YEAR);
            int mon = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            birthday = year + separator + (mon + 1) + separator + day;
        }

        return birthday;
    }

    public void showDateDialog() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            // The age is computed before any view or field is touched. If building the date or
            // computing the age throws, the previous birthday and buttons stay as they were and
            // only a toast is shown.
            public void onDateSet(DatePicker view, int selectedYear,
                                  int selectedMonth, int selectedDay) {

                try {
                    Calendar cal = Calendar.getInstance();
                    // The calendar keeps the current time of day, and only the year, month and day
                    // are replaced.
                    cal.set(selectedYear, selectedMonth, selectedDay);
                    Date selectedDate = cal.getTime();
                    int age = Utils.getAge(selectedDate);
                    mMonthBtn.setText(getMonth(selectedMonth));
                    mDayBtn.setText(String.valueOf(selectedDay));
                    mYearBtn.setText(String.valueOf(selectedYear));
                    mBirthDayDate = selectedDate;
                    if (age == 1)
                        mBirthdayLabel.setText("Birthday - " + age + " year old");
                    else
                        mBirthdayLabel.setText("Birthday - " + age + " years old");
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Birthday cannot be in future", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Start the picker at the saved birthday, or at today if none is set
        int todaysYear, todaysMonth, todaysDateOfMonth;
        if (mBirthDayDate == null) {
            Calendar today = Calendar.getInstance();
            todaysYear = today.get(Calendar.YEAR);
            todaysMonth = today.get(Calendar.MONTH);
            todaysDateOfMonth = today.get(Calendar.DAY_OF_MONTH);
        } else {
            Calendar savedBDay = Calendar.getInstance();
            savedBDay.setTime(mBirthDayDate);
            todaysYear = savedBDay.get(Calendar.YEAR);
            todaysMonth = savedBDay.get(Calendar.MONTH);
            todaysDateOfMonth = savedBDay.get(Calendar.DAY_OF_MONTH);
        }
        DatePickerDialog dpDialog =
                new DatePickerDialog(getActivity(), listener, todaysYear, todaysMonth, todaysDateOfMonth);
        dpDialog.show();
    }

    /**
     * Maps a zero-based Calendar.MONTH value to its three-letter label; values outside 0 to 11
     * return the empty string.
     */
    private String getMonth(int monthOfYear) {
        String month = "";

        switch (monthOfYear) {
            case 0:
                month = "Jan";
                break;
            case 1:
                month = "Feb";
                break;
            case 2:
                month = "Mar";
                break;
            case 3:
                month = "Apr";
                break;
            case 4:
                month = "May";
                break;
            case 5:
                month = "Jun";
                break;
            case 6:
                month = "Jul";
                break;
            case 7:
                month = "Aug";
                break;
            case 8:
                month = "Sep";
                break;
            case 9:
                month = "Oct";
                break;
            case 10:
                month = "Nov";
                break;
            case 11:
                month = "Dec";
                break;

        }

        return month;
    }

    /**
     * Shows a full-screen, searchable country list. A choice takes effect only through Done, which
     * requires the adapter to report a selected country.
     */
    private void showCountryDialog() {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setContentView(R.layout.country_spinner_dlg);
        ImageView close_iv = (ImageView) dialog.findViewById(R.id.close_iv);
        TextView done_tv = (TextView) dialog.findViewById(R.id.done);
        EditText searchBox = (EditText) dialog.findViewById(R.id.search_box);
        searchBox.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        done_tv.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        ListView lv = (ListView) dialog.findViewById(R.id.lv);
        lv.setDivider(null);
        final CountryAdapter adapter = new CountryAdapter(getContext());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row only marks it selected in the adapter; Done then replaces
                // selectedCountry with that country's code.
                adapter.setSelected(position);
            }
        });
        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing dismisses the dialog without changing the zip input type or the location
                // text.
                dialog.dismiss();
            }
        });

        done_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryAdapter.Country country = adapter.getSelectedCountry();
                if (country == null)
                    Toast.makeText(getContext(), "Please select a country to move forward", Toast.LENGTH_SHORT).show();
                else {
                    selectedCountry = country.countryCode;
                    // Applies the same US rule as setData right away, so the zip keyboard changes
                    // without waiting for a resume.
                    if (selectedCountry.equals("US")) {
                        mZipcodeEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                        isUSASelected = true;
                    } else {
                        mZipcodeEt.setInputType(InputType.TYPE_CLASS_TEXT);
                        isUSASelected = false;
                    }
                    // Only the Done path sets the location button text; setData does not set it.
                    mLocationBtn.setText(country.countryName);
                    dialog.dismiss();
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the list on every keystroke.
                adapter.filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        dialog.setCancelable(true);
        dialog.setTitle("Select a Country");
        dialog.show();
    }
}
