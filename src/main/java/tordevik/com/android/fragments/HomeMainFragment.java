/*
 * Shows one dog's home screen: an activity view, a background picture, a battery indicator, sync
 * text, and buttons that lead to the daily activity, dog profile and post creation screens. The
 * dog relation arrives as a parcelable argument through newInstance and is read in onCreate.
 * onCreateView then binds views, fonts, sizing and data, in that order. The background picture is
 * first read from a file on external storage, then requested from the Api; the listener shows the
 * downloaded bitmap, caches it in ImageDownloader and writes it back to that same file on a
 * separate thread. Public update methods let the hosting activity push new relation, dog,
 * activity, sync and battery data into the views already built.
 */
package tordevik.com.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.activities.CreatePostActivity;
import tordevik.com.android.activities.DailyActivity;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.activities.NewEditDogActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.DogActivityView;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Defines a fragment for main home activity
 */
public class HomeMainFragment extends Fragment implements View.OnClickListener {

    /**
     * Used as the log tag and as the prefix of the argument key below.
     */
    public static final String FRAGMENT_TAG = HomeMainFragment.class.getSimpleName();

    /**
     * The state of a sync with the dog's collar, as the BLE services report it.
     */
    public enum SYNC_STATUS {
        IDLE,
        SEARCHING,
        CONNECTED,
        FETCHING
    }

    /**
     * The key is prefixed with the class's simple name, giving
     * "HomeMainFragmentARGS_USER_DOG_RELATION".
     */
    private static final String ARGS_USER_DOG_RELATION = FRAGMENT_TAG.concat("ARGS_USER_DOG_RELATION");

    /**
     * Set in onCreate from the arguments or replaced by updateUserDogRelation. Almost every method
     * dereferences its dog, so it must be present before onCreateView runs.
     */
    private UserDogRelation _userDogRelation;

    private DogActivityView _dogActivityView;
    private ImageView _ivSettings;
    private ImageView _nivBackground;
    private LinearLayout _llpickDog;
    private SwipeRefreshLayout _swipeRefreshView;
    private RelativeLayout _rlBigCircleView;

    private TextView _tvPickDog;

    private ImageView mBatteryIcon;
    private TextView mSyncTextView;
    private Button mForceSync;

    /**
     * Read in onCreateView before setData, because setBackgroundPic passes it to getDogPicture.
     */
    private String mAccesToken;

	/* START - Recycle View Code */

    private RecyclerView mRecyclerView;
    private ImageView mAddPost;

	/* END - Recycle View Code */

    private AsyncTaskCompleteListener mDogPictureListner = new AsyncTaskCompleteListener() {
        // Expects the first element of result to be a ServiceResponse whose extras hold the
        // downloaded Bitmap. Nothing is shown, cached or written when the background view is unset
        // or no bitmap came back.
        @Override
        public void onTaskCompleted(int taskCode, List result) {
            ServiceResponse s = (ServiceResponse) result.get(0);
            final Bitmap dogImage = (Bitmap) s.get_extras();
            if (_nivBackground != null && dogImage != null) {
                _nivBackground.setImageBitmap(dogImage);
                // The cache key is the dog id as a string, the same key that setBackgroundPic uses
                // to name the file it reads.
                ImageDownloader.getInstance().setCache("" + _userDogRelation.get_dog().get_id(), dogImage);

                // The file write runs on its own thread so that compressing and writing the bitmap
                // does not block the UI thread that delivered this callback.
                Thread writeDogImage = new Thread() {
                    public void run() {
                        // Save the file to SD card
                        File sdCard = Environment.getExternalStorageDirectory();
                        // The same directory that getDogImage reads from, so a picture saved here
                        // is shown instantly the next time setBackgroundPic runs.
                        File dir = new File(sdCard.getAbsolutePath() + "/.Tordevik/Dogs");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        FileOutputStream out = null;
                        try {
                            File file = new File(dir, _userDogRelation.get_dog().get_id() + ".jpg");
                            out = new FileOutputStream(file);
                            // The bytes are PNG even though the name ends in .jpg. BitmapFactory
                            // decodes by content, so getDogImage still reads the file back. PNG is
                            // lossless and ignores the quality value.
                            dogImage.compress(Bitmap.CompressFormat.PNG, 80, out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (out != null) {
                                try {
                                    out.close();
                                } catch (Exception e) {
                                    // close failures are ignored
                                }
                            }
                        }
                    }
                };
                writeDogImage.start();
            }
        }

        // Errors are ignored, so the background keeps whatever getDogImage loaded from the file,
        // or nothing.
        @Override
        public void onTaskError(int requestCode, ServiceResponse error) {

        }
    };

    /**
     * Use this instead of the constructor: the relation travels in the arguments bundle, which the
     * framework keeps when it recreates the fragment.
     */
    public static HomeMainFragment newInstance(UserDogRelation userDogRelation) {
        HomeMainFragment homeMain = new HomeMainFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_USER_DOG_RELATION, userDogRelation);
        homeMain.setArguments(args);
        return homeMain;
    }

