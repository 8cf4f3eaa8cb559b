/*
 * Drives a dog's home screen: it merges refreshed dog data into the held relation, animates a
 * linear and a circular progress indicator, slides a group of views together to hide or show the
 * journal list, and shows the dog's location on a Google map. Map work runs in this order:
 * onMapReady stores the map and draws the safe-place shapes, then, if a location is known,
 * setDogMarker builds one circular photo marker with an info window, and updateDogMarkerPosition
 * later moves that marker. _userDogRelation, dogLocation, gMap and dogMarker are shared by these
 * methods and are read without null checks in several places, so they must be set before those
 * calls.
 */
package tordevik.com.android.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.tordevik.android.lib.ble.util.FileLog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import tordevik.com.android.R;
import tordevik.com.android.adapters.InfoWindowAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.components.CircularProgressView;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.DogLocation;
import tordevik.com.android.models.InfoWindowLocation;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.utils.BitmapUtils;
import tordevik.com.android.utils.Utils;
import java.util.ArrayList;

public class DogHomeActivity extends FBActionBarActivity implements View.OnClickListener, AsyncTaskCompleteListener, OnMapReadyCallback {

    /**
     * Tag used for both logcat and the file log in logi.
     */
    static final String TAG;
    /**
     * Slug passed to getDogImage to find the photo used as the map marker icon.
     */
    private String selectedDogSlug;
    private ProgressBar mProgressBar;
    private ViewPager pager;
    private ImageView _nivBackground;
    /**
     * When non-empty, its upper-case form prefixes every line written by logi.
     */
    private String bluetoothId;
    private RecyclerView mRecyclerView;
    /**
     * Dog whose values refreshes are merged into; its slug filters updateMainActivity and keys the
     * journal-hide preference saved by animate.
     */
    private UserDogRelation _userDogRelation;
    /**
     * These views, together with mShareLayout, are always moved as one group by animate and
     * hideJournal.
     */
    private RelativeLayout slideHandleButton, dogActivityLayout, mEmptyJournalView, mLoadingLayout, mLocationLayout;
    private RelativeLayout mShareLayout;
    private ProgressDialog progressDialog;
    private GoogleMap gMap;
    /**
     * At most one marker is kept: setDogMarker removes the old one before adding its replacement.
     */
    private Marker dogMarker;
    /**
     * Supplies the marker position in onMapReady and the info-window text, icon and colour in
     * setDogMarker.
     */
    private DogLocation dogLocation;
    /**
     * Polygon and circle options are re-added to the map on every onMapReady, so both lists must
     * be non-null by then.
     */
    private ArrayList<PolygonOptions> polygonSafePlaceList;
    private ArrayList<CircleOptions> circleSafePlaceList;

    /**
     * Refreshes for other dogs are ignored by comparing slugs; a match runs updateValues, then
     * copies the activity fields, then the device details.
     */
    public void updateMainActivity(Dog refreshedDog) {
        if (_userDogRelation != null && _userDogRelation.get_dog().get_slug().equals(refreshedDog.get_slug())) {
            updateValues(refreshedDog);
            updateDogActivity(refreshedDog);
            updateDogDetails(refreshedDog);
        }
    }

    // update the activity values
    private void updateDogActivity(Dog tempDog) {
        // Each field is written through a setter onto the dog from get_dog, one at a time; a field
        // added to Dog is not refreshed here unless a line is added for it.
        _userDogRelation.get_dog().set_min_play(tempDog.get_min_play());
        _userDogRelation.get_dog().set_min_active(tempDog.get_min_active());
        _userDogRelation.get_dog().set_min_mellow(tempDog.get_min_mellow());
        _userDogRelation.get_dog().set_min_rest(tempDog.get_min_rest());
        _userDogRelation.get_dog().set_daily_goal(tempDog.get_daily_goal());
        _userDogRelation.get_dog().set_activity_value(tempDog.get_activity_value());
        _userDogRelation.get_dog().set_activity_date(tempDog.get_activity_date());
        _userDogRelation.get_dog().set_activity_target(tempDog.get_activity_target());
        _userDogRelation.get_dog().set_energy_date(tempDog.get_energy_date());
        _userDogRelation.get_dog().set_energy_target(tempDog.get_energy_target());
        _userDogRelation.get_dog().set_energy_value(tempDog.get_energy_value());
        _userDogRelation.get_dog().set_hourly_average(tempDog.get_hourly_average());
        _userDogRelation.get_dog().set_last_min_activity(tempDog.get_last_min_activity());
        _userDogRelation.get_dog().set_last_min_time(tempDog.get_last_min_time());
        _userDogRelation.get_dog().set_threshold_active(tempDog.get_threshold_active());
        _userDogRelation.get_dog().set_threshold_mellow(tempDog.get_threshold_mellow());
        _userDogRelation.get_dog().set_threshold_play(tempDog.get_threshold_play());
    }

