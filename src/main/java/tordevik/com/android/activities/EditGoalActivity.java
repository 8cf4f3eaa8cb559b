/*
 * Lets the user pick a dog's daily goal on a seek bar, shows how that goal ranks against other
 * dogs, and saves it to the server. onCreate reads the dog, the starting goal and the scale factor
 * from the launching intent, sizes the bar, and requests activity targets as request 46. Until
 * those targets arrive, the three preset bands use fixed defaults and the footer is not updated.
 * onTaskCompleted then stores the percentile tables, recomputes the band thresholds and positions
 * the bar. Every bar move runs through seekBarListener, which updates currentGoal, the highlighted
 * band and the footer; Save posts the goal in server units as request 13 and, on success, returns
 * the unscaled goal as the activity result.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.utils.Utils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class EditGoalActivity extends Activity implements View.OnClickListener, AsyncTaskCompleteListener {

    private SeekBar goalSeekBar;
    private TextView goal_tv, footer_all_dogs_tv, footer_age_wt_tv, footer_breed_tv;
    private TextView saveTV;
    /**
     * Percentile tables from request 46, keyed by strings such as "0.5". They are null until the
     * response arrives, and breed_targets stays null when the response has no breed table.
     */
    private JSONObject breed_targets, weight_age_targets, all_dogs_targets;

    private ImageView backIV;
    private String dogName, mAccessToken, breed_name, age_range, wt_range;
    private int dogId;
    /**
     * Goals on screen start at min_goal, but the seek bar counts from zero, so progress = goal -
     * min_goal everywhere in this class. max_goal is rescaled in onCreate before it sizes the bar.
     */
    private int min_goal = 865, max_goal = 150000;
    /**
     * Band thresholds stored as seek bar progress, not as goals. onCreate subtracts min_goal from
     * these defaults and request 46 replaces them with server-derived values; add min_goal back to
     * display them.
     */
    private int avg_progress = 4200, act_progress = 6500, hyper_progress = 8000;
    private int breed_target_value;
    /**
     * Starting goal from the intent, -1 if absent; it is applied to the bar again once the targets
     * load.
     */
    private int goal;
    private LinearLayout average_ll, active_ll, hyper_ll;
    private TextView main_title_tv, avg_title_tv, act_title_tv, hyper_title_tv;
    /**
     * Divisor between server values and on-screen goals. Goals are saved as currentGoal *
     * scale_factor, and the target tables are compared against goal * scale_factor.
     */
    private float scale_factor = 10;
    /**
     * Unscaled goal currently on the bar; it is what Save sends after scaling and what is returned
     * to the caller.
     */
    private int currentGoal;
    private static final String THEME_COLOR = "#30CDD7";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_goal);
        mAccessToken = AppSharedPreferences.getAccessToken(this);

        dogName = getIntent().getStringExtra("dogName");
        dogId = getIntent().getIntExtra("dogId", -1);
        scale_factor = getIntent().getFloatExtra("scale_factor", 10.0f);
        goal = getIntent().getIntExtra("goal", -1);
        String access_token = AppSharedPreferences.getAccessToken(this);

        // Scales the upper limit and rounds it to the nearest thousand. With the default factor
        // 10, 150000 / 10 = 15000, so the bar max becomes 15000 - 865 = 14135.
        max_goal = Math.round(((float) max_goal / scale_factor) / 1000) * 1000;
        goalSeekBar = (SeekBar) findViewById(R.id.goal_seekbar);
        goalSeekBar.setMax(max_goal - min_goal);
        goal_tv = (TextView) findViewById(R.id.goal_tv);
        saveTV = (TextView) findViewById(R.id.save_tv);
        backIV = (ImageView) findViewById(R.id.back_iv);
        // Initial footer binding only; request 46 rebinds these three fields depending on whether
        // breed targets exist.
        footer_age_wt_tv = (TextView) findViewById(R.id.analytics_tv1);
        footer_breed_tv = (TextView) findViewById(R.id.analytics_tv2);
        footer_all_dogs_tv = (TextView) findViewById(R.id.analytics_tv3);

        main_title_tv = (TextView) findViewById(R.id.main_title_tv);
        avg_title_tv = (TextView) findViewById(R.id.title_avg);
        act_title_tv = (TextView) findViewById(R.id.title_act);
        hyper_title_tv = (TextView) findViewById(R.id.title_hyper);

        average_ll = (LinearLayout) findViewById(R.id.average_rl);
        active_ll = (LinearLayout) findViewById(R.id.active_rl);
        hyper_ll = (LinearLayout) findViewById(R.id.hyper_rl);

        saveTV.setOnClickListener(this);
        backIV.setOnClickListener(this);
        average_ll.setOnClickListener(this);
        active_ll.setOnClickListener(this);
        hyper_ll.setOnClickListener(this);

        // Seeds currentGoal before any bar movement, so Save has a value even if the targets
        // request never completes.
        currentGoal = goal;
        goalSeekBar.setOnSeekBarChangeListener(seekBarListener);

        // The response is handled in onTaskCompleted under request code 46.
        Api.get(this).getActivityTargets(access_token, dogId + "", this, 46);
        // Default thresholds as progress offsets, e.g. 4200 - 865 = 3335. They stay in use until
        // the server targets replace them.
        avg_progress = 4200 - min_goal;
        act_progress = 6500 - min_goal;
        hyper_progress = 8000 - min_goal;
        setFonts();
        // Must follow the threshold assignments above, because the band titles show each threshold
        // plus min_goal.
        setData();
        Utils.trackScreen(getApplication(), "Edit Goal");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Tracked after the default back handling. The back icon in onClick calls finish()
        // directly and does not reach this tracking.
        Utils.trackScreen(getApplication(), "Daily View");
    }

    /**
     * Applies the Book face to the title and to the text views in the three band sections, then
     * the Bold face to the save label and the three band titles.
     */
    private void setFonts() {
        TextView titleTV = (TextView) findViewById(R.id.main_title_tv);
        titleTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));

        RelativeLayout avg_sec_rl = (RelativeLayout) findViewById(R.id.avg_sec_rl);
        AppFonts.setTextViewTypeFacesIn(avg_sec_rl, AppFonts.CUSTOM_FONT_AVENIR_BOOK);

        RelativeLayout act_sec_rl = (RelativeLayout) findViewById(R.id.act_sec_rl);
        AppFonts.setTextViewTypeFacesIn(act_sec_rl, AppFonts.CUSTOM_FONT_AVENIR_BOOK);

        RelativeLayout hyper_sec_rl = (RelativeLayout) findViewById(R.id.hyper_sec_rl);
        AppFonts.setTextViewTypeFacesIn(hyper_sec_rl, AppFonts.CUSTOM_FONT_AVENIR_BOOK);

        TextView save_tv = (TextView) findViewById(R.id.save_tv);
        save_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        TextView title_avg_tv = (TextView) findViewById(R.id.title_avg);
        title_avg_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        TextView title_act_tv = (TextView) findViewById(R.id.title_act);
        title_act_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        TextView title_hyper_tv = (TextView) findViewById(R.id.title_hyper);
        title_hyper_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));

    }

    /**
     * Fills the heading with the dog's name and each band title with its goal, adding min_goal
     * back to the stored progress. For example, the default 3335 shows as "Average: 4,200
     * BarkPoints". The method runs again after targets load.
     */
    private void setData() {
        main_title_tv.setText(getString(R.string.goal_title, dogName));
        avg_title_tv.setText("Average: " + NumberFormat.getNumberInstance(Locale.US).format(avg_progress + min_goal) + " BarkPoints");
        act_title_tv.setText("Active: " + NumberFormat.getNumberInstance(Locale.US).format(act_progress + min_goal) + " BarkPoints");
        hyper_title_tv.setText("Olympian: " + NumberFormat.getNumberInstance(Locale.US).format(hyper_progress + min_goal)
                + " BarkPoints");
    }

    /**
     * Rewrites the percentile footer for currentGoal. Both the weight/age and all-dogs tables are
     * required, so bar moves before request 46 succeeds leave the footer unchanged. The breed line
     * is written only while its view is visible.
     */
    private void updateFooterText() {
        if (weight_age_targets == null || all_dogs_targets == null) {
            return;
        }
        int allDogsPercentile = getAllDogPercentile(currentGoal);
        int ageWtDogsPercentile = getAgeWtDogsPercentile(currentGoal);
        int sameBreedPercentile = getSameBreedPercentile(currentGoal);
        footer_all_dogs_tv.setText((allDogsPercentile) + "% of all TordeVik dogs");
        footer_age_wt_tv.setText((ageWtDogsPercentile) + "% of all " + age_range + " dogs of " + wt_range + " size");
        if (footer_breed_tv.getVisibility() == TextView.VISIBLE) {
            footer_breed_tv.setText((sameBreedPercentile) + "% of all " + breed_name);
        }
    }

    // Targets are keyed by percentile ("0.01" .. "1.0"); returns the last percentile not above the scaled goal.
    private int getAgeWtDogsPercentile(int currentGoal2) {

        // Compares in server units: goal 5000 with factor 10 becomes 50000. Keys come from i / 100
        // as a float, so i = 50 looks up "0.5" and i = 1 looks up "0.01"; absent keys are skipped.
        // If "0.5" is the first present key whose value exceeds 50000, the result is 49; if no
        // value exceeds it, the result is 100.
        int finalCurrentGoal = (int) (currentGoal2 * this.scale_factor);
        for (int i = 1; i <= 100; i++) {
            float j = ((float) i) / 100;
            try {
                if (weight_age_targets.has("" + j)) {
                    int number = weight_age_targets.getInt("" + j);
                    if (number > finalCurrentGoal) {
                        return i - 1;
                    }

                }
            } catch (Exception e) {
                // A malformed entry is logged and skipped, and the scan goes on with the next key.
                e.printStackTrace();
            }
        }
        return 100;
    }

    /**
     * Same scan as getAgeWtDogsPercentile, run over the all-dogs table.
     */
    private int getAllDogPercentile(int currentGoal2) {

        int finalCurrentGoal = (int) (currentGoal2 * this.scale_factor);
        for (int i = 1; i <= 100; i++) {
            float j = ((float) i) / 100;
            try {
                if (all_dogs_targets.has("" + j)) {
                    int number = all_dogs_targets.getInt("" + j);
                    if (number > finalCurrentGoal) {
                        return i - 1;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return 100;

    }

    /**
     * Same scan again over breed_targets, except that it yields 0 when the dog has no breed table.
     */
    private int getSameBreedPercentile(int currentGoal2) {
        int finalCurrentGoal = (int) (currentGoal2 * this.scale_factor);

        if (breed_targets != null) {
            for (int i = 1; i <= 100; i++) {
                float j = ((float) i) / 100;
                try {
                    if (breed_targets.has("" + j)) {
                        int number = breed_targets.getInt("" + j);
                        if (number > finalCurrentGoal) {
                            return i - 1;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Ends the scan with 100 when no key exceeded the goal, so the trailing 0 is
                // reached only when breed_targets is null.
                if (i == 100) {
                    return 100;
                }

            }
        }
        return 0;

    }

    /**
     * Every change of bar position passes through this listener, whether it comes from a drag, a
     * band tap or onTaskCompleted.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Picks the highlighted band from the progress: below avg_progress none, from avg up
            // to act Average, from act up to hyper Active, and from hyper upward Olympian. With
            // the defaults, progress 4000 lies in [3335, 5635), so Average is highlighted.
            if ((progress < avg_progress)) {
                setAvgLayoutSelected(false);
                setActLayoutSelected(false);
                setHyperLayoutSelected(false);
            } else if ((progress < act_progress)) {
                setAvgLayoutSelected(true);
                setActLayoutSelected(false);
                setHyperLayoutSelected(false);
            } else if ((progress >= act_progress) && (progress < hyper_progress)) {
                setAvgLayoutSelected(false);
                setActLayoutSelected(true);
                setHyperLayoutSelected(false);
            } else if (progress >= hyper_progress) {
                setAvgLayoutSelected(false);
                setActLayoutSelected(false);
                setHyperLayoutSelected(true);
            }

            // Converts back to a goal, e.g. progress 4000 gives 4865, then refreshes the footer
            // for that goal.
            currentGoal = min_goal + progress;
            goal_tv.setText(NumberFormat.getNumberInstance(Locale.US).format(min_goal + progress));
            updateFooterText();

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Snap the goal to the nearest hundred
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Rounds in goal units, so the result is a round goal rather than a round progress.
            // Progress 4000 is goal 4865, which rounds to 4900 and is set back as progress 4035;
            // that fires onProgressChanged again.
            int progress = seekBar.getProgress() + min_goal;
            progress = Math.round(((float) progress) / 100) * 100;
            seekBar.setProgress(progress - min_goal);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.save_tv:
                // Sends the goal in server units (currentGoal * scale_factor, truncated to int)
                // together with today's date. Completion comes back as request 13.
                Api.get(this).updateDailyGoal(mAccessToken, dogId + "", (int) (currentGoal * scale_factor), getDate(), this, 13);

                break;
            case R.id.average_rl:
                // Moves the bar to the band's threshold, and the listener then updates currentGoal
                // and the footer. The explicit highlight calls set the same state the listener
                // chooses for that exact value.
                goalSeekBar.setProgress(avg_progress);
                setAvgLayoutSelected(true);
                setActLayoutSelected(false);
                setHyperLayoutSelected(false);
                break;
            case R.id.active_rl:
                goalSeekBar.setProgress(act_progress);
                setActLayoutSelected(true);
                setAvgLayoutSelected(false);
                setHyperLayoutSelected(false);
                break;
            case R.id.hyper_rl:
                goalSeekBar.setProgress(hyper_progress);
                setHyperLayoutSelected(true);
                setActLayoutSelected(false);
                setAvgLayoutSelected(false);
                break;
            default:
                break;
        }
    }

    /**
     * Restyles the Average card. Selected gives the blue rounded background with a white icon,
     * white text and white bullet dots. Unselected gives the white background, a theme-coloured
     * icon and title, and gray text. setActLayoutSelected and setHyperLayoutSelected do the same
     * for their cards.
     */
    private void setAvgLayoutSelected(boolean isSelected) {
        ImageView dogIV = (ImageView) average_ll.findViewById(R.id.dog_avg_image);
        TextView titleTV = (TextView) average_ll.findViewById(R.id.title_avg);
        TextView tw1TV = (TextView) average_ll.findViewById(R.id.tv1_avg);
        TextView tw2TV = (TextView) average_ll.findViewById(R.id.tv2_avg);
        TextView tw3TV = (TextView) average_ll.findViewById(R.id.tv3_avg);

        if (isSelected) {
            average_ll.setBackgroundResource(R.drawable.round_rect_blue);
            dogIV.setColorFilter(Color.WHITE);
            titleTV.setTextColor(Color.WHITE);
            tw1TV.setTextColor(Color.WHITE);
            tw2TV.setTextColor(Color.WHITE);
            tw3TV.setTextColor(Color.WHITE);
            tw1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            tw2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            tw3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
        } else {
            average_ll.setBackgroundResource(R.drawable.round_rect_white);
            dogIV.setColorFilter(Color.parseColor(THEME_COLOR));
            titleTV.setTextColor(Color.parseColor(THEME_COLOR));
            tw1TV.setTextColor(Color.GRAY);
            tw2TV.setTextColor(Color.GRAY);
            tw3TV.setTextColor(Color.GRAY);
            tw1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            tw2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            tw3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
        }
    }

    private void setActLayoutSelected(boolean isSelected) {
        ImageView dogIV = (ImageView) active_ll.findViewById(R.id.dog_act_image);
        TextView titleTV = (TextView) active_ll.findViewById(R.id.title_act);
        TextView tw1TV = (TextView) active_ll.findViewById(R.id.tv1_act);
        TextView tw2TV = (TextView) active_ll.findViewById(R.id.tv2_act);
        TextView tw3TV = (TextView) active_ll.findViewById(R.id.tv3_act);

        if (isSelected) {
            active_ll.setBackgroundResource(R.drawable.round_rect_blue);
            dogIV.setColorFilter(Color.WHITE);
            titleTV.setTextColor(Color.WHITE);
            tw1TV.setTextColor(Color.WHITE);
            tw2TV.setTextColor(Color.WHITE);
            tw3TV.setTextColor(Color.WHITE);
            tw1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            tw2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            tw3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
        } else {
            active_ll.setBackgroundResource(R.drawable.round_rect_white);
            dogIV.setColorFilter(Color.parseColor(THEME_COLOR));
            titleTV.setTextColor(Color.parseColor(THEME_COLOR));
            tw1TV.setTextColor(Color.GRAY);
            tw2TV.setTextColor(Color.GRAY);
            tw3TV.setTextColor(Color.GRAY);
            tw1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            tw2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            tw3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
        }
    }

    private void setHyperLayoutSelected(boolean isSelected) {
        ImageView dogIV = (ImageView) hyper_ll.findViewById(R.id.dog_hyper_image);
        TextView titleTV = (TextView) hyper_ll.findViewById(R.id.title_hyper);
        TextView tw1TV = (TextView) hyper_ll.findViewById(R.id.tv1_hyper);
        TextView tw2TV = (TextView) hyper_ll.findViewById(R.id.tv2_hyper);
        TextView tw3TV = (TextView) hyper_ll.findViewById(R.id.tv3_hyper);

        if (isSelected) {
            hyper_ll.setBackgroundResource(R.drawable.round_rect_blue);
            dogIV.setColorFilter(Color.WHITE);
            titleTV.setTextColor(Color.WHITE);
            tw1TV.setTextColor(Color.WHITE);
            tw2TV.setTextColor(Color.WHITE);
            tw3TV.setTextColor(Color.WHITE);
            tw1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            tw2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            tw3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
        } else {
            hyper_ll.setBackgroundResource(R.drawable.round_rect_white);
            dogIV.setColorFilter(Color.parseColor(THEME_COLOR));
            titleTV.setTextColor(Color.parseColor(THEME_COLOR));
            tw1TV.setTextColor(Color.GRAY);
            tw2TV.setTextColor(Color.GRAY);
            tw3TV.setTextColor(Color.GRAY);
            tw1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            tw2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            tw3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        // Only the codes this screen issues are handled: 46 for the targets load and 13 for the
        // goal save.
        switch (requestCode) {
            case 46:
                ServiceResponse sr = (ServiceResponse) result.get(0);
                JSONObject new_extras = (JSONObject) sr.get_extras();
                try {
                    // Targets sit under extras.targets. A missing required field throws and skips
                    // the rest of this block, but setData below still runs.
                    JSONObject targetsJso = new_extras.getJSONObject("targets");
                    wt_range = targetsJso.getString("weight_range").toLowerCase();
                    age_range = targetsJso.getString("age_range").toLowerCase();
                    breed_name = targetsJso.getString("breed_name").toLowerCase();
                    weight_age_targets = targetsJso.getJSONObject("weight_age_targets");
                    all_dogs_targets = targetsJso.getJSONObject("all_dogs_targets");
                    // analytics_tv1 always shows weight/age. With breed data, breed takes tv2 and
                    // all-dogs takes tv3. Without it, all-dogs moves up to tv2 and the unused tv3
                    // is hidden.
                    footer_age_wt_tv = (TextView) findViewById(R.id.analytics_tv1);
                    footer_all_dogs_tv = (TextView) findViewById(R.id.analytics_tv2);
                    footer_breed_tv = (TextView) findViewById(R.id.analytics_tv3);
                    if (targetsJso.has("breed_targets")) {
                        breed_targets = targetsJso.getJSONObject("breed_targets");
                        footer_age_wt_tv = (TextView) findViewById(R.id.analytics_tv1);
                        footer_all_dogs_tv = (TextView) findViewById(R.id.analytics_tv3);
                        footer_breed_tv = (TextView) findViewById(R.id.analytics_tv2);
                        footer_breed_tv.setVisibility(TextView.VISIBLE);
                    } else {
                        footer_age_wt_tv = (TextView) findViewById(R.id.analytics_tv1);
                        footer_all_dogs_tv = (TextView) findViewById(R.id.analytics_tv2);
                        footer_breed_tv = (TextView) findViewById(R.id.analytics_tv3);
                        footer_breed_tv.setVisibility(TextView.GONE);
                    }

                    // Turns each percentile value into a threshold: divide by scale_factor, round
                    // to the nearest hundred, then subtract min_goal. A median of 52000 with
                    // factor 10 gives round(52000 / 1000) * 100 = 5200, so avg_progress = 4335.
                    avg_progress = (Math.round(weight_age_targets.getInt("0.5") / (scale_factor * 100)) * 100) - min_goal;
                    act_progress = (Math.round(weight_age_targets.getInt("0.75") / (scale_factor * 100)) * 100) - min_goal;
                    hyper_progress = (Math.round(weight_age_targets.getInt("0.9") / (scale_factor * 100)) * 100) - min_goal;
                    // Puts the bar at the caller's goal. currentGoal and the footer are then set
                    // explicitly, so they are correct even if the listener does not run for an
                    // unchanged progress.
                    goalSeekBar.setProgress(goal - min_goal);
                    currentGoal = goal;
                    updateFooterText();

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Refreshes the band titles with the new thresholds, or with the defaults if
                // parsing failed.
                setData();
                break;
            case 13:
                Toast.makeText(this, "Goal updated Successfully", Toast.LENGTH_SHORT).show();
                Intent returnIntent = new Intent();
                // Returns the unscaled goal to the caller under daily_goal.
                returnIntent.putExtra("daily_goal", currentGoal);
                setResult(RESULT_OK, returnIntent);
                Utils.trackScreen(getApplication(), "Goal Set");
                finish();
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        // Failures from either request show the server's message, and the screen stays open.
        Toast.makeText(this, error.get_message(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Today's date in the device's default time zone as yyyy-MM-dd. The US locale keeps the digits
     * Western.
     */
    public String getDate() {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String formattedDate = dateFormat.format(date);
        return formattedDate;
    }
}
