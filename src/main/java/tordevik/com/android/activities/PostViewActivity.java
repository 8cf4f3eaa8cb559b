/*
 * Displays one journal post or reward full-screen and lets the user like it, comment on it, share
 * it, hide it or delete it. onCreate reads the post's fields from intent extras. For a normal post
 * it also reads the author and dog ids from the static postJsonArray, then starts background tasks
 * for likes, comments and the author picture. The comment task in turn starts the post-image
 * download when no copy was found on external storage. Likes on the post and on comments change
 * the UI at once and are rolled back when the server does not report success. Profile pictures are
 * shared across comment rows through a per-user task map. A horizontal swipe replaces this
 * activity with a new instance showing the neighbouring entry of the JSON list passed in the
 * intent.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import tordevik.com.android.ImageCache.ImageDownloaderJournal;
import tordevik.com.android.R;
import tordevik.com.android.adapters.ShareAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.BitmapHelper;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.CacheFileUtils;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is the click listener for the close, heart, options and send views and for every
 * comment's like icon. It is also the touch listener of the scroll view, which is where swipes are
 * detected.
 */
public class PostViewActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	private static final String TAG = PostViewActivity.class.getSimpleName();

	/**
	 * Gates only the two verbose log lines in onCreate; the inner tasks log unconditionally.
	 */
	private static final boolean debug = true;
	/**
	 * Read from the "postOrigin" extra with default 0. Zero selects the normal post layout with an
	 * author header; any other value selects the reward layout with the bone image.
	 */
	private int origin;
	private LinearLayout commentsHolder;
	private String mAccessToken;
	private ProgressDialog mProgressDialog;
	private String userName;
	private String date;
	private String note;
	private String activity;
	/**
	 * Defaults to -1 when the extra is missing. It is concatenated into every like, comment and
	 * picture URL and into the cached image file name.
	 */
	private int postId;
	private boolean hasPicture;
	/**
	 * Written by the disk load in onCreate and by RequestTask, then replaced by its scaled copy
	 * once shown. The share builders read it, and shareSub uses it to choose between photo and
	 * link content.
	 */
	private Bitmap postBitmap;
	/**
	 * Defaults to -1. It is compared with the post author's id to allow deletion, and with each
	 * liker's id to detect the user's own like.
	 */
	private int currentUserId;
	private boolean hasUserLiked;
	/**
	 * Set on the first heart tap so that a like list arriving later from the server cannot
	 * overwrite the user's own choice.
	 */
	private boolean likeToggled;
	/**
	 * The four menu labels are matched by equals in showOptionsDlg, so the label text itself
	 * selects the action, not its position in the menu.
	 */
	private final String SHARE = "Share";
	private final String HIDE = "Hide from my journal";
	private final String CANCEL = "Cancel";
	private final String DELETE = "Delete for all";
	/**
	 * LikeRequestAsyncTask appends one space plus a name for each liker. With likers "A" and "B"
	 * the text becomes " A B"; with no likers it stays empty.
	 */
	private String likeStr = "";
	/**
	 * Maps a user id to the single ProfilePicture task that downloads that user's picture, so
	 * several comments by one user cause one request.
	 */
	private HashMap<Integer, ProfilePicture> map = new HashMap<Integer, ProfilePicture>();
	/**
	 * Built once in onCreate. It holds four entries when the post is deletable and three
	 * otherwise, DELETE being the one left out.
	 */
	private CharSequence[] menuItems;
	private boolean isDeleteable = false;
	/**
	 * The whole list of posts as a JSON string. It is passed unchanged to the next instance on a
	 * swipe, and index is this post's position in it.
	 */
	private String jsonArray;
	private int index;
	private CallbackManager callbackManager;
	/**
	 * Set after a comment has been posted so that going back reports RESULT_OK to the caller.
	 */
	private boolean shouldRefresh = false;

	private ImageView mClose;
	private ImageView mOptions;
	private ImageView mPostImage;
	private ImageView mHeart;
	private ImageView mPostButton;
	private TextView mLikeString;
	private TextView mRewardDate;
	private TextView mPostTextView;
	private TextView mRewardText;
	private TextView mUserName, mDate;
	private ImageView mActivityIcon;
	private RelativeLayout mUserIconLayout;
	private EditText mCommentET;
	private ScrollView mScrollView;
	/**
	 * Both limits are compared against touch coordinates in pixels. A gesture counts as a swipe
	 * only if it moves more than 300 horizontally while moving less than 300 vertically.
	 */
	private static final int MAX_VERTICAL_SWIPE_THRESHOLD = 300;
	private static final int MIN_SWIPE_THRESHOLD = 300;
	/**
	 * Touch position recorded on ACTION_DOWN and compared on ACTION_UP.
	 */
	private float mX, mY;
	/**
	 * Static, so it must be assigned by the caller before this activity starts with origin 0. If
	 * it is null or the index is out of range, the exception is caught: the post stays
	 * non-deletable and no author picture is loaded.
	 */
	public static JSONArray postJsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK is initialised before any ShareDialog can be created. The callback manager
		// receives results later through onActivityResult.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.activity_post);

		mAccessToken = AppSharedPreferences.getAccessToken(PostViewActivity.this);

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

		// Every extra has a default, but the strings (activity, date, note, jsonArray) come back
		// null when absent.
		Intent intent = getIntent();
		origin = intent.getIntExtra("postOrigin", 0);
		postId = intent.getIntExtra("postId", -1);
		hasPicture = intent.getBooleanExtra("hasImage", false);
		activity = intent.getStringExtra("activity");
		date = intent.getStringExtra("date");
		note = intent.getStringExtra("note");
		currentUserId = intent.getIntExtra("currentUserId", -1);
		jsonArray = intent.getStringExtra("jsonArray");
		index = intent.getIntExtra("index", 0);
		if (debug)
			Log.v(TAG, ":onCreate()");

		// A cached copy is decoded synchronously from external storage. Scaling is posted to the
		// view's queue because getMeasuredWidth returns 0 until the first layout pass. When no
		// file exists, postBitmap stays null and the comment task later fetches the image from the
		// server.
		if (hasPicture) {
			postBitmap = getPostImage(""+postId);
			if(postBitmap != null) {
				mPostImage.post(new Runnable() {

					@Override
					public void run() {
						postBitmap = getScalledBitmap(postBitmap, mPostImage.getMeasuredWidth());
						mPostImage.setImageBitmap(postBitmap);
						sharePostOnFB();
					}
				});

			}
		}

		// Normal post: the author's id comes from the static list, not from the extras. The post
		// can be deleted by its author or when CacheFileUtils.isDogOwner accepts the post's
		// dog_id.
		if (origin == 0) {
			if (debug)
				Log.v(TAG, "origin ==0");
			try {
				JSONObject postObject = postJsonArray.getJSONObject(index);
				JSONObject post = postObject.getJSONObject("post");

				int userId = post.getInt("user_id");
				int dog_id = post.getInt("dog_id");
				if (currentUserId == userId || CacheFileUtils.isDogOwner(dog_id)) {
					isDeleteable = true;
				}

				String url = Constants.BASE_API_URL + "picture/user/" + userId;
				UserPicture picRequest = new UserPicture();
				// The author picture is requested only for an id other than -1. The result becomes
				// the background of the header icon layout.
				if(userId != -1) {
					picRequest.execute(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			userName = intent.getStringExtra("userName");
			mUserName.setText(userName);
			// setActivity compares the activity string with equals, so that extra must be present
			// whenever origin is 0.
			setActivity();
			date = getFormatedDateAndTime(date);
			mDate.setText(date);
			mPostTextView.setText(note);
		} else {
			mPostImage.setImageResource(R.drawable.bone_big_3x);
			mRewardText.setVisibility(View.VISIBLE);
			mRewardDate.setVisibility(View.VISIBLE);
			date = getFormatedDateAndTime(date);
			mRewardDate.setText(date);
			mRewardText.setText(note);
			mPostTextView.setVisibility(View.GONE);
			mUserIconLayout.setVisibility(View.GONE);
			mUserName.setVisibility(View.GONE);
			mDate.setVisibility(View.GONE);
			isDeleteable = false;
		}

		if (isDeleteable) {
			menuItems = new CharSequence[] { SHARE, HIDE, DELETE, CANCEL };
		} else {
			menuItems = new CharSequence[] { SHARE, HIDE, CANCEL };
		}

		// Likes and comments are fetched independently of each other, each with the stored bearer
		// token.
		LikeRequestAsyncTask likeAsyncTask = new LikeRequestAsyncTask();
		likeAsyncTask.execute(Constants.BASE_API_URL + "journal_post/like/"
				+ postId);

		CommentRequestAsyncTask commentAsyncTask = new CommentRequestAsyncTask();
		commentAsyncTask.execute(Constants.BASE_API_URL + "comments/" + postId);

		// The heart first shows the liked state from the intent. LikeRequestAsyncTask may replace
		// it with the server's answer unless the user has tapped the heart in the meantime.
		hasUserLiked = intent.getBooleanExtra("hasLiked", false);
		if (hasUserLiked) {
			mHeart.setImageResource(R.drawable.like_selected_3x);
		} else {
			mHeart.setImageResource(R.drawable.like_deselected_3x);
		}

		setTypeFaces();
		Utils.trackScreen(getApplication(),"Post View");

		// Touches on the scroll view feed onTouch. That method returns false, so normal scrolling
		// still works.
		mScrollView.setOnTouchListener(this);
		// The dialog must exist before the send button is pressed, because the click handler sends
		// the comment only when the dialog exists and is not already showing.
		createProgressDialog();
	}

	/**
	 * After a comment has been posted, the activity finishes with RESULT_OK so the caller can
	 * reload. Otherwise the default back handling applies, which leaves the result as
	 * RESULT_CANCELED. Both paths play the same slide-down exit animation.
	 */
	@Override
	public void onBackPressed() {
		if (shouldRefresh) {
			setResult(Activity.RESULT_OK);
			overridePendingTransition(R.anim.stay_still, R.anim.slide_out_bottom);
			finish();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.stay_still, R.anim.slide_out_bottom);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding is required for the Facebook share dialog to receive its result through the
		// callback manager.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		super.finish();
	}

	private void setTypeFaces() {
		mUserName.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_bold));
		mDate.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
		mRewardDate.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
		mRewardText.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
		mPostTextView.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
		mLikeString.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_med));
		mCommentET.setTypeface(Utils.getTypeFace(this, Utils.Fonts.brandon_reg));
	}

	/**
	 * Parses a UTC timestamp with milliseconds and formats it again in the device's default time
	 * zone, because a new SimpleDateFormat uses that zone. The result is split at 'T' and
	 * everything from the last '.' on is cut off, giving "<day> at HH:mm:ss". When parsing fails,
	 * including for a null input, the input is returned unchanged.
	 */
	private String getFormatedDateAndTime(String date) {
		SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date parsed = sourceFormat.parse(date);
			TimeZone tz = TimeZone.getDefault();
			SimpleDateFormat destFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.sss");
			String result = destFormat.format(parsed);
			String[] splits = result.split("T");
			if (splits.length > 1) {
				String time = splits[1];
				String outputString = splits[0]
						+ " at "
						+ (time.substring(0, time.lastIndexOf(".")));
				date = outputString;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Turns a UTC timestamp into a short relative age, dividing the elapsed seconds with integer
	 * division. For example, 150 s gives "2m", 7,200 s gives "2H" and 45 days gives "1M". Months
	 * count as 30 days and years as 360 days, and a future time gives "NOW". Text that cannot be
	 * parsed is returned unchanged.
	 */
	private String getFormattedCommentTime(String date) {
		SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			Date parsed = sourceFormat.parse(date);
			long commentTime = parsed.getTime();
			long currentTime = System.currentTimeMillis();
			long diff = currentTime - commentTime;
			if (diff < 0) {
				date = "NOW";
			} else {
				diff = diff / (1000);
				if (diff < 60) {
					// seconds diff
					date = "NOW";
				} else if (diff < (60 * 60)) {
					// minutes diff
					if (diff / 60 == 1) {
						date = "1m";
					} else {
						date = diff / 60 + "m";
					}
				} else if (diff < (60 * 60 * 24)) {
					// hour diff
					date = diff / (60 * 60) + "H";
				} else if (diff < (60 * 60 * 24 * 30)) {
					// days diff
					date = diff / (60 * 60 * 24) + "D";
				} else if (diff < (60 * 60 * 24 * 30 * 12)) {
					// month diff
					date = diff / (60 * 60 * 24 * 30) + "M";
				} else {
					// year diff
					date = diff / (60 * 60 * 24 * 30 * 12) + "Y";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * GENERAL and None share the paw icon. Any other value leaves the icon set in the layout.
	 */
	private void setActivity() {
		if (activity.equals("PLAY")) {
			mActivityIcon.setImageResource(R.drawable.post_ball_color3x);
		} else if (activity.equals("FOOD")) {
			mActivityIcon.setImageResource(R.drawable.post_bowl_color3x);
		} else if (activity.equals("HEALTH")) {
			mActivityIcon.setImageResource(R.drawable.post_heart_color3x);
		} else if (activity.equals("GROOMING")) {
			mActivityIcon.setImageResource(R.drawable.post_drop_color3x);
		} else if (activity.equals("GENERAL")) {
			mActivityIcon.setImageResource(R.drawable.post_paw_color3x);
		} else if (activity.equals("None")) {
			mActivityIcon.setImageResource(R.drawable.post_paw_color3x);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.close:
			this.finish();
			overridePendingTransition(R.anim.stay_still,
					R.anim.slide_out_bottom);
			break;
		// The like is applied optimistically: the flag and icon flip before the request finishes.
		// POST is sent when the post is now liked and DELETE when it is now unliked.
		// LikePostAsyncTask flips both back if the server does not confirm.
		case R.id.heart:
			likeToggled = true;
			hasUserLiked = !hasUserLiked;
			String url = Constants.BASE_API_URL + "journal_post/like/" + postId;
			LikePostAsyncTask postLike = new LikePostAsyncTask();

			if (hasUserLiked) {
				postLike.execute(url, "POST");
				mHeart.setImageResource(R.drawable.like_selected_3x);
			} else {
				postLike.execute(url, "DELETE");
				mHeart.setImageResource(R.drawable.like_deselected_3x);
			}
			break;
		case R.id.options:
			showOptionsDlg();
			break;
		case R.id.post_but:
			// Empty text only triggers a toast. Otherwise the button is disabled and the field
			// cleared before the request, and mPostCommentListner re-enables the button on success
			// or error.
			String comment = mCommentET.getText().toString();
			if(comment.equals("")) {
				Toast.makeText(PostViewActivity.this,
						"Please bark something to post a comment",
						Toast.LENGTH_SHORT).show();
			} else {
				mPostButton.setEnabled(false);
				mCommentET.setText("");
				if(mProgressDialog != null && !mProgressDialog.isShowing()) {
					mProgressDialog.show();
					Api.get(getApplicationContext()).createComment(mAccessToken,String.valueOf(postId), comment, mPostCommentListner, 0);
				}
			}
			break;
		// The tags were set when the row was built. The comment id is stored under the
		// comment_icon key and the liked state under the comment_like key. Icon and tag flip
		// before the request, and the task keeps the view so it can restore both when the server
		// reports no success.
		case R.id.comment_like:
			int comment_id = (Integer) v.getTag(R.id.comment_icon);
			boolean hasLiked = (Boolean) v.getTag(R.id.comment_like);
			String commentUrl = Constants.BASE_API_URL + "comment/like/"
					+ comment_id;
			LikeCommentAsyncTask commentLike = new LikeCommentAsyncTask();
			commentLike.likeView = (ImageView) v;

			if (!hasLiked) {
				commentLike.execute(commentUrl, "POST");
				((ImageView) v).setImageResource(R.drawable.like_selected_2x);
				v.setTag(R.id.comment_like, true);
			} else {
				commentLike.execute(commentUrl, "DELETE");
				((ImageView) v).setImageResource(R.drawable.like_deselected_2x);
				v.setTag(R.id.comment_like, false);
			}
			break;
		}

	}


	/**
	 * Non-cancelable, so the user cannot dismiss it while a comment is in flight. Both callbacks
	 * of mPostCommentListner dismiss it.
	 */
	public void createProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Loading...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("Please wait while posting a comment");

	}


	/**
	 * Hide and delete share mHidePostListener. They pass request codes 43 and 63, which that
	 * listener's switch uses to tell the two actions apart. The access token is re-read from
	 * preferences for each call.
	 */
	private void showOptionsDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(menuItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (menuItems[item].equals(HIDE)) { // Hide Action

					String access_token = AppSharedPreferences
							.getAccessToken(getApplicationContext());
					Api.get(PostViewActivity.this).hideJournalPost(access_token,
							postId, mHidePostListener,
							43);
					dialog.dismiss();

				} else if (menuItems[item].equals(SHARE)) { // Share Action

					shareSub();
					dialog.dismiss();

				} else if (menuItems[item].equals(CANCEL)) { // Cancel Action
					dialog.dismiss();

				} else if (menuItems[item].equals(DELETE)) {

					String access_token = AppSharedPreferences
							.getAccessToken(getApplicationContext());
					Api.get(PostViewActivity.this).deleteJournalPost(
							access_token, postId, mHidePostListener,
							63);
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Builds a send intent that carries the cached image file when one exists and plain text
	 * otherwise. It then leaves the choice of target app to the system chooser.
	 */
	private void sharePost() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (hasPicture) {
			String imagePath = getPostImagePath(""+postId);

			if (imagePath != null) {
				Uri imageUri = Uri.parse("file:///" + imagePath);
				shareIntent.setType("*/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			} else {
				shareIntent.setType("text/plain");
			}
		} else {
			shareIntent.setType("text/plain");
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, note);
		startActivity(Intent.createChooser(shareIntent, "Share post using"));
	}

	/**
	 * Returns null when the share dialog cannot show link content. Otherwise it returns a link
	 * share that uses the note as its title and fixed URLs for the link and image.
	 */
	private ShareLinkContent shareLinkPost() {
		ShareLinkContent content = null;
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			Uri uri = Uri
					.parse("http://journal.example/assets/apps/logo.png");
			content = new ShareLinkContent.Builder()
					.setContentTitle(note)
					.setContentDescription("TordeVik Post Sharing")
					.setContentUrl(Uri.parse("http://journal.example"))
					.setImageUrl(uri).build();
		}
		return content;
	}

	/**
	 * Wraps the current postBitmap and the note as a photo share. It returns null when the post
	 * has no picture.
	 */
	private SharePhotoContent sharePostOnFB() {
		SharePhotoContent content = null;
		if (hasPicture) {
			Bitmap image = postBitmap;
			SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(image)
					.setCaption(note).build();
			content = new SharePhotoContent.Builder().addPhoto(sharePhoto)
					.build();
		}
		return content;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getX();
			mY = event.getY();
			break;

		// With a down at x=100 and an up at x=500, and a vertical move of 50, the horizontal
		// distance is 400. Because 400 > 300 and 50 < 300, the gesture is a swipe. Moving right
		// (upX > mX) goes to index-1, the newer post, and moving left goes to index+1, the older
		// one. The list is re-parsed from the string on each swipe, and JSON errors are only
		// logged.
		case MotionEvent.ACTION_UP:
			float upX, upY;
			upX = event.getX();
			upY = event.getY();
			// horizontal swipe moves to the newer (right) or older (left) post
			if (Math.abs(upY - mY) < MAX_VERTICAL_SWIPE_THRESHOLD
			&& Math.abs(upX - mX) > MIN_SWIPE_THRESHOLD) {
				if (upX > mX) {
					try {
						JSONArray array = new JSONArray(jsonArray);
						if (index == 0) {
							Toast.makeText(this, "There are no new Posts",
									Toast.LENGTH_SHORT).show();
							// This break leaves the switch, so index is not changed at the first
							// entry.
							break;
						}
						// index is changed before startPostActivity because that method passes the
						// updated value to the new instance.
						index--;
						JSONObject jsonObj = array.getJSONObject(index);
						startPostActivity(jsonObj, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						JSONArray array = new JSONArray(jsonArray);
						if (index >= array.length() - 1) {
							Toast.makeText(this,
									"There are no old posts",
									Toast.LENGTH_SHORT).show();
						} else {
							index++;
							JSONObject jsonObj = array.getJSONObject(index);
							startPostActivity(jsonObj, true);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Builds the same send intent as sharePost and then lists the matching apps itself through
	 * ShareAdapter. The item position is used to index the activities list, so the adapter must
	 * show entries in that list's order.
	 */
	private void shareSub() {
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (hasPicture) {
			String imagePath = getPostImagePath(""+postId);

			if (imagePath != null) {
				Uri imageUri = Uri.parse("file:///" + imagePath);
				shareIntent.setType("*/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
			} else {
				shareIntent.setType("text/plain");
			}
		} else {
			shareIntent.setType("text/plain");
		}
		shareIntent.putExtra(Intent.EXTRA_TEXT, note);
		final List<ResolveInfo> activities = getPackageManager()
				.queryIntentActivities(shareIntent, 0);

		ShareAdapter adapter = new ShareAdapter(activities, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Complete Action using...");

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				ResolveInfo info = activities.get(item);
				// For the Facebook app the SDK dialog is used instead of the intent. It shares
				// photo content when a bitmap is loaded and link content otherwise.
				if (info.activityInfo.packageName.equals("com.facebook.katana")) {
					ShareContent shareContent;
					if (postBitmap != null) {
						shareContent = sharePostOnFB();
					} else {
						shareContent = shareLinkPost();
					}
					ShareDialog sharetDialog = new ShareDialog(
							PostViewActivity.this);
					sharetDialog.show(shareContent);
				} else if (info.activityInfo.packageName
						.equals("com.twitter.android")) {

				} else {
					// Pins the prepared intent to the chosen app's package so that it opens
					// directly, without a second chooser.
					shareIntent.setPackage(info.activityInfo.packageName);
					startActivity(shareIntent);
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Copies the post's fields into the same extras that onCreate reads, then starts a new
	 * instance and finishes this one, so swiping does not grow the back stack. Moving to an older
	 * post (isClockWise) slides the new screen in from the right, and moving to a newer one slides
	 * it in from the left. A missing key throws, and onTouch catches that.
	 */
	private void startPostActivity(JSONObject jsonObject, boolean isClockWise)
			throws Exception {

		Intent postIntent = new Intent(PostViewActivity.this,
				PostViewActivity.class);
		JSONObject post = jsonObject.getJSONObject("post");
		postIntent.putExtra("postId", post.getInt("id"));
		postIntent.putExtra("postOrigin", post.getInt("origin"));
		postIntent.putExtra("hasImage", post.getBoolean("has_picture"));
		postIntent.putExtra("activity", post.getString("activity"));
		postIntent.putExtra("userName", post.getString("user_name"));
		postIntent.putExtra("date", post.getString("date"));
		postIntent.putExtra("note", post.getString("note"));
		postIntent.putExtra("hasLiked", post.getBoolean("user_has_liked"));
		postIntent.putExtra("currentUserId", currentUserId);
		postIntent.putExtra("jsonArray", jsonArray);
		postIntent.putExtra("index", index);
		startActivity(postIntent);
		if (isClockWise) {
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		} else {
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
		this.finish();
	}

	/**
	 * The response's first "comments" entry is the newly created comment. A row is built for it
	 * exactly as in CommentRequestAsyncTask, scrolled into view, and the keyboard is hidden.
	 */
	private AsyncTaskCompleteListener mPostCommentListner = new AsyncTaskCompleteListener() {

		@Override
		public void onTaskCompleted(int requestCode, List result) {
			ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
			JSONObject returnValue = (JSONObject) serviceResponse.get_extras();
			Log.v(TAG, "PostCommentCompleteListener");
			try {
				JSONArray array = returnValue.getJSONArray("comments");
				returnValue = array.getJSONObject(0);
				String userName = returnValue.getString("user_name");
				int comment_id = returnValue.getInt("id");
				String comment_str = returnValue
						.getString("comment");
				String date = returnValue.getString("date");
				String commentTimeTxt = getFormattedCommentTime(date);
				int user_id = returnValue.getInt("user_id");
				boolean userHasLiked = returnValue
						.getBoolean("user_has_liked");

				RelativeLayout v =  (RelativeLayout) LayoutInflater
						.from(PostViewActivity.this).inflate(R.layout.post_comment,
								commentsHolder, false);

				ImageView commentLike = (ImageView) v
						.findViewById(R.id.comment_like);
				TextView commentTime = (TextView) v.findViewById(R.id.comment_time);
				TextView user_nameTv = (TextView) v.findViewById(R.id.user_name);
				TextView comment_text = (TextView) v.findViewById(R.id.comment_text);
				user_nameTv.setTypeface(Utils.getTypeFace(PostViewActivity.this, Utils.Fonts.brandon_med));
				comment_text.setTypeface(Utils.getTypeFace(PostViewActivity.this, Utils.Fonts.brandon_reg));
				commentTime.setTypeface(Utils.getTypeFace(PostViewActivity.this, Utils.Fonts.brandon_reg));

				commentLike.setTag(R.id.comment_icon, comment_id);
				commentLike.setOnClickListener(PostViewActivity.this);
				commentTime.setText(commentTimeTxt);
				user_nameTv.setText(userName);
				comment_text.setText(comment_str);

				if (userHasLiked) {
					commentLike
							.setImageResource(R.drawable.like_selected_2x);
					commentLike.setTag(R.id.comment_like, true);
				} else {
					commentLike
							.setImageResource(R.drawable.like_deselected_2x);
					commentLike.setTag(R.id.comment_like, false);
				}

				ImageView userImageView = (ImageView) v
						.findViewById(R.id.user_icon);

				// Three cases: the picture is already downloaded, so it is set now; the download
				// is still running, so the view is queued on that task; or the user is new, so a
				// task is started and stored.
				if (map.containsKey(user_id)) {
					if(map.get(user_id).profileBitmap != null) {
						userImageView.setImageBitmap(map.get(user_id).profileBitmap);
					} else {
						map.get(user_id).viewsList.add(userImageView);
					}
				} else {
					String url = Constants.BASE_API_URL + "picture/user/"
							+ user_id;
					ProfilePicture profilePictureAsync = new ProfilePicture();
					profilePictureAsync.viewsList.add(userImageView);
					profilePictureAsync.execute(url);
					map.put(user_id, profilePictureAsync);
				}

				commentsHolder.addView(v);
				mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				mCommentET.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						mCommentET.getWindowToken(), 0);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// This runs even if parsing fails. shouldRefresh is still set, and the button and
				// dialog are restored so the user can post again.
				shouldRefresh = true;
				mPostButton.setEnabled(true);
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		}

		@Override
		public void onTaskError(int requestCode, ServiceResponse response) {
			System.out.println(response);
			mPostButton.setEnabled(true);
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

	};


	/**
	 * Only enlarges the bitmap: it is returned as is when the target width is smaller, which
	 * includes a width of 0 before layout. Otherwise the aspect ratio is kept. For example,
	 * 400x300 at width 1080 becomes 1080x810, since 300/400*1080 = 810.
	 */
	private Bitmap getScalledBitmap(Bitmap bitmap, int width) {
		if (width < bitmap.getWidth()) {
			return bitmap;
		}
		int orgWidth = bitmap.getWidth();
		int orgHeight = bitmap.getHeight();
		int newWidth = width;
		int newHeight = (int) (orgHeight * 1.0F / orgWidth * newWidth);
		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
		return bitmap;
	}

	/**
	 * Crops the centred square of side s = min(w, h) into a circle and draws a 5 px ring around
	 * it. For a 200x120 input, s = 120 and the source rect is (40,0,160,120). The circle has its
	 * centre at (60,60) and radius 60. The ring is drawn at radius 57.5, so its stroke spans
	 * 55..60 and stays inside the output. It runs on the tasks' background threads.
	 */
	public Bitmap getCircleBitmap(Bitmap bitmapimg) {
		Bitmap outputimage = Bitmap.createBitmap(Math.min(
				bitmapimg.getWidth(), bitmapimg.getHeight()), Math.min(
				bitmapimg.getWidth(), bitmapimg.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outputimage);

		final int color = 0xFF2D5754;

		final Paint paint = new Paint();
		final Rect rectSrc = new Rect(
				(bitmapimg.getWidth() - Math.min(bitmapimg.getWidth(),
						bitmapimg.getHeight())) / 2,
				(bitmapimg.getHeight() - Math.min(bitmapimg.getWidth(),
						bitmapimg.getHeight())) / 2,
				(bitmapimg.getWidth() + Math.min(bitmapimg.getWidth(),
						bitmapimg.getHeight())) / 2,
				(bitmapimg.getHeight() + Math.min(bitmapimg.getWidth(),
						bitmapimg.getHeight())) / 2);
		final Rect rectDst = new Rect(0, 0, Math.min(bitmapimg.getWidth(),
				bitmapimg.getHeight()), Math.min(bitmapimg.getWidth(),
				bitmapimg.getHeight()));

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawCircle(Math.min(bitmapimg.getWidth(), bitmapimg.getHeight())
				/ 2, Math.min(bitmapimg.getWidth(), bitmapimg.getHeight()) / 2,
				Math.min(bitmapimg.getWidth(), bitmapimg.getHeight()) / 2, paint);

		// SRC_IN keeps bitmap pixels only where the circle was painted, so the filled circle acts
		// as the mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmapimg, rectSrc, rectDst, paint);
		// The transfer mode is cleared before the ring is drawn, so the ring is painted over the
		// picture in the paint colour instead of being masked.
		paint.setXfermode(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5);
		canvas.drawCircle(
				Math.min(bitmapimg.getWidth(), bitmapimg.getHeight()) / 2,
				Math.min(bitmapimg.getWidth(), bitmapimg.getHeight()) / 2,
				(Math.min(bitmapimg.getWidth(), bitmapimg.getHeight()) / 2) - 2.5f,paint);
		return outputimage;
	}

	/**
	 * Looks for "<postId>.jpg" in a hidden folder on external storage and returns its path, or
	 * null if it is absent. Creating the folder when it is missing is a side effect of the lookup.
	 */
	public String getPostImagePath(String postId) {
		File sdcard = Environment.getExternalStorageDirectory();
		File myDir = new File(sdcard.getAbsolutePath() + "/.Tordevik/Journal");
		if (!myDir.exists())
			myDir.mkdirs();
		File f = new File(myDir, postId + ".jpg");
		if (f.exists()) {
			return f.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Decodes the same cached file as getPostImagePath. It returns null when the file is missing
	 * or cannot be decoded, and the stream is closed in either case.
	 */
	public Bitmap getPostImage(String postId) {
		File sdcard = Environment.getExternalStorageDirectory();
		File myDir = new File(sdcard.getAbsolutePath() + "/.Tordevik/Journal");
		if (!myDir.exists())
			myDir.mkdirs();
		File f = new File(myDir, postId + ".jpg");
		if (f.exists()) {
			Bitmap myBitmap = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				myBitmap = BitmapFactory.decodeStream(fis);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return myBitmap;
		}

		return null;
	}

	/**
	 * Downloads the post author's picture and crops it to a circle. The JSON response must fit on
	 * its first line, since only one line is read. Its "image.data" string is decoded by
	 * BitmapHelper.
	 */
	class UserPicture extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v(TAG, ":UserPicture onPreExecute()");

		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Log.v(TAG, ":UserPicture doInBackground() start");

			HttpRequestBase httpRequestBase = new HttpGet(params[0]);
			httpRequestBase.setHeader("Authorization", "Bearer "
					+ mAccessToken);
			HttpClient httpClient = new DefaultHttpClient();
			Bitmap b = null;
			try {
				HttpResponse httpResponse = httpClient
						.execute(httpRequestBase);
				HttpEntity httpEntity = httpResponse
						.getEntity();
				
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(
								httpEntity.getContent(),
								"UTF-8"));

				String json = rd.readLine();
				JSONObject jsonobj = new JSONObject(json);
				JSONObject image = jsonobj
						.getJSONObject("image");
				String encodedImage = image
						.getString("data");
				Bitmap bitmap = BitmapHelper
						.stringToBitMap(encodedImage);

				if(bitmap == null){
					System.out.println( params[0]);
				}
				b = getCircleBitmap(bitmap);
				Log.v(TAG, ":UserPicture doInBackground() end");

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			Log.v(TAG, ":UserPicture onPostExecute() start");
			// The circular bitmap replaces the header layout's background, not an ImageView's
			// content.
			Drawable dr = new BitmapDrawable(bitmap);
			mUserIconLayout.setBackground(dr);
		}
	}

	/**
	 * Loads the full post image. ImageDownloaderJournal's cache is tried first; otherwise the raw
	 * bytes are downloaded, decoded and written back to that cache under the post id. Only the
	 * first URL argument is read.
	 */
	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v(TAG, "RequestTask(PostImage) onPreExecute(): ");
		}

		@Override
		protected String doInBackground(String... uri) {
			Log.v(TAG, "RequestTask(PostImage) doInBackground(): start");
			
			ImageDownloaderJournal instance = ImageDownloaderJournal.getInstance();
			Bitmap bitmap = instance.getImageforPost(""+postId);
			if(bitmap != null) {
				// postBitmap is written on the background thread. AsyncTask makes that write
				// visible to onPostExecute, which scales and shows the image.
				postBitmap = bitmap;
			} else {
				HttpRequestBase httpRequestBase = new HttpGet(uri[0]);
				httpRequestBase.setHeader("Authorization", "Bearer "
						+ mAccessToken);
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient
							.execute(httpRequestBase);
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
						InputStream inputStream = httpEntity.getContent();
						
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len;
	
						try {
							
							while ((len = inputStream.read(buffer)) != -1) {
								baos.write(buffer, 0, len);
							}
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						byte[] byteArray = baos.toByteArray();
						postBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
						instance.writeBitmapforPost(""+postId, postBitmap);
					}
					Log.v(TAG, "RequestTask(PostImage) doInBackground(): end");
				} catch (Exception e) {
	
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v(TAG, "RequestTask(PostImage) onPostExecute():");
			if (postBitmap != null) {
				postBitmap = getScalledBitmap(postBitmap,
						mPostImage.getMeasuredWidth());
				mPostImage.setImageBitmap(postBitmap);
				sharePostOnFB();
			}
		}
	}

	/**
	 * Reads the post's like list to build the likers' text and to learn whether the current user
	 * is among the likers.
	 */
	class LikeRequestAsyncTask extends AsyncTask<String, String, String> {

		/**
		 * A Boolean rather than a boolean, so it stays null when the request or parsing fails.
		 * onPostExecute then keeps the liked state that came with the intent.
		 */
		private Boolean serverLiked;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v(TAG, ":LikeRequest onPreExecute()");
		}

		@Override
		protected String doInBackground(String... uri) {
			Log.v(TAG, ":LikeRequest doInBackground() start");
			String responseString = null;
			HttpRequestBase httpRequestBase = new HttpGet(uri[0]);
			httpRequestBase.setHeader("Authorization", "Bearer "
					+ mAccessToken);
			HttpClient httpClient = new DefaultHttpClient();

			try {
				HttpResponse httpResponse = httpClient.execute(httpRequestBase);
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(httpEntity.getContent(),
									"UTF-8"));

					String json = rd.readLine();
					System.out.println(json);
					JSONObject jsonobj = new JSONObject(json);
					JSONArray jsonarr = jsonobj.getJSONArray("journal_likes");
					boolean liked = false;
					for (int i = 0; i < jsonarr.length(); i++) {
						// The names are appended to the activity's likeStr field, not to a local
						// string.
						likeStr += " " + jsonarr.getJSONObject(i).getString("user_name");
						if (currentUserId == jsonarr.getJSONObject(i).getInt(
								"user_id")) {
							liked = true;
						}
					}
					serverLiked = liked;
				}
				Log.v(TAG, ":LikeRequest doInBackground() end");
			} catch (Exception e) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v(TAG, ":LikeRequest onPostExecute()");
			mLikeString.setText(likeStr);
			// The server value applies only while the user has not tapped the heart. Otherwise the
			// local choice wins and the icon is redrawn from it.
			if (serverLiked != null && !likeToggled) hasUserLiked = serverLiked;
			if (hasUserLiked) {
				mHeart.setImageResource(R.drawable.like_selected_3x);
			} else {
				mHeart.setImageResource(R.drawable.like_deselected_3x);
			}
		}
	}

	/**
	 * Returns the first line of the comments response, or null on failure. On the UI thread it
	 * then builds one row per comment, in array order.
	 */
	class CommentRequestAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v(TAG, ":CommentRequestAsyncTask onPreExecute()");
		}

		@Override
		protected String doInBackground(String... uri) {
			Log.v(TAG, ":CommentRequestAsyncTask doInBackground() start");
			String responseString = null;
			HttpGet httpGet = new HttpGet(uri[0]);
			httpGet.setHeader("Authorization", "Bearer "
					+ mAccessToken);
			HttpClient httpClient = new DefaultHttpClient();

			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(httpEntity.getContent(),
									"UTF-8"));

					responseString = rd.readLine();
					System.out.println(responseString);
				} else {

					Log.v(TAG, ":CommentRequestAsyncTask doInBackground() end");
				}
			} catch (Exception e) {
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Log.v(TAG, ":CommentRequestAsyncTask onPostExecute() start");

			// The post-image download is started here rather than in onCreate, and only when the
			// disk cache held no copy.
			if (hasPicture && postBitmap == null) {
				// get Image from server
				String url = Constants.BASE_API_URL
						+ "picture/journal_posts/" + postId;
				RequestTask requestTask = new RequestTask();
				requestTask.execute(url, url);
			}

			try {

				// A null result makes this constructor throw. The exception is caught, so no rows
				// are added.
				JSONObject json = new JSONObject(result);
				JSONArray jsonArray = json.getJSONArray("comments");
				for (int i = 0; i < jsonArray.length(); i++) {
					// User Name
					String userName = jsonArray.getJSONObject(i).getString(
							"user_name");

					// Comment ID
					int comment_id = jsonArray.getJSONObject(i).getInt("id");

					// Comment
					String comment_str = jsonArray.getJSONObject(i).getString(
							"comment");

					int user_id = jsonArray.getJSONObject(i).getInt("user_id");

					String date = jsonArray.getJSONObject(i).getString("date");
					String commentTimeTxt = getFormattedCommentTime(date);

					boolean userHasLiked = jsonArray.getJSONObject(i)
							.getBoolean("user_has_liked");

					// List Items needs to be added to a relativelayout

					RelativeLayout v =  (RelativeLayout) LayoutInflater
							.from(PostViewActivity.this).inflate(R.layout.post_comment,
									commentsHolder, false);

					ImageView commentLike = (ImageView) v
							.findViewById(R.id.comment_like);
					TextView commentTime = (TextView) v.findViewById(R.id.comment_time);

					commentLike.setTag(R.id.comment_icon, comment_id);
					commentLike.setOnClickListener(PostViewActivity.this);

					((TextView) v.findViewById(R.id.user_name)).setText(userName);
					((TextView) v.findViewById(R.id.user_name)).setTypeface(Utils.getTypeFace(PostViewActivity.this, Utils.Fonts.brandon_med));
					((TextView) v.findViewById(R.id.comment_text))
							.setText(comment_str);
					((TextView) v.findViewById(R.id.comment_text)).setTypeface(Utils.getTypeFace(PostViewActivity.this, Utils.Fonts.brandon_reg));
					commentTime.setTypeface(Utils.getTypeFace(PostViewActivity.this, Utils.Fonts.brandon_reg));
					commentTime.setText(commentTimeTxt);
					if (userHasLiked) {
						commentLike
								.setImageResource(R.drawable.like_selected_2x);
						commentLike.setTag(R.id.comment_like, true);
					} else {
						commentLike
								.setImageResource(R.drawable.like_deselected_2x);
						commentLike.setTag(R.id.comment_like, false);
					}

					ImageView userImageView = (ImageView) v
							.findViewById(R.id.user_icon);

					// Same three cases as for a new comment: set the finished picture, queue the
					// view on the running task, or start a new task for this user id.
					if (map.containsKey(user_id)) {
						if(map.get(user_id).profileBitmap != null) {
							userImageView.setImageBitmap(map.get(user_id).profileBitmap);
							System.out.println("set Image for "+i +" "+ user_id);
						} else {
							map.get(user_id).viewsList.add(userImageView);
							System.out.println("added to the list "+i+" "+ user_id);
						}
					} else {
						String url = Constants.BASE_API_URL + "picture/user/"
								+ user_id;
						ProfilePicture profilePictureAsync = new ProfilePicture();
						profilePictureAsync.viewsList.add(userImageView);
						profilePictureAsync.execute(url);
						map.put(user_id, profilePictureAsync);
						System.out.println("first time added to list "+i+" "+ user_id);
					}

					commentsHolder.addView(v);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.v(TAG, ":CommentRequestAsyncTask onPostExecute() end");
		}
	}

	/**
	 * Downloads one user's picture for every comment row by that user. Rows created while the
	 * download runs add their ImageView to viewsList, and onPostExecute sets the picture on all of
	 * them. Rows created afterwards read profileBitmap directly.
	 */
	class ProfilePicture extends AsyncTask<String, Void, Bitmap> {

		public Bitmap profileBitmap;
		public ArrayList<ImageView> viewsList = new ArrayList<>();

		@Override
		protected Bitmap doInBackground(String... params) {

			HttpRequestBase httpRequestBase = new HttpGet(params[0]);
			httpRequestBase.setHeader("Authorization", "Bearer "
					+ mAccessToken);
			HttpClient httpClient = new DefaultHttpClient();
			Bitmap b = null;
			try {
				HttpResponse httpResponse = httpClient
						.execute(httpRequestBase);
				HttpEntity httpEntity = httpResponse
						.getEntity();
				
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(
								httpEntity.getContent(),
								"UTF-8"));

				String json = rd.readLine();
				System.out.println(json);

				JSONObject jsonobj = new JSONObject(json);
				JSONObject image = jsonobj
						.getJSONObject("image");
				String encodedImage = image
						.getString("data");
				Bitmap bitmap = BitmapHelper
						.stringToBitMap(encodedImage);

				if(bitmap == null){
					System.out.println( params[0]);
				}
				profileBitmap = getCircleBitmap(bitmap);
				b = profileBitmap;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			for (int i = 0; i < viewsList.size(); i++) {
				System.out.println("set from list "+ i + " ");
				viewsList.get(i).setImageBitmap(profileBitmap);
			}
		}
	}

	/**
	 * Sends a like (POST) or an unlike (DELETE) for the post. params[0] is the URL and params[1]
	 * the method name.
	 */
	class LikePostAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			HttpRequestBase httpRequestBase = null;
			if (params[1].equals("DELETE")) {
				// delete request
				httpRequestBase = new HttpDelete(params[0]);
			} else {
				// post request
				httpRequestBase = new HttpPost(params[0]);
			}

			httpRequestBase.setHeader("Authorization", "Bearer "
					+ mAccessToken);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse;
			// The method name is the default result. "SUCCESS" is returned only when
			// journal_post.status equals "success", ignoring case, so any other outcome tells
			// onPostExecute which action failed.
			String result = params[1];
			try {
				httpResponse = httpClient.execute(httpRequestBase);
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(httpEntity.getContent(),
									"UTF-8"));

					String json = rd.readLine();
					System.out.print(json);
					JSONObject jsonObject = new JSONObject(json);
					JSONObject jsonObj = jsonObject
							.getJSONObject("journal_post");
					String status = jsonObj.getString("status");
					if (status.equalsIgnoreCase("success")) {
						return "SUCCESS";
					}

				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				httpClient.getConnectionManager().shutdown();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A failed unlike restores the liked state and a failed like restores the unliked
			// state. In both cases the flag is flipped back and the icon redrawn to match.
			if (result.equals("DELETE")) {
				/* Error Occured */
				hasUserLiked = hasUserLiked ? false : true;
				mHeart.setImageResource(R.drawable.like_selected_3x);
				Toast.makeText(PostViewActivity.this, "Error occured on Server",
						Toast.LENGTH_SHORT).show();

			} else if (result.equals("POST")) {
				/*
				 * Error Occured
				 */
				hasUserLiked = hasUserLiked ? false : true;
				mHeart.setImageResource(R.drawable.like_deselected_3x);
				Toast.makeText(PostViewActivity.this, "Error occured on Server",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("POST")) {
			}
		}

	}

	/**
	 * Same request and result rules as LikePostAsyncTask, but for a comment like, checking
	 * journal_comment.status.
	 */
	class LikeCommentAsyncTask extends AsyncTask<String, Void, String> {

		/**
		 * The icon that was tapped. Its image and comment_like tag are restored when the request
		 * does not succeed.
		 */
		ImageView likeView;

		@Override
		protected String doInBackground(String... params) {
			HttpRequestBase requestBase = null;
			if (params[1].equals("DELETE")) {
				// delete request
				requestBase = new HttpDelete(params[0]);

			} else {
				// post request
				requestBase = new HttpPost(params[0]);
			}

			requestBase.setHeader("Authorization", "Bearer "
					+ mAccessToken);

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse httpResponse;
			String result = params[1];
			try {
				httpResponse = httpClient.execute(requestBase);
				HttpEntity httpEntity = httpResponse.getEntity();
				if (httpEntity != null) {
					BufferedReader rd = new BufferedReader(
							new InputStreamReader(httpEntity.getContent(),
									"UTF-8"));

					String json = rd.readLine();
					System.out.print(json);
					JSONObject jsonobj = new JSONObject(json);
					JSONObject jsonobj2 = jsonobj
							.getJSONObject("journal_comment");
					String status = jsonobj2.getString("status");
					if (status.equalsIgnoreCase("success")) {
						return "SUCCESS";
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("DELETE")) {
				/* Error Occured */
				likeView.setImageResource(R.drawable.like_selected_2x);
				likeView.setTag(R.id.comment_like, true);
				Toast.makeText(PostViewActivity.this, "Error occured on Server",
						Toast.LENGTH_SHORT).show();

			} else if (result.equals("POST")) {
				/*
				 * Error Occured
				 */
				likeView.setImageResource(R.drawable.like_deselected_2x);
				likeView.setTag(R.id.comment_like, false);
				Toast.makeText(PostViewActivity.this, "Error occured on Server",
						Toast.LENGTH_SHORT).show();
			} else if (result.equals("SUCCESS")) {
				// success!
			}
		}
	}

	/**
	 * Handles both hide (43) and delete (63) results by finishing with RESULT_OK. For hide, the
	 * "actions" object must parse or the activity stays open. The "hidden" value does not change
	 * the outcome.
	 */
	private AsyncTaskCompleteListener mHidePostListener = new AsyncTaskCompleteListener() {
		@SuppressWarnings("rawtypes")
		@Override
		public void onTaskCompleted(int requestCode, List result) {
			JSONObject returnValue;
			switch (requestCode) {
			case 43: // hide post
				ServiceResponse response = (ServiceResponse) result.get(0);
				returnValue = (JSONObject) response.get_extras();
				try {
					JSONObject obj = returnValue.getJSONObject("actions");
					int val = obj.getInt("hidden");
					if (val == 1) {

					}
					setResult(RESULT_OK);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 63: // delete post
				setResult(RESULT_OK);
				finish();
				break;
			}
		}

		@Override
		public void onTaskError(int requestCode, ServiceResponse errorResponse) {
			Toast.makeText(getApplicationContext(),
					"Sorry, Unable to Delete the Post.",
					Toast.LENGTH_SHORT).show();
		}
	};


}
