/*
 * Supplies the rows of a dog list, one row per UserDogRelation sorted by dog name, or a single
 * placeholder row when the list is empty. getView binds a recycled or new row through its
 * ViewHolder: the dog image from the shared ImageDownloader, the name, a last-sync or owner line,
 * the battery level, and analytics figures divided by the dog's points scale. The arrows and
 * horizontal swipes cycle a four-page ViewFlipper, and startAnimation fades the caption icon and
 * relabels it for the new page. Tapping a row stores the dog in AppSharedPreferences and opens
 * HomeActivity, while the placeholder's artwork and action depend on the dogType given to the
 * constructor.
 */
package tordevik.com.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.activities.CreateDogActivity;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.components.BatteryIcon;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.listeners.OnSwipeTouchListener;
import tordevik.com.android.models.Analytics;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The constructor fixes the sort order, the starting image height and the per-row first-download
 * flags; getView reads all three on every bind.
 */
public class DogListAdapter extends BaseAdapter {

    /**
     * Caches a row's view lookups and is stored as the row's tag, so recycled rows skip
     * findViewById. The Tv1 fields hold numbers and the Tv2 fields their captions; the left column
     * mostly shows the dog's own figures, the right column best-week, best-streak and peer-median
     * figures.
     */
    public static class ViewHolder {
        public RelativeLayout centerCircle;
        public TextView dogName;
        public TextView lastSync;
        public BatteryIcon battery;
        public ViewFlipper flipper;
        public ImageView leftArrow, rightArrow;
        public ImageView dogImage;
        public TextView activityText;
        public TextView leftTv1DailyRest, leftTv1DailyAct, leftTv1GoalStreak, leftTv1ActRec;
        public TextView rightTv1DailyRest, rightTv1DailyAct, rightTv1GoalStreak, rightTv1ActRec;
        public TextView leftTv2DailyRest, leftTv2DailyAct, leftTv2GoalStreak, leftTv2ActRec;
        public TextView rightTv2DailyRest, rightTv2DailyAct, rightTv2GoalStreak, rightTv2ActRec;
    }

    /**
     * Handed to ImageDownloader.displayImage together with each dog's slug.
     */
    private String mAccessToken;

    private Activity activity;
    /**
     * Image height in pixels, first derived from the screen height; for a single dog getView
     * recomputes it from the parent's measured height.
     */
    private int img_height;
    private int screenHeight;
    /**
     * Sorted in place by the constructor, so the list object the caller passed in is reordered as
     * well.
     */
    private ArrayList<UserDogRelation> dogRelationList;
    /**
     * Shared singleton; rows never hold their own downloader.
     */
    public ImageDownloader imageDownloader;
    /**
     * One flag per sorted position, all true at start; getView clears a flag after that row's
     * first bind, so only the first display of each dog asks for a forced download.
     */
    private ArrayList<Boolean> forceDownloadList;
    /**
     * Read only for the empty placeholder: "owned_dog" and "followed_dog" each get their own art
     * and action, and any other value keeps the layout's defaults with no click handler.
     */
    String dogType = "";


