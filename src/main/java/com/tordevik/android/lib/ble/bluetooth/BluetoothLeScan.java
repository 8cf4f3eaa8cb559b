/*
 * Runs a time-limited Bluetooth LE scan and reports it through a Listener. initialize must run
 * first to fetch the adapter. start then clears earlier results, starts the adapter scan and posts
 * a timeout that ends it. Each advertisement is checked against a filter and stored by device
 * address. When the scan stops, by timeout, stop or finding a requested address, the listener gets
 * the result map and then onScanStop.
 */
package com.tordevik.android.lib.ble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.tordevik.android.lib.ble.le50.ScanRecord;
import com.tordevik.android.lib.ble.le50.ScanResult;
import com.tordevik.android.lib.ble.protocol.AcpPacketType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothLeScan
{
	static final String TAG = BluetoothLeScan.class.getSimpleName();
	private static final boolean V = false;
	
	private static final long SCAN_PERIOD = 15000; // 15 s
	
	/**
	 * Accepts a device only when its advertised service UUIDs include one of two fixed UUIDs; a
	 * null device or a record without service UUIDs is rejected.
	 */
	private static final DeviceFilter DEF_DEVICE_FILTER = new DeviceFilter()
	{
		@Override
		public boolean isDeviceOfInterest(BluetoothDevice device, ScanRecord record)
		{
			boolean ok = false;
			if (device != null)
			{
	        	List<ParcelUuid> uuids = record.getServiceUuids();
	        	if (uuids != null)
	        	{
	        		for (ParcelUuid uuid : uuids)
	        		{
	        			if(uuid.getUuid().toString().equals("6f66576f-6f66-576f-6b21-617274424669"))
	        			{
	        				ok = true;
	        				break;
	        			}
	        			else if(uuid.getUuid().toString().equals("0000ffa0-0000-1000-8000-00805f9b34fb"))
	        			{
	        				Log.d(TAG, "found the old device");
	        				ok = true;
	        				break;
	        			}
	        		}
	        	}
			}
			
			return ok;
		}
	};
	
	private final Context mContext;
	private Listener mListener;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Built without a looper argument, so posted work runs on the looper of the thread that
	 * creates this scanner.
	 */
	private final Handler mHandler = new Handler();
	
	private boolean mStarted = false;
	private boolean mScanning = false;
    /**
     * Keyed by device address, so repeated advertisements from one device replace its entry with
     * the latest result.
     */
    private final HashMap<String, ScanResult> mScanResults = new HashMap<String, ScanResult>();
	private DeviceFilter mDeviceFilter = DEF_DEVICE_FILTER;
	/**
	 * Fixed when start runs, so setDeviceFilter during a scan only affects the next one.
	 */
	private DeviceFilter mScanFilter = DEF_DEVICE_FILTER;
	private long mScanPeriod = SCAN_PERIOD;
	/**
	 * When set, only an advertisement from this address is kept, and it ends the scan.
	 */
	private String mTargetMacAddress = null;
	
	private final Runnable mStopScan = new Runnable()
	{
		@Override
		public void run()
		{
			scanLeDevice(false);
		}
	};

	public BluetoothLeScan(Context context, Listener listener)
	{
		mContext = context;
		mListener = listener;
	}
	
	public BluetoothLeScan setListener(Listener listener)
	{
		mListener = listener;
		return this;
	}
	
	public BluetoothLeScan setDeviceFilter(DeviceFilter filter)
	{
		mDeviceFilter = filter;
		return this;
	}
	
	public BluetoothLeScan setScanPeriod(long period)
	{
		mScanPeriod = period;
		return this;
	}
	
	public boolean isStarted() { return mStarted; }
	
	public boolean isScanning() { return mScanning; }

	public boolean start()
	{
		// Returns false when a scan was already running; the scan restarts anyway, clearing
		// results and resetting the timeout.
		boolean ok = !mScanning;
		mTargetMacAddress = null;
		mScanFilter = mDeviceFilter;
		scanLeDevice(true);
		return ok;
	}
	
	public boolean start(String target_adddr)
	{
		boolean ok = !mScanning;
		mTargetMacAddress = target_adddr;
		// A targeted scan always uses the default device filter.
		mScanFilter = DEF_DEVICE_FILTER;
		scanLeDevice(true);
		return ok;
	}
	
	public boolean stop()
	{
		boolean ok = mScanning;
		// Removing the pending timeout first makes the stop run once now rather than again later.
		// It runs even with no active scan, so the listener still gets the current map and
		// onScanStop.
		mHandler.removeCallbacks(mStopScan);
		mHandler.post(mStopScan);
		return ok;
	}
	
	/**
	 * Initializes a reference to the local Bluetooth adapter and reports
	 * missing BLE support or a disabled adapter to the listener.
	 *
	 * @return This scanner.
	 */
	public BluetoothLeScan initialize()
	{
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			mListener.onBleNotSupported();
		}
		else
		{
			final BluetoothManager bluetoothManager =
					(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();

			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null)
			{
				mListener.onBluetoothNotSupported();
			}
			else if (!mBluetoothAdapter.isEnabled())
			{
				mListener.onBluetoothAdapterNotEnabled();
			}
			else
			{
				// mStarted is set only here, when the adapter exists and is enabled; each failure
				// path instead calls one listener method.
				mStarted = true;
			}
		}

		return this;
	}
	
	/**
	 * 
	 * @return List of bluetooth devices that's already been paired in the system.
	 */
	public List<BluetoothDevice> getPairedDevices()
	{
		// mBluetoothAdapter is set only by a successful lookup in initialize.
		return new ArrayList<BluetoothDevice>(mBluetoothAdapter.getBondedDevices());
	}
	
	private void scanLeDevice(boolean start)
	{
		if (start)
		{
			// Each scan's map therefore holds only devices seen during that scan.
			mScanResults.clear();
			// Stops scanning after a pre-defined scan period.
			mHandler.removeCallbacks(mStopScan);
			mHandler.postDelayed(mStopScan, mScanPeriod);

			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			mListener.onScanStart();
		}
		else
		{
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mScanning = false;
			// Results are always delivered before onScanStop, whatever stopped the scan.
			mListener.onScanResults(mScanResults);
			mListener.onScanStop();
		}
	}
	
	public void stopBleScan()
    {
    	// Stops only the adapter scan. mScanning stays true and the timeout stays posted, so
    	// results and onScanStop are still reported later.
    	mBluetoothAdapter.stopLeScan(mLeScanCallback);
    }

	// Device scan callback.
    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
    	@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
    	{
	        // Moves the work to mHandler, so filtering and map updates share one thread with the
	        // timeout and stop.
	        mHandler.post(new Runnable()
	        {
	        @Override
	        public void run()
	        {
	        // Drops advertisements queued before the scan stopped.
	        if (!mScanning)
	        {
	        	return;
	        }
	        ScanRecord record = ScanRecord.parseFromBytes(scanRecord);
	        if(mScanFilter.isDeviceOfInterest(device, record))
	        {
	        	ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
	        	if(mTargetMacAddress != null)
	        	{
		        	// The comparison ignores case. The first match is stored, the timeout is
		        	// removed and the scan stops at once, so the listener gets a map holding that
		        	// single device.
		        	if(mTargetMacAddress.equalsIgnoreCase(device.getAddress()))
		        	{
		     	        mScanResults.put(device.getAddress(), result);
		     	        mHandler.removeCallbacks(mStopScan);
		     	        scanLeDevice(false);
		        	}
	        	}	
	        	else
	        	{
	        		//Don't stop the scan
	     	        mScanResults.put(device.getAddress(), result);
	        	}
	        	byte[] arr = record.getBytes();
	        	// The length check keeps the read at index 25 in bounds.
	        	if((arr != null) && (arr.length > 25))
	        	{
		        	AcpPacketType pktType = AcpPacketType.from(arr[25]);
		        	if(pktType == AcpPacketType.ACP_PKT_PAIR_RQST)
		        	{
		        		// Pairing requests are recognized but not handled here.
		        	}
	        	}
			}
	        }
	        });
	    }
    };
    
    public static interface DeviceFilter
    {
    	public boolean isDeviceOfInterest(BluetoothDevice device, ScanRecord record);
	}
    
    public static interface Listener
    {
    	public void onBleNotSupported();
    	
    	public void onBluetoothNotSupported();
    	
    	public void onBluetoothAdapterNotEnabled();
    	
    	public void onScanStart();
    	
    	public void onScanStop();
    	
    	public void onScanResults(Map<String, ScanResult> scan_results);
    }
}
