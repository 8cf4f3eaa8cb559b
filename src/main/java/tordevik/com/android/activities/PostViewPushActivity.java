/*
 * Shows one journal post full-screen, either a user's post with author, activity icon, date and
 * note, or a reward entry with a bone image, and builds its like line and comment list from
 * background HTTP requests. onCreate reads every post detail from the launching Intent, then
 * starts the like and comment requests; the comment task's completion also triggers the post-image
 * download when no local copy exists. Likes on the post and on comments are shown at once and
 * reverted by their tasks when the server does not report success. A horizontal swipe relaunches
 * this same activity for the neighbouring entry of a JSON post list passed along in the Intent,
 * together with its index.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.ImageCache.ImageDownloaderJournal;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.BitmapHelper;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the header buttons and for every comment's like icon, and
 * as the touch listener of the scroll view for swipe navigation.
 */
public class PostViewPushActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
    private static final String TAG = PostViewPushActivity.class.getSimpleName();
    private static final boolean debug = true;
    /**
     * Minimum horizontal travel, in pixels, between touch down and up for onTouch to treat the
     * gesture as a swipe.
     */
    private static final int MIN_SWIPE_THRESHOLD = 300;
    /**
     * A gesture only counts as a swipe while its vertical travel stays below this many pixels, so
     * ordinary scrolling does not change posts.
     */
    private static final int MAX_VERTICAL_SWIPE_THRESHOLD = 300;

    private LinearLayout commentsHolder;
    private ScrollView mScrollView;
    private RelativeLayout mUserIconLayout;
    private ImageView mActivityIcon, mClose, mOptions, mPostImage, mHeart, mPostButton;
    private TextView mUserName, mDate, mRewardText, mRewardDate, mPostTextView, mLikeString;
    private EditText mCommentET;
    /**
     * Post image, loaded from external storage in onCreate or downloaded by RequestTask;
     * CommentRequestAsyncTask only starts the download while this is still null.
     */
    private Bitmap postBitmap;
    private int postId;
    /**
     * 0 means a user post with author header; any other value switches onCreate to the reward
     * layout.
     */
    private int origin;
    private boolean hasPicture;
    private String activity;
    private String date;
    private String note;
    private String userName;
    private String mAccessToken;
    /**
     * Names of users who liked the post, each prefixed by a space, appended by
     * LikeRequestAsyncTask and shown in mLikeString.
     */
    private String likeStr = "";
    private int currentUserId;
    public static JSONArray postJsonArray;
    /**
     * Current like state of the post: starts from the Intent, may be replaced by the server
     * answer, and is flipped by taps on the heart.
     */
    private boolean hasUserLiked;
    /**
     * Set once the user taps the heart, so a late like-list answer does not overwrite the state
     * the user just chose.
     */
    private boolean likeToggled;
    /**
     * Touch-down coordinates kept until the matching ACTION_UP to measure the swipe distance.
     */
    private float mX;
    private float mY;
    /**
     * Serialized JSON array of posts handed from instance to instance so swipes can find the
     * previous and next entries.
     */
    private String jsonArray;
    /**
     * Position of this post inside jsonArray; onTouch moves it by one before launching the
     * neighbour.
     */
    private int index;

    /**
     * Profile-picture tasks keyed by commenter user id, so each user's picture is downloaded once
     * and shared by all of their comment rows.
     */
    private HashMap<Integer,ProfilePicture> map = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        mAccessToken = AppSharedPreferences.getAccessToken(this);
        commentsHolder = (LinearLayout) findViewById(R.id.comments_holder);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mUserIconLayout = (RelativeLayout) findViewById(R.id.user_icon);
        mActivityIcon = (ImageView) findViewById(R.id.activity_icon);
        mUserName = (TextView) findViewById(R.id.user_name);
        mDate = (TextView) findViewById(R.id.date_time);
        mClose = (ImageView) findViewById(R.id.close);
        mOptions = (ImageView) findViewById(R.id.options);
        mPostImage = (ImageView) findViewById(R.id.post_image);
        mRewardText = (TextView) findViewById(R.id.reward_tv);
        mRewardDate = (TextView) findViewById(R.id.reward_date);
        mHeart = (ImageView) findViewById(R.id.heart);
        mPostTextView = (TextView) findViewById(R.id.post_text);
        mLikeString = (TextView) findViewById(R.id.like_text);
        mPostButton = (ImageView) findViewById(R.id.post_but);
        mCommentET = (EditText) findViewById(R.id.post_et);

        mClose.setOnClickListener(this);
        mOptions.setOnClickListener(this);
        mHeart.setOnClickListener(this);
        mPostButton.setOnClickListener(this);

        Intent intent = getIntent();
        // Defaults: origin 0 (user post), postId -1 and index 0 when an extra is missing.
        origin = intent.getIntExtra("postOrigin", 0);
        postId = intent.getIntExtra("postId", -1);
        hasPicture = intent.getBooleanExtra("hasImage", false);
        activity = intent.getStringExtra("activity");
        date = intent.getStringExtra("date");
        note = intent.getStringExtra("note");
        currentUserId = intent.getIntExtra("currentUserId", -1);
        jsonArray = intent.getStringExtra("jsonArray");
        index = intent.getIntExtra("index", 0);

         if(debug) Log.v(TAG, ":onCreate()");

        // A locally stored image wins; only when it is absent does CommentRequestAsyncTask later
        // start a network download.
        if (hasPicture)
        {
            // use the locally stored picture if there is one
            postBitmap = getPostImage(""+postId);
            if (postBitmap != null) {
                // Posted to the view's queue so the scaling runs after layout, when
                // getMeasuredWidth returns the real width instead of 0.
                mPostImage.post(new Runnable() {
                    @Override
                    public void run() {
                        postBitmap = getScalledBitmap(postBitmap, mPostImage.getMeasuredWidth());
                        mPostImage.setImageBitmap(postBitmap);
                    }
                });
            }
        }

        // User post: fetch the author's round picture, show name, activity icon, local date-time
        // and note text.
        if (origin == 0)
        {
             if(debug) Log.v(TAG, "origin ==0");
            try
            {
                // A missing extra makes equals throw, which the surrounding catch absorbs, so no
                // picture request is sent.
                String userId = intent.getStringExtra("user_id");
                String url = Constants.BASE_API_URL + "picture/user/" + userId;
                UserPicture picRequest = new UserPicture();
                // Empty and "-1" ids are skipped, so no request is made for an unknown author.
                if (!userId.equals("") && !userId.equals("-1")) {
                    picRequest.execute(url);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            userName = intent.getStringExtra("userName");
            mUserName.setText(userName);
            setActivity();

            date = getFormatedDateAndTime(date);
            mDate.setText(date);
            mPostTextView.setText(note);

        }
        else
        {
            // Reward entry: fixed bone image, reward text and date shown, author header and note
            // view hidden.
            mPostImage.setImageResource(R.drawable.bone_big_3x);
            mRewardText.setVisibility(View.VISIBLE);
            mRewardDate.setVisibility(View.VISIBLE);

            date = getFormatedDateAndTime(date);
            mRewardDate.setText(date);
            mRewardText.setText(note);
            mPostTextView.setVisibility(View.GONE);

            // Give Up the user part of the view..
            mUserIconLayout.setVisibility(View.GONE);
            mUserName.setVisibility(View.GONE);
            mDate.setVisibility(View.GONE);
        }

        // The like list and the comment list are fetched in parallel; both use postId, so a -1 id
        // still sends requests for post -1.
        LikeRequestAsyncTask likeAsyncTask = new LikeRequestAsyncTask();
        likeAsyncTask.execute(Constants.BASE_API_URL + "journal_post/like/" + postId);

        CommentRequestAsyncTask commentAsyncTask = new CommentRequestAsyncTask();
        commentAsyncTask.execute(Constants.BASE_API_URL + "comments/" + postId);

        // The Intent value gives an immediate heart state; LikeRequestAsyncTask may correct it
        // unless the user taps first.
        hasUserLiked = intent.getBooleanExtra("hasLiked", false);
        if (hasUserLiked)
            mHeart.setImageResource(R.drawable.like_selected_3x);
        else
            mHeart.setImageResource(R.drawable.like_deselected_3x);

        setTypeFaces();

        Utils.trackScreen(getApplication(), "Post View");

        // The scroll view receives the touches, so swipes are detected anywhere over the scrolling
        // content.
        mScrollView.setOnTouchListener(this);
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes this activity; HomeActivity is then started with CLEAR_TOP
        // so any activities above an existing HomeActivity instance are removed.
        super.onBackPressed();

        Intent intent =  new Intent(this,HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    private void setTypeFaces()
    {
        mUserName.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_bold));
        mDate.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
        mRewardDate.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
        mRewardText.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
        mPostTextView.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
        mLikeString.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
        mCommentET.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
    }

    /**
     * Parses a UTC timestamp with milliseconds, renders it in the device time zone and replaces
     * the 'T' with " at ", dropping everything from the last dot. On a parse error, or when no 'T'
     * is found, the input string is returned unchanged.
     */
    private String getFormatedDateAndTime(String date)
    {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        // The server value carries no zone, so it is read as UTC before conversion to local time.
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date parsed = sourceFormat.parse(date);
            TimeZone tz = TimeZone.getDefault();
            SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sss");
            destFormat.setTimeZone(tz);
            String result = destFormat.format(parsed);

            String[] splits = result.split("T");
            if(splits.length > 1) {
                // Cuts the fractional part, so a local "HH:mm:ss.xx" becomes "HH:mm:ss" and the
                // result reads "yyyy-MM-dd at HH:mm:ss".
                String time = splits[1].substring(0, splits[1].lastIndexOf("."));
                String outputString = splits[0] + " at " + time;
                date = outputString;
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return date;
    }

    //2016-12-08T14:09:12.601 parameter format example
    private String getFormattedCommentTime(String date) {
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date parsed = sourceFormat.parse(date);
            long longDate = parsed.getTime();
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - longDate;

            // A timestamp in the future, e.g. from clock skew between device and server, is also
            // shown as "NOW".
            if (diff < 0) date = "NOW";
            else {
                diff = diff / 1000;

                if (diff < 60) date = "NOW";
                else if (diff < 3600) {
                    long min = diff / 60;
                    if (min == 1) date = "1m";
                    else date = min + "m";
                } else if (diff < 86400) {
                    long hour = diff / 3600;
                    date = hour + "H";
                } else if (diff < 2592000) {
                    long day = diff / 86400;
                    date = day + "D";
                } else if (diff < 31104000) {
                    long month = diff/2592000;
                    date = month + "M";
                } else {
                    long year = diff/31104000;
                    date = year + "Y";
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Maps the activity name to its coloured icon; "GENERAL" and "None" share the paw icon, and
     * any other value leaves the layout's default icon. A null activity throws here.
     */
    private void setActivity()
    {
        if (activity.equals("PLAY"))
        mActivityIcon.setImageResource(R.drawable.post_ball_color3x);
        else if (activity.equals("FOOD"))
        mActivityIcon.setImageResource(R.drawable.post_bowl_color3x);
        else if (activity.equals("HEALTH"))
        mActivityIcon.setImageResource(R.drawable.post_heart_color3x);
        else if (activity.equals("GROOMING"))
        mActivityIcon.setImageResource(R.drawable.post_drop_color3x);
        else if (activity.equals("GENERAL"))
        mActivityIcon.setImageResource(R.drawable.post_paw_color3x);
        else if (activity.equals("None"))
        mActivityIcon.setImageResource(R.drawable.post_paw_color3x);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()){
            case R.id.close:
                onBackPressed();
                break;

            // The heart is flipped immediately and the request sent; LikePostAsyncTask flips it
            // back and shows a toast if the server does not confirm.
            case R.id.heart:
                likeToggled = true;
                // Equivalent to negation; POST adds the like and DELETE removes it on the same
                // URL.
                hasUserLiked = hasUserLiked ? false : true;
                String url = Constants.BASE_API_URL + "journal_post/like/" + postId;
                LikePostAsyncTask postLike = new LikePostAsyncTask();
                if (hasUserLiked) {
                    postLike.execute(url, "POST");
                    mHeart.setImageResource(R.drawable.like_selected_3x);
                }
                else{
                    postLike.execute(url, "DELETE");
                    mHeart.setImageResource(R.drawable.like_deselected_3x);
                }
                break;

            case R.id.options:
                showOptionsDlg();
                break;

            case R.id.post_but:
                String comment = mCommentET.getText().toString();
                // Only a completely empty text is rejected; whitespace-only comments are sent.
                if (comment.equals("")) {
                    Toast.makeText(this, "Please bark something to post a comment", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The new comment row is added by mPostCommentListner once the server answers, not
                // here.
                Api.get(getApplicationContext()).createComment(mAccessToken, String.valueOf(postId), comment, mPostCommentListner, 0);
                break;

            // Each comment like icon carries two tags set when its row is built: the comment id
            // under R.id.comment_icon and the current liked flag under R.id.comment_like.
            case R.id.comment_like:
                int comment_id = (int) v.getTag(R.id.comment_icon);
                boolean hasLiked = (boolean) v.getTag(R.id.comment_like);
                String commentUrl = Constants.BASE_API_URL + "comment/like/" + comment_id;

                LikeCommentAsyncTask commentLike = new LikeCommentAsyncTask();
                // The task keeps the icon so it can restore both image and tag if the server call
                // fails.
                commentLike.likeView = (ImageView) v;
                // Optimistic update: the icon and tag switch now; LikeCommentAsyncTask reverts
                // them when the result is not "SUCCESS".
                if (!hasLiked) {
                    commentLike.execute(commentUrl, "POST");
                    ((ImageView)v).setImageResource(R.drawable.like_selected_2x);
                    v.setTag(R.id.comment_like, true);
                }
                else{
                    commentLike.execute(commentUrl, "DELETE");
                    ((ImageView)v).setImageResource(R.drawable.like_deselected_2x);
                    v.setTag(R.id.comment_like, false);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Offers Hide, Share and Cancel; items are matched by their label text, so changing a label
     * also means changing the matching branch.
     */
    private void showOptionsDlg() {
        final CharSequence[] items = {"Hide", "Share", "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Hide")) {
                    String access_token = AppSharedPreferences.getAccessToken(getApplicationContext());
                    // Request code 43 is the one mHidePostListener handles; the listener leaves
                    // the screen once the server answers.
                    Api.get(PostViewPushActivity.this).hideJournalPost(access_token, postId, mHidePostListener, 43);
                    dialog.dismiss();
                } else if (items[item].equals("Share")) {
                    sharePost();
                    dialog.dismiss();
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Shares the note text, and additionally the locally stored image as a file URI when the post
     * has a picture and its file exists.
     */
    private void sharePost()
    {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        if (hasPicture) {
            String path = getPostImagePath(""+postId);
            if (path != null) {
                Uri uri = Uri.parse("file:///" + path);
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } else shareIntent.setType("text/plain");
        } else shareIntent.setType("text/plain");

        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, note);
        startActivity(Intent.createChooser(shareIntent, "Share post using"));
    }

    /**
     * Detects horizontal swipes on the scroll view to open the neighbouring post. Always returns
     * false, so the scroll view still handles the same events for normal scrolling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN: {
                mX = event.getX();
                mY = event.getY();
                break;
            }

            case MotionEvent.ACTION_UP: {
                float newX = event.getX();
                float newY = event.getY();

                float deltaY = Math.abs(newY - mY);
                // Example: a gesture moving 400 px right and 100 px down counts as a swipe; 400 px
                // right and 350 px down does not.
                if (deltaY < MAX_VERTICAL_SWIPE_THRESHOLD && Math.abs(newX - mX) > MIN_SWIPE_THRESHOLD)
                {
                    //left to right, load the previous post
                    if (newX > mX) {
                        // Swiping right goes back one entry; at index 0 nothing happens.
                        try {
                            JSONArray array = new JSONArray(jsonArray);
                            if (index == 0) return false;
                            else {
                                // index is decremented in place so startPostActivity hands the new
                                // position to the next instance.
                                int i = --index;
                                JSONObject post = array.getJSONObject(i);
                                startPostActivity(post, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                       try {
                            JSONArray array = new JSONArray(jsonArray);
                            // Swiping left moves forward; nothing happens on the last entry.
                            if (index >= array.length() - 1) {
                                return false;
                            }
                            else {
                                int i = ++index;
                                JSONObject post = array.getJSONObject(i);
                                startPostActivity(post, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
        return false;
    }

    /**
     * Builds the Intent for a post object with the same extras onCreate reads, passes on the post
     * list and the updated index, and finishes this instance so swipes replace rather than stack
     * screens. Throws when a required key such as "id" or "has_picture" is absent.
     */
    private void startPostActivity(JSONObject post, boolean isOld) throws Exception {
        Intent postIntent = new Intent(this, PostViewPushActivity.class);

        postIntent.putExtra("postId", post.getInt("id"));
        postIntent.putExtra("postOrigin", post.getInt("origin"));
        postIntent.putExtra( "hasImage", post.getBoolean("has_picture"));
        postIntent.putExtra("activity", post.getString("activity"));
        postIntent.putExtra("userName", post.getString("user_name"));
        postIntent.putExtra("date", post.getString("date"));
        postIntent.putExtra("note", post.getString("note"));
        postIntent.putExtra( "hasLiked", post.getBoolean("user_has_liked"));
        postIntent.putExtra("currentUserId", currentUserId);
        postIntent.putExtra("jsonArray", jsonArray);
        postIntent.putExtra("index", index);
        // optString yields "" when the key is absent, which onCreate treats as "no author
        // picture".
        postIntent.putExtra("user_id", post.optString("user_id"));

        startActivity(postIntent);

        // isOld is true for forward (left) swipes, which slide in from the right; backward swipes
        // slide in from the left.
        if (isOld) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        else overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Only enlarges: a bitmap wider than the view is returned untouched, otherwise it is stretched
     * to the view width with its aspect ratio kept. Example: 400x300 into a 1080 px view gives
     * 1080x810. A measured width of 0 returns the original.
     */
    private Bitmap  getScalledBitmap(Bitmap postBitmap, int parentWidth)
    {
        int destWidth, destHeight;
        if (parentWidth < postBitmap.getWidth()) return postBitmap;

        else {
            destWidth = parentWidth;
            destHeight = (int) (postBitmap.getHeight() * 1.0f / postBitmap.getWidth() * destWidth);
            return Bitmap.createScaledBitmap(postBitmap, destWidth, destHeight, false);
        }
    }

    /**
     * Produces a round avatar: the largest centred square of the input is drawn inside a circle
     * and framed by a 5 px ring. Example: a 200x300 image uses width 200 and the source rect
     * (0,50)-(200,250).
     */
    public Bitmap getCircleBitmap(Bitmap bitmapimg) {
        int width = Math.min(bitmapimg.getWidth(), bitmapimg.getHeight());

        Bitmap output = Bitmap.createBitmap(width,width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rectSrc = new Rect((bitmapimg.getWidth() - width)/2,(bitmapimg.getHeight() - width)/2,
                (bitmapimg.getWidth() + width)/2,(bitmapimg.getHeight() + width)/2);
        final Rect rectDst = new Rect(0, 0, width, width);

        paint.setAntiAlias(true);

        // Starts from a fully transparent canvas so everything outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF2D5754);
        canvas.drawCircle(width/2, width/2, width/2, paint);
        // SRC_IN keeps the bitmap pixels only where the filled circle was drawn, clipping the
        // image to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmapimg, rectSrc, rectDst, paint);
        paint.setXfermode(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // The ring keeps the paint colour set above; its radius is inset by half the 5 px stroke
        // so the outer edge meets the bitmap border.
        canvas.drawCircle(width/2, width/2, width/2 - 2.5f, paint);
        return output;
    }

    /**
     * Returns the absolute path of the stored image "<postId>.jpg" in the journal folder of
     * external storage, or null when it is absent; the folder is created if missing.
     */
    public String getPostImagePath(String postId) {
        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/.Tordevik/Journal");
        if(!dir.exists())
            dir.mkdirs();

        File file = new File(dir, postId+".jpg");
        if (file.exists()) return file.getAbsolutePath();
        else return null;
    }

    /**
     * Loads "<postId>.jpg" from the same folder getPostImagePath uses; returns null when the file
     * is absent or cannot be read, and the stream is closed in every case.
     */
    public Bitmap getPostImage(String postId) {

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File (sdCard.getAbsolutePath() + "/.Tordevik/Journal");
        if(!dir.exists())
            dir.mkdirs();

        File file = new File(dir, postId+".jpg");
        if (file.exists()) {

            FileInputStream streamIn = null;
            try {
                streamIn = new FileInputStream(file);
                // decodeStream itself returns null for data it cannot decode, which the caller
                // treats like a missing file.
                Bitmap bitmap = BitmapFactory.decodeStream(streamIn); //This gets the image

                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (streamIn != null) {
                    try {
                        streamIn.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Handles the answer to createComment: the server returns a "comments" array whose first entry
     * is the new comment, which is added as a row like those built by CommentRequestAsyncTask.
     * Afterwards the list scrolls to the bottom, the input is cleared and the keyboard hidden; any
     * JSON error skips all of this and leaves the typed text in place.
     */
    private AsyncTaskCompleteListener mPostCommentListner = new AsyncTaskCompleteListener()
    {
        @Override
        public void onTaskCompleted(int requestCode, List result) {

            ServiceResponse response = (ServiceResponse) result.get(0);
            JSONObject object = (JSONObject) response.get_extras();
             if(debug) Log.v(TAG,  "PostCommentCompleteListener");

            try
            {
                JSONArray jsonArray = object.getJSONArray("comments");
                object = jsonArray.getJSONObject(0);

                String userName = object.getString("user_name");
                int comment_id = object.getInt("id");
                String comment = object.getString("comment");
                String time = getFormattedCommentTime(object.getString("date"));
                int user_id = object.getInt("user_id");
                boolean userHasLiked = object.getBoolean("user_has_liked");

                RelativeLayout commentView = (RelativeLayout) LayoutInflater.from(PostViewPushActivity.this)
                                                                                    .inflate(R.layout.post_comment, commentsHolder, false);

                ImageView commentLike = (ImageView) commentView.findViewById(R.id.comment_like);
                TextView commentTime = (TextView) commentView.findViewById(R.id.comment_time);
                TextView userNameTV = (TextView) commentView.findViewById(R.id.user_name);
                TextView commentText = (TextView) commentView.findViewById(R.id.comment_text);
                userNameTV.setTypeface(Utils.getTypeFace(PostViewPushActivity.this, Utils.Fonts.brandon_med));
                commentText.setTypeface(Utils.getTypeFace(PostViewPushActivity.this, Utils.Fonts.brandon_reg));
                commentTime.setTypeface(Utils.getTypeFace(PostViewPushActivity.this, Utils.Fonts.brandon_reg));

                // Tags read later by onClick: comment id here, liked flag below.
                commentLike.setTag(R.id.comment_icon, comment_id);
                commentLike.setOnClickListener(PostViewPushActivity.this);
                commentTime.setText(time);
                userNameTV.setText(userName);
                commentText.setText(comment);

                if (userHasLiked) {
                    commentLike.setImageResource(R.drawable.like_selected_2x);
                    commentLike.setTag(R.id.comment_like, true);
                }
                else {
                    commentLike.setImageResource(R.drawable.like_deselected_2x);
                    commentLike.setTag(R.id.comment_like, false);
                }

                ImageView profile = (ImageView) commentView.findViewById(R.id.user_icon);
                // The author's picture is reused when already downloaded, queued on the pending
                // task when a download is running, or fetched by a new task stored in map.
                if (map.containsKey(user_id)) {
                    if (map.get(user_id).profileBitmap != null) {
                        profile.setImageBitmap( map.get(user_id).profileBitmap);
                    }
                    else {
                        map.get(user_id).viewsList.add(profile);
                    }
                }
                else {
                    String url = Constants.BASE_API_URL + "picture/user/" + user_id;
                    ProfilePicture profilePictureAsync = new ProfilePicture();
                    profilePictureAsync.viewsList.add(profile);
                    profilePictureAsync.execute(url);
                    map.put(user_id, profilePictureAsync);
                }

                commentsHolder.addView(commentView);
                // Scrolls so the new comment, appended at the end, is visible.
                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);

                mCommentET.setText("");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mCommentET.getWindowToken(), 0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse error)
        {
            System.out.println(error);
        }
    };

    /**
     * Handles the hide request started from the options dialog; once a response with an "actions"
     * object arrives the screen is left through onBackPressed, whatever the "hidden" value is.
     */
    private AsyncTaskCompleteListener mHidePostListener = new AsyncTaskCompleteListener()
    {
        @Override
        public void onTaskCompleted(int requestCode, List result) {
            switch (requestCode)
            {
                case 43:
                    ServiceResponse response = (ServiceResponse) result.get(0);
                    JSONObject object = (JSONObject) response.get_extras();

                    try
                    {
                        JSONObject action =  object.getJSONObject("actions");
                        if (action.getInt("hidden") == 1) {}
                        onBackPressed();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse error)
        {
            // Any error answer from the hide call only shows a toast; the screen stays open.
            Toast.makeText(getApplicationContext(), "Sorry, Unable to Delete the Post.", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Sends the like (POST) or unlike (DELETE) for the post. params[0] is the URL and params[1]
     * the method name; the result is "SUCCESS" when the server confirms, otherwise the method
     * name, which onPostExecute reads as failure.
     */
    class LikePostAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            HttpRequestBase request;
            if (params[1].equals("DELETE")) {
                request = new HttpDelete(params[0]);
            } else {
                request = new HttpPost(params[0]);
            }

            request.setHeader("Authorization", "Bearer " + mAccessToken);

            HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            entity.getContent(), "UTF-8"));

                    // Only the first line of the body is read, so the JSON answer is expected on a
                    // single line.
                    String json = reader.readLine();
                    System.out.print(json);
                    JSONObject jsonObject = null;

                    jsonObject = new JSONObject(json);
                    JSONObject object = jsonObject.getJSONObject("journal_post");

                    if (object.getString("status").equalsIgnoreCase("success")) {
                        // Overwrites the method name in the argument array so the value returned
                        // below tells success from failure.
                        params[1] = "SUCCESS";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return params[1];
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);

            // A failed DELETE means the like still exists: the flag is flipped back and the
            // selected heart restored; a failed POST restores the unselected heart.
            if (str.equals("DELETE")) {
                hasUserLiked = hasUserLiked ? false : true;
                mHeart.setImageResource(R.drawable.like_selected_3x);
                Toast.makeText(PostViewPushActivity.this, "Error occured on Server", Toast.LENGTH_SHORT).show();
            }
            else if (str.equals("POST")) {
                hasUserLiked = hasUserLiked ? false : true;
                mHeart.setImageResource(R.drawable.like_deselected_3x);
                Toast.makeText(PostViewPushActivity.this, "Error occured on Server", Toast.LENGTH_SHORT).show();
            }
            else if (str.equals("POST")) {

            }
        }
    }

    /**
     * Same request pattern as LikePostAsyncTask but for a single comment, reading
     * "journal_comment" from the answer; likeView must be set before execute because onPostExecute
     * uses it to undo the icon and tag.
     */
    class LikeCommentAsyncTask extends AsyncTask<String, Void, String> {

        ImageView likeView;

        @Override
        protected String doInBackground(String... params) {

            HttpRequestBase request;
            if (params[1].equals("DELETE")) request = new HttpDelete(params[0]);
            else request = new HttpPost(params[0]);

            request.setHeader("Authorization", "Bearer " + mAccessToken);
            org.apache.http.client.HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                    String json = reader.readLine();
                    System.out.print(json);
                    JSONObject jsonObject = null;
                    jsonObject = new JSONObject(json);
                    JSONObject object = jsonObject.getJSONObject("journal_comment");

                    if (object.getString("status").equalsIgnoreCase("success")) {
                        params[1] = "SUCCESS";
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return params[1];
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);

            // On failure the icon and its R.id.comment_like tag go back to the state before the
            // tap, keeping the tag consistent for the next click.
            if (str.equals("DELETE")) {
                likeView.setImageResource(R.drawable.like_selected_2x);
                likeView.setTag(R.id.comment_like, true);
                Toast.makeText(PostViewPushActivity.this, "Error occured on Server", Toast.LENGTH_SHORT).show();
            }
            else if (str.equals("POST")) {
                likeView.setImageResource(R.drawable.like_deselected_2x);
                likeView.setTag(R.id.comment_like, false);
                Toast.makeText(PostViewPushActivity.this, "Error occured on Server", Toast.LENGTH_SHORT).show();
            }
            else if (str.equals("SUCCESS")) {

            }
        }
    }

    /**
     * Fetches the post's comments as raw JSON in the background and builds one row per comment on
     * the UI thread; it also starts the post-image download when one is still needed.
     */
    class CommentRequestAsyncTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(debug) Log.v(TAG, ":CommentRequestAsyncTask onPreExecute()");
        }

        @Override
        protected String doInBackground(String... params) {

            if(debug) Log.v(TAG, ":CommentRequestAsyncTask doInBackground() start");
            HttpGet request = new HttpGet(params[0]);
            request.setHeader("Authorization", "Bearer " + mAccessToken);
            HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                BufferedReader reader = null;
                String json = null;

                if (entity != null) {
					reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
					json = reader.readLine();
					System.out.println(json);
                }
                else {
                    if(debug) Log.v(TAG, ":CommentRequestAsyncTask doInBackground() end");
                    // A response without a body returns null, as do network errors; onPostExecute
                    // then fails to parse and shows no comments.
                    return null;
                }
                return json;
            } catch (Exception e) {
                return null;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);

            if(debug) Log.v(TAG, ":CommentRequestAsyncTask onPostExecute() start");
            // The image download starts only after comments arrive and only when onCreate found no
            // local copy.
            if (hasPicture && postBitmap == null) {
                String url = Constants.BASE_API_URL + "picture/journal_posts/" + postId;
                RequestTask task = new RequestTask();
                // The URL is passed twice; RequestTask reads only the first argument.
                task.execute(url, url);
            }

            try {
                // Parsing a null or non-JSON body throws, so every row is skipped and the comment
                // area stays empty.
                JSONObject object = new JSONObject(json);
                JSONArray jsonArray = object.getJSONArray("comments");

                for (int i = 0; i < jsonArray.length(); i++) {

                    String userName = jsonArray.getJSONObject(i).getString("user_name");
                    int comment_id = jsonArray.getJSONObject(i).getInt("id");
                    String comment = jsonArray.getJSONObject(i).getString("comment");
                    int user_id = jsonArray.getJSONObject(i).getInt("user_id");
                    String date = jsonArray.getJSONObject(i).getString("date");
                    String commentTimeTxt = getFormattedCommentTime(date);
                    boolean userHasLiked = jsonArray.getJSONObject(i).getBoolean("user_has_liked");

                    // Inflated with the holder as parent for layout parameters but not attached;
                    // addView at the end of each iteration attaches it.
                    final RelativeLayout commentView = (RelativeLayout) LayoutInflater.from(PostViewPushActivity.this)
                            .inflate(R.layout.post_comment, commentsHolder, false);

                    ImageView commentLike = (ImageView) commentView.findViewById(R.id.comment_like);
                    TextView commentTime = (TextView) commentView.findViewById(R.id.comment_time);

                    commentLike.setTag(R.id.comment_icon, comment_id);
                    commentLike.setOnClickListener(PostViewPushActivity.this);

                    ((TextView) commentView.findViewById(R.id.user_name)).setText(userName);
                    ((TextView) commentView.findViewById(R.id.user_name)).setTypeface(Utils.getTypeFace(PostViewPushActivity.this, Utils.Fonts.brandon_med));
                    ((TextView) commentView.findViewById(R.id.comment_text)).setText(comment);
                    ((TextView) commentView.findViewById(R.id.comment_text)).setTypeface(Utils.getTypeFace(PostViewPushActivity.this, Utils.Fonts.brandon_reg));
                    commentTime.setTypeface(Utils.getTypeFace(PostViewPushActivity.this, Utils.Fonts.brandon_reg));
                    commentTime.setText(commentTimeTxt);

                    if (userHasLiked) {
                        commentLike.setImageResource(R.drawable.like_selected_2x);
                        commentLike.setTag(R.id.comment_like, true);
                    }
                    else {
                        commentLike.setImageResource(R.drawable.like_deselected_2x);
                        commentLike.setTag(R.id.comment_like, false);
                    }

                    ImageView profile = (ImageView) commentView.findViewById(R.id.user_icon);
                    // Rows by the same user share one ProfilePicture task: a finished task's
                    // bitmap is used at once, a running one gets this view added to its list, and
                    // a first occurrence starts a new download.
                    if (map.containsKey(user_id)) {
                        if (map.get(user_id).profileBitmap != null) {
                            profile.setImageBitmap(map.get(user_id).profileBitmap);
                            System.out.println("set Image for " + i + " " + user_id);
                        }
                        else {
                            map.get(user_id).viewsList.add(profile);
                            System.out.println("added to the list " + i + " " + user_id);
                        }
                    }
                    else {
                        String url = Constants.BASE_API_URL + "picture/user/" + user_id;
                        ProfilePicture profilePictureAsync = new ProfilePicture();
                        profilePictureAsync.viewsList.add(profile);
                        profilePictureAsync.execute(url);
                        map.put(user_id, profilePictureAsync);
                        System.out.println("first time added to list " + i + " " + user_id);
                    }

                    commentsHolder.addView(commentView);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if(debug) Log.v(TAG, ":CommentRequestAsyncTask onPostExecute() end");
        }
    }

    /**
     * Reads who liked the post to fill the like line and to learn whether the current user is
     * among them.
     */
    class LikeRequestAsyncTask extends AsyncTask<String, String, String> {

        /**
         * Stays null when the request or parsing fails, so onPostExecute keeps the existing like
         * state.
         */
        private Boolean serverLiked;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(debug) Log.v(TAG, ":LikeRequest onPreExecute()");
        }

        @Override
        protected String doInBackground(String... params) {
            if(debug) Log.v(TAG, ":LikeRequest doInBackground() start");
            HttpRequestBase request = new HttpGet(params[0]);
            request.setHeader("Authorization", "Bearer " + mAccessToken);
            HttpClient httpClient = new DefaultHttpClient();


            try {
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                BufferedReader reader = null;
                String json = null;

                if (entity != null) {
                    reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"));
                    json = reader.readLine();
                    System.out.println(json);

                    JSONObject jsonObject = new JSONObject(json);
                    JSONArray jsonArray = jsonObject.getJSONArray("journal_likes");
                    boolean liked = false;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Appends to the shared field, so the names add up on each run; the text
                        // is set on the UI thread in onPostExecute.
                        likeStr += " " + jsonArray.getJSONObject(i).getString("user_name");
                        // The current user counts as liking when any entry carries the id passed
                        // in the Intent; with the default -1 this normally never matches.
                        if (currentUserId == jsonArray.getJSONObject(i).getInt("user_id")) {
                            liked = true;
                        }
                    }
                    serverLiked = liked;
                }
                if(debug) Log.v(TAG, ":LikeRequest doInBackground() end");

            }
            catch (Exception e) {}
            finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            if(debug) Log.v(TAG, ":LikeRequest onPostExecute()");
            mLikeString.setText(likeStr);
            // The server state is applied only if the user has not tapped the heart meanwhile, so
            // an earlier tap is not undone by this answer.
            if (serverLiked != null && !likeToggled) hasUserLiked = serverLiked;
            if (hasUserLiked)
                mHeart.setImageResource(R.drawable.like_selected_3x);
            else
                mHeart.setImageResource(R.drawable.like_deselected_3x);
        }
    }

    /**
     * Downloads the author's picture as base64 data under image.data, turns it into a round bitmap
     * and uses it as the background of the author icon layout.
     */
    class UserPicture extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
             if(debug) Log.v(TAG, ":UserPicture onPreExecute()");
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            if(debug) Log.v(TAG, ":UserPicture doInBackground() start");
			HttpRequestBase request = new HttpGet(params[0]);
            request.setHeader("Authorization", "Bearer " + mAccessToken);
            HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                BufferedReader reader = null;
                JSONObject jsonObject = null;
                String json = null;

                reader = new BufferedReader(
                        new InputStreamReader(
                                entity.getContent(), "UTF-8"));
                json = reader.readLine();
                jsonObject = new JSONObject(json);
                jsonObject = jsonObject.getJSONObject("image");
                String string = jsonObject.getString("data");

                // When the data cannot be decoded the URL and token are printed, and
                // getCircleBitmap then throws on the null bitmap, which ends in the catch and a
                // null result.
                Bitmap bmp = BitmapHelper.stringToBitMap(string);
                if (bmp == null) {
                    System.out.println(params[0] + " -- " + mAccessToken);
                }

                bmp = getCircleBitmap(bmp);
                if(debug) Log.v(TAG, ":UserPicture doInBackground() end");
                return bmp;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);

            if(debug) Log.v(TAG, ":UserPicture onPostExecute() start");
            Drawable dr = new BitmapDrawable(bmp);
            mUserIconLayout.setBackground(dr);
        }
    }

    /**
     * Downloads one commenter's picture and keeps it in profileBitmap so rows created later can
     * reuse it through map; views registered in viewsList before completion receive it in
     * onPostExecute.
     */
    class ProfilePicture extends AsyncTask<String, Void, Bitmap> {

        public Bitmap  profileBitmap;
        /**
         * Filled on the UI thread by the comment-row builders before and while the download runs,
         * and read in onPostExecute.
         */
        public ArrayList<ImageView>viewsList = new ArrayList<ImageView>();

        @Override
        protected Bitmap doInBackground(String... params) {

            HttpRequestBase request = new HttpGet(params[0]);
            request.setHeader("Authorization", "Bearer " + mAccessToken);

            HttpClient httpClient = new DefaultHttpClient();

            try {
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();
                BufferedReader reader = null;
                JSONObject jsonObject = null;
                String json = null;

                reader = new BufferedReader(
                        new InputStreamReader(
                                entity.getContent(), "UTF-8"));
                json = reader.readLine();

                System.out.println(json);
                jsonObject = new JSONObject(json);
                jsonObject = jsonObject.getJSONObject("image");

                String string = jsonObject.getString("data");
                Bitmap bmp = BitmapHelper.stringToBitMap(string);
                if (bmp == null) System.out.println(params[0]);

                // Stored in the field as well as returned, so map lookups find the bitmap for
                // later rows.
                profileBitmap = getCircleBitmap(bmp);
                return profileBitmap;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);

            // Every waiting view gets the same bitmap; when the download failed profileBitmap is
            // null and the views are cleared to no image.
            for (int i = 0; i < viewsList.size(); i++) {
                System.out.println("set from list " + i + " ");
                viewsList.get(i).setImageBitmap(profileBitmap);
            }
        }
    }

    /**
     * Obtains the post image, first from the ImageDownloaderJournal cache, otherwise by
     * downloading the raw image bytes and writing the decoded bitmap back through the same
     * downloader, then shows it scaled to the view width.
     */
    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(debug) Log.v(TAG, "RequestTask(PostImage) onPreExecute(): ");
        }

        @Override
        protected String doInBackground(String... uri)
        {
            if(debug) Log.v(TAG, "RequestTask(PostImage) doInBackground(): start");
            ImageDownloaderJournal journalDownloader = ImageDownloaderJournal.getInstance();
            Bitmap bmp = journalDownloader.getImageforPost(""+postId);
            // A cached bitmap ends the task without any network request.
            if (bmp != null) {
            	postBitmap = bmp;
                return null;
            }

            HttpRequestBase request = new HttpGet(uri[0]);
            request.setHeader("Authorization", "Bearer " + mAccessToken);

            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(request);
                HttpEntity entity = response.getEntity();

                if (entity != null)
                {
                    //Read bytes from api and write to disk
                    InputStream instream = entity.getContent();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    try {
                        // The whole body is buffered in memory in 1 KB reads before decoding,
                        // since BitmapFactory.decodeByteArray needs the complete data.
                        while ((len = instream.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    byte[] b = baos.toByteArray();
                    postBitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

                    // The freshly decoded bitmap is handed to the downloader for storage under the
                    // post id, so later views can find it in its cache.
                    journalDownloader.writeBitmapforPost("" + postId, postBitmap);
                }
                if(debug) Log.v(TAG, "RequestTask(PostImage) doInBackground(): end");
            } catch (Exception e) {}
            finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(debug) Log.v(TAG, "RequestTask(PostImage) onPostExecute():");
            // Nothing is shown when neither the cache nor the download yielded a bitmap; the
            // scaling uses the view width measured by now.
            if (postBitmap != null) {
                postBitmap = getScalledBitmap(postBitmap, mPostImage.getMeasuredWidth());
                mPostImage.setImageBitmap(postBitmap);
            }
        }
    }

}
