/*
 * Declares a Runnable sync task plus two callback types through which it reports log lines and
 * exceptions for each device.
 */
package tordevik.com.android.services.alldaysync;

public interface SyncRunnable extends Runnable {
    /**
     * Logs a message for a device.
     */
    interface SyncLog {
        void call(String device, String tag, String msg);
    }

    /**
     * Logs an exception for a device.
     */
    interface SyncLogException {
        void call(String device, Exception e);
    }
}
