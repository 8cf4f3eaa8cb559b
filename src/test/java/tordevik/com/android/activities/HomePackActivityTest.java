/*
 * Checks the pack screen's drawer. Once the signed-in user's name shows, the menu button must
 * start the drawer settling. The leaderboard entry must then swap the container's fragment and
 * change the toolbar title.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.fragments.TopDogBoardFragment;
import tordevik.com.android.stub.BackendStub;

/** The pack screen's drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomePackActivityTest {

    @Test
    public void aDrawerEntryOpensItsPage() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String token = stub.addUser("ann@example.com", "secret12", "Ann", "Lee");
        stub.addDog(token, new JSONObject().put("name", "Rex").put("gender", "M"));
        TestSupport.signIn(token);

        HomePackActivity pack = Robolectric.buildActivity(HomePackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomePackActivity.class)).setup().get();
        TextView userName = (TextView) pack.findViewById(R.id.user_name_tv);
        // Up to 10 s for the fetched profile to fill in the name.
        assertTrue(TestSupport.until(() -> "Ann Lee".contentEquals(userName.getText()), 10000));

        // the menu button slides the drawer open (the slide itself runs on drawn frames, which no window draws here)
        DrawerLayout drawer = (DrawerLayout) pack.findViewById(R.id.home_pack_drawer);
        List<Integer> drawerStates = new ArrayList<>();
        // Records every drawer state change, in order.
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerStates.add(newState);
            }
        });
        pack.findViewById(R.id.menu_button).performClick();
        // Exactly one change is expected; a second state would mean the slide went further here.
        assertEquals(Arrays.asList(DrawerLayout.STATE_SETTLING), drawerStates);

        // Looked up inside drawer_menu, so the entry clicked is the drawer's own.
        pack.findViewById(R.id.drawer_menu).findViewById(R.id.leader_board_layout).performClick();
        // Half a second for the fragment transaction to run.
        TestSupport.pump(500);
        assertTrue(pack.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TopDogBoardFragment);
        // The toolbar title follows the page that was opened.
        assertEquals(pack.getString(R.string.top_dog_board_title),
                ((TextView) pack.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
