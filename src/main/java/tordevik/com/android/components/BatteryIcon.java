/*
 * Draws a battery gauge from three layers: an outline bitmap, a filled region whose width follows
 * the percentage and whose right edge slants, and a mask whose shape is erased out of the result.
 * getUpdatedBitmap builds the composite off-screen and caches it in bitmap whenever the size or
 * the percentage changes. onDraw only copies that bitmap to the screen, so nothing appears before
 * the first size change or setBatteryPercentage call.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import tordevik.com.android.R;

//used for displays battery percentage Icon
public class BatteryIcon extends View {

    private Paint mPaint = new Paint();
    private Bitmap mask;
    private Bitmap bone;
    private Bitmap bitmap;
    private int percentage;

    public BatteryIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        bone = BitmapFactory
                .decodeResource(getResources(), R.drawable.battery_outline_2);
        mask = BitmapFactory.decodeResource(getResources(),
                R.drawable.battery_mask_2_1);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (bitmap != null) {
            c.drawBitmap(bitmap, 0, 0, mPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rescales bone and mask to the view size first, because getUpdatedBitmap sizes its canvas
        // from mask.
        bone = Bitmap.createScaledBitmap(bone, w, h, false);
        mask = Bitmap.createScaledBitmap(mask, w, h, false);
        bitmap = getUpdatedBitmap();
        invalidate();
    }

    public Bitmap getUpdatedBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bone, 0, 0, mPaint);
        Path path = getPathForPercentage(percentage);
        // The fill switches to its warning colour at 25 percent and below.
        if(percentage > 25) {
            mPaint.setColor(Color.parseColor("#848484"));
        }else {
            mPaint.setColor(Color.parseColor("#BF3131"));
        }
        canvas.drawPath(path, mPaint);
        Paint maskPaint = new Paint();
        // DST_OUT clears the composite wherever the mask is opaque, cutting the mask's shape out
        // of the outline and fill.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(mask, 0, 0, maskPaint);
        return bitmap;
    }

    /**
     * set battery percentage value and redraw battery icon
     * @param percent
     */
    public void setBatteryPercentage(int percent) {
        percentage = percent;
        // Before the first layout the mask is still at resource size, so this composite is rebuilt
        // once onSizeChanged runs.
        bitmap = getUpdatedBitmap();
        invalidate();
    }

    /**
     * get battery percentage value
     * @return - battery level in integer
     */
    public int getBatteryPercentage() {
        return percentage;
    }

    /**
     * this method returns path for the percentage bitmap
     * @param percentage - percentage level to calculate path length
     * @return path - calculated path for given percentage
     */
    private Path getPathForPercentage(final int percentage) {
        Path path = new Path();

        int angle = 60;

        int width = mask.getWidth();
        int height = mask.getHeight();

        // Horizontal run of a 60 degree slope over the full height, scaled by 0.30; for example,
        // height 50 gives 50/tan60 ≈ 28.87, times 0.30 ≈ 8.66.
        double extraWidth = ((height / Math.tan(Math.toRadians(angle))) * 0.30);
        // Widening the range by extraWidth lets 100 percent cover the whole width. With width 100
        // at 50 percent, px1 ≈ 54.33 on top and px2 ≈ 45.67 at the bottom, and at 100 percent px2
        // is exactly 100.
        double px1 = ((width + extraWidth) * percentage) / 100;
        double px2 = (((width + extraWidth) * percentage) / 100) - extraWidth;

        path.reset();
        path.moveTo(0, 0);
        path.lineTo((float) px1, 0);
        path.lineTo((float) px2, height);
        path.lineTo(0, height);
        path.close();

        return path;
    }

}
