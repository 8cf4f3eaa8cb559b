package tordevik.com.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.PostView;
import tordevik.com.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * CreatePostActivity:
 * Writes a journal post for one dog: a note, an activity tag, an optional photo from the gallery
 * and whether the post is public. Opened by DogHomeActivity and HomeMainFragment for result 2
 * with the extras dogSlug, dogName and userName; on success it returns the new post's slug as
 * "post_slug". Its gallery helpers are shared with DogHomeActivity's photo dialog.
 */
public class CreatePostActivity extends AppCompatActivity implements AsyncTaskCompleteListener, View.OnClickListener {

    private static final int GALLERY_INTENT_REQUEST_CODE = 4;
    private static final int GALLERY_PERMISSION_REQUEST_CODE = 9;
    private static final String GALLERY_PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The picked photo is decoded at the largest power-of-two reduction whose sides stay within this
     */
    private static final int PICTURE_MAX_SIDE = 1024;

    /**
     * Activity tags, in the order of their icons in TAG_VIEW_IDS
     */
    private static final String[] TAGS = {PostView.PLAY, PostView.FOOD, PostView.HEALTH, PostView.GROOMING, PostView.GENERAL};
    private static final int[] TAG_VIEW_IDS = {R.id.create_post_play_iv, R.id.create_post_food_iv, R.id.create_post_health_iv,
            R.id.create_post_grooming_iv, R.id.create_post_general_iv};

    private String mDogSlug;
    private String mActivity = PostView.NONE;
    private Bitmap mPicture;

    private EditText mNoteEt;
    private ImageView mPictureIv;
    private CheckBox mPublicCb;
    private ProgressDialog mProgressDlg;

    /**
     * Opens the gallery for result under requestCode; false, with nothing opened, while the
     * permission to read pictures is missing.
     */
    public static boolean dispatchOpenGalleryIntent(Activity activity, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, GALLERY_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK);
        pickPhotoIntent.setType("image/*");
        activity.startActivityForResult(pickPhotoIntent, requestCode);
        return true;
    }

    /**
     * Asks for the permission to read pictures; the answer comes to the activity's
     * onRequestPermissionsResult under requestCode.
     */
    public static void requestGalleryPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{GALLERY_PERMISSION}, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        mDogSlug = getIntent().getStringExtra("dogSlug");

        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setTitle(R.string.loading);
        mProgressDlg.setMessage(getString(R.string.please_wait));

        Toolbar toolbar = (Toolbar) findViewById(R.id.create_post_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.create_post_title, getIntent().getStringExtra("dogName")));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView userTv = (TextView) findViewById(R.id.create_post_user_tv);
        userTv.setText(getString(R.string.create_post_user, getIntent().getStringExtra("userName")));
        mNoteEt = (EditText) findViewById(R.id.create_post_note_et);
        mPictureIv = (ImageView) findViewById(R.id.create_post_picture_iv);
        mPublicCb = (CheckBox) findViewById(R.id.create_post_public_cb);
        Button addPhotoBtn = (Button) findViewById(R.id.create_post_add_photo_btn);
        Button postBtn = (Button) findViewById(R.id.create_post_button);
        addPhotoBtn.setOnClickListener(this);
        postBtn.setOnClickListener(this);
        for (int id : TAG_VIEW_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        showSelectedTag();

        userTv.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
        mNoteEt.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
        addPhotoBtn.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
        postBtn.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
    }

    /**
     * The chosen tag's icon is shown in full, the others faded
     */
    private void showSelectedTag() {
        for (int i = 0; i < TAGS.length; i++) {
            findViewById(TAG_VIEW_IDS[i]).setAlpha(TAGS[i].equals(mActivity) ? 1f : 0.3f);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        for (int i = 0; i < TAG_VIEW_IDS.length; i++) {
            if (id == TAG_VIEW_IDS[i]) {
                mActivity = TAGS[i];
                showSelectedTag();
                return;
            }
        }
        switch (id) {
            case R.id.create_post_add_photo_btn:
                if (!dispatchOpenGalleryIntent(this, GALLERY_INTENT_REQUEST_CODE)) {
                    requestGalleryPermission(this, GALLERY_PERMISSION_REQUEST_CODE);
                }
                break;
            case R.id.create_post_button:
                String note = mNoteEt.getText().toString().trim();
                if (note.isEmpty() && mPicture == null) {
                    Toast.makeText(this, R.string.create_post_empty, Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!mProgressDlg.isShowing()) {
                    mProgressDlg.setCancelable(false);
                    mProgressDlg.show();
                    SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    sdfUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                    boolean isPublic = mPublicCb.isChecked();
                    Api.get(this).createJournalEntryV2(AppSharedPreferences.getAccessToken(this), mDogSlug, mActivity, note,
                            isPublic ? "public" : "private", isPublic, sdfUtc.format(new Date()), mPicture, this, 2);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GALLERY_INTENT_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Bitmap picture = readPicture(data.getData());
            if (picture != null) {
                mPicture = picture;
                mPictureIv.setImageBitmap(mPicture);
                mPictureIv.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(this, R.string.create_post_picture_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == GALLERY_PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            dispatchOpenGalleryIntent(this, GALLERY_INTENT_REQUEST_CODE);
        }
    }

    private Bitmap readPicture(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > PICTURE_MAX_SIDE
                    || options.outHeight / options.inSampleSize > PICTURE_MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(uri);
            Bitmap picture = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return picture;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        finish();
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_bottom);
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 2:
                // reply: {"post":{"slug", "id", ...}}
                if (mProgressDlg.isShowing()) {
                    mProgressDlg.dismiss();
                }
                JSONObject reply = (JSONObject) ((ServiceResponse) result.get(0)).get_extras();
                Intent data = new Intent();
                if (reply != null && reply.optJSONObject("post") != null) {
                    data.putExtra("post_slug", reply.optJSONObject("post").optString("slug"));
                }
                setResult(RESULT_OK, data);
                close();
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        if (mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
        Toast.makeText(this, error.get_message(), Toast.LENGTH_SHORT).show();
    }
}