    /**
     * Only the serial number and associated partner are refreshed as device details.
     */
    private void updateDogDetails(Dog tempDog) {
        _userDogRelation.get_dog().set_serial_number(tempDog.get_serial_number());
        _userDogRelation.get_dog().set_associated_partner(tempDog.get_associated_partner());

    }

    /**
     * Animates only forward: if end <= start nothing runs. Reaching 100 hides the bar and resets
     * it to 0 when the 200 ms run ends, so the next cycle starts empty; e.g. 40 to 100 fills
     * linearly, then the bar disappears.
     */
    private void startAnimation(int start, int end) {
        if (end > start) {
            ObjectAnimator anim = ObjectAnimator.ofInt(mProgressBar, "progress", start, end);
            anim.setDuration(200);
            anim.setInterpolator(new LinearInterpolator());
            if (end == 100) {
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mProgressBar.setProgress(0);
                    }
                });
            }
            // Since end > start here, end is 0 only when start is negative, and then no animation
            // is started.
            if (end != 0)
                anim.start();
        }
    }

    /**
     * end is a fraction of the goal: 1 or more picks the darker colour, so 0.8 draws the light
     * colour and 1.2 the dark one. The bar's progress property is animated from start to end over
     * one second, speeding up.
     */
    private void animateCircularProgress(float start, float end, final CircularProgressView progressBar) {
        Log.i("Progress", "" + end);
        if (end >= 1) {
            progressBar.setProgressColor(Color.parseColor("#1E8C82"));
        } else
            progressBar.setProgressColor(Color.parseColor("#30cdd7"));

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(progressBar, "progress", start, end);
        objectAnimator.setDuration(1000);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                // The listener sets the progress on every frame as well, alongside the animator's
                // own property update.
                progressBar.setProgress((Float) animation.getAnimatedValue());
            }
        });
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.start();
    }

    public void stopManualSyncAnim() {

    }

    /**
     * true slides all seven views down by the journal list's height, hiding it; false slides them
     * back to 0. Every animator shares the duration and easing, so the group moves as one.
     */
    private void animate(int duration, boolean value) {
        if (value) {
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(slideHandleButton, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator1.setDuration(duration);
            objectAnimator1.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mRecyclerView, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator2.setDuration(duration);
            objectAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(dogActivityLayout, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator3.setDuration(duration);
            objectAnimator3.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(mEmptyJournalView, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator4.setDuration(duration);
            objectAnimator4.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(mLoadingLayout, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator5.setDuration(duration);
            objectAnimator5.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(mShareLayout, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator6.setDuration(duration);
            objectAnimator6.setInterpolator(new AccelerateDecelerateInterpolator());
            // The background's bottom padding follows the slide: list height minus translation
            // plus handle height. With a 600 px list and a 50 px handle, hiding takes the padding
            // from 650 to 50.
            objectAnimator6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedVaue = (float) animation.getAnimatedValue();
                    _nivBackground.setPadding(0, 0, 0, (int) (mRecyclerView.getHeight() - animatedVaue) + slideHandleButton.getHeight());
                }
            });

            ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(mLocationLayout, "translationY", 0, mRecyclerView.getHeight());
            objectAnimator7.setDuration(duration);
            objectAnimator7.setInterpolator(new AccelerateDecelerateInterpolator());
            // Computes the same padding as the listener on mShareLayout, from the same animated
            // range.
            objectAnimator7.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedVaue = (float) animation.getAnimatedValue();
                    _nivBackground.setPadding(0, 0, 0, (int) (mRecyclerView.getHeight() - animatedVaue) + slideHandleButton.getHeight());
                }
            });

            objectAnimator1.start();
            objectAnimator2.start();
            objectAnimator3.start();
            objectAnimator4.start();
            objectAnimator5.start();
            objectAnimator6.start();
            objectAnimator7.start();
        } else {
            ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(slideHandleButton, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator1.setDuration(duration);
            objectAnimator1.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mRecyclerView, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator2.setDuration(duration);
            objectAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(dogActivityLayout, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator3.setDuration(duration);
            objectAnimator3.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator4 = ObjectAnimator.ofFloat(mEmptyJournalView, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator4.setDuration(duration);
            objectAnimator4.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator5 = ObjectAnimator.ofFloat(mLoadingLayout, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator5.setDuration(duration);
            objectAnimator5.setInterpolator(new AccelerateDecelerateInterpolator());

            ObjectAnimator objectAnimator6 = ObjectAnimator.ofFloat(mShareLayout, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator6.setDuration(duration);
            objectAnimator6.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator6.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedVaue = (float) animation.getAnimatedValue();
                    _nivBackground.setPadding(0, 0, 0, (int) (mRecyclerView.getHeight() - animatedVaue) + slideHandleButton.getHeight());
                }
            });

            ObjectAnimator objectAnimator7 = ObjectAnimator.ofFloat(mLocationLayout, "translationY", mRecyclerView.getHeight(), 0);
            objectAnimator7.setDuration(duration);
            objectAnimator7.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator7.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedVaue = (float) animation.getAnimatedValue();
                    _nivBackground.setPadding(0, 0, 0, (int) (mRecyclerView.getHeight() - animatedVaue) + slideHandleButton.getHeight());
                }
            });
            // Same padding rule in reverse: showing the list takes the padding from handle height
            // back up to list height plus handle height.
            objectAnimator1.start();
            objectAnimator2.start();
            objectAnimator3.start();
            objectAnimator4.start();
            objectAnimator5.start();
            objectAnimator6.start();
            objectAnimator7.start();
        }

        // The hidden state is saved per dog slug, so it is kept for each dog separately.
        AppSharedPreferences.setJournalHide(this, _userDogRelation.get_dog().get_slug(), value);
    }

    /**
     * Jumps straight to the hidden state with no animation, using a fixed 220 dp offset and 50 dp
     * background padding instead of any measured view height.
     */
    private void hideJournal() {
        slideHandleButton.setTranslationY(Utils.convertDpToPixel(220, this));
        dogActivityLayout.setTranslationY(Utils.convertDpToPixel(220, this));
        mEmptyJournalView.setTranslationY(Utils.convertDpToPixel(220, this));
        mRecyclerView.setTranslationY(Utils.convertDpToPixel(220, this));
        mLoadingLayout.setTranslationY(Utils.convertDpToPixel(220, this));
        mShareLayout.setTranslationY(Utils.convertDpToPixel(220, this));
        mLocationLayout.setTranslationY(Utils.convertDpToPixel(220, this));
        _nivBackground.setPadding(0, 0, 0, (int) Utils.convertDpToPixel(50, this));
    }

    private String targetFwVersion() {
        // The firmware version and binary path both come from the held dog, looked up with the
        // application context.
        return _userDogRelation.get_dog().get_required_fw_version(getApplicationContext());
    }

    private String targetFwBinPath(String bluetoothAddress) {
        return _userDogRelation.get_dog().get_selected_fw_bin_path(getApplicationContext(), bluetoothAddress);
    }

    /**
     * Builds the dialog but does not show it; it cannot be cancelled, so it stays until the code
     * dismisses it.
     */
    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait_dist_update));
    }

    private void openTutorialPage() {
        // Unless Constants.debugShowHints is set, no tutorial is opened.
        if (!Constants.debugShowHints)
            return;

        int[] value = new int[2];
        // value[1] is the pager's top on screen; three hint centres are placed relative to it.
        pager.getLocationOnScreen(value);

        float value2 = 0, yaxis = 0;

        value2 += Utils.convertDpToPixel(31, this);
        value2 += Utils.convertDpToPixel(20, this) + Utils.convertDpToPixel(10, this);

        yaxis += value[1] + Utils.convertDpToPixel(45, this);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        Intent intent = new Intent(this, TutorialActivity.class);
        float[] xaxis = new float[4];
        float[] yAxis = new float[4];
        float[] radius = new float[4];

        // width / 2 is integer division before the result is stored as a float, so an odd width
        // drops the half pixel: 1081 gives 540.
        xaxis[0] = width / 2;
        yAxis[0] = value[1] + Utils.convertDpToPixel(150, this) / 2;
        radius[0] = Utils.convertDpToPixel(50, this) / 2;
        String title = getString(R.string.tutorial_barkpts_title);
        String desc = getString(R.string.tutorial_barkpts_des);

        // Second and third hints share one x, left of centre by half of 150 dp; their y offsets
        // and radii differ.
        xaxis[1] = (width - Utils.convertDpToPixel(150, this)) / 2;
        yAxis[1] = value[1] + Utils.convertDpToPixel(30, this);
        radius[1] = Utils.convertDpToPixel(10, this);
        String title2 = getString(R.string.tutorial_health_index_title);
        String desc2 = getString(R.string.tutorial_health_index_des);

        xaxis[2] = (width - Utils.convertDpToPixel(150, this)) / 2;
        yAxis[2] = value[1] + Utils.convertDpToPixel(250, this) / 2;
        radius[2] = Utils.convertDpToPixel(10, this) / 2;
        String title3 = getString(R.string.tutorial_sleep_score_title);
        String desc3 = getString(R.string.tutorial_sleep_score_des);

        // The last hint reuses the first hint's x but is placed from the top of the screen, not
        // from the pager.
        xaxis[3] = xaxis[0];
        yAxis[3] = Utils.convertDpToPixel(50, this) / 2;
        radius[3] = Utils.convertDpToPixel(50, this) / 2;

        // The six arrays are index-aligned: entry i of each describes the same hint, so reordering
        // or adding a hint means changing every array together.
        int[] posArray = {3, 1, 3, 2};
        String[] titleArray = {title, title2, title3, getString(R.string.tutorial_dog_menu_title)};
        String[] descArray = {desc, desc2, desc3, getString(R.string.tutorial_dog_menu_des)};

        intent.putExtra("x", xaxis);
        intent.putExtra("y", yAxis);
        intent.putExtra("radius", radius);
        intent.putExtra("posArray", posArray);
        intent.putExtra("titleArray", titleArray);
        intent.putExtra("descArray", descArray);
        intent.putExtra("hintPage", 4);

        startActivity(intent);
    }

    /**
     * Synchronized so that lines from different threads are not interleaved into one log write.
     * Each message goes to logcat and to the file log; with bluetoothId "ab:cd" it becomes
     * "[AB:CD] message".
     */
    private synchronized void logi(String msg) {
        String logPrefix = "";
        if (bluetoothId != null && !bluetoothId.equals("")) {
            logPrefix = "[" + bluetoothId.toUpperCase() + "] ";
        }

        Log.i(TAG, logPrefix + msg);
        FileLog.getInstance(getApplicationContext()).appendLog(TAG + " " + logPrefix + msg);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A map from an earlier callback is cleared before the new one replaces it.
        if (gMap != null) {
            gMap.clear();
            gMap = null;
        }

        gMap = googleMap;

        UiSettings settings = googleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);

        gMap.setInfoWindowAdapter(new InfoWindowAdapter(this));

        // Taps on any info window are sent to DogHomeInfoWindowClickListener.
        gMap.setOnInfoWindowClickListener(new DogHomeInfoWindowClickListener(this));

        // Safe places are drawn whether or not a dog location is known.
        for (int i = 0; i < polygonSafePlaceList.size(); i++) {
            gMap.addPolygon(polygonSafePlaceList.get(i));
        }

        for (int i = 0; i < circleSafePlaceList.size(); i++) {
            gMap.addCircle(circleSafePlaceList.get(i));
        }

        // Without a location the map shows only the safe places and keeps its default camera.
        if (dogLocation == null) {
            return;
        }
        LatLng newLocation = dogLocation.getLatLng();

        setDogMarker(newLocation);
        // Centres on the dog at zoom 16; later moves keep the user's zoom instead.
        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLocation, 16));
    }

    private void setDogMarker(LatLng newLocation) {
        // A null position falls back to the current marker's position, which rebuilds the marker
        // in place; with no marker either, nothing happens.
        if (newLocation == null) {
            if (dogMarker == null) {
                return;
            }
            newLocation = dogMarker.getPosition();
        }

        MarkerOptions marker = new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(newLocation);

        // add custom marker
        Bitmap bm = getDogImage(selectedDogSlug);
        // Without a photo the marker keeps the default icon. Otherwise the photo is cropped to a
        // circle, thumbnailed to 200x200, scaled to 115x115 and passed to
        // BitmapUtils.addThumbnailWhiteBorder.
        if (bm != null) {
            Bitmap mutableBitmap = getCroppedBitmap(bm);
            bm = BitmapUtils.addThumbnailWhiteBorder(Bitmap.createScaledBitmap(ThumbnailUtils.extractThumbnail(mutableBitmap, 200, 200), 115, 115, true));
            marker.icon(BitmapDescriptorFactory.fromBitmap(bm));
        }

        if(dogMarker != null){
            dogMarker.remove();
            dogMarker = null;
        }
        dogMarker = gMap.addMarker(marker);

        // dogLocation is read here even when a position was passed in, so it must be set before
        // any call.
        String msg = dogLocation.getMsg();
        String desc = "";
        // Only exactly two lines give a title and subtitle: "Home\nnear park" yields title Home
        // and subtitle "near park", while "a\nb\nc" keeps only "a" and an empty subtitle.
        if (msg.contains("\n")){
            String ss[] = msg.split("\n");
            if (ss.length != 2) {
                msg = ss[0];
            } else {
                msg = ss[0];
                desc = ss[1];
            }
        }

        InfoWindowLocation windowLocation = new InfoWindowLocation();
        windowLocation.setTitle(msg);
        windowLocation.setSubtitle(desc);
        windowLocation.setImage(dogLocation.getIcon(this));
        windowLocation.setColor(dogLocation.getColor(this));
        windowLocation.setType(InfoWindowLocation.TYPE.CURRENT);

        // The tag carries the title, subtitle, icon, colour and type for the info window, which
        // opens straight away.
        dogMarker.setTag(windowLocation);
        dogMarker.showInfoWindow();
    }

    /**
     * Moves the existing marker rather than rebuilding it; once gMap is set, dogMarker must exist.
     * The camera follows at the current zoom.
     */
    private void updateDogMarkerPosition(LatLng position) {
        if (gMap == null) {
            return;
        }

        this.dogMarker.setPosition(position);

        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, gMap.getCameraPosition().zoom));
    }

    /**
     * Crops a centred square of the shorter side, then masks it to a circle. A 400x300 image gives
     * size 300, newHeight 300, x offset 50 and y offset 0 after clamping -50.
     */
    public Bitmap getCroppedBitmap(Bitmap bmp) {
        int sourceWidth = bmp.getWidth();
        int sourceHeight = bmp.getHeight();

        int size = sourceHeight > sourceWidth ? sourceWidth : sourceHeight;

        // Reduces to the shorter side: for a taller image sourceHeight - (sourceHeight -
        // sourceWidth) equals sourceWidth, otherwise it is sourceHeight.
        int newHeight = sourceHeight > sourceWidth ? sourceHeight - (sourceHeight - sourceWidth) : sourceHeight;

        int xAxis = (sourceWidth - sourceHeight) / 2;
        if (xAxis < 0)
            xAxis = 0;
        int yAxis = (sourceHeight - sourceWidth) / 2;
        if (yAxis < 0)
            yAxis = 0;

        Bitmap sbmp = Bitmap.createBitmap(bmp, xAxis, yAxis, size, newHeight);

        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());

        paint.setAntiAlias(true);
        // The output starts fully transparent, so pixels outside the circle stay see-through.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setColor(0xff424242);
        canvas.drawCircle(sbmp.getWidth() / 2, sbmp.getHeight() / 2, sbmp.getWidth() / 2, paint);

        // SRC_IN keeps source pixels only where the grey circle was drawn, leaving the photo
        // clipped to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);

        return output;

    }


    /**
     * Any info-window tap, whichever marker it belongs to, calls showMapActivity on the held
     * activity.
     */
    private class DogHomeInfoWindowClickListener implements GoogleMap.OnInfoWindowClickListener {

        private final DogHomeActivity context;

        public DogHomeInfoWindowClickListener(DogHomeActivity context) {
            this.context = context;
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            context.showMapActivity();
        }
    }
}
