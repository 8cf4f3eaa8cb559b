/*
 * Runs a dog's home screen. Photos are taken with the camera or picked from the gallery, then
 * cropped together with the stats for the day shown in the pager, and the result is offered to the
 * share targets found on the device. The screen also merges edited dog JSON into the cached
 * "userInfo" file and requests daily activity series for date windows around a given day. It
 * routes to the weekly, daily or post view using the extras of the intent that started it, and it
 * switches the journal list, empty view, loading view and location panel. Photo capture stores the
 * target file and URI in fields before the camera starts, and each returned result is identified
 * by the request codes below. The sync icon is driven from outside through updateSyncText and
 * notifyMainDogActivityChange.
 */
package tordevik.com.android.activities;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.security.ProviderInstaller;
import tordevik.com.android.R;
import tordevik.com.android.adapters.DogStatsAdapter;
import tordevik.com.android.adapters.ShareAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.fragments.HomeMainFragment;
import tordevik.com.android.managers.PermissionManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DogHomeActivity extends FBActionBarActivity implements View.OnClickListener, AsyncTaskCompleteListener, OnMapReadyCallback {
    /**
     * These request codes must stay distinct so that returned results can be told apart.
     * GALLERY_INTENT_REQUEST_CODE is also handed to CreatePostActivity's gallery helper, so both
     * paths report under the same code.
     */
    private static final int TAKE_PICTURE_REQUEST_CODE = 5;
    private static final int CROP_PICTURE_REQUEST_CODE = 6;
    private static final int GALLERY_INTENT_REQUEST_CODE = 4;
    /**
     * Both this field and _currentPhotoPath are set by createImageFile. The path copy carries a
     * "file:" prefix, while the File holds the bare location.
     */
    private File _currentPhotoFile;
    private String _currentPhotoPath;
    private UserDogRelation _userDogRelation;
    private DogStatsAdapter adapter;
    private int currentUserId;
    private String currentUserSlug;
    private String mAccessToken;
    private ImageView mAddPost;
    private RelativeLayout mEmptyJournalView;
    private TextView mJournal2Tv;
    private ImageView mJournalLoading;
    private RelativeLayout mLoadingLayout;
    private RelativeLayout mLocationLayout;
    private TextView mLocationTv;
    private ImageView mPostBall;
    private ImageView mPostBowl;
    private ImageView mPostDrop;
    private ImageView mPostPaw;
    private RecyclerView mRecyclerView;
    private ViewPager pager;
    private String lastSyncTime;
    private int tzOffset;
    /**
     * When this is true, hidePostIcons hides the four post icons whatever it is asked.
     */
    private boolean gpsLayout;
    /**
     * Set by showJournalPosts and read by showLocation to decide which journal panel to hide or
     * restore.
     */
    private boolean hasJournalPosts;
    /**
     * showLocation uses this to decide whether the loading view and animation should stay alive
     * while the location panel is on top.
     */
    private boolean loadingJournalPosts;
    /**
     * Passed to every getActivitySeries call in getDogActivityDetails; the trailing integer of
     * each call (1, 2 or 3) tells which date window the response belongs to.
     */
    private final AsyncTaskCompleteListener mDailyTaskListener;
    /**
     * This is matched in onRequestPermissionsResult, which resumes the camera capture once the
     * permission is granted.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 8;

    /**
     * Offers three labelled options. The branch is chosen by comparing the picked label with the
     * same string resources, so the labels and the comparisons have to stay in step.
     */
    private void openPhotoDialog() {
        CharSequence options[] = new CharSequence[]{getString(R.string.take_photo), getString(R.string.choose_lib), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_photo);
        builder.setItems(options, (di, i) -> {
            if (options[i].equals(getString(R.string.take_photo))) {
                String[] permissions = new String[]{permission.CAMERA};
                // When the permission is already available the camera starts at once. Otherwise
                // the capture continues in onRequestPermissionsResult under
                // PERMISSION_REQUEST_CAMERA.
                if (PermissionManager.checkAndRequest(this, permissions, PERMISSION_REQUEST_CAMERA))
                    dispatchTakePictureIntent();

            } else if (options[i].equals(getString(R.string.choose_lib))) {
                // When the gallery cannot be opened, a permission request goes out with code 9.
                // onRequestPermissionsResult has no case for that code, so its result builds no
                // message here.
                if (!CreatePostActivity.dispatchOpenGalleryIntent(this, GALLERY_INTENT_REQUEST_CODE)) {
                    CreatePostActivity.requestGalleryPermission(this, 9);
                }
            } else if (options[i].equals(getString(R.string.cancel))) {
                di.dismiss();
            }
        });
        builder.show();
    }

    private Uri picUri;

    /**
     * If the image file cannot be created, the IOException is swallowed, photoFile stays null and
     * no camera is launched. picUri is kept in a field so the same content URI is still available
     * when the capture result returns.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
        }
        if (photoFile != null) {
            // FileProvider only grants the URI if this authority matches a provider declared for
            // the app. Otherwise getUriForFile throws.
            picUri = FileProvider.getUriForFile(this, "com.tordevik.android.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
            startActivityForResult(takePictureIntent, TAKE_PICTURE_REQUEST_CODE);
        }
    }

    /**
     * The name follows the pattern JPEG_yyyyMMdd_HHmmss_ plus a random suffix plus .jpg.
     * createTempFile adds the suffix, so two captures within the same second still get different
     * files.
     */
    private File createImageFile() throws IOException {
        Utils.logi(getApplicationContext(), "ExternalFiles", "DogHome::createImageFile()");
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // This is app-specific external storage. If getExternalFilesDir returns null,
        // createTempFile falls back to the system temp directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        _currentPhotoPath = "file:" + image.getAbsolutePath();
        _currentPhotoFile = image;
        return image;
    }

    /**
     * Opens a plain image picker whose result comes back under GALLERY_INTENT_REQUEST_CODE.
     */
    private void dispatchOpenGalleryIntent() {
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        pickPhotoIntent.setType("image/*");
        startActivityForResult(pickPhotoIntent, GALLERY_INTENT_REQUEST_CODE);
    }

    /**
     * Only the camera code is handled. A grant starts the capture. A denial either sends the user
     * to settings or shows a retry alert, depending on whether Android will still show the prompt.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String message = null;
        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();

                } else {
                    // After the user has chosen not to be asked again, this returns false and a
                    // new request would not show a prompt, so the user is pointed to the app's
                    // settings page instead.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission.CAMERA)) {
                        explain(getString(R.string.need_perm_go_settings_camera));
                    } else {
                        message = getString(R.string.need_perm_camera);
                    }
                }
                break;
        }

        // message is set only when the prompt can still be shown. Choosing "Ok" re-requests the
        // same permissions with the same code, which comes back through this method again.
        if (message != null) {
            Utils.createAlert(this, "Warning", message, false, "Ok",
                    (dialog, which) -> {
                        PermissionManager.checkAndRequest(this, permissions, requestCode);
                    }, "Cancel", (dialog, id) -> dialog.dismiss()).show();
        }
    }

    /**
     * Builds a "package:" URI for this app so the settings screen opens on its details page; the
     * page is started for result under code 7.
     */
    private void explain(String msg) {
        Utils.createAlert(this, null, msg, false, "Yes", (dialogInterface, idx) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 7);
        }, "Cancel", (dialogInterface, idx) -> dialogInterface.dismiss()).show();
    }

    /**
     * Asks for a fixed 600x600 square output and passes the dog's name along with the date and
     * stats for the pager's current page. The adapter is indexed by that page position, so
     * _userDogRelation, adapter and pager must all be initialised first.
     */
    private void crop(Uri picUri) {
        Intent cropIntent = new Intent(this, CropActivity.class);
        cropIntent.setData(picUri);
        cropIntent.putExtra("outputX", 600);
        cropIntent.putExtra("outputY", 600);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", true);
        cropIntent.putExtra("name", _userDogRelation.get_dog().get_name());
        cropIntent.putExtra("date", adapter.getDate(pager.getCurrentItem()));
        HashMap<String, String> map = adapter.getActivityDetails(pager.getCurrentItem());
        // When the adapter has no details for that page, only the name and date go to the crop
        // screen.
        if (map != null) {
            cropIntent.putExtra("activity_val", map.get("activity_val"));
            cropIntent.putExtra("goal", map.get("goal"));
            cropIntent.putExtra("health_index", map.get("health_index"));
            cropIntent.putExtra("sleep_score", map.get("sleep_score"));
            cropIntent.putExtra("calories", map.get("calories"));
            cropIntent.putExtra("dist", map.get("dist"));
        }
        startActivityForResult(cropIntent, CROP_PICTURE_REQUEST_CODE);
    }

    /**
     * Lists every activity that accepts an image through ACTION_SEND. With exactly one candidate
     * it is launched directly; otherwise a chooser dialog built from ShareAdapter is shown. The
     * local adapter shadows the stats adapter field within this method.
     */
    private void showShareIntents(Uri cropped) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, cropped);

        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
        final ShareAdapter adapter = new ShareAdapter(infos, this, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.complete_action_using);
        builder.setAdapter(adapter, (dialog, item) -> {
            ResolveInfo itemI = (ResolveInfo) adapter.getItem(item);
            // This package is served through the SDK ShareDialog with bitmap content rather than
            // through the send intent.
            if (itemI.activityInfo.packageName.equals("com.facebook.katana")) {
                try {
                    SharePhotoContent shareContent = sharePostOnFB(cropped);
                    ShareDialog shareDialog = new ShareDialog(this);
                    shareDialog.show(shareContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (itemI.activityInfo.packageName.equals("com.twitter.android")) {
                // setPackage pins the shared intent to the chosen app. Because the intent is
                // reused, every click sets the package again before starting it.
                intent.setPackage(itemI.activityInfo.packageName);
                startActivity(intent);
            } else {
                intent.setPackage(itemI.activityInfo.packageName);
                startActivity(intent);
            }

        });
        // The dialog is created before the count check but is shown only when there is not exactly
        // one target. With zero targets the dialog is shown with an empty list.
        AlertDialog alert = builder.create();

        if (adapter.getCount() == 1) {
            ResolveInfo info = (ResolveInfo) adapter.getItem(0);
            // a single share target is launched directly, without showing the list
            if (info.activityInfo.packageName.equals("com.facebook.katana")) {
                try {
                    SharePhotoContent shareContent = sharePostOnFB(cropped);
                    ShareDialog shareDialog = new ShareDialog(this);
                    shareDialog.show(shareContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                intent.setPackage(info.activityInfo.packageName);
                startActivity(intent);
            }
        } else {
            alert.show();
        }
    }

    /**
     * Decodes the whole cropped image into a Bitmap through the content resolver, which can throw
     * on an unreadable URI. Both callers catch any exception and only print it. The caption is
     * left empty.
     */
    private SharePhotoContent sharePostOnFB(Uri cropped) throws Exception {
        Bitmap image = MediaStore.Images.Media.getBitmap(
                this.getContentResolver(),
                cropped
        );
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .setCaption("")
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        return content;
    }

    /**
     * Sets bluetooth_id on every cached relation whose dog slug matches, then rewrites "userInfo".
     * The file is rewritten even when nothing matched. A missing key throws JSONException before
     * the write, so the cache file stays unchanged in that case.
     */
    private void updateLocalCache(String dog_slug, Dog editDog) {
        JSONObject userJson = CacheFileUtils.getUserInfoJson(getApplicationContext());
        if (userJson == null) return;
        try {
            // update local cache
            JSONObject dash = userJson.getJSONObject("user_dashboard");
            JSONArray relations = dash.getJSONArray("relations");
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relation = relations.getJSONObject(i);
                JSONObject relationDog = relation.getJSONObject("dog");
                if (relationDog.getString("slug").equals(dog_slug)) {
                    relationDog.put("bluetooth_id", editDog.get_bluetooth_id());
                }
            }
            String finalJson = userJson.toString();
            CacheFileUtils.writeToFile(getApplicationContext(), "userInfo", finalJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the edited dog, merges it into every cached dog with the same slug, writes the cache
     * back and returns the last merged object. It returns null when there is no cache, when the
     * JSON is malformed or when no slug matched.
     */
    private JSONObject updateLocalCache(String editDogJson) {
        JSONObject userJson = CacheFileUtils.getUserInfoJson(getApplicationContext());
        if (userJson == null) return null;
        JSONObject editDog = null;
        JSONObject dogFullVersionFromCache = null;
        try {
            editDog = new JSONObject(editDogJson);
            JSONObject dash = userJson.getJSONObject("user_dashboard");
            JSONArray relations = dash.getJSONArray("relations");
            for (int i = 0; i < relations.length(); i++) {
                JSONObject relation = relations.getJSONObject(i);
                JSONObject dogObject = relation.getJSONObject("dog");
                if (dogObject.getString("slug").equals(editDog.getString("slug"))) {
                    // A failed merge is caught per dog, so the loop and the cache write still go
                    // ahead. Any keys put before the failure stay applied.
                    try {
                        updateJsonObjects(dogObject, editDog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    dogFullVersionFromCache = dogObject;
                }
            }
            String finalJson = userJson.toString();
            CacheFileUtils.writeToFile(getApplicationContext(), "userInfo", finalJson);
            return dogFullVersionFromCache;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Merges newObject into oldObject in place. Keys present only in oldObject are kept, arrays
     * and plain values overwrite, and nested objects are merged key by key. For example, old
     * {"a":1,"b":{"c":2,"d":3}} merged with new {"b":{"c":5},"type":"x"} gives
     * {"a":1,"b":{"c":5,"d":3}}. If oldObject lacks a key whose new value is an object,
     * getJSONObject throws and the exception leaves this level with its remaining keys unmerged.
     */
    private void updateJsonObjects(JSONObject oldObject, JSONObject newObject) throws Exception {
        Iterator<String> keys = newObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();

            // the "type" key is never copied
            if (key.equals("type")) {
                continue;
            }

            if (newObject.get(key) instanceof JSONObject) {
                // nested objects are merged recursively
                updateJsonObjects(oldObject.getJSONObject(key), newObject.getJSONObject(key));
            } else {
                Object newObjectValue = newObject.get(key);
                oldObject.put(key, newObjectValue);
            }
        }
    }

    /**
     * Chooses one of three date windows. With no date it uses today minus 14 days through today
     * (tag 1). If the date is a start date, it uses that day D through D+7 (tag 2). Otherwise it
     * uses D-8 through D-1 (tag 3), which loads the week before D. A date that fails to parse is
     * caught and no request is sent.
     */
    private void getDogActivityDetails(String mDogSlug, String startDate, boolean isStartDate) {
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        try {
            if (startDate != null) {
                if (isStartDate) {
                    cal.setTime(sdf.parse(startDate));
                    // Calendar.add carries over month and year boundaries, so a week added near
                    // the end of a year lands in the next year.
                    cal.add(Calendar.DAY_OF_YEAR, 7);
                    String endDate = sdf.format(cal.getTime());
                    Api.get(this).getActivitySeries(mAccessToken, mDogSlug,
                            startDate, endDate,
                            "DAILY", "SUM",
                            mDailyTaskListener, 2);
                } else {
                    cal.setTime(sdf.parse(startDate));
                    cal.add(Calendar.DAY_OF_YEAR, -1);
                    String endDate = sdf.format(cal.getTime());
                    // This runs after endDate has been taken from D-1, so the start date ends up
                    // eight days before D.
                    cal.add(Calendar.DAY_OF_YEAR, -7);
                    startDate = sdf.format(cal.getTime());
                    Api.get(this).getActivitySeries(mAccessToken, mDogSlug,
                            startDate, endDate,
                            "DAILY", "SUM",
                            mDailyTaskListener, 3);
                }
            } else {
                String endDate = sdf.format(cal.getTime());
                cal.add(Calendar.DAY_OF_YEAR, -14);
                startDate = sdf.format(cal.getTime());
                Api.get(this).getActivitySeries(mAccessToken, mDogSlug,
                        startDate, endDate,
                        "DAILY", "SUM",
                        mDailyTaskListener, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Divides the raw goal and median by the dog's points scale, then rounds. For example, a goal
     * of 1000 with scale 10 gives 100. The current average is truncated by the int cast instead:
     * 1234 with scale 10 gives 123. The scale and average are stored in preferences before the
     * daily view starts, so they are already there when it reads them.
     */
    private void openDailyViewActivity(String selectedDay) {
        Intent i = new Intent(this, DailyViewActivity.class);
        float points_scale = _userDogRelation.get_dog().getPoints_scale();
        i.putExtra("date", selectedDay);
        i.putExtra("dog_slug", _userDogRelation.get_dog().get_slug());
        i.putExtra("dogName", _userDogRelation.get_dog().get_name());
        i.putExtra("daily_goal", Math.round(_userDogRelation.get_dog().get_daily_goal() / points_scale));
        i.putExtra("similar_dogs_activity", Math.round(_userDogRelation.get_dog().getAnalytics().getMedian_same_age_weight_daily_activity() / points_scale));
        i.putExtra("point_scale", points_scale);
        int currentActivity = (int) (_userDogRelation.get_dog().getAnalytics().getThis_average_daily_activity() / points_scale);
        AppSharedPreferences.setPointsScale(this, points_scale);
        AppSharedPreferences.setCurrentActivityAvg(this, currentActivity);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * ProviderInstaller.installIfNeeded runs synchronously on the calling thread. If Play Services
     * is missing, only a log line is written.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {

        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

    }

    /**
     * Only the three exact page labels do anything; any other string falls through, and a null
     * page throws on equals. Values come from the extras of the intent that started this activity.
     * With no extras, points_scale defaults to 10 and daily_goal to -1, so Math.round(-1 / 10f)
     * sends 0.
     */
    private void navigateTo(String page) {
        if (page.equals("Weekly View")) {
            Intent intent = getIntent();
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String mDogSlug = AppSharedPreferences.getCurrentDogSlug(this);
            float points_scale = intent.getFloatExtra("points_scale", 10);
            Intent weeklyViewIntent1 = new Intent(this, WeeklyViewActivity.class);
            String currentDate = sdf.format(Calendar.getInstance().getTime());
            // The week's first and last day are worked out from today and the user's start-of-week
            // preference.
            String[] startAndEndDate = Utils.getStartAndEndDayOfWeek(currentDate, sdf,
                    AppSharedPreferences.getStartOfWeek(this));
            weeklyViewIntent1.putExtra("startDate", startAndEndDate[0]);
            weeklyViewIntent1.putExtra("endDate", startAndEndDate[1]);
            weeklyViewIntent1.putExtra("dog_slug", mDogSlug);
            weeklyViewIntent1.putExtra("daily_goal", Math.round(intent.getIntExtra("daily_goal", -1) / points_scale));
            weeklyViewIntent1.putExtra("similar_dogs_activity", Math.round(intent.getIntExtra("similar_dogs_activity", -1) / points_scale));
            startActivity(weeklyViewIntent1);
        } else if (page.equals("Daily View")) {
            Intent intent = getIntent();
            Intent dailyViewIntent1 = new Intent(this, DailyViewActivity.class);
            String mDogSlug = AppSharedPreferences.getCurrentDogSlug(this);
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The scale is saved to preferences before the daily view starts, as
            // openDailyViewActivity also does.
            float points_scale = intent.getFloatExtra("points_scale", 10);
            String currentDate = sdf.format(Calendar.getInstance().getTime());
            dailyViewIntent1.putExtra("date", currentDate);
            dailyViewIntent1.putExtra("dog_slug", mDogSlug);
            dailyViewIntent1.putExtra("dogName", intent.getStringExtra("dog_name"));
            dailyViewIntent1.putExtra("daily_goal", Math.round(intent.getIntExtra("daily_goal", -1) / points_scale));
            dailyViewIntent1.putExtra("similar_dogs_activity", Math.round(intent.getIntExtra("similar_dogs_activity", -1) / points_scale));
            dailyViewIntent1.putExtra("show_meet_goals", intent.getBooleanExtra("meet_goals", false));
            AppSharedPreferences.setPointsScale(this, points_scale);
            startActivity(dailyViewIntent1);
        } else if (page.equals("Post View")) {
            // Copies the post extras across under the key names the post view expects, and starts
            // it for result under code 2.
            Intent intent = getIntent();
            Intent postViewIntent = new Intent(this, PostViewPushActivity.class);
            postViewIntent.putExtra("postSlug", getIntent().getStringExtra("post_slug"));
            postViewIntent.putExtra("postOrigin", getIntent().getIntExtra("origin", -1));
            postViewIntent.putExtra("hasImage", intent.getBooleanExtra("hasPicture", false));
            postViewIntent.putExtra("activity", intent.getStringExtra("activity"));
            postViewIntent.putExtra("userName", getIntent().getStringExtra("user_name"));
            postViewIntent.putExtra("date", getIntent().getStringExtra("date"));
            postViewIntent.putExtra("note", getIntent().getStringExtra("note"));
            postViewIntent.putExtra("hasLiked", getIntent().getBooleanExtra("user_liked", false));
            postViewIntent.putExtra("currentUserSlug", currentUserSlug);
            postViewIntent.putExtra("currentUserId", currentUserId);
            postViewIntent.putExtra("jsonArray", getIntent().getStringExtra("json_post"));
            postViewIntent.putExtra("index", getIntent().getIntExtra("index", 0));
            postViewIntent.putExtra("user_slug", getIntent().getStringExtra("user_slug"));
            startActivityForResult(postViewIntent, 2);
        }
    }

    /**
     * Shows either the post list with the add button or the empty view. The four post icons are
     * hidden when posts exist. In both cases the loading spinner stops and its layout is hidden.
     */
    public void showJournalPosts(boolean show) {
        hasJournalPosts = show;
        if (show) {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyJournalView.setVisibility(View.INVISIBLE);
            mAddPost.setVisibility(View.VISIBLE);

        } else {
            mRecyclerView.setVisibility(View.INVISIBLE);
            mEmptyJournalView.setVisibility(View.VISIBLE);
            mAddPost.setVisibility(View.INVISIBLE);
        }

        hidePostIcons(show);
        mJournalLoading.clearAnimation();
        mLoadingLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Switches between the location tab and the journal tab. Opening location hides whichever
     * journal panel is current and keeps the spinner animating only while posts are still loading.
     * Closing it restores the list first, then the loading view, then the empty view, and both
     * ways swap the two tab label colours.
     */
    public void showLocation(boolean shouldShow) {
        if (shouldShow) {
            if (hasJournalPosts) {
                mRecyclerView.setVisibility(View.INVISIBLE);
            } else {
                mEmptyJournalView.setVisibility(View.INVISIBLE);
            }
            mLoadingLayout.setVisibility(View.INVISIBLE);
            if (!loadingJournalPosts) {
                mJournalLoading.clearAnimation();
            }
            mLocationLayout.setVisibility(View.VISIBLE);
            mLocationTv.setTextColor(Color.parseColor("#30cdd7"));
            mJournal2Tv.setTextColor(Color.parseColor("#474747"));
        } else {
            if (hasJournalPosts) {
                mRecyclerView.setVisibility(View.VISIBLE);
            } else if (loadingJournalPosts) {
                mLoadingLayout.setVisibility(View.VISIBLE);
            } else {
                mEmptyJournalView.setVisibility(View.VISIBLE);
            }
            mLocationLayout.setVisibility(View.INVISIBLE);
            mLocationTv.setTextColor(Color.parseColor("#474747"));
            mJournal2Tv.setTextColor(Color.parseColor("#30cdd7"));
        }
    }

    /**
     * gpsLayout overrides the argument, so the icons are shown only when neither condition holds.
     */
    private void hidePostIcons(boolean hide) {
        if (hide || gpsLayout) {
            mPostBowl.setVisibility(View.INVISIBLE);
            mPostDrop.setVisibility(View.INVISIBLE);
            mPostBall.setVisibility(View.INVISIBLE);
            mPostPaw.setVisibility(View.INVISIBLE);
        } else {
            mPostBowl.setVisibility(View.VISIBLE);
            mPostDrop.setVisibility(View.VISIBLE);
            mPostBall.setVisibility(View.VISIBLE);
            mPostPaw.setVisibility(View.VISIBLE);
        }
    }

    private ProgressBar mProgressBar;
    private ImageView syncIcon;

    /**
     * Without a Bluetooth adapter the icon and progress bar are left as they are. With Bluetooth
     * off, the off icon replaces any sync state and the progress bar is hidden. Only the status
     * and percentage drive the icon.
     */
    public void updateSyncText(String lastSyncTime, HomeMainFragment.SYNC_STATUS syncStatus, int percentComplete) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.isEnabled()) {
                setSyncIcon(syncStatus, percentComplete);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
                syncIcon.setImageResource(R.drawable.ble_off);
                syncIcon.clearAnimation();
            }
        }
    }

    /**
     * IDLE and SEARCHING hide and reset the progress bar only once its animation has ended or when
     * it has none, so a fill in progress is not cut short.
     */
    private void setSyncIcon(HomeMainFragment.SYNC_STATUS syncStatus, int percentComplete) {
        switch (syncStatus) {
            case IDLE:
                syncIcon.setImageResource(R.drawable.sync_gray);
                syncIcon.clearAnimation();
                if (mProgressBar.getAnimation() == null || mProgressBar.getAnimation().hasEnded()) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(0);
                }
                break;
            case SEARCHING:
                syncIcon.setImageResource(R.drawable.sync_gray);
                Animation animBlink = AnimationUtils.loadAnimation(this,
                        R.anim.blinking);
                syncIcon.startAnimation(animBlink);
                if (mProgressBar.getAnimation() == null || mProgressBar.getAnimation().hasEnded()) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mProgressBar.setProgress(0);
                }
                break;
            case CONNECTED:
                syncIcon.setImageResource(R.drawable.sync_white);
                syncIcon.clearAnimation();
                mProgressBar.setVisibility(View.VISIBLE);
                break;
            case FETCHING:
                syncIcon.setImageResource(R.drawable.sync_white);
                // The rotation restarts only at 0 or 100 percent, so progress updates in between
                // leave the spin running instead of restarting it each time.
                if (percentComplete == 0 || percentComplete == 100) {
                    Animation animRotate = AnimationUtils.loadAnimation(this, R.anim.rotation);
                    syncIcon.startAnimation(animRotate);
                }
                mProgressBar.setVisibility(View.VISIBLE);
                // Passes the bar's current progress and the new percentage to startAnimation.
                startAnimation(mProgressBar.getProgress(), percentComplete);
                break;
        }
    }

    /**
     * Stores the dog's last sync time and time zone offset, and can reset the sync icon to IDLE at
     * 100 percent. The readable time difference is computed on every call but used only when the
     * icon is updated.
     */
    public void notifyMainDogActivityChange(Dog dog, boolean shouldUpdateSyncText) {
        updateMainActivity(dog);
        lastSyncTime = dog.get_last_min_time();
        tzOffset = dog.get_tzoffset();
        String readableSyncTime = Utils.getTimeDiff(dog.get_last_min_time(), dog.get_tzoffset());
        if (shouldUpdateSyncText) {
            updateSyncText(readableSyncTime, HomeMainFragment.SYNC_STATUS.IDLE, 100);
        }
    }
}
