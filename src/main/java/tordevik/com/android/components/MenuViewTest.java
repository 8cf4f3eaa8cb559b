/*
 * Builds the app's side navigation drawer as a LinearLayout that inflates drawer_layout into
 * itself, looks up its rows and buttons, sets their fonts and sends all their clicks through one
 * onClick switch. A few rows are handled here: add dog, support chat, a three-step feedback prompt
 * and logout. Every other registered id goes to the host HomePackActivity through onIdSelected.
 * The host must be given with setActivity before any click or method that uses activity, and
 * showProfilePic should run before screens that read user_id or the shown name. The inner
 * ScrollView follows this view's visibility, and closeMenu animates it out.
 */
package tordevik.com.android.components;

import androidx.core.content.FileProvider;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.groboot.pushapps.PushManager;

import tordevik.com.android.ImageCache.ImageDownloaderUser;
import tordevik.com.android.R;
import tordevik.com.android.activities.CreateDogActivity;
import tordevik.com.android.activities.DiscoverDogsActivity;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.HumanTrackersListActivity;
import tordevik.com.android.activities.LeaderBoardActivity;
import tordevik.com.android.activities.LoginActivity;
import tordevik.com.android.activities.MenuActivity;
import tordevik.com.android.activities.RequestInvitesActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.utils.ZipCompressor;

import io.intercom.android.sdk.Intercom;

public class MenuViewTest extends LinearLayout implements View.OnClickListener {
	/**
	 * Holds what inflate returns; since this view is passed as the root and the layout is attached
	 * to it, that is this view itself.
	 */
	private View _componentView;
	private ScrollView scrollView;
	private LinearLayout bgShadow;
	/**
	 * Set only by showProfilePic; it stays 0 until then and is sent as the "user_id" extra to the
	 * screens opened from the menu.
	 */
	private int user_id;
	private String user_name;
	private TextView userNameTV;
	private TextView feedbackTV;
	private TextView logoutTV;
	private ImageView profile_pic;
	private TextView addDogTV;
	private TextView faqTV;
	private TextView supportTV;
	private TextView baseStationTV;
	private TextView human_activity_monitor_TV;
	private RelativeLayout _rlFeedback1;
	private RelativeLayout _rlFeedback2;
	private RelativeLayout _rlFeedback3;
	private Button _bt_like_yes;
	private Button _bt_kind_of;
	private Button _bt_rating_yes;
	private Button _bt_feedback_yes;
	private Button _bt_rating_no_thanks;
	private Button _bt_feedback_no_thanks;
	private TextView _tvFeedback_div;
	private TextView _tvFeedbackRequest;

	/**
	 * Kept in a field so the two button listeners can dismiss it; each call to showLogoutDialog
	 * replaces it with a new dialog.
	 */
	private AlertDialog mLogoutDlg;
	private TextView homePackTV;
	private TextView leaderBoardTV;

	private RelativeLayout homePackLayout;
	/**
	 * Null until setActivity is called, yet the default click branch and every navigation method
	 * call it, so a click before setActivity throws NullPointerException.
	 */
	private HomePackActivity activity;
	private LinearLayout trans_layout;
	private RelativeLayout profileLayout;
	private RelativeLayout addDogLayout;
	private RelativeLayout discoverDogLayout;
	private RelativeLayout requestInviteLayout;
	private RelativeLayout leaderBoardLayout;
	private RelativeLayout baseStationLayout;
	private RelativeLayout human_activity_monitor_layout;
	private RelativeLayout faqLayout;
	private RelativeLayout supportLayout;
	private RelativeLayout feedbackLayout;
	private RelativeLayout logoutLayout;
	/**
	 * Last value passed to showDiscovery, false by default; it is forwarded as the
	 * "show_discovery" extra.
	 */
	private boolean showDiscoveryFeature;


	/**
	 * This two-argument constructor is the one used when the view is declared in XML.
	 * initializeViews must run before setFonts, because setFonts reads the text-view fields that
	 * initializeViews fills.
	 */
	public MenuViewTest(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		_componentView = inflater.inflate(R.layout.drawer_layout, this);
		initializeViews();
		setFonts();
	}

	public void setActivity(HomePackActivity homePackActivity) {
		this.activity = homePackActivity;

	}

