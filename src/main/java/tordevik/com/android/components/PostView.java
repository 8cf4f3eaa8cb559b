/*
 * Renders one journal post card. setData reads the "post" object from a JSONObject, fills in the
 * note, the comment count and the activity icon, and picks one of two looks based on origin.
 * Images not already held by the ImageDownloader singletons are fetched by two AsyncTask classes
 * that send the stored bearer token and write their results back to those singletons. A result is
 * applied on the UI thread only if the view's index still matches the index captured when the task
 * started. onViewRemoved cancels pending tasks and recycles the bitmaps this view holds.
 */
package tordevik.com.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tordevik.com.android.ImageCache.ImageDownloaderJournal;
import tordevik.com.android.ImageCache.ImageDownloaderJournalCards;
import tordevik.com.android.ImageCache.ImageDownloaderUserCircle;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.BitmapHelper;
import tordevik.com.android.common.Constants;
import tordevik.com.android.utils.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class PostView  extends LinearLayout {

    public static final String PLAY = "PLAY";
    public static final String FOOD = "FOOD";
    public static final String HEALTH = "HEALTH";
    public static final String GROOMING = "GROOMING";
    public static final String GENERAL = "GENERAL";
    private static final String TAG = PostView.class.getSimpleName();
    public static final String NONE = "None";
    private Context context;
    private View mPostView;
    private int postId, origin, userId, commentCount, likesCount;
    private boolean hasPicture, isUserLiked;
    /**
     * mAccessToken is read once in the constructor and sent by both download tasks, so a token
     * stored later is not seen by this view.
     */
    private String activity, note, date, userName, activityImage, mAccessToken;
    private RequestTask task;
    private ProfilePicture picRequest;
    private Bitmap postBitmap;
    private Bitmap profileBitmap;
    /**
     * width and height are the target size for cropBitmap, and a zero in either leaves downloads
     * uncropped. index is the list position this view is currently bound to, and both tasks
     * compare against it before touching the UI.
     */
    private int width, height, index;
    private ImageView activityIV, userIconIV;
    private String lastUpdated;
    private TextView noteTV, commentTV;
    private String jsonArray;
    private String postSlug, userSlug;
    /**
     * Drives the red dot drawn in dispatchDraw. unReadPaint is created the first time that dot is
     * drawn.
     */
    private boolean unRead;
    private Paint unReadPaint;

    /**
     * Inflates post_view into this layout and finds the child views. Content appears only after
     * setData is called.
     */
    public PostView(Context c, JSONObject postJson, int index, String jsonArray, int width, int height) {
        super(c);
        context = c;
        mAccessToken = AppSharedPreferences.getAccessToken(context);
        this.index = index;
        this.jsonArray = jsonArray;
        this.width = width;
        this.height = height;
        // With this as root, inflate attaches the layout and returns this view, so mPostView and
        // this are the same view.
        mPostView = LayoutInflater.from(context).inflate(R.layout.post_view, this);

        noteTV = (TextView) mPostView.findViewById(R.id.note_tv);
        activityIV = (ImageView) mPostView.findViewById(R.id.activity_icon);
        commentTV = (TextView) mPostView.findViewById(R.id.comment_icon);
        userIconIV = (ImageView) mPostView.findViewById(R.id.user_icon);
    }


    /**
     * Binds one post. A missing required key or a wrong type throws inside the try, and the catch
     * logs the whole JSON. Fields assigned before the failing key keep their new values, while
     * later ones keep whatever the previous bind left.
     */
    public void setData(JSONObject postJson, int index) {
        this.index = index;
        noteTV = (TextView) mPostView.findViewById(R.id.note_tv);
        activityIV = (ImageView) mPostView.findViewById(R.id.activity_icon);
        commentTV = (TextView) mPostView.findViewById(R.id.comment_icon);
        userIconIV = (ImageView) mPostView.findViewById(R.id.user_icon);
        try {
            JSONObject json = postJson.getJSONObject("post");
            note = json.getString("note");
            noteTV.setText(note);
            commentCount = json.getInt("comment_count");
            commentTV.setText(commentCount + "");
            origin = json.getInt("origin");
            postId = json.getInt("id");
            hasPicture = json.getBoolean("has_picture");
            activity = json.getString("activity");
            date = json.getString("date");
            isUserLiked = json.getBoolean("user_has_liked");
            // Absent slug keys become null, and an absent unread key counts as read.
            postSlug = json.has("slug") ? json.getString("slug") : null;
            userSlug = json.has("user_slug") ? json.getString("user_slug") : null;
            setUnRead(json.has("unread") && json.getBoolean("unread"));
            // origin is assigned above, which setActivityImage needs for its origin 1 override.
            setActivityImage(activity);
            noteTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_reg));

            // Any origin other than 1 shows the author icon, the comment count, a shadowed
            // left-aligned note and round_rect_white. Origin 1 hides the icon and count and uses a
            // centered white note on round_rect.
            if(origin != 1) {

                userName = json.getString("user_name");
                userId = 0;
                // A JSON null prints as "null", so userId stays 0 instead of getInt throwing, and
                // the picture is then requested for user 0.
                if(json.has("user_id") && !json.get("user_id").toString().equals("null")) {
                    userId = json.getInt("user_id");
                }
                String url = Constants.BASE_API_URL + "picture/user/" + userId;


                ImageDownloaderUserCircle userImage = ImageDownloaderUserCircle.getInstance();

                // A held image is only reshaped into a circle. On a miss, ProfilePicture fetches
                // it and sets the icon when it finishes.
                profileBitmap = userImage.getUserImage(String.valueOf(userId));
                if (profileBitmap == null) {

                    picRequest = new ProfilePicture();
                    picRequest.execute(url, String.valueOf(userId));
                } else {
                    profileBitmap = getCircleBitmap(profileBitmap);
                    userIconIV.setImageBitmap(profileBitmap);
                }
                userIconIV.setVisibility(VISIBLE);
                commentTV.setVisibility(VISIBLE);
                noteTV.setTextColor(Color.parseColor("#CFCFCF"));
                noteTV.setGravity(Gravity.LEFT | Gravity.TOP);
                noteTV.setShadowLayer(1, 1, 1, Color.BLACK);
                setBackgroundResource(R.drawable.round_rect_white);

            } else {
                userIconIV.setVisibility(INVISIBLE);
                setBackgroundResource(R.drawable.round_rect);
                commentTV.setVisibility(INVISIBLE);
                noteTV.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                noteTV.setTextColor(Color.WHITE);
                noteTV.setShadowLayer(0, 0, 0, Color.WHITE);
            }

            // A held card image for this post id becomes the background at once. Otherwise
            // RequestTask downloads it and applies it later if index is unchanged.
            if (hasPicture) {
                ImageDownloaderJournalCards journalDownloader = ImageDownloaderJournalCards.getInstance();
                postBitmap = journalDownloader.getImageforPost(String.valueOf(postId));
                if (postBitmap != null) {
                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), postBitmap);
                    mPostView.setBackground(dr);
                } else {
                    String url = Constants.BASE_API_URL + "picture/journal_posts/" + postId;
                    task = new RequestTask(String.valueOf(postId), index);
                    // doInBackground reads only the first argument.
                    task.execute(url, url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, postJson.toString());
        }
    }

    /**
     * Maps the activity name to a drawable. A name matching none of the constants leaves the
     * previous image in place, and origin 1 ends with the bone image whatever the name.
     */
    public void setActivityImage(String str) {
        this.activityImage = str;

        if(str.equals(PLAY)) {
            activityIV.setImageResource(R.drawable.post_ball_color3x);
        } else if (str.equals(FOOD)) {
            activityIV.setImageResource(R.drawable.post_bowl_color3x);
        } else if (str.equals(HEALTH)) {
            activityIV.setImageResource(R.drawable.post_heart_color3x);
        } else if (str.equals(GROOMING)) {
            activityIV.setImageResource(R.drawable.post_drop_color3x);
        } else if (str.equals(GENERAL)) {
            activityIV.setImageResource(R.drawable.post_paw_color3x);
        } else if (str.equals(NONE)) {
            activityIV.setImageResource(R.drawable.post_paw_color3x);
        }
        if (origin == 1) {
            activityIV.setImageResource(R.drawable.post_bone_color3x);
        }
    }

    public String getActivityImage() {
        return activityImage;
    }

    /**
     * Cancels unfinished downloads with interruption, then recycles and nulls both held bitmaps,
     * so getProfileBitmap returns null afterwards.
     */
    public void onViewRemoved() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        if(postBitmap != null) {
            postBitmap.recycle();
            postBitmap = null;
        }
        if (picRequest != null && picRequest.getStatus() != AsyncTask.Status.FINISHED) {
            picRequest.cancel(true);
        }
        if(profileBitmap!= null) {
            profileBitmap.recycle();
            profileBitmap = null;
        }
    }

    /**
     * Downloads the full picture for post journal_post. position is the index at creation time,
     * checked against index when the result arrives.
     */
    class RequestTask extends AsyncTask<String, String, Bitmap> {

        private String journal_post;
        private int position;

        public RequestTask(String journal_post, int position) {
            this.journal_post = journal_post;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... uri) {
            ImageDownloaderJournalCards journalDownloader = ImageDownloaderJournalCards.getInstance();
            HttpRequestBase request = new HttpGet(uri[0]);
            request.setHeader("Authorization", "Bearer " + mAccessToken);
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(request);

                HttpEntity entity = response.getEntity();
                if(entity != null) {
                    InputStream instream = entity.getContent();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    try {
                        int len;
                        while ((len = instream.read(buffer)) != -1) {
                            baos.write(buffer, 0, len);
                        }
                        baos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                    byte[] b = baos.toByteArray();
                    Bitmap bmp = BitmapFactory.decodeByteArray(b , 0, b.length);

                    ImageDownloaderJournal.getInstance().writeBitmapforPost(journal_post, bmp);
                    Bitmap bitmap = cropBitmap(bmp);
                    journalDownloader.writeBitmapforPost(journal_post, bitmap);

                    return bitmap;
                }
            } catch (Exception e) {
                return null;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            // Runs on the UI thread. If setData or setIndex has moved this view to another index
            // in the meantime, the bitmap belongs to a different post and is not shown.
            if(bmp != null && position == index) {
                RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(),bmp);
                mPostView.setBackground(dr);
            }
        }
    }

    /**
     * Center-crops to width x height, cutting only the dimensions that exceed the target, then
     * rounds the corners with an 8 dp radius. With a 400x300 target, an 800x600 image is cut from
     * (200,150) to 400x300, and a 300x600 image is cut only in height, from y=150, giving 300x300.
     */
    private Bitmap cropBitmap(Bitmap postBitmap) {

        if (width != 0 && height != 0) {
            // An image smaller than the target in both dimensions, or a zero target, is returned
            // as is, without rounded corners.
            if (postBitmap.getWidth() >= width || postBitmap.getHeight() >= height ) {
                if (postBitmap.getWidth() < width) {
                    Bitmap crp = Bitmap.createBitmap(postBitmap, 0, (postBitmap.getHeight()-height) / 2, postBitmap.getWidth() ,height);
                    postBitmap = BitmapHelper.getRoundedCornerBitmap(crp, (int) Utils.convertDpToPixel(8, context));
                } else if (postBitmap.getHeight() < height) {
                    Bitmap crp = Bitmap.createBitmap(postBitmap, (postBitmap.getWidth()-width) / 2, 0, width ,postBitmap.getHeight());
                    postBitmap = BitmapHelper.getRoundedCornerBitmap(crp, (int) Utils.convertDpToPixel(8, context));
                } else {
                    Bitmap crp = Bitmap.createBitmap(postBitmap, (postBitmap.getWidth()-width) / 2, (postBitmap.getHeight()-height) / 2, width ,height);
                    postBitmap = BitmapHelper.getRoundedCornerBitmap(crp, (int) Utils.convertDpToPixel(8, context));
                }
            }
        }
        return postBitmap;
    }

    /**
     * Copies the largest centered square of the image into a circle and adds a ring. For a 200x100
     * image, radius is 100 and the offsets are w=50 and h=0, so the source rect (50,0)-(150,100)
     * fills the 100x100 output.
     */
    public Bitmap getCircleBitmap(Bitmap bitmapimg) {
        Bitmap output;

        int w = bitmapimg.getWidth();
        int h = bitmapimg.getHeight();

        // Holds the side of the square output, which is also the circle's diameter.
        int radius = Math.min(w, h);
        output = Bitmap.createBitmap(radius, radius, Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        p.setAntiAlias(true);

        Canvas c = new Canvas(output);
        c.drawARGB(0, 0, 0, 0);
        p.setColor(0xFF2D5754);
        // This filled circle is a mask: with SRC_IN, the bitmap drawn next keeps only the pixels
        // where the circle has alpha.
        c.drawCircle((radius / 2), (radius / 2), radius / 2, p);

        w= (w - radius) / 2;
        h= (h - radius) / 2;

        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect r = new Rect(w,h, w + radius, h + radius);
        Rect r1 = new Rect(0, 0, radius, radius);

        c.drawBitmap(bitmapimg, r, r1, p);
        // Clearing the xfermode lets the ring draw normally, in the paint color set above.
        p.setXfermode(null);

        // A 5 px stroke centered on a circle inset by 2.5 px keeps the whole ring inside the
        // bitmap's edge.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(5);
        // Draw the border ring
        c.drawCircle(radius / 2, radius / 2, (radius / 2) - 2.5f, p);

        return output;
    }

    public String getPostSlug() {
        return postSlug;
    }

    public String getUserSlug() {
        return userSlug;
    }

    /**
     * Shows or hides the red dot of a post not opened yet.
     */
    public void setUnRead(boolean unRead) {
        this.unRead = unRead;
        // invalidate makes dispatchDraw run again, so the dot appears or disappears.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the dot sits on top. r is 5 dp and the center is 2r from the
        // top and right edges; for example, r=10 px on a 300 px wide view puts it at (280,20).
        super.dispatchDraw(canvas);
        if (unRead) {
            if (unReadPaint == null) {
                unReadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                unReadPaint.setColor(Color.RED);
            }
            float r = Utils.convertDpToPixel(5, context);
            canvas.drawCircle(getWidth() - 2 * r, 2 * r, r, unReadPaint);
        }
    }

    public int getPostId() {
        return postId;
    }

    public int getOrigin() {
        return origin;
    }

    public boolean isHasPicture() {
        return hasPicture;
    }

    public boolean isUserLiked() {
        return isUserLiked;
    }

    public int getUserId() {
        return userId;
    }

    public String getActivity() {
        return activity;
    }

    public String getNote() {
        return note;
    }

    public String getDate() {
        return date;
    }

    public String getUserName() {
        return userName;
    }

    public Bitmap getProfileBitmap() {
        return profileBitmap;
    }

    public String getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(String jsonArray) {
        this.jsonArray = jsonArray;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Changing index makes any pending download started for the old index drop its result.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Fetches the author's picture. position is captured from index when setData creates the task.
     */
    class ProfilePicture extends AsyncTask<String,Void,Bitmap> {

        private final int position = index;

        @Override
        protected Bitmap doInBackground(String... uri) {

            HttpRequestBase request = new HttpGet(uri[0]);
            request.setHeader("Authorization", "Bearer " + mAccessToken);
            HttpClient httpClient = new DefaultHttpClient();
            Bitmap bitmap = null;
            try {
                HttpResponse response = httpClient.execute(request);

                HttpEntity entity = response.getEntity();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entity.getContent(), "UTF-8"));
                String readJson = reader.readLine();
                JSONObject json = new JSONObject(readJson);

                String data = json.getJSONObject("image").getString("data");
                bitmap = BitmapHelper.stringToBitMap(data);
                if(bitmap == null) {
                    System.out.println(uri[0]);
                }

                ImageDownloaderUserCircle.getInstance().writeUserImage(bitmap, uri[1]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            // The same stale-index guard as RequestTask. A null result clears the icon; otherwise
            // the bitmap is made circular first.
            if (position != index) {
                return;
            }
            profileBitmap = bmp != null ? getCircleBitmap(bmp) : null;
            userIconIV.setImageBitmap(profileBitmap);
        }
    }
}
