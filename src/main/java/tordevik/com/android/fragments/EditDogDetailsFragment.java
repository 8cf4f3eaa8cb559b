/*
 * Shows and edits a dog's general details (gender, birthday, weight with unit, neutered state,
 * country and zip code) for a Dog and a status string passed in the arguments. onCreate loads the
 * dog, taking it from saved state on re-creation. onCreateView binds the widgets, enables them
 * only for OWNER or VET status, and copies the dog's values into them. Birthday and country are
 * chosen through dialogs that write back into the views and into _localeSelected. getDogDetails
 * reads the widgets back into that same Dog instance and returns it to the caller.
 */
package tordevik.com.android.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.CountryAdapter;
import tordevik.com.android.components.CustomSwitch;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

public class EditDogDetailsFragment extends Fragment implements View.OnClickListener
{


private static final int REQUEST_CODE_GALLERY_OPTION = 1;
private static final int REQUEST_IMAGE_CAPTURE = 0;
/**
 * Built from EditDogFragment's class name, so both ARGS keys below carry that prefix rather than
 * this class's name.
 */
public static final String FRAGMENT_TAG = EditDogFragment.class.getName();

public static final String ARGS_EDIT_DOG = FRAGMENT_TAG.concat("ARGS_EDIT_DOG");
public static final String ARGS_EDIT_MEDICAL_CONDITIONS = FRAGMENT_TAG.concat("ARGS_EDIT_MEDICAL_CONDITIONS");

private TextView _tvGender;
private TextView _tvBirthday;
private TextView _tvWeight;
private TextView _tvNeutered;
private TextView _tvZipcode;
private TextView _tvLocation;

private CustomSwitch gender_switch;
private CustomSwitch weight_switch;
private CustomSwitch neuter_switch;
private TextView _etBirthday;
private EditText _etWeight;
private String _currentPhotoPath;
/**
 * Holds the country code, while _tvCountry shows the display name; it is set in fillWithDogData
 * and by the country dialog's Done button, and read by getDogDetails.
 */
private String _localeSelected;
private TextView _tvCountry;
private EditText _etZipCode;
private boolean isUSASelected;
private Dog _selectedDog;
private String _status;
private CountryAdapter _localeAdapter;

/**
 * The status goes under the plain key "status" and the dog under ARGS_EDIT_DOG; onCreate reads
 * both keys back.
 */
public static EditDogDetailsFragment newInstance(Dog dog, String status)
{
    EditDogDetailsFragment fragment = new EditDogDetailsFragment();

    Bundle args = new Bundle();

    args.putString("status", status);
    args.putParcelable(ARGS_EDIT_DOG, dog);
    fragment.setArguments(args);
    return fragment;
}

@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    // On re-creation the dog comes from onSaveInstanceState, while the status is always read from
    // the arguments, which the framework keeps with the fragment.
    if (savedInstanceState == null)
    {
        _selectedDog = getArguments().getParcelable(ARGS_EDIT_DOG);
        _status = getArguments().getString("status");
    } else
    {
        _selectedDog = savedInstanceState.getParcelable(ARGS_EDIT_DOG);
        _status = getArguments().getString("status");
    }
    setHasOptionsMenu(true);

    Utils.trackScreen(getActivity().getApplication(), "Dog Edit General");
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
    View v = inflater.inflate(R.layout.frag_edit_dog_details, container, false);

    // The order matters: initalizeControls assigns the view fields that setFonts and
    // fillWithDogData use, and it reads _status, so onCreate must already have run.
    initalizeControls(v);
    setFonts();
    fillWithDogData();

    return v;
}

