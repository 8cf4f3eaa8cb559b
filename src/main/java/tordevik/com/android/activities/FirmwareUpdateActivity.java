/*
 * Hosts the firmware update check fragment for one dog taken from the intent extra "dog". The dog
 * is put into the main fragment state bundle before the fragment is added, so the fragment can
 * read it through getSavedMainFragmentState. Only the next button is wired; the toolbar and
 * back-arrow hooks and onFinish do nothing, and the back key closes the screen.
 */
package tordevik.com.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import tordevik.com.android.R;
import tordevik.com.android.fragments.FirmwareUpdateCheckFragment;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

public class FirmwareUpdateActivity extends FBActionBarActivity implements CommonFragmentContainer {

    private Toolbar toolbar;
    private ImageView backButton;
    private TextView nextButton;
    private Bundle mainFragmentArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firmware_update);

        Dog dog = getIntent().getParcelableExtra("dog");

        Bundle args = new Bundle();
        args.putParcelable("dog", dog);

        // Set before the fragment transaction so the state is in place when the fragment starts.
        setMainFragmentState(args);

        initializeToolbar();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, FirmwareUpdateCheckFragment.newInstance())
                .addToBackStack("subscriptionStatus")
                .commit();
    }

    private void initializeToolbar() {

        toolbar = findViewById(R.id.fw_update_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        nextButton = findViewById(R.id.next);

        nextButton.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_med));

    }

    @Override
    public void hideToolBar() {
    }

    @Override
    public void showToolBar() {
    }

    @Override
    public void hideBackArrow() {
    }

    @Override
    public void showBackArrow() {
    }

    @Override
    public void hideNextButton() {
        // INVISIBLE rather than GONE keeps the button's space in the toolbar, so nothing around it
        // shifts.
        nextButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing happens when the fragment reports it is done; the back key is what leaves this
     * screen.
     */
    @Override
    public void onFinish() {
    }

    @Override
    public void setMainFragmentState(Bundle args) {
        mainFragmentArgs = args;
    }

    @Override
    public Bundle getSavedMainFragmentState() {
        return mainFragmentArgs;
    }

    @Override
    public void onBackPressed() {
        // The back key closes the activity at once instead of popping the fragment.
        finish();
    }
}
