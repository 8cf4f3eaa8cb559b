/*
 * Holds one lazily built CometSocketApi pointed at the comet server host and port from Common. Its
 * listener only logs each socket event (connect, disconnect, sends, failures, incoming packets and
 * JSON) and acts on none of them.
 */
package tordevik.com.android.communication;

import android.util.Log;

import tordevik.com.android.common.Common;
import tordevik.com.android.common.CometSocketApi;

/**
 * The app's one connection object for the comet socket server (Common.TORDEVIK_COMET_SERVER),
 * made on first use; CometSocketApi does the framing.
 */
public class Comet {

    private static final String TAG = Comet.class.getSimpleName();

    /**
     * Created on the first getInstance call and never reset here.
     */
    private static Comet sInstance;

    private final CometSocketApi mSocketApi;

    /**
     * Private, so getInstance is the only way to get one.
     */
    private Comet() {
        mSocketApi = new CometSocketApi(Common.TORDEVIK_COMET_SERVER, Common.TORDEVIK_COMET_SERVER_PORT,
                new CometSocketApi.Listener() {
                    @Override
                    public void onDataSent() {
                        Log.v(TAG, "data sent");
                    }

                    @Override
                    public void onDataTransferFailed(Throwable ex) {
                        Log.e(TAG, "data transfer failed", ex);
                    }

                    @Override
                    public void onConnected() {
                        Log.v(TAG, "connected");
                    }

                    @Override
                    public void onDisconnected() {
                        Log.v(TAG, "disconnected");
                    }

                    @Override
                    public void onIncomingPacket(byte[] data) {
                        // Logs only the length, not the bytes.
                        Log.v(TAG, "packet of " + data.length + " bytes");
                    }

                    @Override
                    public void onIncomingJson(String json, String rawString) {
                        Log.v(TAG, "json " + json);
                    }
                });
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances.
     */
    public static synchronized Comet getInstance() {
        if (sInstance == null) {
            sInstance = new Comet();
        }
        return sInstance;
    }
}
