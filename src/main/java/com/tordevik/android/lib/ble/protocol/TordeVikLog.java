package com.tordevik.android.lib.ble.protocol;

public class TordeVikLog {
	
	static final String TAG = TordeVikLog.class.getSimpleName();
	
	private static final TordeVikLog sInstance = new TordeVikLog();
	
	public static TordeVikLog get() {
		return sInstance;
	}
	
	public void logSend(String method, String data) {
	    // TODO implement proper logging, which at this point is still missing
	}

    public void logReceive(String method, String data) {
        // TODO implement proper logging, which at this point is still missing
    }
}
