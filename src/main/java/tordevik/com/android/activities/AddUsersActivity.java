package tordevik.com.android.activities;

import android.os.Bundle;

import tordevik.com.android.R;
import tordevik.com.android.fragments.AddFriendsFragment;
import tordevik.com.android.models.Dog;

/**
 * Adds a user to a dog: hosts AddFriendsFragment (e-mail, name and role of the invited user) for
 * the dog UsersActivity hands over under ARGS_DOG.
 */
public class AddUsersActivity extends FBActionBarActivity {

	static final String TAG = AddUsersActivity.class.getSimpleName();

	// Bundle Arguments
	public static final String ARGS_DOG = TAG.concat("ARGS_DOG");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_users);
		getSupportActionBar().setTitle(R.string.add_user_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			Dog dog = getIntent().getExtras().getParcelable(ARGS_DOG);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, AddFriendsFragment.newInstance(dog), AddFriendsFragment.FRAGMENT_TAG)
					.commit();
		}
	}
}
