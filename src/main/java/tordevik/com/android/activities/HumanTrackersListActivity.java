/*
 * Shows one HumanTrackerFragment in R.id.container under a toolbar, with a slide-out MenuView.
 * onCreate must run initializeToolbar before it reads the extras, because the menu view used right
 * after is looked up there. Back closes an open menu first, and only leaves the screen when no
 * menu is open.
 */
package tordevik.com.android.activities;

import android.os.Bundle;
import android.view.View;

import tordevik.com.android.R;
import tordevik.com.android.components.MenuView;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.fragments.HumanTrackerFragment;

/**
 * The human activity monitors screen (menu, settings): hosts HumanTrackerFragment under the
 * toolbar, with the side menu filled from the "userName", "user_id" and "show_discovery" extras.
 */
public class HumanTrackersListActivity extends FBActionBarActivity implements View.OnClickListener {

    private ToolBarView _toolbar;
    private MenuView menuView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_human_trackers);
        initializeToolbar();

        String name = getIntent().getStringExtra("userName");
        // If the extra is absent, -1 is used and passed to showProfilePic as it is.
        int user_id = getIntent().getIntExtra("user_id", -1);
        menuView.showDiscovery(getIntent().getBooleanExtra("show_discovery", false));
        menuView.showProfilePic(user_id, name);

        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, HumanTrackerFragment.newInstance())
                    .commit();
        }
    }

    private void initializeToolbar() {
        _toolbar = (ToolBarView) findViewById(R.id.toolbar);
        _toolbar.setTitle(getString(R.string.human_tracker_toolbar_title));
        // onClick acts only on a view whose id is menu_iv and ignores every other id.
        _toolbar.setOnClickListener(this);
        menuView = (MenuView) findViewById(R.id.menu_view);
        menuView.setActivity(this);
    }

    @Override
    public void onBackPressed() {
        // A visible menu scroll view means the menu is open, so back closes it and stays on this
        // screen.
        if (menuView.getScrollVisibility() == View.VISIBLE) {
            menuView.closeMenu();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_iv:
                menuView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
}
