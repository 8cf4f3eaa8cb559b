/*
 * Declares the state of an Android screen that is at once a view click handler, an async-task
 * completion listener and a Google Maps ready callback, so view clicks, finished background
 * requests and the map load all come back to this one object. Its fields hold view references,
 * Bluetooth LE scanning and service bindings, map and safe-area shapes, journal loading flags and
 * firmware update progress. The final listeners and receivers are fixed when the object is built
 * and shared by every later callback. The boolean and nullable fields carry state from one
 * callback to the next.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import tordevik.com.android.adapters.DogStatsAdapter;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.listeners.TordeVikBleListener;
import tordevik.com.android.listeners.TordeVikGenericListener;
import tordevik.com.android.models.DogLocation;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.services.DogActivityService;
import tordevik.com.android.services.TordeVikBleService;

import java.io.File;
import java.util.ArrayList;

import no.nordicsemi.android.dfu.DfuProgressListener;

import org.json.JSONArray;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class DogHomeActivity extends FBActionBarActivity implements View.OnClickListener, AsyncTaskCompleteListener,
        OnMapReadyCallback {

    static final String TAG = "DogHomeActivity";
    /**
     * Final with no initializer, so Java requires every constructor to assign it exactly once, and
     * it cannot change afterwards.
     */
    private final boolean DEBUG;
    /**
     * A compile-time constant: classes that read it get the value true copied in when they are
     * compiled, so changing it means recompiling them too.
     */
    public static final boolean journalV3Flag = true;

    /**
     * These request codes are not unique. The value 2 is shared with
     * REQUEST_CODE_ACTIVITY_SERIES_START and ASK_MULTIPLE_PERMISSION_REQUEST_CODE, and the value 1
     * with REQUEST_CODE_ACTIVITY_SERIES. A result carrying 2 can't tell by its code alone which of
     * them started it.
     */
    public static final int POST_VIEW_ACTIVITY = 2;
    public static final int REQUEST_CODE_EDIT_DOG_ACTIVITY = 1;
    private static final int REQUEST_CODE_ACTIVITY_SERIES_START = 2;
    private static final int REQUEST_CODE_ACTIVITY_SERIES = 1;
    private static final int ASK_MULTIPLE_PERMISSION_REQUEST_CODE = 2;
    public static final int REQUEST_CODE_CAMERA_OPTION = 5;
    public static final int REQUEST_CODE_GALLERY_OPTION = 4;
    public static final int REQUEST_CODE_CROP = 6;

    /**
     * Same value, 7, as REQUEST_CODE_MAP_ACTIVITY just below, so a handler that switches on the
     * code cannot separate these two.
     */
    public static final int HANDLE_PERMISSION_MANUALLY_REQUEST = 7;

    public static final int REQUEST_CODE_MAP_ACTIVITY = 7;

    private static final String DOG_AVATAR_DOWNLOADED_INTENT = "dog-avatar-downloaded";
    private static final int REQUEST_CODE_ACTIVITY_SERIES_END = 3;
    private static final int REQUEST_CODE_CAMERA_PERMISSION = 8;
    public static final int REQUEST_CODE_GALLERY_PERMISSION = 9;
    private int _pTaskInterval;
    private ImageView _nivBackground;
    private TordeVikBleService mTordeVikBleService;
    private Runnable _mainDogActivityUpdater;
    private Activity self;
    private DogActivityService _dogActivityService;
    boolean _daServiceBounded;
    private androidx.appcompat.app.AlertDialog networkErrAlert;
    private boolean firstAttempt;
    private BluetoothDevice currentDevice;
    /**
     * Final and assigned only in a constructor, like DEBUG, so the scan interval is fixed for the
     * life of each instance.
     */
    private final int SCAN_INTERVAL;
    private String userName;
    private ImageView _ivSettings;
    private TextView mShare, mJournalTV, mEmptyJournalTv, mAddPostTv, mJournal2Tv, mLocationTv;
    private SwipeRefreshLayout _swipeRefreshView;
    private RelativeLayout mEmptyJournalView, mShareLayout, mLocationLayout, dogActivityLayout, mLoadingLayout;
    private LinearLayout mDogNameLayout, mGpsIconsLayout;
    private TextView _tvPickDog;
    private RelativeLayout mLocationHandleLayout;
    private ImageView rightArrowIV;
    private ImageView leftArrowIV;
    private ImageView mPostPaw;
    private RelativeLayout slideHandleButton;
    private ImageView mPostBowl;
    private ImageView mPostDrop;
    private ImageView mPostBall;
    private ImageView mAddPost;
    private ViewPager pager;
    private DogStatsAdapter adapter;
    private ProgressBar mProgressBar;
    private Uri picUri;
    private ImageView syncIcon;
    private int currentUserId;
    private UserDogRelation _userDogRelation;
    private File _currentPhotoFile;
    private String currentUserSlug;
    private String currentUserEmail;
    private boolean isNotificationEntry;
    private boolean isScanning;
    /**
     * Callback type for the BluetoothLeScanner API. mScanCallbackKitkat below is the
     * BluetoothAdapter.LeScanCallback type used by the older startLeScan API, so the two scan
     * paths need separate callback objects.
     */
    private ScanCallback mScanCallback;
    private ProgressDialog mUploadDialog;
    private String post_slug;
    private RecyclerView mRecyclerView;
    private int width;
    private int height;
    private JSONArray safePlaceArray;
    private MapView mMapView;
    private boolean mHide;
    private boolean gpsLayout;
    private ImageView mMapExpand;
    private TextView mSyncTextView;
    private BluetoothLeScanner scanner;
    private boolean hasJournalPosts;
    private boolean loadingJournalPosts;
    private int serverCheckSum;
    private String bluetoothId;
    private String dogName;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Java sets these to false by default, so each starts as not registered until the code sets
     * it.
     */
    private boolean locationReceiverStarted;
    private boolean didEnterBackgroundRegistered;
    private boolean receiverRegistered;
    private boolean didDownloadDogAvatarRegistered;
    private AlertDialog mFirmwareDialog;
    private ProgressDialog progressDialog;
    private String lastSyncTime;
    /**
     * Null by default. The Maps SDK hands out a GoogleMap only through onMapReady of the
     * OnMapReadyCallback this class implements.
     */
    private GoogleMap gMap;
    private String selectedDogSlug;
    private String selectedDogFW_V;
    private String selectedDogFWTarget;
    private String _currentPhotoPath;
    private DogLocation dogLocation;
    private Marker dogMarker;
    private int tzOffset;

    private SupportMapFragment mapFragment;
    private Handler _pTaskHandler;
    private String mAccessToken;
    /**
     * An osmdroid GeoPoint, while the polygon and circle lists below are Google Maps option types,
     * so a coordinate moving between the two map libraries has to be converted.
     */
    private GeoPoint safeCenterPoint;
    private ArrayList<PolygonOptions> polygonSafePlaceList;
    private ArrayList<CircleOptions> circleSafePlaceList;
    private ArrayList<SafePlace> safePlaces;
    private ImageView mJournalLoading;

    /**
     * This receiver and the other final listeners below must each be assigned exactly once in
     * every constructor. Registration tracked by the boolean flags can then always refer to the
     * same object.
     */
    private final BroadcastReceiver didEnterBackgroundReceiver;
    private final BroadcastReceiver didDownloadDogAvatar;
    private final AsyncTaskCompleteListener mJournalListener;
    private View.OnClickListener postClickListener;
    GestureDetector gestureDetector;
    private BroadcastReceiver networkStatusUpdateReceiver;
    Runnable stopScanRunnable;
    private TordeVikGenericListener genericBleListener;
    private TordeVikBleListener bleListener;
    private BluetoothAdapter.LeScanCallback mScanCallbackKitkat;
    /**
     * Final, unlike mConnection just below, which can be replaced later. The two bindings hold
     * independent references, and code that unbinds must pass the same object it used to bind.
     */
    private final ServiceConnection mServiceConnection;
    private ServiceConnection mConnection;
    private final AsyncTaskCompleteListener mFirmwareDownloadListener;
    private final DfuProgressListener mDfuProgressListener;
    private final BroadcastReceiver _receiver;
    private AsyncTaskCompleteListener mDogPictureListener;
    private final AsyncTaskCompleteListener mDailyTaskListener;
    private DogStatsAdapter.ICircleClickedListener circleClickedListener;
    private BroadcastReceiver locationReceiver;

}