private void initalizeControls(View v)
{


    _tvGender = (TextView) v.findViewById(R.id.gender_tv);
    _tvBirthday = (TextView) v.findViewById(R.id.birthday_tv);
    _tvWeight = (TextView) v.findViewById(R.id.weight_tv);
    _tvNeutered = (TextView) v.findViewById(R.id.neutered_tv);
    _tvLocation = (TextView) v.findViewById(R.id.location_tv);
    _tvZipcode = (TextView) v.findViewById(R.id.zip_tv);

    gender_switch = (CustomSwitch) v.findViewById(R.id.gender_switch);
    weight_switch = (CustomSwitch) v.findViewById(R.id.weight_switch);
    neuter_switch = (CustomSwitch) v.findViewById(R.id.neutered_switch);


    _etBirthday = (TextView) v.findViewById(R.id.birthday_et);
    _etWeight = (EditText) v.findViewById(R.id.weight_et);
    _tvCountry = (TextView) v.findViewById(R.id.country_tv);
    _etZipCode = (EditText) v.findViewById(R.id.zip_et);

    _etWeight.setInputType(InputType.TYPE_CLASS_NUMBER);


    _localeAdapter = new CountryAdapter(getContext());

    _etBirthday.setEnabled(true);
    _etBirthday.setOnClickListener(this);
    _tvCountry.setOnClickListener(this);

    // Any status other than OWNER or VET, compared case-insensitively, makes every input
    // read-only; a null status would throw here.
    if (!_status.equalsIgnoreCase("OWNER") && !_status.equalsIgnoreCase("VET"))
    {
        gender_switch.setEnable(false);
        weight_switch.setEnable(false);
        neuter_switch.setEnable(false);
        _etZipCode.setEnabled(false);
        _etBirthday.setEnabled(false);
        _etWeight.setEnabled(false);
        _tvCountry.setEnabled(false);

    } else
    {
        gender_switch.setEnable(true);
        _etZipCode.setEnabled(true);
        _etBirthday.setEnabled(true);
        _etWeight.setEnabled(true);
        weight_switch.setEnable(true);
        neuter_switch.setEnable(true);
        _tvCountry.setEnabled(true);

    }

}


private void setFonts()
{
    _tvGender.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    _tvBirthday.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    _tvWeight.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    _tvNeutered.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    _tvLocation.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

    _tvCountry.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    _tvZipcode.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

}


private void fillWithDogData()
{


    String gender = _selectedDog.get_gender();
    // A checked gender switch means female. "F" and "Female" check it, and any other value,
    // including "M" and "Male", leaves it unchecked; getDogDetails writes back only "M" or "F", so
    // "Female" is saved as "F".
    if (gender.equals("F") || gender.equals("Female"))
    {
        gender_switch.setChecked(true);
    } else
    {
        if (gender.equals("M") || gender.equals("Male"))
        {
            gender_switch.setChecked(false);
        } else
        {
            gender_switch.setChecked(false);
        }

    }

    _etBirthday.setText(_selectedDog.get_birth());
    // The trailing space is harmless because Float.parseFloat trims whitespace, so "12.5 " still
    // parses as 12.5 in getDogDetails.
    _etWeight.setText(String.valueOf(_selectedDog.get_weight()).concat(" "));


    // A checked weight switch means lbs. The switch is only set when the unit is "lbs" in any
    // case; otherwise it keeps its layout default.
    if (_selectedDog.get_weight_unit().equalsIgnoreCase("lbs"))
    {
       
        weight_switch.setChecked(true);
       


    }
    // The neuter switch works in reverse: checked means not neutered. getDogDetails applies the
    // same reversal, so the loaded and saved values stay consistent.
    if(_selectedDog.is_neutered()==true)
    {
        neuter_switch.setChecked(false);
    }
    else
    {
        neuter_switch.setChecked(true);
    }
    // A Locale with an empty language and the stored country code only serves to get the country's
    // name in the device language, e.g. "US" gives "United States" on an English device.
    Locale locale = new Locale("", _selectedDog.get_country());
    String country = locale.getDisplayCountry();
    _localeSelected = _selectedDog.get_country();
    _etZipCode.setText("" + _selectedDog.get_zip());
    _tvCountry.setText(country);

}

@Override
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);

    // Only the Dog object is saved, and it changes only when getDogDetails runs, so widget edits
    // not yet read back are not part of this state.
    outState.putParcelable(ARGS_EDIT_DOG, _selectedDog);
}

@Override
public void onClick(View v)
{
    switch (v.getId())
    {

        case R.id.birthday_et:
            showDateDialog();
            break;
        case R.id.country_tv:
            showCountryDialog();
            break;
    }
}

/**
 * Mutates and returns the same Dog the fragment holds, so the caller and the fragment share one
 * object.
 */
