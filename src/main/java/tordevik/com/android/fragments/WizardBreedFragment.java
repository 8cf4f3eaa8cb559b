/*
 * Runs the breed step of a wizard: the user picks a primary and an optional secondary breed,
 * declares they have no idea, or picks a non-dog animal, and the result is written into the shared
 * WizardDog before control goes back to the host activity. The dog and the breed list arrive
 * through the argument bundle and are read in onCreate, so instances should come from newInstance.
 * A Breed named "Select Breed" acts as the empty placeholder throughout; the spinner listener, the
 * search dialogs, the label clicks and the Next action all test for it by name. The host must
 * implement both OnWizardNextClickListener and OnNoIdeaButtonClickListener, the two ways of
 * leaving this step.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.BreedSpinnerAdapter;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.interfaces.OnWizardNextClickListener;
import tordevik.com.android.models.Breed;
import tordevik.com.android.models.WizardDog;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple Fragment subclass.
 */
public class WizardBreedFragment extends Fragment implements View.OnClickListener {

    /**
     * Also prefixes the argument keys below with the class name, which keeps them apart from keys
     * other code may put in the same bundle.
     */
    public static final String FRAGMENT_TAG = WizardBreedFragment.class.getName();
    private static final String ARGS_WIZARD_DOG = FRAGMENT_TAG.concat("ARGS_WIZARD_DOG");
    private static final String ARGS_BREEDS = FRAGMENT_TAG.concat("ARGS_BREEDS");


    private TextView _primaryBreedHeader;
    private TextView _secondaryBreedHeader;
    private TextView _primaryBreed;
    private TextView _secondaryBreed;

    private Spinner _primaryBreedSpinner;
    private Spinner _secondaryBreedSpinner;

    private Button _noIdeaButton;
    private CheckBox _noIdeaCheck;

    /**
     * Shared wizard model; this fragment writes breed1 and breed2 into it and hands the same
     * object on to the next step.
     */
    private WizardDog _wizardDog;
    private OnWizardNextClickListener _mCallback;
    private OnNoIdeaButtonClickListener _noIdeaCallback;
    /**
     * Current picks, seeded with the first list entry in initializeControls; the spinners and the
     * search dialogs both overwrite them, so whichever changed last is what Next uses.
     */
    private Breed _primaryBreedSelected;
    private Breed _secondaryBreedSelected;
    /**
     * Replaced in onCreate by the list from the arguments; that one list backs every adapter made
     * here, both spinners and each dialog.
     */
    private List<Breed> _breeds = new ArrayList<>();

    /**
     * Names and ids given to the Breed built in showNotADogDialog, one pair per tappable row; they
     * are not looked up in _breeds.
     */
    private final static String CAT = "Cat";
    private final static String PIG = "Pig";
    private final static String RABBIT = "Rabbit";
    private static final String HUMAN_P = "Human (Pocket)";
    private static final String HUMAN_W = "Human (Wrist)";
    private static final String OTHER = "Other Animal (Not A Dog)";

    private final static int CAT_ID = 379;
    private final static int PIG_ID = 392;
    private final static int RABBIT_ID = 391;
    private static final int HUMAN_W_ID = 380;
    private static final int HUMAN_P_ID = 382;
    private static final int OTHER_ID = 381;



    public WizardBreedFragment() {
        // Required empty public constructor
    }

    /**
     * Both values go into the argument bundle rather than fields, so the framework can hand them
     * back in onCreate when it recreates the fragment.
     */
    public static WizardBreedFragment newInstance(WizardDog wizardDog, ArrayList<Breed> breeds) {

        WizardBreedFragment fragment = new WizardBreedFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGS_WIZARD_DOG, wizardDog);
        args.putParcelableArrayList(ARGS_BREEDS, breeds);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets onOptionsItemSelected receive the Home and Next actions.
        setHasOptionsMenu(true);

        // Without arguments the fields keep their defaults: _wizardDog stays null and _breeds
        // stays empty.
        if(getArguments() != null){
            _wizardDog = getArguments().getParcelable(ARGS_WIZARD_DOG);
            _breeds = getArguments().getParcelableArrayList(ARGS_BREEDS);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setFonts must run after initializeControls, because it uses the header and button fields
        // that method assigns.
        View v = inflater.inflate(R.layout.dog_breed_layout, container, false);
        initializeControls(v);
        setFonts();
        return v;
    }

