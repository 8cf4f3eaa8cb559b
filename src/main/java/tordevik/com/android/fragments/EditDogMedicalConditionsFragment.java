/*
 * Lets the user tick a dog's medical conditions from a list supplied in the arguments and sends
 * the chosen ids to the server. The dog's stored comma-separated id string decides which entries
 * start ticked, and the list adapter keeps the tick state. saveChanges runs from the Done menu
 * item: it joins the ticked ids, stores them on the dog and calls Api.editDog with request code 3.
 * onTaskCompleted then navigates back, and onTaskError shows the server message.
 * getMedicalConditions does the same join and store without the network call.
 */
package tordevik.com.android.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.MedicalConditionsListAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.MedicalCondition;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EditDogMedicalConditionsFragment extends Fragment implements AsyncTaskCompleteListener
{


/**
 * Tag
 */
public static final String FRAGMENT_TAG = EditDogMedicalConditionsFragment.class.getName();

/**
 * Args
 */
private static final String ARGS_DOG = FRAGMENT_TAG.concat("ARGS_DOG");
private static final String ARGS_MEDICAL_CONDITIONS = FRAGMENT_TAG.concat("ARGS_MEDICAL_CONDITIONS");

/**
 * Parameters
 */
private Dog _dog;
/**
 * Replaced in onCreate by the list from the arguments or from saved state.
 */
private ArrayList<MedicalCondition> _medicalConditions = new ArrayList<>();

/**
 * Value
 */
private int _relation_id=0;

/**
 * Rebuilt from scratch on every call to saveChanges or getMedicalConditions.
 */
private ArrayList<MedicalCondition> _selectedMedicalConditions;

/**
 * Controls
 */
private TextView _header;
private ListView _medicalConditionsList;

/**
 * Adapters
 */
private MedicalConditionsListAdapter _medicalConditionsListAdapter;

/**
 * Creates a new instance of the fragment
 *
 * @param dog                Dog
 * @param medicalconditons   MedicalConditions list
 *
 * @return EditDogMedicalConditionsFragment instance
 */
public static EditDogMedicalConditionsFragment newInstance(Dog dog, ArrayList<MedicalCondition> medicalconditons,int relation_id)
{
    EditDogMedicalConditionsFragment fragment = new EditDogMedicalConditionsFragment();

    Bundle args = new Bundle();
    args.putParcelable(ARGS_DOG, dog);
    // Stored under the plain key "relation_id", not an ARGS_ constant.
    args.putInt("relation_id",relation_id);
    args.putParcelableArrayList(ARGS_MEDICAL_CONDITIONS, medicalconditons);
    fragment.setArguments(args);

    return fragment;
}

@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);

    // On re-creation the dog and the full condition list come from the state written in
    // onSaveInstanceState.
    if (savedInstanceState == null)
    {
        _dog = getArguments().getParcelable(ARGS_DOG);
        _relation_id=getArguments().getInt("relation_id");
        _medicalConditions = getArguments().getParcelableArrayList(ARGS_MEDICAL_CONDITIONS);
    }
    else
    {
        _dog = savedInstanceState.getParcelable(ARGS_DOG);
        _relation_id=savedInstanceState.getInt("relation_id");
        _medicalConditions = savedInstanceState.getParcelableArrayList(ARGS_MEDICAL_CONDITIONS);
    }

    Utils.trackScreen(getActivity().getApplication(), "Dog Edit Medical Conditions");
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
    View v = inflater.inflate(R.layout.frag_edit_dog_medical_conditions, container, false);

    initializeControls(v);
    setFonts();
    setData();

    return v;
}

/**
 * Initialize controls
 */
private void initializeControls(View v)
{

    _header = (TextView)v.findViewById(R.id.wizard_medical_conditions_header);

    // The adapter is created only once per fragment instance. When the view is rebuilt, for
    // example on return from the back stack, it is reused and the user's ticks are kept.
    if (_medicalConditionsListAdapter == null)
    {



        ArrayList<MedicalCondition> medicalConditions = new ArrayList<MedicalCondition>();

        // Example: "1,4,7" splits into "1", "4" and "7", and a condition with id 4 matches through
        // String.valueOf. Matching is exact string equality, so "1, 4" with a space would not tick
        // id 4, and an empty string ticks nothing.
        List<String> lMedicalConditions = Arrays.asList(_dog.get_medical_conditions().split(","));


        for (MedicalCondition mc : _medicalConditions)
        {
            if (lMedicalConditions.contains(String.valueOf(mc.get_id())))
            {
                medicalConditions.add(mc);
            }
        }


        // The adapter receives the full list plus the subset to start ticked.
        _medicalConditionsListAdapter = new MedicalConditionsListAdapter(_medicalConditions,medicalConditions);
    }

    _medicalConditionsList = (ListView)v.findViewById(R.id.wizard_medical_conditions_list );
    _medicalConditionsList.setAdapter(_medicalConditionsListAdapter);

}

