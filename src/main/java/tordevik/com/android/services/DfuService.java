/*
 * Nordic DFU service whose progress notifications open HomePackActivity and which always runs with
 * debug mode on.
 */
package tordevik.com.android.services;

import android.app.Activity;

import tordevik.com.android.activities.HomePackActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return HomePackActivity.class;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }
}
