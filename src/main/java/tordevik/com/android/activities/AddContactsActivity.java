/*
 * Lists device contacts that have an email address and invites the selected ones to the dog whose
 * id arrives in the "dog_id" extra. Invitations go out one at a time: inviteContacts sends the
 * first, and each success callback sends the next by advancing nextContact, so only one request is
 * pending at once. After the last success the count is tracked and the user returns to
 * HomePackActivity. The first error stops the chain, tracks how many succeeded and closes the
 * screen.
 */
package tordevik.com.android.activities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.ContactsAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.models.Contact;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AddContactsActivity extends TordeVikActivity implements View.OnClickListener, AsyncTaskCompleteListener {

    private ListView mListView;
    private ContactsAdapter mAdapter;

    private ImageView mCloseIv;
    private TextView mInviteTv;
    private ProgressDialog mProgress;
    /**
     * Index of the next contact to send; after each send it also equals the number of requests
     * issued so far.
     */
    private int nextContact = 0;
    /**
     * Snapshot of the adapter's selection taken when Invite is tapped. Changes made to the list
     * afterwards do not affect a running batch.
     */
    private ArrayList<Contact> selectedContacts;
    private String dog_id;

    /**
     * The request code.
     */
    private static final int REQUEST_CODE_SEND_INVITE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contacts_layout);
        dog_id = getIntent().getStringExtra("dog_id");
        mListView = (ListView)findViewById(R.id.contacts_list);
        mCloseIv = (ImageView)findViewById(R.id.close_iv);
        mInviteTv = (TextView)findViewById(R.id.invite_tv);

        ArrayList<Contact> contactsList = getNameEmailDetails();
        mAdapter = new ContactsAdapter(contactsList,this);
        mListView.setAdapter(mAdapter);
        mCloseIv.setOnClickListener(this);
        mInviteTv.setOnClickListener(this);
    }
    /**
     * super finishes this screen. FLAG_ACTIVITY_CLEAR_TOP then reuses an existing HomePackActivity
     * and drops anything above it instead of stacking a new copy.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(this, HomePackActivity.class);
        // clear the activities on top of the home screen
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
    /**
     * Returns one entry per unique (name, lowercased email) as judged by Contact's equality, kept
     * in query order. An empty cursor yields an empty list.
     */
    public ArrayList<Contact> getNameEmailDetails() {
        ArrayList<Contact> emlRecs = new ArrayList<Contact>();
        HashSet<Contact> emlRecsHS = new HashSet<Contact>();
        ContentResolver cr = getContentResolver();
        String[] PROJECTION = new String[] { ContactsContract.RawContacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Photo.CONTACT_ID };
        // Sorts display names without '@' first (1) and names that look like addresses last (2),
        // then by name and by email, ignoring case.
        String order = "CASE WHEN "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.Contacts.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
        if (cur.moveToFirst()) {
            do {
                // names comes in hand sometimes
                String name = cur.getString(1);
                // Column indexes follow PROJECTION: 1 is DISPLAY_NAME and 3 is the email DATA.
                String emlAddr = cur.getString(3);
                Contact contact = new Contact(name,emlAddr.toLowerCase());
                // keep unique only
                if (emlRecsHS.add(contact)) {
                   emlRecs.add(contact);
                }
            } while (cur.moveToNext());
        }
        cur.close();

        return emlRecs;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_iv:
                onBackPressed();
                break;
            case R.id.invite_tv:
                selectedContacts = mAdapter.getSelectedList();
                // Resets the index so each tap starts a fresh batch from the first selected
                // contact.
                nextContact = 0;
                inviteContacts();
                break;
        }
    }


    private void inviteContacts() {
        // With nothing selected no request is sent and no progress dialog appears.
        if(selectedContacts.size() == 0)
        {
            Toast.makeText(this,"Please select at least one contact to send invitation",Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The dialog is created only while the field is null, so later sends in the same chain
            // reuse it.
            if (mProgress == null) {
                mProgress = ProgressDialog.show(this, "Sending Invitations", "This might take a few seconds...", true);
                mProgress.setCancelable(false);
            }
            final Contact contact = selectedContacts.get(nextContact);
            nextContact += 1;
            Api.get(this).sendInvitation(AppSharedPreferences.getAccessToken(this),dog_id,contact.getEmail(),contact.getName(),"FRIEND",this,REQUEST_CODE_SEND_INVITE);
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case REQUEST_CODE_SEND_INVITE:
                // Example with three contacts: the first send sets nextContact to 1, the successes
                // raise it to 2 and then 3, and at 3 == size the chain ends and 3 is tracked.
                if(nextContact < selectedContacts.size())
                {
                    final Contact contact = selectedContacts.get(nextContact);
                    nextContact += 1;
                    Api.get(this).sendInvitation(AppSharedPreferences.getAccessToken(this),dog_id,contact.getEmail(),contact.getName(),"FRIEND",this,REQUEST_CODE_SEND_INVITE);
                }
                else
                {
                    if (mProgress != null && mProgress.isShowing()) {
                        mProgress.dismiss();
                    }
                    Utils.trackScreen(getApplication(),"Invited User",nextContact);
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        switch (requestCode) {
            case REQUEST_CODE_SEND_INVITE:
                Toast.makeText(this, R.string.notification_add_friend_error, Toast.LENGTH_SHORT).show();
                // nextContact - 1 counts the successful invitations before the failing one. For
                // example, a failure on the second contact has nextContact 2 and tracks 1.
                Utils.trackScreen(getApplication(),"Invited User",nextContact -1);
                if (mProgress != null && mProgress.isShowing()) {
                    mProgress.dismiss();
                }
                finish();
                break;
            default:
                break;
        }
    }
}
