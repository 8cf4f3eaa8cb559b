/*
 * Lets the user mark a safe place on a map as either a circle (a draggable centre marker plus a
 * radius slider) or a four-cornered polygon (draggable corner markers), starting from the device
 * location or from a location geocoded from the dog's zip code. onCreateView restores saved state
 * and may ask for permissions, GPS and a location fix. onMapReady installs the drag listeners and
 * calls moveToLocation, which builds the home marker and both shapes once and afterwards only
 * moves them. onClick switches shape, toggles the map type, locates the user again, or validates
 * the form and then either sends an update (edit mode) or opens the Wi-Fi step. State is kept
 * across visits through the container's bundle and onSaveInstanceState, using the keys that
 * restoreData reads back.
 */
package tordevik.com.android.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.tordevik.android.lib.ble.util.FileLog;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.SphericalUtil;

import tordevik.com.android.R;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.GpsSetupActivity;
import tordevik.com.android.activities.SafeZoneSetupActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.BitmapHelper;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.deserializers.DeserializerForUserDogRelation;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.MapHelpers;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.widgets.VerticalSeekBar;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that getMapAsync delivers the map to onMapReady. Implements
 * OnClickListener so one onClick handles every button, including the host activity's next button
 * when that button is wired up in initializeControls.
 */
