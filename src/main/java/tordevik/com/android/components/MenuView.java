/*
 * A slide-in side menu laid over a host activity. The constructor inflates the menu layout into
 * this LinearLayout, looks up its rows and buttons, and registers this view as their shared click
 * listener. The host must call setActivity before any click, because most actions start or finish
 * activities through that reference. onClick routes each view id: navigation rows start a target
 * screen with the user's name, id and discovery flag as extras and mostly finish the host, while
 * the feedback buttons step through three inline panels. showProfilePic and showDiscovery supply
 * the values those extras carry, and startShadowAnimation and closeMenu slide the menu in and out.
 */
package tordevik.com.android.components;

import androidx.core.content.FileProvider;
import android.app.Activity;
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

import com.groboot.pushapps.PushManager;

import tordevik.com.android.ImageCache.ImageDownloaderUser;
import tordevik.com.android.R;
import tordevik.com.android.activities.CreateDogActivity;
import tordevik.com.android.activities.DiscoverDogsActivity;
import tordevik.com.android.activities.FitbitWearableActivity;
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

/**
 * Acts as its own click listener for every registered row and button, so all taps arrive at the
 * single onClick switch below.
 */
public class MenuView extends LinearLayout implements View.OnClickListener {

    /**
     * Dimmed backdrop behind the menu panel; it fades in and out together with the scroll view.
     */
    private LinearLayout bgShadow;
    /**
     * The menu panel itself; its visibility is what getScrollVisibility reports to the host.
     */
    private ScrollView scrollView;
    private TextView userNameTV, addDogTV, homePackTV, leaderBoardTV, baseStationTV, human_activity_monitor_TV, faqTV, supportTV, feedbackTV, logoutTV,_tvFeedback_div;
    private ImageView menu_close, profile_pic;
    /**
     * Set only by showProfilePic; the navigation extras read the name from userNameTV instead of
     * this field.
     */
    private String user_name;
    /**
     * Stays 0 until showProfilePic is called, so extras sent before that carry user id 0.
     */
    private int user_id;
    private RelativeLayout homePackLayout, addDogLayout, leaderBoardLayout, baseStationLayout, human_activity_monitor_layout, faqLayout, supportLayout, feedbackLayout, logoutLayout, profileLayout, discoverDogLayout, requestInviteLayout;
    private LinearLayout trans_layout;
    /**
     * Three feedback panels of which at most one is shown at a time; _tvFeedback_div is hidden
     * while any panel is open.
     */
    private RelativeLayout _rlFeedback1, _rlFeedback2, _rlFeedback3;
    private Button _bt_like_yes, _bt_kind_of, _bt_rating_yes, _bt_feedback_yes, _bt_rating_no_thanks, _bt_feedback_no_thanks;

    /**
     * Kept as a field so the dialog's button listeners can dismiss it; each showLogoutDialog call
     * replaces it with a new dialog.
     */
    private AlertDialog mLogoutDlg;
    /**
     * Null until setActivity is called; every click path that starts or finishes an activity
     * dereferences it and would throw without it.
     */
    private Activity activity;

    /**
     * False until showDiscovery is called; it is forwarded as the "show_discovery" extra so the
     * next screen can keep the same menu state.
     */
    private boolean showDiscoveryFeature;

    private View _componentView;

    /**
     * Inflating with this as the root attaches the layout as children, which lets initializeViews
     * find them with findViewById. setFonts must run after initializeViews because it reads the
     * text views that method assigns.
     */
    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _componentView = LayoutInflater.from(context).inflate(
                R.layout.menu_layout, this);

        initializeViews();

