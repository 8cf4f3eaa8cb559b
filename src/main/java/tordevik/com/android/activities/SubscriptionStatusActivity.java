/*
 * Hosts SubscriptionStatusFragment for the dog passed in the "dog" extra and returns that dog
 * under "EDITED_DOG" when the screen closes. DataManager's setup mode is on from onCreate until
 * onDestroy, covering the whole life of the screen. The dog is also kept in a Bundle that
 * fragments read through the CommonFragmentContainer methods. The toolbar and back-arrow methods
 * of that interface do nothing here; only the save button's visibility can be changed.
 */
package tordevik.com.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tordevik.com.android.R;
import tordevik.com.android.fragments.SubscriptionStatusFragment;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

public class SubscriptionStatusActivity extends FBActionBarActivity implements View.OnClickListener,
        CommonFragmentContainer {
    private Dog dog;
    /**
     * Starts as a Bundle holding the dog under "dog"; fragments can replace it through
     * setMainFragmentState.
     */
    private Bundle mainFragmentArgs; // bundle object that holds the state of the fragment on the top
    private ImageView mBackImageView;
    private TextView mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_status);
        Utils.logi(getApplicationContext(), "SubscriptionStatus", "onCreate() setSetupMode:true");
        DataManager.getInstance(getApplicationContext()).setSetupMode(true);
        dog = getIntent().getParcelableExtra("dog");
        Bundle bundle = savedInstanceState != null ? savedInstanceState.getBundle("mainFragmentArgs") : null;
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putParcelable("dog", dog);
        }
        // The state bundle is filled before the fragment is added, so the fragment finds the dog
        // as soon as it reads the saved state.
        setMainFragmentState(bundle);
        initUI();
        if (savedInstanceState == null) {
            openStatusFragment();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("mainFragmentArgs", mainFragmentArgs);
    }

    /**
     * Always returns RESULT_OK with the dog object, whether or not anything changed. It finishes
     * directly instead of popping fragments, so the toolbar back icon is the only path that pops
     * the back stack.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("EDITED_DOG", dog);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        Utils.logi(getApplicationContext(), "SubscriptionStatus", "onDestroy() setSetupMode:false");
        // Turns off the setup mode switched on in onCreate, so the flag is cleared however the
        // activity ends.
        DataManager.getInstance(getApplicationContext()).setSetupMode(false);
        super.onDestroy();
    }

    private void initUI() {
        mBackImageView = findViewById(R.id.back_iv);
        mSaveButton = findViewById(R.id.save);
        mBackImageView.setOnClickListener(this);
        setFonts();
    }

    private void setFonts() {
        ((TextView)findViewById(R.id.toolbar_title)).setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_heavy));
    }

    private void openStatusFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SubscriptionStatusFragment.newInstance())
                .addToBackStack("subscriptionStatus").commit();
    }

    @Override
    public void hideToolBar() {}

    @Override
    public void hideBackArrow() {}

    @Override
    public void showToolBar() {}

    @Override
    public void showBackArrow() {}

    @Override
    public void hideNextButton() {}

    @Override
    public void showNextButton() {}

    public void hideSaveButton(){
        mSaveButton.setVisibility(View.GONE);
    }

    public void showSaveButton(){
        mSaveButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.container);
        // If the status fragment is on top, the back icon closes the activity with its result. If
        // a fragment opened above it is on top, the icon pops back to the status fragment.
        switch (view.getId()) {
            case R.id.back_iv:
                if (fragment instanceof SubscriptionStatusFragment) {
                    onBackPressed();
                } else {
                    fragmentManager.popBackStack();
                }
                break;
        }
    }

    @Override
    public void setMainFragmentState(Bundle bundle) {
        mainFragmentArgs = bundle;
    }

    @Override
    public Bundle getSavedMainFragmentState() {
        return mainFragmentArgs;
    }

    /**
     * A fragment that calls onFinish ends the activity with the same "EDITED_DOG" result as
     * pressing back.
     */
    @Override
    public void onFinish() {
        onBackPressed();
    }
}
