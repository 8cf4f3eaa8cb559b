/*
 * Abstract base for the app's BLE services. Subclasses supply initialize, connect-to-Dog and
 * listener setup, and they keep the serial_number and isConnected state that isConnected()
 * reports.
 */
package tordevik.com.android.services;

import android.app.Service;

import tordevik.com.android.listeners.TordeVikBleListener;
import tordevik.com.android.models.Dog;

public abstract class TordeVikBleService extends Service {
    protected String serial_number;
    protected boolean isConnected;

    public abstract boolean initialize();
    public abstract boolean connect(final Dog d);
    public abstract void setListener(TordeVikBleListener listener);

    public boolean isConnected(){
        return isConnected;
    }
}
