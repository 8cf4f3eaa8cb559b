/*
 * Lets the user crop an image, passed as the intent's data Uri, to a square of at most 600 pixels,
 * then stamps a stats card over it and returns the result. onCreate reads a name, a date and the
 * activity, goal, sleep, health, calorie and distance strings from the intent extras, then starts
 * loading the image. The OK button calls crop, which creates a temporary file Uri and starts the
 * crop. On success, saveToFile draws the overlay with getOverLayBitmapFor_600, writes it as PNG to
 * that Uri and returns the Uri as the activity result.
 */
package tordevik.com.android.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.isseiaoki.simplecropview.util.Logger;
import com.isseiaoki.simplecropview.util.Utils;

import tordevik.com.android.R;
import tordevik.com.android.common.Constants;
import tordevik.com.android.utils.UnitLocale;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CropActivity extends FBActionBarActivity implements View.OnClickListener {

    private CropImageView mCropView;
    private Uri sourceUri;

    private Button mOk, mCancel;
    /**
     * Raw strings from the launching intent. activity_val and goal are parsed to ints in
     * saveToFile, and the rest are drawn as text.
     */
    private String date;
    private String name;
    private String activity_val;
    private String goal;
    private String sleep_score;
    private String health_index;
    private String calories;
    private String dist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.crop_layout);
        mOk = findViewById(R.id.ok_btn);
        mCancel = findViewById(R.id.cancel_btn);
        this.sourceUri = getIntent().getData();
        mCropView = findViewById(R.id.cropImageView);
        mCropView.setCropMode(CropImageView.CropMode.SQUARE);
        // Caps the output at 600 by 600, the size that the fixed coordinates in
        // getOverLayBitmapFor_600 are laid out for.
        mCropView.setOutputMaxSize(600, 600);
        name = getIntent().getStringExtra("name");
        date = getIntent().getStringExtra("date");
        activity_val = getIntent().getStringExtra("activity_val");
        goal = getIntent().getStringExtra("goal");
        health_index = getIntent().getStringExtra("health_index");
        sleep_score = getIntent().getStringExtra("sleep_score");
        calories = getIntent().getStringExtra("calories");
        dist = getIntent().getStringExtra("dist");
        mCropView.startLoad(sourceUri, new LoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
            }
        });
        mOk.setOnClickListener(this);
        mCancel.setOnClickListener(this);


    }

    /**
     * Creates an empty, uniquely named file in the app's external Pictures directory and returns a
     * content Uri for it. The FileProvider authority must match the provider declared for the app,
     * or getUriForFile throws.
     */
    private Uri getPhotoUri() throws Exception {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File image = File.createTempFile("JPEG_crop", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        return FileProvider.getUriForFile(this, "com.tordevik.android.fileprovider", image);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
            // Errors from creating the file or starting the crop are only printed, and the screen
            // stays open.
            case R.id.ok_btn:
                try {
                    crop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.cancel_btn:
                finish();
                break;
        }
    }

    private void crop() throws Exception {


        Uri saveUri = getPhotoUri();

        if (saveUri != null) {
            // The CropCallback gets the cropped bitmap and passes it to saveToFile, which writes
            // the file and finishes the activity.
            mCropView.startCrop(saveUri, new CropCallback() {
                        @Override
                        public void onSuccess(final Bitmap cropped) {
                            // Diagnostic toasts appear only in non-production builds.
                            if (Constants.release != Constants.Release.PRODUCTION)
                                Toast.makeText(getApplicationContext(), "onSuccess()", Toast.LENGTH_SHORT).show();
                            saveToFile(cropped, saveUri);

                        }

                        @Override
                        public void onError() {

                        }
                    }, new SaveCallback() {

                        @Override
                        public void onSuccess(final Uri outputUri) {

                        }

                        @Override
                        public void onError() {
                            if (Constants.release != Constants.Release.PRODUCTION)
                                Toast.makeText(getApplicationContext(), "OnSave error", Toast.LENGTH_SHORT).show();

                        }
                    }
            );
        } else if (Constants.release != Constants.Release.PRODUCTION) {
            Toast.makeText(this, "URI is null", Toast.LENGTH_SHORT).show();
        }

    }


    private void saveToFile(Bitmap croppedBitmap, final Uri saveUri) {
        // Defaults, traced through the code: activity_val "4200" with goal "abc" gives activity
        // 4200 and g 10000. activity_val "abc" jumps to the catch before goal is parsed, so
        // activity is 0 and g is 10000.
        int activity = 0;
        int g = 0;
        try {
            activity = Integer.parseInt(activity_val);
            g = Integer.parseInt(goal);
        } catch (Exception e) {
            e.printStackTrace();
            g = 10000;
        }


        // name and the other strings must be non-null here, because name is upper-cased and each
        // string's text bounds are measured while drawing.
        Bitmap overlayed = getOverLayBitmapFor_600(croppedBitmap, name.toUpperCase(), date, activity, g, dist, calories, health_index, sleep_score);
        OutputStream outputStream = null;
        try {
            outputStream = getContentResolver().openOutputStream(saveUri);
            if (outputStream != null) {
                // PNG is lossless, so the quality value of 100 is ignored.
                overlayed.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            }
        } catch (IOException ex) {
            Logger.e("An error occurred while saving the image: " + saveUri, ex);
        } finally {
            Utils.closeQuietly(outputStream);
        }
        // The caller receives saveUri as the result data with RESULT_OK, and this screen closes.
        Intent intent = new Intent();
        intent.setData(saveUri);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Draws onto a new ARGB_8888 bitmap: the cropped image, a dark wash, the logo at top right,
     * and the name and date at top left. Below them come a ring showing activity against goal and
     * four stat values with labels in two columns beside it. Positions are fixed pixels for a
     * 600-pixel square. Each text is centred by subtracting half its measured width from its
     * column x: 115.9375 on the left, 306.5625 for the ring and 490.78125 on the right.
     */
    private Bitmap getOverLayBitmapFor_600(Bitmap originalBitmap, String name, String date, int activity_val, int goal, String miles, String calories, String health_index, String sleep_score) {
        Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap);


        Paint p = new Paint();
        Paint textPaint = new Paint();


        textPaint.setColor(Color.WHITE);
        Typeface type = tordevik.com.android.utils.Utils.getTypeFace(this, tordevik.com.android.utils.Utils.Fonts.brandon_reg);
        textPaint.setTypeface(type);
        textPaint.setTextSize(21.0f);
        textPaint.setAntiAlias(true);

        p.setStyle(Paint.Style.FILL);

        p.setAntiAlias(true);
        canvas.drawBitmap(originalBitmap, 0, 0, p);


        // A translucent black layer over the full 600 by 600 area sits under the white text.
        p.setColor(Color.parseColor("#4c000000"));
        canvas.drawRect(0, 0, 600.0f, 600.0f, p);


        p.setColor(Color.WHITE);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
        // The logo is scaled to 90 by 53 and placed at (486, 26), which leaves 24 pixels to the
        // right edge, since 486 + 90 = 576.
        Bitmap overlayLogo = Bitmap.createScaledBitmap(logo, 90, 53, true);
        canvas.drawBitmap(overlayLogo, 486.0f, 26.0f, p);


        Rect rect = new Rect(0, 0, 0, 0);

        textPaint.setTextSize(34.0f);
        textPaint.getTextBounds(name, 0, name.length(), rect);

        // drawText positions text by its baseline, so adding the measured height puts the top of
        // the name near y 31.
        canvas.drawText(name, 35.0f, 31.0f + rect.height(), textPaint);
        textPaint.setTextSize(24.0f);
        textPaint.getTextBounds(date, 0, date.length(), rect);

        canvas.drawText(date, 35.0f, 80.0f, textPaint);


        // The sweep is the share of the goal reached times 360, drawn clockwise from -90, which is
        // the top of the ring. For example, activity 5000 with goal 10000 gives 180 degrees. A
        // goal of 0 or less leaves the sweep at 0, so only the gray full-circle track shows.
        float angle = 0;
        if (goal > 0)
            angle = (activity_val * 1.0f / goal * 360);
        RectF area = new RectF(231.5625f, 411.5625f, 381.5625f, 563.4375f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(10.0f);
        p.setColor(Color.GRAY);
        canvas.drawArc(area, -90, 360, false, p);
        p.setColor(Color.WHITE);
        canvas.drawArc(area, -90, angle, false, p);
        p.setStrokeWidth(1.0f);

        // Thin divider across the ring at y 487.5: the activity count's baseline is just above it
        // at 484.375, and the goal's top is just below at 490.625.
        canvas.drawLine(242.1875f, 487.5f, 370.9375f, 487.5f, p);
        String starsScore = "" + activity_val;
        textPaint.setTextSize(34.0f);
        textPaint.getTextBounds(starsScore, 0, starsScore.length(), rect);
        canvas.drawText(starsScore, 306.5625f - rect.width() / 2, 484.375f, textPaint);


        String goaland = "" + goal;
        textPaint.setTextSize(34.0f);
        textPaint.getTextBounds(goaland, 0, goaland.length(), rect);
        canvas.drawText(goaland, 306.5625f - rect.width() / 2, 490.625f + rect.height(), textPaint);


        textPaint.setTextSize(34.0f);
        textPaint.getTextBounds(health_index, 0, health_index.length(), rect);
        canvas.drawText(health_index, 115.9375f - rect.width() / 2, 411.5625f + rect.height(), textPaint);
        // Joining with an empty string turns a null value into the text "null" before it is
        // measured; health_index and sleep_score are measured as they are.
        String cal = "" + calories;

        textPaint.getTextBounds(cal, 0, cal.length(), rect);
        canvas.drawText(cal, 490.78125f - rect.width() / 2, 411.5625f + rect.height(), textPaint);

        textPaint.getTextBounds(sleep_score, 0, sleep_score.length(), rect);
        canvas.drawText(sleep_score, 115.9375f - rect.width() / 2, 534.375f, textPaint);

        String dist = "" + miles;
        textPaint.getTextBounds(dist, 0, dist.length(), rect);
        canvas.drawText(dist, 490.78125f - rect.width() / 2, 534.375f, textPaint);


        // Labels are drawn at size 24 under each value. The distance label uses the miles string
        // only for the Imperial setting and the kilometres string for any other; the distance
        // value itself is drawn as given.
        textPaint.setTextSize(24.0f);
        String miles_text = getString(R.string.share_miles);
        UnitLocale unitLoc = UnitLocale.getDefault(getApplicationContext());
        if (unitLoc != UnitLocale.Imperial) {
            miles_text = getString(R.string.share_kms);
        }

        textPaint.getTextBounds(miles_text, 0, miles_text.length(), rect);
        canvas.drawText(miles_text, 490.78125f - rect.width() / 2, 563.4375f, textPaint);

        String cal_text = getString(R.string.share_calories);
        textPaint.getTextBounds(cal_text, 0, cal_text.length(), rect);
        canvas.drawText(cal_text, 490.78125f - rect.width() / 2, 457.5f, textPaint);

        String health_text = getString(R.string.share_health_index);
        textPaint.getTextBounds(health_text, 0, health_text.length(), rect);
        canvas.drawText(health_text, 115.9375f - rect.width() / 2, 457.5f, textPaint);

        String sleep_text = getString(R.string.share_sleep_score);
        textPaint.getTextBounds(sleep_text, 0, sleep_text.length(), rect);
        canvas.drawText(sleep_text, 115.9375f - rect.width() / 2, 563.4375f, textPaint);

        textPaint.setLetterSpacing(-0.02f);
        starsScore = "" + activity_val;
        textPaint.getTextBounds(starsScore, 0, starsScore.length(), rect);


        dist = "" + miles;
        textPaint.getTextBounds(dist, 0, dist.length(), rect);

        cal = "" + calories;
        textPaint.getTextBounds(cal, 0, cal.length(), rect);



        return newBitmap;
    }

}
