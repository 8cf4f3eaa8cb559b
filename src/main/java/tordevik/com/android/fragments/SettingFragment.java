/*
 * Builds the settings screen: a list of rows that open the profile, base stations, human trackers,
 * FAQ and support, plus a feedback prompt and a confirmed log-out. initializeControls looks up
 * every view and registers this fragment as the single click listener, and onClick dispatches on
 * the clicked view's id. The feedback prompt is three panels that start hidden, and button taps
 * move between them: the first asks a question, the answer leads to a rating panel or a feedback
 * panel, and either choice hides everything. The static HomeActivity.offline flag blocks the FAQ,
 * support and feedback rows, which show a toast instead.
 */
package tordevik.com.android.fragments;

import androidx.core.content.FileProvider;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.groboot.pushapps.PushManager;

import tordevik.com.android.R;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.activities.HumanTrackersListActivity;
import tordevik.com.android.activities.LoginActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.utils.ZipCompressor;

import io.intercom.android.sdk.Intercom;

/**
 * Implements View.OnClickListener so one onClick method can serve every row and button wired up in
 * initializeControls.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    /**
     * Kept in a field so the anonymous button listeners can dismiss it; each tap on the log-out
     * row builds a new dialog and overwrites this reference.
     */
    private AlertDialog mLogoutDlg;

    private RelativeLayout _rlContainerShowProfile;
    private TextView _tvItemProfile;
    private RelativeLayout _rlContainerBasestation;
    private RelativeLayout _rlContainerHumanTracker;
    private TextView _tvBasestation;
    private TextView _tvHumanTracker;
    private RelativeLayout _rlContainerSupport;
    private RelativeLayout _rlContainerFAQ;
    private TextView _tvSupport;
    private TextView _tvFAQ;
    private RelativeLayout _rlContainerSendFeedback;
    private TextView _tvItemFeedback;
    private RelativeLayout _rlContainerLogOut;
    private TextView _tvItemLogOut;
    private TextView _tvRatingRequest;
    private TextView _tvFeedbackRequest;
    private Button _bt_like_yes;
    private Button _bt_kind_of;
    private Button _bt_rating_yes;
    private Button _bt_feedback_yes;
    private Button _bt_rating_no_thanks;
    private Button _bt_feedback_no_thanks;
    /**
     * The three feedback panels: 1 is the opening question, 2 is the rating request and 3 is the
     * feedback request. onClick keeps at most one of them visible.
     */
    private RelativeLayout _rlFeedback1;
    private RelativeLayout _rlFeedback2;
    private RelativeLayout _rlFeedback3;

    /**
     * Takes no arguments, so the new fragment has no Bundle to restore.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor because the framework calls it when it
     * recreates the fragment.
     */
    public SettingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu or
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last argument is false because the fragment manager attaches the returned view to
        // the container itself.
        View v = inflater.inflate(R.layout.frag_setting, container, false);
        // Must run before setFonts and the visibility calls below, since every view field is null
        // until it is looked up here.
        initializeControls(v);
        setFonts();
        // The feedback prompt starts hidden and only appears after a tap on the send-feedback row
        // while online.
        _rlFeedback1.setVisibility(View.GONE);
        _rlFeedback2.setVisibility(View.GONE);
        _rlFeedback3.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The options menu callback is used only to set the host activity's title; no menu items
        // are inflated.
        getActivity().setTitle(R.string.settings_personal_profile);
    }

    // when action bar is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet;
        switch (item.getItemId()) {
            // The action bar's up/home button behaves like the back key, which pops the fragment
            // back stack or closes the activity.
            case android.R.id.home:
                getActivity().onBackPressed();
                bRet = true;
                break;
            default:
                // Returning false lets the activity or other fragments handle any item this
                // fragment does not own.
                bRet = false;
                break;
        }
        return bRet;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Initialization of control from xml file.
     */
    private void initializeControls(View v) {
        //container profile


        _rlContainerShowProfile = (RelativeLayout) v.findViewById(R.id.fragment_settings_rl_container_profile);
        // Each row has a container that receives clicks and a text view that only gets its font in
        // setFonts.
        _tvItemProfile = (TextView) v.findViewById(R.id.fragment_settings_tv_item_profile);

        //container basestation
        _rlContainerBasestation = (RelativeLayout) v.findViewById(R.id.fragment_settings_rl_basestation);

        //container human trackers
        _rlContainerHumanTracker = (RelativeLayout) v.findViewById(R.id.fragment_settings_rl_humantrackers);

        _tvBasestation = (TextView) v.findViewById(R.id.fragment_settings_tv_item_basestation);
        _tvHumanTracker = (TextView) v.findViewById(R.id.fragment_settings_tv_item_humantrackers);

        //container support
        _rlContainerSupport = (RelativeLayout) v.findViewById(R.id.fragment_settings_rl_support);

        _rlContainerFAQ = (RelativeLayout) v.findViewById(R.id.fragment_settings_rl_faq);

        _tvSupport = (TextView) v.findViewById(R.id.fragment_settings_tv_support);

        _tvFAQ = (TextView) v.findViewById(R.id.fragment_settings_tv_faq);

        //container send feedback
        _rlContainerSendFeedback = (RelativeLayout) v.findViewById(R.id.fragment_settings_rl_container_feedback);
        _tvItemFeedback = (TextView) v.findViewById(R.id.fragment_settings_tv_item_feedback);

        //container log out
        _rlContainerLogOut = (RelativeLayout) v.findViewById(R.id.fragment_settings_rl_container_logout);
        _tvItemLogOut = (TextView) v.findViewById(R.id.fragment_settings_tv_item_logout);


        //feedback controls
        _rlFeedback1 = (RelativeLayout) v.findViewById(R.id.fragment_feedback_rl1);
        _rlFeedback2 = (RelativeLayout) v.findViewById(R.id.fragment_feedback_rl2);
        _rlFeedback3 = (RelativeLayout) v.findViewById(R.id.fragment_feedback_rl3);

        _tvRatingRequest = (TextView) v.findViewById(R.id.feedback_tv1);
        _tvFeedbackRequest = (TextView) v.findViewById(R.id.feedback_tv2);

        _bt_like_yes = (Button) v.findViewById(R.id.feedback_yes);
        _bt_kind_of = (Button) v.findViewById(R.id.feedback_kindof);
        _bt_rating_yes = (Button) v.findViewById(R.id.rating_ok_sure);
        _bt_rating_no_thanks = (Button) v.findViewById(R.id.rating_no_thanks);
        _bt_feedback_yes = (Button) v.findViewById(R.id.feedback_ok_sure);
        _bt_feedback_no_thanks = (Button) v.findViewById(R.id.feedback_no_thanks);

        // The feedback buttons and the rows below all share this listener, so every id registered
        // here needs a matching case in onClick.
        _bt_like_yes.setOnClickListener(this);
        _bt_kind_of.setOnClickListener(this);
        _bt_rating_yes.setOnClickListener(this);
        _bt_feedback_yes.setOnClickListener(this);
        _bt_rating_no_thanks.setOnClickListener(this);
        _bt_feedback_no_thanks.setOnClickListener(this);

        //listeners
        _rlContainerSendFeedback.setOnClickListener(this);
        _rlContainerShowProfile.setOnClickListener(this);
        _rlContainerLogOut.setOnClickListener(this);
        _rlContainerBasestation.setOnClickListener(this);
        _rlContainerHumanTracker.setOnClickListener(this);
        _rlContainerSupport.setOnClickListener(this);
        _rlContainerFAQ.setOnClickListener(this);
    }

    private void setFonts() {
        // Only text views get the custom font; the feedback buttons keep the layout's default
        // typeface.
        _tvItemProfile.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _tvItemFeedback.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _tvItemLogOut.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

        _tvBasestation.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _tvHumanTracker.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

        _tvSupport.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _tvFAQ.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

        _tvRatingRequest.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _tvFeedbackRequest.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    /**
     * Show profile.
     */
    public void showProfile() {
        // Only this navigation is reported to screen tracking; the other rows open their screens
        // without a tracking call.
        Utils.trackScreen(getActivity().getApplication(), "User Profile");
        // setCustomAnimations takes enter, exit, popEnter and popExit: the new screen slides in
        // from the right, slides back out when popped, and 0 means no animation.
        // addToBackStack(null) lets back return to this settings screen.
        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, PersonalProfileFragment.newInstance()).addToBackStack(null)
                .commit();
    }

    /**
     * Show base stations.
     */
    public void showBaseStations() {
        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, BaseStationsListFragment.newInstance()).addToBackStack(null)
                .commit();
    }

    /**
     * Send feedback by e-mail with the zipped logs attached.
     */
    public void sendFeedback() {
        ZipCompressor compressor = new ZipCompressor();

        // The app's version name is appended, giving for example "Feedback from TordeVik Android
        // App - 2.1". If the package lookup fails, the subject keeps its trailing " - ".
        String subject = "Feedback from TordeVik Android App - ";
        PackageInfo pInfo;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            subject += version;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("vnd.android.cursor.dir/email");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"INTERCOM_APP_ID@incoming.intercom.io"});
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.tordevik.android.fileprovider", compressor.zip()));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // The chooser lets the user pick which app sends the message rather than opening a default
        // handler.
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));


    }

    /**
     * Log out
     */
    public void logOut() {
        // Local state is cleared first: stored preferences, then the in-memory DataManager, then
        // the Intercom user, then push registration, so that no old session data survives onto the
        // login screen.
        AppSharedPreferences.clearData(getActivity());
        DataManager.getInstance(getActivity()).clean();

        //empty all the cache...
        deleteCachedFiles();

        Intercom.client().reset();

        PushManager mPushManager = PushManager.getInstance(getActivity().getApplicationContext());

        mPushManager.unregister();
        // The login screen is started before this activity finishes, so the app never has nothing
        // on screen.
        Intent i = new Intent(getActivity(), LoginActivity.class);

        getActivity().startActivity(i);
        // The broadcast only carries the action string "ACTION_FINISH_ACTIVITY"; any receiver
        // registered for that action is told to close its activity.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("ACTION_FINISH_ACTIVITY");


        getActivity().sendBroadcast(broadcastIntent);

        // Called last because the steps above still need getActivity() to be non-null.
        getActivity().finish();
    }

    private void deleteCachedFiles() {
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; an id with no case, such as an unregistered view, does nothing.
        switch (v.getId()) {
            // A "yes" answer to the opening question moves to panel 2, which asks for a store
            // rating.
            case R.id.feedback_yes:
                _rlFeedback1.setVisibility(View.GONE);
                _rlFeedback2.setVisibility(View.VISIBLE);
                _rlFeedback3.setVisibility(View.GONE);
                break;
            // A "kind of" answer moves to panel 3, which asks for written feedback instead.
            case R.id.feedback_kindof:
                _rlFeedback1.setVisibility(View.GONE);
                _rlFeedback2.setVisibility(View.GONE);
                _rlFeedback3.setVisibility(View.VISIBLE);
                break;
            // Both rating buttons close the prompt; only "ok sure" goes on to open the store page.
            case R.id.rating_ok_sure:
                _rlFeedback1.setVisibility(View.GONE);
                _rlFeedback2.setVisibility(View.GONE);
                _rlFeedback3.setVisibility(View.GONE);
                openRatings();
                break;
            case R.id.rating_no_thanks:
                _rlFeedback1.setVisibility(View.GONE);
                _rlFeedback2.setVisibility(View.GONE);
                _rlFeedback3.setVisibility(View.GONE);
                break;
            // Both feedback buttons close the prompt; only "ok sure" goes on to build the email
            // with the zipped logs.
            case R.id.feedback_ok_sure:
                _rlFeedback1.setVisibility(View.GONE);
                _rlFeedback2.setVisibility(View.GONE);
                _rlFeedback3.setVisibility(View.GONE);

                sendFeedback();
                break;
            case R.id.feedback_no_thanks:
                _rlFeedback1.setVisibility(View.GONE);
                _rlFeedback2.setVisibility(View.GONE);
                _rlFeedback3.setVisibility(View.GONE);
                break;
            case R.id.fragment_settings_rl_container_profile:
                showProfile();
                break;
            case R.id.fragment_settings_rl_basestation:
                showBaseStations();
                break;
            case R.id.fragment_settings_rl_humantrackers:
                showHumanTrackers();
                break;
            case R.id.fragment_settings_rl_faq:
                // FAQ, support and feedback all need the network, so while HomeActivity.offline is
                // set they show the offline toast and do nothing else.
                if(HomeActivity.offline){
                    Toast.makeText(getActivity(), getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
                }else{
                    openFAQPage();
                }
                break;
            case R.id.fragment_settings_rl_support:
                if(HomeActivity.offline){
                    Toast.makeText(getActivity(), getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
                }else{
                    Intercom.client().displayConversationsList();
                }
                break;
            case R.id.fragment_settings_rl_container_feedback:
                if(HomeActivity.offline){
                    Toast.makeText(getActivity(), getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
                }else{
                    // Opening the prompt always resets it to the first panel, even if an earlier
                    // run stopped on panel 2 or 3.
                    _rlFeedback1.setVisibility(View.VISIBLE);
                    _rlFeedback2.setVisibility(View.GONE);
                    _rlFeedback3.setVisibility(View.GONE);
                }
                break;
            case R.id.fragment_settings_rl_container_logout:

                // The positive button runs logOut only after dismissing the dialog; the negative
                // button only dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.logout_dlg_title);

                mLogoutDlg = builder.create();
                mLogoutDlg.setMessage(getResources().getString(R.string.logout_dlg_msg));
                mLogoutDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mLogoutDlg.dismiss();
                        logOut();

                    }
                });
                mLogoutDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mLogoutDlg.dismiss();

                    }
                });
                mLogoutDlg.show();
                break;
        }
    }

    private void showHumanTrackers() {
        // Human trackers open as a separate activity, unlike the profile, base station and FAQ
        // screens, which replace the fragment in R.id.container.
        Intent humanActivityTrackerIntent = new Intent(getActivity(), HumanTrackersListActivity.class);

        getActivity().startActivity(humanActivityTrackerIntent);
    }

    private void openRatings() {
        Uri marketUri = Uri.parse("market://details?id=tordevik.com.android");
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openFAQPage() {
        // Uses the same slide animations and back-stack entry as showProfile, so back returns to
        // settings.
        getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, SupportFragment.newInstance()).addToBackStack(null)
                .commit();
    }

}
