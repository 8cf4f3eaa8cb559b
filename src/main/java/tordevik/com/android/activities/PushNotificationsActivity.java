/*
 * Handles a tap on a push notification. It finds the first non-empty payload among push_post,
 * push_day, push_dog and push_week, stores that payload's dog id and slug as the current dog, and
 * opens HomeActivity. For post and week payloads it first fetches the journal post or the dog
 * info. Without a stored access token it opens SplashActivity instead. The fetch branches keep
 * this screen open until onTaskCompleted builds the HomeActivity intent from the reply or
 * onTaskError closes it; the screen has no layout of its own.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.groboot.pushapps.PushManager;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotificationsActivity extends Activity implements
		AsyncTaskCompleteListener {

	private static final String TAG = PushNotificationsActivity.class
			.getSimpleName();
	/**
	 * Request id for the getDogInfo call, matched by the PUSH_WEEK case in onTaskCompleted.
	 */
	private final static int PUSH_WEEK = 10;
	private String mAccessToken;
	/**
	 * Formats today's date as year-month-day text for Utils.getStartAndEndDayOfWeek in the weekly
	 * branch.
	 */
	private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		// Read once; null or empty means no signed-in user in every branch below.
		mAccessToken = AppSharedPreferences.getAccessToken(this);

		if (b != null) {

			String msg = b.getString(PushManager.NOTIFICATION_MESSAGE_KEY);
			String mSubject = b.getString(PushManager.NOTIFICATION_TITLE_KEY);
			String mImage = b.getString(PushManager.NOTIFICATION_LINK_KEY);
			String payload = b.getString(PushManager.EXTRA_DATA, "");
			String p = b.getString("push_post", "");
			// Keys are tried in a fixed order, and the first non-empty payload wins, so later keys
			// are never read.
			if (!p.equals("")) {
				Log.w(TAG, "Msg --" + msg + "Key : " + "push_post"
						+ "  Payload : "
						+ b.getString("push_post", ""));
				if (mAccessToken == null || mAccessToken.equals("")) {
					Intent intent = new Intent(this, SplashActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();

				} else {
					// The current dog is stored before the fetch, so the screen opened later shows
					// this dog; any JSON error, such as a missing post_id, closes the activity
					// without opening anything.
					try {
						JSONObject jsonObj = new JSONObject(b.getString(
								"push_post", ""));
						AppSharedPreferences.setCurrentDog(this,
								jsonObj.getInt("dog_id"));
						AppSharedPreferences.setCurrentDogSlug(this,
								jsonObj.getString("dog_slug"));
						int post_id = jsonObj.getInt("post_id");
						String dog_slug = jsonObj.getString("dog_slug");
						// The reply comes back to onTaskCompleted as request 46, which opens the
						// post view.
						Api.get(this).getJournalPost(
								AppSharedPreferences.getAccessToken(this),
								dog_slug, post_id, this, 46);
					} catch (Exception e) {
						e.printStackTrace();
						this.finish();

					}

				}
			} else {
				p = b.getString("push_day", "");
				if (!p.equals("")) {
					Log.w(TAG, "Msg --" + msg + "Key : " + "push_day"
							+ "  Payload : "
							+ b.getString("push_day", ""));
					if (mAccessToken == null || mAccessToken.equals("")) {
						Intent intent = new Intent(this, SplashActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						try {
							JSONObject jsonObj = new JSONObject(b.getString(
									"push_day", ""));
							AppSharedPreferences.setCurrentDog(this,
									jsonObj.getInt("dog_id"));
							AppSharedPreferences.setCurrentDogSlug(this,
									jsonObj.getString("dog_slug"));
							// go to HOme activity to get fresh information
							// about the dog, for updating dogs values
							Intent intent = new Intent(this,
									HomeActivity.class);
							// CLEAR_TOP clears screens above an existing HomeActivity in the task,
							// so the home screen reloads the dog stored just above.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();

						}
					}
					// Runs after either the splash or the home path, and also when parsing fails,
					// in which case nothing is opened.
					finish();

				} else {
					p = b.getString("push_dog", "");
					if (!p.equals("")) {
						Log.w(TAG, "Msg --" + msg + "Key : " + "push_dog"
								+ "  Payload : "
								+ b.getString("push_dog", ""));
						if (mAccessToken == null || mAccessToken.equals("")) {
							Intent intent = new Intent(this,
									SplashActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

						} else {
							try {
								JSONObject jsonObj = new JSONObject(b.getString(
										"push_dog", ""));
								AppSharedPreferences.setCurrentDog(this,
										jsonObj.getInt("dog_id"));
								AppSharedPreferences.setCurrentDogSlug(this,
										jsonObj.getString("dog_slug"));
								// go to HOme activity to get fresh information
								// about the dog, for updating dogs values
								Intent intent = new Intent(this,
										HomeActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();

							}
						}
						finish();

					} else {
						 p = b.getString("push_week", "");
						 if (!p.equals("")) {
						 Log.w(TAG, "Msg --" + msg + "Key : " + "push_week"
						 + "  Payload : "
						 + b.getString("push_week", ""));
							if (mAccessToken == null || mAccessToken.equals("")) {
								Intent intent = new Intent(this,
										SplashActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							} else {
								try {
									JSONObject jsonObj = new JSONObject(b
											.getString("push_week", ""));
									// The id is kept in a local because it is also sent, as text,
									// to getDogInfo.
									int dog_id = jsonObj.getInt("dog_id");
									AppSharedPreferences.setCurrentDog(this,
											dog_id);
									AppSharedPreferences.setCurrentDogSlug(this,
											jsonObj.getString("dog_slug"));
									Api.get(this)
									.getDogInfo(
											AppSharedPreferences
											.getAccessToken(this), dog_id + "",
											this, PUSH_WEEK);
								} catch (Exception e) {
									e.printStackTrace();
									this.finish();
								}
							}

						} else {
							// None of the four keys were set, so it just opens the home screen.
							Log.w(TAG, "Msg --" + msg);
							Intent intent = new Intent(this, HomeActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					}
				}
			}
		}

	}

	@Override
	public void onTaskCompleted(int requestID, List result) {
		switch (requestID) {

		case 2:
			ServiceResponse s = (ServiceResponse) result.get(0);
			JSONObject j = (JSONObject) s.get_extras();
			try {
				JSONObject dog = j.getJSONObject("dog");
				Intent homeActivityIntent = new Intent(this, HomeActivity.class);
				homeActivityIntent.putExtra("navigation", "Daily View");
				// points_scale is read as a double and narrowed to float for the home screen
				// extra.
				homeActivityIntent.putExtra("points_scale", (float) dog
						.getDouble("points_scale"));
				homeActivityIntent.putExtra("dog_id", dog.getInt("id"));
				homeActivityIntent.putExtra("dog_name", dog.getString("name"));
				homeActivityIntent.putExtra("daily_goal",
						dog.getInt("daily_goal"));
				homeActivityIntent.putExtra("meet_goals", true);
				homeActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(homeActivityIntent);

			} catch (Exception e) {
				e.printStackTrace();

			}
			this.finish();
			break;
		case PUSH_WEEK:
			ServiceResponse s1 = (ServiceResponse) result.get(0);
			JSONObject json = (JSONObject) s1.get_extras();
			try {
				JSONObject dog = json.getJSONObject("dog");
				Intent weeklyActivityIntent = new Intent(this,
						HomeActivity.class);
				weeklyActivityIntent.putExtra("navigation", "Weekly View");
				// Today's date as text goes to Utils, which returns the week's start and end
				// strings, read here as index 0 and 1.
				String date = formatter.format(Calendar.getInstance().getTime());
				String[] startAndEnd = Utils.getStartAndEndDayOfWeek(date,
						formatter);
				// A missing analytics median throws before startActivity, so no screen opens, but
				// finish below still runs.
				JSONObject analyticsObject = dog.getJSONObject("analytics");
				int similar_dogs_activity = analyticsObject
						.getInt("median_same_age_weight_daily_activity");
				weeklyActivityIntent.putExtra("startDate", startAndEnd[0]);
				weeklyActivityIntent.putExtra("points_scale", (float) dog
						.getDouble("points_scale"));
				weeklyActivityIntent.putExtra("endDate", startAndEnd[1]);
				weeklyActivityIntent.putExtra("dog_id", dog.getInt("id"));
				weeklyActivityIntent.putExtra("daily_goal",
						dog.getInt("daily_goal"));
				weeklyActivityIntent.putExtra("similar_dogs_activity",
						similar_dogs_activity);
				// Started without CLEAR_TOP, unlike the other paths that open HomeActivity.
				startActivity(weeklyActivityIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();

			break;
		case 46:
			ServiceResponse s2 = (ServiceResponse) result.get(0);
			JSONObject jsonPost = (JSONObject) s2.get_extras();
			try {
				JSONObject post = jsonPost.getJSONObject("journal_post");
				Intent postActivityIntent = new Intent(this, HomeActivity.class);
				postActivityIntent.putExtra("navigation", "Post View");

				// The post goes both as separate fields and as a one-element JSON array with index
				// 0.
				JSONArray array = new JSONArray();
				array.put(post);
				postActivityIntent.putExtra("post_id", post.getInt("id"));
				postActivityIntent.putExtra("origin", post.getInt("origin"));
				postActivityIntent.putExtra("hasPicture", post.getBoolean("has_picture"));
				postActivityIntent.putExtra("activity", post.getString("activity"));
				postActivityIntent.putExtra("userName", post.getString("user_name"));
				postActivityIntent.putExtra("date", post.getString("date"));
				postActivityIntent.putExtra("note", post.getString("note"));
				postActivityIntent.putExtra("user_liked",
						post.getBoolean("user_has_liked"));

				postActivityIntent.putExtra("json_post", array.toString());
				postActivityIntent.putExtra("index", 0);
				postActivityIntent.putExtra("user_id", post.getString("user_id"));
				startActivity(postActivityIntent);
				// Finishing only after startActivity lets the post view open first; the catch also
				// finishes, so a bad post still closes the screen.
				this.finish();
			} catch (Exception e) {
				e.printStackTrace();
				this.finish();

			}
			break;
		}
	}

	@Override
	public void onTaskError(int requestID, ServiceResponse error) {
		// Any failed request closes the screen without opening anything.
		finish();
	}
}