	/**
	 * Uses the heavy typeface for the user name only and the roman typeface for every menu label.
	 */
	private void setFonts() {
		userNameTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
		homePackTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		addDogTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		leaderBoardTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		baseStationTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		human_activity_monitor_TV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		faqTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		supportTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		feedbackTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
		logoutTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_ROMAN));
	}

	/**
	 * Each id must exist in drawer_layout, because a missing view makes findViewById return null
	 * and the setOnClickListener calls below then throw. All rows and feedback buttons share this
	 * view as their one listener, so onClick tells them apart by id.
	 */
	private void initializeViews() {
		this.trans_layout = (LinearLayout) findViewById(R.id.trans_layout);
		this.profile_pic = (ImageView) findViewById(R.id.icon_profile); // profile pic
		this.userNameTV = (TextView) findViewById(R.id.user_name_tv); // profile name
		this.scrollView = (ScrollView) findViewById(R.id.expanded_menu);
		this.bgShadow = (LinearLayout) findViewById(R.id.trans_layout2);
		
		//Home Pack
		this.homePackLayout = (RelativeLayout) findViewById(R.id.home_pack_layout); //home pack layout
		this.profileLayout = (RelativeLayout) findViewById(R.id.profile_layout); //profile layout 
		this.addDogLayout = (RelativeLayout) findViewById(R.id.add_dog_layout); // add dog layout

		this.discoverDogLayout = (RelativeLayout) findViewById(R.id.discover_dog_layout); //discover dog layout
		this.requestInviteLayout = (RelativeLayout) findViewById(R.id.follow_request_layout); //follow request
		
		this.leaderBoardLayout = (RelativeLayout) findViewById(R.id.leader_board_layout); //leader board layout
		this.baseStationLayout = (RelativeLayout) findViewById(R.id.wifi_basestation_layout);
		this.human_activity_monitor_layout = (RelativeLayout) findViewById(R.id.human_activity_monitor_layout);
		this.faqLayout = (RelativeLayout) findViewById(R.id.faq_layout);
		this.supportLayout = (RelativeLayout) findViewById(R.id.support_chat_layout);
		this.feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_layout);
		this.logoutLayout = (RelativeLayout) findViewById(R.id.logout_layout);
		this.homePackTV = (TextView) findViewById(R.id.home_pack_tv); // Home Pack text
		this.addDogTV = (TextView) findViewById(R.id.add_dog_tv); // Adding Dogs
		this.leaderBoardTV = (TextView) findViewById(R.id.leader_board_tv);
		this.baseStationTV = (TextView) findViewById(R.id.wifi_basestation_tv);
		this.human_activity_monitor_TV = (TextView) findViewById(R.id.human_activity_monitor_tv);
		this.faqTV = (TextView) findViewById(R.id.faq_tv);
		this.supportTV = (TextView) findViewById(R.id.support_chat_tv);
		this.feedbackTV = (TextView) findViewById(R.id.feedback_tv);

		this.logoutTV = (TextView) findViewById(R.id.logout_tv);
		
		_rlFeedback1 = (RelativeLayout) findViewById(R.id.fragment_feedback_rl1);
		_rlFeedback2 = (RelativeLayout) findViewById(R.id.fragment_feedback_rl2);
		_rlFeedback3 = (RelativeLayout) findViewById(R.id.fragment_feedback_rl3);
		_tvFeedback_div = (TextView) findViewById(R.id.feedback_div);
		
		_bt_like_yes = (Button) findViewById(R.id.feedback_yes);
		_bt_kind_of = (Button) findViewById(R.id.feedback_kindof);
		_bt_rating_yes = (Button) findViewById(R.id.rating_ok_sure);
		_bt_rating_no_thanks = (Button) findViewById(R.id.rating_no_thanks);
		_bt_feedback_yes = (Button) findViewById(R.id.feedback_ok_sure);
		_bt_feedback_no_thanks = (Button) findViewById(R.id.feedback_no_thanks);

		_bt_like_yes.setOnClickListener(this);
		_bt_kind_of.setOnClickListener(this);
		_bt_rating_yes.setOnClickListener(this);
		_bt_feedback_yes.setOnClickListener(this);
		_bt_rating_no_thanks.setOnClickListener(this);
		_bt_feedback_no_thanks.setOnClickListener(this);
		
		this.homePackLayout.setOnClickListener(this);
		this.addDogLayout.setOnClickListener(this);
		this.discoverDogLayout.setOnClickListener(this);
		this.requestInviteLayout.setOnClickListener(this);
		this.leaderBoardLayout.setOnClickListener(this);
		this.baseStationLayout.setOnClickListener(this);
		// The safe places row is not kept in a field; its clicks can only reach the default branch
		// of onClick.
		findViewById(R.id.safe_places_layout).setOnClickListener(this);
		this.human_activity_monitor_layout.setOnClickListener(this);
		this.faqLayout.setOnClickListener(this);
		this.supportLayout.setOnClickListener(this);
		this.feedbackLayout.setOnClickListener(this);
		this.profileLayout.setOnClickListener(this);
		this.logoutLayout.setOnClickListener(this);
		// The shadow background starts hidden; closeMenu hides it again when its animation ends.
		bgShadow.setVisibility(View.GONE);
	}

	/**
	 * Mirrors the visibility onto the menu panel, so that showing the drawer again also brings
	 * back the panel that closeMenu left GONE.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		scrollView.setVisibility(visibility);
	}

	/**
	 * Only makes the menu panel visible; it starts no animation and leaves bgShadow as it is.
	 */
	public void startShadowAnimation() {
		scrollView.setVisibility(View.VISIBLE);
	}

	/**
	 * Keeps the id and name for the intents built later, shows the name, and asks the image
	 * downloader for the user's picture with the stored access token and the id as a decimal
	 * string, together with the ic_user drawable. For example, user_id 42 is passed as "42".
	 */
	public void showProfilePic(int user_id, String name) {
		this.user_id = user_id;
		user_name = name;
		userNameTV.setText(name);

		String mAccessToken = AppSharedPreferences.getAccessToken(getContext());

		ImageDownloaderUser.getInstance().displayUserImage(mAccessToken, user_id + "", profile_pic, R.drawable.ic_user);
	}

	/**
	 * Both the discover row and the follow request row are shown or hidden together, and the flag
	 * is kept so that later screens receive the same setting.
	 */
	public void showDiscovery(boolean show_discovery) {
		this.showDiscoveryFeature = show_discovery;
		if (show_discovery) {
			discoverDogLayout.setVisibility(View.VISIBLE);
			requestInviteLayout.setVisibility(View.VISIBLE);
		} else {
			discoverDogLayout.setVisibility(View.GONE);
			requestInviteLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.add_dog_layout:
			openAddDogPage();
			break;
		case R.id.support_chat_layout:
			showChatSupport();
			break;

		// The divider is hidden while any feedback panel is open and shown again when the flow
		// ends.
		case R.id.feedback_layout:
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
			// Tracks the attempt before the mail chooser opens, so the event is recorded even if
			// the user then cancels.
			Utils.trackScreen(FBApplication.get(), "Try to send feedback");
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
		// Catches every other registered view, including the home pack, profile, discover, invite,
		// leader board, base station, safe places, human activity monitor and FAQ rows, and leaves
		// navigation for them to the host.
		default:
			activity.onIdSelected(v.getId());
			break;
		}
	}

	/**
	 * Sends the name as currently shown in the TextView, a CharSequence, rather than the user_name
	 * field. The drawer is closed after the new screen is started.
	 */
	public void showDiscoverDogs() {
		Intent discoverDogsIntent = new Intent(getContext(), DiscoverDogsActivity.class);
		discoverDogsIntent.putExtra("userName", userNameTV.getText());
		discoverDogsIntent.putExtra("user_id", user_id);
		activity.startActivity(discoverDogsIntent);
		activity.closeDrawer();
	}
	
	@SuppressWarnings("unused")
	private void showFollowRequests() {
		Intent followRequestIntent = new Intent(getContext(), RequestInvitesActivity.class);
		followRequestIntent.putExtra("userName", userNameTV.getText());
		followRequestIntent.putExtra("user_id", user_id);
		activity.startActivity(followRequestIntent);
		activity.closeDrawer();
	}

	/**
	 * Records the screen view first, then opens the create-dog screen with the host as its context
	 * and closes the drawer.
	 */
	private void openAddDogPage() {

		Utils.trackScreen(FBApplication.get(), "Add Dog");

		Intent welcomeWizardIntent = new Intent(activity, CreateDogActivity.class);

		activity.startActivity(welcomeWizardIntent);

		activity.closeDrawer();
	}

	/**
	 * The positive button dismisses the dialog and then runs the full logout; the negative button
	 * only dismisses it. The button labels are fixed strings, not resources.
	 */
	private void showLogoutDialog() {
		android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(getContext());
		mBuilder.setTitle(R.string.logout_dlg_title);
		mLogoutDlg = mBuilder.create();
		mLogoutDlg.setMessage(getResources().getString(R.string.logout_dlg_msg));
		mLogoutDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mLogoutDlg.dismiss();
				logOut();
			}
		});

		mLogoutDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mLogoutDlg.dismiss();
			}
		});
		mLogoutDlg.show();

	}

	/**
	 * The access token and registration id have to be read before the stored preferences are
	 * cleared further down, since the server-side push logout needs them. After that, each push
	 * and chat client is reset and local data is wiped. Then the login screen is started, and a
	 * broadcast asks other activities that listen for ACTION_FINISH_ACTIVITY to finish before the
	 * host finishes itself.
	 */
	public void logOut() {
		Context context = getContext();
		String mAccessToken = AppSharedPreferences.getAccessToken(context);
		String mRegId = AppSharedPreferences.getGcmRegId(context);
		Api.get(context).pushTokenLogout(mAccessToken, mRegId, null, 58);

		// GoogleCloudMessaging.unregister blocks on network I/O, so it runs on its own thread. Any
		// failure is only printed, and logout goes on without waiting for it.
		Thread t = new Thread() {
			public void run() {
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getContext());
					gcm.unregister();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();

		Intercom.client().reset();
		final PushManager mPushManager = PushManager.getInstance(getContext());
		mPushManager.unregister();

		AppSharedPreferences.clearData(getContext());
		DataManager.getInstance(context).clean();
		Intent i = new Intent(getContext(), LoginActivity.class);
		activity.startActivity(i);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("ACTION_FINISH_ACTIVITY");
		activity.sendBroadcast(broadcastIntent);
		activity.finish();
	}

	/**
	 * Builds a mail intent whose subject ends with the installed version name. If the package
	 * lookup fails, the subject keeps its trailing " - " with nothing after it. For example,
	 * versionName "2.3.1" gives a subject ending in "- 2.3.1".
	 */
	public void sendFeedback() {
		ZipCompressor compressor = new ZipCompressor();
		String subject = "Feedback from TordeVik Android App - ";

		try {
			PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			String versionName = pinfo.versionName;
			subject += versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("vnd.android.cursor.dir/email");
		String to[] = { "YOUR_INTERCOM_APP_ID@incoming.intercom.io" };
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		// The zip produced by ZipCompressor is shared through FileProvider under this authority.
		// The authority has to match a provider declared for the app, or getUriForFile throws
		// IllegalArgumentException.
		emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.tordevik.android.fileprovider", compressor.zip()));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The chooser lets the user pick which mail app sends the message.
		activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

	}
	/**
	 * Opens the store listing for the app's package through the market scheme. If no installed app
	 * handles that scheme, the ActivityNotFoundException is only printed and the user sees
	 * nothing.
	 */
	private void openRatings() {
		Uri uri = Uri.parse("market://details?id=" + "tordevik.com.android");
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The drawer is closed first, then the chat client's conversation list is shown over the host.
	 */
	private void showChatSupport() {
		activity.closeDrawer();
		Intercom.client().displayConversationsList();
	}

	private void showLeaderBoard() {
		Intent leaderBoardIntent = new Intent(activity, LeaderBoardActivity.class);
		leaderBoardIntent.putExtra("userName", userNameTV.getText());
		leaderBoardIntent.putExtra("user_id", user_id);
		leaderBoardIntent.putExtra("show_discovery", showDiscoveryFeature);
		activity.startActivity(leaderBoardIntent);
		activity.closeDrawer();
	}

	private void showFAQLayout() {
		Intent menuActivityIntent = new Intent(getContext(), MenuActivity.class);
		menuActivityIntent.putExtra("screen", "faq");
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		activity.startActivity(menuActivityIntent);
		activity.finish();
	}

	@SuppressWarnings("unused")
	private void showUserGuideLayout() {
		Intent menuActivityIntent = new Intent(getContext(), MenuActivity.class);
		menuActivityIntent.putExtra("screen", "user_guide");
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		activity.startActivity(menuActivityIntent);
		activity.finish();
	}

	private void showBaseStationLayout() {
		Intent menuActivityIntent = new Intent(getContext(), MenuActivity.class);
		menuActivityIntent.putExtra("screen", "base_station");
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		activity.startActivity(menuActivityIntent);
		activity.closeDrawer();
	}

	private void showHumanActivityMonitors() {
		Intent menuActivityIntent = new Intent(getContext(), HumanTrackersListActivity.class);
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		activity.startActivity(menuActivityIntent);
		activity.closeDrawer();
	}

	private void showProfileLayout() {
		Intent menuActivityIntent = new Intent(getContext(), MenuActivity.class);
		menuActivityIntent.putExtra("screen", "user_profile");
		menuActivityIntent.putExtra("userName", userNameTV.getText());
		menuActivityIntent.putExtra("user_id", user_id);
		menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);
		activity.startActivity(menuActivityIntent);
		activity.finish();
	}

	/**
	 * Fades the shadow and slides the panel out at the same time. The listener is attached right
	 * after starting, and the animation begins on the next drawing pass. Only onAnimationEnd acts:
	 * it sets both views to GONE, while this view's own visibility is left as it was.
	 */
	public void closeMenu() {
		Animation slideOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_out_left);
		Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
		bgShadow.startAnimation(fadeOut);
		scrollView.startAnimation(slideOut);
		slideOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				scrollView.setVisibility(GONE);
				bgShadow.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

	}

	/**
	 * Lets callers tell whether the panel is open. It returns GONE after closeMenu finishes, and
	 * VISIBLE after startShadowAnimation or setVisibility(VISIBLE).
	 */
	public int getScrollVisibility() {
		return scrollView.getVisibility();
	}

}
