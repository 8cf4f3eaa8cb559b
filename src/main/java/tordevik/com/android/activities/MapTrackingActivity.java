/*
 * Keeps the dog's current position in dogLocation and its earlier positions in trackingPoints.
 * Either can change before the map is ready, so each drawing step checks gMap, and onMapReady
 * replays what was stored. The switch registers or unregisters a local broadcast receiver, and
 * locationReceiverStarted guards both so neither happens twice. Turning tracking off also erases
 * the track. The result built on back reflects the state at that moment.
 */
package tordevik.com.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import tordevik.com.android.R;
import tordevik.com.android.adapters.InfoWindowAdapter;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.DogLocation;
import tordevik.com.android.models.InfoWindowLocation;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.TrackingPoint;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MapTrackingActivity:
 * Full-screen map of one dog, opened by DogHomeActivity.showMapActivity for result 7 with the
 * extras dog, dog_location, tracking_status and (once loaded) safe_places. It shows the dog's last
 * known place and its safe places. With live tracking on, it follows the location pushes
 * (LOCATION_NOTIFICATION) of this dog: the dog marker moves and each earlier position stays on
 * the map as a track point. On leaving it returns tracking_status and the dog's latest latitude
 * and longitude.
 */
public class MapTrackingActivity extends AppCompatActivity implements OnMapReadyCallback,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Its slug filters incoming pushes, and its name titles the toolbar.
     */
    private Dog dog;
    private DogLocation dogLocation;
    /**
     * Mirrors the switch and is returned to the caller on back.
     */
    private boolean trackingStatus;
    private ArrayList<SafePlace> safePlaces = new ArrayList<>();
    /**
     * Holds earlier positions, oldest first. Once a point is drawn it keeps its marker, so turning
     * tracking off can remove it.
     */
    private ArrayList<TrackingPoint> trackingPoints = new ArrayList<>();

    private GoogleMap gMap;
    /**
     * At most one dog marker exists; setDogMarker removes the old one before adding a new one.
     */
    private Marker dogMarker;
    /**
     * True while locationReceiver is registered with LocalBroadcastManager.
     */
    private boolean locationReceiverStarted;

    /**
     * Location pushes for every dog arrive here; only this dog's, with a ui block, are drawn.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The payload arrives as JSON text in silent_data. A push for another dog returns
                // before any state changes.
                JSONObject silentDataObject = new JSONObject(intent.getStringExtra("silent_data"));
                if (!dog.get_slug().equals(silentDataObject.getString("dog_slug"))) {
                    return;
                }
                JSONObject locationDataObject = silentDataObject.getJSONObject("location_data");
                JSONObject lastKnownLocation = locationDataObject.optJSONObject("last_known_location");
                // optJSONObject returns null instead of throwing, so a push without
                // last_known_location or its ui block records nothing.
                if (lastKnownLocation == null || !lastKnownLocation.has("ui")) {
                    return;
                }
                JSONObject uiObject = lastKnownLocation.getJSONObject("ui");

                // The current position becomes a track point before it is replaced. After three
                // pushes, for example, the start position and the first two pushed positions are
                // track markers and the third is the dog marker.
                addTrackingPoint(dogLocation);
                dogLocation = new DogLocation(getApplicationContext(),
                        locationDataObject.getDouble("latitude"),
                        locationDataObject.getDouble("longitude"),
                        locationDataObject.getLong("timestamp"),
                        uiObject.getString("state"),
                        uiObject.getString("message"),
                        uiObject.getString("color"));
                dogLocation.setAccuracy(locationDataObject.getInt("accuracy"));

                // Before onMapReady the state is still updated, and onMapReady draws it later.
                if (gMap == null) {
                    return;
                }
                setDogMarker();
                // Recentres on the new position but keeps whatever zoom level the user has set.
                gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(dogLocation.getLatLng(), gMap.getCameraPosition().zoom));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_tracking);

        Intent intent = getIntent();
        dog = intent.getParcelableExtra("dog");
        dogLocation = intent.getParcelableExtra("dog_location");
        trackingStatus = intent.getBooleanExtra("tracking_status", false);
        // When safe places have not been loaded the extra is absent and the list stays empty.
        String safePlacesText = intent.getStringExtra("safe_places");
        if (safePlacesText != null) {
            try {
                JSONArray safePlaceArray = new JSONArray(safePlacesText);
                for (int i = 0; i < safePlaceArray.length(); i++) {
                    safePlaces.add(new SafePlace(safePlaceArray.getJSONObject(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.map_tracking_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(dog.get_name());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Switch trackingSwitch = (Switch) findViewById(R.id.map_tracking_switch);
        trackingSwitch.setChecked(trackingStatus);
        trackingSwitch.setOnCheckedChangeListener(this);
        // The receiver may start before the map is ready; pushes that arrive early are stored and
        // drawn in onMapReady.
        if (trackingStatus) {
            startLocationReceiver();
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map_tracking_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        trackingStatus = isChecked;
        if (isChecked) {
            startLocationReceiver();
        } else {
            stopLocationReceiver();
            // Turning tracking off removes every track marker and forgets the points, so turning
            // it on again starts a new track.
            for (TrackingPoint point : trackingPoints) {
                if (point.getMarker() != null) {
                    point.getMarker().remove();
                }
            }
            trackingPoints.clear();
        }
    }

    private void startLocationReceiver() {
        if (!locationReceiverStarted) {
            locationReceiverStarted = true;
            IntentFilter filter = new IntentFilter("tordevik.com.android.LOCATION_NOTIFICATION");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(locationReceiver, filter);
        }
    }

    private void stopLocationReceiver() {
        if (locationReceiverStarted) {
            locationReceiverStarted = false;
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(locationReceiver);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        gMap.getUiSettings().setMapToolbarEnabled(false);
        // Each marker gets an InfoWindowLocation as its tag, set in setDogMarker and
        // addTrackMarker, for the info windows of this adapter.
        gMap.setInfoWindowAdapter(new InfoWindowAdapter(this));

        for (SafePlace safePlace : safePlaces) {
            if (safePlace.getType() == SafePlace.TYPE.POLYGON) {
                // Polygons and circles use the stroke color with an added leading alpha byte as a
                // translucent fill. Places of any other type are not drawn.
                gMap.addPolygon(new PolygonOptions()
                        .fillColor(Color.parseColor("#3930CDD7"))
                        .strokeColor(Color.parseColor("#30CDD7"))
                        .strokeWidth(1.2f)
                        .add(safePlace.getBoundaryPts()));
            } else if (safePlace.getType() == SafePlace.TYPE.CIRCLE) {
                gMap.addCircle(new CircleOptions()
                        .center(safePlace.getCenter())
                        .radius(safePlace.getRadius())
                        .fillColor(Color.parseColor("#3930CDD7"))
                        .strokeColor(Color.parseColor("#30CDD7"))
                        .strokeWidth(1.2f));
            }
        }

        // Draws the track points recorded before the map existed.
        for (TrackingPoint point : trackingPoints) {
            addTrackMarker(point);
        }
        setDogMarker();
        // The first view centres on the dog at zoom 16; later pushes animate and keep the current
        // zoom.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(dogLocation.getLatLng(), 16));
    }

    /**
     * The dog marker at dogLocation, its info window showing the location's message: a first line
     * as the title, a second as the subtitle.
     */
    private void setDogMarker() {
        if (dogMarker != null) {
            dogMarker.remove();
        }
        dogMarker = gMap.addMarker(new MarkerOptions().position(dogLocation.getLatLng()));

        // A message with no newline gives a single line and an empty subtitle, and lines after the
        // second are dropped. For example, "Home\nSince noon" gives the title "Home" and the
        // subtitle "Since noon".
        String[] lines = dogLocation.getMsg().split("\n");
        InfoWindowLocation windowLocation = new InfoWindowLocation();
        windowLocation.setTitle(lines[0]);
        windowLocation.setSubtitle(lines.length >= 2 ? lines[1] : "");
        windowLocation.setImage(dogLocation.getIcon(this));
        windowLocation.setColor(dogLocation.getColor(this));
        windowLocation.setType(InfoWindowLocation.TYPE.CURRENT);
        dogMarker.setTag(windowLocation);
        // Only the dog marker opens its info window without a tap.
        dogMarker.showInfoWindow();
    }

    /**
     * Keeps the dog's previous position as a point of its track
     */
    private void addTrackingPoint(DogLocation location) {
        TrackingPoint point = new TrackingPoint(location);
        trackingPoints.add(point);
        // Before the map is ready the point is only stored; onMapReady draws it.
        if (gMap != null) {
            addTrackMarker(point);
        }
    }

    private void addTrackMarker(TrackingPoint point) {
        Marker marker = gMap.addMarker(new MarkerOptions()
                .position(point.getDogLocation().getLatLng())
                .alpha(0.5f));
        InfoWindowLocation windowLocation = new InfoWindowLocation();
        // The timestamp is read as seconds and multiplied by 1000 for Date, so 1000 becomes
        // 1,000,000 ms. It is shown as a short local time.
        windowLocation.setSubtitle(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(point.getTimestamp() * 1000)));
        windowLocation.setColor(point.getColor(this));
        windowLocation.setType(InfoWindowLocation.TYPE.TRACK);
        marker.setTag(windowLocation);
        point.setMarker(marker);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed so the result is set the same way.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hands the tracking status and the dog's latest position back to DogHomeActivity
     */
    @Override
    public void onBackPressed() {
        // The position returned is the latest pushed one, which may differ from the one passed in.
        Intent data = new Intent();
        data.putExtra("tracking_status", trackingStatus);
        data.putExtra("latitude", dogLocation.getLat());
        data.putExtra("longitude", dogLocation.getLng());
        setResult(RESULT_OK, data);
        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_bottom);
    }

    @Override
    protected void onDestroy() {
        // Unregisters only if still registered, so a receiver the switch left on does not outlive
        // the screen.
        stopLocationReceiver();
        super.onDestroy();
    }
}
