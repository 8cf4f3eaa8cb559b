/*
 * Shows the user's safe places fetched from the server and, depending on the host activity, either
 * writes a tapped place to the dog's collar over Bluetooth (setup flow) or opens an editor for it
 * (home flow). A write runs as a chain of callbacks: writeSafePlaceToDog binds TordeVikV2BleService
 * and arms a 30 s timeout; onServiceConnected connects; bleListener reads cellular info and posts
 * it to the server (request 97); success writes the place block; when the block is confirmed, the
 * dog is assigned to the place on the server (request 95), and success closes everything. Api
 * results come back through onTaskCompleted/onTaskError and are told apart by request code (102,
 * 97, 95). The fields dog, selectedSafePlace, progressDialog, savingTimeout and mTordeVikBleService
 * are shared across these callbacks, and the destroyed flag drops responses that arrive after the
 * view is gone.
 */
package tordevik.com.android.fragments;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevik.android.lib.ble.bluetooth.TordeVikDevice;
import com.tordevik.android.lib.ble.util.FileLog;
import com.google.android.gms.maps.GoogleMap;

import tordevik.com.android.R;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.GpsSetupActivity;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.SafeZoneSetupActivity;
import tordevik.com.android.adapters.MapAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.models.Cellular;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.services.TordeVikV2BleService;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Api results through AsyncTaskCompleteListener and handles the add button's click
 * through View.OnClickListener.
 */
public class PlacesFragment extends Fragment implements AsyncTaskCompleteListener, View.OnClickListener {

    public static final String FRAGMENT_TAG = "PlacesFragment";

    private ConstraintLayout mEmptyView;
    private RecyclerView mRecyclerView;
    private MapAdapter mapAdapter;

    private ProgressDialog progressDialog;

