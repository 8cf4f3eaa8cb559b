package tordevik.com.android.activities;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.utils.CacheFileUtils;

/** What the dog settings tests share: the stand-in as another client sees it, and the way into a dog's settings. */
final class DogJobs {

    private DogJobs() {
    }

    /** One REST call to the stand-in with a user's token; the reply's JSON. */
    static JSONObject call(String method, String path, String token, JSONObject body) {
        try {
            return send(method, path, token, body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject send(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_API_URL + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
    }

    /** The dog as the server holds it. */
    static JSONObject dog(String token, String slug) {
        return call("GET", "dog/" + slug, token, null).optJSONObject("dog");
    }

    /** The owner invites someone to the dog with a role, and they accept. */
    static void join(String ownerToken, int dogId, String email, String token, String role) throws Exception {
        JSONObject invitation = new JSONObject().put("dog_id", dogId).put("username", email).put("name", email).put("profile", role);
        String secureId = call("POST", "invitation", ownerToken, new JSONObject().put("invitation", invitation))
                .getJSONObject("invitation").getString("secure_id");
        call("PUT", "invitation_v2/" + secureId, token, new JSONObject());
    }

    /**
     * Signs the user in and opens the dog's settings as the app does: the dashboard fetched at the start, the dog
     * picked in the pack list, the dog's home and a tap on its name. Returns the intent that tap starts.
     */
    static Intent openSettings(String token, String slug) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(token);
        DataManager.getInstance(app).setApplication(app).fetchUserDashboard(true);
        TestSupport.until(() -> CacheFileUtils.getUserInfoJson(app) != null, 10000);
        AppSharedPreferences.setCurrentDogSlug(app, slug);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        home.findViewById(R.id.fragment_home_pick_dog_container).performClick();
        return TestSupport.nextStarted(home, 5000);
    }
}
