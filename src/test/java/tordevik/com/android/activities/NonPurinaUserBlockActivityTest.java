/*
 * Starts the block screen on a fresh app, checks that back leaves it open, then presses exit and
 * checks that the screen finishes and the EnglishVersion flag is saved in the AppSettings
 * preferences.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;

/** The partner block screen (nothing in the app starts it): back does nothing, exit stores the English-version flag and closes the app. */
@RunWith(RobolectricTestRunner.class)
public class NonPurinaUserBlockActivityTest {

    @Test
    public void onlyExitLeavesAndItSwitchesToTheEnglishVersion() throws Exception {
        // freshApp resets stored settings, so the flag starts false and only the exit press can
        // set it.
        TestSupport.freshApp();
        Activity block = Robolectric.buildActivity(NonPurinaUserBlockActivity.class).setup().get();
        block.onBackPressed();
        // The overridden back press must leave the screen running.
        assertFalse(block.isFinishing());

        block.findViewById(R.id.exit_btn).performClick();
        assertTrue(block.isFinishing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getBoolean("EnglishVersion", false));
    }
}
