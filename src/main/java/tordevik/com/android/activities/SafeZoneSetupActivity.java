/*
 * Runs a fixed setup flow for one dog taken from the intent extra "dog": the firmware update
 * check, then safe places, then either a subscription screen or the home screen. fwUpdateRoutine
 * tells onFinish which step just ended. The shared main-fragment bundle carries the dog, a
 * one-slug list and the "subscription_process" flag, and fragments may replace it through
 * setMainFragmentState. A LiveData observer keeps dog current until the safe-place step ends.
 */
package tordevik.com.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import tordevik.com.android.R;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.fragments.FirmwareUpdateCheckFragment;
import tordevik.com.android.fragments.PlacesFragment;
import tordevik.com.android.fragments.SubscriptionSelectFragment;
import tordevik.com.android.fragments.SubscriptionStatusPartnerElancoFragment;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;

public class SafeZoneSetupActivity extends FBActionBarActivity implements CommonFragmentContainer {

    private Bundle mMainFragmentArgs;
    private Toolbar _toolbar;
    private TextView nextButton;
    private ImageView backButton;
    /**
     * True while the firmware step is showing; onFinish sets it to false the first time it runs.
     */
    private boolean fwUpdateRoutine = true;
    private Dog dog;
    private LiveData<DogEntity> liveDogEntity;

    private Observer<DogEntity> dogEntityObserver = dogEntity -> {
        dog = dogEntity.toDog(); // keep the local dog in sync with the database
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.safezone_setup_layout);

        dog = getIntent().getParcelableExtra("dog");

        ArrayList<String> mDogIds = new ArrayList<String>();

        mDogIds.add(dog.get_slug());

        mMainFragmentArgs = new Bundle();
        mMainFragmentArgs.putParcelable("dog", dog);
        mMainFragmentArgs.putStringArrayList("dog_slugs", mDogIds);
        // Starts false, so after safe places a subscription screen follows; a fragment that stores
        // true sends the flow home on its next onFinish.
        mMainFragmentArgs.putBoolean("subscription_process",false);

        liveDogEntity = DataManager.getInstance(this).watchDog(dog.get_slug());
        // observeForever is not tied to the lifecycle, so onFinish or onDestroy removes the
        // observer explicitly.
        liveDogEntity.observeForever(dogEntityObserver);

        initializeToolbar();

        moveToFwUpdateStep();

    }

    @Override
    protected void onDestroy() {
        if (liveDogEntity != null) {
            liveDogEntity.removeObserver(dogEntityObserver);
        }
        super.onDestroy();
    }

    private void initializeToolbar() {
        _toolbar = findViewById(R.id.safezone_toolbar);
        setSupportActionBar(_toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        backButton = findViewById(R.id.back);
        nextButton = findViewById(R.id.next);

        backButton.setOnClickListener(v -> getSupportFragmentManager().popBackStack());

        nextButton.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_med));
    }

    @Override
    public void hideToolBar() {
    }

    @Override
    public void showToolBar() {
    }


    /**
     * Back key ignored; only the toolbar back arrow pops a fragment.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }


    /**
     * First step, shown from onCreate; the slide animations enter from the right and, on pop, exit
     * to the right.
     */
    public void moveToFwUpdateStep() {

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, FirmwareUpdateCheckFragment.newInstance())
                .addToBackStack("fwUpdate")
                .commit();
    }

    /**
     * Second step, reached from the first onFinish call.
     */
    public void moveToSafePlaceStep() {

        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, PlacesFragment.newInstance())
                .addToBackStack("safePlace")
                .commit();

    }


    @Override
    public void hideBackArrow() {
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void showBackArrow() {
        backButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNextButton() {
        nextButton.setVisibility(View.GONE);
    }

    @Override
    public void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinish() {

        // The first call means the firmware step has ended, so the safe-place step follows.
        if(fwUpdateRoutine){
            fwUpdateRoutine = false;
            moveToSafePlaceStep();
        } else {
            // Read from whichever bundle is current, since a fragment may have replaced it; a
            // bundle without the key yields false.
            boolean isSubscriptionProcessFlowOver = getSavedMainFragmentState().getBoolean("subscription_process");

            // Removed once the safe-place step has ended; dog keeps its last synced value after
            // that.
            if (liveDogEntity != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    liveDogEntity.removeObserver(dogEntityObserver);
                });
            }

            // Example: the safe-place step finishes with the flag false, so a subscription screen
            // is shown; if that screen stores true and calls onFinish, this branch sends the user
            // home.
            if (isSubscriptionProcessFlowOver) {
                goToHomePack();
            }else {
                Fragment fragment = SubscriptionSelectFragment.newInstance();
                // The partner flag on the synced dog picks which subscription screen replaces the
                // default one.
                if (dog.isElancoPartner()) {
                    fragment = SubscriptionStatusPartnerElancoFragment.newInstance();
                }
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                        .replace(R.id.container, fragment)
                        .addToBackStack("billingFragment")
                        .commit();
            }
        }

    }

    @Override
    public void setMainFragmentState(Bundle args) {
        mMainFragmentArgs = args;
    }

    @Override
    public Bundle getSavedMainFragmentState() {
        return mMainFragmentArgs;
    }

    /**
     * Turns setup mode off and opens HomePackActivity with CLEAR_TOP, which clears any activities
     * above an existing instance in the task; then closes this screen.
     */
    public void goToHomePack() {
        Utils.logi(getApplicationContext(), "InviteContacts", "goToHomePack() setSetupMode:false");
        DataManager.getInstance(getApplicationContext()).setSetupMode(false);
        Intent intent = new Intent(this, HomePackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
