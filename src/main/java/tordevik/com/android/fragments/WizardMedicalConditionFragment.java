/*
 * Lets the user tick a dog's medical conditions from a list passed in the arguments. On Next, it
 * stores the ticked conditions in the WizardDog as a comma-separated string of ids and asks the
 * hosting activity to advance. The adapter holds the tick state, and this fragment reads it only
 * when Next is chosen. Nothing is validated, so the user can advance with no ticks and an empty
 * string is stored.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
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

import tordevik.com.android.R;
import tordevik.com.android.adapters.MedicalConditionsListAdapter;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.interfaces.OnWizardNextClickListener;
import tordevik.com.android.models.MedicalCondition;
import tordevik.com.android.models.WizardDog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WizardMedicalConditionFragment extends Fragment {
    public static final String FRAGMENT_TAG = WizardMedicalConditionFragment.class.getName();
    private static final String ARGS_WIZARD_DOG = FRAGMENT_TAG.concat("ARGS_WIZARD_DOG");
    private static final String ARGS_MEDICAL_CONDITIONS = FRAGMENT_TAG.concat("ARGS_MEDICAL_CONDITIONS");

    private ListView _medicalConditionsList;
    private TextView _header;

    private MedicalConditionsListAdapter _medicalConditionsListAdapter;
    /**
     * Starts empty and is replaced by the argument list in onCreate whenever arguments exist.
     */
    private List<MedicalCondition> _medicalConditions = new ArrayList<>();

    private WizardDog _wizardDog;

    private OnWizardNextClickListener _mCallback;

    /**
     * The dog and the condition list both travel in the argument bundle, so they are restored
     * along with the fragment.
     */
    public static WizardMedicalConditionFragment newInstance(WizardDog wizardDog, ArrayList<MedicalCondition> medicalConditions) {
        WizardMedicalConditionFragment fragment = new WizardMedicalConditionFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_WIZARD_DOG, wizardDog);
        args.putParcelableArrayList(ARGS_MEDICAL_CONDITIONS, medicalConditions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            _wizardDog = getArguments().getParcelable(ARGS_WIZARD_DOG);
            _medicalConditions = getArguments().getParcelableArrayList(ARGS_MEDICAL_CONDITIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_wizard_medical_condition, container, false);
        initializeControls(v);
        setFonts();
        setData();
        return v;
    }

    private void initializeControls(View v) {
        _header = (TextView) v.findViewById(R.id.wizard_medical_conditions_header);

        // The adapter is created only once per fragment instance, so ticks made earlier survive
        // when the view is rebuilt.
        if (_medicalConditionsListAdapter == null)
            _medicalConditionsListAdapter = new MedicalConditionsListAdapter(_medicalConditions);

        _medicalConditionsList = (ListView) v.findViewById(R.id.wizard_medical_conditions_list);
        _medicalConditionsList.setAdapter(_medicalConditionsListAdapter);
    }

    private void setFonts() {
        // Applies typeface 0 from AppFonts to the header.
        _header.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    private void setData() {
        // The header string resource is a format that takes the dog's name.
        _header.setText(String.format(getString(R.string.medical_conditions_header), _wizardDog.get_name()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_next:
                // The adapter's map pairs each condition with a Boolean, and only entries mapped
                // to true are collected.
                HashMap<MedicalCondition, Boolean> selectedMedicalConditionsHM = _medicalConditionsListAdapter.get_selectedMedicalConditions();

                // Comma-separated ids of the checked conditions
                String medicalConditions = "";
                // Ids are added in HashMap iteration order, not in list order. Example: ticked ids
                // 3 and 7 build ",3,7", and dropping the leading comma gives "3,7"; with nothing
                // ticked the string stays "".
                for (Map.Entry<MedicalCondition, Boolean> entry : selectedMedicalConditionsHM.entrySet()) {
                    if (entry.getValue()) {
                        medicalConditions += "," + String.valueOf(entry.getKey().get_id());
                    }
                }

                if (!medicalConditions.equals(""))
                    medicalConditions = medicalConditions.substring(1);

                _wizardDog.set_medical_conditions(medicalConditions);

                // Advances without any check, passing this fragment's tag so the host can tell
                // which step finished.
                _mCallback.moveToNextWizardStep(_wizardDog, FRAGMENT_TAG);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            _mCallback = (OnWizardNextClickListener) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message naming the activity, so a host without
            // the interface fails at attach time.
            throw new ClassCastException(activity.toString() + " must implement OnWizardNextClickListener");
        }
    }
}
