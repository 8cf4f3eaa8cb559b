/*
 * Hosts one of three screens in a shared container, chosen by the "screen" intent extra (FAQ, base
 * station list or user profile), plus a toolbar and a slide-out menu view. The toolbar's next and
 * edit buttons are routed in onClick to whichever fragment currently fills the container. On the
 * profile screen the isEdit flag switches the toolbar icon between edit and accept and tells the
 * fragment its new mode. Back closes the menu when it is open and otherwise leaves with a
 * slide-out animation.
 */
package tordevik.com.android.activities;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import tordevik.com.android.R;
import tordevik.com.android.components.MenuView;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.fragments.BaseStationProgramming;
import tordevik.com.android.fragments.BaseStationSettingsFragment;
import tordevik.com.android.fragments.BaseStationsListFragment;
import tordevik.com.android.fragments.PersonalProfileFragment;
import tordevik.com.android.fragments.SupportFragment;

public class MenuActivity extends FBActionBarActivity implements View.OnClickListener {

    static final String TAG = MenuActivity.class.getSimpleName();

    private ToolBarView _toolbar;
    private MenuView menuView;
    /**
     * Starts true so the profile screen opens with the edit icon; each next or edit click on the
     * profile flips it.
     */
    private boolean isEdit = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_items);
        initializeToolbar();

        // A "screen" value other than the three handled below leaves the container empty and the
        // title unset.
        String screen = getIntent().getStringExtra("screen");
        String name = getIntent().getStringExtra("userName");
        // Defaults to -1 when the extra is absent; the id and name are passed to the menu's
        // profile picture.
        int user_id = getIntent().getIntExtra("user_id",-1);
        boolean showDiscover = getIntent().getBooleanExtra("show_discovery", false);
        menuView.showDiscovery(showDiscover);
        menuView.showProfilePic(user_id,name);
        if (screen.equals("faq")) {
            this.setTitle("FAQ");
            openFAQPage();
        } else if (screen.equals("base_station")) {
            this.setTitle("Pair a base station");
            showBaseStations();
        } else if (screen.equals("user_profile")) {
            this.setTitle("User Profile");
            setNextIcon(isEdit);
            showUserProfile();
        }
    }


    private void showUserProfile() {
        // The fragment is replaced without adding a back-stack entry, so Back leaves the activity
        // instead of returning to an earlier fragment.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, PersonalProfileFragment.newInstance())
                .commit();
    }


    private void openFAQPage() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, SupportFragment.newInstance())
                .commit();
    }

    public void showBaseStations() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, BaseStationsListFragment.newInstance())
                .commit();

    }

    /**
     * Must run before setTitle, setNextIcon or showNextButton, since those use _toolbar; onCreate
     * calls it right after setContentView.
     */
    private void initializeToolbar() {
        _toolbar = (ToolBarView) findViewById(R.id.toolbar);
        _toolbar.setOnClickListener(this);
        menuView = (MenuView) findViewById(R.id.menu_view);
        menuView.setActivity(this);
    }


    public void showNextButton(boolean value) {
        _toolbar.showNextButton(value);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_setting, menu);
            return true;
    }


    @Override
    public void onBackPressed() {
        // An open slide-out menu takes the Back press first.
        if (menuView.getScrollVisibility() == View.VISIBLE) {
            closeMenu();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                menuView.setVisibility(View.VISIBLE);
                result = true;
                break;
        }
        return result;
    }


    public void setTitle(String title) {
        _toolbar.setTitle(title);
    }


    /**
     * The edit button is always made visible; the parameter (which shadows the field) only picks
     * the icon, with the edit icon for true and the accept icon for false.
     */
    public void setNextIcon(boolean isEdit) {
        _toolbar.showEditButton(true);
        if (isEdit) {
            _toolbar.setEditIcon(R.drawable.ic_action_edit);
        } else {
            _toolbar.setEditIcon(R.drawable.ic_action_accept);
        }
    }


    /**
     * The listener finishes the activity when the back stack count reaches 0, and it calls
     * onResume on the fragment at index count − 1 of the manager's fragment list.
     */
    private FragmentManager.OnBackStackChangedListener getListener() {
        FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();

                if (manager != null) {
                    int backStackEntryCount = manager.getBackStackEntryCount();
                    if (backStackEntryCount == 0) {
                        finish();
                    }
                    Fragment fragment = manager.getFragments().get(backStackEntryCount - 1);
                    fragment.onResume();
                }
            }
        };
        return (result);
    }


    private void closeMenu() {
        menuView.closeMenu();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_iv:
                menuView.setVisibility(View.VISIBLE);
                break;

            case R.id.next:
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                // The next button is forwarded to whichever of the three fragment types occupies
                // the container; any other fragment ignores it.
                if (f instanceof BaseStationSettingsFragment) {
                    ((BaseStationSettingsFragment) f).clickNext();
                } else if (f instanceof BaseStationProgramming) {
                    ((BaseStationProgramming) f).clickNext();
                } else if(f instanceof PersonalProfileFragment) {
                    // The flag is flipped before updating the icon and the fragment, so both get
                    // the new mode: from true, the accept icon shows and the fragment receives
                    // false.
                    isEdit = !isEdit;
                    setNextIcon(isEdit);
                    ((PersonalProfileFragment) f).clickNext(isEdit);
                }
                break;
            // The edit button does the same toggle, but only for the profile fragment.
            case R.id.edit:
                Fragment f1 = getSupportFragmentManager().findFragmentById(R.id.container);
                if(f1 instanceof PersonalProfileFragment){
                    isEdit = !isEdit;
                    setNextIcon(isEdit);
                    ((PersonalProfileFragment) f1).clickNext(isEdit);
                }
                break;
            default:
                break;
        }
    }
}
