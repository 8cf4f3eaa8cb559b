/*
 * Base activity that reports foreground changes to FBApplication. Each pause starts the transition
 * timer, each resume stops it, and isVisible is true only between onResume and onPause.
 */
package tordevik.com.android.activities;

import androidx.appcompat.app.AppCompatActivity;

import tordevik.com.android.common.FBApplication;

public class FBActionBarActivity extends AppCompatActivity {

    private boolean isVisible;

    @Override
    protected void onPause() {
        super.onPause();
        ((FBApplication) getApplication()).startActivityTransitionTimer();
        isVisible = false;
        ((FBApplication) getApplication()).onUIPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FBApplication myApp = ((FBApplication) this.getApplication());
        // Once the app reports it was in the background, needRefresh is set, and nothing here
        // clears it again.
        if (myApp.wasInBackground || myApp.needRefresh) {
            myApp.needRefresh = true;
        }
        ((FBApplication) getApplication()).stopActivityTransitionTimer();
        isVisible = true;
        myApp.onUIResume();

    }

    public boolean isVisible() {
        return isVisible;
    }

}
