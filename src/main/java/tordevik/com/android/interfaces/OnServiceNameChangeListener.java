/*
 * Callback that passes the new service name string each time it changes.
 */
package tordevik.com.android.interfaces;

public interface OnServiceNameChangeListener {
    void onServiceNameChanged(String serviceName);
}
