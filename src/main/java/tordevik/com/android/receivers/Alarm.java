/*
 * Schedules itself as a repeating wake-up broadcast and, on each firing, starts the BLE scanner
 * service when the user has background sync turned on.
 */
package tordevik.com.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.services.BleScannerService;

public class Alarm extends BroadcastReceiver {

	public void setAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, Alarm.class);
		// From Android 12 a PendingIntent must state its mutability, or its creation throws
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
		// The first firing is now, then every 1000*60*20 = 1,200,000 ms, or 20 minutes; RTC_WAKEUP
		// wakes the device for it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				1000 * 60 * 20,pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, BleScannerService.class);
		// The alarm keeps firing while sync is off; only the service start is skipped.
		if (AppSharedPreferences.isBackgroundSyncOn(context)) {
			context.startService(i);
		}

	}
}
