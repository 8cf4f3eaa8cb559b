/*
 * Turns broadcast intents carrying GATT events into calls on overridable hooks. onReceive matches
 * the intent action against fixed action strings and passes the UUID, data bytes or status extras
 * to the matching method. Every hook is an empty default, so a subclass overrides only the events
 * it needs.
 */
package com.tordevik.android.lib.ble.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public abstract class BleEventReceiver extends BroadcastReceiver
{
	static final String TAG = BleEventReceiver.class.getSimpleName();
	
    public void onGattConnected() { }
    
    public void onGattDisconnected() { }
    
    public void onServicesDiscovered() { }
    
    public void onDataRead(UUID characteristicUuid, byte[] value) { }
    
    public void onCharacteristicChanged(UUID characteristicUuid, byte[] value) { }
    
    public void onDataWrite(byte[] value) { }
    
    public void onActionReceived(Context context, String action, Intent intent) { }
    
    public void onGattErrorStatus(int status) { }

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		// Read for every action before dispatch; it is null when the intent has no UUID extra, and
		// only the changed and data-read hooks use it.
		final UUID uuid = (UUID)intent.getSerializableExtra("com.tordevik.ble.EXTRA_UUID");
		if ("com.tordevik.ble.ACTION_GATT_CONNECTED".equals(action)) {
			onGattConnected();
        } else if ("com.tordevik.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
        	onGattDisconnected();
        } else if ("com.tordevik.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            onServicesDiscovered();
        }
        else if ("com.tordevik.ble.ACTION_CHAR_CHANGED".equals(action))
        {
        	onCharacteristicChanged(uuid, intent.getByteArrayExtra("com.tordevik.ble.EXTRA_DATA"));
        }
        else if ("com.tordevik.ble.ACTION_DATA_AVAILABLE".equals(action))
        {
        	onDataRead(uuid, intent.getByteArrayExtra("com.tordevik.ble.EXTRA_DATA"));
        }
        else if ("com.tordevik.ble.ACTION_DATA_WRITE".equals(action))
        {
        	onDataWrite(intent.getByteArrayExtra("com.tordevik.ble.EXTRA_DATA"));
        }
        else if ("com.tordevik.ble.ACTION_GATT_ERR_STATUS".equals(action))
        {
        	// A missing status extra arrives as -1.
        	onGattErrorStatus(intent.getIntExtra("com.tordevik.ble.EXTRA_STATUS", -1));
        }
        else
        {
        	// Any other action, including a null one, lands here with the context and intent
        	// untouched, so subclasses can handle their own broadcasts.
        	onActionReceived(context, action, intent);
        }		
	}
}
