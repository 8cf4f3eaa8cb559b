/*
 * Base for plain Activity screens that reports foreground changes to FBApplication the same way
 * FBActionBarActivity does. It starts the transition timer on pause, stops it on resume, and keeps
 * needRefresh set once the app was in the background, but it does not track visibility.
 */
package tordevik.com.android.activities;

import android.app.Activity;

import tordevik.com.android.common.FBApplication;

public class TordeVikActivity extends Activity {

    @Override
    protected void onPause() {
        super.onPause();
        ((FBApplication) getApplication()).startActivityTransitionTimer();
        ((FBApplication) getApplication()).onUIPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FBApplication myApp = ((FBApplication) this.getApplication());
        if (myApp.wasInBackground || myApp.needRefresh) {
            myApp.needRefresh = true;
        }
        ((FBApplication) getApplication()).stopActivityTransitionTimer();
        myApp.onUIResume();

    }

}
