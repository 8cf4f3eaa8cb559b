/*
 * Callers set the spotlight with setPositions and fill the hint list with clearHints and addHint;
 * these calls only store state that onDraw reads. onDraw turns the stored screen coordinates into
 * view coordinates, paints the dim colour into a separate layer, cuts the circles out of it with a
 * clearing paint, merges the layer, then draws the rings and bubbles on top. Each bubble is sized
 * by wrapping its text to a width capped by the view, placed by its Position, then moved to stay
 * inside the view.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import tordevik.com.android.models.HintContent;

import java.util.ArrayList;

/**
 * Full-screen tutorial overlay: dims the screen, leaves a clear circle at the spotlight and at each
 * hint's point, and puts each hint's title and description in a bubble on the side its Position
 * names. Points are screen coordinates, as the callers measure them with getLocationOnScreen.
 */
public class TutorialView extends View {

    /**
     * Where a hint's bubble sits next to its circle.
     */
    public enum Position {
        LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, CENTER_UP, CENTER_DOWN, CENTER_LEFT, CENTER_RIGHT
    }

    /**
     * Black with alpha 0xB0 of 0xFF, so the screen beneath shows through dimly.
     */
    private static final int DIM_COLOR = 0xB0000000;
    private static final int BUBBLE_COLOR = Color.parseColor("#30cdd7");

    private float spotX;
    private float spotY;
    private float spotRadius;
    private final ArrayList<HintContent> hints = new ArrayList<>();
    private final Paint clearPaint;
    private final Paint ringPaint;
    private final Paint bubblePaint;
    private final TextPaint titlePaint;
    private final TextPaint desPaint;
    private final float density;
    /**
     * Reused buffer for getLocationOnScreen, so onDraw allocates no array per frame.
     */
    private final int[] location = new int[2];

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        // The clear circles are cut out of an offscreen layer, which software drawing keeps.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2 * density);

        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setColor(BUBBLE_COLOR);

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTextSize(16 * density);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

        desPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        desPaint.setColor(Color.WHITE);
        desPaint.setTextSize(14 * density);
    }

    /**
     * Moves the spotlight. The page is the tutorial page it belongs to; the circle alone is drawn.
     */
    public void setPositions(float x, float y, float radius, int page) {
        this.spotX = x;
        this.spotY = y;
        this.spotRadius = radius;
    }

    public void clearHints() {
        hints.clear();
    }

    public void addHint(HintContent hint) {
        hints.add(hint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting this offset turns screen points into canvas points: a hint at screen (300,
        // 900) in a view placed at (0, 75) is drawn at (300, 825).
        getLocationOnScreen(location);
        // The dim colour and the holes share their own layer, so CLEAR erases only the dim colour
        // and not what lies under the view; restoreToCount then composites the layer.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        canvas.drawCircle(spotX - location[0], spotY - location[1], spotRadius, clearPaint);
        for (HintContent hint : hints) {
            canvas.drawCircle(hint.positionX - location[0], hint.positionY - location[1], hint.radius, clearPaint);
        }
        canvas.restoreToCount(layer);
        // Rings and bubbles come after the layer is merged, so the clearing paint cannot touch
        // them.
        canvas.drawCircle(spotX - location[0], spotY - location[1], spotRadius, ringPaint);
        for (HintContent hint : hints) {
            drawHint(canvas, hint, hint.positionX - location[0], hint.positionY - location[1]);
        }
    }

    private void drawHint(Canvas canvas, HintContent hint, float x, float y) {
        canvas.drawCircle(x, y, hint.radius, ringPaint);
        float padding = 12 * density;
        float gap = 8 * density;
        // Text wraps at 60% of the view width but no wider than 260 dp, minus padding on both
        // sides: a 1080 px view at density 3 gives min(648, 780) - 72 = 576 px.
        int textWidth = (int) (Math.min(getWidth() * 0.6f, 260 * density) - 2 * padding);
        StaticLayout title = new StaticLayout(hint.title == null ? "" : hint.title, titlePaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StaticLayout des = new StaticLayout(hint.des == null ? "" : hint.des, desPaint, textWidth,
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        float w = textWidth + 2 * padding;
        // Title, gap and description stacked inside the padding.
        float h = title.getHeight() + gap + des.getHeight() + 2 * padding;
        // The bubble is kept the circle's radius plus a gap from the point, so it clears the ring.
        float r = hint.radius + gap;

        float left;
        float top;
        // A hint without a position goes below its circle.
        Position pos = hint.pos == null ? Position.CENTER_DOWN : hint.pos;
        switch (pos) {
            case LEFT_TOP:
                left = x - r - w;
                top = y - r - h;
                break;
            case RIGHT_TOP:
                left = x + r;
                top = y - r - h;
                break;
            case LEFT_BOTTOM:
                left = x - r - w;
                top = y + r;
                break;
            case RIGHT_BOTTOM:
                left = x + r;
                top = y + r;
                break;
            case CENTER_UP:
                left = x - w / 2;
                top = y - r - h;
                break;
            case CENTER_LEFT:
                left = x - r - w;
                top = y - h / 2;
                break;
            case CENTER_RIGHT:
                left = x + r;
                top = y - h / 2;
                break;
            case CENTER_DOWN:
            default:
                left = x - w / 2;
                top = y + r;
                break;
        }
        // A bubble that would leave the screen goes to the other side of its circle, and is then
        // kept inside the screen.
        if (left < 0 && left + w <= x)
            left = x + r;
        else if (left + w > getWidth() && left >= x)
            left = x - r - w;
        // Same rule vertically: a bubble lying wholly above the point that is cut off at the top
        // moves below it, and one wholly below cut off at the bottom moves above.
        if (top < 0 && top + h <= y)
            top = y + r;
        else if (top + h > getHeight() && top >= y)
            top = y - r - h;
        // This clamp has the last word: a bubble wider or taller than the view lands at the left
        // or top edge. Width 1080, w 648 and left 600 give left 432.
        left = Math.max(0, Math.min(left, getWidth() - w));
        top = Math.max(0, Math.min(top, getHeight() - h));

        canvas.drawRoundRect(new RectF(left, top, left + w, top + h), padding, padding, bubblePaint);
        // Save and restore undo both translations, so the next hint is placed from the canvas
        // origin again.
        canvas.save();
        canvas.translate(left + padding, top + padding);
        title.draw(canvas);
        // StaticLayout draws at the canvas origin, hence the moves: first to the padded bubble
        // corner, then down past the title and gap.
        canvas.translate(0, title.getHeight() + gap);
        des.draw(canvas);
        canvas.restore();
    }
}
