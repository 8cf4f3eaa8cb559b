/*
 * Hosts DogProfileFragment for one dog taken from the intent, together with the viewer's status
 * string, and sends the Save button to whichever fragment currently fills the container. Each
 * branch copies that fragment's edits into _dog, sends the whole dog to the server under request
 * code 3 and returns it to the caller as EDITED_DOG with RESULT_OK. _dog and _status survive
 * recreation through the saved-state bundle.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fragments.DogProfileFragment;
import tordevik.com.android.fragments.EditDogBreedFragment;
import tordevik.com.android.fragments.EditDogDetailsFragment;
import tordevik.com.android.fragments.EditDogMedicalConditionsFragment;
import tordevik.com.android.models.Breed;
import tordevik.com.android.models.Dog;

import java.util.List;

public class DogProfileActivity extends FBActionBarActivity implements View.OnClickListener,
		AsyncTaskCompleteListener {

	private Dog _dog;
	private TextView save_tv;
	private String _status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dog_profile_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// On first creation the values come from the intent; after recreation they come from the
		// bundle written by onSaveInstanceState, so edits already applied to _dog are kept.
		if (savedInstanceState == null) {
			_dog = getIntent().getExtras().getParcelable(NewEditDogActivity.ARGS_EDIT_DOG);
			_status = getIntent().getStringExtra("status");
		} else {
			_dog = savedInstanceState.getParcelable("dog");
			_status = savedInstanceState.getString("status");
		}

		save_tv = (TextView) findViewById(R.id.save_tv);
		save_tv.setOnClickListener(this);
		showDogProfile();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("dog", _dog);
		outState.putString("status", _status);
	}

	private void showDogProfile() {

		// replace leaves the profile as the only fragment in the container.
		getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
				.replace(R.id.container, DogProfileFragment.newInstance(_dog, _status))
				.commit();

	}

	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.save_tv:
				((FBApplication) getApplication()).needRefresh = true;
				// The fragment shown in the container decides which fields are copied into _dog
				// before the shared update below.
				Fragment f = getSupportFragmentManager().findFragmentById(
						R.id.container);
				// Only the name is taken from the profile fragment, and the break skips the shared
				// code below, so the update is sent once before the activity finishes.
				if (f instanceof DogProfileFragment) {
					String name = ((DogProfileFragment) f).getDogName();
					_dog.set_name(name);
					updateDogInfo(_dog);
					Intent resultIntent = new Intent();
					resultIntent.putExtra("EDITED_DOG", _dog);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
					break;
				} else if (f instanceof EditDogMedicalConditionsFragment) {
					String medical = ((EditDogMedicalConditionsFragment) f).getMedicalConditions();
					_dog.set_medical_conditions(medical);
					// Medical conditions go out in a separate call under code 48, which the
					// callbacks do not handle, and are sent again in the full update below.
					Api.get(DogProfileActivity.this).editDog(
							AppSharedPreferences.getAccessToken(DogProfileActivity.this),
							String.valueOf(_dog.get_id()),
							medical,
							DogProfileActivity.this,
							48);
				} else if (f instanceof EditDogBreedFragment) {
					((EditDogBreedFragment) f).saveBreeds();
					Breed primaryBreed = ((EditDogBreedFragment) f).getPrimaryBreed();
					Breed secondaryBreed = ((EditDogBreedFragment) f).getSecondaryBreed();
					_dog.set_breed1(primaryBreed);
					_dog.set_breed2(secondaryBreed);
				} else if (f instanceof EditDogDetailsFragment) {
					// Only OWNER or VET may replace _dog with the form's values; anyone else sees
					// a toast, but the unchanged dog is still sent and returned below.
					if (_status.equals("OWNER") || _status.equals("VET"))
						_dog = ((EditDogDetailsFragment) f).getDogDetails();
					else
						Toast.makeText(DogProfileActivity.this, "Only owners of " + _dog.get_name() + " can edit the details", Toast.LENGTH_SHORT).show();
				}
				updateDogInfo(_dog);
				Intent resultIntent = new Intent();
				resultIntent.putExtra("EDITED_DOG", _dog);
				setResult(Activity.RESULT_OK, resultIntent);
				onBackPressed();
				break;
			default:
				break;
		}

	}

	/**
	 * Sends every editable field of _dog in one request; a missing breed is sent as id 0, so a dog
	 * with no secondary breed sends 0 for breed2. Code 3 routes the outcome to the toasts.
	 */
	private void updateDogInfo(Dog dog) {
		Api.get(this).editDog(
				AppSharedPreferences.getAccessToken(this),
				String.valueOf(_dog.get_id()),
				_dog.get_name(),
				_dog.get_birth(),
				_dog.get_breed1() == null ? 0 : _dog.get_breed1().get_id(),
				_dog.get_breed2() == null ? 0 : _dog.get_breed2().get_id(),
				_dog.get_gender(), _dog.is_neutered(), _dog.get_weight(),
				_dog.get_weight_unit(),
				"", _dog.get_country(), _dog.get_zip(), _dog.get_medical_conditions(),
				this, 3);
	}

	public void onTaskCompleted(int requestCode, List result) {
		switch (requestCode) {
			case 3:
				Toast.makeText(this, "Successfully updated the dog details ", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	public void onTaskError(int requestCode, ServiceResponse error) {
		switch (requestCode) {
			case 3:
				Toast.makeText(this, "Failed to update dog details  ", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
	}

	/**
	 * Gives fragments the same save path as tapping the save text.
	 */
	public void onSavePressed() {
		save_tv.performClick();
	}
}