    private Button addPlaceBtn;
    private TextView emptyBodyView, emptySubtitleView, emptyFooterView, emptyTitleView;
    /**
     * Set only by restoreData, and only when setup is true, so in the home flow it stays null; it
     * fills the empty-view text and identifies the device to connect to.
     */
    private Dog dog = null;
    /**
     * True when the host is one of the three setup activities; it picks the empty-view rule, what
     * a tap on a place does and how the toolbar is set up.
     */
    private boolean setup = false;
    /**
     * Created in writeSafePlaceToDog, so it stays null until the first write starts; onDestroyView
     * treats a non-null value as the sign that a write may still be running.
     */
    private Handler savingTimeout;
    private Runnable savingTimeoutCallback;
    /**
     * The place being written, read later by saveSafePlace and safePlaceSaved once the device and
     * server steps succeed.
     */
    private SafePlace selectedSafePlace;
    /**
     * Set in onDestroyView and cleared in onCreateView; both Api callbacks return early while it
     * is set, so late responses never touch views that have been released.
     */
    private boolean destroyed = false;
    /**
     * Non-null only from onServiceConnected until a disconnect or closeConnection; closeConnection
     * checks it before unbinding.
     */
    private TordeVikV2BleService mTordeVikBleService;
    /**
     * Set only by connectTordevik, so a non-null value means a bind was requested.
     */
    private Intent gattServiceIntent;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mTordeVikBleService = ((TordeVikV2BleService.LocalBinder) service).getService();
            // Gives up when Bluetooth cannot start or no dog was restored: it cancels the timeout
            // so the alert never shows, dismisses the dialog and shows the standard error.
            if (!mTordeVikBleService.initialize() || dog == null) {
                closeConnection();
                savingTimeout.removeCallbacks(savingTimeoutCallback);
                loge("onServiceConnected: unable to initialize bluetooth - dog?"+String.valueOf(dog!=null));
                progressDialog.dismiss();
                Utils.showStdError(getContext(),null);
            } else {
                if (mTordeVikBleService != null) mTordeVikBleService.setListener(bleListener);
                // The GPS_OPERATION flow reports its progress through bleListener, starting with
                // NOTIFICATION_SUBSCRIBED.
                mTordeVikBleService.connect(dog, TordeVikV2BleService.FLOW.GPS_OPERATION);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mTordeVikBleService = null;
        }
    };

    /**
     * Each device event moves the write one step: subscription leads to a cellular read, the read
     * leads to a server update, and the block confirmation leads to the server assignment.
     */
    private final TordeVikGenericListener bleListener = (action, data) -> {
        switch (action) {
            case BT_DISCONNECTED:
                logi("TordeVikGenericListener:BT_DISCONNECTED");
                // Unbinds and clears the reference, so any later closeConnection does nothing.
                closeConnection();
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                break;
            case CELLULAR_INFO_READ:
                logi("TordeVikGenericListener:CELLULAR_INFO_READ");
                cellularInfoRead((Cellular) data);
                break;
            case SAFE_PLACE_BLOCK_UPDATED:
                logi("TordeVikGenericListener:SAFE_PLACE_BLOCK_UPDATED");
                // The timeout is cancelled as soon as the device confirms, so the timeout alert
                // cannot fire while the server assignment is still running.
                savingTimeout.removeCallbacks(savingTimeoutCallback);
                safePlaceSaved();
                break;
            case NOTIFICATION_SUBSCRIBED:
                logi("TordeVikGenericListener:NOTIFICATION_SUBSCRIBED");
                // The first step after connecting; its result arrives as CELLULAR_INFO_READ.
                mTordeVikBleService.getCellularInfo();
                break;
        }
    };


    public PlacesFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments; the dog comes only from saved state.
     */
    public static PlacesFragment newInstance() {
        PlacesFragment fragment = new PlacesFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.safe_place_fragment_layout, container, false);
        // Computed before any restore, because restoreData reads this flag.
        setup = getActivity() instanceof SafeZoneSetupActivity
                || getActivity() instanceof ExceptionActivity
                || getActivity() instanceof GpsSetupActivity;
        // Reset because the same instance can get a new view after onDestroyView, for example when
        // popped back from the back stack.
        destroyed = false;

        // State that onDestroyView stored in the activity takes precedence over the framework's
        // savedInstanceState; when neither exists, dog stays null.
        Bundle mainState = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();
        if (mainState != null) {
            restoreData(mainState);
        } else if (savedInstanceState != null) {
            restoreData(savedInstanceState);
        } else {
            getArguments();
        }

        // Must run after the restore so the dog's name can fill the empty-view placeholders.
        initializeControls(view);
        setFonts();
        // Request 102; the list is built in onTaskCompleted.
        Api.get(getContext()).getAllUserSafePlaces(AppSharedPreferences.getAccessToken(getContext()),this,102);

        if (getActivity() instanceof SafeZoneSetupActivity || getActivity() instanceof GpsSetupActivity) {
            if (dog != null)
                Utils.trackScreen(FBApplication.get(),"Safe Place Required",dog.get_slug());
            else
                logi("Dog == null during setup");
        }


        return view;
    }

    private void restoreData(Bundle savedInstanceState) {
        // Reads the same "dog" key that saveInstance writes.
        if (setup) dog = savedInstanceState.getParcelable("dog");
    }

    private void setFonts() {
        emptyTitleView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        emptyBodyView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        emptySubtitleView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        emptyFooterView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        addPlaceBtn.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    }

    private void initializeControls(View v) {
        mRecyclerView = (RecyclerView) v.findViewById(R.id.places_list);
        mEmptyView = v.findViewById(R.id.empty_view);
        addPlaceBtn = (Button) v.findViewById(R.id.add_place_btn);
        emptyTitleView = v.findViewById(R.id.empty_tv0);
        emptyBodyView = v.findViewById(R.id.empty_tv1);
        emptySubtitleView = v.findViewById(R.id.empty_tv2);
        emptyFooterView = v.findViewById(R.id.empty_tv3);

        if (dog != null) {
            emptyTitleView.setText(emptyTitleView.getText().toString().replace("%%dog_name%%", dog.get_name()));
            // Gender "M" gives "he"/"his"; any other value gives "she"/"her". For example, a dog
            // named Rex with gender "M" turns "%%dog_name%%" into "Rex" and
            // "%%dog_gender_pronoun%%" into "he".
            emptyTitleView.setText(emptyTitleView.getText().toString().replaceAll("%%dog_gender_pronoun%%", (dog.get_gender().equals("M") ? "he" : "she")));
            emptySubtitleView.setText(emptySubtitleView.getText().toString().replace("%%dog_name%%", dog.get_name()));
            emptyFooterView.setText(emptyFooterView.getText().toString().replace("%%dog_name%%", dog.get_name()));
            emptyFooterView.setText(emptyFooterView.getText().toString().replaceAll("%%dog_gender_possessive_pronoun%%", (dog.get_gender().equals("M") ? "his" : "her")));
        }

        addPlaceBtn.setOnClickListener(this);

        //RecyclerView
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Clears each row's map as the row is recycled; see mRecycleListener.
        mRecyclerView.addRecyclerListener(mRecycleListener);

        // Setup hosts get their toolbar adjusted and the next button hidden; otherwise the host
        // must be a HomePackActivity, because it is cast without a check.
        if (setup) {
            if (requireActivity() instanceof ExceptionActivity) {
                ((CommonFragmentContainer) requireActivity()).showToolBar();
            } else {
                ((CommonFragmentContainer) requireActivity()).hideBackArrow();
            }

            ((CommonFragmentContainer) requireActivity()).hideNextButton();
        } else {
            ((HomePackActivity) requireActivity()).showHomeButton();
            ((HomePackActivity) requireActivity()).unlockDrawer();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The menu item does the same as the add button.
            case R.id.add_place:
                openAddPlace();
                return true;
            case android.R.id.home:
                requireActivity().onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * In setup the next screen is AddPlaceFragment; otherwise it is DogSelectionSafePlaceFragment,
     * and the drawer is locked closed while that screen is open.
     */
    private void openAddPlace() {
        Fragment fragment;
        if (setup) {
            fragment = AddPlaceFragment.newInstance();
            ((CommonFragmentContainer) requireActivity()).hideNextButton();
        } else {
            fragment = DogSelectionSafePlaceFragment.newInstance();
            ((HomePackActivity) requireActivity()).lockDrawerClosed();
        }
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, fragment)
                .addToBackStack("placesFragment")
                .addToBackStack("placesCreate")
                .commit();
        // Runs the commit right away, so the replacement is in place when this method returns.
        requireActivity().getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstance(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both ids fall through to the same action.
            case R.id.add_place_btn:
            case R.id.next:
                openAddPlace();
        }
    }

    @Override
    public void onTaskCompleted(int responseCode, List serviceResponseList) {
        if(destroyed) return;
        // Expects at least one response whose extras are a JSONObject.
        ServiceResponse response = (ServiceResponse) serviceResponseList.get(0);
        JSONObject data = (JSONObject) response.get_extras();
        switch (responseCode) {
            // Turns each server object into an entity for the adapter. The empty view appears only
            // in setup with zero places; in the home flow, zero places shows an empty list
            // instead.
            case 102: {
                JSONArray json;
                try {
                    json = (data).getJSONArray("user_safe_places");

                    ArrayList<SafePlaceEntity> safePlaceList = new ArrayList<>();
                    logi("Requested user safe places success found:"+json.length());
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject spObject = json.getJSONObject(i);
                        SafePlace safePlace = new SafePlace(spObject);
                        safePlaceList.add(safePlace.toEntity());
                    }

                    mapAdapter = new MapAdapter(safePlaceList, this);

                    if (json.length() == 0 && setup) {
                        mEmptyView.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        mEmptyView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mRecyclerView.setAdapter(mapAdapter);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // The server stored the collar's cellular data, so the place block can now be written
            // to the device.
            case 97:
                logi("Cellular data updated on server success");
                if (mTordeVikBleService != null)
                    saveSafePlace();
                break;
            // The last step of a write: it closes the dialog and the connection, then lets the
            // container finish.
            case 95:
                logi("Safe place assigned successfully");
                progressDialog.dismiss();
                closeConnection();
                if(getActivity() instanceof CommonFragmentContainer)
                    ((CommonFragmentContainer)getActivity()).onFinish();
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse serviceResponse) {
        if(destroyed) return;
        // Starts from the response message, then replaces it with error.message from the extras
        // when the extras parse as JSON with that field.
        String errorMessage = serviceResponse.get_message() !=null ? serviceResponse.get_message():"";
        if(serviceResponse.get_extras() != null) {
            JSONObject exception = null;
            try {
                exception = new JSONObject(serviceResponse.get_extras().toString());
                errorMessage = exception.getJSONObject("error").getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        switch (requestCode) {
            case 102: {
                loge("Error in requesting user safe places:"+errorMessage);
                break;
            }
            // A failed cellular update ends the write: the connection closes, the timeout is
            // cancelled and the error is shown.
            case 97:
                loge("Cellular data updated on server failed:"+errorMessage);
                closeConnection();
                savingTimeout.removeCallbacks(savingTimeoutCallback);
                if (progressDialog != null)
                    progressDialog.dismiss();
                Utils.showStdError(getContext(),null);
                break;
            case 95:
                // Asks the device to delete the safe place at index 0 when the server assignment
                // fails.
                if (mTordeVikBleService != null)
                    mTordeVikBleService.deleteSafePlace(0);
                loge("Error in updating safe place with new dog assigned:"+errorMessage);
                if (progressDialog != null)
                    progressDialog.dismiss();
                Utils.showStdError(getContext(),null);
                break;
        }
    }

    /**
     * Unbinds and closes only when a bind was requested and the service is still connected, and it
     * always clears the reference, so calling it again does nothing.
     */
    private void closeConnection() {
        if (mServiceConnection != null && gattServiceIntent != null && mTordeVikBleService != null) {
            getContext().unbindService(mServiceConnection);
            mTordeVikBleService.close();
        }
        mTordeVikBleService = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.safe_places, menu);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes nothing when dog is null, so any "dog" already in the bundle stays as it was.
     */
    private void saveInstance(Bundle outState) {
        if (dog == null) return;
        outState.putParcelable("dog", dog);
    }

    /**
     * Not cancelable, so only the callbacks or the timeout can dismiss it during a write.
     */
    public void startProgressDialog(String message) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed = true;
        mapAdapter = null;
        // A non-null savingTimeout means a write was started, so the connection is closed and the
        // timeout is cancelled.
        if(savingTimeout != null) {
            closeConnection();
            savingTimeout.removeCallbacks(savingTimeoutCallback);
        }
        // Stores dog in the activity so that the next onCreateView restores it through
        // getSavedMainFragmentState.
        Bundle mainState = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
        if(mainState == null)
            mainState = new Bundle();
        saveInstance(mainState);
        ((CommonFragmentContainer) requireActivity()).setMainFragmentState(mainState);
        // If closeConnection ran above, it already cleared mTordeVikBleService, so this unbind runs
        // only when the service is still bound.
        if (gattServiceIntent != null && mTordeVikBleService != null) {
            requireContext().unbindService(mServiceConnection);
        }
    }


    /**
     * When a dog is set, the device type comes from the dog's hardware version. Binding is
     * asynchronous, and the result arrives in onServiceConnected.
     */
    public void connectTordevik() {
        gattServiceIntent = new Intent(getContext(), TordeVikV2BleService.class);
        if (dog != null)
            gattServiceIntent.putExtra("dev_type", TordeVikDevice.DEV_TYPE.fromStr(dog.get_device_hardware_version()));
        getContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void saveSafePlace() {
        // The update is sent as a list holding just the selected place.
        SafePlaceEntity safePlaceEntity = SafePlaceEntity.fromSafePlaceToEntity(selectedSafePlace);
        ArrayList<SafePlaceEntity> listToWrite = new ArrayList<>();
        listToWrite.add(safePlaceEntity);
        mTordeVikBleService.runSafePlaceBlockUpdate(listToWrite);
    }

    /**
     * Sends the dog's bluetooth_id with the read IMEI and ICCID as request 97. If building the
     * JSON fails, nothing is sent, and the dialog stays up until the timeout.
     */
    private void cellularInfoRead(Cellular cellularInfo) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("bluetooth_id", dog.get_bluetooth_id());
            obj.put("imei", cellularInfo.getImei());
            obj.put("iccid", cellularInfo.getIccid());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Api.get(getContext()).updateCellularData(AppSharedPreferences.getAccessToken(getContext()), obj, this, 97);
    }

    private void safePlaceSaved() {
        // Request 95, which links the selected place's slug to the dog's slug.
        Api.get(getContext()).setDogToSafePlace(AppSharedPreferences.getAccessToken(getContext()),selectedSafePlace.getSlug(),dog.get_slug(),this,95);
    }

    /**
     * selectedSafePlace is stored before binding, because the later callbacks read it; the dialog
     * is shown before the connection starts.
     */
    private void writeSafePlaceToDog(SafePlace selected) {
        selectedSafePlace = selected;
        startProgressDialog(getString(R.string.saving_safe_place));
        connectTordevik();
        savingTimeout = new Handler();
        // After 30000 ms (30 s) with no block confirmation, this dismisses and clears the dialog,
        // closes the connection and shows a connection-timeout alert.
        savingTimeoutCallback = () -> {
            progressDialog.dismiss();
            progressDialog = null;
            closeConnection();
            Utils.createAlert(getContext(), getContext().getString(R.string.warning),
                    getContext().getString(R.string.connection_timeout_expired),
                    false,
                    getContext().getString(R.string.ok),
                    (dialogInterface, i) -> {
                    }
                    , null, null).show();
        };
        savingTimeout.postDelayed(savingTimeoutCallback, 30000L);
    }

    /**
     * Hands the place to the next screen through the activity's main state, replacing that bundle
     * with one holding only "safe_place".
     */
    private void openEditSafePlace(SafePlace selected) {
        Bundle fragState = new Bundle();
        fragState.putParcelable("safe_place", selected);
        ((CommonFragmentContainer)requireActivity()).setMainFragmentState(fragState);
        ((HomePackActivity) requireActivity()).lockDrawerClosed();
        DogSelectionSafePlaceFragment fragment = DogSelectionSafePlaceFragment.newInstance();
        requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, fragment)
                .addToBackStack("placesFragment")
                .commit();
        // Runs the transaction right away, as openAddPlace does.
        requireActivity().getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * In setup, a tap writes the place to the dog; otherwise it opens the place for editing.
     */
    public void onSafePlaceClick(SafePlace selected) {
        if (setup) {
            writeSafePlaceToDog(selected);
        } else {
            openEditSafePlace(selected);
        }
    }

    /**
     * Each message goes both to logcat and to the FileLog file, tagged with FRAGMENT_TAG; loge
     * does the same at error level.
     */
    private void logi(String msg) {
        Log.i(FRAGMENT_TAG,msg);
        FileLog.getInstance(getContext()).appendLog(FRAGMENT_TAG + " " + msg);
    }
    private void loge(String msg) {
        Log.e(FRAGMENT_TAG,msg);
        FileLog.getInstance(getContext()).appendLog(FRAGMENT_TAG + " " + msg);
    }

    /**
     * Clears the GoogleMap of a recycled row and sets MAP_TYPE_NONE, so the row drops its markers
     * and tiles before it is reused for another place.
     */
    private RecyclerView.RecyclerListener mRecycleListener = new RecyclerView.RecyclerListener() {
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            MapAdapter.ViewHolder ph = (MapAdapter.ViewHolder) holder;
            if (ph != null && ph.map != null) {
                ph.map.clear();
                ph.map.setMapType(GoogleMap.MAP_TYPE_NONE);
            }
        }
    };

}
