/*
 * Builds a stub user whose dog is paired to a registered collar, redeems a gift code for GPS
 * through Api, then fetches the user dashboard through DataManager. The dog must turn up in the
 * database, found by its hardware version, with its slug and serial. The cached dashboard JSON,
 * parsed with DeserializerForDog through Gson, must yield the hardware version, a firmware target,
 * a FREE_PERIOD GPS plan and fields equal to the raw JSON.
 */
package tordevik.com.android.deserializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.GsonBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import tordevik.com.android.TestSupport;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SubscriptionPlan;
import tordevik.com.android.stub.BackendStub;
import tordevik.com.android.utils.CacheFileUtils;

/** The dogs of the user dashboard, as DataManager and the screens parse them. */
@RunWith(RobolectricTestRunner.class)
public class DeserializerForDogTest {

    @Test
    public void aDashboardDogBringsItsCollarAndGpsPlan() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackendStub stub = TestSupport.freshApp();
        String token = stub.addUser("ann@example.com", "secret12", "Ann", "Lee");
        // The device is registered first so the dog created next can refer to it by the same
        // bluetooth id.
        stub.addDevice("C1D2E3F4A5B6", "fitbarkv3");
        String slug = stub.addDog(token, new JSONObject().put("name", "Rex").put("gender", "M")
                .put("bluetooth_id", "C1D2E3F4A5B6")).getString("slug");
        // the owner redeems a gift code for the GPS service, as the subscription screen does
        stub.addInvitationCode("GIFT-YEAR", "COMPLIMENTARY_DEFAULT", 12);
        List<Object> answer = new ArrayList<>();
        // Only the gift code is given among the payment arguments; 1 is the request code returned
        // to the listener.
        Api.get(app).setupPaymentSubscription(token, slug, null, null, "GIFT-YEAR", false, new AsyncTaskCompleteListener() {
            @Override
            public void onTaskCompleted(int taskID, List listData) {
                answer.add(listData);
            }

            @Override
            public void onTaskError(int taskID, ServiceResponse serviceResponse) {
                answer.add(serviceResponse);
            }
        }, 1);
        // Both callbacks append, so the wait ends on success or error; success passes a List and
        // an error passes a ServiceResponse, which the next check tells apart.
        assertTrue(TestSupport.until(() -> !answer.isEmpty(), 10000));
        assertTrue(answer.get(0) instanceof List);

        TestSupport.signIn(token);
        DataManager dataManager = DataManager.getInstance(app);
        dataManager.fetchUserDashboard(false);
        // the all-day sync and the firmware checks find the owned collars by their hardware in the database
        List<List<DogEntity>> owned = new ArrayList<>();
        // The dashboard fetch runs asynchronously, so the query is repeated until it finds exactly
        // one owned collar; each result is kept and only the last is checked.
        assertTrue(TestSupport.until(() -> {
            owned.add(dataManager.getOwnedDogListByHwVersion("fitbarkv3").subscribeOn(Schedulers.io()).blockingGet());
            return owned.get(owned.size() - 1).size() == 1;
        }, 10000));
        DogEntity entity = owned.get(owned.size() - 1).get(0);
        assertEquals(slug, entity.slug);
        // The expected serial ends with the last six characters of the collar's bluetooth id.
        assertEquals("TVF4A5B6", entity.serial_number);

        // the dog screens read the cached dashboard through this deserializer
        JSONObject dogJson = CacheFileUtils.getUserInfoJson(app).getJSONObject("user_dashboard")
                .getJSONArray("relations").getJSONObject(0).getJSONObject("dog");
        // Registering the adapter makes Gson build Dog through DeserializerForDog rather than by
        // reflection.
        Dog dog = new GsonBuilder().registerTypeAdapter(Dog.class, new DeserializerForDog()).create()
                .fromJson(dogJson.toString(), Dog.class);
        assertEquals("fitbarkv3", dog.get_device_hardware_version());
        assertNotNull(dog.get_target_fw_version());
        // Compared with the raw JSON rather than fixed values, so the check holds whatever values
        // the backend sends.
        assertEquals(dogJson.getString("target_firmware_version"), dog.get_target_fw_version());
        assertEquals(SubscriptionPlan.TYPE.FREE_PERIOD, dog.get_gps_subscription_type());
        assertEquals(dogJson.getInt("sleep_score_start_hour"), dog.getSleep_score_start_hour());
        assertEquals(dogJson.getString("tzname"), dog.get_tzname());
    }
}
