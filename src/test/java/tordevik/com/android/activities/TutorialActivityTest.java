/*
 * Checks TutorialActivity, the hint overlay, by rendering it with native graphics and sampling the
 * alpha of the pixel under each hint to see which hints are spotlighted on each page. The first
 * test reaches the overlay the way the app does: splash, pack, top-dog board, then a dog's home
 * screen, which starts it. The second test builds overlay intents directly with hintsIntent. Pages
 * advance with next, the button label is read with button, and the static Constants.debugShowHints
 * flag set by the first test is reset by hintsOff after every test.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.services.DogActivityService;
import tordevik.com.android.stub.BackendStub;

/** The hints overlay: its pages, one per press of its button, over the screen that opened it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialActivityTest {

    /**
     * The flag is static, so without this reset one test's hints setting would carry into later
     * tests in the same process.
     */
    @After
    public void hintsOff() {
        Constants.debugShowHints = false;
    }

    /** Whether the overlay leaves the screen point (x, y) of the intent's hint i clear. */
    private static boolean clear(TutorialActivity hints, Intent intent, int i) {
        View view = hints.findViewById(R.id.tutorial_view);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // An ARGB_8888 bitmap keeps the alpha channel that the check reads; NATIVE graphics mode
        // on the class is what makes draw produce real pixels here.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        // The hint's point from the intent is in screen coordinates, so the view's screen origin
        // is subtracted before sampling; with the view at screen x 0, a hint at x 30 samples
        // column 30. Alpha 0 means the overlay has a hole there, so the hint is lit.
        return Color.alpha(shot.getPixel(Math.round(intent.getFloatArrayExtra("x")[i] - at[0]),
                Math.round(intent.getFloatArrayExtra("y")[i] - at[1]))) == 0;
    }

    private static void next(TutorialActivity hints) {
        // Each press of the single button moves one page on, or finishes the overlay on its last
        // page.
        hints.findViewById(R.id.submit_btn).performClick();
    }

    private static String button(TutorialActivity hints) {
        return ((Button) hints.findViewById(R.id.submit_btn)).getText().toString();
    }

    @Test
    public void dogHomeHintsStepThroughOnceFromTheTopDogBoard() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        stub.addDevice("a1b2c3d4e5f6", "fitbarkv2");
        stub.addDog(ann, new JSONObject().put("name", "Rex").put("gender", "M").put("bluetooth_id", "a1b2c3d4e5f6"));
        TestSupport.signIn(ann);
        // Turned on before any screen starts; the dog's screen reached below does start the
        // overlay with it set.
        Constants.debugShowHints = true;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HomePackActivity pack = Robolectric.buildActivity(HomePackActivity.class, TestSupport.nextStarted(splash, 10000)).setup().get();
        // Gives the pack screen 300 before the leaderboard tap and 100 after, since the board's
        // pages load asynchronously, as the wait below shows.
        TestSupport.pump(300);
        pack.findViewById(R.id.leader_board_layout).performClick();
        TestSupport.pump(100);
        ViewPager board = pack.findViewById(R.id.top_dog_pager);
        // The pager fills once its pages load; tapping the first page's dog image opens that dog's
        // home screen.
        assertTrue(TestSupport.until(() -> board.getChildCount() > 0, 10000));
        board.getChildAt(0).findViewById(R.id.dog_iv1).performClick();
        Intent home = TestSupport.nextStarted(pack, 5000);

        // the dog's screen binds its refresh service, which runs here in the same process
        DogActivityService refresh = Robolectric.buildService(DogActivityService.class).create().get();
        // Robolectric does not run bindService by itself, so the built service's binder is
        // registered under its component for the dog screen's bind to connect.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(refresh, DogActivityService.class), refresh.onBind(null));
        DogHomeActivity dog = Robolectric.buildActivity(DogHomeActivity.class, home).setup().get();
        Intent intent = TestSupport.nextStarted(dog, 15000);
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(TutorialActivity.ACTIVITY_PAGE, intent.getIntExtra("hintPage", 0));
        // The dog-home tutorial flag is already off once the overlay is started, so these hints
        // are shown only once.
        assertFalse(AppSharedPreferences.isDogHomeTutorialOn(dog));

        TutorialActivity hints = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // the dog's screen shows through the overlay's spotlights
        assertTrue(hints.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        // First page: hint 0 is lit and hint 1 is still covered.
        assertTrue(clear(hints, intent, 0));
        assertFalse(clear(hints, intent, 1));
        next(hints);
        assertEquals("Cool", button(hints));
        // The second page lights hints 1 and 2 together.
        assertTrue(clear(hints, intent, 1));
        assertTrue(clear(hints, intent, 2));
        next(hints);
        assertEquals("Got it", button(hints));
        assertFalse(clear(hints, intent, 1));
        // Back is ignored: the overlay stays open until the last press of its button.
        hints.onBackPressed();
        assertFalse(hints.isFinishing());
        next(hints);
        assertTrue(hints.isFinishing());
    }

    /** Hints down the left edge (their bubbles open to the right), in the arrays a caller hands over. */
    private static Intent hintsIntent(int page, int count) {
        // Every hint sits at x 30, going down 80 apart (80, 160, 240, ...), with radius 10, so no
        // two spotlights overlap and sampling one hint's point never lands in another's hole.
        float[] x = new float[count], y = new float[count], radius = new float[count];
        int[] pos = new int[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            x[i] = 30;
            y[i] = 80 * (i + 1);
            radius[i] = 10;
            pos[i] = 3;
            titles[i] = "Hint " + i;
        }
        // The titles array doubles as the descriptions; only spotlights and the button text are
        // checked.
        return new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("x", x).putExtra("y", y)
                .putExtra("radius", radius).putExtra("posArray", pos).putExtra("titleArray", titles)
                .putExtra("descArray", titles).putExtra("hintPage", page);
    }

    @Test
    public void packAndDailyHintsEndWhereTheirSequencesEnd() throws Exception {
        TestSupport.freshApp();
        // The battery page with three hints shows one hint per page and finishes after the third
        // press.
        Intent pack = hintsIntent(TutorialActivity.BATTERY_PAGE, 3);
        TutorialActivity hints = Robolectric.buildActivity(TutorialActivity.class, pack).setup().get();
        assertTrue(clear(hints, pack, 0));
        next(hints);
        // the spotlight moves on to each hint in turn
        assertEquals("Cool", button(hints));
        assertTrue(clear(hints, pack, 1));
        assertFalse(clear(hints, pack, 0));
        next(hints);
        assertTrue(clear(hints, pack, 2));
        next(hints);
        assertTrue(hints.isFinishing());
        // Finishing this sequence stores HomePackTutorial as false; the default of true makes a
        // missing key fail the check.
        assertFalse(AppSharedPreferences.getPrefs(hints).getBoolean("HomePackTutorial", true));

        // The daily-activity page with five hints: the first press lights hints 1 and 2, the
        // second lights 3 and 4 and changes the label to Got it, and the third finishes.
        Intent daily = hintsIntent(TutorialActivity.DAILY_ACTIVITY, 5);
        hints = Robolectric.buildActivity(TutorialActivity.class, daily).setup().get();
        next(hints);
        assertEquals("Next", button(hints));
        assertTrue(clear(hints, daily, 1) && clear(hints, daily, 2));
        assertFalse(clear(hints, daily, 3));
        next(hints);
        assertEquals("Got it", button(hints));
        assertTrue(clear(hints, daily, 3) && clear(hints, daily, 4));
        assertFalse(clear(hints, daily, 1));
        next(hints);
        assertTrue(hints.isFinishing());
    }
}
