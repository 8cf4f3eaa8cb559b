/*
 * Exercises DataManager's Room-backed store. Dashboard relations and safe places are written, then
 * read back through the lookups the app uses: by slug, device id, safe place slug and owned
 * hardware version. Each test drains the AsyncTask serial executor before reading. Blocking
 * queries run on a worker via onWorker, and RxJava ones are subscribed on Schedulers.io and
 * blocked on. setUp clears both singletons so every test starts with an empty database, and a
 * further test covers refreshPreferences' answer to whether a dashboard belongs to a new user.
 */
package tordevik.com.android.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import tordevik.com.android.db.AppDatabase;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.db.entities.SafePlaceEntity;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SafePlace;
import tordevik.com.android.models.UserDogRelation;

/** DataManager over the Room database: what the dashboard and safe place syncs store, the app finds. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * DataManager under test, bound to this test's application.
     */
    private DataManager dm;

    @Before
    public void setUp() {
        // both are process-wide singletons: give each test a database of its own application
        DataManager.INSTANCE = null;
        AppDatabase.INSTANCE = null;
        // Re-created after the reset, so it opens a fresh database.
        dm = DataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedDogAndSafePlaceAreFoundBySlugDeviceIdSafePlaceAndOwnership() throws Exception {
        ArrayList<UserDogRelation> relations = new ArrayList<>();
        // The owner's and the follower's dogs share a hardware version, so the ownership filters
        // below have something to exclude.
        relations.add(relation("OWNER", dog("rex-1", "Rex", "C1D2E3F4A5B6", "fitbarkv2")));
        relations.add(relation("FOLLOWER", dog("bella-2", "Bella", "A1B2C3D4E5F6", "fitbarkv2")));
        dm.updateUserDashboardOnDb(relations);

        ArrayList<SafePlace> places = new ArrayList<>();
        // org.json accepts the single quotes and bare keys; the polygon repeats its first point to
        // close the ring.
        places.add(new SafePlace(new JSONObject("{slug:'home-7',type:'POLYGON',name:'Home',address:'1 Elm St',"
                + "wifi:{ssid:'HomeNet',mac_address:'AA:BB:CC:DD:EE:FF'},"
                + "boundary_polygon:[[45,9],[45,10],[46,10],[46,9],[45,9]]}")));
        dm.updateSafePlacesOnDb("rex-1", places);
        // Both writes above are queued; reads start only after they have run.
        drainAsyncTasks();

        // The same dog is found by slug, by device id, and through the RxJava getDog, which is
        // subscribed on the io scheduler and blocked on because Room rejects main-thread queries.
        assertEquals("Rex", onWorker(() -> dm.getDogBySlug("rex-1")).name);
        assertEquals("rex-1", onWorker(() -> dm.getDogByDeviceId("C1D2E3F4A5B6")).slug);
        assertEquals("rex-1", dm.getDog("rex-1").subscribeOn(Schedulers.io()).blockingGet().slug);

        // Only Rex belongs to home-7, since updateSafePlacesOnDb was given his slug alone.
        List<DogEntity> atHome = dm.getDogListBySafePlaceSlug("home-7").subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, atHome.size());
        assertEquals("rex-1", atHome.get(0).slug);

        // the follower's dog has the same hardware, but only the owner's counts as owned
        List<DogEntity> owned = dm.getOwnedDogListByHwVersion("fitbarkv2").subscribeOn(Schedulers.io()).blockingGet();
        assertEquals(1, owned.size());
        assertEquals("rex-1", owned.get(0).slug);
        // Asking for two versions still finds one dog: the only owned one.
        assertEquals(1, dm.getOwnedDogListByHwVersions(new String[]{"fitbarkv2", "fitbarkv3"})
                .subscribeOn(Schedulers.io()).blockingGet().size());

        // the place comes back whole: its polygon through DataConverter, its centre embedded
        List<SafePlaceEntity> rexPlaces = onWorker(() -> dm.getDogSafePlaces("rex-1"));
        assertEquals(1, rexPlaces.size());
        // Five stored points come back as four, with the closing repeat dropped; point 2 is
        // [46,10], so its latitude is 46, and the centre's latitude 45.5 lies halfway between 45
        // and 46.
        assertEquals(4, rexPlaces.get(0).getPoints().size());
        assertEquals(46.0, rexPlaces.get(0).getPoints().get(2).latitude, 1e-9);
        assertEquals(45.5, rexPlaces.get(0).getCenter().latitude, 1e-9);
    }

    @Test
    public void dashboardSyncUpdatesKeptDogsInPlaceAndDropsRemovedOnes() throws Exception {
        ArrayList<UserDogRelation> relations = new ArrayList<>();
        relations.add(relation("OWNER", dog("rex-1", "Rex", "C1D2E3F4A5B6", "fitbarkv2")));
        relations.add(relation("OWNER", dog("bella-2", "Bella", "A1B2C3D4E5F6", "fitbarkv2")));
        dm.updateUserDashboardOnDb(relations);
        drainAsyncTasks();
        // The row id is kept to show that the later sync edits this row instead of inserting a new
        // one.
        int rexId = onWorker(() -> dm.getDogBySlug("rex-1")).id;

        // next dashboard: Bella is gone and Rex is now a friend's dog with a new tracker
        ArrayList<UserDogRelation> next = new ArrayList<>();
        next.add(relation("FRIEND", dog("rex-1", "Rex", "0A0B0C0D0E0F", "fitbarkv2")));
        dm.updateUserDashboardOnDb(next);
        drainAsyncTasks();

        // Bella, absent from the new dashboard, is deleted; Rex is found by his new device id
        // under the same row id, and as a friend's dog he is no longer owned.
        assertNull(onWorker(() -> dm.getDogBySlug("bella-2")));
        DogEntity rex = onWorker(() -> dm.getDogByDeviceId("0A0B0C0D0E0F"));
        assertEquals(rexId, rex.id);
        assertTrue(dm.getOwnedDogListByHwVersion("fitbarkv2").subscribeOn(Schedulers.io()).blockingGet().isEmpty());
    }

    @Test
    public void aDashboardOfTheSameUserIsNoChangeOfUser() throws Exception {
        // a change of user boots the support chat again for the new user
        assertTrue(dm.refreshPreferences(new JSONObject("{slug:'cy-1',id:'1',username:'cy@example.com'}")));
        assertFalse(dm.refreshPreferences(new JSONObject("{user_dashboard:{slug:'cy-1',id:'1',username:'cy@example.com'}}")));
        assertTrue(dm.refreshPreferences(new JSONObject("{slug:'dee-2',id:'2',username:'dee@example.com'}")));
    }

    /**
     * A minimal Dog with only the fields the lookups use.
     */
    private static Dog dog(String slug, String name, String bluetoothId, String hwVersion) {
        Dog dog = new Dog(name);
        dog.set_slug(slug);
        dog.set_bluetooth_id(bluetoothId);
        dog.set_device_hardware_version(hwVersion);
        return dog;
    }

    /**
     * The relation status decides ownership: OWNER counts, FOLLOWER and FRIEND do not.
     */
    private static UserDogRelation relation(String status, Dog dog) {
        UserDogRelation relation = new UserDogRelation();
        relation.set_status(status);
        relation.set_dog(dog);
        return relation;
    }

    /** DataManager writes on AsyncTask's serial executor: a task queued behind its writes ends after them. */
    private static void drainAsyncTasks() throws InterruptedException {
        // A task on the same serial executor ends only after the ones queued before it; the latch
        // fails the test if that takes over 20 s.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /** Room refuses blocking queries on the main thread; the app calls these from worker threads. */
    private static <T> T onWorker(Callable<T> query) throws Exception {
        // get waits up to 20 s and throws TimeoutException after that; an exception thrown by the
        // query comes back wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(query).get(20, TimeUnit.SECONDS);
    }
}
