package tordevik.com.android;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BiConsumer;

import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

/** Asks the stand-in through the app's own Api, as a screen would, and waits for the reply. */
public final class ApiCall {

    private ApiCall() {
    }

    /** The reply's JSON, or null when the call failed. */
    public static JSONObject of(BiConsumer<Api, AsyncTaskCompleteListener> call) throws InterruptedException {
        final Object[] reply = new Object[1];
        final boolean[] done = new boolean[1];
        call.accept(Api.get(RuntimeEnvironment.getApplication()), new AsyncTaskCompleteListener() {
            @Override
            public void onTaskCompleted(int requestCode, List result) {
                reply[0] = ((ServiceResponse) result.get(0)).get_extras();
                done[0] = true;
            }

            @Override
            public void onTaskError(int requestCode, ServiceResponse error) {
                done[0] = true;
            }
        });
        TestSupport.until(() -> done[0], 10000);
        return (JSONObject) reply[0];
    }
}
