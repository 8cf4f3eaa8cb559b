/*
 * Lets the user choose which owned dogs, from the two listed hardware versions, belong to a safe
 * place. When no safe place is passed in, the screen creates one: Next checks the selection and
 * opens AddPlaceFragment. When one is passed in, the screen edits it: it shows the place details,
 * loads the dogs already assigned, shows Save only when the selection differs, and offers delete,
 * position editing and Wi‑Fi editing. Values pass between screens through the container activity's
 * saved main-fragment bundle. That bundle is filled when nextClicked is set and cleared otherwise.
 * Api results come back through onTaskCompleted and onTaskError, keyed by the two request codes.
 */
package tordevik.com.android.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.tordevik.android.lib.ble.util.FileLog;
import com.google.android.gms.maps.model.LatLng;

import tordevik.com.android.R;
import tordevik.com.android.adapters.SelectDogAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DogSelectionSafePlaceFragment extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

    private final String TAG = "DogSelectionSafePlace";

    /**
     * The request codes tell the two Api calls apart in onTaskCompleted and onTaskError. Their
     * values only need to differ from each other.
     */
    private static final int REQUEST_ADD_SAFE_PLACE = 94;
    private static final int REQUEST_DELETE_SAFE_PLACE = 101;



    private TextView mDescTv;
    private ListView mListView;
    private Button mDeleteButton;
    private TextView mSafePlaceNameTv;
    private TextView mSafePlaceAddreTv;
    private LinearLayout mUpdateLayout;
    private TextView mWifiNameTv;

    private ImageView mEditSafePlaceIv;
    private ImageView mEditWifiIv;

    /**
     * A non-null value means edit mode. It comes only from the activity bundle or the saved
     * instance state in onCreateView.
     */
    private SafePlace safePlaceSelected;

    /**
     * Slugs the adapter starts with as selected when creating a place. onCreateView makes sure
     * this is never null, because getStringArrayList returns null when the key is absent.
     */
    private ArrayList<String> dgSlugs = new ArrayList<>();
    /**
     * Set just before moving to a following screen, so onDestroyView writes the selection into the
     * activity bundle instead of clearing it.
     */
    private boolean nextClicked = false;
    private SelectDogAdapter adapter;
    private boolean editMode = false;
    private ProgressDialog progressDialog;
    private LiveData<SafePlaceEntity> liveSafePlaceSelected;
    private Observer<SafePlaceEntity> safePlaceEntityObserver;
    private MenuItem saveMenuItem;
    /**
     * Slugs of the dogs assigned when the edit screen loaded. The adapter callback compares them
     * with the current selection to decide whether Save is shown.
     */
    private ArrayList<String> assignedDogs;
    /**
     * The full owned-dog list from the first query. The edit-mode adapter reuses it, with the
     * assigned slugs as its selection.
     */
    ArrayList<DogEntity> dogList;

    public static DogSelectionSafePlaceFragment newInstance() {
        return new DogSelectionSafePlaceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.select_dog_safe_place, container, false);

        // The activity-held bundle wins over savedInstanceState. This lets a return from a
        // following screen bring back the selection written in onDestroyView.
        Bundle data = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
        if(data != null) {
            dgSlugs = data.getStringArrayList("dog_slugs");
            safePlaceSelected = data.getParcelable("safe_place");
        } else if(savedInstanceState != null) {
            dgSlugs = savedInstanceState.getStringArrayList("dog_slugs");
            safePlaceSelected = savedInstanceState.getParcelable("safe_place");
        } else {
            getArguments();
        }
        if(dgSlugs == null) {
            dgSlugs = new ArrayList<>();
        }
        // Edit mode depends only on whether a safe place was restored. initializeControls,
        // onViewCreated and the options menu all branch on it, so it must be set before
        // initializeControls runs.
        if(safePlaceSelected!=null){
            editMode=true;
        }
        initializeControls(v);
        setFonts(v);
        ((CommonFragmentContainer) getActivity()).showBackArrow();

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only an existing place can be observed. The observer updates the three detail fields
        // whenever the stored entity changes, so edits made on the following screens show up here.
        if(editMode){
            liveSafePlaceSelected = new ViewModelProvider(this)
                    .get(SafePlace.class)
                    .getSafePlaceFromRepository(getContext(), safePlaceSelected.getSlug());

            safePlaceEntityObserver = new Observer<SafePlaceEntity>() {
                @Override
                public void onChanged(SafePlaceEntity safePlace) {
                    // A null emission leaves the fields that were filled from safePlaceSelected
                    // unchanged.
                    if (safePlace == null) return;
                    mSafePlaceNameTv.setText(safePlace.getName());
                    mSafePlaceAddreTv.setText(safePlace.getAddress());
                    mWifiNameTv.setText(safePlace.getWifiSsid());
                }
            };
            liveSafePlaceSelected.observe(getViewLifecycleOwner(), safePlaceEntityObserver);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes only the safe place while the adapter is still null, that is, before the
        // owned-dog query has returned.
        saveInstance(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bundle data = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
        if(data==null){
            data = new Bundle();
        }
        // After Next or an edit icon, the selection and place fields stay in the bundle for the
        // following screen. The flag is reset so a later destroy without navigation clears them.
        // Any other destroy removes the keys, so the next visit starts fresh.
        if (nextClicked) {
            saveInstance(data);
            nextClicked = false;
        } else {
            cleanInstance(data);
        }
        ((CommonFragmentContainer) requireActivity()).setMainFragmentState(data);
        // liveSafePlaceSelected is assigned only in edit mode, so the same check guards the
        // removal.
        if(editMode){
            liveSafePlaceSelected.removeObserver(safePlaceEntityObserver);
        }
    }

    /**
     * Does the same bundle write as onDestroyView but before navigating. It leaves nextClicked
     * set, so the destroy that follows writes again rather than clearing.
     */
    private void saveInstance() {
        Bundle data = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
        if(data==null){
            data = new Bundle();
        }
        if (nextClicked) {
            saveInstance(data);
        } else {
            cleanInstance(data);
        }
        ((CommonFragmentContainer) requireActivity()).setMainFragmentState(data);
    }

    /**
     * Stores the selected slugs and dogs. In edit mode it also stores the place geometry and
     * labels that the position screen reads.
     */
    private void saveInstance(Bundle data) {
        data.putParcelable("safe_place", safePlaceSelected);
        if (adapter == null) return;

        data.putStringArrayList("dog_slugs", adapter.getSelectedList());
        data.putParcelableArrayList("dogs", adapter.getDogSelectedList());

        if (editMode) {
            data.putString("address", safePlaceSelected.getAddress());
            data.putString("name", safePlaceSelected.getName());

            // The boundary array is copied into an ArrayList because a Bundle holds parcelable
            // lists, not arrays. When the array is empty, the rectPoints key is left absent.
            LatLng[] latLngs = safePlaceSelected.getBoundaryPts();
            if (latLngs.length > 0) {
                ArrayList<LatLng> rectPts = new ArrayList<>();
                for (int i = 0; i < latLngs.length; i++) {
                    rectPts.add(latLngs[i]);
                }
                data.putParcelableArrayList("rectPoints", rectPts);
            }
            // The radius is truncated to an int, so 120.7 becomes 120.
            data.putInt("circleRadius", (int) safePlaceSelected.getRadius());
            data.putParcelable("centerPoint", safePlaceSelected.getCenter());
            // The type is stored as its int value, not as the enum.
            data.putInt("type", safePlaceSelected.getType().getValue());
            data.putFloat("zoom", 17);
            data.putBoolean("editMode", true);
        }
    }

    private void cleanInstance(Bundle data) {
        // An empty bundle has nothing to remove. Otherwise every key saveInstance can write is
        // removed, plus safe_place.
        if (data.isEmpty()) return;

        data.remove("dog_slugs");
        data.remove("safe_place");
        data.remove("address");
        data.remove("name");
        data.remove("rectPoints");
        data.remove("circleRadius");
        data.remove("centerPoint");
        data.remove("type");
        data.remove("zoom");
        data.remove("editMode");
    }

    private void setFonts(View v) {
        mDescTv.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mSafePlaceNameTv.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
        mSafePlaceAddreTv.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
        mWifiNameTv.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
        ((TextView) mDeleteButton).setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
        ((TextView) v.findViewById(R.id.place_details_tv)).setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
        ((TextView) v.findViewById(R.id.wifi_details_tv)).setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_med));
    }

    /**
     * Builds a log label by wrapping names in dashes. For example, Rex and Max give "[-Rex-Max-]",
     * and an empty list gives "[-]".
     */
    private String getDogNames(List<DogEntity> dogList){
        String names = "[-";
        for (DogEntity dog:dogList) {
            names+=dog.name + "-";
        }
        names+="]";
        return names;
    }

    private void initializeControls(View v) {

        mDescTv = v.findViewById(R.id.desc_tv);
        mListView = v.findViewById(R.id.listView);
        mDeleteButton = v.findViewById(R.id.delete_btn);
        mSafePlaceNameTv = v.findViewById(R.id.safe_place_name_tv);
        mSafePlaceAddreTv = v.findViewById(R.id.safe_place_addr_tv);
        mUpdateLayout = v.findViewById(R.id.update_safe_place_layout);
        mWifiNameTv = v.findViewById(R.id.wifi_name_tv);

        mEditSafePlaceIv = v.findViewById(R.id.edit_place_icon);
        mEditWifiIv = v.findViewById(R.id.edit_wifi_icon);

        // Queries owned dogs of the two listed hardware versions on the io scheduler and handles
        // the result on the main thread. The first adapter starts with dgSlugs selected and has no
        // change callback, unless the assigned dogs have already loaded. An error is only logged,
        // so the list stays empty and validate returns false.
        final String[] hwVersions = {"fitbarkv3", "fitbarkv4"};
        DataManager.getInstance(getContext()).getOwnedDogListByHwVersions(hwVersions)
                .subscribeOn(Schedulers.io())    //I/O
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((dogList) -> {
                    logi("Requested owned dogs with gps associated found:" + dogList.size() + " dog(s):" + getDogNames(dogList));
                    // The cast needs the returned list to be an ArrayList. The list is kept so the
                    // edit-mode adapter can reuse it.
                    this.dogList = (ArrayList<DogEntity>) dogList;
                    if (editMode && assignedDogs != null) {
                        adapter = new SelectDogAdapter(this.dogList, getContext(), this.assignedDogs, (selectedDogs) -> {
                            saveMenuItem.setVisible(!assignedDogs.equals(selectedDogs));
                        });
                    } else {
                        adapter = new SelectDogAdapter(this.dogList, getContext(), dgSlugs,null);
                    }
                    mListView.setAdapter(adapter);
                }, throwable -> {
                    logi("Requested owned dogs with gps associated error:" + throwable.getMessage());
                });

        // A second query fetches the dogs already linked to this place. A non-cancelable progress
        // dialog stays up until either callback dismisses it.
        if (editMode) {
            logi("Edit safe place slug:" + safePlaceSelected.getSlug() + " name:" + safePlaceSelected.getName());
            startProgressDialog(getString(R.string.load_dogs_safe_place));
            DataManager.getInstance(getContext()).getDogListBySafePlaceSlug(safePlaceSelected.getSlug())
                    .subscribeOn(Schedulers.io())    //I/O
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((dogList) -> {
                        progressDialog.dismiss();
                        // assignedDogs is reset before the null check, so a null result leaves it
                        // an empty list and keeps the create-time adapter.
                        assignedDogs = new ArrayList<>();
                        if(dogList==null){
                            return;
                        }
                        for (DogEntity dog : dogList) {
                            assignedDogs.add(dog.slug);
                        }
                        logi("Requested dogs associated to safeplace:" + safePlaceSelected.getSlug() + " found:" + dogList.size() + " total dog(s):" + getDogNames(dogList)+" assigned dog(s):" + assignedDogs);
                        if(this.dogList == null){
                            return;
                        }
                        // Replaces the adapter with one that starts from the assigned slugs. Each
                        // selection change shows Save only when the selection no longer equals
                        // assignedDogs.
                        adapter = new SelectDogAdapter(this.dogList, getContext(), this.assignedDogs, (selectedDogs) -> {
                            saveMenuItem.setVisible(!assignedDogs.equals(selectedDogs));
                        });
                        mListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }, throwable -> {
                        logi("Requested dogs associated to safeplace: " + safePlaceSelected.getSlug() + " error:" + throwable.getMessage());
                        progressDialog.dismiss();
                    });
            mSafePlaceNameTv.setText(safePlaceSelected.getName());
            mSafePlaceAddreTv.setText(safePlaceSelected.getAddress());
            mWifiNameTv.setText(safePlaceSelected.getSsid());
            // Fills the %%safe_place%% placeholder in the description with the place name.
            mDescTv.setText(getResources().getString(R.string.pet_associated_safe_place).replace("%%safe_place%%", safePlaceSelected.getName()));
            mDescTv.setGravity(Gravity.LEFT);
            mUpdateLayout.setVisibility(View.VISIBLE);
            mDeleteButton.setVisibility(View.VISIBLE);
            // The delete and edit-icon listeners are attached, and their layouts made visible,
            // only in edit mode.
            mDeleteButton.setOnClickListener(this);
            mEditSafePlaceIv.setOnClickListener(this);
            mEditWifiIv.setOnClickListener(this);
        }
    }

    /**
     * Creates a new dialog on every call and overwrites the field. The API and query callbacks
     * dismiss whichever dialog the field holds last.
     */
    public void startProgressDialog(String msg) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onClick(View v) {
        // action_next and action_save arrive here from the action views set up in
        // onCreateOptionsMenu. The other ids come from the edit-mode views.
        switch (v.getId()) {
            case R.id.action_next:
                // At least one dog must be selected. Otherwise a toast asks for a selection and no
                // navigation happens.
                if (validate()) {
                    nextClicked = true;
                    logi("Go to create new safe place");
                    showAddPlaceFragment();
                } else {
                    Toast.makeText(getContext(), R.string.select_msg_at_least_one, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.delete_btn:
                logi("Delete safe place slug:" + safePlaceSelected.getSlug());
                // The delete result comes back in onTaskCompleted or onTaskError under
                // REQUEST_DELETE_SAFE_PLACE.
                Api.get(getContext()).deleteSafePlace(
                        AppSharedPreferences.getAccessToken(getContext()),
                        safePlaceSelected.getSlug(),
                        false,
                        this,
                        REQUEST_DELETE_SAFE_PLACE
                );
                startProgressDialog(getString(R.string.deleting));
                break;
            case R.id.edit_place_icon:
                logi("Go to edit safe place position");
                // nextClicked must be set before saveInstance(), or that call would clear the
                // bundle instead of filling it.
                nextClicked = true;
                saveInstance();
                showAddPlaceFragment();
                break;
            case R.id.edit_wifi_icon:
                logi("Go to edit wifi");
                nextClicked = true;
                saveInstance();
                // Opens the Wi‑Fi settings screen under the same back-stack name that
                // showAddPlaceFragment uses in edit mode.
                requireActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                        .replace(R.id.container, AddPlaceWifiSettings.newInstance())
                        .addToBackStack("editSafePlaceFragment")
                        .commit();
                break;
            case R.id.action_save:
                // Sends the whole current selection for this place's slug. On success,
                // onTaskCompleted stores the same list locally.
                logi("Save new association with safe place slug:" + safePlaceSelected.getSlug() + " dog(s):" + adapter.getSelectedList());
                Api.get(getContext()).setDogsToSafePlace(
                        AppSharedPreferences.getAccessToken(getContext()),
                        safePlaceSelected.getSlug(),
                        adapter.getSelectedList(),
                        this,
                        REQUEST_ADD_SAFE_PLACE
                );
                startProgressDialog(getString(R.string.saving));
                break;
        }
    }


    /**
     * Returns false both while the owned-dog list is still loading (adapter is null) and when
     * nothing is selected.
     */
    private boolean validate() {
        if (adapter != null && adapter.getSelectedList().size() > 0) {
            logi("Selected dog(s):" + adapter.getSelectedList().toString());
            return true;
        }
        return false;
    }

    /**
     * The back-stack entry is named only in edit mode. In create mode the entry is unnamed.
     */
    private void showAddPlaceFragment() {
        requireActivity()
                .getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, AddPlaceFragment.newInstance())
                .addToBackStack(editMode ? "editSafePlaceFragment" : null)
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Edit mode inflates a Save menu and create mode a Next menu. Each item's action view is a
        // TextView styled and wired to onClick here.
        inflater.inflate(editMode?R.menu.save:R.menu.next, menu);
        TextView saveBtn;
        if(editMode) {
            saveBtn = (TextView) menu.findItem(R.id.action_save).getActionView();
        } else {
            saveBtn = (TextView) menu.findItem(R.id.action_next).getActionView();
        }
        saveBtn.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_med));
        // Only the Next label is upper-cased. The Save string is used as it is.
        saveBtn.setText(editMode?getString(R.string.save):getString(R.string.next).toUpperCase());
        saveBtn.setTextColor(getResources().getColor(R.color.primary));
        saveBtn.setTextSize(18);
        saveBtn.setPadding(0, 0, 25, 0);
        saveBtn.setOnClickListener(this);
        // Save starts hidden. The edit adapter's callback shows it once the selection differs from
        // the assigned dogs.
        if(editMode){
            saveMenuItem = menu.findItem(R.id.action_save);
            saveMenuItem.setVisible(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dismisses the shared progress dialog first, then applies the success locally for the request
     * that finished.
     */
    @Override
    public void onTaskCompleted(int requestType, List response) {
        progressDialog.dismiss();
        JSONObject jsonResult = (JSONObject) ((ServiceResponse) response.get(0)).get_extras();
        switch (requestType) {
            case REQUEST_ADD_SAFE_PLACE:
                logi("Request update safe place success");
                // Updates the stored dog associations for this place, then refreshes the user
                // dashboard.
                DataManager.getInstance(getContext()).updateSafePlaceDogAssociations(safePlaceSelected.getSlug(),adapter.getSelectedList());
                logi("Request user dashboard checkException:false");
                DataManager.getInstance(getContext()).fetchUserDashboard(false);
                break;
            case REQUEST_DELETE_SAFE_PLACE:
                logi("Request delete safe place success");
                // Removes the place from local storage. The alert's OK button pops the back stack
                // to leave this screen.
                DataManager.getInstance(getContext()).deleteSafePlace(safePlaceSelected.getSlug());
                Utils.createAlert(getContext(), getContext().getString(R.string.warning), getContext().getString(R.string.safe_place_deleted), false, getContext().getString(R.string.ok), (dialog, which) -> {
                    getFragmentManager().popBackStack();
                }, null, null).show();
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse response) {
        // Both failures dismiss the progress dialog and show the same standard error. Local data
        // is left unchanged.
        progressDialog.dismiss();
        switch (requestCode) {
            case REQUEST_ADD_SAFE_PLACE:
                logi("Request update safe place fail - statusCode:" + response.get_errorCode() + " msg:" + response.get_message());
                Utils.showStdError(getContext(), null);
                break;
            case REQUEST_DELETE_SAFE_PLACE:
                logi("Request delete safe place delete");
                Utils.showStdError(getContext(), null);
                break;
        }
    }

    /**
     *  Saves texts on a file and writes them to Logcat
     * @param text to log
     */
    private void logi(String text) {
        FileLog.getInstance(getContext()).appendLog(TAG + " " + text);
        Log.i(TAG, text);
    }
}
