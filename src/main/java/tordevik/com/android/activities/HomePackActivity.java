/*
 * The pack screen: a toolbar, the fragment container R.id.container and the drawer menu
 * (MenuViewTest). HomePackFragment is shown first; the drawer entries the menu hands over through
 * onIdSelected replace it with their page. The intent extra "navigate_to" opens a page at start:
 * "PACK_REQUEST" the follow requests (with the "userName" and "user_id" extras), "fitbit" the Fitbit
 * page with the authorisation "code". The fragments set the title, the profile picture, the
 * discovery entries, the toolbar buttons and the drawer lock through the public members.
 */
package tordevik.com.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import tordevik.com.android.R;
import tordevik.com.android.components.MenuViewTest;
import tordevik.com.android.fragments.BaseStationsListFragment;
import tordevik.com.android.fragments.DiscoverDogFragment;
import tordevik.com.android.fragments.FollowRequestFragment;
import tordevik.com.android.fragments.HomePackFragment;
import tordevik.com.android.fragments.PersonalProfileFragment;
import tordevik.com.android.fragments.PlacesFragment;
import tordevik.com.android.fragments.SupportFragment;
import tordevik.com.android.fragments.TopDogBoardFragment;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.interfaces.OnOptionSelectedListener;
import tordevik.com.android.receivers.GpsLocationReceiver;

public class HomePackActivity extends FBActionBarActivity implements CommonFragmentContainer, OnOptionSelectedListener {

    static final String TAG = HomePackActivity.class.getSimpleName();

    private DrawerLayout drawerLayout;
    private MenuViewTest menuView;
    private Toolbar toolbar;
    private TextView titleTV;
    private ImageView menuButton;
    private ImageView backButton;
    private TextView nextButton;

    private Bundle mMainFragmentArgs;
    private int userId = -1;
    private String userName;
    private boolean showDiscoveryFeature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_pack_drawer_layout);

        drawerLayout = (DrawerLayout) findViewById(R.id.home_pack_drawer);
        menuView = (MenuViewTest) findViewById(R.id.drawer_menu);
        menuView.setActivity(this);
        initializeToolbar();

        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        String navigateTo = intent.getStringExtra("navigate_to");
        if (navigateTo != null && navigateTo.equalsIgnoreCase("PACK_REQUEST")) {
            showProfilePic(intent.getIntExtra("user_id", -1), intent.getStringExtra("userName"));
            showFragment(FollowRequestFragment.newInstance());
        } else {
            showFragment(HomePackFragment.newInstance());
            if (navigateTo != null && navigateTo.equalsIgnoreCase("fitbit")) {
                Intent fitbitIntent = new Intent(this, FitbitWearableActivity.class);
                fitbitIntent.putExtras(intent);
                startActivity(fitbitIntent);
            }
        }
    }

    /**
     * Problems ExceptionManager reports while the pack is on screen (GpsLocationReceiver: location
     * turned off) open ExceptionActivity, as the start does for those of the dashboard.
     */
    private final BroadcastReceiver exceptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startActivity(new Intent(HomePackActivity.this, ExceptionActivity.class).putExtras(intent.getExtras()));
        }
    };

    /** Registered here: from Android 8 a manifest receiver no longer hears PROVIDERS_CHANGED. */
    private final GpsLocationReceiver gpsLocationReceiver = new GpsLocationReceiver();

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(exceptionReceiver,
                new IntentFilter("tordevik.com.android.EXCEPTION_NOTIFICATION"));
        registerReceiver(gpsLocationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exceptionReceiver);
        unregisterReceiver(gpsLocationReceiver);
    }

    private void initializeToolbar() {
        toolbar = (Toolbar) findViewById(R.id.home_pack_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleTV = (TextView) findViewById(R.id.toolbar_title);
        menuButton = (ImageView) findViewById(R.id.menu_button);
        backButton = (ImageView) findViewById(R.id.back);
        nextButton = (TextView) findViewById(R.id.next);

        menuButton.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        backButton.setOnClickListener(v -> getSupportFragmentManager().popBackStack());
    }

    /**
     * Shows a drawer page: the pages of the pack replace each other, with no back stack.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showHomeButton();
        unlockDrawer();
        hideNextButton();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    public void setTitleText(String title) {
        titleTV.setText(title);
    }

    public void showProfilePic(int user_id, String name) {
        this.userId = user_id;
        this.userName = name;
        menuView.showProfilePic(user_id, name);
    }

    public void showDiscovery(boolean show) {
        this.showDiscoveryFeature = show;
        menuView.showDiscovery(show);
    }

    public void showDiscoverDogFragment() {
        showFragment(DiscoverDogFragment.newInstance());
    }

    public void showHomeButton() {
        menuButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void lockDrawerClosed() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The drawer entries MenuViewTest does not handle itself.
     */
    @Override
    public void onIdSelected(int id) {
        switch (id) {
            case R.id.home_pack_layout:
                showFragment(HomePackFragment.newInstance());
                break;
            case R.id.profile_layout:
                showFragment(PersonalProfileFragment.newInstance());
                break;
            case R.id.discover_dog_layout:
                showDiscoverDogFragment();
                break;
            case R.id.follow_request_layout:
                showFragment(FollowRequestFragment.newInstance());
                break;
            case R.id.leader_board_layout:
                showFragment(TopDogBoardFragment.newInstance());
                break;
            case R.id.wifi_basestation_layout:
                showFragment(BaseStationsListFragment.newInstance());
                break;
            case R.id.safe_places_layout:
                setTitleText(getString(R.string.safe_places_title));
                showFragment(PlacesFragment.newInstance());
                break;
            case R.id.faq_layout:
                setTitleText("FAQ");
                showFragment(SupportFragment.newInstance());
                break;
            case R.id.human_activity_monitor_layout:
                Intent humanTrackersIntent = new Intent(this, HumanTrackersListActivity.class);
                humanTrackersIntent.putExtra("userName", userName);
                humanTrackersIntent.putExtra("user_id", userId);
                humanTrackersIntent.putExtra("show_discovery", showDiscoveryFeature);
                startActivity(humanTrackersIntent);
                break;
        }
        closeDrawer();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showBackArrow() {
        backButton.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.GONE);
    }

    @Override
    public void hideBackArrow() {
        backButton.setVisibility(View.GONE);
    }

    @Override
    public Bundle getSavedMainFragmentState() {
        return mMainFragmentArgs;
    }

    @Override
    public void setMainFragmentState(Bundle mainFragmentState) {
        mMainFragmentArgs = mainFragmentState;
    }

    @Override
    public void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNextButton() {
        nextButton.setVisibility(View.GONE);
    }

    @Override
    public void showToolBar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideToolBar() {
        toolbar.setVisibility(View.GONE);
    }

    /**
     * A sub-screen opened over a drawer page is done: back to that page.
     */
    @Override
    public void onFinish() {
        getSupportFragmentManager().popBackStack();
    }
}