    private void initializeControls(View v) {

        _primaryBreedHeader = (TextView) v.findViewById(R.id.wizard_breed_primary_breed_header);
        _primaryBreedSpinner = (Spinner) v.findViewById(R.id.wizard_breed_primary_spinner);

        // Each spinner gets its own adapter over the same breed list, so a selection in one does
        // not move the other.
        BreedSpinnerAdapter  primaryAdapter = new BreedSpinnerAdapter(getActivity(), R.layout.spinner_breeds_dropdown_item, _breeds);
        primaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _primaryBreedSpinner.setAdapter(primaryAdapter);

        // The listener reads _secondaryBreedSpinner and _noIdeaButton, which are assigned further
        // down this method; the Spinner reports selections only after layout, by which time both
        // are set.
        _primaryBreedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                _primaryBreedSelected = (Breed) parent.getItemAtPosition(pos);

                // A real breed unlocks the secondary spinner and hides the not-a-dog button;
                // returning to the placeholder locks the secondary spinner, resets it to position
                // 0 and shows the button again.
                if (!"Select Breed".equals(_primaryBreedSelected.get_name())) {
                    _secondaryBreedSpinner.setEnabled(true);
                    _noIdeaButton.setVisibility(View.GONE);
                } else {
                    _secondaryBreedSpinner.setEnabled(false);
                    _secondaryBreedSpinner.setSelection(0);
                    _noIdeaButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        _secondaryBreedHeader = (TextView) v.findViewById(R.id.wizard_breed_secondary_breed_header);
        _secondaryBreedSpinner = (Spinner) v.findViewById(R.id.wizard_breed_secondary_spinner);
        BreedSpinnerAdapter secondaryAdapter = new BreedSpinnerAdapter(getActivity(),R.layout.spinner_breeds_dropdown_item, _breeds);
        secondaryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _secondaryBreedSpinner.setAdapter(secondaryAdapter);
        // Stays disabled until the primary listener sees a real breed.
        _secondaryBreedSpinner.setEnabled(false);

        _secondaryBreedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Any position is stored here, the placeholder included; Next treats a placeholder
                // secondary as no secondary.
                _secondaryBreedSelected = (Breed) parent.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        _primaryBreed = (TextView)v.findViewById(R.id.primary_breed);
        _secondaryBreed = (TextView) v.findViewById(R.id.secondary_breed);
        _primaryBreed.setOnClickListener(this);
        _secondaryBreed.setOnClickListener(this);
        // Both picks start as the first list entry; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        _primaryBreedSelected = _breeds.get(0);
        _secondaryBreedSelected = _breeds.get(0);
        _noIdeaButton = (Button) v.findViewById(R.id.wizard_no_idea_button);
        _noIdeaCheck = (CheckBox) v.findViewById(R.id.no_idea_check);
        // The checkbox and the button are both routed through onClick below.
        _noIdeaCheck.setOnClickListener(this);
        _noIdeaButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unticks the no-idea box each time the step returns to the foreground; setChecked does
        // not fire the click listener, so breedNoIdeaClick is not called again here.
        _noIdeaCheck.setChecked(false);
    }

    private void setFonts() {
        _primaryBreedHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _secondaryBreedHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _noIdeaButton.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Returns true for Home and Next; any other item returns false and is left to other
        // handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            case R.id.action_next:
                // Next succeeds only with a real primary breed; the secondary is optional and is
                // stored as null when it is missing or still the placeholder. Example: primary
                // Beagle with a placeholder secondary gives breed1 = Beagle and breed2 = null.
                if(_primaryBreedSelected != null && !"Select Breed".equals(_primaryBreedSelected.get_name())){
                    _wizardDog.set_breed1(_primaryBreedSelected);
                    if(_secondaryBreedSelected != null && !"Select Breed".equals(_secondaryBreedSelected.get_name())){
                        _wizardDog.set_breed2(_secondaryBreedSelected);
                    } else {
                        _wizardDog.set_breed2(null);
                    }

                    // Passes the updated dog on, identifying this step by its tag.
                    _mCallback.moveToNextWizardStep(_wizardDog, FRAGMENT_TAG);
                }
                else{
                    // Without a primary breed, a ticked no-idea box clears both breeds and takes
                    // the no-idea route instead of the next step; otherwise a toast is shown and
                    // the step stays open.
                    if(_noIdeaCheck.isChecked()){

                        _wizardDog.set_breed1(null);
                        _wizardDog.set_breed2(null);
                        _noIdeaCallback.breedNoIdeaClick();
                    }
                    else{
                        Toast.makeText(getActivity(), getString(R.string.empty_breeds_wizard), Toast.LENGTH_SHORT).show();
                    }
                }
                handled = true;
                break;
        }

        return handled;
    }


