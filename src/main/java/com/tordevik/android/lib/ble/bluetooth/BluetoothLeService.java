package com.tordevik.android.lib.ble.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Bound service that owns the GATT connection to one device. Each GATT event becomes an intent
 * with the ACTION_* and EXTRA_* names that BleEventReceiver decodes; it is handed, on the main
 * thread, to the receiver attached with setListener, or, while none is attached, sent as a local
 * broadcast to the receivers registered with populateFilter. GATT writes (characteristic values
 * and the notification descriptor) run one at a time, each after the previous one completed.
 */
public class BluetoothLeService extends Service
{
	static final String TAG = BluetoothLeService.class.getSimpleName();

	public static final String ACTION_GATT_CONNECTED			= "com.tordevik.ble.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED			= "com.tordevik.ble.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED	= "com.tordevik.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_CHAR_CHANGED				= "com.tordevik.ble.ACTION_CHAR_CHANGED";
	public static final String ACTION_DATA_WRITE				= "com.tordevik.ble.ACTION_DATA_WRITE";
	public static final String ACTION_GATT_ERR_STATUS			= "com.tordevik.ble.ACTION_GATT_ERR_STATUS";

	public static final String EXTRA_UUID		= "com.tordevik.ble.EXTRA_UUID";
	public static final String EXTRA_DATA		= "com.tordevik.ble.EXTRA_DATA";
	public static final String EXTRA_STATUS		= "com.tordevik.ble.EXTRA_STATUS";

	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString(TordeVikDevice.NOTIFICATIONS_DESCRIPTOR_ID);

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Queue<Runnable> mWriteQueue = new LinkedList<Runnable>();
	private boolean mWriting = false;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;
	private BleEventReceiver mListener;

	public class LocalBinder extends Binder
	{
		public BluetoothLeService getService()
		{
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// the last client is gone: release the connection
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		return super.onUnbind(intent);
	}

	public static IntentFilter populateFilter(IntentFilter filter)
	{
		filter.addAction(ACTION_GATT_CONNECTED);
		filter.addAction(ACTION_GATT_DISCONNECTED);
		filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(ACTION_CHAR_CHANGED);
		filter.addAction(ACTION_DATA_WRITE);
		filter.addAction(ACTION_GATT_ERR_STATUS);
		return filter;
	}

	public void setListener(BleEventReceiver listener)
	{
		mListener = listener;
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 *
	 * @return false when there is no Bluetooth adapter
	 */
	public boolean initialize()
	{
		if (mBluetoothManager == null)
		{
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
			{
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null)
		{
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Connects to the GATT server of the device; the outcome arrives as ACTION_GATT_CONNECTED or
	 * ACTION_GATT_DISCONNECTED.
	 *
	 * @return true if the connection attempt was started
	 */
	public boolean connect(String address)
	{
		if (mBluetoothAdapter == null || address == null)
		{
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// the device we last talked to: reconnect on the same GATT client
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null)
		{
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			return mBluetoothGatt.connect();
		}

		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.close();
		}
		clearWrites();

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		Log.d(TAG, "Trying to create a new connection to " + address);
		return mBluetoothGatt != null;
	}

	public void disconnect()
	{
		if (mBluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothGatt not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	public List<BluetoothGattService> getSupportedGattServices()
	{
		if (mBluetoothGatt == null)
			return new ArrayList<BluetoothGattService>();
		return mBluetoothGatt.getServices();
	}

	/**
	 * Enables or disables notifications of the characteristic, locally and on the device (its
	 * client characteristic configuration descriptor).
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
	{
		if (mBluetoothGatt == null)
		{
			Log.w(TAG, "BluetoothGatt not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

		final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null)
		{
			final byte[] value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
			enqueueWrite(new Runnable()
			{
				@Override
				public void run()
				{
					descriptor.setValue(value);
					if (mBluetoothGatt == null || !mBluetoothGatt.writeDescriptor(descriptor))
					{
						Log.w(TAG, "Descriptor write failed to start");
						nextWrite();
					}
				}
			});
		}
	}

	public void writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] data)
	{
		enqueueWrite(new Runnable()
		{
			@Override
			public void run()
			{
				characteristic.setValue(data);
				if (mBluetoothGatt == null || !mBluetoothGatt.writeCharacteristic(characteristic))
				{
					Log.w(TAG, "Characteristic write failed to start");
					nextWrite();
				}
			}
		});
	}

	private void enqueueWrite(Runnable write)
	{
		boolean idle;
		synchronized (mWriteQueue)
		{
			mWriteQueue.add(write);
			idle = !mWriting;
			mWriting = true;
		}
		if (idle)
			nextWrite();
	}

	private void nextWrite()
	{
		Runnable write;
		synchronized (mWriteQueue)
		{
			write = mWriteQueue.poll();
			mWriting = write != null;
		}
		if (write != null)
			write.run();
	}

	private void clearWrites()
	{
		synchronized (mWriteQueue)
		{
			mWriteQueue.clear();
			mWriting = false;
		}
	}

	private void broadcastUpdate(final Intent intent)
	{
		final BleEventReceiver listener = mListener;
		if (listener != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.onReceive(BluetoothLeService.this, intent);
				}
			});
		}
		else
		{
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

	private void broadcastStatus(int status)
	{
		Intent intent = new Intent(ACTION_GATT_ERR_STATUS);
		intent.putExtra(EXTRA_STATUS, status);
		broadcastUpdate(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				Log.w(TAG, "onConnectionStateChange() status=" + status);
				broadcastStatus(status);
			}

			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				Log.i(TAG, "Connected to GATT server.");
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				Log.i(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Log.i(TAG, "Disconnected from GATT server.");
				clearWrites();
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
			else
			{
				Log.w(TAG, "onServicesDiscovered() status=" + status);
				broadcastStatus(status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			Intent intent = new Intent(ACTION_CHAR_CHANGED);
			intent.putExtra(EXTRA_UUID, characteristic.getUuid());
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			broadcastUpdate(intent);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				Intent intent = new Intent(ACTION_DATA_WRITE);
				intent.putExtra(EXTRA_UUID, characteristic.getUuid());
				intent.putExtra(EXTRA_DATA, characteristic.getValue());
				broadcastUpdate(intent);
			}
			else
			{
				Log.w(TAG, "onCharacteristicWrite() status=" + status);
				broadcastStatus(status);
			}
			nextWrite();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				Log.w(TAG, "onDescriptorWrite() status=" + status);
				broadcastStatus(status);
			}
			nextWrite();
		}
	};
}
