/*
 * Shows a full-screen walkthrough of hints, one page per press of the submit button. The caller
 * passes parallel arrays ("x", "y", "radius", "posArray", "titleArray", "descArray") and a
 * starting page in "hintPage". onCreate turns each index into a HintContent and shows index 0.
 * onClick then advances currentPage through one of three fixed sequences: battery, dog, menu;
 * activity, health index, dog menu; or daily, weekly and monthly, previous day. Each sequence adds
 * hints from set indices and then finishes. Back is disabled, so only the button closes the
 * screen.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.components.TutorialView;
import tordevik.com.android.components.TutorialView.Position;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.HintContent;
import tordevik.com.android.utils.Utils;

public class TutorialActivity extends Activity implements View.OnClickListener {
    private Button button;
    private int currentPage = 0;
    private int[] posArray;
    private float[] radiusArray;
    private float[] xArray;
    private float[] yArray;
    private String[] titleArray;
    private String[] desArray;
    private TutorialView tutorialView;
    private HintContent[] hintContents;
    /**
     * Page ids used both as the currentPage state and as the last argument to
     * TutorialView.setPositions; "hintPage" must be one of them for a press to advance.
     */
    public static final int BATTERY_PAGE = 0x01;
    public static final int MENU_PAGE = 0x02;
    public static final int DOG_PAGE = 0x03;
    public static final int ACTIVITY_PAGE = 0x04;
    public static final int HEALTH_INDEX_PAGE = 0x05;
    public static final int DOG_MENU_PAGE = 0x06;
    public static final int DAILY_ACTIVITY = 0x07;
    public static final int WEEKLY_AND_MONTHLY_VIEW = 0x08;
    public static final int PREVIOUS_DAY_ACTIVITY = 0x09;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_layout);
        button = (Button) findViewById(R.id.submit_btn);
        tutorialView = (TutorialView) findViewById(R.id.tutorial_view);
        button.setOnClickListener(this);
        Intent intent = getIntent();
        xArray = intent.getFloatArrayExtra("x");
        yArray = intent.getFloatArrayExtra("y");
        radiusArray = intent.getFloatArrayExtra("radius");
        posArray = intent.getIntArrayExtra("posArray");
        // Defaults to BATTERY_PAGE when the extra is missing, which starts the battery, dog and
        // menu sequence.
        currentPage = intent.getIntExtra("hintPage", BATTERY_PAGE);
        titleArray = intent.getStringArrayExtra("titleArray");
        desArray = intent.getStringArrayExtra("descArray");
        // All arrays must share the length of "x" and cover the highest index the chosen sequence
        // reads. The battery sequence reads 0 to 2, the activity sequence 0 to 3, and the daily
        // sequence 0 to 4.
        hintContents = new HintContent[xArray.length];
        for (int i = 0; i < xArray.length; i++) {
            HintContent content = new HintContent(xArray[i], yArray[i], radiusArray[i], getPosition(posArray[i]), titleArray[i], desArray[i]);
            hintContents[i] = content;
        }
        // The first page always spotlights index 0, whatever the starting page is.
        tutorialView.setPositions(xArray[0], yArray[0], radiusArray[0], currentPage);
        tutorialView.clearHints();
        tutorialView.addHint(hintContents[0]);
        tutorialView.invalidate();
    }

    /**
     * Maps the integers 0 to 7 from "posArray" to TutorialView positions; any other value gives
     * the hint a null position.
     */
    private Position getPosition(int pos) {
        switch (pos) {
            case 0:
                return Position.LEFT_TOP;

            case 1:
                return Position.RIGHT_TOP;

            case 2:
                return Position.LEFT_BOTTOM;

            case 3:
                return Position.RIGHT_BOTTOM;

            case 4:
                return Position.CENTER_UP;

            case 5:
                return Position.CENTER_DOWN;

            case 6:
                return Position.CENTER_LEFT;

            case 7:
                return Position.CENTER_RIGHT;

            default:
                return null;
        }
    }

    /**
     * Left empty so the back key does nothing and the walkthrough can only be left through the
     * button.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit_btn:
                // Hints are cleared on every press, so each page shows only the hints it adds
                // below. A page id that matches no case leaves the view empty.
                tutorialView.clearHints();
                switch (currentPage) {
                    case BATTERY_PAGE:
                        button.setText(R.string.cool);
                        currentPage = DOG_PAGE;
                        // Only the battery sequence moves the spotlight with setPositions. The
                        // other sequences keep the index-0 position and only change the hints.
                        tutorialView.setPositions(xArray[1], yArray[1], radiusArray[1], currentPage);
                        tutorialView.addHint(hintContents[1]);
                        break;

                    case DOG_PAGE:
                        button.setText(R.string.got_it);
                        currentPage = MENU_PAGE;
                        tutorialView.setPositions(xArray[2], yArray[2], radiusArray[2], currentPage);
                        tutorialView.addHint(hintContents[2]);
                        break;

                    // Ending the battery sequence also sets the home pack tutorial flag to false
                    // and asks DataManager to fetch the user dashboard.
                    case MENU_PAGE:
                        finishTutorial();
                        AppSharedPreferences.setHomePackTutorial(getApplicationContext(), false);
                        Utils.logi(getApplicationContext(), "TutorialActivity", "Request user dashboard checkException:false");
                        DataManager.getInstance(getApplicationContext()).fetchUserDashboard(false);
                        break;

                    case DOG_MENU_PAGE:
                        finishTutorial();
                        break;

                    case HEALTH_INDEX_PAGE:
                        button.setText(R.string.got_it);
                        currentPage = DOG_MENU_PAGE;
                        tutorialView.addHint(hintContents[3]);
                        break;

                    // Example: with "hintPage" set to ACTIVITY_PAGE and four entries, the first
                    // screen shows index 0. The next press shows 1 and 2, then 3, and the last
                    // press finishes.
                    case ACTIVITY_PAGE:
                        button.setText(R.string.cool);
                        currentPage = HEALTH_INDEX_PAGE;
                        tutorialView.addHint(hintContents[1]);
                        tutorialView.addHint(hintContents[2]);
                        break;

                    // With "hintPage" set to DAILY_ACTIVITY and five entries, the first screen
                    // shows index 0. Presses then show 1 and 2, then 3 and 4, and the next press
                    // finishes.
                    case DAILY_ACTIVITY:
                        button.setText(R.string.next_hint);
                        currentPage = WEEKLY_AND_MONTHLY_VIEW;
                        tutorialView.addHint(hintContents[1]);
                        tutorialView.addHint(hintContents[2]);
                        break;

                    case WEEKLY_AND_MONTHLY_VIEW:
                        button.setText(R.string.got_it);
                        currentPage = PREVIOUS_DAY_ACTIVITY;
                        tutorialView.addHint(hintContents[3]);
                        tutorialView.addHint(hintContents[4]);
                        break;

                    case PREVIOUS_DAY_ACTIVITY:
                        finishTutorial();
                        break;
                }

                // Redraws after every press so the cleared and newly added hints show up.
                tutorialView.invalidate();
                break;

            default:
                break;
        }

    }

    /**
     * Sets the fade-in and fade-out animations for the walkthrough's exit.
     */
    private void finishTutorial() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
