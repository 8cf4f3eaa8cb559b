/*
 * Tests inviting contacts to follow a dog. AddressBook answers the address book's queries with two
 * e-mail rows, setUp provides a signed-in user with one dog, and open builds the screen for that
 * dog's id. The shared static job is called with the wizard's intent; it grants the contacts
 * permission, checks one contact and asks the backend which users got a pending invitation. The
 * test here leaves the permission out and checks that the screen asks for it, shows no list, and
 * that not-now goes to the pack.
 */
package tordevik.com.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import tordevik.com.android.ApiCall;
import tordevik.com.android.R;
import tordevik.com.android.TestSupport;
import tordevik.com.android.stub.BackendStub;

/** Inviting people from the phone's address book to follow a dog, the step after the add-dog wizard. */
@RunWith(RobolectricTestRunner.class)
public class InviteContactsActivityTest {

    /** The phone's address book: the e-mail rows ContactsContract serves. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI and the selection and returns the same two rows; the cursor takes
            // the caller's projection, so that projection must name exactly five columns or addRow
            // throws IllegalArgumentException.
            MatrixCursor rows = new MatrixCursor(projection);
            // The mixed-case address is served as it is; the test expects the screen to show it in
            // lower case.
            rows.addRow(new Object[]{1, "Cy Doe", 0, "Cy@Example.com", 11});
            rows.addRow(new Object[]{2, "Dee Fox", 0, "dee@example.com", 12});
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            // Writes are not served: no type, no inserted URI, and zero rows deleted or updated.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Id of the dog made in setUp, which open passes to the screen.
     */
    private int rexId;

    @Before
    public void setUp() throws Exception {
        BackendStub stub = TestSupport.freshApp();
        String ann = stub.addUser("ann@example.com", "secret1", "Ann", "Lee");
        rexId = stub.addDog(ann, new JSONObject().put("name", "Rex")).getInt("id");
        TestSupport.signIn(ann);
        // Registered under the contacts authority, so the screen's content resolver queries this
        // book.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new AddressBook());
    }

    /** The screen as the add-dog wizard's last step opens it, for the dog it made. */
    private InviteContactsActivity open() {
        // The id is sent as a string extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InviteContactsActivity.class).putExtra("dog_id", String.valueOf(rexId));
        return Robolectric.buildActivity(InviteContactsActivity.class, intent).setup().get();
    }

    /**
     * The job, on the screen the add-dog wizard opened for its new dog Rex (AddDogJobsTest, from
     * the pairing on): Cy, checked in the address book, is invited to follow Rex; Dee is not.
     */
    static void checkedContactIsInvitedToFollowTheDog(BackendStub stub, Intent fromTheWizard) throws Exception {
        // Registered here too, since the job may run without this class's setUp.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new AddressBook());
        // With the permission granted, the button loads the list instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        InviteContactsActivity screen = Robolectric.buildActivity(InviteContactsActivity.class, fromTheWizard).setup().get();

        screen.findViewById(R.id.add_contacts_btn).performClick();
        TestSupport.pump(100);
        ListView list = screen.findViewById(R.id.contacts_list);
        // Both rows of the book are listed, with Cy first.
        assertEquals(2, list.getAdapter().getCount());
        // Builds the first row's view from the adapter so it can be read and clicked.
        View cy = list.getAdapter().getView(0, null, list);
        assertEquals("Cy Doe", ((TextView) cy.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("cy@example.com", ((TextView) cy.findViewById(R.id.contact_email)).getText().toString());
        cy.findViewById(R.id.contact_checkbox).performClick();

        // screens started before (the wizard's video) are not the answer waited for
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(R.id.invite_tv).performClick();
        Intent next = TestSupport.nextStarted(screen, 10000);
        assertEquals(HomePackActivity.class.getName(), next.getComponent().getClassName());
        // The screen closes itself as it opens the pack.
        assertTrue(screen.isFinishing());
        // Cy signs up only after the invite, so the invitation went to the address, and the new
        // account finds it.
        String cyToken = stub.addUser("cy@example.com", "secret3", "Cy", "Doe");
        JSONArray pending = ApiCall.of((api, l) -> api.getAllInvitations(cyToken, l, 1)).getJSONObject("invitations").getJSONArray("pending");
        assertEquals(1, pending.length());
        assertEquals("Rex", pending.getJSONObject(0).getString("dog_name"));
        // Invited as a friend of the dog.
        assertEquals("FRIEND", pending.getJSONObject(0).getString("as_a"));
        String deeToken = stub.addUser("dee@example.com", "secret4", "Dee", "Fox");
        // Dee, left unchecked, has no pending invitation.
        assertEquals(0, ApiCall.of((api, l) -> api.getAllInvitations(deeToken, l, 1)).getJSONObject("invitations").getJSONArray("pending").length());
    }

    @Test
    public void withoutTheContactsPermissionTheListWaitsForIt() throws Exception {
        InviteContactsActivity screen = open();
        screen.findViewById(R.id.add_contacts_btn).performClick();
        TestSupport.pump(100);
        // Without the grant, the click asks for READ_CONTACTS and the list view is never shown.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, screen.findViewById(R.id.contacts_list));

        // "not now" ends the invitation step
        screen.findViewById(R.id.not_now_tv).performClick();
        // Taken directly from the started activities, with no wait.
        assertEquals(HomePackActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
