/*
 * Drives SplashActivity from the real launcher intent and checks which screen it starts next,
 * given what the backend stub holds and whether a token is stored. Each test gets a fresh stub
 * from setUp, seeds it with a user and dogs as needed, and signs in with the returned token. It
 * then calls startFromLauncher, which builds the splash screen, takes the intent it started and
 * asserts the splash finished. The pack test goes one step further: it builds HomePackActivity
 * from that intent and reads its list and header.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.stub.BackendStub;

/** The launcher: where a start leads, with no account, with dogs and with none. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Replaced in setUp before each test; tests add users and dogs to it before the splash starts.
     */
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.freshApp();
    }

    /** The intent a launcher sends: the manifest's MAIN/LAUNCHER activity. */
    private static Intent launch() {
        // Resolving through the package manager, rather than naming the class, exercises the
        // manifest's launcher entry itself; startFromLauncher then requires that entry to be
        // SplashActivity.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Fails unless the launcher entry is SplashActivity, the splash starts some screen within the
     * 10000 bound given to nextStarted, and the splash is finishing, so Back does not return to
     * it.
     */
    private Intent startFromLauncher() throws Exception {
        Intent intent = launch();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = TestSupport.nextStarted(splash, 10000);
        assertNotNull("the launcher opened nothing", next);
        assertTrue(splash.isFinishing());
        return next;
    }

    @Test
    public void firstStartWithNoAccountOpensTheLoginScreen() throws Exception {
        assertEquals(LoginActivity.class.getName(), startFromLauncher().getComponent().getClassName());
    }

    @Test
    public void startWithAStoredTokenOpensThePackListingTheUsersDogs() throws Exception {
        String token = stub.addUser("ann@example.com", "secret12", "Ann", "Lee");
        stub.addDog(token, new JSONObject().put("name", "Rex").put("gender", "M"));
        stub.addDog(token, new JSONObject().put("name", "Bella").put("gender", "F"));
        TestSupport.signIn(token);

        Intent next = startFromLauncher();
        assertEquals(HomePackActivity.class.getName(), next.getComponent().getClassName());

        HomePackActivity pack = Robolectric.buildActivity(HomePackActivity.class, next).setup().get();
        ListView dogs = (ListView) pack.findViewById(R.id.dog_list_view);
        // The list fills after the screen is set up, so the adapter is polled until it holds
        // exactly the two seeded dogs, for up to 10000.
        assertTrue("the pack lists no dogs", TestSupport.until(() -> dogs.getAdapter() != null
                && dogs.getAdapter().getCount() == 2, 10000));
        // A set, because the test does not fix the row order; names are expected upper-cased, so
        // "Rex" is checked as "REX".
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            names.add(((TextView) dogs.getAdapter().getView(i, null, dogs).findViewById(R.id.dog_name_tv)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("REX", "BELLA")), names);
        // The header shows first and last name joined by one space.
        assertEquals("Ann Lee", ((TextView) pack.findViewById(R.id.user_name_tv)).getText().toString());
    }

    @Test
    public void startWithAStoredTokenAndNoDogOpensAddDevice() throws Exception {
        // A stored token for a user with no dog leads to AddDeviceActivity instead of the pack.
        TestSupport.signIn(stub.addUser("bo@example.com", "secret12", "Bo", "Berg"));
        assertEquals(AddDeviceActivity.class.getName(), startFromLauncher().getComponent().getClassName());
    }
}
