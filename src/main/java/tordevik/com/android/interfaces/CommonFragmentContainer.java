/*
 * Contract a host screen offers its fragments: showing or hiding the back arrow, next button and
 * toolbar, keeping main fragment state, and finishing.
 */
package tordevik.com.android.interfaces;

import android.os.Bundle;

public interface CommonFragmentContainer {

    void showBackArrow();

    void hideBackArrow();

    Bundle getSavedMainFragmentState();

    void setMainFragmentState(Bundle mainFragmentState);

    void showNextButton();

    void hideNextButton();

    void showToolBar();

    void hideToolBar();

    void onFinish();
}
