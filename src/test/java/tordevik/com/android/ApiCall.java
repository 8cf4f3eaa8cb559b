package tordevik.com.android;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BiConsumer;

import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;

/** Asks the stand-in through the app's own Api, as a screen would, and waits for the reply. */
public final class ApiCall {

    private ApiCall() {
    }

    /** The reply's JSON, or null when the call failed. */
    public static JSONObject of(BiConsumer<Api, AsyncTaskCompleteListener> call) throws Exception {
        try {
            return TestSupport.call(l -> call.accept(Api.get(RuntimeEnvironment.getApplication()), l));
        } catch (AssertionError failed) {
            return null;
        }
    }
}
