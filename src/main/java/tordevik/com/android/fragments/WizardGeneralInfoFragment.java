/*
 * Collects a dog's sex, age, birthday month and day, weight and unit, neutered state, and country
 * with postal code in one wizard step, then writes them into the WizardDog it received and hands
 * that dog to the host activity. The dog comes in through the argument Bundle built by
 * newInstance, is read in onCreate, and its name fills two headers. Text watchers on the age and
 * day fields, plus the month spinner, keep a "Born:" year preview current. Choosing the next menu
 * item runs dataIsValid, which toasts the first problem it finds; only on success does getData
 * fill the dog before the callback advances the wizard.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.CountryAdapter;
import tordevik.com.android.components.CustomSwitch;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.interfaces.OnWizardNextClickListener;
import tordevik.com.android.models.WizardDog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WizardGeneralInfoFragment extends Fragment {

    public static final String FRAGMENT_TAG = WizardGeneralInfoFragment.class.getName();
    /**
     * The argument key is the class name with a suffix appended, so it cannot clash with keys
     * built the same way by other fragments.
     */
    private static final String ARGS_WIZARD_DOG = FRAGMENT_TAG.concat("ARGS_WIZARD_DOG");

    private TextView _sexHeader;
    private CustomSwitch _sexSwitch;
    private TextView _ageHeader;
    private TextView _yearsOldText1;
    private TextView _yearsOldText2;
    private EditText _yearsOldText;
    private TextView _birthDayHeader;
    private EditText _birthDayInput;
    private Spinner _birthdaySpinner;
    private TextView _weightHeader;
    private Spinner _weightSpinner;
    private EditText _weightInput;
    private Spinner _localeSpinner;
    private EditText _localeInput;
    private TextView _stateHeader;
    private CustomSwitch _stateSwitch;
    private TextView _locationHeader;
    private WizardDog _wizardDog;
    private OnWizardNextClickListener _mCallback;
    private String _weightTypeSelected;
    private String _monthSelected;
    /**
     * One-based month taken from the spinner position; it stays 0 until the spinner reports a
     * selection.
     */
    private int _iMonthSelected;
    /**
     * Stays 0 until a day is typed; the born-year preview skips its month/day adjustment while
     * this or the month is still 0.
     */
    private int _iDaySelected;
    /**
     * When true, the location field is treated as a US zip code and must hold exactly five digits.
     */
    private boolean isUSASelected = false;
    private String _localeSelected;

    /**
     * Use this factory rather than the constructor: setData reads the dog's name, so the fragment
     * depends on the dog being present in its arguments.
     */
    public static WizardGeneralInfoFragment newInstance(WizardDog wizardDog) {

        WizardGeneralInfoFragment fragment = new WizardGeneralInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_WIZARD_DOG, wizardDog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            _wizardDog = getArguments().getParcelable(ARGS_WIZARD_DOG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initializeControls must run first, because setFonts and setData dereference the view
        // fields it assigns.
        View v = inflater.inflate(R.layout.frag_wizard_general_info, container, false);
        initializeControls(v);
        setFonts();
        setData();
        return v;
    }

    private void initializeControls(View v) {

        _sexHeader = (TextView) v.findViewById(R.id.wizard_general_info_sex_header);
        _sexSwitch = (CustomSwitch) v.findViewById(R.id.wizard_general_info_sex_switch);
        _ageHeader = (TextView) v.findViewById(R.id.wizard_general_info_age_header);
        _yearsOldText1 = (TextView) v.findViewById(R.id.wizard_general_info_years_old_text1);
        _yearsOldText2 = (TextView) v.findViewById(R.id.wizard_general_info_years_old_text2);

        _yearsOldText = (EditText) v.findViewById(R.id.wizard_general_info_years_old_input);
        // The age watcher reads _iMonthSelected and _iDaySelected, so the spinner and day
        // listeners below re-trigger it whenever those change.
        _yearsOldText.addTextChangedListener(yearsOldTextWatcher);

        _birthDayHeader = (TextView) v.findViewById(R.id.wizard_general_info_birthday_header);

        _birthdaySpinner = (Spinner) v.findViewById(R.id.wizard_general_info_birthday_spinner);
        ArrayAdapter<CharSequence> birthAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.months_array, android.R.layout.simple_spinner_item);
        birthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _birthdaySpinner.setAdapter(birthAdapter);
        _birthdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                _monthSelected = (String) parent.getItemAtPosition(position);
                // Adding one turns the zero-based position into the month number used in the built
                // date. For "yyyy-MM-dd" parsing to hold, months_array must be in calendar order.
                _iMonthSelected = position + 1;
                // Setting the field to its own text fires yearsOldTextWatcher, so the born-year
                // preview is recomputed for the newly chosen month.
                _yearsOldText.setText(_yearsOldText.getText());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _birthDayInput = (EditText) v.findViewById(R.id.wizard_general_info_birthday_day);
        _birthDayInput.addTextChangedListener(dayTextWatcher);

        _weightHeader = (TextView) v.findViewById(R.id.wizard_general_info_weight_header);
        _weightSpinner = (Spinner) v.findViewById(R.id.wizard_general_info_weight_spinner);
        ArrayAdapter<CharSequence> weightAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.weight_array, android.R.layout.simple_spinner_item);
        weightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _weightSpinner.setAdapter(weightAdapter);
        _weightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                _weightTypeSelected = (String) parent.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _weightInput = (EditText) v.findViewById(R.id.wizard_general_info_weight_input);

        _stateHeader = (TextView) v.findViewById(R.id.wizard_general_info_state_header);
        _stateSwitch = (CustomSwitch) v.findViewById(R.id.wizard_general_info_state_switch);
        // A status of -1 means no choice yet; dataIsValid rejects it, so the user must pick a
        // neutered state explicitly.
        _stateSwitch.setCheckedStatus(-1);

        _locationHeader = (TextView) v.findViewById(R.id.wizard_general_info_location_header);

        _localeInput = (EditText) v.findViewById(R.id.wizard_general_info_location_input);
        // This starting state matches the "US" entry selected on the spinner just below.
        _localeInput.setVisibility(View.VISIBLE);
        isUSASelected = true;

        _localeSpinner = (Spinner) v.findViewById(R.id.wizard_general_info_location_spinner);
        CountryAdapter adapter = new CountryAdapter(getContext());
        _localeSpinner.setAdapter(adapter);
        int pos = adapter.getPosition("US");
        // _localeSelected is set only by the listener registered next, not by this call itself.
        _localeSpinner.setSelection(pos);
        _localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                _localeSelected = (String) parent.getItemAtPosition(pos);
                // Only "US" switches the field to numeric input. Other countries keep the field
                // visible with text input and skip zip validation.
                if (_localeSelected.equals("US")) {
                    _localeInput.setVisibility(View.VISIBLE);
                    _localeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    isUSASelected = true;
                } else {
                    _localeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    isUSASelected = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The weight unit defaults from the device country: position 0 for US, position 1
        // otherwise. The listener above then stores the chosen label in _weightTypeSelected.
        Locale locale = Locale.getDefault();
        if (locale.getCountry().equals("US")) {
            _weightSpinner.setSelection(0);
        } else {
            _weightSpinner.setSelection(1);
        }
    }

    public void setFonts() {
        _sexHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _ageHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _yearsOldText1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _yearsOldText2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _birthDayHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _birthDayInput.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _weightHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _weightInput.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _stateHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _locationHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _localeInput.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _sexSwitch.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _stateSwitch.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    public void setData() {
        // Both headers are format strings that take the dog's name as their argument.
        _ageHeader.setText(String.format(getString(R.string.age_header), _wizardDog.get_name()));
        _locationHeader.setText(String.format(getString(R.string.location_header), _wizardDog.get_name()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Fails fast with a clear message when the host activity cannot receive the "next" callback
     * used in onOptionsItemSelected.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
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
                // The dog is filled and passed on only after every check passes; an invalid form
                // still consumes the click by returning true.
                if (dataIsValid()) {
                    getData();
                    _mCallback.moveToNextWizardStep(_wizardDog, FRAGMENT_TAG);
                }
                return true;
        }
        // Returning false lets the activity or other fragments handle any other menu item.
        return false;
    }

    /**
     * Checks run in a fixed order: age, day, date validity, weight, zip, then neutered state. Only
     * the first failure is toasted. matches("") is true only for an empty string, so text made of
     * whitespace gets through these checks.
     */
    private boolean dataIsValid() {

        if (_yearsOldText.getText().toString().matches("")) {
            Toast.makeText(getActivity(), getString(R.string.empty_age_fields_wizard), Toast.LENGTH_SHORT).show();
            return false;
        } else if (_birthDayInput.getText().toString().matches("")) {
            Toast.makeText(getActivity(), getString(R.string.empty_birthday_fields_wizard), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // By this point age and day are known to be non-empty, which getBirthdayDate needs
            // before it parses them as integers.
            String birthdayDate = getBirthdayDate("-");
            // Because parsing is non-lenient, impossible dates are rejected. For example, day 31
            // in month 4 builds "Y-4-31", which fails and shows the valid_date toast.
            if (!dateIsValid(birthdayDate, "yyyy-MM-dd")) {
                Toast.makeText(getActivity(), getString(R.string.valid_date), Toast.LENGTH_SHORT).show();
                return false;
            } else if (_weightInput.getText().toString().matches("")) {
                Toast.makeText(getActivity(), getString(R.string.empty_weight_fields_wizard), Toast.LENGTH_SHORT).show();
                return false;
            } else {

                String zipcode = _localeInput.getText().toString();
                // isNumeric returns true for an empty string, so the empty check and the
                // length-of-five check are both still needed.
                if (isUSASelected && (zipcode.matches("") || !isNumeric(zipcode) || zipcode.length() != 5)) {
                    Toast.makeText(getActivity(), getString(R.string.empty_zipcode_fields_wizard), Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (_stateSwitch.getStatus() == -1) {
                    Toast.makeText(getActivity(), getString(R.string.empty_neutered), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The birth year is the current year minus the age, less one more if this year's birthday has
     * not come yet. For example, with age 3, month 8 and the current month 6, the result is year
     * Y-3-1. The same happens with month 6, day 15 when today is the 10th. Month and day are not
     * zero-padded, for example "Y-8-5".
     */
    private String getBirthdayDate(String divider) {

        int day = Integer.valueOf(_birthDayInput.getText().toString());
        int yearsOld = Integer.valueOf(_yearsOldText.getText().toString());
        int year = Calendar.getInstance().get(Calendar.YEAR);

        year = year - yearsOld;
        int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
        if (_iMonthSelected > currentMonth || (_iMonthSelected == currentMonth && day > Calendar.getInstance().get(Calendar.DAY_OF_MONTH)))
            year--;

        return String.valueOf(year) + divider + String.valueOf(_iMonthSelected) + divider + String.valueOf(day);
    }

    private boolean dateIsValid(String inputDate, String format) {

        try {
            DateFormat formatter = new SimpleDateFormat(format);
            // With lenient mode off, out-of-range fields raise ParseException instead of rolling
            // over into the next month.
            formatter.setLenient(false);
            formatter.parse(inputDate);

        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private void getData() {

        // A checked sex switch is stored as "F" and an unchecked one as "M".
        if (_sexSwitch.isChecked()) {
            _wizardDog.set_gender("F");
        } else {
            _wizardDog.set_gender("M");
        }

        _wizardDog.set_birth(getBirthdayDate("-"));
        // The weight text is parsed as a float; validation only guaranteed that it is non-empty.
        _wizardDog.set_weight(Float.valueOf(_weightInput.getText().toString()));
        _wizardDog.set_weight_unit(_weightTypeSelected);

        // The state switch is inverted: checked stores not neutered, unchecked stores neutered.
        if (_stateSwitch.isChecked()) {
            _wizardDog.set_neutered(false);
        } else {
            _wizardDog.set_neutered(true);
        }

        // The country is whatever the location spinner last reported; for non-US countries the zip
        // is stored as free text.
        _wizardDog.set_country(_localeSelected);
        _wizardDog.set_zip(_localeInput.getText().toString());
    }

    /**
     * Shows a live born-year preview from the typed age, using the same birthday-not-yet-reached
     * rule as getBirthdayDate.
     */
    TextWatcher yearsOldTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (!s.toString().matches("")) {

                // Writing the cleaned text re-enters this watcher with the dot-free value. The
                // parse below reads the field, not s, so it sees the cleaned text.
                if (s.toString().contains(".")) {
                    _yearsOldText.setText(s.toString().replace(".", ""));
                }

                // birthday of dog calculation; month is 1-based like _iMonthSelected
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                // The value is trimmed before parsing, so surrounding spaces in the age field do
                // not break the parse.
                int value = Integer.parseInt(_yearsOldText.getText().toString().trim());
                int year = Calendar.getInstance().get(Calendar.YEAR);
                int bornYear = year - value;
                // The decrement applies only after both month and day are known. For example, age
                // 2 with month 12 in any earlier month gives Y-2-1.
                if (_iDaySelected != 0 && _iMonthSelected != 0) {
                    if (_iMonthSelected > currentMonth)
                        bornYear--;
                    else if (_iMonthSelected == currentMonth && _iDaySelected > currentDay)
                        bornYear--;
                }
                _yearsOldText2.setText("Born: " + String.valueOf(bornYear));
            } else {
                // An empty age field resets the preview to a placeholder instead of parsing.
                _yearsOldText2.setText("Born: --");
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    TextWatcher dayTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // Dots are stripped by rewriting the field, which fires this watcher again with the
        // cleaned text. Clearing the field leaves _iDaySelected at its previous value.
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.toString().contains(".")) {
                _birthDayInput.setText(s.toString().replace(".", ""));
            } else if (!s.toString().trim().equals("")) {
                _iDaySelected = Integer.parseInt(s.toString());
                // Re-setting the age field to its own text makes the born-year preview take the
                // new day into account.
                _yearsOldText.setText(_yearsOldText.getText());
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns true when every character is a digit, which includes the empty string, so callers
     * must check for empty input separately.
     */
    private boolean isNumeric(String str) {

        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }
}