public class AddPlaceFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    public static final String FRAGMENT_TAG = "AddPlaceFragment";

    /**
     * Minimum side length in meters for the polygon. It is compared against SphericalUtil
     * distances, which are in meters.
     */
    private static final double SAFE_PLACE_DIAMETER_MIN = 80.0;
    /**
     * Works out to 40 m. It is the smallest circle radius the slider handler allows, and it is the
     * starting value of circleRadius.
     */
    private static final double SAFE_PLACE_RADIUS_MIN = SAFE_PLACE_DIAMETER_MIN / 2;
    /**
     * Diagonal of an 80 m square: sqrt(2 * 80²) = sqrt(12800) ≈ 113.14 m. Each polygon corner is
     * checked against the opposite corner with this value.
     */
    private static final double SAFE_PLACE_DIAGONAL_MIN = Math.sqrt(2 * Math.pow(SAFE_PLACE_DIAMETER_MIN, 2));
    /**
     * Minimum polygon area in square meters, compared with SphericalUtil.computeArea in
     * isPositionValid.
     */
    private static final double SAFE_PLACE_AREA_MIN = 0.8;
    /**
     * Radius in meters chosen with the slider. It is saved and restored as an int, and edit mode
     * sends it as the circle boundary.
     */
    private double circleRadius = SAFE_PLACE_RADIUS_MIN;
    private EditText addressEt;
    private EditText safePlaceNameEt;
    private ImageButton circleTypeBtn;
    private Button add;
    private MapView mapView;
    /**
     * Stays null until onMapReady runs. moveToLocation and the map-type button do nothing while it
     * is null.
     */
    private GoogleMap map;
    private VerticalSeekBar slider;

    private String name;

    /**
     * Null until it is restored from a bundle or set to CIRCLE by moveToLocation. The shape
     * buttons keep it equal to currentArea's type, so the edit payload matches the shape on
     * screen.
     */
    private SafePlace.TYPE type;
    private CircleArea circle;
    private RectangleArea rectangle;
    /**
     * Points at either circle or rectangle, whichever shape is visible. Its type is what
     * saveInstance stores.
     */
    private Area currentArea;
    private String address;
    /**
     * Camera zoom used by every camera move. It is restored from the live camera zoom saved in
     * saveInstance.
     */
    private float mapZoom = 17;
    /**
     * A null value means the shapes have not been built on the current map yet. moveToLocation
     * uses this to choose between creating and moving them, and the location code uses it to
     * decide whether a fallback is still needed.
     */
    private Marker homeMarker;
    private LatLng centerLocation;
    /**
     * Corners restored from a bundle or taken at submit time, always in the order TL, TR, BR, BL
     * produced by positionMapToArrayList.
     */
    private ArrayList<LatLng> rectPoints;
    private ProgressDialog progressDialog;
    private Dog dog;
    /**
     * Set when the user moves on or submits, so that onDestroyView saves the form into the
     * container's bundle instead of clearing it.
     */
    private boolean nextClicked = false;
    private boolean editMode = false;
    private SafePlace safePlaceToEdit = null;
    /**
     * Created anew for each current-location request. It holds the 5 s fallback that is cancelled
     * when a fix arrives.
     */
    private Handler locationReqTimeout;
    /**
     * Passed to every getCurrentLocation call. The CancellationTokenSource is not kept as a field.
     */
    private final CancellationToken cancellationToken = new CancellationTokenSource().getToken();
    /**
     * Runs 5 s after a current-location request unless the success listener removed it first.
     */
    private final Runnable locationReqCallback = new Runnable() {
        @Override
        public void run() {
            // If no marker has been placed yet, the map is centred on the dog's zip code. If a
            // position already exists it is kept and only an error is shown.
            if (homeMarker == null) {
                // use location based on the user zipcode
                setFakeStartingLocation();
                moveToLocation(centerLocation);
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                Utils.showCustomError(requireContext(), null, getString(R.string.device_location_not_avail));
            }
        }
    };
    private String dogSlug;
    private FusedLocationProviderClient locationProviderClient;
    private Location currentLocation;
    private ActivityResultLauncher<Intent> activityResultLauncher;
    private ActivityResultLauncher<String[]> permissionRequestLauncher;
    /**
     * Handles the result of the updateSafePlace call in onClick. Only job id 100, the id passed
     * there, is acted on.
     */
    private final AsyncTaskCompleteListener asyncTaskCompleteListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int jobId, List results) {

            // safe place updated successfully
            if (jobId == 100) {
                // Closes the dialog that onClick opened before it sent the request.
                progressDialog.dismiss();

                // update the safe place object and then remove the fragment from backstack
                DataManager.getInstance(requireContext()).updateSafePlace(safePlaceToEdit);
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        }

        @Override
        public void onTaskError(int jobId, ServiceResponse serviceResponse) {
            if (jobId == 100) {
                progressDialog.dismiss();
                Utils.showStdError(requireContext(), null);
            }
        }
    };

    public AddPlaceFragment() {
    }

    public static AddPlaceFragment newInstance() {
        return new AddPlaceFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The result launchers are registered here because the Activity Result API requires
        // registration before the fragment is started.
        super.onCreate(savedInstanceState);

        // create a new activity result launcher
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
            // does the device GPS enabled ?
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                createProgressDialog(getString(R.string.get_position));
                startRequestLocation();
            } else {
                setFakeStartingLocation();
                moveToLocation(centerLocation);
            }
        });
        // register a new permissions request callback
        permissionRequestLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> {
                    // A fix is requested only when both location permissions are granted and GPS
                    // is on. statusGpsCheck shows its own dialog when GPS is off, and the fallback
                    // location is then set here as well.
                    if (permissions.get(Manifest.permission.ACCESS_COARSE_LOCATION) && permissions.get(Manifest.permission.ACCESS_FINE_LOCATION) && statusGpsCheck()) {
                        createProgressDialog(getString(R.string.get_position));
                        startRequestLocation();
                    } else {
                        setFakeStartingLocation();
                        moveToLocation(centerLocation);
                    }
                });
        // The fused client is created once and reused for every later location request.
        locationProviderClient = LocationServices.getFusedLocationProviderClient(requireActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.add_place_fragment_layout, container, false);

        // Restores state in priority order. The container's bundle comes first, because it is
        // filled by onDestroyView when the user navigates away and comes back. Saved instance
        // state comes next.
        Bundle b = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
        if (b != null)
            restoreData(b);
        else if (savedInstanceState != null)
            restoreData(savedInstanceState);
        else
            getArguments();

        initializeControls(v);
        setFonts();

        // Ask to user to enable GPS
        if (centerLocation == null && !editMode) {
            // checkPermissions returns true only if permissions are already granted and GPS is on.
            // Otherwise the permission launcher or the GPS dialog continues the flow
            // asynchronously.
            if (checkPermissions()) {
                createProgressDialog(getString(R.string.get_position));
                startRequestLocation();
            }
        }
        // MapView needs its lifecycle calls forwarded. getMapAsync later calls onMapReady on this
        // fragment.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return v;
    }

    @SuppressWarnings("unchecked")
    private void restoreData(@Nullable Bundle b) {
        // A missing "address" key keeps the current address. Other keys overwrite their fields
        // even when absent, for example rectPoints becomes null.
        this.address = b.getString("address") == null ? this.address : b.getString("address");
        this.name = b.getString("name");
        this.mapZoom = b.getFloat("zoom", this.mapZoom);
        this.centerLocation = b.getParcelable("centerPoint");
        // -1 is passed when no type was saved.
        this.type = SafePlace.TYPE.fromInt(b.getInt("type", -1));
        this.rectPoints = b.getParcelableArrayList("rectPoints");
        // Radius was saved as an int. A value of 0 or a missing key keeps the current radius, 40 m
        // by default.
        this.circleRadius = b.getInt("circleRadius") > 0 ? b.getInt("circleRadius") : this.circleRadius;
        this.dog = b.getParcelable("dog");
        this.editMode = b.getBoolean("editMode");
        this.safePlaceToEdit = b.getParcelable("safe_place");

        // retrieve correct dog from dog slug
        if (this.dog == null) {
            List<String> dogSlugs = b.getStringArrayList("dog_slugs");
            if (dogSlugs != null && dogSlugs.size() > 0) {
                this.dogSlug = dogSlugs.get(0);
                this.dog = getDogObject(CacheFileUtils.getUserInfoJson(requireContext()));
            }
        }
    }

    /**
     * Returns true only when permissions are already granted and GPS is enabled. When permissions
     * are missing it launches the request and returns false, and the launcher's callback
     * continues.
     */
    private boolean checkPermissions() {
        if (!hasRequestedPermissions()) {
            logi("GPS permissions not enabled, asking to user");
            permissionRequestLauncher.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        } else// permission is ok, check if the GPS is enabled
            return statusGpsCheck();

        return false;
    }

    private boolean hasRequestedPermissions() {
        // Below Android 6.0 permissions are granted at install time, so only newer versions check
        // at runtime. && binds tighter than ||, so both permissions must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M // Build version is less than Android 6.0
                || requireActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && requireActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the GPS provider is off it shows the enable-GPS dialog and returns false. Callers then
     * wait for that dialog's buttons.
     */
    public boolean statusGpsCheck() {
        LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
            return false;
        }
        logi("GPS is enabled!");
        return true;
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // "Yes" opens the system location settings through activityResultLauncher, so the return
        // is handled in onCreate's callback. "No" falls back to the zip-code location.
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> activityResultLauncher.launch(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton("No", (dialog, which) -> {
                    dialog.cancel();
                    setFakeStartingLocation();
                    moveToLocation(centerLocation);
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds and shows a new non-cancelable dialog each time and replaces the field. Only the most
     * recent dialog is dismissed by the later callbacks.
     */
    public void createProgressDialog(String message) {
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Works in two stages. It uses the last known location if it is fresh, and otherwise asks for
     * a high-accuracy current fix, with locationReqCallback as a 5 s fallback.
     */
    private void startRequestLocation() {
        try {
            if (locationProviderClient == null) {
                logi("locationProviderClient:null");
                return;
            }
            // retrieve current location from fused location client
            // NOTE - this might not be truly current if the device has been locked for some time
            locationProviderClient.getLastLocation().addOnSuccessListener(requireActivity(), location -> {
                // if the last location is less than 5 minutes old and the safe place map has not already centered on the current location, then use this location without asking for the current location
                // This will help to provide a faster UX
                if (location != null && (System.currentTimeMillis() - location.getTime() < 1000 * 60 * 5) && (AddPlaceFragment.this.homeMarker == null)) {
                    setLocation(location.getLatitude(), location.getLongitude());
                    moveToLocation(centerLocation);
                } else {
                    // asking for current location...
                    locationProviderClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationToken).addOnSuccessListener(location1 -> {
                        // With no fix available the pending 5 s fallback is left to run.
                        if (location1 == null) return;
                        // Cancels the pending 5 s fallback so that it cannot override the fix that
                        // just arrived.
                        locationReqTimeout.removeCallbacksAndMessages(null);
                        setLocation(location1.getLatitude(), location1.getLongitude());
                        moveToLocation(centerLocation);
                    });
                    // fallback to the last location if the current location is unable to load in 5 seconds
                    locationReqTimeout = new Handler();
                    locationReqTimeout.postDelayed(locationReqCallback, 5000);
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
            setFakeStartingLocation();
        }
    }

    /**
     * Geocodes the dog's zip code, using a Locale built from the dog's country, and takes the
     * first match. The fixed coordinates are used when the lookup fails or finds nothing.
     * setLocation then reverse-geocodes the chosen point to fill the address.
     */
    private void setFakeStartingLocation() {
        LatLng latLng = new LatLng(39.090207, -94.586698);
        final Locale locale = new Locale(dog.get_country());
        Geocoder geocoder = new Geocoder(requireContext(), locale);
        List<Address> addresses;
        try {
            addresses = geocoder.getFromLocationName(dog.get_zip(), 1);
            if (addresses.size() > 0) {
                latLng = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setLocation(latLng.latitude, latLng.longitude);
    }

    /**
     * Applies the app fonts to the button and both text fields.
     */
    private void setFonts() {
        add.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));
        safePlaceNameEt.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_heavy));
        addressEt.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));
    }

    /**
     * Looks up the views, sets their initial state from restored fields, and wires all listeners.
     * It must run before setFonts and before any code that touches slider, addressEt or add.
     */
    private void initializeControls(View v) {
        mapView = v.findViewById(R.id.map);
        add = v.findViewById(R.id.add_place_btn);
        safePlaceNameEt = v.findViewById(R.id.safe_place_et);
        addressEt = v.findViewById(R.id.address_et);
        circleTypeBtn = v.findViewById(R.id.circle_btn);
        ImageButton polygonTypeBtn = v.findViewById(R.id.polygon_btn);
        ImageButton mapTypeBtn = v.findViewById(R.id.map_type_btn);
        ImageButton userLocationBtn = v.findViewById(R.id.user_location_btn);
        slider = v.findViewById(R.id.slider);

        if (editMode) {
            String text = getString(R.string.save);
            // Turns the save label into title case, for example "SAVE" becomes "Save".
            add.setText(Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase());
        }

        // Tints the three toolbar icons with one fixed colour, using SRC_ATOP so the icon shape is
        // kept.
        mapTypeBtn.getDrawable().setColorFilter(Color.parseColor("#5C5C5C"), PorterDuff.Mode.SRC_ATOP);
        polygonTypeBtn.getDrawable().setColorFilter(Color.parseColor("#5C5C5C"), PorterDuff.Mode.SRC_ATOP);
        circleTypeBtn.getDrawable().setColorFilter(Color.parseColor("#5C5C5C"), PorterDuff.Mode.SRC_ATOP);

        // pre-fill controls
        if (this.address != null)
            addressEt.setText(address);

        if (this.name != null)
            safePlaceNameEt.setText(name);

        // The slider is shown only for the circle. The circle button is hidden while the circle is
        // active and shown in polygon mode. A null type is treated like the circle.
        if (this.type != null) {
            switch (type) {
                case CIRCLE:
                    slider.setVisibility(View.VISIBLE);
                    circleTypeBtn.setVisibility(View.GONE);
                    break;
                case POLYGON:
                    slider.setVisibility(View.GONE);
                    circleTypeBtn.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            slider.setVisibility(View.VISIBLE);
            circleTypeBtn.setVisibility(View.GONE);
        }

        // assign listeners
        add.setOnClickListener(this);
        circleTypeBtn.setOnClickListener(this);
        polygonTypeBtn.setOnClickListener(this);
        mapTypeBtn.setOnClickListener(this);
        userLocationBtn.setOnClickListener(this);

        // setMin is only available from Android 8.0, older versions offset the progress by the minimum radius
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            slider.setMin(40);
            slider.setMax(1600);
        } else
            slider.setMax(1560);

        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // logic for circle radius
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    circleRadius = progress;
                else
                    circleRadius = progress + 40;
                // Clamps to the minimum radius, for example if a progress below 40 were ever
                // reported.
                if (circleRadius < SAFE_PLACE_RADIUS_MIN) circleRadius = SAFE_PLACE_RADIUS_MIN;

                // Resizes the rendered map circle as the slider moves, truncating the radius to
                // whole meters.
                if (circle != null) circle.update(circleRadius);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Pressing Enter geocodes the typed address and moves both shapes, the home marker and the
        // camera to the first match. Returning true consumes the key so no newline is inserted.
        addressEt.setOnKeyListener((v1, keyCode, event) -> {
            // If the event is a key-down event on the "enter" button
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                final Geocoder geocoder = new Geocoder(requireContext(), Locale.getDefault());
                List<Address> addresses;
                try {
                    addresses = geocoder.getFromLocationName(addressEt.getText().toString(), 1);
                    if (addresses.size() > 0) {
                        Address a = addresses.get(0);
                        LatLng latLng = new LatLng(a.getLatitude(), a.getLongitude());
                        rectangle.setCenter(latLng);
                        circle.setCenter(latLng);
                        homeMarker.setPosition(latLng);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mapZoom));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        });

        // In these setup hosts the activity's next button is routed to onClick, where it takes the
        // same path as the add button.
        if (requireActivity() instanceof SafeZoneSetupActivity || requireActivity() instanceof ExceptionActivity || requireActivity() instanceof GpsSetupActivity) {
            ((CommonFragmentContainer) requireActivity()).showBackArrow();
            ((CommonFragmentContainer) requireActivity()).hideNextButton();
            TextView nextBtn = requireActivity().findViewById(R.id.next);
            nextBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Cleared so that moveToLocation builds a new marker and new shapes on this map.
        // onDestroyView clears the previous map.
        homeMarker = null;
        map = googleMap;

        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Tapping the map closes the soft keyboard.
        map.setOnMapClickListener(latLng -> Utils.hideKeyboard(requireActivity()));

        // The home marker is draggable only in circle mode, so dragging it moves the circle. In
        // polygon mode every drag comes from a rectangle corner.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                // For a corner, startDrag records where it began so that an invalid drop can be
                // reverted, and the home marker follows the rectangle's centroid.
                if (marker.equals(homeMarker) && currentArea.equals(circle)) {
                    circle.setCenter(marker.getPosition());
                    rectangle.setCenter(marker.getPosition());
                } else {
                    rectangle.startDrag(marker);
                    rectangle.update(marker);
                    updateHomeMarker();
                }
            }

            @Override
            public void onMarkerDrag(Marker marker) {

                // During a corner drag, update recolours the shape while it is invalid but does
                // not revert it, because the state is DRAGGING.
                if (marker.equals(homeMarker) && currentArea.equals(circle)) {
                    circle.setCenter(marker.getPosition());
                    rectangle.setCenter(marker.getPosition());
                } else {
                    rectangle.update(marker);
                    updateHomeMarker();
                }
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // Both shapes return to NOT_DRAGGING before update runs. update only reverts an
                // invalid corner in that state.
                rectangle.setDragState(DRAG_STATE.NOT_DRAGGING);
                circle.setDragState(DRAG_STATE.NOT_DRAGGING);
                if (marker.equals(homeMarker) && currentArea.equals(circle)) {
                    final LatLng markerPosition = marker.getPosition();
                    circle.setCenter(markerPosition);
                    rectangle.setCenter(markerPosition);
                    // Only the end of a home-marker drag commits a new centre. Corner drags change
                    // the rectangle but not centerLocation.
                    centerLocation = markerPosition;
                } else {
                    rectangle.endDrag();
                    rectangle.update(marker);
                    updateHomeMarker();
                }
            }
        });

        // if center location is already saved and we are pausing and resuming fragment, then reposition it
        if (centerLocation != null) {
            moveToLocation(centerLocation);
        }

    }

    /**
     * Keeps the home marker on the rectangle's centroid, the mean of its four corners.
     */
    private void updateHomeMarker() {
        homeMarker.setPosition(rectangle.getCenter());
    }

    /**
     * Sets the centre first, then reverse-geocodes it into the address field. If geocoding fails
     * or returns no result, the exception is caught and the previous address stays.
     */
    private void setLocation(double latitude, double longitude) {
        centerLocation = new LatLng(latitude, longitude);
        try {
            final Geocoder geocoder = new Geocoder(requireContext(), Locale.getDefault());
            List<android.location.Address> addresses;

            addresses = geocoder.getFromLocation(centerLocation.latitude, centerLocation.longitude, 1);

            android.location.Address address = addresses.get(0);
            this.address = Utils.getLocationAddressStr(address);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the map exists. The first call builds the home marker and both shapes.
     * Later calls only move the shapes, the marker and the camera, then fill the address field.
     */
    private void moveToLocation(LatLng centerLocation) {

        if (map == null)
            return;

        if (homeMarker == null) {
            // The home marker icon is scaled to 70×70 px.
            int height = 70;
            int width = 70;
            BitmapDrawable bitmapdraw = (BitmapDrawable) getResources().getDrawable(R.drawable.home_marker);
            Bitmap b = bitmapdraw.getBitmap();
            Bitmap smallMarker = Bitmap.createScaledBitmap(b, width, height, true);

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(centerLocation)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                    .zIndex(3); // z-index moved to top of all markers

            homeMarker = map.addMarker(markerOptions);

            circle = new CircleArea(centerLocation);
            rectangle = new RectangleArea(centerLocation);

            if (this.type != null) {
                // Restored corners are reused. Without them, a default box is built around the
                // centre.
                if (this.rectPoints != null) rectangle.setLatLngs(this.rectPoints);
                else // user might switched from circle to rectangle layout, or from rectangle to circle layout
                    rectangle.init();

                rectangle.render(map);
                // circleRadius was restored from the bundle, or is 40 m by default.
                circle.setRadius((int) circleRadius);
                circle.render(map);

                // Both shapes are rendered, and the inactive one is hidden, so switching later
                // only needs show and hide.
                switch (this.type) {
                    case CIRCLE:
                        rectangle.hide();
                        homeMarker.setDraggable(true);
                        currentArea = circle;
                        break;
                    case POLYGON:
                        circle.hide();
                        homeMarker.setDraggable(false);
                        currentArea = rectangle;
                        break;
                }

            } else {
                // With no restored type the circle starts active at its default 75 m radius, and
                // the rectangle is rendered hidden for a later switch.
                type = SafePlace.TYPE.CIRCLE; // set circle type as default

                rectangle.init();
                rectangle.render(map);
                rectangle.hide();

                circle.render(map);
                homeMarker.setDraggable(true);
                currentArea = circle;

            }
            // Converts the radius back to slider progress, for example 75 m becomes progress 75,
            // or 35 below Android 8.0. Setting it also triggers onProgressChanged, which syncs
            // circleRadius.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                slider.setProgress(circle.getRadius());
            } else
                slider.setProgress(circle.getRadius() - 40);
        } else {
            circle.setCenter(centerLocation);
            rectangle.setCenter(centerLocation);
            homeMarker.setPosition(centerLocation);
        }
        // Closes the progress dialog opened by whichever request led here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(centerLocation, mapZoom));

        // Shows the address from the last setLocation or restore.
        addressEt.setText(address);
    }

    @Override
    public void onResume() {
        // The MapView is resumed and paused in step with the fragment, as MapView requires.
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
        // Removes a pending location fallback so it cannot run after the view is gone.
        if (locationReqTimeout != null) locationReqTimeout.removeCallbacks(locationReqCallback);
        // Removes the markers and shapes. onMapReady resets homeMarker, so they are rebuilt later.
        if (map != null) map.clear();

        // After a Next or submit the form is saved into the container's bundle so it can be
        // restored on return. Otherwise the shape and text keys are removed. Under
        // ExceptionActivity it returns early and stores nothing back.
        Bundle b = ((CommonFragmentContainer) requireActivity()).getSavedMainFragmentState();
        if (b == null) b = new Bundle();
        if (nextClicked) {
            saveInstance(b);
            nextClicked = false;
        } else if (requireActivity() instanceof ExceptionActivity)
            return;
        else cleanInstance(b);
        ((CommonFragmentContainer) requireActivity()).setMainFragmentState(b);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInstance(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Writes the keys that restoreData reads. Shape data is written only once the map and home
     * marker exist, because the shapes are built with the marker.
     */
    private void saveInstance(Bundle outState) {
        outState.putString("address", addressEt.getText().toString());
        outState.putString("name", safePlaceNameEt.getText().toString());
        outState.putParcelable("dog", dog);
        if (map != null && homeMarker != null) {
            // The home marker's position is saved as the centre, which in polygon mode is the
            // rectangle's centroid.
            LatLng centroidPosition = homeMarker.getPosition();
            // rect area data
            outState.putParcelableArrayList("rectPoints", rectangle.getLatLngs());
            outState.putParcelable("centerPoint", centroidPosition);
            outState.putInt("type", currentArea.getType().getValue());
            // Saves the live camera zoom so that the user's zoom level is kept.
            outState.putFloat("zoom", map.getCameraPosition().zoom);
            outState.putInt("circleRadius", circle.getRadius());
        }
        if (currentLocation != null)
            outState.putParcelable("currentLocation", currentLocation);
    }

    /**
     * Removes only the form and shape keys. dog, editMode, safe_place and dog_slugs stay in the
     * bundle.
     */
    private void cleanInstance(Bundle outState) {
        outState.remove("address");
        outState.remove("name");
        outState.remove("zoom");
        outState.remove("type");
        outState.remove("rectPoints");
        outState.remove("centerPoint");
        outState.remove("circleRadius");
    }

    @Override
    public void onClick(View v) {

        // The add button and the host's next button share one path. The other ids switch shape,
        // toggle the map type or locate the user again.
        switch (v.getId()) {
            case R.id.add_place_btn:
            case R.id.next:
                // if we are editing an existing safe place, validate the data and call the update API
                if (this.editMode) {
                    if (!validate()) break;

                    // Keeps the form in the container's bundle when this view is destroyed.
                    nextClicked = true; // to avoid the removal of the arguments

                    //  update safe place api
                    try {
                        JSONObject boundaryCircle = null;
                        JSONArray points;
                        JSONArray latLng;
                        JSONObject jsonObject = new JSONObject();
                        JSONObject updateData = new JSONObject();
                        updateData.put("name", safePlaceNameEt.getText().toString());
                        updateData.put("address", addressEt.getText().toString());

                        switch (type) {
                            case CIRCLE:
                                // The circle radius is in meters and is converted to yards for the
                                // API.
                                double radius = circleRadius;
                                if (circle != null) centerLocation = circle.getCenter();
                                boundaryCircle = new JSONObject();
                                latLng = new JSONArray();
                                // The centre is sent as [latitude, longitude].
                                latLng.put(centerLocation.latitude);
                                latLng.put(centerLocation.longitude);

                                boundaryCircle.put("point", latLng);
                                boundaryCircle.put("radius_in_yards", Utils.metersToYards(radius));

                                updateData.put("boundary_circle", boundaryCircle);

                                // update the local safe place object
                                this.safePlaceToEdit.setCenter(centerLocation);
                                this.safePlaceToEdit.setRadius(radius);
                                break;
                            case POLYGON:
                                points = new JSONArray();
                                // edited points order: TL,TR,BR,BL
                                this.rectPoints = rectangle.getLatLngs();
                                for (LatLng point : rectPoints) {
                                    latLng = new JSONArray();
                                    latLng.put(point.latitude);
                                    latLng.put(point.longitude);
                                    points.put(latLng);
                                }

                                //added the last point i.e. TL coordinates again
                                latLng = new JSONArray();
                                latLng.put(this.rectPoints.get(0).latitude);
                                latLng.put(this.rectPoints.get(0).longitude);
                                points.put(latLng);
                                updateData.put("boundary_polygon", points);

                                // update the local safe place object
                                this.safePlaceToEdit.setBoundaryPts(this.rectPoints.toArray(new LatLng[this.rectPoints.size()]));

                                break;
                        }


                        jsonObject.put("update_data", updateData);
                        createProgressDialog(getString(R.string.updating_safe_place));
                        // Job id 100 routes the result to asyncTaskCompleteListener, which
                        // dismisses the dialog and stores safePlaceToEdit.
                        Api.get(requireContext()).updateSafePlace(AppSharedPreferences.getAccessToken(requireContext()),
                                this.safePlaceToEdit.getSlug(), jsonObject, asyncTaskCompleteListener, 100);

                        // update local safe place object

                        this.safePlaceToEdit.setAddress(addressEt.getText().toString());
                        this.safePlaceToEdit.setName(safePlaceNameEt.getText().toString());
                        this.safePlaceToEdit.setType(type.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (map != null) {
                    if (validate()) {
                        nextClicked = true;
                        Utils.hideKeyboard(requireActivity());
                        // For a new place the form goes on to the Wi-Fi step. The state is saved
                        // by onDestroyView because nextClicked is set.
                        showWifiNetworkFragment();
                    }
                }
                break;
            case R.id.circle_btn:
                circleTypeBtn.setVisibility(View.GONE);
                slider.setVisibility(View.VISIBLE);
                // The circle is recentred on the home marker, which in polygon mode tracks the
                // rectangle's centroid, so the circle appears where the rectangle was.
                circle.setCenter(homeMarker.getPosition());

                circle.show();
                rectangle.hide();

                homeMarker.setDraggable(true);

                currentArea = circle;
                type = currentArea.getType();
                break;
            case R.id.polygon_btn:
                // In polygon mode the home marker is locked so that only corners can be dragged.
                // The rectangle keeps its own corners and is not recentred.
                circleTypeBtn.setVisibility(View.VISIBLE);
                slider.setVisibility(View.GONE);
                circle.hide();
                rectangle.show();

                homeMarker.setDraggable(false);

                currentArea = rectangle;
                type = currentArea.getType();
                break;
            case R.id.map_type_btn:
                if (map == null)
                    break;
                // Toggles between the normal and satellite map types.
                if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                else
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.user_location_btn:
                // Starts a location request. With the home marker already placed, it always asks
                // for a fresh fix.
                createProgressDialog(getString(R.string.get_position));
                startRequestLocation();
                break;
        }
    }

    /**
     * Both fields must be non-blank after trimming. If both are blank, only the address alert is
     * shown, because it replaces the name alert.
     */
    private boolean validate() {
        AlertDialog error = null;
        if (safePlaceNameEt.getText().toString().trim().isEmpty())
            error = Utils.createAlert(requireContext(), this.getString(R.string.error).toUpperCase(), this.getString(R.string.enter_safe_place_name), true, this.getString(R.string.ok), null, null, null);
        if (addressEt.getText().toString().trim().isEmpty())
            error = Utils.createAlert(requireContext(), this.getString(R.string.error).toUpperCase(), this.getString(R.string.enter_safe_place_address), true, this.getString(R.string.ok), null, null, null);

        if (error != null) {
            error.show();
            return false;
        }
        return true;
    }

    @SuppressWarnings("SameParameterValue")
    private Dog getDogObject(JSONObject json) {
        try {
            JSONArray relationsArray = json.getJSONObject("user_dashboard").getJSONArray("relations");
            Type type = new TypeToken<UserDogRelation>() {
            }.getType();
            JSONObject userDogRelationJsonObject = null;
            for (int i = 0; i < relationsArray.length(); i++) {
                if (((JSONObject) relationsArray.get(i)).getJSONObject("dog").getString("slug").equals(this.dogSlug)) {
                    userDogRelationJsonObject = ((JSONObject) relationsArray.get(i));
                    break;
                }
            }
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(UserDogRelation.class, new DeserializerForUserDogRelation());
            gsonBuilder.registerTypeAdapter(Dog.class, new DeserializerForDog());
            Gson gson = gsonBuilder.create();
            UserDogRelation userDogRelation = gson.fromJson(userDogRelationJsonObject.toString(), type);
            return userDogRelation.get_dog();

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the activity's container with the Wi-Fi step and adds it to the back stack. Only
     * the enter and pop-exit slides are animated.
     */
    private void showWifiNetworkFragment() {
        AddPlaceWifiSettings wifiSettings = AddPlaceWifiSettings.newInstance();
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_in_right,  // enter
                        0,  // exit
                        0,  // popEnter
                        R.anim.slide_out_right  // popExit
                )
                .replace(R.id.container, wifiSettings)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Keys for the rectangle's four corner markers and positions.
     */
    enum EDGE {
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    enum BOUNDS {N, NW, NE, E, SE, S, SW, W}

    /**
     * update reverts an invalid corner only in NOT_DRAGGING. While DRAGGING it only recolours the
     * shape.
     */
    enum DRAG_STATE {DRAGGING, NOT_DRAGGING}

    /**
     * Base for the two shapes, with hooks that do nothing by default. The subclasses override them
     * and declare their own type field, which their getType returns.
     */
    public abstract static class Area {

        public LatLng center;
        public SafePlace.TYPE type;
        public DRAG_STATE dragState = DRAG_STATE.NOT_DRAGGING;

        public SafePlace.TYPE getType() {
            return type;
        }

        public void init() {
        }

        public void render(GoogleMap map) {
        }

        public void show() {
        }

        public void hide() {
        }

        public void setCenter(LatLng position) {
            this.center = position;
        }

        public LatLng getCenter() {
            return this.center;
        }

        public void setDragState(DRAG_STATE state) {
            this.dragState = state;
        }
    }

    /**
     * An inner class, so it can read the fragment's resources for its colours. render must be
     * called before show, hide or setCenter, which use the created circle.
     */
    public class CircleArea extends Area {

        final SafePlace.TYPE type = SafePlace.TYPE.CIRCLE;
        private Circle circle;
        // default circle radius
        private int radius = 75;

        CircleArea(LatLng center) {
            super();
            this.center = center;
        }

        int getRadius() {
            return this.radius;
        }

        /**
         * The radius can be set before rendering. Once the circle exists it is resized
         * immediately.
         */
        public void setRadius(int radius) {
            this.radius = radius;
            if (this.circle != null) this.circle.setRadius(radius);
        }

        @Override
        public SafePlace.TYPE getType() {
            return this.type;
        }

        @Override
        public void render(GoogleMap map) {
            this.circle = map.addCircle(new CircleOptions()
                    .center(this.center)
                    .radius(this.radius)
                    .fillColor(getResources().getColor(R.color.safe_place_area_valid))
                    .strokeColor(getResources().getColor(R.color.safe_place_area_stroke_valid))
                    .strokeWidth(1.2f)
                    .zIndex(1)
            );
        }

        @Override
        public void show() {
            this.circle.setVisible(true);
        }

        @Override
        public void hide() {
            this.circle.setVisible(false);
        }

        @Override
        public void setCenter(LatLng position) {
            super.setCenter(position);
            this.circle.setCenter(position);
        }

        /**
         * Truncates the slider's double radius to whole meters, for example 40.9 becomes 40.
         */
        public void update(double radius) {
            this.setRadius((int) radius);
        }
    }

    /**
     * The rectangle's corners are draggable markers. latLngs is a copy of their positions that is
     * refreshed by resetLatLngs, and the polygon is drawn from that copy in the order TL, TR, BR,
     * BL.
     */
    public class RectangleArea extends Area {

        final SafePlace.TYPE type = SafePlace.TYPE.POLYGON;
        private Polygon polygon;
        private GoogleMap map;
        private HashMap<EDGE, LatLng> latLngs;
        private HashMap<EDGE, Marker> markers;
        private BitmapDescriptor validEdgeMarker;
        private BitmapDescriptor invalidEdgeMarker;
        private int validAreaColor;
        private int validStrokeAreaColor;
        private int invalidAreaColor;
        private int invalidStrokeAreaColor;
        /**
         * Corner position at drag start. update moves the corner back here if the drop is invalid.
         */
        private LatLng dragStartEdgePosition;
        private LatLng dragStartHomePosition;

        /**
         * Loads the corner icons and the valid and invalid colours once, so drags only swap them.
         */
        RectangleArea(LatLng center) {
            super();
            markers = new HashMap<>();
            this.center = center;
            this.validEdgeMarker = loadEdgeIcon(R.drawable.polygon_marker);
            this.invalidEdgeMarker = loadEdgeIcon(R.drawable.polygon_marker_invalid);

            this.validAreaColor = getResources().getColor(R.color.safe_place_area_valid);
            this.validStrokeAreaColor = getResources().getColor(R.color.safe_place_area_stroke_valid);

            this.invalidAreaColor = getResources().getColor(R.color.safe_place_area_invalid);
            this.invalidStrokeAreaColor = getResources().getColor(R.color.safe_place_area_stroke_invalid);
        }

        @Override
        public void init() {

            // The default box extends ±0.00068° in latitude and ±0.000952° in longitude from the
            // centre, so it spans 0.00136° by 0.001904°.
            LatLng bottomLeftVertexCoords = new LatLng(this.center.latitude - .00068, this.center.longitude - .000952); // 4th edge of the polygon
            LatLng bottomRightVertexCoords = new LatLng(this.center.latitude - .00068, this.center.longitude + .000952); // 3rd edge of the polygon
            LatLng topRightVertexCoords = new LatLng(this.center.latitude + .00068, this.center.longitude + .000952); // 2nd edge of the polygon
            LatLng topLeftVertexCoords = new LatLng(this.center.latitude + .00068, this.center.longitude - .000952); // 1st edge of the polygon

            latLngs = new HashMap<>();
            latLngs.put(EDGE.TOP_LEFT, topLeftVertexCoords);
            latLngs.put(EDGE.TOP_RIGHT, topRightVertexCoords);

            latLngs.put(EDGE.BOTTOM_RIGHT, bottomRightVertexCoords);
            latLngs.put(EDGE.BOTTOM_LEFT, bottomLeftVertexCoords);
        }

        @Override
        public SafePlace.TYPE getType() {
            return this.type;
        }

        ArrayList<LatLng> getLatLngs() {
            return positionMapToArrayList();
        }

        /**
         * Expects at least four points in the order TL, TR, BR, BL, the same order getLatLngs
         * returns. Extra points are ignored.
         */
        public void setLatLngs(ArrayList<LatLng> latLngs) {
            this.latLngs = new HashMap<>();

            this.latLngs.put(EDGE.TOP_LEFT, latLngs.get(0));
            this.latLngs.put(EDGE.TOP_RIGHT, latLngs.get(1));
            this.latLngs.put(EDGE.BOTTOM_RIGHT, latLngs.get(2));
            this.latLngs.put(EDGE.BOTTOM_LEFT, latLngs.get(3));
        }

        /**
         * Scales a drawable to a 60×60 px marker icon.
         */
        private BitmapDescriptor loadEdgeIcon(int drawableId) {
            final int height = 60;
            final int width = 60;
            final Bitmap b = Bitmap.createScaledBitmap(BitmapHelper.drawableToBitmap(getResources().getDrawable(drawableId)), width, height, true);
            return BitmapDescriptorFactory.fromBitmap(b);
        }

        private BitmapDescriptor getEdgeIcon(boolean validState) {
            return validState ? this.validEdgeMarker : this.invalidEdgeMarker;
        }

        @ColorInt
        private int getAreaColor(boolean validState) {
            return validState ? this.validAreaColor : this.invalidAreaColor;
        }

        @ColorInt
        private int getStrokeAreaColor(boolean validState) {
            return validState ? this.validStrokeAreaColor : this.invalidStrokeAreaColor;
        }

        /**
         * One options object is reused with a new position for each corner, and each addMarker
         * call creates a separate marker. HashMap order does not matter because markers are stored
         * by corner key.
         */
        @Override
        public void render(GoogleMap map) {
            this.map = map;
            MarkerOptions markerOptions = new MarkerOptions()
                    .anchor(0.5f, 0.5f)
                    .icon(this.getEdgeIcon(true))
                    .zIndex(2)
                    .draggable(true);
            for (HashMap.Entry<EDGE, LatLng> entry : this.latLngs.entrySet()) {
                EDGE key = entry.getKey();
                LatLng value = entry.getValue();
                markerOptions.position(value);
                Marker marker = map.addMarker(markerOptions);
                markers.put(key, marker);
            }

            this.polygon = map.addPolygon(new PolygonOptions()
                    .fillColor(this.getAreaColor(true))
                    .strokeColor(this.getStrokeAreaColor(true))
                    .strokeWidth(1.2f)
                    .zIndex(1)
                    .addAll(positionMapToArrayList())
            );
        }

        @Override
        public void show() {
            for (HashMap.Entry<EDGE, Marker> entry : this.markers.entrySet()) {
                Marker value = entry.getValue();
                value.setVisible(true);
            }
            this.polygon.setVisible(true);
        }

        @Override
        public void hide() {
            for (HashMap.Entry<EDGE, Marker> entry : this.markers.entrySet()) {
                Marker value = entry.getValue();
                value.setVisible(false);
            }
            this.polygon.setVisible(false);
        }

        /**
         * The centroid is the mean of the four marker positions. For example, corners at latitudes
         * 10 and 12 give 11. It reads the markers, so render must have run.
         */
        @Override
        public LatLng getCenter() {
            double latitude = 0.0;
            double longitude = 0.0;
            for (HashMap.Entry<EDGE, Marker> entry : this.markers.entrySet()) {
                Marker value = entry.getValue();
                longitude += value.getPosition().longitude;
                latitude += value.getPosition().latitude;
            }
            this.center = new LatLng(latitude / 4, longitude / 4);
            return this.center;
        }

        /**
         * Shifts every corner by the difference between the new position and the stored centre,
         * which keeps the shape and size. For example, moving the centre from latitude 10 to 10.5
         * adds 0.5 to each corner.
         */
        @Override
        public void setCenter(LatLng position) {

            double deltaLatitude = position.latitude - this.center.latitude;
            double deltaLongitude = position.longitude - this.center.longitude;

            for (HashMap.Entry<EDGE, Marker> entry : this.markers.entrySet()) {
                Marker value = entry.getValue();
                LatLng vertexCoordinates = value.getPosition();
                double currentLatitude = vertexCoordinates.latitude + deltaLatitude;
                double currentLongitude = vertexCoordinates.longitude + deltaLongitude;
                value.setPosition(new LatLng(currentLatitude, currentLongitude));
            }

            this.resetLatLngs();
            this.polygon.setPoints(this.positionMapToArrayList());
            this.center = position;
        }

        /**
         * Turns the keyed corners into the polygon's vertex order TL, TR, BR, BL. A missing key
         * gives a null entry.
         */
        private ArrayList<LatLng> positionMapToArrayList() {
            ArrayList<LatLng> list = new ArrayList<>();
            list.add(this.latLngs.get(EDGE.TOP_LEFT));
            list.add(this.latLngs.get(EDGE.TOP_RIGHT));
            list.add(this.latLngs.get(EDGE.BOTTOM_RIGHT));
            list.add(this.latLngs.get(EDGE.BOTTOM_LEFT));
            return list;
        }

        private HashMap<BOUNDS, LatLng> coordinateBounds(LatLng location, double radiusInMeters) {
            LatLng north = SphericalUtil.computeOffset(location, radiusInMeters, 0);
            LatLng east = SphericalUtil.computeOffset(location, radiusInMeters, 90);
            LatLng south = SphericalUtil.computeOffset(location, radiusInMeters, 180);
            LatLng west = SphericalUtil.computeOffset(location, radiusInMeters, 270);
            LatLng northWest = new LatLng(north.latitude, west.longitude);
            LatLng northEast = new LatLng(north.latitude, east.longitude);
            LatLng southWest = new LatLng(south.latitude, west.longitude);
            LatLng southEast = new LatLng(south.latitude, east.longitude);

            HashMap<BOUNDS, LatLng> m = new HashMap<>();

            m.put(BOUNDS.N, north);
            m.put(BOUNDS.E, east);
            m.put(BOUNDS.W, west);
            m.put(BOUNDS.S, south);

            m.put(BOUNDS.NW, northWest);
            m.put(BOUNDS.NE, northEast);
            m.put(BOUNDS.SW, southWest);
            m.put(BOUNDS.SE, southEast);

            return m;
        }

        /**
         * Finds which corner a marker is by a linear search. It returns null for any other marker,
         * such as the home marker.
         */
        private EDGE getMarkerEdgeType(Marker m) {
            for (HashMap.Entry<EDGE, Marker> entry : this.markers.entrySet()) {
                EDGE key = entry.getKey();
                Marker vertex = entry.getValue();
                if (vertex.equals(m)) return key;
            }

            return null;
        }

        /**
         * Runs three checks in order. First, the two sides and the diagonal that touch the moved
         * corner must be at least 80 m and about 113.14 m. Second, no corner may cross the
         * opposite side. Third, the area must be at least 0.8 m². For example, dragging TL to 79 m
         * from TR fails the first check.
         */
        private boolean isPositionValid(Marker m) {

            boolean isValid = true;
            EDGE edgeType = this.getMarkerEdgeType(m);
            Marker topLeftMarker = markers.get(EDGE.TOP_LEFT);
            Marker topRightMarker = markers.get(EDGE.TOP_RIGHT);
            Marker bottomRightMarker = markers.get(EDGE.BOTTOM_RIGHT);
            Marker bottomLeftMarker = markers.get(EDGE.BOTTOM_LEFT);

            // calculate distance b/w between vertex
            double distanceTL2TR = SphericalUtil.computeDistanceBetween(topLeftMarker.getPosition(), topRightMarker.getPosition());
            double distanceTR2BR = SphericalUtil.computeDistanceBetween(topRightMarker.getPosition(), bottomRightMarker.getPosition());
            double distanceBR2BL = SphericalUtil.computeDistanceBetween(bottomRightMarker.getPosition(), bottomLeftMarker.getPosition());
            double distanceTL2BL = SphericalUtil.computeDistanceBetween(topLeftMarker.getPosition(), bottomLeftMarker.getPosition());
            double distanceTL2BR = SphericalUtil.computeDistanceBetween(topLeftMarker.getPosition(), bottomRightMarker.getPosition());
            double distanceTR2BL = SphericalUtil.computeDistanceBetween(topRightMarker.getPosition(), bottomLeftMarker.getPosition());


            switch (edgeType) {
                case TOP_LEFT:
                    logi("isPositionValid() edgeType:TOP_LEFT SAFE_PLACE_DIAMETER_MIN:" + SAFE_PLACE_DIAMETER_MIN + " distanceTL2TR:" + distanceTL2TR + " distanceTL2BL:" + distanceTL2BL);
                    logi("isPositionValid() edgeType:TOP_LEFT SAFE_PLACE_DIAGONAL_MIN:" + SAFE_PLACE_DIAGONAL_MIN + " distanceTL2BR:" + distanceTL2BR);
                    isValid = !((distanceTL2TR < SAFE_PLACE_DIAMETER_MIN) || (distanceTL2BR < SAFE_PLACE_DIAGONAL_MIN) || (distanceTL2BL < SAFE_PLACE_DIAMETER_MIN));
                    break;
                case TOP_RIGHT:
                    logi("isPositionValid() edgeType:TOP_RIGHT SAFE_PLACE_DIAMETER_MIN:" + SAFE_PLACE_DIAMETER_MIN + " distanceTR2BR:" + distanceTR2BR + " distanceTL2TR:" + distanceTL2TR);
                    logi("isPositionValid() edgeType:TOP_RIGHT SAFE_PLACE_DIAGONAL_MIN:" + SAFE_PLACE_DIAGONAL_MIN + " distanceTR2BL:" + distanceTR2BL);
                    isValid = !((distanceTR2BR < SAFE_PLACE_DIAMETER_MIN) || (distanceTR2BL < SAFE_PLACE_DIAGONAL_MIN) || (distanceTL2TR < SAFE_PLACE_DIAMETER_MIN));
                    break;
                case BOTTOM_LEFT:
                    logi("isPositionValid() edgeType:BOTTOM_LEFT SAFE_PLACE_DIAMETER_MIN:" + SAFE_PLACE_DIAMETER_MIN + " distanceTL2BL:" + distanceTL2BL + " distanceBR2BL:" + distanceBR2BL);
                    logi("isPositionValid() edgeType:BOTTOM_LEFT SAFE_PLACE_DIAGONAL_MIN:" + SAFE_PLACE_DIAGONAL_MIN + " distanceTR2BL:" + distanceTR2BL);
                    isValid = !((distanceTL2BL < SAFE_PLACE_DIAMETER_MIN) || (distanceTR2BL < SAFE_PLACE_DIAGONAL_MIN) || (distanceBR2BL < SAFE_PLACE_DIAMETER_MIN));
                    break;
                case BOTTOM_RIGHT:
                    logi("isPositionValid() edgeType:BOTTOM_RIGHT SAFE_PLACE_DIAMETER_MIN:" + SAFE_PLACE_DIAMETER_MIN + " distanceBR2BL:" + distanceBR2BL + " distanceTR2BR:" + distanceTR2BR);
                    logi("isPositionValid() edgeType:BOTTOM_RIGHT SAFE_PLACE_DIAGONAL_MIN:" + SAFE_PLACE_DIAGONAL_MIN + " distanceTL2BR:" + distanceTL2BR);
                    isValid = !((distanceBR2BL < SAFE_PLACE_DIAMETER_MIN) || (distanceTL2BR < SAFE_PLACE_DIAGONAL_MIN) || (distanceTR2BR < SAFE_PLACE_DIAMETER_MIN));
                    break;
            }
            if (!isValid) return false;

            logi("isPositionValid() TopLeftLat:" + topLeftMarker.getPosition().latitude + " BottomLeftLat:" + bottomLeftMarker.getPosition().latitude + " - TopRightLat:" + topRightMarker.getPosition().latitude + " BottomRightLat:" + bottomRightMarker.getPosition().latitude);
            logi("isPositionValid() TopLeftLng:" + topLeftMarker.getPosition().longitude + " TopRightLng:" + topRightMarker.getPosition().longitude + " - BottomLeftLng:" + bottomLeftMarker.getPosition().longitude + " BottomRightLat:" + bottomRightMarker.getPosition().longitude);
            // First to do a simple check of the 4 points
            isValid = !(topLeftMarker.getPosition().latitude < bottomLeftMarker.getPosition().latitude || topRightMarker.getPosition().latitude < bottomRightMarker.getPosition().latitude || topLeftMarker.getPosition().longitude > topRightMarker.getPosition().longitude || bottomLeftMarker.getPosition().longitude > bottomRightMarker.getPosition().longitude);
            if (!isValid) return false;

            // Geometric area must be at least SAFE_PLACE_AREA_MIN square meters
            double computedArea = SphericalUtil.computeArea(this.positionMapToArrayList());
            logi("isPositionValid() SAFE_PLACE_AREA_MIN:" + SAFE_PLACE_AREA_MIN + " computedArea:" + computedArea);
            isValid = !(computedArea < SAFE_PLACE_AREA_MIN);

            return isValid;
        }

        /**
         * Validates the moved corner and colours it and the polygon. While dragging, an invalid
         * shape only turns red. Once the drag has ended, an invalid corner is animated back to its
         * start and the valid colours are kept.
         */
        void update(Marker m) {

            // normalize the position
            this.resetLatLngs();

            boolean valid = this.isPositionValid(m);
            boolean reverted = false;
            if (this.dragState.equals(DRAG_STATE.NOT_DRAGGING) && !valid) {
                // move the vertex back to where the drag started
                EDGE edgeType = this.getMarkerEdgeType(m);
                int edgePosition;
                // The index matches the vertex order of positionMapToArrayList, so the animation
                // moves the matching polygon vertex.
                if (edgeType.equals(EDGE.TOP_LEFT)) edgePosition = 0;
                else if (edgeType.equals(EDGE.TOP_RIGHT)) edgePosition = 1;
                else if (edgeType.equals(EDGE.BOTTOM_RIGHT)) edgePosition = 2;
                else edgePosition = 3;
                MapHelpers.animateMarkerToPositionWithPolygon(m, this.polygon, edgePosition, this.dragStartEdgePosition, new MapHelpers.LatLngInterpolator.Spherical());
                // The marker is moved to its start position at once so that latLngs picks up the
                // reverted corner. The polygon points are then left to the animation instead of
                // being set here.
                m.setPosition(this.dragStartEdgePosition);
                this.resetLatLngs();
                this.dragStartHomePosition = null;
                this.dragStartEdgePosition = null;
                valid = true;
                reverted = true;
            }
            m.setIcon(this.getEdgeIcon(valid));
            this.polygon.setFillColor(this.getAreaColor(valid));
            this.polygon.setStrokeColor(this.getStrokeAreaColor(valid));
            if (!reverted) this.polygon.setPoints(this.positionMapToArrayList());
        }

        /**
         * Marks the drag as started and records the corner's current position for a possible
         * revert in update.
         */
        void startDrag(Marker m) {
            this.setDragState(DRAG_STATE.DRAGGING);

            EDGE edgeType = this.getMarkerEdgeType(m);
            this.dragStartHomePosition = this.getCenter();
            this.dragStartEdgePosition = this.latLngs.get(edgeType);

        }

        void endDrag() {
            this.setDragState(DRAG_STATE.NOT_DRAGGING);
        }

        /**
         * Rebuilds the position map from the markers, the source of truth while corners are
         * dragged.
         */
        private void resetLatLngs() {
            this.latLngs = new HashMap<>();
            for (HashMap.Entry<EDGE, Marker> entry : this.markers.entrySet()) {
                EDGE key = entry.getKey();
                Marker marker = entry.getValue();
                this.latLngs.put(key, marker.getPosition());
            }
        }
    }

    /**
     * Writes to both logcat and the file log, under this fragment's tag.
     */
    private void logi(String message) {
        Log.i(FRAGMENT_TAG, message);
        FileLog.getInstance(requireContext()).appendLog(FRAGMENT_TAG + " " + message);
    }

    @SuppressWarnings("unused")
    private void loge(String message) {
        Log.e(FRAGMENT_TAG, message);
        FileLog.getInstance(requireContext()).appendLog(FRAGMENT_TAG + " " + message);
    }
}
