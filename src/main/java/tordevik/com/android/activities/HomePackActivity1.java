/*
 * Home dashboard for a signed-in user, with three tabbed dog lists, a slide-in side menu, a staged
 * feedback prompt, and set-up of chat, push and fitness services. On start it either forwards
 * straight to the follow-request screen or loads the user dashboard; the answer comes back through
 * onTaskCompleted with request code 34. That callback fills the three shared relation lists, binds
 * or refreshes their adapters, and then registers the user with Intercom, GCM and PushApps. Google
 * Fit sync and debug-log upload start only when the dashboard or cached service name asks for
 * them. onResume reloads the dashboard after the app returns from the background or a refresh is
 * flagged.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.groboot.pushapps.PushAppsRegistrationInterface;
import com.groboot.pushapps.PushManager;

import tordevik.com.android.ImageCache.ImageDownloaderUser;
import tordevik.com.android.R;
import tordevik.com.android.adapters.DogListAdapter;
import tordevik.com.android.asynctask.GoogleFitAsyncTask;
import tordevik.com.android.asynctask.UploadLogAsyncTask;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.deserializers.DeserializerForListOfUserDogRelation;
import tordevik.com.android.deserializers.DeserializerForUserDogRelation;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.UserDogRelation;
import tordevik.com.android.receivers.Alarm;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.HMAC;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.utils.ZipCompressor;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that serves as both the result listener for Api requests and the click listener for
 * every tab, menu entry and feedback button in its layout.
 */
