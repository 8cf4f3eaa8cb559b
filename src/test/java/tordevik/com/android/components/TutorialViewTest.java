package tordevik.com.android.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tordevik.com.android.models.HintContent;

/** Where the tutorial overlay leaves the screen clear and where it puts a hint's bubble. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialViewTest {

    private static final int DIM_ALPHA = 0xB0;
    private static final int BUBBLE = Color.parseColor("#30cdd7");

    @Test
    public void spotlightAndHintPointsAreClearAndBubblesSitOnTheirSideInsideTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TutorialView view = new TutorialView(activity, null);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        float d = activity.getResources().getDisplayMetrics().density;
        // callers hand over screen coordinates
        int[] screen = new int[2];
        view.getLocationOnScreen(screen);

        view.setPositions(screen[0] + 60 * d, screen[1] + 330 * d, 20 * d, 1);
        view.clearHints();
        view.addHint(new HintContent(screen[0] + 100 * d, screen[1] + 200 * d, 15 * d,
                TutorialView.Position.RIGHT_BOTTOM, "Bark points", "Points of the day"));
        // left of and above a point near the corner the bubble would leave the screen
        view.addHint(new HintContent(screen[0] + 30 * d, screen[1] + 30 * d, 10 * d,
                TutorialView.Position.LEFT_TOP, "Menu", "Dog menu"));
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));

        assertEquals(0, Color.alpha(shot.getPixel(px(60, d), px(330, d))));
        assertEquals(0, Color.alpha(shot.getPixel(px(100, d), px(200, d))));
        assertEquals(DIM_ALPHA, Color.alpha(shot.getPixel(px(250, d), px(120, d))));
        assertEquals(DIM_ALPHA, Color.alpha(shot.getPixel(px(60, d), px(150, d))));
        // right of and below the circle: past its radius and an 8 dp gap, 12 dp of padding in
        assertEquals(BUBBLE, shot.getPixel(px(100 + 15 + 8 + 12, d), px(200 + 15 + 8 + 2, d)));
        // so it goes right of and below that point instead
        assertEquals(BUBBLE, shot.getPixel(px(30 + 10 + 8 + 12, d), px(30 + 10 + 8 + 2, d)));
        assertEquals(DIM_ALPHA, Color.alpha(shot.getPixel(px(12, d), px(2, d))));
    }

    private static int px(float dp, float density) {
        return Math.round(dp * density);
    }
}
