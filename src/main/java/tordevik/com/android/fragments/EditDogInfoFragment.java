/*
 * Edits one dog's profile: name, sex, age and birthday, weight and unit, neutered state, country
 * and zip code, and two breeds. The dog, breed list, medical conditions and relation id arrive as
 * arguments and are carried across recreation under the same bundle keys. onCreateView wires the
 * controls and fills them from the dog. Spinner and text listeners keep the month, day and locale
 * fields current and refresh a computed born-year label. The done action validates the form,
 * copies the inputs into the dog and sends an edit request with code 3; a reply containing the dog
 * replaces this screen with EditDogFragment.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import tordevik.com.android.adapters.BreedSpinnerAdapter;
import tordevik.com.android.adapters.CountryAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.CustomSwitch;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Breed;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.MedicalCondition;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link EditDogInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditDogInfoFragment extends Fragment implements AsyncTaskCompleteListener, View.OnClickListener {

    /**
     * The tag is the class name of AddFriendsFragment, and the three argument keys below are built
     * by appending suffixes to it.
     */
    public static final String FRAGMENT_TAG = AddFriendsFragment.class.getName();

    /**
     * Bundle keys shared by newInstance, onCreate and onSaveInstanceState; the relation id uses
     * the literal key "relation_id" instead.
     */
    private static final String ARGS_DOG = FRAGMENT_TAG.concat("ARGS_DOG");
    private static final String ARGS_BREEDS = FRAGMENT_TAG.concat("ARGS_BREEDS");
    private static final String ARGS_MEDICAL_CONDITIONS = FRAGMENT_TAG.concat("ARGS_MEDICAL_CONDITIONS");

    // Layout Components.
    private TextView _nameHeader;
    private EditText _nameText;
    private TextView _sexHeader;
    private CustomSwitch _sexSwitch;
    private TextView _ageHeader;
    private TextView _yearsOldText1;
    private TextView _yearsOldText2;
    private EditText _yearsOldText;
    private TextView _birthdayHeader;
    private TextView _weightHeader;
    private EditText _weightInput;
    private TextView _stateHeader;
    private TextView _locationHeader;
    private TextView _medicalConditionsHeader;
    private EditText _localeInput;
    private TextView _primaryBreedHeader;
    private TextView _secondaryBreedHeader;
    private CustomSwitch _stateSwitch;
    private Spinner _birthdaySpinner;
    private Spinner _weightSpinner;
    private Spinner _localeSpinner;
    private Spinner _primaryBreedSpinner;
    private Spinner _secondaryBreedSpinner;
    private EditText _birthDayInput;
    /**
     * The adapters are kept as fields so fillWithDogInfo can find spinner positions by value.
     */
    private ArrayAdapter<CharSequence> _birthAdapter;
    private ArrayAdapter<CharSequence> _weightAdapter;
    private BreedSpinnerAdapter _primaryAdapter;
    private BreedSpinnerAdapter _secondaryAdapter;
    private CountryAdapter _localeAdapter;

    // Data Variables.
    private Dog _dog;
    /**
     * These start empty and are replaced in onCreate by the lists from the arguments or the saved
     * state; the breed list backs both breed adapters.
     */
    private ArrayList<Breed> _breeds = new ArrayList<>();
    private ArrayList<MedicalCondition> _medicalConditions = new ArrayList<>();
    /**
     * The month from the birthday spinner is 1-based, and the day comes from the day field. Both
     * stay 0 until set, and the born-year label adjusts for an unreached birthday only when both
     * are nonzero.
     */
    private int _iMonthSelected;
    private int _iDaySelected;
    private String _monthSelected;
    /**
     * The country string from the location spinner, sent as the dog's country on save.
     */
    private String _localeSelected;
    /**
     * Not used for editing here; it is only passed on to the medical conditions and
     * EditDogFragment screens and saved with the instance state.
     */
    private int _relation_id = 0;
    private Breed _primaryBreedSelected;
    private Breed _secondaryBreedSelected;
    private String _weightTypeSelected;
    /**
     * When true, the zip field takes digits and dataIsValid requires exactly five of them.
     */
    private boolean isUSASelected = false;

    // Views.
    private TextView _tvMedicalConditions;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     */
    public static EditDogInfoFragment newInstance(Dog dog, ArrayList<Breed> breeds, ArrayList<MedicalCondition> medicalConditions, int relationID) {
        EditDogInfoFragment fragment = new EditDogInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_DOG, dog);
        // Stored under a literal key rather than one derived from FRAGMENT_TAG; onCreate and
        // onSaveInstanceState use the same literal.
        args.putInt("relation_id", relationID);
        args.putParcelableArrayList(ARGS_BREEDS, breeds);
        args.putParcelableArrayList(ARGS_MEDICAL_CONDITIONS, medicalConditions);
        fragment.setArguments(args);
        return fragment;
    }

    public EditDogInfoFragment() {
        // Required empty public constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
        setHasOptionsMenu(true);

        // A saved state takes priority over the arguments. After a save, the state holds the
        // locally edited dog, so those edits survive recreation.
        if (savedInstanceState == null) {
            _dog = getArguments().getParcelable(ARGS_DOG);
            _breeds = getArguments().getParcelableArrayList(ARGS_BREEDS);
            _medicalConditions = getArguments().getParcelableArrayList(ARGS_MEDICAL_CONDITIONS);
            _relation_id = getArguments().getInt("relation_id");
        } else {
            _dog = savedInstanceState.getParcelable(ARGS_DOG);
            _breeds = savedInstanceState.getParcelableArrayList(ARGS_BREEDS);
            _relation_id = savedInstanceState.getInt("relation_id");
            _medicalConditions = savedInstanceState.getParcelableArrayList(ARGS_MEDICAL_CONDITIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment.
        View v = inflater.inflate(R.layout.frag_edit_dog_info, container, false);

        // Order matters: the controls must exist before fonts and text are applied, and
        // fillWithDogInfo needs the adapters created in initializeControls to look up positions.
        initializeControls(v);
        setFonts();
        setData();
        fillWithDogInfo();

        // Overrides the default set in initializeControls using the stored country, accepting both
        // "USA" and "US". The location spinner listener sets the same input type and flag again
        // whenever it reports a selection.
        if (_dog.get_country().equals("USA") || _dog.get_country().equals("US")){
            _localeInput.setVisibility(View.VISIBLE);
            _localeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            isUSASelected = true;
        }else{
            _localeInput.setInputType(InputType.TYPE_CLASS_TEXT);
            isUSASelected = false;
        }

        return v;
    }

    // Init controls objects.
    private void initializeControls(View v) {
        _nameHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_name_header);
        _nameText = (EditText) v.findViewById(R.id.frag_edit_dog_info_name_input);
        _sexHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_sex_header);
        _sexSwitch = (CustomSwitch) v.findViewById(R.id.frag_edit_dog_info_sex_switch);
        _ageHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_age_header);
        _yearsOldText1 = (TextView) v.findViewById(R.id.frag_edit_dog_info_years_old_text1);
        _yearsOldText2 = (TextView) v.findViewById(R.id.frag_edit_dog_info_years_old_text2);
        _yearsOldText = (EditText) v.findViewById(R.id.frag_edit_dog_info_years_old_input);
        // Attached before fillWithDogInfo sets the age, so the initial value also updates the
        // born-year label.
        _yearsOldText.addTextChangedListener(yearsOldTextWatcher);

        // Birthday controls.
        _birthdayHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_birthday_header);
        _birthdaySpinner = (Spinner) v.findViewById(R.id.frag_edit_dog_info_birthday_spinner);
        // Month names come from a string array resource; spinner position p stands for month p +
        // 1.
        _birthAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.months_array, android.R.layout.simple_spinner_item);
        _birthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _birthdaySpinner.setAdapter(_birthAdapter);
        _birthdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                _monthSelected = (String) parent.getItemAtPosition(pos);
                // Stored 1-based to match birth dates and Calendar.MONTH + 1. Re-setting the age
                // text fires yearsOldTextWatcher, so the born-year label picks up the new month.
                _iMonthSelected = pos + 1;
                _yearsOldText.setText(_yearsOldText.getText());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        _birthDayInput = (EditText) v.findViewById(R.id.frag_edit_dog_info_birthday_day);
        _birthDayInput.addTextChangedListener(dayTextWatcher);

        // Weight controls.
        _weightHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_weight_header);
        _weightInput = (EditText) v.findViewById(R.id.frag_edit_dog_info_weight_input);
        _weightAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.weight_array, android.R.layout.simple_spinner_item);
        _weightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _weightSpinner = (Spinner) v.findViewById(R.id.frag_edit_dog_info_weight_spinner);
        _weightSpinner.setAdapter(_weightAdapter);
        _weightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Stored as the adapter's string, which is sent unchanged as the weight unit on
                // save.
                _weightTypeSelected = (String) parent.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sterile controls.
        _stateHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_state_header);
        _stateSwitch = (CustomSwitch) v.findViewById(R.id.frag_edit_dog_info_state_switch);

        // Location controls.
        _locationHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_location_header);
        _localeInput = (EditText) v.findViewById(R.id.frag_edit_dog_info_location_input);
        // Defaults to numeric zip handling; onCreateView and the spinner listener then set the
        // real mode.
        _localeInput.setVisibility(View.VISIBLE);
        isUSASelected = true;
        _localeSpinner = (Spinner) v.findViewById(R.id.frag_edit_dog_info_location_spinner);
        _localeAdapter = new CountryAdapter(getContext());
        _localeSpinner.setAdapter(_localeAdapter);
        _localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                _localeSelected = (String) parent.getItemAtPosition(pos);
                // Only the code "US" switches to numeric zip entry here. The field stays visible
                // in both branches; only its input type and the validation flag change.
                if (_localeSelected.equals("US")){
                    _localeInput.setVisibility(View.VISIBLE);
                    isUSASelected = true;
                    _localeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                }else{
                    isUSASelected = false;
                    _localeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Breeds controls.
        _primaryBreedHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_primary_breed_header);
        _primaryBreedSpinner = (Spinner) v.findViewById(R.id.frag_edit_dog_info_primary_breed_spinner);
        // Both breed adapters are built over the same _breeds list.
        _primaryAdapter = new BreedSpinnerAdapter(getActivity(), R.layout.spinner_breeds_dropdown_item, _breeds);
        _primaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _primaryBreedSpinner.setAdapter(_primaryAdapter);
        _primaryBreedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                _primaryBreedSelected = (Breed) parent.getItemAtPosition(pos);
                // A real breed enables the secondary choice. The "Select Breed" placeholder
                // disables it and moves it back to the first entry, so a secondary breed cannot
                // stay chosen without a primary one.
                if (!"Select Breed".equals(_primaryBreedSelected.get_name())){
                    _secondaryBreedSpinner.setEnabled(true);
                }else{
                    _secondaryBreedSpinner.setEnabled(false);
                    _secondaryBreedSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _secondaryBreedHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_secondary_breed_header);
        _secondaryBreedSpinner = (Spinner) v.findViewById(R.id.frag_edit_dog_info_secondary_spinner);
        _secondaryAdapter = new BreedSpinnerAdapter(getActivity(), R.layout.spinner_breeds_dropdown_item, _breeds);
        _secondaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _secondaryBreedSpinner.setAdapter(_secondaryAdapter);
        // Disabled until the primary spinner's listener reports a real breed.
        _secondaryBreedSpinner.setEnabled(false);
        _secondaryBreedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                _secondaryBreedSelected = (Breed) parent.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Medical Conditions controls.
        _medicalConditionsHeader = (TextView) v.findViewById(R.id.frag_edit_dog_info_mc_header);
        _tvMedicalConditions = (TextView) v.findViewById(R.id.frag_edit_dog_info_mc_tv);
        // The click is handled by this fragment's onClick.
        _tvMedicalConditions.setOnClickListener(this);
    }

    // Set Typeface to every control.
    private void setFonts() {
        // Headers get the bold face; inputs, labels and switches get the regular face.
        _nameHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _sexHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _ageHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _yearsOldText1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _yearsOldText2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _birthdayHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _birthDayInput.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _weightHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _weightInput.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _stateHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _locationHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _localeInput.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _primaryBreedHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _secondaryBreedHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _medicalConditionsHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _tvMedicalConditions.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _sexSwitch.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _stateSwitch.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    // Set data to the placeholders.
    private void setData() {
        // Both headers use format strings filled with the dog's name.
        _ageHeader.setText(String.format(getString(R.string.age_header), _dog.get_name()));
        _locationHeader.setText(String.format(getString(R.string.location_header), _dog.get_name()));
    }

    // Set the Dog's values.
    private void fillWithDogInfo() {
        _nameText.setText(_dog.get_name());
        // Checked means female. A stored gender may be "Female" or "F", while saveChanges writes
        // only "F" or "M".
        _sexSwitch.setChecked(_dog.get_gender().equals("Female") || _dog.get_gender().equals("F"));
        // Runs yearsOldTextWatcher at once. At that point the month and day fields may still be 0,
        // so the label can skip the birthday adjustment until the spinner and day field report
        // their values.
        _yearsOldText.setText(getYearsOld());
        _birthdaySpinner.setSelection(getBornMonthSpinnerPosition());
        _birthDayInput.setText(getBornDay());
        _weightInput.setText(String.valueOf(_dog.get_weight()));
        // Positions are found by looking up the stored unit, country and breeds in their adapters.
        _weightSpinner.setSelection(_weightAdapter.getPosition(_dog.get_weight_unit()));
        // The switch is inverted: checked means not neutered, matching the inversion in
        // saveChanges.
        _stateSwitch.setChecked(!_dog.is_neutered());
        _localeSpinner.setSelection(_localeAdapter.getPosition(_dog.get_country()));
        // The stored zip is converted with String.valueOf before display.
        _localeInput.setText(String.valueOf(_dog.get_zip()));
        _primaryBreedSpinner.setSelection(_primaryAdapter.getPosition(_dog.get_breed1()));
        _secondaryBreedSpinner.setSelection(_secondaryAdapter.getPosition(_dog.get_breed2()));
    }

    // Get the Dog age in years.
    private String getYearsOld() {
        // Get dog year of birth.
        int bornYear = Integer.valueOf(_dog.get_birth().split("-")[0]);

        // Get current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Get dog's age.
        int age = year - bornYear;
        // The birth string is read as year-month-day separated by "-". Example: birth "2015-09-20"
        // on 10 June 2024 gives 2024 - 2015 = 9; September 20 has not come yet, so the age is 8.
        if (birthdayNotReached(getBornMonthSpinnerPosition() + 1, Integer.valueOf(getBornDay()))) {
            age = age - 1;
        }
        return String.valueOf(age);
    }

    // Get the Dog's birthday month position in spinner.
    private int getBornMonthSpinnerPosition() {
        // Get dog month of birth.
        int bornMonth = Integer.valueOf(_dog.get_birth().split("-")[1]);

        // Converts the 1-based month in the birth string to a 0-based spinner index, so "09" gives
        // 8.
        return bornMonth - 1;
    }

    // Get the Dog's birthday day.
    private String getBornDay() {
        // Returned as text, keeping any leading zero such as "05"; getYearsOld parses it to an
        // int.
        return _dog.get_birth().split("-")[2];
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Relies on the menu already holding at least two items; this screen hides the first one
        // and shows the second.
        menu.getItem(0).setVisible(false);
        menu.getItem(1).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for unknown items so the framework can pass them on. Home goes back, and
        // done starts the save.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_done:
                saveChanges();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys onCreate reads back, including the dog as it stands after any local
        // edits.
        outState.putParcelable(ARGS_DOG, _dog);
        outState.putInt("relation_id", _relation_id);
        outState.putParcelableArrayList(ARGS_BREEDS, _breeds);
        outState.putParcelableArrayList(ARGS_MEDICAL_CONDITIONS, _medicalConditions);
    }

    // Saving the changes made.
    private void saveChanges() {
        // Nothing is changed or sent unless every check in dataIsValid passes.
        if (dataIsValid()) {

            // Get the dog's sex.
            String dogSex;
            if (_sexSwitch.isChecked()) {
                dogSex = "F";
            } else {
                dogSex = "M";
            }

            // Get the neutered value.
            boolean isNeutered;
            // Inverted switch: checked means the dog is not neutered.
            if (_stateSwitch.isChecked()) {
                isNeutered = false;
            } else {
                isNeutered = true;
            }

            // Fill the Dog's values.
            _dog.set_name(_nameText.getText().toString());
            // The birth date is rebuilt from the age, month and day fields rather than kept from
            // the stored value.
            _dog.set_birth(getBirthdayDate("-"));

            // Set the values for primary breed.
            int primaryBreedId = 0;
            // The placeholder breed clears that breed on the dog and sends id 0; a real breed
            // sends its id. This expects both breed spinners to have reported a selection, because
            // the selected-breed fields start null.
            if (!"Select Breed".equals(_primaryBreedSelected.get_name())) {
                _dog.set_breed1(_primaryBreedSelected);
                primaryBreedId = _dog.get_breed1().get_id();
            }else{
                _dog.set_breed1(null);
            }

            // Set the values for secondary breed.
            int secondaryBreedId = 0;
            if (!"Select Breed".equals(_secondaryBreedSelected.get_name())) {
                _dog.set_breed2(_secondaryBreedSelected);
                secondaryBreedId = _dog.get_breed2().get_id();
            }else{
                _dog.set_breed2(null);
            }

            // The dog is updated before the request is sent, so _dog holds the edits even if the
            // request later fails.
            _dog.set_gender(dogSex);
            _dog.set_neutered(isNeutered);
            _dog.set_weight(Float.valueOf(_weightInput.getText().toString()));
            _dog.set_weight_unit(_weightTypeSelected);
            _dog.set_country(_localeSelected);
            // After this, the request repeats the same values as separate arguments, using the
            // breed ids instead of objects and empty strings in two positions. The final 3 is the
            // request code matched in onTaskCompleted and onTaskError.
            _dog.set_zip(_localeInput.getText().toString());

            // Call the service to save the changes.
            Api.get(getActivity()).editDog(AppSharedPreferences.getAccessToken(getActivity()),
                    String.valueOf(_dog.get_id()),
                    _nameText.getText().toString(),
                    getBirthdayDate("-"),
                    primaryBreedId,
                    secondaryBreedId,
                    dogSex,
                    isNeutered,
                    Float.valueOf(_weightInput.getText().toString()),
                    _weightTypeSelected,
                    "",
                    _localeSelected,
                    _localeInput.getText().toString(),
                    "",
                    this,
                    3);
        }
    }

    // Validate Data.
    private boolean dataIsValid() {
        // Checks run in order and stop at the first failure, which shows its own toast; valid
        // becomes true only when all of them pass.
        boolean valid = false;

        // Validate Age.
        if (_yearsOldText.getText().toString().matches("")) {
            Toast.makeText(getActivity(), getString(R.string.empty_age_fields_wizard), Toast.LENGTH_SHORT).show();
        } else {
            // Validate Birthday.
            if (_birthDayInput.getText().toString().matches("")) {
                Toast.makeText(getActivity(), getString(R.string.empty_birthday_fields_wizard), Toast.LENGTH_SHORT).show();
            } else {
                // Validate birthday date.
                String birthdayDate = getBirthdayDate("-");
                // The date is built only once the age and day fields are non-empty. Non-lenient
                // parsing then rejects impossible dates such as "2020-2-31".
                if (!dateIsValid(birthdayDate, "yyyy-MM-dd")) {
                    Toast.makeText(getActivity(), getString(R.string.valid_date), Toast.LENGTH_SHORT).show();
                } else {
                    // Validate Weight.
                    if (_weightInput.getText().toString().matches("") || !isFloat(_weightInput.getText().toString())) {
                        Toast.makeText(getActivity(), getString(R.string.empty_weight_fields_wizard), Toast.LENGTH_SHORT).show();
                    } else {
                        // Validate zipcode.
                        String zipcode = _localeInput.getText().toString();
                        // The zip code is checked only in US mode, where it must be exactly five
                        // digits. The empty check comes first because isNumeric returns true for
                        // an empty string.
                        if (isUSASelected && (zipcode.matches("") || !isNumeric(zipcode)|| zipcode.length() != 5)){
                            Toast.makeText(getActivity(), getString(R.string.empty_zipcode_fields_wizard), Toast.LENGTH_SHORT).show();
                        } else {
                            valid = true;
                        }
                    }
                }
            }
        }

        return valid;
    }

    // Get the birthday complete date.
    private String getBirthdayDate(String divider) {
        // Get Birthday day.
        int day = Integer.valueOf(_birthDayInput.getText().toString());

        // Get the years old.
        int yearsOld = Integer.valueOf(_yearsOldText.getText().toString());

        // Get current year.
        int year = Calendar.getInstance().get(Calendar.YEAR);

        // Get dog's year of birth.
        year = year - yearsOld;
        // Example: on 10 June 2024 with age 3, month 9 and day 20, 2024 - 3 gives 2021. The
        // birthday is still ahead, so the year becomes 2020 and the result is "2020-9-20".
        if (birthdayNotReached(_iMonthSelected, day)) {
            year = year - 1;
        }

        // Month and day are not zero-padded.
        return String.valueOf(year) + divider +
                String.valueOf(_iMonthSelected) + divider +
                String.valueOf(day);
    }

    /* Check if date is valid. */
    private boolean dateIsValid(String inputDate, String format) {
        boolean valid = false;

        DateFormat formatter;
        formatter = new SimpleDateFormat(format);
        // Non-lenient mode makes out-of-range fields, such as month 13 or day 31 in April, fail
        // instead of rolling over into the next month.
        formatter.setLenient(false);
        try {
            formatter.parse(inputDate);
            // Reached only if parsing succeeded; a ParseException leaves valid false.
            valid = true;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return valid;
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        // Only request code 3, sent by saveChanges, is handled.
        switch (requestCode) {
            case 3: {
                // Response from Edit dog.
                ServiceResponse response = (ServiceResponse) result.get(0);
                // Success is recognised by a "dog" key in the JSON extras. Without it the screen
                // stays as it is and nothing is shown.
                if (((JSONObject) response.get_extras()).has("dog")) {
                    // Returns the activity with edited dog as result.
                    final Intent resultIntent = new Intent();
                    resultIntent.putExtra("EDITED_DOG", _dog);
                    // Hands the locally edited dog back to the hosting activity. The whole back
                    // stack is then popped, and EditDogFragment is shown with that dog, replacing
                    // this screen without a back stack entry.
                    getActivity().setResult(Activity.RESULT_OK, resultIntent);

                    // Go back to previous screen.
                    getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    // Load edit fragment.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.edit_dog_fragment_container,
                                    EditDogFragment.newInstance(_dog, _medicalConditions, "OWNER", _relation_id))
                            .commit();
                }
                break;
            }
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        switch (requestCode) {
            case 3:
                // Shows the server's message for a failed edit; other request codes are ignored.
                Toast.makeText(getActivity(), error.get_message(), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the medical conditions editor with a back stack entry, so going back returns
            // to this form.
            case R.id.frag_edit_dog_info_mc_tv:
                // Open Fragment to edit Medical Conditions.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.edit_dog_fragment_container,
                                EditDogMedicalConditionsFragment.newInstance(_dog, _medicalConditions, _relation_id))
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    // Listen to changes on the years old field.
    TextWatcher yearsOldTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Calculate the born year.
            if (!s.toString().matches("")) {
                // Validate years old field.
                if (s.toString().contains(".")) {
                    // Setting the text re-enters this watcher with the dots removed. This outer
                    // call then parses the field rather than s, so it also uses the cleaned value.
                    _yearsOldText.setText(s.toString().replace(".", ""));
                }

                // Get the born year.
                Calendar cal = Calendar.getInstance();
                // Months are compared 1-based, like _iMonthSelected.
                int currentMonth = cal.get(Calendar.MONTH) + 1;
                int currentDay = cal.get(Calendar.DAY_OF_MONTH);
                int value = Integer.parseInt(_yearsOldText.getText().toString().trim());
                int year = Calendar.getInstance().get(Calendar.YEAR);
                int bornYear = year - value;
                // Applies the same rule as birthdayNotReached, but with the tracked month and day,
                // and is skipped while either is 0. Example: age 3 in 2024, month 9, day 20, today
                // 10 June: 2021 becomes 2020, shown as "Born: 2020".
                if (_iDaySelected != 0 && _iMonthSelected != 0) {
                    if (_iMonthSelected > currentMonth) {
                        bornYear = bornYear - 1;
                    } else if ((_iMonthSelected == currentMonth) && (_iDaySelected > currentDay)) {
                        bornYear = bornYear - 1;
                    }
                }

                _yearsOldText2.setText("Born: " + String.valueOf(bornYear));
            } else {
                // An empty age field shows a dash instead of a year.
                _yearsOldText2.setText("Born: --");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Listen to day of birthday changes.
    TextWatcher dayTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().contains(".")) {
                // Re-setting the text triggers this watcher again with the cleaned value, and that
                // second call then updates the day.
                _birthDayInput.setText(s.toString().replace(".", ""));
            } else {
                if (!s.toString().trim().equals("")) {
                    // A blank field leaves the previous day in place. Re-setting the age text
                    // refreshes the born-year label with the new day.
                    _iDaySelected = Integer.parseInt(s.toString());
                    _yearsOldText.setText(_yearsOldText.getText());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Check if the birthday of the given month and day has not yet come this year
    private boolean birthdayNotReached(int month, int day) {
        Calendar cal = Calendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH) + 1;
        // True only when today falls before the given 1-based month and day; on the birthday
        // itself it is false. Example: month 6, day 15 checked on 10 June gives true.
        return month > currentMonth || (month == currentMonth && day > cal.get(Calendar.DAY_OF_MONTH));
    }

    // Check if a string value is a decimal number or not
    private boolean isFloat(String value) {
        try {
            // Any string Float.valueOf accepts counts, such as "12.5"; saveChanges parses the
            // weight the same way.
            Float.valueOf(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Check if a string value is numeric or not
    private boolean isNumeric(String value){
        for (char c : value.toCharArray()){
            // Returns true for an empty string, since the loop never runs.
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

}
