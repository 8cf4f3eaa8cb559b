/*
 * Walks the user through a set of problems ("exceptions") passed in the launching intent, showing
 * one fragment per exception. The intent carries a serializable map from a key (the generic key or
 * a dog slug) to a list of exceptions. onCreate reorders the map so the generic entry comes first,
 * builds an iterator over it, turns setup mode on and calls run. run moves through the current
 * list and then the iterator. Each shown fragment calls onFinish, which marks the active exception
 * as done and calls run again, until run sets the result and finishes the activity.
 */
package tordevik.com.android.activities;

import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.fragments.ExceptionLocationFragment;
import tordevik.com.android.fragments.ExceptionSafePlaceFragment;
import tordevik.com.android.fragments.ExceptionSubscriptionMissing;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.managers.ExceptionManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExceptionActivity extends FBActionBarActivity implements CommonFragmentContainer {

    static final String TAG = "ExceptionActivity";

    /**
     * Map key for exceptions not tied to a dog; its entry is always iterated first and never loads
     * a dog.
     */
    public static final String GENERIC_EXCEPTION = "generic_exceptions";

    /**
     * Iterator over the ordered map entries; run takes the next entry only once the current list
     * is used up.
     */
    private Iterator iterator;

    /**
     * Exceptions already finished, per map key; filled by addExceptionToSkip and read by run so a
     * finished exception is passed over instead of shown again.
     */
    private HashMap<String, ArrayList<ExceptionManager.EXCEPTION>> skippedExceptions;
    /**
     * Bundle handed to the fragments through getSavedMainFragmentState; run refreshes it whenever
     * a dog is known.
     */
    private Bundle mainFragmentArgs = null;

    private Toolbar toolbar;
    private ImageView backButton;
    private TextView nextButton;

    // Variables
    private Dog dog;
    private String keyException;
    /**
     * Current map entry; null until the first run call, which is how run detects its first call.
     */
    private Map.Entry detectedExceptions = null;
    private ArrayList<ExceptionManager.EXCEPTION> exceptions;
    /**
     * Position of the next exception to show in the current list; it equals the list size once
     * that list is done.
     */
    private int exceptionIdx = 0;
    /**
     * Key and exception of the fragment on screen, kept so onFinish can record exactly that pair
     * as finished.
     */
    private Pair<String, ExceptionManager.EXCEPTION> activeException;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception);
        logi("Created");
        // Must exist before run is first called, since run reads it on every call.
        skippedExceptions = new HashMap<>();

        initializeToolbar();

        HashMap<String, ArrayList<ExceptionManager.EXCEPTION>> exceptionsMap;
        exceptionsMap = (HashMap<String, ArrayList<ExceptionManager.EXCEPTION>>) getIntent().getExtras().getSerializable("exceptions");

        // LinkedHashMap iterates in insertion order, so the generic entry put first is handled
        // first; the dog entries follow in the incoming HashMap's order.
        LinkedHashMap<String, ArrayList<ExceptionManager.EXCEPTION>> orderedExceptionMap = new LinkedHashMap<>();


        if (exceptionsMap.containsKey(GENERIC_EXCEPTION)) {

            ArrayList genericExceptions = exceptionsMap.get(GENERIC_EXCEPTION);
            orderedExceptionMap.put(GENERIC_EXCEPTION, genericExceptions);
            // Taken out of the incoming map so the putAll below adds only the dog-keyed entries.
            exceptionsMap.remove(GENERIC_EXCEPTION);
        }

        orderedExceptionMap.putAll(exceptionsMap);

        iterator = orderedExceptionMap.entrySet().iterator();
        ((FBApplication) getApplication()).wasInExceptionStatus = true;

        logi("onCreate() setSetupMode:true");
        // Setup mode stays on for the whole flow; run turns it off when every exception has been
        // shown, and onDestroy turns it off again.
        DataManager.getInstance(getApplicationContext()).setSetupMode(true);
        // Shows the first fragment, or finishes at once if the map has no entries.
        run();

    }

    private void initializeToolbar() {

        toolbar = findViewById(R.id.exception_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        backButton = findViewById(R.id.back);
        nextButton = findViewById(R.id.next);
        // The toolbar back arrow pops one fragment; the system back key is ignored by
        // onBackPressed.
        backButton.setOnClickListener(v -> getSupportFragmentManager().popBackStack());

        nextButton.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_med));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Left empty so the back key cannot leave the flow; fragments move it forward through
     * onFinish.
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

    /**
     * Shows the next exception's fragment or ends the activity, recursing past entries it will not
     * show; every recursion raises exceptionIdx first, so it always terminates. Example: {generic:
     * [LOCATION_DISABLED], "rex": [SAFE_PLACE_MISSING, SUBSCRIPTION_MISSING]} shows the location
     * screen, then rex's safe-place and subscription screens, then finishes.
     */
    private void run() {

        Fragment fragment;
        String fragmentName = "";

        logi("Run next exception");

        // First run, or the current list of exceptions is done
        if (detectedExceptions == null || exceptionIdx == exceptions.size()) {

            if (iterator.hasNext()) {
                exceptionIdx = 0;
                detectedExceptions = (Map.Entry) iterator.next();
                keyException = detectedExceptions.getKey().toString();
                // Because the generic entry is always first, dog is still null while generic
                // exceptions run; a dog entry replaces it below.
                exceptions = (ArrayList<ExceptionManager.EXCEPTION>) detectedExceptions.getValue();

                // Non-generic exceptions are keyed by dog slug
                if (!keyException.equals(GENERIC_EXCEPTION)) {
                    dog = Utils.getDogObject(getApplicationContext(), keyException);
                }

            } else {

                logi("All exceptions showed");
                logi("run() setSetupMode:false");
                DataManager.getInstance(getApplicationContext()).setSetupMode(false);
                logi("Request user dashboard checkException:false");
                DataManager.getInstance(getApplicationContext()).fetchUserDashboard(false);
                // Result code 1 tells the caller the whole list was walked.
                setResult(1);
                finish();

                return;
            }
        }

        ExceptionManager.EXCEPTION exception = exceptions.get(exceptionIdx);

        logi("Exception:" + exception.toString());

        // If the exception needs to be skipped, move on to the next exception
        if (skippedExceptions.containsKey(keyException)
                && skippedExceptions.get(keyException).contains(exception)) {

            logi("Exception to skip");
            exceptionIdx++;

            run();

            return;
        }

        // Recorded so that addExceptionToSkip knows which key and exception the visible fragment
        // belongs to.
        activeException = new Pair<>(detectedExceptions.getKey().toString(), exception);

        // With a known dog, the shared state carries the dog and a one-slug list for the fragment
        // to read.
        if (dog != null) {

            logi("dogName:" + dog.get_name() + " dogSlug:" + dog.get_slug());

            ArrayList<String> mDogIds = new ArrayList<String>();
            mDogIds.add(dog.get_slug());

            Bundle args = new Bundle();
            args.putParcelable("dog", dog);
            args.putStringArrayList("dog_slugs", mDogIds);

            setMainFragmentState(args);
        }

        switch (exception) {

            // All three location problems share one fragment, which is told which exception it is
            // handling.
            case LOCATION_PERMISSION_DENIED:
            case LOCATION_BACKGROUND_DENIED:
            case LOCATION_DISABLED:
                fragment = ExceptionLocationFragment.newInstance(exception);
                fragmentName = "exceptionLocation";
                break;

            case SAFE_PLACE_MISSING:
                fragment = ExceptionSafePlaceFragment.newInstance(dog);
                fragmentName = "exceptionSafePlace";
                break;

            case SUBSCRIPTION_MISSING:
                fragment = ExceptionSubscriptionMissing.newInstance(dog);
                fragmentName = "exceptionSubscription";
                break;

            default:
                fragment = null;
                fragmentName = "";

        }

        // Exceptions with no screen are passed over silently, in the same way as skipped ones.
        if (fragment == null) {

            logi("Invalid fragmentName:" + fragmentName + " fragment:" + fragment);
            exceptionIdx++;
            run();
            return;
        }

        // Advanced before the transaction, so the next run call starts at the following exception.
        exceptionIdx++;

        // commitAllowingStateLoss still commits after the activity's state has been saved, where
        // commit() would throw.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(fragmentName)
                .commitAllowingStateLoss();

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
     * Called by a fragment when it is done: marks its exception as finished, then shows the next
     * one.
     */
    @Override
    public void onFinish() {

        logi("Finish exception");
        addExceptionToSkip();
        run();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logi("onDestroy() setSetupMode:false");
        // Clears setup mode even if the activity is destroyed before the list is done.
        DataManager.getInstance(getApplicationContext()).setSetupMode(false);
    }

    /**
     * Appends activeException's exception under its key, creating the list the first time; run
     * must have set activeException first.
     */
    private void addExceptionToSkip() {

        ArrayList<ExceptionManager.EXCEPTION> exceptionSkipped;

        if (skippedExceptions.containsKey(activeException.first)) {
            exceptionSkipped = skippedExceptions.get(activeException.first);
        }
        else {
            exceptionSkipped = new ArrayList<>();
        }

        exceptionSkipped.add(activeException.second);

        // Needed when the list was just created; for an existing list it stores the same list
        // again.
        skippedExceptions.put(activeException.first, exceptionSkipped);
    }

    /**
     * Writes each message both to the file log and to logcat under TAG.
     */
    private void logi(String msg) {
        FileLog.getInstance(getApplicationContext()).appendLog(TAG + " " + msg);
        Log.i(TAG, " " + msg);
    }

}