    /**
     * The framework re-instantiates fragments through this no-argument constructor, so state must
     * go through arguments rather than constructor parameters.
     */
    public HomeMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // newInstance is what supplies this argument; a fragment created any other way keeps a
            // null relation.
            _userDogRelation = getArguments().getParcelable(ARGS_USER_DOG_RELATION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.frag_home_main, container, false);
        mAccesToken = AppSharedPreferences.getAccessToken(getActivity());
        // Order matters: the next three calls all use fields that initializeControls assigns, and
        // setData also needs mAccesToken from the line above.
        initializeControls(v);
        setFonts();
        setLayoutParams();
        setData();
        return v;
    }

    private void initializeControls(View v) {
        _nivBackground = (ImageView) v.findViewById(R.id.fragment_home_main_niv_bg);
        _dogActivityView = (DogActivityView) v.findViewById(R.id.home_dog_activity);
        _swipeRefreshView = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        _ivSettings = (ImageView) v.findViewById(R.id.fragment_home_main_iv_settings);
        _llpickDog = (LinearLayout) v.findViewById(R.id.fragment_home_pick_dog_container);
        _tvPickDog = (TextView) v.findViewById(R.id.fragment_home_tv_pick_dog);
        mBatteryIcon = (ImageView) v.findViewById(R.id.battery);
        mSyncTextView = (TextView) v.findViewById(R.id.sync_tv);
        mForceSync = (Button) v.findViewById(R.id.force_sync);

		/* START - Recycle View Code */
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycle_view);
        // Looked up inside the activity view rather than the root, so that a tap on the big circle
        // opens the daily screen through onClick.
        _rlBigCircleView = (RelativeLayout) _dogActivityView.findViewById(R.id.big_circle_view_view);

        mAddPost = (ImageView) v.findViewById(R.id.add_post);

        // Pull to refresh asks the application to sync the collar identified by the dog's
        // bluetooth id. The spinner keeps turning until stopManualSyncAnim is called.
        _swipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                FBApplication.get().forceSync(_userDogRelation.get_dog().get_bluetooth_id());
            }
        });

        //Setting LayoutManger
        mRecyclerView.setHasFixedSize(true); // to disable unwanted resizing!
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
		/* END - Recycle View Code */
    }

    private void setFonts() {
        _tvPickDog.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        mSyncTextView.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
        // The arguments are color resource ids, cycled by the refresh spinner.
        _swipeRefreshView.setColorScheme(R.color.swipe_color_1, R.color.swipe_color_2, R.color.swipe_color_3, R.color.swipe_color_4);
    }

    private void setLayoutParams() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int height = size.y;
        // The activity view takes 250/480 of the display height. Multiplying first keeps integer
        // precision: a 1920 px tall display gives 1920*250/480 = 1000 px.
        int vHeight = (height * 250) / 480;
        _dogActivityView.getLayoutParams().height = vHeight;
    }

    /**
     * Re-run by the update methods below. Each run rebinds the dog, registers the click listeners
     * again and sends a new picture request.
     */
    public void setData() {
        _dogActivityView.setData(_userDogRelation.get_dog());

        _ivSettings.setOnClickListener(this);
        _llpickDog.setOnClickListener(this);
        _rlBigCircleView.setOnClickListener(this);
        _dogActivityView.setOnClickListener(this);
        mAddPost.setOnClickListener(this);
        _tvPickDog.setText(_userDogRelation.get_dog().get_name());
        mBatteryIcon.setOnClickListener(this);
        setBackgroundPic();
    }

    /**
     * Draws the charge level by growing the icon's right padding. With an icon 120 px wide, a left
     * padding of 10 and p = 12 (6 dp at density 2), the usable width is 98; at 40 % the empty part
     * is 60*98/100 = 58, so the right padding becomes 70. Before layout the width is 0 and only p
     * is applied.
     */
    public void setBatteryStatus(int percentage) {
        int p = (int) Utils.convertDpToPixel(6, getActivity());
        int l = mBatteryIcon.getPaddingLeft();
        int t = mBatteryIcon.getPaddingTop();
        int b = mBatteryIcon.getPaddingBottom();
        int width = mBatteryIcon.getWidth();
        width = width - (l + p);
        width = ((100 - percentage) * width) / 100;

        // The percentage is kept in the tag so the battery tap in onClick can report it.
        mBatteryIcon.setTag(percentage);
        // At 15 % or below the icon is tinted red; above that it gets a light grey tint.
        if (percentage <= 15) {
            mBatteryIcon.setColorFilter(Color.parseColor("#E6FF0000"));
        } else {
            mBatteryIcon.setColorFilter(Color.parseColor("#E6E6E6E6"));
        }
        mBatteryIcon.setPadding(l, t, p + width, b);

    }

    /**
     * The saved file is decoded synchronously on the calling thread and shown at once. A fresh
     * copy is then always requested from the server with request code 2, and mDogPictureListner
     * handles the reply.
     */
    private void setBackgroundPic() {
        Log.v(FRAGMENT_TAG, "setBackgroundPic()");
        Bitmap dog_img = getDogImage("" + _userDogRelation.get_dog().get_id());
        if (dog_img != null) {
            _nivBackground.setImageBitmap(dog_img);
        }

        Api.get(getActivity()).getDogPicture(mAccesToken, "" + _userDogRelation.get_dog().get_id(), mDogPictureListner, 2);
    }

    public void updateUserDogRelation(UserDogRelation userDogRelation) {
        _userDogRelation = userDogRelation;
        setData();
    }

    /**
     * Ignored unless the dog has the same id as the one shown. On a match the whole dog is
     * replaced and the screen rebound.
     */
    public void updateDogInRelation(Dog dog) {
        if (_userDogRelation.get_dog().get_id() == dog.get_id()) {
            _userDogRelation.set_dog(dog);
            setData();
        }
    }

    /**
     * Refreshes the activity view with the incoming dog, then copies its activity fields into the
     * stored dog so that later taps, such as the daily screen, see the new values.
     */
    public void updateMainActivity(Dog dog) {
        if (_userDogRelation.get_dog().get_id() == dog.get_id()) {
            _dogActivityView.setData(dog);
            updateDogActivity(dog);
        }
    }

    /**
     * The null check allows calls before onCreateView has bound the text view.
     */
    public void updateSyncText(String msg) {
        Log.v("FBApplication", "Updating Synctext " + msg);
        if (mSyncTextView != null) {
            mSyncTextView.setText(msg);
        }
    }

    public void stopManualSyncAnim() {
        _swipeRefreshView.setRefreshing(false);
    }

    /**
     * Copies only activity, energy and threshold fields; the stored dog's name, slug, id and other
     * data stay as they were.
     */
    private void updateDogActivity(Dog dog) {
        _userDogRelation.get_dog().set_min_play(dog.get_min_play());
        _userDogRelation.get_dog().set_min_active(dog.get_min_active());
        _userDogRelation.get_dog().set_min_mellow(dog.get_min_mellow());
        _userDogRelation.get_dog().set_min_rest(dog.get_min_rest());

        _userDogRelation.get_dog().set_daily_goal(dog.get_daily_goal());
        _userDogRelation.get_dog().set_activity_value(dog.get_activity_value());
        _userDogRelation.get_dog().set_activity_date(dog.get_activity_date());
        _userDogRelation.get_dog().set_activity_target(dog.get_activity_target());

        _userDogRelation.get_dog().set_energy_date(dog.get_energy_date());
        _userDogRelation.get_dog().set_energy_target(dog.get_energy_target());
        _userDogRelation.get_dog().set_energy_value(dog.get_energy_value());
        _userDogRelation.get_dog().set_hourly_average(dog.get_hourly_average());
        _userDogRelation.get_dog().set_last_min_activity(dog.get_last_min_activity());
        _userDogRelation.get_dog().set_last_min_time(dog.get_last_min_time());


        _userDogRelation.get_dog().set_threshold_active(dog.get_threshold_active());
        _userDogRelation.get_dog().set_threshold_mellow(dog.get_threshold_mellow());
        _userDogRelation.get_dog().set_threshold_play(dog.get_threshold_play());

    }

	/* START - Overridden Methods */

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view; the ids match the views that setData registers
        // this listener on.
        switch (v.getId()) {
            case R.id.big_circle_view_view:
                Intent daily = new Intent(getActivity(), DailyActivity.class);

                //open daily activity screen
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Goal and activity values are divided by this scale before being passed on. For
                // example, a daily goal of 1000 with a scale of 2.5 becomes 400.
                float points_scale = _userDogRelation.get_dog().getPoints_scale();

                // Today's date in local time as yyyy-MM-dd, for example 2000-01-31 style text.
                daily.putExtra("date", dateFormat.format(Calendar.getInstance().getTime()));
                daily.putExtra("dog_id", _userDogRelation.get_dog().get_id());
                daily.putExtra("dogName", _userDogRelation.get_dog().get_name());
                daily.putExtra("daily_goal", Math.round(_userDogRelation.get_dog().get_daily_goal() / points_scale));
                daily.putExtra("similar_dogs_activity", Math.round(_userDogRelation.get_dog().getAnalytics().getMedian_same_age_weight_daily_activity() / points_scale));
                daily.putExtra("point_scale", points_scale);
                // Truncated by the cast, unlike the two values above, which are rounded. It is
                // stored with the scale in shared preferences rather than in the intent.
                int avg = (int) (_userDogRelation.get_dog().getAnalytics().getThis_average_daily_activity() / points_scale);
                AppSharedPreferences.setPointsScale(getActivity(), points_scale);
                AppSharedPreferences.setCurrentActivityAvg(getActivity(), avg);
                getActivity().startActivity(daily);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);


                break;
            case R.id.fragment_home_main_iv_settings:
                // The settings icon acts as back, with a slide animation in the opposite
                // direction.
                getActivity().onBackPressed();
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;

            case R.id.fragment_home_pick_dog_container:
                openDogProfileActivity();
                break;

            case R.id.battery:
                // The tag stays null until setBatteryStatus has run at least once.
                if (mBatteryIcon.getTag() == null)
                    Toast.makeText(getActivity(), "Battery status is unknown", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), "Battery status is " + mBatteryIcon.getTag() + "%", Toast.LENGTH_SHORT).show();
                break;
            case R.id.add_post:
                // The offline flag is a static field on HomeActivity, shared across every screen
                // that reads it.
                if (HomeActivity.offline)
                    Toast.makeText(getActivity(), "Creating post is not allowed in offline mode", Toast.LENGTH_SHORT).show();
                else {
                    Intent createPostIntent = new Intent(getActivity(), CreatePostActivity.class);

                    // The casts require the host activity to be a HomeActivity.
                    int userId = ((HomeActivity) getActivity()).getCurrentUserId();
                    String userName = ((HomeActivity) getActivity()).getUserName();
                    String dogSlug = _userDogRelation.get_dog().get_slug();

                    createPostIntent.putExtra("userId", userId);
                    createPostIntent.putExtra("dogSlug", dogSlug);
                    createPostIntent.putExtra("userName", userName);
                    createPostIntent.putExtra("dogName", _userDogRelation.get_dog().get_name());

                    // Started from the activity, so the result with request code 2 goes to the
                    // activity's onActivityResult, not this fragment's.
                    getActivity().startActivityForResult(createPostIntent, 2);
                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still);
                }

                break;
        }

    }

    /* END - Overridden Methods */
    class GetImgAsyncTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Looks up the picture through ImageDownloader using the key passed as the first
         * parameter, off the UI thread; onPostExecute then runs on the UI thread to set the
         * background.
         */
        @Override
        protected Bitmap doInBackground(String... params) {

            Log.v(FRAGMENT_TAG, "try to get dog picture from sdcard");
            ImageDownloader imgDwl = ImageDownloader.getInstance();
            Bitmap dog_img = imgDwl.getImage(params[0]);
            return dog_img;
        }

        @Override
        protected void onPostExecute(Bitmap dog_img) {
            super.onPostExecute(dog_img);
            if (dog_img != null) {
                Log.v(FRAGMENT_TAG, "assigned the picture");
                _nivBackground.setImageBitmap(dog_img);
            } else {
                Log.w(FRAGMENT_TAG, "failed to read picture for sdcard");
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the "Home Screen" view to the app's tracking each time the fragment resumes.
        Utils.trackScreen(FBApplication.get(), "Home Screen");
    }

    /**
     * Reads the file named after id from the shared dogs directory and creates that directory if
     * it is missing. It returns null when the file is absent or decodeStream cannot decode it, and
     * runs on the caller's thread.
     */
    public Bitmap getDogImage(String id) {
        // Load the cached picture from SD card
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard.getAbsolutePath() + "/.Tordevik/Dogs");
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, id + ".jpg");
        if (file.exists()) {


            FileInputStream in = null;
            Bitmap bp = null;
            try {
                in = new FileInputStream(file);
                bp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return bp;
        }
        return null;
    }

    /**
     * Opens the profile editor with the dog as a parcelable under ARGS_EDIT_DOG plus the
     * relation's id and status. Request code 1 keeps its result apart from post creation's 2.
     * Offline, only a message is shown.
     */
    private void openDogProfileActivity() {
        if (HomeActivity.offline)
            Toast.makeText(getContext(), getContext().getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
        else {
            Intent editDogIntent = new Intent(getContext(), NewEditDogActivity.class);
            Bundle bundleArgs = new Bundle();
            bundleArgs.putParcelable(NewEditDogActivity.ARGS_EDIT_DOG, _userDogRelation.get_dog());
            editDogIntent.putExtra("relation_id", _userDogRelation.get_id());
            editDogIntent.putExtra("status", _userDogRelation.get_status());
            editDogIntent.putExtras(bundleArgs);
            getActivity().startActivityForResult(editDogIntent, 1);
            getActivity().overridePendingTransition(R.anim.slide_in_top, R.anim.stay_still);

        }
    }
}
