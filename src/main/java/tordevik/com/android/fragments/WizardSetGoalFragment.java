/*
 * Shows a setup-wizard step where the user picks one of three daily activity targets (Average,
 * Active, Olympian) for a dog, and passes the chosen goal to the hosting activity. newInstance
 * packs the dog, the three point targets and a scale factor into the arguments, onCreate reads
 * them back into fields, and onCreateView builds the three cards and marks Average as selected.
 * Tapping a card records its target in current_goal and restyles all three cards so that only one
 * looks selected. The "next" menu action writes current_goal times scale_factor into the dog as
 * its daily goal and hands the dog to the activity, which must implement
 * OnWizardNextClickListener.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.interfaces.OnWizardNextClickListener;
import tordevik.com.android.models.WizardDog;

import java.text.NumberFormat;
import java.util.Locale;

public class WizardSetGoalFragment extends Fragment implements View.OnClickListener {
    /**
     * Used both as the tag reported to the activity on "next" and as the prefix of every argument
     * key below.
     */
    public static final String FRAGMENT_TAG = WizardSetGoalFragment.class.getName();


    /**
     * Each key is the class name plus a suffix, e.g. FRAGMENT_TAG followed by "ARGS_WIZARD_DOG",
     * so these keys cannot collide with keys another class puts in the same Bundle.
     */
    private static final String ARGS_WIZARD_DOG =
            FRAGMENT_TAG.concat("ARGS_WIZARD_DOG");
    private static final String ARGS_AVG_ACTIVITY =
            FRAGMENT_TAG.concat("ARGS_AVG_ACTIVITY");
    private static final String ARGS_ACT_ACTIVITY =
            FRAGMENT_TAG.concat("ARGS_ACT_ACTIVITY");
    private static final String ARGS_HYPER_ACTIVITY =
            FRAGMENT_TAG.concat("ARGS_HYPER_ACTIVITY");
    private static final String ARGS_SCALE_FACTOR =
            FRAGMENT_TAG.concat("ARGS_SCALE_FACTOR");

    /**
     * Accent colour for unselected cards; it is parsed with Color.parseColor each time a card is
     * drawn as unselected.
     */
    private static final String THEME_COLOR = "#30CDD7";

    /**
     * Set in onAttach from the hosting activity and used only when "next" is chosen.
     */
    private OnWizardNextClickListener _mCallback;

    private WizardDog _wizardDog;
    private int avg_activity;
    private int act_activity;
    private int hyper_activity;
    /**
     * Multiplies the chosen point target into the stored daily goal; it is not applied to the
     * numbers shown on the cards.
     */
    private float scale_factor;

    private LinearLayout average_ll;
    private LinearLayout active_ll;
    private LinearLayout hyper_ll;

    private TextView main_title_tv;
    private TextView avg_title_tv;
    private TextView act_title_tv;
    private TextView hyper_title_tv;

    /**
     * Point target of the card currently selected. The initial 4200 is replaced in onCreate when
     * arguments exist, and replaced again by makeDefaultSelection whenever the view is built.
     */
    private int current_goal = 4200;


    /**
     * Factory that stores all inputs in the arguments Bundle rather than in fields, so onCreate
     * reads them from the same place whether the fragment is new or re-created by the framework.
     */
    public static WizardSetGoalFragment newInstance(WizardDog wizardDog,
                                                         int avg_target,
                                                         int act_target,
                                                         int hyper_target,
                                                         float scale_factor) {

        WizardSetGoalFragment fragment = new WizardSetGoalFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_WIZARD_DOG, wizardDog);
        args.putInt(ARGS_AVG_ACTIVITY, avg_target);
        args.putInt(ARGS_ACT_ACTIVITY, act_target);
        args.putInt(ARGS_HYPER_ACTIVITY, hyper_target);
        args.putFloat(ARGS_SCALE_FACTOR, scale_factor);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Empty public constructor, which the framework needs to re-create the fragment; all input
     * arrives through the arguments.
     */
    public WizardSetGoalFragment(){
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the fragment receives onOptionsItemSelected for the "next" and home actions.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            _wizardDog = getArguments().getParcelable(ARGS_WIZARD_DOG);
            avg_activity = getArguments().getInt(ARGS_AVG_ACTIVITY);
            act_activity = getArguments().getInt(ARGS_ACT_ACTIVITY);
            hyper_activity = getArguments().getInt(ARGS_HYPER_ACTIVITY);
            scale_factor = getArguments().getFloat(ARGS_SCALE_FACTOR);
            // Starts on the Active target, but makeDefaultSelection in onCreateView sets
            // current_goal to the Average target once the view exists.
            current_goal = act_activity;

        }
    }
    // ********** Fragment Life Cycle Methods ************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set_goal_registration, container, false);

        // Order matters: initializeControls fills the view fields that setData and
        // makeDefaultSelection use. setData also reads _wizardDog's name, so the fragment must
        // have been built with a dog in its arguments.
        initializeControls(v);
        setFonts(v);
        setData();

        // Runs on every view creation, so a rebuilt view always starts with Average selected,
        // whatever card was picked before.
        makeDefaultSelection();

        return v;
    }

    /**
     * Selects the Average card and makes its target the current goal, the same way a tap on that
     * card does in onClick.
     */
    private void makeDefaultSelection() {
        current_goal = avg_activity;
        setAvgLayoutSelected(true);
        setActLayoutSelected(false);
        setHyperLayoutSelected(false);
    }

    /**
     * Caches the three cards and four titles, and routes taps on the cards to onClick.
     */
    private void initializeControls(View v) {
        average_ll = (LinearLayout) v.findViewById(R.id.average_rl);
        active_ll = (LinearLayout) v.findViewById(R.id.active_rl);
        hyper_ll = (LinearLayout) v.findViewById(R.id.hyper_rl);

        main_title_tv = (TextView) v.findViewById(R.id.main_title_tv);
        avg_title_tv = (TextView) v.findViewById(R.id.title_avg);
        act_title_tv = (TextView) v.findViewById(R.id.title_act);
        hyper_title_tv = (TextView) v.findViewById(R.id.title_hyper);

        average_ll.setOnClickListener(this);
        active_ll.setOnClickListener(this);
        hyper_ll.setOnClickListener(this);
    }
    /**
     * The main title and the three card titles get their typeface by id. Every TextView inside
     * each card section gets the book face through AppFonts, and the card titles are then set to
     * bold.
     */
    private void setFonts(View v) {
        TextView tv = (TextView) v.findViewById(R.id.main_title_tv);
        tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
        AppFonts.setTextViewTypeFacesIn((RelativeLayout) v.findViewById(R.id.avg_sec_rl), AppFonts.CUSTOM_FONT_AVENIR_BOOK);
        AppFonts.setTextViewTypeFacesIn((RelativeLayout) v.findViewById(R.id.act_sec_rl), AppFonts.CUSTOM_FONT_AVENIR_BOOK);
        AppFonts.setTextViewTypeFacesIn((RelativeLayout) v.findViewById(R.id.hyper_sec_rl), AppFonts.CUSTOM_FONT_AVENIR_BOOK);
        tv = (TextView) v.findViewById(R.id.title_avg);
        tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        tv = (TextView) v.findViewById(R.id.title_act);
        tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        tv = (TextView) v.findViewById(R.id.title_hyper);
        tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
    }
    private void setData() {
        // goal_title is a format string; the dog's name is passed in as its argument.
        main_title_tv.setText(getString(R.string.goal_title, _wizardDog.get_name()));
        // Locale.US gives comma grouping whatever the device locale is, so a target of 4200 shows
        // as "Average: 4,200 BarkPoints".
        avg_title_tv.setText("Average: " + NumberFormat.getNumberInstance(Locale.US).format(avg_activity) + " BarkPoints");
        act_title_tv.setText("Active: " + NumberFormat.getNumberInstance(Locale.US).format(act_activity) + " BarkPoints");
        hyper_title_tv.setText("Olympian: " + NumberFormat.getNumberInstance(Locale.US).format(hyper_activity) + " BarkPoints");
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds no items of its own; the "next" and home actions handled below come from the menu
        // set up elsewhere.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_next:
                // Stores the scaled goal, e.g. Active chosen with act_activity 5000 and
                // scale_factor 1.5 gives 5000 * 1.5 = 7500.0; the int is widened to float before
                // multiplying.
                _wizardDog.set_daily_goal(current_goal * scale_factor);
                // Passes the updated dog and this fragment's tag so the activity can tell which
                // step finished.
                _mCallback.moveToNextWizardStep(_wizardDog, FRAGMENT_TAG);
                result = true;
                break;
            // The toolbar's up arrow acts like the system back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
        }
        // False for any other item, so the framework can still pass it to other handlers.
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time, not at the first "next" tap, if the host does not implement
            // the listener; the new exception names the activity in its message.
            _mCallback = (OnWizardNextClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnWizardNextClickListener");
        }

    }
    @Override
    public void onClick(View v) {
        // Each card case sets the goal from its own target and then styles exactly one card as
        // selected and the other two as unselected. The order of the three calls differs between
        // cases, but the result does not depend on it. Taps on other views change nothing.
        switch (v.getId()) {
            case R.id.average_rl:
                current_goal = avg_activity;
                setAvgLayoutSelected(true);
                setActLayoutSelected(false);
                setHyperLayoutSelected(false);
                break;
            case R.id.active_rl:
                current_goal = act_activity;
                setActLayoutSelected(true);
                setAvgLayoutSelected(false);
                setHyperLayoutSelected(false);
                break;
            case R.id.hyper_rl:
                current_goal = hyper_activity;
                setHyperLayoutSelected(true);
                setActLayoutSelected(false);
                setAvgLayoutSelected(false);
                break;
            default:
                break;
        }

    }

    /**
     * Restyles the Average card. Its child views are looked up inside the card each time, so the
     * same ids may appear in other cards without a clash. When selected the card gets the blue
     * background, white image tint, white title, white text and white dots. When unselected it
     * gets the white background, the theme colour on the image and title, grey text and plain
     * dots.
     */
    private void setAvgLayoutSelected(boolean isSelected) {
        ImageView image = (ImageView) average_ll.findViewById(R.id.dog_avg_image);
        TextView title = (TextView) average_ll.findViewById(R.id.title_avg);
        TextView text1TV = (TextView) average_ll.findViewById(R.id.tv1_avg);
        TextView text2TV = (TextView) average_ll.findViewById(R.id.tv2_avg);
        TextView text3TV = (TextView) average_ll.findViewById(R.id.tv3_avg);
        if(isSelected) {
            average_ll.setBackgroundResource(R.drawable.round_rect_blue);

            image.setColorFilter(Color.WHITE);

            title.setTextColor(Color.WHITE);
            text1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text1TV.setTextColor(Color.WHITE);
            text2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text2TV.setTextColor(Color.WHITE);

            text3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text3TV.setTextColor(Color.WHITE);
        } else {
            average_ll.setBackgroundResource(R.drawable.round_rect_white);
            image.setColorFilter(Color.parseColor(THEME_COLOR));

            title.setTextColor(Color.parseColor(THEME_COLOR));

            text1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text1TV.setTextColor(Color.GRAY);

            text2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text2TV.setTextColor(Color.GRAY);

            text3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text3TV.setTextColor(Color.GRAY);
        }
    }
    /**
     * Same styling as setAvgLayoutSelected, applied to the Active card and its own child ids.
     */
    private void setActLayoutSelected(boolean isSelected) {
        ImageView image = (ImageView) active_ll.findViewById(R.id.dog_act_image);
        TextView title = (TextView) active_ll.findViewById(R.id.title_act);
        TextView text1TV = (TextView) active_ll.findViewById(R.id.tv1_act);
        TextView text2TV = (TextView) active_ll.findViewById(R.id.tv2_act);
        TextView text3TV = (TextView) active_ll.findViewById(R.id.tv3_act);
        if(isSelected) {
            active_ll.setBackgroundResource(R.drawable.round_rect_blue);

            image.setColorFilter(Color.WHITE);

            title.setTextColor(Color.WHITE);
            text1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text1TV.setTextColor(Color.WHITE);
            text2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text2TV.setTextColor(Color.WHITE);

            text3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text3TV.setTextColor(Color.WHITE);
        } else {
            active_ll.setBackgroundResource(R.drawable.round_rect_white);
            image.setColorFilter(Color.parseColor(THEME_COLOR));

            title.setTextColor(Color.parseColor(THEME_COLOR));

            text1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text1TV.setTextColor(Color.GRAY);

            text2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text2TV.setTextColor(Color.GRAY);

            text3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text3TV.setTextColor(Color.GRAY);
        }
    }
    /**
     * Same styling as setAvgLayoutSelected, applied to the Olympian card and its own child ids.
     */
    private void setHyperLayoutSelected(boolean isSelected) {
        ImageView image = (ImageView) hyper_ll.findViewById(R.id.dog_hyper_image);
        TextView title = (TextView) hyper_ll.findViewById(R.id.title_hyper);
        TextView text1TV = (TextView) hyper_ll.findViewById(R.id.tv1_hyper);
        TextView text2TV = (TextView) hyper_ll.findViewById(R.id.tv2_hyper);
        TextView text3TV = (TextView) hyper_ll.findViewById(R.id.tv3_hyper);
        if(isSelected) {
            hyper_ll.setBackgroundResource(R.drawable.round_rect_blue);

            image.setColorFilter(Color.WHITE);

            title.setTextColor(Color.WHITE);
            text1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text1TV.setTextColor(Color.WHITE);
            text2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text2TV.setTextColor(Color.WHITE);

            text3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot_white), null, null, null);
            text3TV.setTextColor(Color.WHITE);
        } else {
            hyper_ll.setBackgroundResource(R.drawable.round_rect_white);
            image.setColorFilter(Color.parseColor(THEME_COLOR));

            title.setTextColor(Color.parseColor(THEME_COLOR));

            text1TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text1TV.setTextColor(Color.GRAY);

            text2TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text2TV.setTextColor(Color.GRAY);

            text3TV.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.dot), null, null, null);
            text3TV.setTextColor(Color.GRAY);
        }
    }

}
