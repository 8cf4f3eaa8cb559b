/*
 * Stand-in for SimpleCropView (com.isseiaoki:simplecropview), which no registry serves. The view
 * shows a photo with its crop frame drawn over it: in CropMode.SQUARE the largest centred square
 * of the image, with no mode set the whole image. startLoad reads the image from a Uri and shows
 * it; startCrop cuts the frame out, scales it down to fit the output max size (never up), writes
 * it as JPEG to the given Uri, then calls the crop callback with the cropped bitmap and the save
 * callback with the result of the write, in that order. The work runs on the calling thread and
 * the callbacks are called before the method returns.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.isseiaoki.simplecropview.util.Logger;
import com.isseiaoki.simplecropview.util.Utils;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    public enum CropMode {
        SQUARE
    }

    private CropMode mCropMode;
    /** 0 means no limit. */
    private int mOutputMaxWidth;
    private int mOutputMaxHeight;
    private Bitmap mSource;
    private final Paint mFramePaint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        invalidate();
    }

    public void setOutputMaxSize(int maxWidth, int maxHeight) {
        mOutputMaxWidth = maxWidth;
        mOutputMaxHeight = maxHeight;
    }

    public void startLoad(Uri sourceUri, LoadCallback callback) {
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = getContext().getContentResolver().openInputStream(sourceUri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Logger.e("An error occurred while loading the image: " + sourceUri, e);
        } finally {
            Utils.closeQuietly(in);
        }
        if (bitmap == null) {
            callback.onError();
            return;
        }
        mSource = bitmap;
        setImageBitmap(bitmap);
        callback.onSuccess();
    }

    public void startCrop(Uri saveUri, CropCallback cropCallback, SaveCallback saveCallback) {
        if (mSource == null) {
            cropCallback.onError();
            return;
        }
        Rect frame = getFrame();
        Bitmap cropped = Bitmap.createBitmap(mSource, frame.left, frame.top, frame.width(), frame.height());
        float scale = 1f;
        if (mOutputMaxWidth > 0) {
            scale = Math.min(scale, mOutputMaxWidth / (float) cropped.getWidth());
        }
        if (mOutputMaxHeight > 0) {
            scale = Math.min(scale, mOutputMaxHeight / (float) cropped.getHeight());
        }
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                    Math.max(1, Math.round(cropped.getHeight() * scale)), true);
        }
        boolean saved = false;
        OutputStream out = null;
        try {
            out = getContext().getContentResolver().openOutputStream(saveUri);
            saved = out != null && cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            Logger.e("An error occurred while saving the image: " + saveUri, e);
        } finally {
            Utils.closeQuietly(out);
        }
        cropCallback.onSuccess(cropped);
        if (saved) {
            saveCallback.onSuccess(saveUri);
        } else {
            saveCallback.onError();
        }
    }

    /** The crop frame in pixels of the loaded image. */
    private Rect getFrame() {
        int width = mSource.getWidth();
        int height = mSource.getHeight();
        if (mCropMode != CropMode.SQUARE) {
            return new Rect(0, 0, width, height);
        }
        int side = Math.min(width, height);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (mSource == null || drawable == null) {
            return;
        }
        // The drawable may be sized for the screen density rather than in image pixels.
        RectF frame = new RectF(getFrame());
        Matrix toView = new Matrix(getImageMatrix());
        toView.preScale(drawable.getIntrinsicWidth() / (float) mSource.getWidth(),
                drawable.getIntrinsicHeight() / (float) mSource.getHeight());
        toView.postTranslate(getPaddingLeft(), getPaddingTop());
        toView.mapRect(frame);
        canvas.drawRect(frame, mFramePaint);
    }
}