public Dog getDogDetails()
{

    _selectedDog.set_birth(_etBirthday.getText().toString());

    if (neuter_switch.isChecked() == false)
        _selectedDog.set_neutered(true);
    else
        _selectedDog.set_neutered(false);

    try
    {
        _selectedDog.set_weight(Float.parseFloat(_etWeight.getText().toString()));
    } catch (NumberFormatException e)
    {
        // keep the previous weight when the field is empty or not a number
    }

    // Clamping applies to whichever weight is current, parsed or previous: for example 150 in kg
    // becomes 108, and 300 in lbs becomes 240.
    if (weight_switch.isChecked() == false)
    {
        _selectedDog.set_weight_unit("kg");
        if (_selectedDog.get_weight() > 108)
            _selectedDog.set_weight(108); //korekcja w razie pomylki czy przekroczenia wagi
    } else
    {
        _selectedDog.set_weight_unit("lbs");
        if (_selectedDog.get_weight() > 240)
            _selectedDog.set_weight(240);
    }


    if (gender_switch.isChecked() == false)
    {
        _selectedDog.set_gender("M");
    } else
    {
        _selectedDog.set_gender("F");
    }


    // Unless the country dialog confirmed a new choice, this writes back the dog's original code.
    _selectedDog.set_country(_localeSelected);
    _selectedDog.set_zip(_etZipCode.getText().toString());

    return _selectedDog;
}

/**
 * Expects the birthday text as dash-separated year-month-day numbers, e.g. "2015-3-7" opens on
 * year 2015, month index 2 (DatePicker months are zero-based), day 7. Text without three numeric
 * parts makes parseInt or the array index throw.
 */
public void showDateDialog()
{


    String bday = _etBirthday.getText().toString();
    String[] bdaySplits = bday.split("-");

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {

            // Adds one to the zero-based month and does no zero-padding, so picking 7 March 2015
            // writes "2015-3-7", which this method can parse again.
            _etBirthday.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
        }
    };
    Calendar c = Calendar.getInstance();

    DatePickerDialog dpDialog = new DatePickerDialog(
            getActivity(), listener, Integer.parseInt(bdaySplits[0]), Integer.parseInt(bdaySplits[1]) - 1, Integer.parseInt(bdaySplits[2]));
    dpDialog.show();
}

private void showCountryDialog()
{

    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

    dialog.setContentView(R.layout.country_spinner_dlg);

    ImageView close_iv = (ImageView) dialog.findViewById(R.id.close_iv);
    TextView done_tv = (TextView) dialog.findViewById(R.id.done);
    EditText searchBox = (EditText) dialog.findViewById(R.id.search_box);

    searchBox.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
    done_tv.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
    ListView lv = (ListView) dialog.findViewById(R.id.lv);

    lv.setDivider(null);
    // A new adapter is created each time the dialog opens; the row tapped in the list is held in
    // it and read back by Done.
    final CountryAdapter adapter1 = new CountryAdapter(getContext());
    lv.setAdapter(adapter1);
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {

            // Tapping only marks the row in the adapter; nothing is committed to the fragment
            // until Done is pressed.
            adapter1.setSelected(position);

        }
    });

    close_iv.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            dialog.dismiss();
        }
    });

    done_tv.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            final CountryAdapter.Country country = adapter1.getSelectedCountry();

            // With no country selected, a toast is shown and the dialog stays open.
            if (country == null)
                Toast.makeText(getContext(), "Please select a country to move forward", Toast.LENGTH_SHORT).show();
            else
            {
                _localeSelected = country.countryCode;
                // For "US" the zip views are made visible and the field takes digits only. Other
                // countries switch to text input but leave visibility unchanged.
                if (_localeSelected.equals("US"))
                {
                    _etZipCode.setVisibility(View.VISIBLE);
                    _tvZipcode.setVisibility(View.VISIBLE);
                    isUSASelected = true;
                    _etZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else
                {
                    isUSASelected = false;
                    _etZipCode.setInputType(InputType.TYPE_CLASS_TEXT);
                }


                _tvCountry.setText(country.countryName);
                dialog.dismiss();
            }
        }
    });

    searchBox.addTextChangedListener(new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Each change re-filters the list with the whole current search text, not just the
            // typed characters.
            adapter1.filter(s);


        }

        @Override
        public void afterTextChanged(Editable s)
        {


        }
    });


    // Being cancelable lets back dismiss the dialog without touching _localeSelected.
    dialog.setCancelable(true);
    dialog.setTitle("Select a Country");
    dialog.show();
}


}
