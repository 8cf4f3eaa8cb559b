/*
 * The older home of one dog: hosts HomeMainFragment for the current dog (the slug the pack list,
 * the leader board and the push screen store in the preferences), found in the cached user
 * dashboard, and asks the server for the dog's fresh values (its battery too). The "navigation" extra of a push
 * ("Daily View", "Weekly View", "Post View") opens that page over it. offline tells the older
 * screens whether the network was down when this screen last came up.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.deserializers.DeserializerForUserDogRelation;
import tordevik.com.android.fragments.HomeMainFragment;
import tordevik.com.android.managers.NetworkManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.utils.CacheFileUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends FBActionBarActivity implements AsyncTaskCompleteListener {

    static final String TAG = HomeActivity.class.getSimpleName();

    public static boolean offline = false;

    private HomeMainFragment homeMainFragment;
    private int currentUserId;
    private String userName;
    private String dogName;
    private String bluetoothId;
    private ProgressDialog uploadDialog;

    /**
     * The app-wide sync (FBApplication) reports its progress with ACTION_UPDATE_SYNC_TEXT: the
     * fragment's sync line shows it, and "done" ends the pull-to-refresh animation.
     */
    private final BroadcastReceiver syncTextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("msg");
            if ("done".equals(msg)) {
                homeMainFragment.stopManualSyncAnim();
                homeMainFragment.updateSyncText("");
            } else if ("searching".equals(msg)) {
                homeMainFragment.updateSyncText(getString(R.string.sync_searching, dogName));
            } else {
                homeMainFragment.updateSyncText(dogName + msg);
            }
        }
    };

    /**
     * The app-wide sync's firmware update (FBApplication), as the dog page shows the v1 service's: "start" (a
     * downloaded image passed its CRC check) asks the user, whose OK lets the next connection write it to the
     * collar; ACTION_PROGRESS_FIRMWARE moves the upload's bar; "success" ends it with a message, and "fail" (a
     * timed-out step) stops a running upload.
     */
    private final BroadcastReceiver firmwareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            if (intent.getAction().equals("ACTION_PROGRESS_FIRMWARE")) {
                if (uploadDialog == null) {
                    uploadDialog = new ProgressDialog(HomeActivity.this);
                    uploadDialog.setTitle(R.string.firmware_update_title);
                    uploadDialog.setMessage(getString(R.string.fw_uploading));
                    uploadDialog.setCancelable(false);
                    uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    uploadDialog.setMax(100);
                }
                uploadDialog.setProgress(intent.getIntExtra("progress", 0));
                uploadDialog.show();
            } else if ("start".equals(status)) {
                new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.firmware_update_title)
                        .setMessage(R.string.firmware_update_start_msg).setCancelable(false)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            FBApplication.get().setFirmwareUpdate(true);
                            FBApplication.get().forceSync(bluetoothId);
                        }).show();
            } else if (uploadDialog != null && uploadDialog.isShowing()) {
                uploadDialog.dismiss();
                if ("success".equals(status)) {
                    new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.firmware_update_title)
                            .setMessage(R.string.firmware_update_success_msg).setPositiveButton(R.string.ok, null).show();
                } else {
                    Toast.makeText(HomeActivity.this, R.string.fw_retry_msg, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        offline = FBApplication.get().networkManager.requestNetworkStatus() == NetworkManager.NETWORK_STATUS.OFFLINE;

        UserDogRelation userDogRelation = getUserDogRelation(AppSharedPreferences.getCurrentDogSlug(this));
        if (userDogRelation == null) {
            finish();
            return;
        }

        dogName = userDogRelation.get_dog().get_name();
        bluetoothId = userDogRelation.get_dog().get_bluetooth_id();
        homeMainFragment = HomeMainFragment.newInstance(userDogRelation);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, homeMainFragment, HomeMainFragment.FRAGMENT_TAG)
                .commit();

        if (!offline) {
            Api.get(this).getDogInfo(AppSharedPreferences.getAccessToken(this),
                    String.valueOf(userDogRelation.get_dog().get_id()), this, 2);
        }

        String navigationPage = getIntent().getStringExtra("navigation");
        if (navigationPage != null && !navigationPage.equals("")) {
            navigateTo(navigationPage);
        }
    }

    /**
     * The relation of the dog with this slug in the cached user dashboard; also keeps the user's
     * id and name. Null when there is no cache or no such dog.
     */
    private UserDogRelation getUserDogRelation(String dogSlug) {
        JSONObject userInfo = CacheFileUtils.getUserInfoJson(getApplicationContext());
        if (userInfo == null) {
            return null;
        }
        try {
            JSONObject userDashboard = userInfo.getJSONObject("user_dashboard");
            currentUserId = userDashboard.getInt("id");
            userName = userDashboard.getString("name");
            JSONArray relations = userDashboard.getJSONArray("relations");
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relation = relations.getJSONObject(i);
                if (relation.getJSONObject("dog").getString("slug").equals(dogSlug)) {
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    gsonBuilder.registerTypeAdapter(UserDogRelation.class, new DeserializerForUserDogRelation());
                    gsonBuilder.registerTypeAdapter(Dog.class, new DeserializerForDog());
                    return gsonBuilder.create().fromJson(relation.toString(), new TypeToken<UserDogRelation>() {
                    }.getType());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getCurrentUserId() {
        return currentUserId;
    }

    public String getUserName() {
        return userName;
    }

    private void navigateTo(String page) {
        Intent intent = getIntent();
        float points_scale = intent.getFloatExtra("points_scale", 10);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (page.equals("Daily View")) {
            Intent dailyIntent = new Intent(this, DailyActivity.class);
            dailyIntent.putExtra("date", sdf.format(Calendar.getInstance().getTime()));
            dailyIntent.putExtra("dog_id", intent.getIntExtra("dog_id", 0));
            dailyIntent.putExtra("dogName", intent.getStringExtra("dog_name"));
            dailyIntent.putExtra("daily_goal", Math.round(intent.getIntExtra("daily_goal", -1) / points_scale));
            dailyIntent.putExtra("show_meet_goals", intent.getBooleanExtra("meet_goals", false));
            dailyIntent.putExtra("point_scale", points_scale);
            AppSharedPreferences.setPointsScale(this, points_scale);
            startActivity(dailyIntent);
        } else if (page.equals("Weekly View")) {
            Intent weeklyIntent = new Intent(this, WeeklyViewActivity.class);
            weeklyIntent.putExtra("startDate", intent.getStringExtra("startDate"));
            weeklyIntent.putExtra("endDate", intent.getStringExtra("endDate"));
            weeklyIntent.putExtra("dog_id", intent.getIntExtra("dog_id", 0));
            weeklyIntent.putExtra("daily_goal", Math.round(intent.getIntExtra("daily_goal", -1) / points_scale));
            weeklyIntent.putExtra("similar_dogs_activity", Math.round(intent.getIntExtra("similar_dogs_activity", -1) / points_scale));
            startActivity(weeklyIntent);
        } else if (page.equals("Post View")) {
            Intent postViewIntent = new Intent(this, PostViewPushActivity.class);
            postViewIntent.putExtra("postId", intent.getIntExtra("post_id", -1));
            postViewIntent.putExtra("postOrigin", intent.getIntExtra("origin", -1));
            postViewIntent.putExtra("hasImage", intent.getBooleanExtra("hasPicture", false));
            postViewIntent.putExtra("activity", intent.getStringExtra("activity"));
            postViewIntent.putExtra("userName", intent.getStringExtra("userName"));
            postViewIntent.putExtra("date", intent.getStringExtra("date"));
            postViewIntent.putExtra("note", intent.getStringExtra("note"));
            postViewIntent.putExtra("hasLiked", intent.getBooleanExtra("user_liked", false));
            postViewIntent.putExtra("currentUserId", currentUserId);
            postViewIntent.putExtra("jsonArray", intent.getStringExtra("json_post"));
            postViewIntent.putExtra("index", intent.getIntExtra("index", 0));
            postViewIntent.putExtra("user_id", intent.getStringExtra("user_id"));
            startActivityForResult(postViewIntent, 2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        offline = FBApplication.get().networkManager.requestNetworkStatus() == NetworkManager.NETWORK_STATUS.OFFLINE;
        IntentFilter filter = new IntentFilter("ACTION_UPDATE_SYNC_TEXT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(syncTextReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncTextReceiver, filter);
        }
        IntentFilter firmware = new IntentFilter("ACTION_UPDATE_FIRMWARE");
        firmware.addAction("ACTION_PROGRESS_FIRMWARE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(firmwareReceiver, firmware, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(firmwareReceiver, firmware);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(syncTextReceiver);
        unregisterReceiver(firmwareReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: the dog's settings screen returns the edited dog
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && homeMainFragment != null) {
            Dog dog = data.getExtras().getParcelable("EDITED_DOG");
            if (dog != null) {
                homeMainFragment.updateDogInRelation(dog);
            }
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 2:
                ServiceResponse s = (ServiceResponse) result.get(0);
                JSONObject object = (JSONObject) s.get_extras();
                try {
                    JSONObject dog_obj = object.getJSONObject("dog");
                    CacheFileUtils.updateLocalCache(dog_obj.toString());
                    GsonBuilder gson_builder = new GsonBuilder();
                    gson_builder.registerTypeAdapter(Dog.class, new DeserializerForDog());
                    Gson gson = gson_builder.create();
                    Dog dog = gson.fromJson(dog_obj.toString(), Dog.class);
                    if (homeMainFragment.getView() != null) {
                        homeMainFragment.updateDogInRelation(dog);
                        if (dog_obj.has("battery_level")) {
                            homeMainFragment.setBatteryStatus(dog.getBattery_level());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
    }
}
