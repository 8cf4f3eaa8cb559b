/*
 * Runs an ordered queue of setup steps for one dog; the step names come in the intent's "types"
 * list and the dog under NewEditDogActivity.ARGS_EDIT_DOG. onCreate shows the first step. Each
 * fragment's onFinish takes the next name from the queue, and an empty queue sets RESULT_OK and
 * finishes. While the steps run, a LiveData observer keeps the dog field in step with the
 * database, and it is removed when the flow ends.
 */
package tordevik.com.android.activities;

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
import java.util.LinkedList;

public class GpsSetupActivity extends FBActionBarActivity implements CommonFragmentContainer {
    private Toolbar toolbar;
    private TextView nextButton;
    private ImageView backButton;
    /**
     * Remaining step names; poll removes the head, which is the step to show next.
     */
    private LinkedList<String> types;
    private Dog dog;
    private Bundle mainFragmentArgs = null;
    /**
     * Watched with observeForever, so it is not bound to the activity's lifecycle and must be
     * removed explicitly in onFinish.
     */
    private LiveData<DogEntity> liveDogEntity;

    private Observer<DogEntity> dogEntityObserver = dogEntity -> {
        dog = dogEntity.toDog(); // keep the local dog in sync with the database
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gps_setup);

        dog = getIntent().getExtras().getParcelable(NewEditDogActivity.ARGS_EDIT_DOG);
        // Copied into a LinkedList so poll can consume the steps one at a time.
        types = new LinkedList<>(getIntent().getStringArrayListExtra("types"));

        ArrayList<String> mDogIds = new ArrayList<>();
        mDogIds.add(dog.get_slug());

        Bundle args = new Bundle();
        args.putParcelable("dog", dog);
        args.putStringArrayList("dog_slugs", mDogIds);

        // The fragments read the dog and a one-slug list from this bundle through
        // getSavedMainFragmentState.
        setMainFragmentState(args);

        initializeToolbar();

        liveDogEntity = DataManager.getInstance(this).watchDog(dog.get_slug());
        // observeForever delivers updates whatever the lifecycle state, which keeps dog current
        // across all steps.
        liveDogEntity.observeForever(dogEntityObserver);

        run(types.poll());
    }

    @Override
    protected void onDestroy() {
        if (liveDogEntity != null) {
            liveDogEntity.removeObserver(dogEntityObserver);
        }
        super.onDestroy();
    }

    private void initializeToolbar() {

        toolbar = findViewById(R.id.gps_setup_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        backButton = findViewById(R.id.back);
        nextButton = findViewById(R.id.next);
        backButton.setOnClickListener(v -> getSupportFragmentManager().popBackStack());

        nextButton.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_med));

    }

    /**
     * Back key ignored; only the toolbar back arrow pops a fragment.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void hideToolBar() {
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void showToolBar() {
        toolbar.setVisibility(View.VISIBLE);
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

        // poll returns null once the queue is empty, which ends the flow.
        String next = types.poll();
        if (next != null) {
            run(next);
        }
        else {
            if (liveDogEntity != null) {
                // The removal is posted to the main looper, because LiveData requires observer
                // changes on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    liveDogEntity.removeObserver(dogEntityObserver);
                });
            }

            setResult(RESULT_OK);
            finish();
        }

    }

    @Override
    public void setMainFragmentState(Bundle args) {
        mainFragmentArgs = args;
    }

    @Override
    public Bundle getSavedMainFragmentState() {
        return mainFragmentArgs;
    }

    /**
     * Maps a step name to its fragment and shows it. Example: types ["GPS_SETUP_TYPE_FW_UPDATE",
     * "GPS_SETUP_TYPE_SUBSCRIPTION"] shows the firmware check, then a subscription screen, then
     * onFinish finishes with RESULT_OK.
     */
    private void run(String next) {

        Fragment fragment;
        String fragmentName = "";

        switch (next) {

            case "GPS_SETUP_TYPE_FW_UPDATE":
                fragment = FirmwareUpdateCheckFragment.newInstance();
                fragmentName = "fwUpdate";
                break;

            case "GPS_SETUP_TYPE_SAFE_PLACE":
                fragment = PlacesFragment.newInstance();
                fragmentName = "safePlacesFragment";
                break;
            case "GPS_SETUP_TYPE_SUBSCRIPTION":
                // The dog is looked up again by slug, and its partner flag picks which
                // subscription screen is shown.
                Dog currentDog = Utils.getDogObject(this, dog.get_slug());
                if (currentDog.isElancoPartner()) {
                    fragment = SubscriptionStatusPartnerElancoFragment.newInstance();
                } else {
                    fragment = SubscriptionSelectFragment.newInstance();
                }

                fragmentName = "setupSubscriptionFragment";
                break;

            default:
                fragment = null;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(fragmentName)
                .commit();
    }

}