/**
 * Sets the fonts
 */
private void setFonts()
{
    _header.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
}

/**
 * Sets the data
 */
private void setData()
{
    // The header string resource has a format placeholder, filled with the dog's name.
    _header.setText(String.format(getString(R.string.medical_conditions_header), _dog.get_name()));
}

@Override
public void onSaveInstanceState(Bundle outState)
{
    super.onSaveInstanceState(outState);

    outState.putParcelable(ARGS_DOG, _dog);
    outState.putParcelableArrayList(ARGS_MEDICAL_CONDITIONS, _medicalConditions);
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
{
    super.onCreateOptionsMenu(menu, inflater);

    // This inflates no menu, so the menu must already hold at least two items; the first is hidden
    // and the second shown.
    menu.getItem(0).setVisible(false);
    menu.getItem(1).setVisible(true);
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
    boolean handled = true;

    switch (item.getItemId())
    {
        case android.R.id.home:
            //Go back event
            getActivity().onBackPressed();
            break;
        case R.id.action_done:
            //Close wizard and save changes
            saveChanges();
            break;
        default:
            handled = false;
    }

    return handled;
}

/**
 * Saves the information of the dog
 */
private void saveChanges()
{
    //Get selected medical conditions
    HashMap<MedicalCondition,Boolean> selectedMedicalConditionsHM = _medicalConditionsListAdapter.get_selectedMedicalConditions();

    _selectedMedicalConditions = new ArrayList<MedicalCondition>();

    // The ids follow HashMap iteration order, not the list's display order.
    for(Map.Entry<MedicalCondition,Boolean> entry : selectedMedicalConditionsHM.entrySet())
    {
        //Add to selected if is true
        if (entry.getValue())
            _selectedMedicalConditions.add(entry.getKey());
    }

    //Get medical conditions array separated by comma (example: "1,2,5")
    String medicalConditions = "";

    // Example: ids 1, 2 and 5 build ",1,2,5", and removing the first character gives "1,2,5". With
    // nothing ticked the empty string is still stored on the dog and sent.
    if (!_selectedMedicalConditions.isEmpty())
    {
        for (MedicalCondition mc : _selectedMedicalConditions)
        {
            //Get medical conditions separated by comma
            medicalConditions += "," + String.valueOf(mc.get_id());
        }

        //Remove the first comma
        medicalConditions = medicalConditions.substring(1);
    }

    //Set medical conditions values
    _dog.set_medical_conditions(medicalConditions);

    //Save dog
    Api.get(getActivity()).editDog(AppSharedPreferences.getAccessToken(getActivity()), String.valueOf(_dog.get_id()), medicalConditions, this, 3);
}


/**
 * Sets the selected medical conditions on the dog and returns them as comma separated ids
 */
public String getMedicalConditions()
{
    //Get selected medical conditions
    HashMap<MedicalCondition,Boolean> selectedMedicalConditionsHM = _medicalConditionsListAdapter.get_selectedMedicalConditions();

    // Same selection join as saveChanges, but without the API call, so the dog is only updated
    // locally.
    _selectedMedicalConditions = new ArrayList<MedicalCondition>();

    for(Map.Entry<MedicalCondition,Boolean> entry : selectedMedicalConditionsHM.entrySet())
    {
        //Add to selected if is true
        if (entry.getValue())
            _selectedMedicalConditions.add(entry.getKey());
    }

    //Get medical conditions array separated by comma (example: "1,2,5")
    String medicalConditions = "";

    if (!_selectedMedicalConditions.isEmpty())
    {
        for (MedicalCondition mc : _selectedMedicalConditions)
        {
            //Get medical conditions separated by comma
            medicalConditions += "," + String.valueOf(mc.get_id());
        }

        //Remove the first comma
        medicalConditions = medicalConditions.substring(1);
    }

    //Set medical conditions values
    _dog.set_medical_conditions(medicalConditions);
    // Returns the same string just stored on the dog.
    return medicalConditions;
}


@Override
public void onTaskCompleted(int requestCode, List result)
{
    switch (requestCode)
    {
        // Code 3 matches the request code that saveChanges passes to editDog.
        case 3:
            //Edit dog response handling
            ServiceResponse response = (ServiceResponse)result.get(0);
            JSONObject object = (JSONObject)response.get_extras();

            //Go back to edit dog general
            getActivity().onBackPressed();
            break;
    }
}

@Override
public void onTaskError(int requestCode, ServiceResponse error)
{
    switch (requestCode)
    {
        // The fragment stays open after the error toast, so the user can press Done again.
        case 3:
            //Edit dog error handling
            Toast.makeText(getActivity(), error.get_message(), Toast.LENGTH_SHORT).show();
            break;
    }
}
}
