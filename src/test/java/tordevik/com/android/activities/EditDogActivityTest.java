/*
 * Opens EditDogActivity directly with the extras the adapter sets: a Dog parsed by Gson with
 * DeserializerForDog from the stub's JSON, a relation id and the OWNER status. The test waits for
 * the display fragment, then uses the edit menu item to swap in EditDogInfoFragment. It changes
 * the name and weight and confirms with the done item. It then checks the name shown again on
 * screen and the dog as the server holds it.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.GsonBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.deserializers.DeserializerForDog;
import tordevik.com.android.fragments.EditDogFragment;
import tordevik.com.android.fragments.EditDogInfoFragment;
import tordevik.com.android.models.Dog;
import tordevik.com.android.stub.BackendStub;

/**
 * The older editor (a dog with breeds: Robolectric's spinner reports a selection of -1 to its listener at once,
 * which EditDogInfoFragment's breed listeners don't expect; on a device -1 selects nothing): EditDogActivity shows the dog (EditDogFragment) and edits it (EditDogInfoFragment). Only the
 * unused UserDogRelationListAdapter starts it; this is the intent that adapter builds.
 */
@RunWith(RobolectricTestRunner.class)
public class EditDogActivityTest {

    @Test
    public void ownerEditsTheDogAndSeesItSaved() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        JSONObject rex = stub.addDog(ann, new JSONObject().put("name", "Rex").put("birth", "2019-04-01").put("gender", "M")
                .put("weight", 20).put("weight_unit", "kg").put("country", "US").put("zip", "10001").put("breed1_id", 3).put("breed2_id", 2));
        TestSupport.signIn(ann);
        // Turns the stub's dog JSON into the Dog model the screen takes.
        Dog dog = new GsonBuilder().registerTypeAdapter(Dog.class, new DeserializerForDog()).create().fromJson(rex.toString(), Dog.class);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDogActivity.class);
        Bundle args = new Bundle();
        args.putParcelable(EditDogActivity.ARGS_EDIT_DOG, dog);
        // relation_id and status travel as plain extras beside the Bundle that holds the Dog under
        // ARGS_EDIT_DOG.
        intent.putExtra("relation_id", 1);
        intent.putExtra("status", "OWNER");
        intent.putExtras(args);
        EditDogActivity screen = Robolectric.buildActivity(EditDogActivity.class, intent).setup().get();
        // The name view appears only once EditDogFragment is in place, so its presence is awaited
        // first.
        assertTrue(TestSupport.until(() -> screen.findViewById(R.id.edit_dog_name_tv) != null, 5000));
        TestSupport.pump(500);
        assertEquals("Rex", ((TextView) screen.findViewById(R.id.edit_dog_name_tv)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        TestSupport.pump(300);
        // Edit swaps the fragment in the same container.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.edit_dog_fragment_container) instanceof EditDogInfoFragment);
        ((EditText) screen.findViewById(R.id.frag_edit_dog_info_name_input)).setText("Max");
        ((EditText) screen.findViewById(R.id.frag_edit_dog_info_weight_input)).setText("22");
        shadowOf(screen).clickMenuItem(R.id.action_done);

        // Done brings EditDogFragment back into the container; finding the name view again shows
        // it has been drawn.
        assertTrue(TestSupport.until(() -> screen.getSupportFragmentManager().findFragmentById(R.id.edit_dog_fragment_container)
                instanceof EditDogFragment && screen.findViewById(R.id.edit_dog_name_tv) != null, 5000));
        assertEquals("Max", ((TextView) screen.findViewById(R.id.edit_dog_name_tv)).getText().toString());
        JSONObject saved = DogJobs.dog(ann, rex.getString("slug"));
        assertEquals("Max", saved.getString("name"));
        assertEquals(22, saved.getDouble("weight"), 0);
        assertEquals("kg", saved.getString("weight_unit"));
        // Created as "2019-04-01" and saved back as "2019-4-1": month and day are sent without
        // leading zeros.
        assertEquals("2019-4-1", saved.getString("birth"));
        // Breeds left alone in the editor are kept.
        assertEquals("Beagle", saved.getJSONObject("breed1").getString("name"));
    }
}