    /**
     * With more than one dog the image takes 40% of the given height, otherwise 60%; for a height
     * of 1000 that is 400 px with three dogs and 600 px with one or none.
     */
    public DogListAdapter(ArrayList<UserDogRelation> list, int height, String dogType, Activity activity) {
        this.dogRelationList = list;
        // Sorting happens before the flags are built, but the flags all start true, so their order
        // does not matter on creation.
        Collections.sort(dogRelationList, new Comparator<UserDogRelation>() {

            @Override
            public int compare(UserDogRelation lhs, UserDogRelation rhs) {
                // Both names are upper-cased first, so "bella" sorts before "Max"; every dog and
                // its name must be non-null here or the compare throws.
                return lhs.get_dog().get_name().toUpperCase().compareTo(rhs.get_dog().get_name().toUpperCase());
            }
        });
        imageDownloader = ImageDownloader.getInstance();
        this.screenHeight = height;
        this.activity = activity;
        if (list.size() > 1) {
            this.img_height = (int) (screenHeight * .4f);
        } else {
            this.img_height = (int) (screenHeight * .6f);
        }

        // The flag list has exactly as many entries as the list had when the adapter was built.
        forceDownloadList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            forceDownloadList.add(true);
        }
        this.dogType = dogType;
    }

    /**
     * An empty list still reports one row so the list view asks getView for it, and getView fills
     * that row with the placeholder layout.
     */
    @Override
    public int getCount() {
        return dogRelationList.size() == 0 ? 1 : dogRelationList.size();
    }

    /**
     * Indexes the sorted list directly, so positions follow name order.
     */
    @Override
    public Object getItem(int position) {
        return dogRelationList.get(position);
    }

    /**
     * The id is just the position, so it follows sort order rather than the dog's identity.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        ViewHolder holder;
        // A lone dog's image fills the parent minus 170 dp; with a measured height of 1600 px and
        // a density of 2, 170 dp is 340 px and the image gets 1260 px, replacing the constructor's
        // value.
        if (dogRelationList.size() == 1) {
            img_height = parent.getMeasuredHeight() - (int) Utils.convertDpToPixel(170, parent.getContext());
        }
        if (dogRelationList.size() != 0) {
            // A new row is inflated, its holder filled and its fonts set once; recycled rows reuse
            // all of that through the tag.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.packdog_list_item, parent, false);

                holder = new ViewHolder();
                holder.centerCircle = (RelativeLayout) v.findViewById(R.id.center_circle);
                holder.dogName = ((TextView) v.findViewById(R.id.dog_name_tv));
                holder.lastSync = ((TextView) v.findViewById(R.id.last_sync_tv));
                holder.activityText = (TextView) v.findViewById(R.id.activity_tv);
                holder.battery = (BatteryIcon) v.findViewById(R.id.battery_icon);
                holder.dogImage = ((ImageView) v.findViewById(R.id.dog_iv));
                holder.leftArrow = (ImageView) v.findViewById(R.id.left_arrow);
                holder.rightArrow = (ImageView) v.findViewById(R.id.right_arrow);
                holder.flipper = (ViewFlipper) v.findViewById(R.id.points_flipper);
                // Fresh layout params both set the height and keep the image placed below the
                // last-sync text, which a bare height change would not give.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, img_height);
                lp.addRule(RelativeLayout.BELOW, R.id.last_sync_tv);
                holder.dogImage.setLayoutParams(lp);

                // The tag is set before the fonts so the holder is attached even if a later lookup
                // fails.
                v.setTag(holder);
                holder.dogName.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
                holder.lastSync.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                holder.activityText.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_blk));

                // Only the holder fields are kept; the font lines that follow look the same views
                // up again.
                holder.leftTv1DailyRest = ((TextView) v.findViewById(R.id.left_tv_1_daily_rest));
                holder.leftTv1DailyAct = ((TextView) v.findViewById(R.id.left_tv_1_daily_act));
                holder.leftTv1GoalStreak = ((TextView) v.findViewById(R.id.left_tv_1_goal_streak));
                holder.leftTv1ActRec = ((TextView) v.findViewById(R.id.left_tv_1_act_rec));

                holder.rightTv1DailyRest = ((TextView) v.findViewById(R.id.right_tv_1_daily_rest));
                holder.rightTv1DailyAct = ((TextView) v.findViewById(R.id.right_tv_1_daily_act));
                holder.rightTv1GoalStreak = ((TextView) v.findViewById(R.id.right_tv_1_goal_streak));
                holder.rightTv1ActRec = ((TextView) v.findViewById(R.id.right_tv_1_act_rec));

                holder.leftTv2DailyRest = ((TextView) v.findViewById(R.id.left_tv_2_daily_rest));
                holder.leftTv2DailyAct = ((TextView) v.findViewById(R.id.left_tv_2_daily_act));
                holder.leftTv2GoalStreak = ((TextView) v.findViewById(R.id.left_tv_2_goal_streak));
                holder.leftTv2ActRec = ((TextView) v.findViewById(R.id.left_tv_2_act_rec));

                holder.rightTv2DailyRest = ((TextView) v.findViewById(R.id.right_tv_2_daily_rest));
                holder.rightTv2DailyAct = ((TextView) v.findViewById(R.id.right_tv_2_daily_act));
                holder.rightTv2GoalStreak = ((TextView) v.findViewById(R.id.right_tv_2_goal_streak));
                holder.rightTv2ActRec = ((TextView) v.findViewById(R.id.right_tv_2_act_rec));

                ((TextView) v.findViewById(R.id.left_tv_1_daily_rest)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                ((TextView) v.findViewById(R.id.left_tv_1_daily_act)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                ((TextView) v.findViewById(R.id.left_tv_1_goal_streak)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                ((TextView) v.findViewById(R.id.left_tv_1_act_rec)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));

                ((TextView) v.findViewById(R.id.right_tv_1_daily_rest)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                ((TextView) v.findViewById(R.id.right_tv_1_daily_act)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                ((TextView) v.findViewById(R.id.right_tv_1_goal_streak)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                ((TextView) v.findViewById(R.id.right_tv_1_act_rec)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));

                ((TextView) v.findViewById(R.id.left_tv_2_daily_rest)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                ((TextView) v.findViewById(R.id.left_tv_2_daily_act)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                ((TextView) v.findViewById(R.id.left_tv_2_goal_streak)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                ((TextView) v.findViewById(R.id.left_tv_2_act_rec)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));

                ((TextView) v.findViewById(R.id.right_tv_2_daily_rest)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                ((TextView) v.findViewById(R.id.right_tv_2_daily_act)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                ((TextView) v.findViewById(R.id.right_tv_2_goal_streak)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                ((TextView) v.findViewById(R.id.right_tv_2_act_rec)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));

            } else {
                // A recycled row gets new layout params because img_height can differ from when
                // the row was inflated, as in the single-dog case.
                holder = (ViewHolder) v.getTag();
                // The minimum height is twice the parent's measured height each time a row is
                // reused.
                holder.dogImage.setMinimumHeight(parent.getMeasuredHeight() * 2);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, img_height);
                lp.addRule(RelativeLayout.BELOW, R.id.last_sync_tv);
                holder.dogImage.setLayoutParams(lp);

            }
            // The circle background is reset on every bind, new or recycled.
            holder.centerCircle.setBackgroundResource(R.drawable.white_circle);
            // The first bind of a position passes true to force a download, then clears the flag
            // so later binds pass false; concatenating with "" turns a null slug into the text
            // "null".
            if (forceDownloadList.get(position)) {
                imageDownloader.displayImage(mAccessToken, "" + dogRelationList.get(position).get_dog().get_slug(), holder.dogImage, R.drawable.bg_dog, true);
                forceDownloadList.set(position, false);
            } else {
                imageDownloader.displayImage(mAccessToken, "" + dogRelationList.get(position).get_dog().get_slug(), holder.dogImage, R.drawable.bg_dog, false);
            }

            // Everything below reads the same dog object from the sorted list at this position.
            Dog dog = dogRelationList.get(position).get_dog();
            String dog_gender = dog.get_gender();
            // The goal is cut to an int before the float compare, so a goal of 1200.7 becomes 1200
            // and an activity value of 1200 meets it.
            float daily_goal_compare_to = (int) dog.get_daily_goal();
            int todaysActivity = dog.get_activity_value();
            int thisCurrentGoalStreak = 0;
            // When today's activity meets the goal and the activity date is today by
            // Utils.isLastSyncToday, one day is added to the stored current streak for display.
            if (todaysActivity >= daily_goal_compare_to) {
                if (Utils.isLastSyncToday(dog.get_activity_date()))
                    thisCurrentGoalStreak = 1;
            }

            // "Male" or "M" in any case gets the HIS captions; every other value, empty included,
            // gets HER, and a null gender throws.
            if (dog_gender.equalsIgnoreCase("Male") || dog_gender.equalsIgnoreCase("M")) {
                holder.leftTv2DailyRest.setText("HIS\nREST");
                holder.leftTv2ActRec.setText("HIS\nAVERAGE");
                holder.leftTv2DailyAct.setText("HIS\nBEST DAY");
                holder.rightTv2DailyAct.setText("HIS\nBEST WEEK");
                holder.rightTv2GoalStreak.setText("HIS\nBEST");
                holder.leftTv2GoalStreak.setText("HIS\nCURRENT");
            } else {
                holder.leftTv2DailyRest.setText("HER\nREST");
                holder.leftTv2ActRec.setText("HER\nAVERAGE");
                holder.leftTv2DailyAct.setText("HER\nBEST DAY");
                holder.rightTv2DailyAct.setText("HER\nBEST WEEK");
                holder.rightTv2GoalStreak.setText("HER\nBEST");
                holder.leftTv2GoalStreak.setText("HER\nCURRENT");
            }
            // Kept final so the row's click handler can store it.
            final String dogName = dogRelationList.get(position).get_dog().get_name();
            holder.dogName.setText(dogName.toUpperCase());
            /**
             * get last sync time
             */
            String last_min_time = dogRelationList.get(position).get_dog().get_last_min_time();
            // The offset goes with the last minute time into Utils.getTimeDiff to build the sync
            // text.
            int tzOffset = dogRelationList.get(position).get_dog().get_tzoffset();
            String lastSyncTime = Utils.getTimeDiff(last_min_time, tzOffset);
            // Only an OWNER relation shows the sync time; every other status shows who sent the
            // invite.
            if (dogRelationList.get(position).get_status().equalsIgnoreCase("OWNER")) {
                holder.lastSync.setText(lastSyncTime);
            } else {
                holder.lastSync.setText("OWNER: " + dogRelationList.get(position).get_invited_by());
            }
            /**
             * get points as per their points scale
             */
            final int dog_id = dogRelationList.get(position).get_dog().get_id();
            // Slug and id are kept final for the row's click handler.
            final String dog_slug = dogRelationList.get(position).get_dog().get_slug();
            // Every activity figure below is divided by this scale before display.
            float scalePoints = dogRelationList.get(position).get_dog().getPoints_scale();

            /**
             * set battery level
             */
            holder.battery.setBatteryPercentage(dogRelationList.get(position).get_dog().getBattery_level());

            /**
             * set data for activity records
             */

            Analytics analytics = dogRelationList.get(position).get_dog().getAnalytics();
            // Without analytics all eight value fields are blanked, so a recycled row does not
            // keep the previous dog's numbers.
            if (analytics != null) {
                // Minutes become h:mm, so 605 minutes shows as "10:05"; the US locale keeps the
                // digits plain.
                holder.leftTv1DailyRest.setText(String.format(java.util.Locale.US, "%d:%02d", analytics.getThis_average_daily_rest_minutes() / 60, analytics.getThis_average_daily_rest_minutes() % 60));
                // The best daily activity is divided by the scale, truncated and grouped, so 12345
                // with a scale of 2.0 gives 6172 and shows "6,172"; a scale of 0 gives an infinite
                // float, which the int cast turns into Integer.MAX_VALUE.
                holder.leftTv1DailyAct.setText(java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format((int) (analytics.getThis_best_daily_activity() / scalePoints)));
                // The stored current streak plus the 0 or 1 worked out above for today.
                holder.leftTv1GoalStreak.setText("" + (analytics.getThis_current_goals_streak() + thisCurrentGoalStreak));
                holder.leftTv1ActRec.setText(java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format((int) (analytics.getThis_average_daily_activity() / scalePoints)));

                // The right column's rest is the median for dogs of the same age and weight range,
                // in the same h:mm form.
                holder.rightTv1DailyRest.setText(String.format(java.util.Locale.US, "%d:%02d", analytics.getMedian_same_age_weight_range_dogs_daily_rest_minutes() / 60, analytics.getMedian_same_age_weight_range_dogs_daily_rest_minutes() % 60));
                holder.rightTv1DailyAct.setText(java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format((int) (analytics.getThis_best_week_activity() / scalePoints)));
                // The best streak is shown as stored, with no same-day adjustment.
                holder.rightTv1GoalStreak.setText("" + analytics.getThis_best_goals_streak());
                holder.rightTv1ActRec.setText(java.text.NumberFormat.getNumberInstance(java.util.Locale.US).format((int) (analytics.getMedian_same_age_weight_daily_activity() / scalePoints)));
            } else {
                holder.leftTv1DailyRest.setText("");
                holder.leftTv1DailyAct.setText("");
                holder.leftTv1GoalStreak.setText("");
                holder.leftTv1ActRec.setText("");
                holder.rightTv1DailyRest.setText("");
                holder.rightTv1DailyAct.setText("");
                holder.rightTv1GoalStreak.setText("");
                holder.rightTv1ActRec.setText("");
            }

            // Steps back through pages 0 to 3 and wraps from 0 to 3, so the flipper is expected to
            // have four children; the caption animation gets the target page before the flipper
            // moves.
            holder.leftArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The arrow's parent holds the flipper, and startAnimation climbs one more
                    // level from there to reach the caption views.
                    RelativeLayout parent = (RelativeLayout) v.getParent();
                    ViewFlipper flipper = (ViewFlipper) parent.findViewById(R.id.points_flipper);
                    int currentIndex = flipper.getDisplayedChild();
                    flipper.setInAnimation(v.getContext(), R.anim.slide_in_right);
                    flipper.setOutAnimation(v.getContext(), R.anim.slide_out_left);
                    if (currentIndex != 0) {
                        startAnimation(parent, currentIndex - 1);
                        flipper.showPrevious();
                    } else {
                        startAnimation(parent, 3);
                        flipper.setDisplayedChild(3);
                    }
                }
            });

            // Steps forward and wraps from 3 to 0, using the mirror-image slide animations of the
            // left arrow.
            holder.rightArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RelativeLayout parent = (RelativeLayout) v.getParent();
                    ViewFlipper flipper = (ViewFlipper) parent.findViewById(R.id.points_flipper);
                    int currentIndex = flipper.getDisplayedChild();
                    flipper.setInAnimation(v.getContext(), R.anim.slide_in_left);
                    flipper.setOutAnimation(v.getContext(), R.anim.slide_out_right);
                    if (currentIndex != 3) {
                        startAnimation(parent, currentIndex + 1);
                        flipper.showNext();
                    } else {
                        startAnimation(parent, 0);
                        flipper.setDisplayedChild(0);
                    }
                }
            });

            // A final copy of holder, which is assigned in two branches, so the anonymous listener
            // can read it.
            final ViewHolder batteryHolder = holder;
            holder.battery.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the percentage from the icon at tap time, so it matches the level set
                    // on the latest bind.
                    Toast.makeText(parent.getContext(), "Battery Level " + batteryHolder.battery.getBatteryPercentage() + "%", Toast.LENGTH_SHORT).show();

                }
            });

            // A new listener is attached on every bind, replacing the one from the row's previous
            // dog.
            v.setOnTouchListener(new OnSwipeTouchListener() {

                @Override
                public boolean onSwipeTop() {

                    // Vertical swipes do nothing and return true.
                    return true;
                }

                // A right swipe runs the same forward step as the right arrow, finding the flipper
                // from the touched row view.
                @Override
                public boolean onSwipeRight(View view) {
                    ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.points_flipper);
                    RelativeLayout parent = (RelativeLayout) flipper.getParent();
                    int currentIndex = flipper.getDisplayedChild();
                    flipper.setInAnimation(view.getContext(), R.anim.slide_in_left);
                    flipper.setOutAnimation(view.getContext(), R.anim.slide_out_right);
                    if (currentIndex != 3) {
                        startAnimation(parent, currentIndex + 1);
                        flipper.showNext();
                    } else {
                        startAnimation(parent, 0);
                        flipper.setDisplayedChild(0);
                    }
                    // Both horizontal swipe handlers return false after changing page.
                    return false;
                }

                @Override
                public boolean onSwipeLeft(View view) {
                    ViewFlipper flipper = (ViewFlipper) view.findViewById(R.id.points_flipper);
                    RelativeLayout parent = (RelativeLayout) flipper.getParent();
                    int currentIndex = flipper.getDisplayedChild();
                    flipper.setInAnimation(view.getContext(), R.anim.slide_in_right);
                    flipper.setOutAnimation(view.getContext(), R.anim.slide_out_left);
                    if (currentIndex != 0) {
                        startAnimation(parent, currentIndex - 1);
                        flipper.showPrevious();
                    } else {
                        startAnimation(parent, 3);
                        flipper.setDisplayedChild(3);
                    }
                    return false;
                }

                @Override
                public boolean onSwipeBottom() {

                    return true;
                }

                // The dog's id, slug and name are written to preferences before HomeActivity
                // starts, so the new screen can read the selected dog.
                @Override
                public boolean onClick(View view) {
                    AppSharedPreferences.setCurrentDog(activity, dog_id);
                    AppSharedPreferences.setCurrentDogSlug(activity, dog_slug);
                    AppSharedPreferences.setCurrentDogName(activity, dogName);
                    Intent i = new Intent(activity, HomeActivity.class);
                    activity.startActivity(i);
                    // Slides the new screen in from the right, like the arrow animations.
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return false;
                }
            });

        } else {
            // The placeholder is inflated new on each call and ignores the recycled view.
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.homepack_no_dogs_layout, parent, false);
            ImageView action = (ImageView) v.findViewById(R.id.action_btn_iv);
            ImageView symbol = (ImageView) v.findViewById(R.id.symbol_iv);
            TextView descTV = (TextView) v.findViewById(R.id.desp_tv);
            descTV.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.avenir_med));
            // String equals is case-sensitive, so "Owned_dog" would match neither branch.
            if(dogType.equals("owned_dog")){
                symbol.setImageResource(R.drawable.tordevik_device);
                action.setImageResource(R.drawable.set_up_device);
                descTV.setText(R.string.new_tordevik_txt);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The screen view is recorded before CreateDogActivity is launched.
                        Utils.trackScreen(FBApplication.get(), "Add Dog");
                        Intent intent = new Intent(activity, CreateDogActivity.class);
                        activity.startActivity(intent);
                    }
                });
            }else if(dogType.equals("followed_dog")){
                symbol.setImageResource(R.drawable.paw_img);
                action.setImageResource(R.drawable.find_out_how);
                descTV.setText(R.string.follow_dog_txt);
                action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a web page through ACTION_VIEW, so the system picks the app that
                        // shows it.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/request-invite/"));
                        activity.startActivity(browserIntent);
                    }
                });
            }

        }
        // Returns either the bound dog row or the placeholder view.
        return v;
    }

    /**
     * v is the flipper's parent, and its own parent holds icon_holder, activity_tv and
     * activity_icon. The icon holder fades out over 400 ms and, when the fade ends, its icon and
     * caption switch to the given page.
     */
    private void startAnimation(RelativeLayout v, final int page) {
        final RelativeLayout superParent = (RelativeLayout) v.getParent();
        final RelativeLayout iconHolder = (RelativeLayout) superParent.findViewById(R.id.icon_holder);

        final TextView tv = (TextView) superParent.findViewById(R.id.activity_tv);
        final ImageView img = (ImageView) superParent.findViewById(R.id.activity_icon);
        // With no fillAfter the holder returns to full opacity when the fade ends, which is the
        // same moment the new icon and text are set.
        Animation anim = AnimationUtils.loadAnimation(superParent.getContext(), R.anim.abc_fade_out);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Pages map to daily activity, daily rest, activity records and goals streak in
                // that order; any other page value leaves the icon and text as they were.
                switch (page) {
                    case 0:
                        img.setImageResource(R.drawable.daily_icon);
                        tv.setText("DAILY" + "\n" + "ACTIVITY");
                        break;
                    case 1:
                        img.setImageResource(R.drawable.rest_icon);
                        tv.setText("DAILY" + "\n" + "REST");

                        break;
                    case 2:
                        img.setImageResource(R.drawable.records_icon);
                        tv.setText("ACTIVITY" + "\n" + "RECORDS");
                        break;
                    case 3:
                        img.setImageResource(R.drawable.streak_icon);
                        tv.setText("GOALS" + "\n" + "STREAK");
                        break;
                }
            }
        });
        iconHolder.startAnimation(anim);
    }
}
