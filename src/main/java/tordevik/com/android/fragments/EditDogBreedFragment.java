/*
 * Lets the user choose a primary and a secondary breed for a dog from the list passed in, each
 * through its own full-screen searchable dialog. Choices wait in _primaryBreedSelected and
 * _secondaryBreedSelected until saveBreeds writes them onto the Dog taken from the arguments. Any
 * slot the user did not touch falls back to the dog's current breed. A breed named "Select Breed"
 * means no choice: as primary it clears both slots on save, and as secondary it clears only the
 * second. saveBreeds is reached from the action_next menu item, while the no-idea button calls the
 * hosting activity's onSavePressed.
 */
package tordevik.com.android.fragments;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.activities.DogProfileActivity;
import tordevik.com.android.adapters.BreedSpinnerAdapter;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Breed;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class EditDogBreedFragment extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = EditDogBreedFragment.class.getName();
    /**
     * Both keys are derived from FRAGMENT_TAG, so they cannot clash with another fragment's keys.
     */
    private static final String ARGS_WIZARD_DOG = FRAGMENT_TAG.concat("ARGS_WIZARD_DOG");
    private static final String ARGS_BREEDS = FRAGMENT_TAG.concat("ARGS_BREEDS");

    private Dog _wizardDog;
    private TextView _primaryBreedHeader;
    private TextView _primaryBreedTV;
    private TextView _secondaryBreedHeader;
    private TextView _secondaryBreedTV;
    private Button _noIdeaButton;

    /**
     * Null until Done accepts a pick in the matching dialog. Null means saveBreeds keeps the dog's
     * current breed for that slot.
     */
    private Breed _primaryBreedSelected;
    private Breed _secondaryBreedSelected;

    private OnNoIdeaButtonClickListener _noIdeaCallback;
    /**
     * Replaced in onCreate by the list from the arguments. Both dialogs build their adapters over
     * this same list.
     */
    private List<Breed> _breeds = new ArrayList<>();

    public static EditDogBreedFragment newInstance(Dog wizardDog, ArrayList<Breed> breeds) {
        EditDogBreedFragment fragment = new EditDogBreedFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARGS_WIZARD_DOG, wizardDog);
        args.putParcelableArrayList(ARGS_BREEDS, breeds);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onOptionsItemSelected would not receive home and action_next. This
        // fragment adds no menu items of its own in onCreateOptionsMenu.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            _wizardDog = getArguments().getParcelable(ARGS_WIZARD_DOG);
            _breeds= getArguments().getParcelableArrayList(ARGS_BREEDS);
        }
        Utils.trackScreen(getActivity().getApplication(), "Dog Edit Breeds");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_wizard_breed, container, false);
        initializeControls(v);
        setFonts();

        return v;
    }

    private void initializeControls(View v) {
        _primaryBreedHeader = (TextView) v.findViewById(R.id.wizard_breed_primary_breed_header);
        _primaryBreedTV = (TextView) v.findViewById(R.id.primary_breed_tv);
        _secondaryBreedHeader = (TextView) v.findViewById(R.id.wizard_breed_secondary_breed_header);
        _secondaryBreedTV = (TextView) v.findViewById(R.id.secondary_breed_tv);
        _noIdeaButton = (Button) v.findViewById(R.id.wizard_no_idea_button);
        _noIdeaButton.setOnClickListener(this);

        _primaryBreedTV.setOnClickListener(this);
        _secondaryBreedTV.setOnClickListener(this);

        // A missing breed, or one with id -1, shows the placeholder text instead of a name.
        if (_wizardDog.get_breed1() == null || _wizardDog.get_breed1().get_id() == -1){
            _primaryBreedTV.setText("Select Breed");
        } else {
            _primaryBreedTV.setText(_wizardDog.get_breed1().get_name());
        }

        if (_wizardDog.get_breed2() == null || _wizardDog.get_breed2().get_id() == -1){
            _secondaryBreedTV.setText("Select Breed");
        } else {
            _secondaryBreedTV.setText(_wizardDog.get_breed2().get_name());
        }

    }

    private void setFonts() {
        _primaryBreedHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _secondaryBreedHeader.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _noIdeaButton.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the two handled ids and false otherwise, so other items still get
        // their default handling.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                saveBreeds();
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    public void saveBreeds(){
        // Example: the dog has breed1 Labrador and breed2 null, and the user picks only Poodle as
        // secondary. Then primary is Labrador and secondary is Poodle, and both are written. A
        // "Select Breed" primary clears both slots.
        Breed primary = _primaryBreedSelected != null ? _primaryBreedSelected : _wizardDog.get_breed1();
        Breed secondary = _secondaryBreedSelected != null ? _secondaryBreedSelected : _wizardDog.get_breed2();
        // Names are compared with equals, so any breed carrying the placeholder name counts as
        // empty, whatever its id.
        if (primary != null && !"Select Breed".equals(primary.get_name())){
            _wizardDog.set_breed1(primary);
            if (secondary != null && !"Select Breed".equals(secondary.get_name())) {
                _wizardDog.set_breed2(secondary);
            } else {
                _wizardDog.set_breed2(null);
            }
        } else {
            _wizardDog.set_breed1(null);
            _wizardDog.set_breed2(null);
        }
    }

    /**
     * Both getters read the dog, so they reflect new choices only after saveBreeds has run.
     */
    public Breed getPrimaryBreed(){
        return _wizardDog.get_breed1();
    }

    public Breed getSecondaryBreed(){
        return _wizardDog.get_breed2();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id){
            // Needs the host to be DogProfileActivity; any other host fails the cast with
            // ClassCastException.
            case R.id.wizard_no_idea_button:
                ((DogProfileActivity) getActivity()).onSavePressed();
                break;

            case R.id.primary_breed_tv:
                showPrimaryBreedDialog();
                break;

            case R.id.secondary_breed_tv:
                showSecondaryBreedDialog();
                break;
        }
    }

    public void setOnNoIdeaButtonListener(OnNoIdeaButtonClickListener onNoIdeaButtonListener) {
        _noIdeaCallback = onNoIdeaButtonListener;
    }

    public interface OnNoIdeaButtonClickListener {
        public void breedNoIdeaClick();
    }


    public void showPrimaryBreedDialog(){

        // Each call builds a new dialog and adapter, so selection and search filter start fresh
        // every time it opens.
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
                // With nothing selected, a toast is shown and the dialog stays open. Only a
                // non-null breed closes it through Done.
                Breed breed = adapter.getSelectedBreed();

                if (breed == null) {
                    Toast.makeText(getContext(), "Please select a breed to move forward", Toast.LENGTH_SHORT).show();
                } else {

                    _primaryBreedSelected = breed;
                    // A real breed enables the secondary field and hides the no-idea button.
                    // Picking the placeholder reverses both and resets the secondary text.
                    if (!"Select Breed".equals(_primaryBreedSelected.get_name())) {
                        _secondaryBreedTV.setEnabled(true);
                        _noIdeaButton.setVisibility(View.GONE);
                        _primaryBreedTV.setText(_primaryBreedSelected.get_name());
                    } else {
                        _secondaryBreedTV.setEnabled(false);
                        _secondaryBreedTV.setText("Select Breed");
                        // the placeholder, so saveBreeds clears breed2 rather than keep the dog's old one
                        _secondaryBreedSelected = _primaryBreedSelected;
                        _noIdeaButton.setVisibility(View.VISIBLE);
                        _primaryBreedTV.setText("Select Breed");
                    }

                    dialog.dismiss();
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // When user changed the Text

                adapter.filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });


        // Closing or cancelling discards the pick and leaves both fields and the stored selections
        // unchanged.
        dialog.setCancelable(true);
        dialog.setTitle("Select a Breed");

        dialog.show();
    }

    public void showSecondaryBreedDialog(){

        // Same dialog build-up as the primary one, but Done only touches the secondary selection
        // and its label.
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

                if (breed == null) {
                    Toast.makeText(getContext(), "Please select a breed to move forward", Toast.LENGTH_SHORT).show();
                } else {

                    // The placeholder is stored as well; since it carries the placeholder name,
                    // saveBreeds then clears breed2.
                    _secondaryBreedSelected = breed;

                    if (_secondaryBreedSelected.get_name() != "Select Breed"){
                        _secondaryBreedTV.setText(_secondaryBreedSelected.get_name());
                    } else {
                        _secondaryBreedTV.setText("Select Breed");
                    }


                    dialog.dismiss();
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // When user changed the Text

                adapter.filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });


        dialog.setCancelable(true);
        dialog.setTitle("Select a Breed");

        dialog.show();

    }
}
