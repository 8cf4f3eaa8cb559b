package tordevik.com.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tordevik.com.android.TestSupport;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.services.DogActivityService;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.utils.JournalUtils;

/** What the pack and dog home tests share: dogs on the stand-in, the way in from the launcher, one dog's home. */
public final class HomeJobs {

    private HomeJobs() {
    }

    /** A collar registered at the factory with this hardware, and a dog wearing it, owned by the token's user. */
    public static JSONObject dog(BackendStub stub, String token, String name, String collar, String hardware) throws Exception {
        stub.addDevice(collar, hardware);
        return stub.addDog(token, new JSONObject().put("name", name).put("bluetooth_id", collar).put("breed1_id", 1)
                .put("gender", "M").put("birth", "2020-01-01").put("weight", 20).put("weight_unit", "kg"));
    }

    /** The posts the dog's journal keeps on the phone (what it showed, once its last page is in). */
    public static JSONArray journal(Context context, JSONObject dog) {
        try {
            return JournalUtils.getJournalCache(context, dog.getString("slug")).getJSONArray("journal_posts");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The owner invites the user as a friend of the dog, and the user accepts. */
    public static void befriend(BackendStub stub, String owner, JSONObject dog, String email, String friend) throws Exception {
        String invitation = stub.call(owner, "POST", "invitation", new JSONObject().put("invitation", new JSONObject()
                .put("dog_id", dog.getInt("id")).put("username", email).put("profile", "FRIEND")))
                .getJSONObject("invitation").getString("secure_id");
        stub.call(friend, "POST", "invitation_v2/" + invitation, null);
    }

    /**
     * The launcher as Android starts it, then the screen it opens (built from its intent and
     * resumed); the set-up problems it may open on top of it (ExceptionActivity) are left aside.
     */
    public static Activity fromLauncher() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestSupport.nextStarted(splash, 10000);
        for (Intent more = shadowOf(splash).getNextStartedActivity(); more != null; more = shadowOf(splash).getNextStartedActivity()) {
            if (next.getComponent().getClassName().equals(ExceptionActivity.class.getName())) {
                next = more;
            }
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        TestSupport.pump(300);
        return screen;
    }

    /**
     * A dog's home as the top-dog cards open it (the current dog's slug in the preferences, its
     * slug as dog_slug), after the launcher has fetched the dashboard. Android binds the dog
     * activity service it asks for.
     */
    public static DogHomeActivity dogHome(String dogSlug) throws Exception {
        return openDogHome(dogSlug).get();
    }

    /** dogHome, with the controller of its life cycle. */
    public static ActivityController<DogHomeActivity> openDogHome(String dogSlug) throws Exception {
        fromLauncher();
        Activity app = Robolectric.buildActivity(Activity.class).get();
        DogActivityService service = Robolectric.buildService(DogActivityService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, DogActivityService.class), new ComponentName(app, DogActivityService.class), service.onBind(null));
        AppSharedPreferences.setCurrentDogSlug(app, dogSlug);
        ActivityController<DogHomeActivity> home = Robolectric.buildActivity(DogHomeActivity.class,
                new Intent(app, DogHomeActivity.class).putExtra("dog_slug", dogSlug)).setup();
        TestSupport.pump(1500);
        return home;
    }
}