    @Override
    public void onClick(View v) {
        // Shared click handler for the two breed labels, the not-a-dog button and the no-idea
        // checkbox, all registered in initializeControls.
        int id = v.getId();
        switch (id) {
            case R.id.primary_breed:
                showPrimaryBreedDialog();
                break;

            case R.id.secondary_breed:
                // The secondary dialog opens only once a real primary breed has been chosen, by
                // spinner or by dialog.
                if(_primaryBreedSelected != null && !"Select Breed".equals(_primaryBreedSelected.get_name())){
                    showSecondaryBreedDialog();
                }
                else{
                    Toast.makeText(getActivity(), getString(R.string.empty_breeds_primary_wizard), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.wizard_no_idea_button:
                showNotADogDialog();
                break;

            case R.id.no_idea_check:
                // Runs after the click has toggled the box, so isChecked gives the new state;
                // ticking clears both breeds and leaves the step at once, unticking does nothing.
                if (_noIdeaCheck.isChecked()) {
                    _wizardDog.set_breed1(null);
                    _wizardDog.set_breed2(null);
                    _noIdeaCallback.breedNoIdeaClick();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement both callback interfaces; if either cast fails, a new
        // ClassCastException naming the activity is thrown from attach.
        try {
            _noIdeaCallback = (OnNoIdeaButtonClickListener) activity;
            _mCallback = (OnWizardNextClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDoneButtonClickListener");
        }
    }

    /**
     * Full-screen searchable list for the primary breed; a tap only marks a row in the adapter,
     * nothing is committed until Done, and the close icon or a back press dismisses the dialog
     * without changing the pick.
     */
    public void showPrimaryBreedDialog(){
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setContentView(R.layout.breed_list_dialog);
        ImageView close_iv = (ImageView) dialog.findViewById(R.id.close_iv);
        TextView done_tv = (TextView) dialog.findViewById(R.id.done);
        EditText searchBox = (EditText) dialog.findViewById(R.id.search_box);
        searchBox.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        done_tv.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        ListView lv = (ListView) dialog.findViewById(R.id.lv);
        lv.setDivider(null);

        // A fresh adapter is built each time the dialog opens; it holds the marked row and applies
        // the search filter.
        final BreedSpinnerAdapter adapter = new BreedSpinnerAdapter(getActivity(), R.layout.spinner_breeds_dropdown_item, _breeds);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
            }
        });

        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        done_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no marked row, getSelectedBreed gives null and the dialog stays open behind
                // a toast.
                Breed breed = adapter.getSelectedBreed();
                if (breed == null){
                    Toast.makeText(getContext(), "Please select a breed to move forward", Toast.LENGTH_SHORT).show();
                } else{
                    _primaryBreedSelected = breed;
                    // A real breed shows its name on the label and unticks and disables both
                    // no-idea controls so they cannot be used with a chosen breed; choosing the
                    // placeholder enables them again.
                    if (!"Select Breed".equals(_primaryBreedSelected.get_name())) {
                        _primaryBreed.setText(_primaryBreedSelected.get_name());
                        _noIdeaCheck.setChecked(false);
                        _noIdeaCheck.setEnabled(false);
                        _noIdeaButton.setEnabled(false);
                    } else {
                        _primaryBreed.setText("Select Breed");
                        _noIdeaCheck.setEnabled(true);
                        _noIdeaButton.setEnabled(true);
                    }

                    dialog.dismiss();
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Each keystroke re-filters the adapter with the whole current text.
                adapter.filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        dialog.setCancelable(true);
        dialog.setTitle("Select a Breed");
        dialog.show();

    }

    /**
     * Same flow as the primary dialog, but Done updates only _secondaryBreedSelected and its label
     * and leaves the no-idea controls untouched.
     */
    public void showSecondaryBreedDialog(){
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setContentView(R.layout.breed_list_dialog);
        ImageView close_iv = (ImageView) dialog.findViewById(R.id.close_iv);
        TextView done_tv = (TextView) dialog.findViewById(R.id.done);
        EditText searchBox = (EditText) dialog.findViewById(R.id.search_box);
        searchBox.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        done_tv.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        ListView lv = (ListView) dialog.findViewById(R.id.lv);
        lv.setDivider(null);

        final BreedSpinnerAdapter adapter = new BreedSpinnerAdapter(getActivity(), R.layout.spinner_breeds_dropdown_item, _breeds);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelected(position);
            }
        });

        close_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        done_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Breed breed = adapter.getSelectedBreed();
                if (breed == null){
                    Toast.makeText(getContext(), "Please select a breed to move forward", Toast.LENGTH_SHORT).show();
                } else{
                    _secondaryBreedSelected = breed;
                    if (!"Select Breed".equals(_secondaryBreedSelected.get_name())) {
                        _secondaryBreed.setText(_secondaryBreedSelected.get_name());
                    } else {
                        _secondaryBreed.setText("Select Breed");
                    }

                    dialog.dismiss();
                }
            }
        });
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                adapter.filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        dialog.setCancelable(true);
        dialog.setTitle("Select a Breed");
        dialog.show();
    }


    /**
     * Offers six non-dog choices; a tap builds a Breed flagged not_a_dog with that row's fixed
     * name and id, stores it as breed1 and advances the wizard directly, without going through
     * Next.
     */
    public void showNotADogDialog(){
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setContentView(R.layout.not_a_dog_layout);
        ImageView close = (ImageView) dialog.findViewById(R.id.close_iv);
        RelativeLayout cat = (RelativeLayout) dialog.findViewById(R.id.cat_rl);
        RelativeLayout pig = (RelativeLayout) dialog.findViewById(R.id.pig_rl);
        RelativeLayout rabbit = (RelativeLayout) dialog.findViewById(R.id.rabbit_rl);
        RelativeLayout human_w = (RelativeLayout) dialog.findViewById(R.id.human_hand_rl);
        RelativeLayout human_p = (RelativeLayout) dialog.findViewById(R.id.human_pocket_rl);
        RelativeLayout other = (RelativeLayout) dialog.findViewById(R.id.other_rl);

        // One listener serves all six rows and tells them apart by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Breed breed =new Breed();
                breed.set_not_a_dog(true);
                switch (v.getId()){
                    case R.id.cat_rl:
                        breed.set_name(CAT);
                        breed.set_id(CAT_ID);
                        break;
                    case R.id.pig_rl:
                        breed.set_name(PIG);
                        breed.set_id(PIG_ID);
                        break;
                    case R.id.rabbit_rl:
                        breed.set_name(RABBIT);
                        breed.set_id(RABBIT_ID);
                        break;
                    case R.id.human_hand_rl:
                        breed.set_name(HUMAN_W);
                        breed.set_id(HUMAN_W_ID);
                        break;
                    case R.id.human_pocket_rl:
                        breed.set_name(HUMAN_P);
                        breed.set_id(HUMAN_P_ID);
                        break;
                    case R.id.other_rl:
                        breed.set_name(OTHER);
                        breed.set_id(OTHER_ID);
                        break;
                }
                // Only breed1 is written; breed2 keeps whatever the WizardDog already held.
                _wizardDog.set_breed1(breed);

                _mCallback.moveToNextWizardStep(_wizardDog, FRAGMENT_TAG);
                dialog.dismiss();
            }
        };
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cat.setOnClickListener(listener);
        pig.setOnClickListener(listener);
        rabbit.setOnClickListener(listener);
        human_p.setOnClickListener(listener);
        human_w.setOnClickListener(listener);
        other.setOnClickListener(listener);
        dialog.setCancelable(true);
        dialog.setTitle("Select one");
        dialog.show();
    }


    /**
     * Callback for leaving the step without a breed, fired by ticking the no-idea box or by Next
     * while it is ticked; both paths clear breed1 and breed2 before calling it.
     */
    public interface OnNoIdeaButtonClickListener {
        void breedNoIdeaClick();
    }

}
