/*
 * Draws a ring-shaped progress indicator made of a background arc and a progress arc that together
 * cover the full circle, plus an optional diamond thumb at the end of the progress arc. The
 * constructor reads styled attributes into colors, progress and stroke width, then builds the
 * stroke paints. onMeasure squares the ring and derives the ring radius, the arc bounds and the
 * drawing offset, and onDraw uses all of them. Progress is a fraction where 1 is one full turn,
 * and values above 1 switch to a solid full ring. Progress, marker progress, both colors and the
 * thumb and marker flags are saved and restored through a Bundle.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import tordevik.com.android.R;

public class CircularProgressView extends View {
    private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";
    private static final String INSTANCE_STATE_PROGRESS = "progress";
    private static final String INSTANCE_STATE_MARKER_PROGRESS = "marker_progress";
    private static final String INSTANCE_STATE_PROGRESS_COLOR = "progress_color";
    private static final String INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR = "progress_background_color";
    private static final String INSTANCE_STATE_THUMB_VISIBLE = "thumb_visible";
    private static final String INSTANCE_STATE_MARKER_VISIBLE = "marker_visible";
    /**
     * Arc bounds are centred on the origin, and onDraw translates the canvas so the origin lands
     * on the ring centre.
     */
    private final RectF mCircleBounds = new RectF();
    /**
     * A reused rectangle for the thumb diamond, so onDraw allocates nothing.
     */
    private final RectF mSquareRect = new RectF();
    private Context _context;
    private Paint mBackgroundColorPaint = new Paint();
    /**
     * Stroke width in pixels for both arcs. The constructor also derives the thumb size from it,
     * and onMeasure uses it in the radius inset.
     */
    private int mCircleStrokeWidth = 20;
    private int mGravity = Gravity.CENTER;
    private int mHorizontalInset = 0;
    /**
     * True only while the constructor runs, so setProgress skips invalidate before the view is
     * ready.
     */
    private boolean mIsInitializing = true;
    private boolean mIsMarkerEnabled = false;
    private boolean mIsThumbEnabled = false;
    private Paint mMarkerColorPaint;
    private float mMarkerProgress = 0f;
    /**
     * Set when progress of more than one full turn was given. onDraw then paints a full progress
     * ring and no background.
     */
    private boolean mOverrdraw = false;
    private float mProgress = 0f;
    private int mProgressBackgroundColor;
    private Paint mProgressColorPaint;
    private int mProgressColor;
    /**
     * Ring radius set in onMeasure, already reduced so the stroke and the thumb fit inside the
     * square.
     */
    private float mRadius;
    private Paint mThumbColorPaint = new Paint();

    /**
     * Fixed to twice the stroke width at the end of the constructor. Later setWheelSize calls do
     * not change it.
     */
    private int mThumbRadius = 20;

    /**
     * Thumb centre before rotation. onMeasure places it at (mRadius, 0), the ring's 3 o'clock
     * point, and onDraw rotates the canvas to carry it to the progress end.
     */
    private float mThumbPosX;


    private float mThumbPosY;

    /**
     * Canvas translation set in onMeasure: half the diameter plus the gravity inset on each axis.
     */
    private float mTranslationOffsetX;

    private float mTranslationOffsetY;
    private int mVerticalInset = 0;

    public float getmFinalProgress() {
        return mFinalProgress;
    }

    public void setmFinalProgress(float mFinalProgress) {
        this.mFinalProgress = mFinalProgress;
    }

    private float mFinalProgress = 0f;

    public CircularProgressView(final Context context) {
        this(context, null);
    }

    public CircularProgressView(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.circularProgressBarStyle);
    }

    /**
     * Attributes go through the public setters in this order. setMarkerProgress turns the marker
     * on, and the later setMarkerEnabled call then applies progressMarkerEnabled, so that
     * attribute has the final say.
     */
    public CircularProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularProgressView,
                defStyle, 0);
        if (a != null) {
            try {
                setProgressColor(a.getColor(R.styleable.CircularProgressView_progressColor,
                        Color.CYAN));
                setProgressBackgroundColor(a.getColor(
                        R.styleable.CircularProgressView_progressBackgroundColor, Color.GREEN));
                setProgress(a.getFloat(R.styleable.CircularProgressView_progress, mProgress));
                setMarkerProgress(a.getFloat(R.styleable.CircularProgressView_currentMarkerProgress, 0));
                setWheelSize((int)a.getDimension(R.styleable.CircularProgressView_progressWheelSize, mCircleStrokeWidth));
                setThumbEnabled(a.getBoolean(R.styleable.CircularProgressView_progressIconEnabled, mIsThumbEnabled));
                setMarkerEnabled(a.getBoolean(R.styleable.CircularProgressView_progressMarkerEnabled, mIsMarkerEnabled));
                mGravity = a.getInt(R.styleable.CircularProgressView_android_gravity, Gravity.CENTER);
            } finally {
                a.recycle();
            }
        }
        // Derived after setWheelSize so the thumb follows the attribute; with the default stroke
        // of 20 it is 40.
        mThumbRadius = mCircleStrokeWidth * 2;

        updateBackgroundColor();
        updateMarkerColor();
        updateProgressColor();

        // From here on, setProgress redraws the view on every change.
        mIsInitializing = false;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Moves the origin to the ring centre, where mCircleBounds, being centred on the origin,
        // then sits.
        canvas.translate(mTranslationOffsetX, mTranslationOffsetY);

        final float progressRotation = getCurrentRotation();

        // With progress 0.25 the rotation is 90. The background starts at 270 (12 o'clock) and
        // sweeps -270 counter-clockwise to 3 o'clock, while the progress arc sweeps +90 clockwise
        // from -90 to the same point, so together they fill the ring. Under overdraw the
        // background is skipped and the progress arc sweeps a full 360.
        if (!mOverrdraw) {
            // draw grey background
            canvas.drawArc(mCircleBounds, 360 - 90, -(360 - progressRotation),
                    false, mBackgroundColorPaint);
        }

        // draw colored arc representing progress
        canvas.drawArc(mCircleBounds, -90, mOverrdraw ? 360 : progressRotation,
                false, mProgressColorPaint);

        if (mIsMarkerEnabled)
        {
            final float markerRotation = getMarkerRotation();
            canvas.save();
            canvas.rotate(markerRotation - 90);
            canvas.restore();

        }

        // Rotating by progressRotation - 90 swings the point (mRadius, 0) from 3 o'clock to the
        // progress end, since zero progress sits at 12 o'clock. The extra 45 degrees about the
        // thumb centre turns the square into a diamond. save and restore keep both rotations from
        // affecting later drawing.
        if (isThumbEnabled()) {
            canvas.save();
            canvas.rotate(progressRotation - 90);

            canvas.rotate(45, mThumbPosX, mThumbPosY);

            // The half side is mThumbRadius/3 in integer division, so a thumb radius of 40 gives
            // 13. The FILL_AND_STROKE paint then widens the drawn shape by half the stroke width
            // on each side.
            mSquareRect.left = mThumbPosX - mThumbRadius/3;
            mSquareRect.right = mThumbPosX + mThumbRadius/3;
            mSquareRect.top = mThumbPosY - mThumbRadius/3;
            mSquareRect.bottom = mThumbPosY + mThumbRadius/3;

            canvas.drawRect(mSquareRect, mThumbColorPaint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The wanted size is the suggested minimum plus padding, settled against the parent's spec
        // by getDefaultSize.
        final int height = getDefaultSize(getSuggestedMinimumHeight() + getPaddingTop()
                + getPaddingBottom(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth() + getPaddingLeft()
                + getPaddingRight(), widthMeasureSpec);
        final int diameter;

        // An UNSPECIFIED spec, whatever size hint it carries, gives no size on its axis. In that
        // case the other axis alone decides the diameter and no gravity inset is applied.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            diameter = width;
            computeInsets(0, 0);
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            diameter = height;
            computeInsets(0, 0);
        } else {
            // Otherwise the smaller side wins and the leftover on each axis goes to computeInsets;
            // for example, 300 by 200 gives diameter 200 with dx 100 and dy 0.
            diameter = Math.min(width, height);
            computeInsets(width - diameter, height - diameter);
        }

        // The view keeps the leftover the insets are taken from; 300 by 200 stays 300 by 200.
        setMeasuredDimension(Math.max(diameter, width), Math.max(diameter, height));

        // The inset from the square's edge depends on what must fit beyond the arc's centre line.
        // With diameter 200 and stroke 20, a plain ring insets 10 for radius 89.5. A thumb of
        // radius 40 insets 33.3 for radius 66.2. A marker alone insets 28 for radius 71.5.
        float halfWidth = diameter * 0.5f;
        float innerWidth = 0;
        if (isThumbEnabled()) {
            innerWidth = mThumbRadius * 0.8333333f;
        }
        else if(!isMarkerEnabled()){
            innerWidth = mCircleStrokeWidth / 2f;
        }
        else
        {

            innerWidth = mCircleStrokeWidth * 1.4f;
        }

        mRadius = halfWidth - innerWidth - 0.5f;

        mCircleBounds.set(-mRadius, -mRadius, mRadius, mRadius);
        // Angle 0 puts the thumb at (mRadius, 0); onDraw supplies the progress angle by rotating
        // the canvas instead.
        final double progressAngleRad = Math.toRadians(0);

        mThumbPosX = (float) (mRadius * Math.cos(progressAngleRad));
        mThumbPosY = (float) (mRadius * Math.sin(progressAngleRad));
        // In the 300 by 200 example with centre gravity, the horizontal inset is 50, so the offset
        // becomes (150, 100).
        mTranslationOffsetX = halfWidth + mHorizontalInset;
        mTranslationOffsetY = halfWidth + mVerticalInset;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Only a Bundle is unpacked as saved state; anything else is passed to View unchanged.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle)state;
            setProgress(bundle.getFloat(INSTANCE_STATE_PROGRESS));
            // setMarkerProgress forces the marker on, but the saved marker flag read below
            // overrides it.
            setMarkerProgress((bundle.getFloat(INSTANCE_STATE_MARKER_PROGRESS)));
            final int progressColor = bundle.getInt(INSTANCE_STATE_PROGRESS_COLOR);
            // Paints are rebuilt only when the restored color differs from the current one.
            if (progressColor != mProgressColor) {
                this.mProgressColor = progressColor;
                updateProgressColor();
            }

            final int progressBackgroundColor = bundle.getInt(
                    INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR);
            if (progressBackgroundColor != mProgressBackgroundColor) {
                this.mProgressBackgroundColor = progressBackgroundColor;
                updateBackgroundColor();
            }

            // These flags change the radius inset, which onMeasure picks up on its next pass.
            this.mIsThumbEnabled  = bundle.getBoolean(INSTANCE_STATE_THUMB_VISIBLE);
            this.mIsMarkerEnabled  = bundle.getBoolean(INSTANCE_STATE_MARKER_VISIBLE);

            // The View's own state was nested under its key and is handed back to super here.
            super.onRestoreInstanceState(bundle.getParcelable(INSTANCE_STATE_SAVEDSTATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        // Superclass state is nested so onRestoreInstanceState can return it to View.
        bundle.putParcelable(INSTANCE_STATE_SAVEDSTATE, super.onSaveInstanceState());
        bundle.putFloat(INSTANCE_STATE_PROGRESS, mProgress);
        bundle.putFloat(INSTANCE_STATE_MARKER_PROGRESS, mMarkerProgress);
        bundle.putInt(INSTANCE_STATE_PROGRESS_COLOR, mProgressColor);
        bundle.putInt(INSTANCE_STATE_PROGRESS_BACKGROUND_COLOR, mProgressBackgroundColor);
        bundle.putBoolean(INSTANCE_STATE_THUMB_VISIBLE, mIsThumbEnabled);
        bundle.putBoolean(INSTANCE_STATE_MARKER_VISIBLE, mIsMarkerEnabled);

        return bundle;
    }

    public int getCircleStrokeWidth() {
        return mCircleStrokeWidth;
    }

    public float getMarkerProgress() {
        return mMarkerProgress;
    }

    public float getProgress() {
        return mProgress;
    }

    public int getProgressColor() {
        return mProgressColor;
    }

    public boolean isMarkerEnabled() {
        return mIsMarkerEnabled;
    }

    public boolean isThumbEnabled() {
        return mIsThumbEnabled;
    }

    public void setMarkerEnabled(final boolean enabled) {
        this.mIsMarkerEnabled = enabled;

    }

    /**
     * Setting marker progress also turns the marker on.
     */
    public void setMarkerProgress(final float progress) {
        this.mIsMarkerEnabled = true;
        this.mMarkerProgress = progress;

    }

    /**
     * A value equal to the stored fraction returns at once without a redraw. Exactly 1 stores 1
     * with no overdraw. A value of 1.25 sets overdraw and stores 0.25, so a full ring is drawn. A
     * value of 2 sets overdraw and stores 0. A value of 0.4 is stored as is.
     */
    public void setProgress(final float progress) {


        if (progress == mProgress) {
            return;
        }

        if (progress == 1f) {
            mOverrdraw = false;
            mProgress = 1f;
        } else {
            if (progress >= 1f) {
                mOverrdraw = true;
            } else {
                mOverrdraw = false;
            }
            mProgress = progress % 1f;
        }

        if (!mIsInitializing) {
            invalidate();
        }
    }

    /**
     * The marker paint also uses the background color, so it is rebuilt here as well.
     */
    public void setProgressBackgroundColor(final int color) {
        mProgressBackgroundColor = color;
        updateMarkerColor();
        updateBackgroundColor();
    }

    public void setProgressColor(final int color) {
        mProgressColor = color;
        updateProgressColor();
    }


    public void setThumbEnabled(final boolean enabled) {
        this.mIsThumbEnabled = enabled;

    }

    /**
     * All three paints carry the stroke width, so all are rebuilt. The ring radius follows at the
     * next onMeasure, while mThumbRadius keeps the value set in the constructor.
     */
    public void setWheelSize(final int dimension) {
        this.mCircleStrokeWidth = dimension;

        updateBackgroundColor();
        updateMarkerColor();
        updateProgressColor();
    }

    /**
     * Gravity is resolved against the layout direction, so START and END map to LEFT and RIGHT.
     * Left or top gives no inset, right or bottom gives the whole leftover, and anything else
     * gives half of it.
     */
    private void computeInsets(final int dx, final int dy) {
        final int absoluteGravity = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection());

        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                mHorizontalInset = 0;
                break;
            case Gravity.RIGHT:
                mHorizontalInset = dx;
                break;
            case Gravity.CENTER_HORIZONTAL:
            default:
                mHorizontalInset = dx / 2;
                break;
        }
        switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                mVerticalInset = 0;
                break;
            case Gravity.BOTTOM:
                mVerticalInset = dy;
                break;
            case Gravity.CENTER_VERTICAL:
            default:
                mVerticalInset = dy / 2;
                break;
        }
    }

    /**
     * One full turn of progress is 360 degrees, so 0.25 gives 90.
     */
    private float getCurrentRotation() {
        return 360 * mProgress;
    }
    private float getMarkerRotation() {
        return 360 * mMarkerProgress;
    }

    /**
     * Each update method builds a fresh anti-aliased stroke paint and calls invalidate, even
     * during construction.
     */
    private void updateBackgroundColor() {
        mBackgroundColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundColorPaint.setColor(mProgressBackgroundColor);
        mBackgroundColorPaint.setStyle(Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mCircleStrokeWidth);
        invalidate();
    }

    private void updateMarkerColor() {
        mMarkerColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerColorPaint.setColor(mProgressBackgroundColor);
        mMarkerColorPaint.setStyle(Style.STROKE);
        // Integer division halves the stroke, so a stroke of 25 gives a marker width of 12.
        mMarkerColorPaint.setStrokeWidth(mCircleStrokeWidth/2);
        invalidate();
    }

    private void updateProgressColor() {
        mProgressColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressColorPaint.setColor(mProgressColor);
        mProgressColorPaint.setStyle(Style.STROKE);
        mProgressColorPaint.setStrokeWidth(mCircleStrokeWidth);

        // The thumb shares the progress color. FILL_AND_STROKE at the ring's stroke width enlarges
        // the drawn diamond by half the stroke on every side.
        mThumbColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbColorPaint.setColor(mProgressColor);
        mThumbColorPaint.setStyle(Style.FILL_AND_STROKE);
        mThumbColorPaint.setStrokeWidth(mCircleStrokeWidth);
        invalidate();
    }
}
