package tordevik.com.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import tordevik.com.android.R;
import tordevik.com.android.fragments.AddContactsFragment;
import tordevik.com.android.fragments.ContactsListFragment;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.utils.Utils;

/**
 * Invites the phone's contacts to follow the dog of the extra "dog_id", the dog the add-dog wizard
 * (CreateDogActivity) has just made: first AddContactsFragment (add contacts or not now), then
 * ContactsListFragment (pick contacts, send the invitations). Both end in goToHomePack.
 */
public class InviteContactsActivity extends FBActionBarActivity {

    private static final int REQUEST_CODE_READ_CONTACTS = 1;
    private String dog_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);
        dog_id = getIntent().getStringExtra("dog_id");

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, AddContactsFragment.newInstance(dog_id), AddContactsFragment.FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * Replaces the intro with the list of the phone's contacts, once the contacts may be read.
     */
    public void showContactsListFragment() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, ContactsListFragment.newInstance(dog_id), ContactsListFragment.FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showContactsListFragment();
        }
    }

    /**
     * Ends the setup and opens HomePackActivity with CLEAR_TOP; then closes this screen.
     */
    public void goToHomePack() {
        Utils.logi(getApplicationContext(), "InviteContacts", "goToHomePack() setSetupMode:false");
        DataManager.getInstance(getApplicationContext()).setSetupMode(false);
        Intent intent = new Intent(this, HomePackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
