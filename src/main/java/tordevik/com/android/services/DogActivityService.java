/*
 * Bound service that fetches the current dog from the server and announces the result inside the
 * app. Clients bind, get the instance from LocalBinder and call getMainDogActiviy. The Api answer
 * comes back through onTaskCompleted, which caches the raw dog JSON, converts it to a Dog with
 * DeserializerForDog and sends it in a local broadcast.
 */
package tordevik.com.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.CacheFileUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DogActivityService extends Service implements
		AsyncTaskCompleteListener {

	private static final String TAG = DogActivityService.class.getSimpleName();
	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		public DogActivityService getService() {
			return DogActivityService.this;
		}
	}

	public void getMainDogActiviy() {
		// Request code 2 tags this call; both callbacks act only on that code.
		Api.get(this).getDogInfo(AppSharedPreferences.getAccessToken(this),
				AppSharedPreferences.getCurrentDogSlug(this), this,
				2);
	}

	@Override
	public void onTaskCompleted(int requestCode, List result) {
		ServiceResponse s;
		switch (requestCode) {
		case 2:
			// Only the first ServiceResponse in the list is used, and its extras are taken as a
			// JSONObject.
			s = (ServiceResponse) result.get(0);
			JSONObject object = (JSONObject) s.get_extras();
			JSONObject dog_obj;
			try {
				// If the response has no "dog" object, JSONException skips both the cache update
				// and the broadcast.
				dog_obj = object.getJSONObject("dog");
				CacheFileUtils.updateLocalCache(dog_obj.toString());
				Log.d(TAG, dog_obj.toString());
				GsonBuilder gson_builder = new GsonBuilder();
				gson_builder.registerTypeAdapter(Dog.class,
						new DeserializerForDog());
				Gson gson = gson_builder.create();
				Dog dog = gson.fromJson(dog_obj.toString(), Dog.class);
				// Receivers registered with LocalBroadcastManager for this action read the Dog
				// from the "DOG" extra.
				Intent intent = new Intent("tordevik.com.android.ACTION_UPDATED_DOG");
				intent.putExtra("DOG", dog);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			break;
		}
	}

	@Override
	public void onTaskError(int requestCode, ServiceResponse error) {
		switch (requestCode) {
		case 2:
			// Failures are only logged; no broadcast is sent.
			Log.d("ERROR", "Main dog activity task error!");
			break;
		}
	}
}
