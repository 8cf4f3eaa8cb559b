/*
 * Lists the device contacts that have an email address, lets the user select some, and invites
 * each one as a friend of the dog whose id arrives in the arguments. Tapping invite takes the
 * adapter's selection and resets nextContact. inviteContacts sends the first request under a
 * non-cancelable progress dialog, and each onTaskCompleted sends the next. After the last reply
 * the dialog closes, the number of invites is tracked and the host returns home. Any error stops
 * the chain, shows a toast, tracks how many succeeded and also returns home.
 */
package tordevik.com.android.fragments;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.activities.InviteContactsActivity;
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

public class ContactsListFragment extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

    /**
     * One request code serves every invite in the chain, because each reply triggers the next
     * send.
     */
    private static final int REQUEST_CODE_SEND_INVITE = 101;
    public static final String FRAGMENT_TAG = ContactsListFragment.class.getName();
    private static final String ARGS_DOG_ID = "dog_id";
    private String dog_id;
    private ProgressDialog mProgress;
    private ListView mContactsListView;
    private ContactsAdapter mAdapter;
    private ImageView mCloseIV;
    private TextView mInviteTV;
    private ArrayList<Contact> selectedContacts;
    /**
     * Index of the next selected contact to send, which also equals the number of requests sent so
     * far.
     */
    private int nextContact = 0;

    public static ContactsListFragment newInstance(String dog_id) {
        ContactsListFragment fragment = new ContactsListFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DOG_ID, dog_id);
        fragment.setArguments(args);
        return fragment;
    }

    public ContactsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            dog_id = getArguments().getString(ARGS_DOG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_contacts_layout, container, false);
        initializeControls(v);
        setFonts();
        return v;
    }

    private void initializeControls(View v){
        mCloseIV = (ImageView) v.findViewById(R.id.close_iv);
        mContactsListView = (ListView) v.findViewById(R.id.contacts_list);
        mInviteTV = (TextView) v.findViewById(R.id.invite_tv);

        // The contacts query runs synchronously while the view is being created.
        ArrayList<Contact> contactsList = getNameEmailDetails();


        mAdapter = new ContactsAdapter(contactsList, getContext());
        mContactsListView.setAdapter(mAdapter);
        mContactsListView.setTextFilterEnabled(true);
        mContactsListView.setFastScrollEnabled(true);

        mCloseIV.setOnClickListener(this);
        mInviteTV.setOnClickListener(this);
    }


    private void setFonts(){

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.close_iv:
                getActivity().onBackPressed();
                break;
            case R.id.invite_tv:
                // Takes the selection at tap time and restarts from the first contact on every
                // tap.
                selectedContacts = mAdapter.getSelectedList();
                nextContact = 0;
                inviteContacts();
                break;
        }
    }


    public ArrayList<Contact> getNameEmailDetails() {
        ArrayList<Contact> emlRecs = new ArrayList<Contact>();
        HashSet<Contact> emlRecsHS = new HashSet<Contact>();
        Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        // The loop reads column 1 (display name) and column 3 (email address) by position, so this
        // order must not change.
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID};
        // Rows whose display name contains no '@' come first, then rows whose name looks like an
        // address. Within each group, rows sort by name and then by address; only the address is
        // compared case-insensitively.
        String order = "CASE WHEN "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        // Rows with an empty address are excluded by the query itself.
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
        try {
        // An empty result leaves the list empty and skips the loop entirely.
        if (cur.moveToFirst()) {
            do {
                // names comes in hand sometimes
                String name = cur.getString(1);
                if (name == null) {
                    name = "";
                }
                String emlAddr = cur.getString(3);

                // keep unique only
                Contact contact = new Contact(name, emlAddr.toLowerCase());
                if (emlRecsHS.add(contact)) {
                    if(!name.toLowerCase().equals(emlAddr.toLowerCase())){
                        emlRecs.add(contact);
                    }
                }
            } while (cur.moveToNext());
        }
        } finally {
            // The cursor is closed even if reading a row throws.
            cur.close();
        }
        return emlRecs;
    }

    private void inviteContacts(){
        // An empty selection only shows a toast and sends nothing.
        if(selectedContacts.size()==0){
            Toast.makeText(getContext(), "Please select at least one contact to send invitation", Toast.LENGTH_SHORT).show();
        }else {
            // The dialog is created once per chain and stays up until a reply ends the chain.
            if(mProgress==null){
                mProgress = ProgressDialog.show(getContext(), "Sending Invitations", "This might take a few seconds...", true);
                mProgress.setCancelable(false);
            }
            Contact contact = selectedContacts.get(nextContact);
            // The index advances before the request goes out, so the completion callback picks the
            // following contact.
            nextContact++;

            Api.get(getContext()).sendInvitation(AppSharedPreferences.getAccessToken(getContext()),
                    dog_id, contact.getEmail(), contact.getName(), "FRIEND", this, REQUEST_CODE_SEND_INVITE);
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case REQUEST_CODE_SEND_INVITE:
                // With three selected, the tap sends contact 0 (index now 1) and the first two
                // replies send contacts 1 and 2. The third reply sees 3 == size, closes the dialog
                // and tracks 3.
                if(nextContact<selectedContacts.size()){
                    Contact contact = selectedContacts.get(nextContact);
                    nextContact++;
                    Api.get(getContext()).sendInvitation(AppSharedPreferences.getAccessToken(getContext()),
                            dog_id, contact.getEmail(), contact.getName(), "FRIEND", this, REQUEST_CODE_SEND_INVITE);
                }else{
                    if(mProgress!=null && mProgress.isShowing()){
                        mProgress.dismiss();
                    }

                    Utils.trackScreen(getActivity().getApplication(), "Invited User",nextContact);

                    ((InviteContactsActivity)getActivity()).goToHomePack();
                }
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        switch (requestCode) {
            case REQUEST_CODE_SEND_INVITE:
                Toast.makeText(getContext(), R.string.notification_add_friend_error, Toast.LENGTH_SHORT)
                        .show();
                // One less than the index counts the invites that succeeded before the failing
                // one; failing on the second contact tracks 1.
                Utils.trackScreen(getActivity().getApplication(), "Invited User",nextContact-1);

                if(mProgress!=null && mProgress.isShowing()){
                    mProgress.dismiss();
                }
                ((InviteContactsActivity)getActivity()).goToHomePack();
                break;
        }
    }
}
