/*
 * On any broadcast, without looking at the intent, hands ExceptionManager a one-element array
 * holding LOCATION_DISABLED so it runs its handling for that case.
 */
package tordevik.com.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tordevik.com.android.managers.ExceptionManager;

public class GpsLocationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ExceptionManager.EXCEPTION[] exceptions = new ExceptionManager.EXCEPTION[1];
		exceptions[0] = ExceptionManager.EXCEPTION.LOCATION_DISABLED;
		ExceptionManager.getInstance(context).run(exceptions);
	}
}