public class HomePackActivity1 extends FragmentActivity implements
		AsyncTaskCompleteListener, View.OnClickListener {

	/**
	 * Log tag, also used by the Google Fit, Intercom, PushApps and store-page callbacks.
	 */
	static final String TAG = HomePackActivity1.class.getSimpleName();
	/**
	 * Animated strip shown while onResume reloads the dashboard; onTaskCompleted and onTaskError
	 * hide it again.
	 */
	private TextView loadingBar;
	private TextView home_pack_title;
	private ListView ownDogListView, followedDogListView, vetDogListView;
	private ScrollView expanded_menu;
	private ImageView expanded_iv;
	private ImageView menu_close;
	/**
	 * Holds the three dog lists as children 0, 1 and 2, in the same order as the three tab labels.
	 */
	private ViewFlipper viewFlipper;
	private TextView myDogsTabTV, followedDogsTabTV, vetTabTV;
	private LinearLayout bgShadow;
	private RelativeLayout homePackLayout, profileLayout;
	private RelativeLayout  addDogLayout, discoverDogLayout , requestInviteLayout ;
   private	RelativeLayout leaderBoardLayout;
   private RelativeLayout  baseStationLayout, human_activity_monitor_layout;
	private RelativeLayout faqLayout, supportLayout,logoutLayout;
	private RelativeLayout feedbackLayout;

	private TextView userNameTV,homePackTV,  addDogTV, discoverDogTV, requestInviteTV,leaderBoardTV;
	private TextView  baseStationTV, human_activity_monitor_TV;

	 /**
	  * Three feedback panels; onClick shows at most one of them at a time, and _tvFeedback_div is
	  * visible only while none is shown.
	  */
	 private RelativeLayout _rlFeedback1, _rlFeedback2, _rlFeedback3;
	 private Button _bt_like_yes, _bt_kind_of, _bt_rating_yes, _bt_rating_no_thanks, _bt_feedback_yes, _bt_feedback_no_thanks;
	private TextView faqTV, supportTV, feedbackTV,logoutTV;
	private ImageView profile_pic;
	/**
	 * Set in registerIntercom, or lazily inside registerInBackground when it is still null there.
	 */
	private GoogleCloudMessaging gcm;

	private LinearLayout trans_layout;
	/**
	 * GCM registration id, either read from preferences by getRegistrationId or returned by
	 * gcm.register on the worker thread.
	 */
	private String regId;
	private TextView _tvFeedback_div;

	/**
	 * These three lists are handed to the DogListAdapters once and are only ever mutated in place
	 * after that, so a refresh can use notifyDataSetChanged instead of rebinding.
	 */
	private ArrayList<UserDogRelation> ownDogsList = new ArrayList<>();
	private ArrayList<UserDogRelation> followedDogList = new ArrayList<>();
	private ArrayList<UserDogRelation> vetDogList = new ArrayList<>();
	/**
	 * Delay in milliseconds before the next GCM registration retry; doubled after each failure
	 * while it is below MAX_RETRY.
	 */
	private int retryTime = 300;
	/**
	 * Doubling stops once retryTime reaches this value, so the delays run 300, 600, 1200, 2400,
	 * 4800 and then stay at 4800.
	 */
	private int MAX_RETRY = 3000;
    private AlertDialog mLogoutDlg;

    private LinearLayout label_holder;
	/**
	 * Set by enableDiscovery when the server lists the DISCOVERY feature, and forwarded to the
	 * leader board, menu and tracker screens.
	 */
	private boolean showDiscoveryFeature;
	/**
	 * User id from the launching intent (-1 when missing) until the dashboard response overwrites
	 * it with the server's id.
	 */
	private int user_id;

	/**
	 * Blocking dialog shown for the first dashboard load; it cannot be cancelled, so only the two
	 * task callbacks dismiss it.
	 */
	private ProgressDialog progressDialog;
	private GoogleApiClient mApiClient;
	/**
	 * Screen size in pixels; height is passed to each DogListAdapter.
	 */
	private int width, height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen size is read before any view is bound, because the adapters built later depend on
		// height.
		setContentView(R.layout.activity_home_pack);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		width = size.x;
		height = size.y;

		// The dialog must exist before the else branch below shows it and before onResume checks
		// it.
		createProgressDialog();
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
		viewFlipper.setAnimateFirstView(true);
		loadingBar = (TextView) findViewById(R.id.loading_bar);
		home_pack_title = (TextView) findViewById(R.id.home_pack_title);
		ownDogListView = (ListView) findViewById(R.id.dog_list_view);
		followedDogListView = (ListView) findViewById(R.id.dog_list_view_followed);
		vetDogListView = (ListView) findViewById(R.id.dog_list_view_vet);
		expanded_menu = (ScrollView) findViewById(R.id.expanded_menu);
		bgShadow = (LinearLayout) findViewById(R.id.trans_layout2);
		expanded_iv = (ImageView) findViewById(R.id.menu_iv);
		menu_close = (ImageView) findViewById(R.id.menu_close);
		label_holder = (LinearLayout) findViewById(R.id.label_holder);
		myDogsTabTV = (TextView) findViewById(R.id.my_dogs_tv);
		followedDogsTabTV = (TextView) findViewById(R.id.followed_dogs_tv);
		vetTabTV = (TextView) findViewById(R.id.vet_dogs_tv);
		myDogsTabTV.setOnClickListener(this);
		followedDogsTabTV.setOnClickListener(this);
		vetTabTV.setOnClickListener(this);
		expanded_iv.setOnClickListener(this);
		menu_close.setOnClickListener(this);
		// A launch with a navigate_to extra skips the dashboard request entirely, so the lists
		// stay empty unless onResume later triggers a reload.
		Intent intent = getIntent();
		String user_name;
		if (intent.hasExtra("navigate_to")) {
			user_name = intent.getStringExtra("userName");
			user_id = intent.getIntExtra("user_id", -1);
			String navigateTo = intent.getStringExtra("navigate_to");
			// closeMenu only needs expanded_menu and bgShadow, which are already bound above, so
			// it is called before initializeViews.
			closeMenu();
			if (navigateTo.equalsIgnoreCase("PACK_REQUEST")) {
				showFollowRequests(user_name, user_id);
			}
		} else {
			progressDialog.show();
			// Request code 34 tags this dashboard call; onTaskCompleted and onTaskError branch on
			// the same value.
			Api.get(this).getUserDashboardInfo(
					AppSharedPreferences.getAccessToken(this), this,
					34);
		}
		// setFonts reads text views that initializeViews binds, so these two calls must stay in
		// this order.
		initializeViews();
		setFonts();
		// The alarm is set again on every creation of this activity.
		Alarm alarm = new Alarm();
		alarm.setAlarm(this);
	}

	/**
	 * Heavy weight goes to the title, the tab labels and the user name; roman weight goes to each
	 * side-menu entry.
	 */
	private void setFonts() {
		home_pack_title.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
		myDogsTabTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
		followedDogsTabTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
		vetTabTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
		userNameTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
		homePackTV
				.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		addDogTV
				.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		discoverDogTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		requestInviteTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		leaderBoardTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		baseStationTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		human_activity_monitor_TV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		faqTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		supportTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		feedbackTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		logoutTV.setTypeface(AppFonts
				.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));

	}

	/**
	 * Loads the avatar for the current user_id into the menu header, falling back to the default
	 * user icon; it runs after user_id is set from the dashboard.
	 */
	private void showProfilePic() {
		String mAccessToken = AppSharedPreferences.getAccessToken(this);
		ImageDownloaderUser.getInstance().displayUserImage(mAccessToken,
				"" + user_id, profile_pic, R.drawable.ic_user);
	}

	/**
	 * Binds the side-menu rows, the feedback panels and their buttons, and routes every click to
	 * onClick; also marks the title for non-production builds.
	 */
	private void initializeViews() {
		trans_layout = (LinearLayout) findViewById(R.id.trans_layout);
		profile_pic = (ImageView) findViewById(R.id.icon_profile);
		userNameTV = (TextView) findViewById(R.id.user_name_tv);
		homePackLayout = (RelativeLayout) findViewById(R.id.home_pack_layout);
		profileLayout = (RelativeLayout) findViewById(R.id.profile_layout);
		addDogLayout = (RelativeLayout) findViewById(R.id.add_dog_layout);
		discoverDogLayout = (RelativeLayout) findViewById(R.id.discover_dog_layout);
		requestInviteLayout = (RelativeLayout) findViewById(R.id.follow_request_layout);
		leaderBoardLayout = (RelativeLayout) findViewById(R.id.leader_board_layout);
		
		baseStationLayout = (RelativeLayout) findViewById(R.id.wifi_basestation_layout);
		human_activity_monitor_layout = (RelativeLayout) findViewById(R.id.human_activity_monitor_layout);
		faqLayout = (RelativeLayout) findViewById(R.id.faq_layout);
		supportLayout = (RelativeLayout) findViewById(R.id.support_chat_layout);
		feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_layout);
		logoutLayout = (RelativeLayout) findViewById(R.id.logout_layout);

		homePackTV = (TextView) findViewById(R.id.home_pack_tv);
		addDogTV = (TextView) findViewById(R.id.add_dog_tv);
		discoverDogTV = (TextView) findViewById(R.id.discover_dog_tv);
		requestInviteTV = (TextView) findViewById(R.id.follow_request_tv);
		leaderBoardTV = (TextView) findViewById(R.id.leader_board_tv);
		baseStationTV = (TextView) findViewById(R.id.wifi_basestation_tv);
		human_activity_monitor_TV = (TextView) findViewById(R.id.human_activity_monitor_tv);
		faqTV = (TextView) findViewById(R.id.faq_tv);
		supportTV = (TextView) findViewById(R.id.support_chat_tv);
		feedbackTV = (TextView) findViewById(R.id.feedback_tv);
		logoutTV = (TextView) findViewById(R.id.logout_tv);
		
		_rlFeedback1 = (RelativeLayout)findViewById(R.id.fragment_feedback_rl1);
		_rlFeedback2 = (RelativeLayout)findViewById(R.id.fragment_feedback_rl2);
		_rlFeedback3 = (RelativeLayout)findViewById(R.id.fragment_feedback_rl3);
		
		_tvFeedback_div = (TextView)findViewById(R.id.feedback_div);

		_bt_like_yes = (Button)findViewById(R.id.feedback_yes);
		_bt_kind_of = (Button)findViewById(R.id.feedback_kindof);
		_bt_rating_yes = (Button)findViewById(R.id.rating_ok_sure);
		_bt_rating_no_thanks = (Button)findViewById(R.id.rating_no_thanks);		
		_bt_feedback_yes = (Button)findViewById(R.id.feedback_ok_sure);
		_bt_feedback_no_thanks = (Button)findViewById(R.id.feedback_no_thanks);
		
		_bt_like_yes.setOnClickListener(this);
		_bt_kind_of.setOnClickListener(this);
		_bt_rating_yes.setOnClickListener(this);
		_bt_feedback_yes.setOnClickListener(this);		
		_bt_rating_no_thanks.setOnClickListener(this);
		_bt_feedback_no_thanks.setOnClickListener(this);
		
		expanded_menu.setOnClickListener(this);
		trans_layout.setOnClickListener(this);
		// The dimmed area takes both listeners: taps reach onClick, and drags are handled by
		// mTouchListener.
		trans_layout.setOnTouchListener(mTouchListener);
		homePackLayout.setOnClickListener(this);
		addDogLayout.setOnClickListener(this);
		discoverDogLayout.setOnClickListener(this);
		requestInviteLayout.setOnClickListener(this);
		leaderBoardLayout.setOnClickListener(this);
		
		baseStationLayout.setOnClickListener(this);
		human_activity_monitor_layout.setOnClickListener(this);
		faqLayout.setOnClickListener(this);
		supportLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		profileLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);

		// Development and staging builds get a suffixed, coloured title so the build type can be
		// seen on screen.
		if (Constants.release == Constants.Release.DEVELOPMENT) {
			home_pack_title.setText("THE HOME PACK(D)");
			home_pack_title.setTextColor(Color.RED);
		}
        else if (Constants.release == Constants.Release.STAGING) {
            home_pack_title.setText("THE HOME PACK(S)");
            home_pack_title.setTextColor(Color.YELLOW);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		FBApplication myApp = (FBApplication) this.getApplication();
		// The current dog name is blanked each time this screen comes to the front.
		AppSharedPreferences.setCurrentDogName(this, "");
		// Reload when the application object says the app was in the background or something
		// requested a refresh; needRefresh is reset first so one request causes one reload.
		if (myApp.wasInBackground || myApp.needRefresh) {
			myApp.needRefresh = false;
			// While the blocking dialog is up, the first load from onCreate is still running, so
			// no second request is sent.
			if (progressDialog != null && !progressDialog.isShowing()) {
				loadingBar.setVisibility(View.VISIBLE);
				loadingBar.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_to_right));
				Api.get(this).getUserDashboardInfo(
						AppSharedPreferences.getAccessToken(this), this,
						34);
			}
		}
			// Paired with startActivityTransitionTimer in onPause, so moving between activities is
			// not counted as going to the background.
			myApp.stopActivityTransitionTimer();
			Utils.trackScreen(FBApplication.get(), "Home Pack");
	}

	@Override
	protected void onPause() {
		super.onPause();
		FBApplication myApp = (FBApplication) this.getApplication();
		myApp.startActivityTransitionTimer();
	}

	@Override
	public void onTaskCompleted(int code, List result) {
		switch (code) {
		case 34:
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			// true when any list already holds relations, which selects the in-place refresh path
			// further down.
			boolean isRefresh = clearDogsList();
			ServiceResponse response = (ServiceResponse) result.get(0);
			JSONObject json = (JSONObject) response.get_extras();
			try {
				// The raw dashboard JSON is cached under userInfo before parsing, so it is written
				// even if parsing fails later.
				CacheFileUtils.writeToFile("userInfo", json.toString());
				String serviceName = CacheFileUtils.getExternalServiceName();
				String android_id = Settings.Secure.getString(this.getContentResolver(),
						Settings.Secure.ANDROID_ID);
				JSONObject user_obj = json.getJSONObject("user_dashboard");
				if(json.has("supported_features")){
					JSONArray supportedArray = json.getJSONArray("supported_features");
					for(int i=0; i<supportedArray.length(); i++){
						// A non-string entry throws ClassCastException here, and the shared catch
						// then skips everything after this point.
						String feature = (String)supportedArray.get(i);
						if(feature.equals("DISCOVERY")){
							enableDiscovery();
						}
					}
				}
				user_id = user_obj.getInt("id");
				String name = user_obj.getString("name");
				userNameTV.setText(name);
				JSONArray relationsArray = user_obj.getJSONArray("relations");
				GsonBuilder gson_builder = new GsonBuilder();
				ArrayList<UserDogRelation> _userDogRelations = new ArrayList<>();
				// The list adapter is registered under the runtime class of an ArrayList,
				// alongside adapters for each relation and its dog, so Gson uses these
				// deserializers for the relations array.
				gson_builder.registerTypeAdapter(
						_userDogRelations.getClass(),
						new DeserializerForListOfUserDogRelation());
				gson_builder.registerTypeAdapter(UserDogRelation.class,
						new DeserializerForUserDogRelation());
				gson_builder.registerTypeAdapter(Dog.class,
						new DeserializerForDog());
				Gson gson = gson_builder.create();
				ArrayList<UserDogRelation> userDogRelations = gson.fromJson(
						relationsArray.toString(),
						new TypeToken<ArrayList<UserDogRelation>>() {
						}.getType());
				// On a refresh the lists are emptied first, so replaceDogRelation below only
				// appends and the final order follows the server's order.
				if (isRefresh) {
					ownDogsList.clear();
					followedDogList.clear();
					vetDogList.clear();
				}

				// Sorting by status: OWNER goes to own dogs, FRIEND or FOLLOWER goes to followed
				// dogs, and any other status goes to the vet list; a null status throws and is
				// caught below.
				for (UserDogRelation dogRelation : userDogRelations) {
					if (dogRelation.get_status().equalsIgnoreCase("OWNER")) {
						if (isRefresh) {
							replaceDogRelation(ownDogsList, dogRelation);
						} else {
							ownDogsList.add(dogRelation);
						}
					} else if (dogRelation.get_status().equalsIgnoreCase(
							"FRIEND")
							|| dogRelation.get_status().equalsIgnoreCase(
									"FOLLOWER")) {
						if (isRefresh) {
							replaceDogRelation(followedDogList, dogRelation);
						} else {
							followedDogList.add(dogRelation);
						}
					} else {
						if (isRefresh) {
							replaceDogRelation(vetDogList, dogRelation);
						} else {
							vetDogList.add(dogRelation);
						}
					}
				}
				// The vet tab is only ever made visible here and is never hidden again, even if a
				// later refresh returns no vet dogs.
				if (vetDogList.size() > 0) {
					vetTabTV.setVisibility(View.VISIBLE);
				}
				// Adapters are created once, on the first load, around the field lists; a refresh
				// reuses them and only notifies, which is why the list fields are never
				// reassigned.
				if (!isRefresh) {
					DogListAdapter adapter = new DogListAdapter(ownDogsList,height,
							"owned_dog", this);
					ownDogListView.setAdapter(adapter);

					DogListAdapter followedDogAdapter = new DogListAdapter(
							followedDogList,height, "followed_dog", this);
					followedDogListView.setAdapter(followedDogAdapter);

					DogListAdapter vetDogAdapter = new DogListAdapter(
							vetDogList,height, "vet_dog", this);
					vetDogListView.setAdapter(vetDogAdapter);
				} else {
					((DogListAdapter) ownDogListView.getAdapter())
							.notifyDataSetChanged();
					((DogListAdapter) followedDogListView.getAdapter())
							.notifyDataSetChanged();
					((DogListAdapter) vetDogListView.getAdapter())
							.notifyDataSetChanged();
				}
				showProfilePic();
				// registerIntercom reads the user id back from preferences, so it has to be stored
				// before that call.
				AppSharedPreferences.setUserID(this, "" + user_id);
				// Intercom and PushApps registration are skipped when Constants.isFalseLogin is
				// set.
				if (!Constants.isFalseLogin) {
					registerIntercom();
					registerPushAppsNotifications();
				}
				// Google Fit is connected only when the cached external service name matches
				// google_fit_ followed by this device's ANDROID_ID.
				if (serviceName.equals("google_fit_" + android_id)) {

					initailizeGoogleClient();

				}
				// When the server sets debug_log_required to true, a log upload starts with the
				// current access token.
				if (json.has("debug_log_required")) {
					if (json.getBoolean("debug_log_required")) {
						UploadLogAsyncTask upload = new UploadLogAsyncTask(
								AppSharedPreferences
										.getAccessToken(HomePackActivity1.this));
						upload.execute();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Kept outside the try so the loading strip stops even when the response cannot be
			// parsed.
			if (loadingBar.getVisibility() == View.VISIBLE) {
				loadingBar.clearAnimation();
				loadingBar.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Builds a History API client with the activity-read scope. enableAutoManage on this
	 * FragmentActivity with client id 0 connects and disconnects it together with the activity, so
	 * the client is never connected by hand.
	 */
	private void initailizeGoogleClient() {
		mApiClient = new GoogleApiClient.Builder(this)
				.addApi(Fitness.HISTORY_API)
				.addScope(
						new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
				.addConnectionCallbacks(
						new GoogleApiClient.ConnectionCallbacks() {
							@Override
							public void onConnected(Bundle bundle) {
								Log.i(TAG, "Connected!!!");
								Toast.makeText(getApplicationContext(),
										"connection success", Toast.LENGTH_SHORT)
										.show();
								// The task gets the last sync marker when one is stored, or no
								// argument when the stored value is empty.
								GoogleFitAsyncTask asyncTask = new GoogleFitAsyncTask(
										mApiClient);
								String today = AppSharedPreferences
										.getGoogleFitLastSync(getApplicationContext());
								if (!today.equals("")) {
									asyncTask.execute(today);
								} else {
									asyncTask.execute();
								}

							}

							@Override
							public void onConnectionSuspended(int i) {
								// Log the reason the connection was lost
								if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
									Log.i(TAG,
											"Connection lost.  Cause: Network Lost.");
								} else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
									Log.i(TAG,
											"Connection lost.  Reason: Service Disconnected");
								}
							}
						})
				.enableAutoManage(this, 0,
						new GoogleApiClient.OnConnectionFailedListener() {
							@Override
							public void onConnectionFailed(
									ConnectionResult result) {
								Log.i(TAG,
										"Google Play services connection failed. Cause: "
												+ result.toString());
							}
						}).build();

	}

	/**
	 * Replace the relation with the same id in the list, or append it if none matches
	 * 
	 * @param dogsList
	 * @param dogRelation
	 */
	private void replaceDogRelation(ArrayList<UserDogRelation> dogsList,
			UserDogRelation dogRelation) {
		// Matches on get_id, so the relation keeps its position in the list. With ids [5, 7], a
		// relation with id 7 replaces index 1, and one with id 9 is appended as a third item.
		for (int i = 0; i < dogsList.size(); i++) {
			UserDogRelation relation = dogsList.get(i);
			if (relation.get_id() == dogRelation.get_id()) {
				dogsList.remove(i);
				dogsList.add(i, dogRelation);
				return;
			}
		}
		dogsList.add(dogRelation);
	}

	/**
	 * enable discover dogs feature when the server supports it
	 */
	private void enableDiscovery() {
		showDiscoveryFeature = true;
		discoverDogLayout.setVisibility(View.VISIBLE);
		requestInviteLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * check whether any dog list already has entries; clears the lists otherwise
	 * 
	 * @return true if this is a refresh of existing lists
	 */

	private boolean clearDogsList() {
		// Returns true without touching the lists when any of them has entries; otherwise it
		// clears lists that are already empty and returns false.
		boolean hadDogs = false;
		if (ownDogsList.size() > 0 || followedDogList.size() > 0
				|| vetDogList.size() > 0) {
			hadDogs = true;
		} else {
			ownDogsList.clear();
			followedDogList.clear();
			vetDogList.clear();
		}
		return hadDogs;
	}

	@Override
	public void onTaskError(int code, ServiceResponse error) {
		if (code == 34) {
			Toast.makeText(this, "Unable to get user Information. Please try again",
					Toast.LENGTH_SHORT).show();
			if (loadingBar.getVisibility() == View.VISIBLE) {
				loadingBar.clearAnimation();
				loadingBar.setVisibility(View.GONE);
			}
		}
		// Unlike onTaskCompleted, this reads progressDialog without a null check; it is always
		// created in onCreate before any request is sent.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opening the menu starts the slide-in and fade-in first, then makes both views visible so
		// the animation plays on them.
		case R.id.menu_iv:
			expanded_menu.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_in_left));
			bgShadow.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.fade_in));
			bgShadow.setVisibility(View.VISIBLE);
			expanded_menu.setVisibility(View.VISIBLE);

			break;
		case R.id.my_dogs_tv:
			// Each tab handler does nothing when its child is already shown. Otherwise it dims the
			// other two labels, highlights its own, and slides: my dogs comes in from the left,
			// the other two from the right.
			if (viewFlipper.getDisplayedChild() != 0) {
				followedDogsTabTV.setTextColor(Color.parseColor("#848484"));
				vetTabTV.setTextColor(Color.parseColor("#848484"));
				myDogsTabTV.setTextColor(Color.parseColor("#30CDD7"));
				viewFlipper.setInAnimation(this, R.anim.slide_in_left);
                viewFlipper.setOutAnimation(this, R.anim.slide_out_right);
                viewFlipper.setDisplayedChild(0);
			}
			break;
		case R.id.followed_dogs_tv:
			if (viewFlipper.getDisplayedChild() != 1) {
				myDogsTabTV.setTextColor(Color.parseColor("#848484"));
				vetTabTV.setTextColor(Color.parseColor("#848484"));
				followedDogsTabTV.setTextColor(Color.parseColor("#30CDD7"));
				viewFlipper.setInAnimation(this, R.anim.slide_in_right);
                viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
				viewFlipper.setDisplayedChild(1);

			}
			break;
		case R.id.vet_dogs_tv:
			if (viewFlipper.getDisplayedChild() != 2) {
				myDogsTabTV.setTextColor(Color.parseColor("#848484"));
				followedDogsTabTV.setTextColor(Color.parseColor("#848484"));
				vetTabTV.setTextColor(Color.parseColor("#30CDD7"));
				viewFlipper.setInAnimation(this, R.anim.slide_in_right);
                viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
				viewFlipper.setDisplayedChild(2);
			}
			break;
		case R.id.menu_close:
			closeMenu();
			break;
		case R.id.profile_layout:
			showProfileLayout();
			closeMenu();
			break;
		case R.id.home_pack_layout:
			closeMenu();
			break;
		case R.id.leader_board_layout:
			closeMenu();
			showLeaderBoard();
			break;
		case R.id.discover_dog_layout:
			closeMenu();
			showDiscoverDogs();
			break;
		case R.id.follow_request_layout:
			closeMenu();
			// The name is taken from the header text, so before the dashboard loads this passes
			// whatever text the layout holds.
			showFollowRequests(userNameTV.getText().toString(), user_id);
			break;
		case R.id.add_dog_layout:
			closeMenu();
			openAddDogPage();
			break;
		case R.id.wifi_basestation_layout:
			showBaseStationLayout();
			closeMenu();
			break;
		case R.id.human_activity_monitor_layout:
			closeMenu();
			showHumanActivityMonitors();
			break;
		case R.id.faq_layout:
			showFAQLayout();
			closeMenu();
			break;
		case R.id.support_chat_layout:
			showChatSupport();
			closeMenu();
			break;
		case R.id.feedback_layout:
			// Feedback steps: the menu entry opens the first panel; feedback_yes moves to the
			// second and feedback_kindof to the third. Each rating and feedback button then hides
			// all panels, shows the divider again, and may open the store page or the mail
			// chooser.
			_tvFeedback_div.setVisibility(View.GONE);
			_rlFeedback1.setVisibility(View.VISIBLE);
			_rlFeedback2.setVisibility(View.GONE);
			_rlFeedback3.setVisibility(View.GONE);
			break;
		case R.id.feedback_yes:
			_tvFeedback_div.setVisibility(View.GONE);
			_rlFeedback1.setVisibility(View.GONE);
			_rlFeedback2.setVisibility(View.VISIBLE);
			_rlFeedback3.setVisibility(View.GONE);
			break;
			
		case R.id.feedback_kindof:
			_tvFeedback_div.setVisibility(View.GONE);
			_rlFeedback1.setVisibility(View.GONE);
			_rlFeedback2.setVisibility(View.GONE);
			_rlFeedback3.setVisibility(View.VISIBLE);
			break;
			
		case R.id.rating_ok_sure:
			_tvFeedback_div.setVisibility(View.VISIBLE);
			_rlFeedback1.setVisibility(View.GONE);
			_rlFeedback2.setVisibility(View.GONE);
			_rlFeedback3.setVisibility(View.GONE);
			openRatings();
			break;
			
		case R.id.rating_no_thanks:
			_tvFeedback_div.setVisibility(View.VISIBLE);
			_rlFeedback1.setVisibility(View.GONE);
			_rlFeedback2.setVisibility(View.GONE);
			_rlFeedback3.setVisibility(View.GONE);
			break;
		case R.id.feedback_ok_sure:
			_tvFeedback_div.setVisibility(View.VISIBLE);
			_rlFeedback1.setVisibility(View.GONE);
			_rlFeedback2.setVisibility(View.GONE);
			_rlFeedback3.setVisibility(View.GONE);
			sendFeedback();
			break;
		case R.id.feedback_no_thanks:
			_tvFeedback_div.setVisibility(View.VISIBLE);
			_rlFeedback1.setVisibility(View.GONE);
			_rlFeedback2.setVisibility(View.GONE);
			_rlFeedback3.setVisibility(View.GONE);
			break;
			
		case R.id.logout_layout:
			showLogoutDialog();
			break;
		case R.id.trans_layout:
			closeMenu();
			break;
		}
	}

	/**
	 * Open discover dogs activity
	 */
	private void showDiscoverDogs() {
		// getText passes a CharSequence extra rather than a String, as do the other screens
		// launched from the menu.
		Intent discoverDogsIntent = new Intent(this,
				DiscoverDogsActivity.class);
		discoverDogsIntent.putExtra("userName", userNameTV.getText());
		discoverDogsIntent.putExtra("user_id", user_id);
		startActivity(discoverDogsIntent);
	}

	/**
	 * Open follow request activity
	 */
	private void showFollowRequests(String user_name, int id) {
		Intent followRequestIntent = new Intent(this,
				RequestInvitesActivity.class);
		followRequestIntent.putExtra("userName", user_name);
		followRequestIntent.putExtra("user_id", id);
		startActivity(followRequestIntent);
	}

	/**
	 * start add dog page
	 */
	private void openAddDogPage() {
		Utils.trackScreen(FBApplication.get(), "Add Dog");
		Intent welcomeWizardIntent = new Intent(this,
				CreateDogActivity.class);
		startActivity(welcomeWizardIntent);
	}

	/**
	 * Open leader board activity
	 */
	private void showLeaderBoard() {
		Intent leaderBoardIntent = new Intent(this, LeaderBoardActivity.class);
		leaderBoardIntent.putExtra("userName", userNameTV.getText());
		leaderBoardIntent.putExtra("user_id", user_id);
		leaderBoardIntent.putExtra("show_discovery", showDiscoveryFeature);
		startActivity(leaderBoardIntent);
	}

	/**
	 * Builds a mail intent with the app's version name in the subject and a zip produced by
	 * ZipCompressor as the attachment. If the package lookup fails, the subject keeps its trailing
	 * dash with no version.
	 */
	public void sendFeedback() {
		ZipCompressor compressor = new ZipCompressor();
		String versionName = "";
		String subject = "Feedback from TordeVik Android App - ";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pinfo.versionName;
			subject = subject + versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("vnd.android.cursor.dir/email");

		// The recipient is one fixed feedback address.
		emailIntent
				.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "feedback@inbox.example" });
		// compressor.zip() runs here on the main thread, before the chooser opens.
		emailIntent.putExtra(
				android.content.Intent.EXTRA_STREAM,
				Uri.fromFile(compressor.zip()));

		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				subject);
		startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		Utils.trackScreen(getApplication(), "Try to send feedback");
	}
	
	/**
	 * Opens this app's page through a market URI; when no installed app can handle it, the
	 * ActivityNotFoundException is caught and only logged.
	 */
	private void openRatings() {
	    Uri marketUri = Uri.parse("market://details?id=tordevik.com.android");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app available to open the store page", e);
        }
	}
	
	/**
	 * Builds a confirm dialog kept in mLogoutDlg so both button handlers can dismiss it; only the
	 * positive button calls logOut.
	 */
	private void showLogoutDialog(){
		AlertDialog.Builder builder;
	    builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.logout_dlg_title);
	    mLogoutDlg = builder.create();
	    mLogoutDlg.setMessage(getResources().getString(R.string.logout_dlg_msg));
	    mLogoutDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	mLogoutDlg.dismiss();
	        	logOut();
	        }
	    });
	    mLogoutDlg.setButton(DialogInterface.BUTTON_NEGATIVE,  "Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	mLogoutDlg.dismiss();
	        }
	    });
	    mLogoutDlg.show();
	}
	
	public void logOut() {
		
		// Token and GCM id are read before AppSharedPreferences.clearData runs below, and the
		// push-token logout is sent with request code 58 and no listener, so its result is not
		// delivered back here.
		Context ctx = getApplicationContext();
		String accessToken = AppSharedPreferences.getAccessToken(ctx);
		String gcmRegId = AppSharedPreferences.getGcmRegId(ctx);

		Api.get(ctx).pushTokenLogout(accessToken, gcmRegId, null, 58);

		AppSharedPreferences.clearData(this);
		// After clearing local data, Intercom and PushApps are reset, the login screen is started,
		// and ACTION_FINISH_ACTIVITY is broadcast before this activity finishes itself.
		Intercom.client().reset();
		PushManager mPushManager	= PushManager.getInstance(this);
		mPushManager.unregister();
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("ACTION_FINISH_ACTIVITY");
        sendBroadcast(broadcastIntent);
		this.finish();
	}

	private void showChatSupport() {
		Intercom.client().displayConversationsList();
	}

	/**
	 * Each MenuActivity launcher below differs only in the screen extra; all of them forward the
	 * user name, the id and the discovery flag.
	 */
	private void showFAQLayout() {
		Intent menuActivityIntent = new Intent(this, MenuActivity.class);
		menuActivityIntent.putExtra("screen", "faq");
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		startActivity(menuActivityIntent);
	}

	private void showProfileLayout() {
		Intent menuActivityIntent = new Intent(this, MenuActivity.class);
		menuActivityIntent.putExtra("screen", "user_profile");
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		startActivity(menuActivityIntent);
	}

	private void showUserGuideLayout() {
		Intent menuActivityIntent = new Intent(this, MenuActivity.class);
		menuActivityIntent.putExtra("screen", "user_guide");
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		startActivity(menuActivityIntent);
	}

	private void showBaseStationLayout() {
		Intent menuActivityIntent = new Intent(this, MenuActivity.class);
		menuActivityIntent.putExtra("screen", "base_station");
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		startActivity(menuActivityIntent);
	}

	private void showHumanActivityMonitors() {
		Intent menuActivityIntent = new Intent(this,
				HumanTrackersListActivity.class);
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		startActivity(menuActivityIntent);
	}

	/**
	 * Visibility goes to GONE only in onAnimationEnd, so the menu stays drawn while it slides out.
	 * Setting the listener after startAnimation still works, because the animation first runs on a
	 * later frame on this same thread.
	 */
	private void closeMenu() {
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_left);
		expanded_menu.startAnimation(anim);
		bgShadow.startAnimation(AnimationUtils
				.loadAnimation(this, R.anim.fade_out));
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				expanded_menu.setVisibility(View.GONE);
				bgShadow.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu and only leaves the activity when the menu is already
		// hidden.
		if (expanded_menu.getVisibility() == View.VISIBLE) {
			closeMenu();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * initializing to register with Intercom
	 */
	private void registerIntercom() {
		String userID = AppSharedPreferences.getUserID(this);
		Log.e(TAG, "INTERCOM -- UserID" + userID);

		if(AppSharedPreferences.isFirstTime(this)) {
			AppSharedPreferences.setIsFirstTime(this, false);
			Log.v(TAG, "Intercom reset since first login");
			Intercom.client().reset();
		}
		Log.v(TAG, "Before set secure mode enable "+userID);
		Intercom.client().setSecureMode(
				HMAC.getHMAC_SHA256(Constants.INTERCOM_SECURE_SECRET, userID),
				userID);
		Intercom.client().registerIdentifiedUser(
				new Registration().withUserId(userID));
		Log.v(TAG, "after register Identified user");

		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = getRegistrationId(this);

			// An empty id means none is stored or the app version changed, so a fresh registration
			// runs off the main thread. Otherwise the stored id goes to Intercom and to the server
			// with request code 60.
			if (regId.isEmpty()) {
				registerInBackground();
			} else {
				sendRegistrationIdToBackend(regId);
				Api.get(this).registerPushToken(
						AppSharedPreferences.getAccessToken(this), regId, this,
						60);
			}
		} else {
			Log.i("GCM_ISSUE", "No valid Google Play Services APK found :(");
		}

	}

	/**
	 * initializing to register with PushApps for global push
	 */

	private void registerPushAppsNotifications() {
		PushManager mPushManager	= PushManager.getInstance(this.getApplicationContext());
	    mPushManager.setDeviceIDType(2);
	    mPushManager.setCustomId("user"+user_id);
	    android.util.Log.w(TAG, "registered device ID " + mPushManager.getDeviceId());
	    android.util.Log.w(TAG, "registered registration ID " + mPushManager.getDeviceRegistrationId());
	    mPushManager.registerForRegistrationEvents(new PushAppsRegistrationInterface() {
	        /** onRegistered: Firing when application successfully registers token on PushApps servers */
	        @Override
	        public void onRegistered(Context context, String registrationId) {
	        	Log.e(TAG, "registered for PushApps " + registrationId);
	    		Log.e(TAG, "registered device ID " + mPushManager.getDeviceId());
	    		Log.e(TAG, "registered registration ID " + mPushManager.getDeviceRegistrationId());
	        }
	        /** onUnregistered: Firing when application successfully unregisters token on PushApps servers */
	        @Override
	        public void onUnregistered(Context context, String registrationId) {
	        	Log.e(TAG, "onUnregistered for PushApps " + registrationId);
	        }
	        /** onError: firing when error occurs */
	        @Override
	        public void onError(Context context, String registrationId) {
	        	Log.e(TAG, "onError in PushApps registrations " + registrationId);
	        }
	    });
		PushManager.init(this.getApplicationContext(), Constants.GCM_SENDER_ID, Constants.PUSHAPPS_API_TOKEN);
		mPushManager.setShouldStackNotifications(true);
		mPushManager.setNotificationIcon(R.drawable.bone_week);
		mPushManager.setIntentNameToLaunch("tordevik.com.android.activities.PushNotificationsActivity");
	}
	
	private void sendRegistrationIdToBackend(String regId) {
		Intercom.client().setupGCM(regId, R.drawable.bone_notification);
	}

	// Check Google Play Services exist
	public boolean checkPlayServices() {
		// Only an exact SUCCESS counts; any other status, including one the user could resolve, is
		// treated as unavailable.
		return GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	// get Registration ID.

	private String getRegistrationId(Context context) {
		String registrationId = AppSharedPreferences.getGcmRegId(context);
		if (registrationId.isEmpty()) {
			Log.d("GCM_ISSUE", "Registration ID not found.");
			return "";
		}
		int registeredVersion = AppSharedPreferences.getAppVer(context);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.d("GCM_ISSUE", "App version changed.");
			return "";
		}

		return registrationId;
	}

	/**
	 * A missing own package turns into an unchecked RuntimeException, so callers have no failure
	 * value to test.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Registers with GCM on an AsyncTask worker, then stores the id with the current app version
	 * and sends it to Intercom and the server. On an IOException a retry is posted to the main
	 * looper after retryTime, which then doubles while below MAX_RETRY.
	 */
	private void registerInBackground() {
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(
								HomePackActivity1.this);
					}
					// A blocking network call, which is why this runs in doInBackground.
					regId = gcm.register(Constants.GCM_SENDER_ID);

					sendRegistrationIdToBackend(regId);

					storeRegistrationId(HomePackActivity1.this, regId);
					Api.get(HomePackActivity1.this).registerPushToken(
							AppSharedPreferences
									.getAccessToken(HomePackActivity1.this),
							regId, HomePackActivity1.this, 60);
					Log.d("GCM_SUCCESS", "Current Device's Registration ID is: "
							+ msg);
				} catch (IOException ex) {
					Log.d("GCM_ISSUE", "Error :" + ex.getMessage());
					// retry on the main thread, this worker thread has no Looper
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							registerInBackground();
						}
					}, retryTime);
					// The delay already posted keeps its old value; only the next retry uses the
					// doubled one.
					if (retryTime < MAX_RETRY) {
						retryTime *= 2;
					}
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Saving the versionCode next to the id is what lets getRegistrationId drop the id after an
	 * app update.
	 */
	private void storeRegistrationId(Context context, String regId) {

		int appVersion = getAppVersion(context);

		Log.i("GCM_SUCCESS", "Saving regId on app version " + appVersion);

		AppSharedPreferences.setGcmRegId(context, regId);
		AppSharedPreferences.setAppVersion(context, appVersion);

	}

	public void createProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Loading...");
		progressDialog.setCancelable(false);
		progressDialog
				.setMessage("Please wait while loading your dog's information");
	}

	 /**
	  * Swipe-to-close for the dimmed area. DOWN records the start point and returns true so later
	  * events of the gesture arrive; UP closes the menu; MOVE closes it once the finger is more
	  * than 100 pixels left of the start. For example, down at x=400 and moved to x=250 gives 150,
	  * which closes it, and each later move past that point calls closeMenu again.
	  */
	 private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
	        float mX,mY;
	        public boolean onTouch(View view, MotionEvent event) {
	            boolean result = false;
	            switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:

	                mX = event.getX();
	                mY = event.getY();
	                result = true;
	                break;
	            case MotionEvent.ACTION_UP:
	            	closeMenu();
	                break;
	            case MotionEvent.ACTION_MOVE:
	                if (mX - event.getX() > 100) {
	                	closeMenu();
	                }
	                break;
	            }
	            return result;
	        }
	    };

}
