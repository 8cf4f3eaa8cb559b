/*
 * Shows one dog's profile, read-only, from the Dog and the list of medical conditions passed in
 * its arguments. onCreate also asks the server for the breed list. onTaskCompleted stores that
 * list in _breeds, and the edit action only opens the editor once it is there. The same four
 * bundle keys are written by newInstance and by onSaveInstanceState, so onCreate can read either
 * bundle the same way after the fragment is recreated.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.models.Breed;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.MedicalCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dog's profile as EditDogActivity shows it: photo, name, sex, birthday, weight, neutered,
 * breeds, location and medical conditions. An owner opens EditDogInfoFragment from the edit action
 * (menu item 0 of menu_edit_dog; item 1, done, belongs to the editors), which brings this screen
 * back once the dog is saved.
 */
public class EditDogFragment extends Fragment implements AsyncTaskCompleteListener {

    public static final String FRAGMENT_TAG = EditDogFragment.class.getName();

    /**
     * Both keys are prefixed with the class name so they cannot collide with other entries in a
     * shared bundle. The status and relation entries use plain keys instead.
     */
    private static final String ARGS_EDIT_DOG = FRAGMENT_TAG.concat("ARGS_EDIT_DOG");
    private static final String ARGS_EDIT_MEDICAL_CONDITIONS = FRAGMENT_TAG.concat("ARGS_EDIT_MEDICAL_CONDITIONS");

    private Dog _dog;
    private ArrayList<MedicalCondition> _medicalConditions;
    private ArrayList<Breed> _breeds;
    /**
     * Compared without case to "OWNER" to decide whether the edit action is offered.
     */
    private String _status;
    /**
     * Not used on this screen itself; it is only forwarded to EditDogInfoFragment.
     */
    private int _relationId;

    public static EditDogFragment newInstance(Dog dog, ArrayList<MedicalCondition> medicalConditions, String status, int relationId) {
        EditDogFragment fragment = new EditDogFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_EDIT_DOG, dog);
        args.putParcelableArrayList(ARGS_EDIT_MEDICAL_CONDITIONS, medicalConditions);
        args.putString("status", status);
        args.putInt("relation_id", relationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // On recreation the saved state wins over the original arguments. Both hold the same keys,
        // so the four reads below work either way.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        _dog = args.getParcelable(ARGS_EDIT_DOG);
        _medicalConditions = args.getParcelableArrayList(ARGS_EDIT_MEDICAL_CONDITIONS);
        _status = args.getString("status");
        _relationId = args.getInt("relation_id");

        // Runs on every create. Request code 32 is the one onTaskCompleted matches to recognise
        // the breed response.
        Api.get(getActivity()).getBreeds(AppSharedPreferences.getAccessToken(getActivity()), this, 32);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_edit_dog, container, false);

        ImageDownloader.getInstance().displayImage(AppSharedPreferences.getAccessToken(getActivity()),
                _dog.get_id() + "", (ImageView) v.findViewById(R.id.edit_dog_iv), R.drawable.bg_dog);
        ((TextView) v.findViewById(R.id.edit_dog_name_tv)).setText(_dog.get_name());
        ((TextView) v.findViewById(R.id.edit_dog_sex_tv)).setText(
                _dog.get_gender().equals("F") || _dog.get_gender().equals("Female") ? R.string.dog_info_female : R.string.dog_info_male);
        ((TextView) v.findViewById(R.id.edit_dog_birthday_tv)).setText(_dog.get_birth());
        ((TextView) v.findViewById(R.id.edit_dog_weight_tv)).setText(_dog.get_weight() + " " + _dog.get_weight_unit());
        ((TextView) v.findViewById(R.id.edit_dog_neutered_tv)).setText(_dog.is_neutered() ? R.string.yes : R.string.no);
        ((TextView) v.findViewById(R.id.edit_dog_breeds_tv)).setText(getBreedsText());
        ((TextView) v.findViewById(R.id.edit_dog_location_tv)).setText(_dog.get_country() + " " + _dog.get_zip());
        ((TextView) v.findViewById(R.id.edit_dog_medical_conditions_tv)).setText(getMedicalConditionsText());
        return v;
    }

    private String getBreedsText() {
        // With no first breed the text starts empty. A second breed is appended after " / ", for
        // example "Labrador / Poodle".
        String breeds = _dog.get_breed1() == null ? "" : _dog.get_breed1().get_name();
        if (_dog.get_breed2() != null) {
            breeds += " / " + _dog.get_breed2().get_name();
        }
        return breeds;
    }

    // The dog holds its medical conditions as ids separated by commas (example: "1,2,5").
    private String getMedicalConditionsText() {
        // Ids are matched as exact strings against each condition's id, so "1,2,5" matches id 2,
        // while "1, 2" would hold " 2" and would not.
        List<String> ids = Arrays.asList(_dog.get_medical_conditions().split(","));
        String names = "";
        // Names follow the order of _medicalConditions, not the id string. For ids "5,1" with
        // conditions 1 Asthma and 5 Allergy, names becomes ", Asthma, Allergy".
        for (MedicalCondition mc : _medicalConditions) {
            if (ids.contains(String.valueOf(mc.get_id()))) {
                names += ", " + mc.get_name();
            }
        }
        // substring(2) drops the leading ", ", giving "Asthma, Allergy". When nothing matches, the
        // "no" string is shown instead.
        return names.isEmpty() ? getString(R.string.no) : names.substring(2);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Items are addressed by position, so the order of the menu resource matters. Item 0 is
        // edit and shows only for owners. Item 1 is done and stays hidden on this read-only
        // screen.
        menu.getItem(0).setVisible(_status.equalsIgnoreCase("OWNER"));
        menu.getItem(1).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_edit:
                // Until the breed response has arrived the tap is consumed but nothing opens.
                // addToBackStack lets Back return to this profile.
                if (_breeds != null) {
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.edit_dog_fragment_container,
                                    EditDogInfoFragment.newInstance(_dog, _breeds, _medicalConditions, _relationId))
                            .addToBackStack(null)
                            .commit();
                }
                return true;
        }
        // Returning false passes unhandled items on to the activity.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys mirror newInstance so the restore in onCreate finds them.
        outState.putParcelable(ARGS_EDIT_DOG, _dog);
        outState.putParcelableArrayList(ARGS_EDIT_MEDICAL_CONDITIONS, _medicalConditions);
        outState.putString("status", _status);
        outState.putInt("relation_id", _relationId);
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 32:
                // The response extras are a JSONObject whose "breeds" array Gson turns into Breed
                // objects.
                ServiceResponse service = (ServiceResponse) result.get(0);
                JSONObject resultJSON = (JSONObject) service.get_extras();
                try {
                    JSONArray breeds_obj = resultJSON.getJSONArray("breeds");
                    _breeds = new Gson().fromJson(breeds_obj.toString(), new TypeToken<ArrayList<Breed>>(){}.getType());
                    // The editor's list begins with the placeholder id 0 "Select Breed", ahead of
                    // the server's breeds.
                    _breeds.add(0, new Breed(0, "Select Breed", ""));
                } catch (JSONException e) {
                    // A missing "breeds" array leaves _breeds as it was (null the first time), so
                    // the edit action stays inactive.
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
    }
}