        setFonts();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The user name uses the heavy weight and every menu label uses the roman weight.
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
     * Each cast must match the element type in menu_layout or a ClassCastException is thrown at
     * construction. Every clickable element, including the feedback buttons, is given this view as
     * its listener.
     */
    private void initializeViews() {
        trans_layout = (LinearLayout) findViewById(R.id.trans_layout);
        menu_close = (ImageView) findViewById(R.id.menu_close);
        profile_pic = (ImageView) findViewById(R.id.icon_profile);
        userNameTV = (TextView) findViewById(R.id.user_name_tv);
        scrollView = (ScrollView) findViewById(R.id.expanded_menu);
        bgShadow = (LinearLayout) findViewById(R.id.trans_layout2);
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
        leaderBoardTV = (TextView) findViewById(R.id.leader_board_tv);
        baseStationTV = (TextView) findViewById(R.id.wifi_basestation_tv);
        human_activity_monitor_TV = (TextView) findViewById(R.id.human_activity_monitor_tv);
        faqTV = (TextView) findViewById(R.id.faq_tv);
        supportTV = (TextView) findViewById(R.id.support_chat_tv);
        feedbackTV = (TextView) findViewById(R.id.feedback_tv);
        logoutTV = (TextView) findViewById(R.id.logout_tv);

        _rlFeedback1 = (RelativeLayout) findViewById(R.id.fragment_feedback_rl1);
        _rlFeedback2 = (RelativeLayout) findViewById(R.id.fragment_feedback_rl2);
        _rlFeedback3 = (RelativeLayout) findViewById(R.id.fragment_feedback_rl3);
        _tvFeedback_div=(TextView)findViewById(R.id.feedback_div);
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

        // The transparent area outside the panel is clickable, so a tap beside the menu closes it
        // like the close icon does.
        trans_layout.setOnClickListener(this);
        menu_close.setOnClickListener(this);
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
    }

    /**
     * Only VISIBLE is acted on, and super is not called, so the container's own visibility is left
     * unchanged here. Showing happens by animating the inner panel and backdrop, and hiding goes
     * through closeMenu.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            startShadowAnimation();
        }
    }

    /**
     * The panel is made visible before its slide-in animation starts so the animation has
     * something to draw. The backdrop fades in at the same time.
     */
    public void startShadowAnimation(){
        scrollView.setVisibility(View.VISIBLE);
        scrollView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left));
        bgShadow.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.fade_in));
        bgShadow.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the id and name used by later navigation extras and shows the name. The avatar is
     * requested with the saved access token and the id as a string, with ic_user as the
     * placeholder image.
     */
    public void showProfilePic(int userID, String userName) {
        user_id = userID;
        user_name = userName;
        userNameTV.setText(userName);
        String mAccessToken = AppSharedPreferences.getAccessToken(getContext());
        ImageDownloaderUser.getInstance().displayUserImage(mAccessToken, "" + userID, profile_pic, R.drawable.ic_user);
    }

    /**
     * Discovery and follow-request rows are GONE rather than INVISIBLE when off, so the rows below
     * them move up instead of leaving a gap.
     */
    public void showDiscovery(boolean show){
        showDiscoveryFeature = show;
        if(show){
            discoverDogLayout.setVisibility(View.VISIBLE);
            requestInviteLayout.setVisibility(View.VISIBLE);
        } else {
            discoverDogLayout.setVisibility(View.GONE);
            requestInviteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Ids not listed in this switch are ignored.
        switch (v.getId()) {
            case R.id.menu_close:
                closeMenu();
                break;
            //handling profile layout clicks
            case R.id.profile_layout: {
                showProfileLayout();
                closeMenu();
                break;
            }

            // Finishing the host returns the user to the activity beneath it in the back stack,
            // which serves as the home screen here.
            case R.id.home_pack_layout:
                closeMenu();
                activity.finish();
                break;

            // No closeMenu is called because showLeaderBoard finishes the host right away.
            case R.id.leader_board_layout:
                showLeaderBoard();
                break;

            case R.id.discover_dog_layout:
                closeMenu();
                showDiscoverDogs();
                break;

            case R.id.follow_request_layout:
                closeMenu();
                showFollowRequests();
                break;

            // openAddDogPage only starts the new screen, so the host is finished here instead.
            case R.id.add_dog_layout:
                openAddDogPage();
                activity.finish();
                break;

            case R.id.wifi_basestation_layout: {
                showBaseStationLayout();
                break;
            }

            case R.id.human_activity_monitor_layout: {
                showHumanActivityMonitors();
                break;
            }

            case R.id.faq_layout: {
                showFAQLayout();
                break;
            }
            case R.id.support_chat_layout: {
                showChatSupport();
                break;
            }
            // The feedback flow works in steps. This row opens panel 1. "Yes" then leads to panel
            // 2 (rating) and "kind of" to panel 3 (email feedback). Any answer in panel 2 or 3
            // closes all panels and brings back the divider, and "ok" also launches the store page
            // or the email.
            case R.id.feedback_layout: {
                _tvFeedback_div.setVisibility(View.GONE);
                _rlFeedback1.setVisibility(View.VISIBLE);
                _rlFeedback2.setVisibility(View.GONE);
                _rlFeedback3.setVisibility(View.GONE);
                break;
            }

            case R.id.feedback_yes:
                _tvFeedback_div.setVisibility(GONE);
                _rlFeedback1.setVisibility(View.GONE);
                _rlFeedback2.setVisibility(View.VISIBLE);
                _rlFeedback3.setVisibility(View.GONE);
                break;

            case R.id.feedback_kindof:
                _tvFeedback_div.setVisibility(GONE);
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

            case R.id.logout_layout: {
                showLogoutDialog();
                break;
            }
            case R.id.trans_layout: {
                closeMenu();
                break;
            }
        }
    }

    /**
     * The userName extra is the CharSequence currently shown in userNameTV, not the user_name
     * field. The two match only after showProfilePic has run.
     */
    public void showDiscoverDogs(){
        Intent discoverDogsIntent = new Intent(getContext(), DiscoverDogsActivity.class);

        discoverDogsIntent.putExtra("userName", userNameTV.getText());
        discoverDogsIntent.putExtra("user_id", user_id);

        activity.startActivity(discoverDogsIntent);
        activity.finish();
    }

    private void showFollowRequests() {
        Intent followRequestIntent = new Intent(getContext(), RequestInvitesActivity.class);
        followRequestIntent.putExtra("userName", userNameTV.getText());
        followRequestIntent.putExtra("user_id", user_id);

        activity.startActivity(followRequestIntent);
        activity.finish();
    }

    /**
     * Records the screen view in analytics before launching the creation screen. It does not
     * finish the host; its caller does that.
     */
    private void openAddDogPage() {
        Utils.trackScreen(FBApplication.get(), "Add Dog");
        Intent welcomeWizardIntent = new Intent(activity, CreateDogActivity.class);
        activity.startActivity(welcomeWizardIntent);
    }

    /**
     * A fresh dialog is built on every call. "Ok" dismisses it before logOut runs, because logOut
     * finishes the activity that owns the dialog.
     */
    private void showLogoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.logout_dlg_title);
        mLogoutDlg = builder.create();
        mLogoutDlg.setMessage(getResources().getString(R.string.logout_dlg_msg));

        mLogoutDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLogoutDlg.dismiss();
                logOut();
            }
        });

        mLogoutDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mLogoutDlg.dismiss();
            }
        });

        mLogoutDlg.show();
    }

    /**
     * Tears down the session in a fixed order, then routes to login. The broadcast with action
     * "ACTION_FINISH_ACTIVITY" lets any activity registered for it close itself, so the back stack
     * does not keep logged-in screens behind the login screen.
     */
    public void logOut() {
        Context ctx = getContext();
        // The access token and registration id must be read here, before clearData on the next
        // line wipes the stored preferences.
        Api.get(ctx).pushTokenLogout(AppSharedPreferences.getAccessToken(ctx), AppSharedPreferences.getGcmRegId(ctx), null, 58);
        AppSharedPreferences.clearData(getContext());
        DataManager.getInstance(ctx).clean();
        // Intercom and the push manager are reset after local data is cleared, so the next login
        // registers fresh.
        Intercom.client().reset(); // Clears the user credentials and reset the intercom SDK
        PushManager mPushManager = PushManager.getInstance(getContext());
        mPushManager.unregister();

        Intent i = new Intent(getContext(), LoginActivity.class);

        activity.startActivity(i);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("ACTION_FINISH_ACTIVITY");
        activity.sendBroadcast(broadcastIntent);
        activity.finish();
    }

    /**
     * Builds the subject as the base text plus the app's versionName. If the package lookup
     * throws, the subject keeps only the base text and the email is still sent.
     */
    public void sendFeedback(){
        ZipCompressor compressor = new ZipCompressor();
        String subject = "Feedback from PawTrack Android App - ";

        try{
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            String version = pInfo.versionName;
            subject += version;
        }catch (Exception e){
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"YOUR_INTERCOM_INBOX@incoming.intercom.io"});
        // The zip produced by ZipCompressor is shared through FileProvider. getUriForFile throws
        // IllegalArgumentException if the authority has no matching provider or the file lies
        // outside its configured paths.
        emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), "com.tordevik.android.fileprovider", compressor.zip()));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // A chooser lets the user pick which mail app handles the send intent.
        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        Utils.trackScreen(activity.getApplication(), "Try to send feedback");
    }

    /**
     * Opens the app's store listing through the market scheme. When no app handles that scheme,
     * the ActivityNotFoundException is caught and nothing visible happens.
     */
    private void openRatings(){
        final Uri marketUri = Uri.parse("market://details?id=tordevik.com.android");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            activity.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the Intercom conversation list for the current user. After logOut resets the client,
     * this shows an anonymous session.
     */
    private void showChatSupport(){
        Intercom.client().displayConversationsList();
    }

    /**
     * Built on the activity rather than getContext(); either works because the activity is a
     * Context.
     */
    private void showLeaderBoard(){
        Intent leaderBoardIntent = new Intent(activity, LeaderBoardActivity.class);

        leaderBoardIntent.putExtra("userName", userNameTV.getText());
        leaderBoardIntent.putExtra("user_id", user_id);
        leaderBoardIntent.putExtra("show_discovery", showDiscoveryFeature);

        activity.startActivity(leaderBoardIntent);
        activity.finish();
    }

    /**
     * MenuActivity chooses its content from the "screen" extra. This method passes "faq", while
     * the sibling methods pass "user_guide", "base_station" or "user_profile".
     */
    private void showFAQLayout() {
        Intent menuActivityIntent = new Intent(getContext(), MenuActivity.class);
        menuActivityIntent.putExtra("screen", "faq");
        menuActivityIntent.putExtra("userName", userNameTV.getText());
        menuActivityIntent.putExtra("user_id", user_id);
        menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);

        activity.startActivity(menuActivityIntent);
        activity.finish();
    }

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
        activity.finish();
    }

    /**
     * Unlike the MenuActivity screens, this target needs no "screen" extra and receives only the
     * user and discovery values.
     */
    private void showHumanActivityMonitors() {
        Intent menuActivityIntent = new Intent(getContext(), FitbitWearableActivity.class);

        menuActivityIntent.putExtra("userName", userNameTV.getText());
        menuActivityIntent.putExtra("user_id", user_id);
        menuActivityIntent.putExtra("show_discovery", showDiscoveryFeature);

        activity.startActivity(menuActivityIntent);
        activity.finish();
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
     * The panel slides out while the backdrop fades out. Both are set to GONE only when the slide
     * ends, so getScrollVisibility still reports VISIBLE during the animation.
     */
    public void closeMenu() {
        Animation anim = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_out_left);

        bgShadow.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.fade_out));
        scrollView.startAnimation(anim);
        // The listener is attached after startAnimation, but the animation runs on later frames,
        // so onAnimationEnd is still delivered.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scrollView.setVisibility(View.GONE);
                bgShadow.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Lets the host tell whether the menu is open. It is VISIBLE after startShadowAnimation and
     * GONE once a close animation has finished; before either, it is whatever menu_layout
     * declares.
     */
    public int getScrollVisibility() {
        return scrollView.getVisibility();

    }
}
