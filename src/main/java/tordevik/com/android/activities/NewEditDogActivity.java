/*
 * Shows the settings menu for one dog and sends taps on goal, users, profile and device rows to
 * child screens. The dog, the viewer's relation id and the viewer's status arrive with the
 * launching intent. Each action checks the status string first: owners and vets may edit the goal,
 * profile and device, and only owners may reveal the privacy box. Child results come back through
 * onActivityResult, which merges them into the held dog and sets it as this screen's result under
 * "EDITED_DOG". Server calls go through Api with numeric request ids, and onTaskCompleted or
 * onTaskError handles their replies; on some failures the error handler undoes the local change.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.List;

public class NewEditDogActivity extends FBActionBarActivity implements
		View.OnClickListener, AsyncTaskCompleteListener {

	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; the users and profile
	 * screens both use REQUEST_CODE_EDIT_DOG_ACTIVITY, so their results are handled the same way.
	 */
	private final static int REQUEST_DAILY_GOAL = 1;
	private final static int REQUEST_PAIR_NEW_TORDEVIK = 2;
	private final static int REQUEST_CODE_EDIT_DOG_ACTIVITY = 3;
	private final static int REQUEST_DEVICE_SETTINGS = 4;

	/**
	 * Labels for the device row; the pairing result and the release callbacks swap between these
	 * two.
	 */
	private static final String ASSIGN_NEW_TORDEVIK = "Assign New TordeVik";
	private static final String REMOVE_TORDEVIK = "Release this TordeVik";
	/**
	 * Device id the code treats as having no paired device: a dog with this id gets the assign
	 * label, and no device update is sent.
	 */
	private static final String UNKNOWN_BLE_ID = "000000000000";

	
	private TextView titleTV;
	private TextView setGoalTV;
	private TextView usersTV;
	private TextView dogProfileTV;
	private TextView newTordeVikTV;
	private TextView privacyTV;
	private CheckBox privacyCB;
	private ImageView backIcon;
	
	/**
	 * The one dog instance that every branch changes and hands back to the caller; onCreate must
	 * restore it before initializeViews reads it.
	 */
	private Dog _dog;
	static final String TAG = NewEditDogActivity.class.getSimpleName();
	/**
	 * Works as both an intent extra key and an instance-state key, so both paths in onCreate read
	 * the same name.
	 */
	public static final String ARGS_EDIT_DOG = TAG.concat("ARGS_EDIT_DOG");
	private int _id;
	/**
	 * Compared case-insensitively with OWNER and VET in onClick, so it must be non-null once
	 * onCreate has run.
	 */
	private String _status;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_dog_layout);
		// A fresh launch reads from the intent; after recreation the values stored by
		// onSaveInstanceState win, so edits made before a rotation are kept.
		if (savedInstanceState == null) {
			// The intent must carry extras with the dog, because the title line below reads its
			// name right away.
			_dog = getIntent().getExtras().getParcelable(ARGS_EDIT_DOG);
			_id = getIntent().getIntExtra("relation_id", -1);
			_status = getIntent().getStringExtra("status");
		} else {
			_dog = savedInstanceState.getParcelable(ARGS_EDIT_DOG);
			_id = savedInstanceState.getInt("relation_id", -1);
			_status = savedInstanceState.getString("status");
		}
		Utils.trackScreen(this.getApplication(), "Dog Profile");
		initializeViews();
		titleTV.setText(_dog.get_name().toUpperCase());
	}

	private void initializeViews() {
		titleTV = (TextView) findViewById(R.id.toolbar_title);
		backIcon = (ImageView) findViewById(R.id.menu_iv);
		setGoalTV = (TextView) findViewById(R.id.set_goal_tv);
		usersTV = (TextView) findViewById(R.id.users_tv);
		dogProfileTV = (TextView) findViewById(R.id.dog_profile_tv);
		newTordeVikTV = (TextView) findViewById(R.id.new_tordevik_tv);
		privacyTV=(TextView) findViewById(R.id.privacy_tv);
		privacyCB=(CheckBox)findViewById(R.id.privacy_cb);

		titleTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_HEAVY));
		setGoalTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		usersTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		dogProfileTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		newTordeVikTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		privacyTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		privacyCB.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));

		backIcon.setOnClickListener(this);
		setGoalTV.setOnClickListener(this);
		usersTV.setOnClickListener(this);
		dogProfileTV.setOnClickListener(this);
		newTordeVikTV.setOnClickListener(this);
		privacyTV.setOnClickListener(this);
		privacyCB.setOnClickListener(this);
		// Fixed label; the assign and release labels replace it only after a pairing result or a
		// release reply.
		newTordeVikTV.setText("Manage TordeVik");
		// The box means visible to discovery, the inverse of the opt-out flag: opt-out true leaves
		// it unchecked.
		privacyCB.setChecked(!_dog.is_discovery_opt_out());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores under the same three keys that onCreate reads back after recreation.
		outState.putParcelable(ARGS_EDIT_DOG, _dog);
		outState.putInt("relation_id", _id);
		outState.putString("status", _status);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_iv:
			onBackPressed();
			break;
		case R.id.set_goal_tv:
			// make sure that only owners and vets can set the
			// goal
			if (_status.equalsIgnoreCase("OWNER")
					|| _status.equalsIgnoreCase("VET")) {
				showEditGoalActivity();
			} else {
				Toast.makeText(this, "Only Owners and Vets can Edit the goal",
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.users_tv:
			showUsersActivity();
			break;

		case R.id.dog_profile_tv:
			// make sure that only owners and vets can change the dog profile
			if (_status.equalsIgnoreCase("OWNER")
					|| _status.equalsIgnoreCase("VET")) {
				showDogProfile();
			} else {
				Toast.makeText(this,
						"Only Owners and Vets can Edit the dog profile",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.new_tordevik_tv:
			// make sure that only owners and vets can manage the tordevik
			if (_status.equalsIgnoreCase("OWNER")
					|| _status.equalsIgnoreCase("VET")) {
				showDeviceSettingsActivity();
			} else {
				Toast.makeText(this,
						"Only owners and vets can manage TordeVik options",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.privacy_tv:
			// The label toggles the box: anyone can hide a visible box, but only OWNER can show
			// it, so vets are refused here even though they pass the other checks.
			if(privacyCB.getVisibility()==View.VISIBLE){
				privacyCB.setVisibility(View.INVISIBLE);
			}else{
				//make sure only owner can edit the privacy options of the dog
				if (_status.equalsIgnoreCase("OWNER")) {
					privacyCB.setVisibility(View.VISIBLE);
				} else{
					Toast.makeText(this,
							"Only owners can edit privacy options",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.privacy_cb:
			//send update to server with the new set privacy opt out option.
			if(privacyCB.isChecked()){
				// Checked means discoverable, so the flag is stored inverted; the local dog
				// changes before the server answers, and onTaskError for request 59 flips it back.
				_dog.set_discovery_opt_out(false);
			}else{
				_dog.set_discovery_opt_out(true);
			}
			String access_token=AppSharedPreferences.getAccessToken(this);
			Api.get(getApplicationContext()).updateDogPrivacy(access_token, ""+_dog.get_id(), _dog.is_discovery_opt_out(), this, 59);
			// The result is set right away with the new flag, so the caller gets it even if the
			// user leaves before the reply.
			Intent data=new Intent();
			data.putExtra("EDITED_DOG", _dog);
			setResult(RESULT_OK,data);
			break;
		}
	}

	

	/**
	 * Passes the dog, its bluetooth id and slug; on OK the settings screen's "bluetooth_id" extra
	 * is copied into the dog in onActivityResult.
	 */
	private void showDeviceSettingsActivity() {
		Intent openPairingActivity = new Intent(this,
                DeviceSettingsActivity.class);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_EDIT_DOG, _dog);
		openPairingActivity.putExtras(args);
		openPairingActivity.putExtra("bluetooth_id",_dog.get_bluetooth_id());
		openPairingActivity.putExtra("dog_slug",_dog.get_slug());
		openPairingActivity.putExtra("isPairTordevik", true);
		startActivityForResult(openPairingActivity, REQUEST_DEVICE_SETTINGS);
	}

	

	/**
	 * Confirming sends releaseDevice for the dog's slug under request 51, and the callbacks for
	 * that id update the label and result; Cancel only dismisses.
	 */
	private void showReleaseTordevikDlg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Warning!");
		final AlertDialog releaseDeviceDlg = builder.create();
		releaseDeviceDlg.setMessage("Are you sure you want to release the TordeVik from this dog?");
		releaseDeviceDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				releaseDeviceDlg.dismiss();
				String access_token=AppSharedPreferences.getAccessToken(NewEditDogActivity.this);
				String slug=_dog.get_slug();
				Api.get(NewEditDogActivity.this).releaseDevice(access_token, slug, NewEditDogActivity.this, 51);
			}

		});
		releaseDeviceDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				releaseDeviceDlg.dismiss();
			}
		});

		releaseDeviceDlg.show();
	}
	/**
	 * On OK this screen must return an "EDITED_DOG" extra, because onActivityResult replaces _dog
	 * with it.
	 */
	private void showDogProfile() {
		Intent openEditDogIntent = new Intent(this, DogProfileActivity.class);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_EDIT_DOG, _dog);
		openEditDogIntent.putExtra("relation_id", _id);
		openEditDogIntent.putExtra("status", _status);
		openEditDogIntent.putExtras(args);
		startActivityForResult(openEditDogIntent,
				REQUEST_CODE_EDIT_DOG_ACTIVITY);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so the closing screen uses the stay-still and slide-out-top animations.
		overridePendingTransition(R.anim.stay_still,
				R.anim.slide_out_top);
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are merged. d is read for every request code, so each child must return
		// an intent with extras on OK, even the goal screen, which does not use d.
		if (resultCode == RESULT_OK) {
			Dog d = data.getExtras().getParcelable("EDITED_DOG");
			switch (requestCode) {
			case REQUEST_DAILY_GOAL:
				int daily_goal = data.getIntExtra("daily_goal", -1);
				// -1 means the extra was missing. needRefresh is set only when the goal changes:
				// 500 to 600 sets it, 500 to 500 does not.
				if (daily_goal != -1 ) {
					if( _dog.get_daily_goal()!=daily_goal)
						((FBApplication)getApplication()).needRefresh = true;
					_dog.set_daily_goal(daily_goal);
				}
				break;

			case REQUEST_PAIR_NEW_TORDEVIK:
				_dog.set_bluetooth_id(d.get_bluetooth_id());
				// an unknown device id means the tordevik was released,
				// so there is no device to send to the server
				if (_dog.get_bluetooth_id().equals(UNKNOWN_BLE_ID)) {
					newTordeVikTV.setText(ASSIGN_NEW_TORDEVIK);
				} else {
					newTordeVikTV.setText(REMOVE_TORDEVIK);
					// Sends the new id under request 40; if that fails, onTaskError resets the
					// local id to UNKNOWN_BLE_ID.
					String access_toke=AppSharedPreferences.getAccessToken(this);
					Api.get(getApplicationContext()).updateDevice(access_toke, ""+_dog.get_id(), _dog.get_bluetooth_id(), this, 40);
				}
				break;

			case REQUEST_CODE_EDIT_DOG_ACTIVITY:
				// The whole dog is replaced, so any field a child leaves out is lost here; the
				// users screen also lands in this case.
				_dog = d;
				titleTV.setText(_dog.get_name().toUpperCase());

				break;
			case REQUEST_DEVICE_SETTINGS:
				// take over the device id returned by the device settings
				   String updatedBleId=data.getStringExtra("bluetooth_id");
						_dog.set_bluetooth_id(updatedBleId);
			// The device-settings case runs into this empty default, which does nothing more.
			default:
				break;
			}
			//we then send back the result with the conclusion
			data.putExtra("EDITED_DOG", _dog);
			// Reusing the child's intent also passes its other extras, such as daily_goal, back to
			// the caller.
			setResult(RESULT_OK,data);
		}

	}

	
	/**
	 * Opens CreateDogActivity in pairing mode; its OK result is handled under
	 * REQUEST_PAIR_NEW_TORDEVIK, which reads the bluetooth id from the returned dog.
	 */
	private void showPairTordevikActivity() {
		Intent openPairingActivity = new Intent(this, CreateDogActivity.class);
		Bundle args = new Bundle();
		args.putParcelable(EditDogActivity.ARGS_EDIT_DOG, _dog);
		openPairingActivity.putExtras(args);
		openPairingActivity.putExtra("isPairTordevik", true);
		startActivityForResult(openPairingActivity, REQUEST_PAIR_NEW_TORDEVIK);

	}

	public void showEditGoalActivity() {
		Intent dailyGoalActivityIntent = new Intent(this, EditGoalActivity.class);
		// The goal is sent in display units: the stored goal divided by the points scale, cut to
		// an int, so 1000 at scale 2.5 becomes 400; the scale itself goes as scale_factor.
		dailyGoalActivityIntent.putExtra("goal",
				(int)(_dog.get_daily_goal()/_dog.getPoints_scale()));
		dailyGoalActivityIntent.putExtra("dogId", _dog.get_id());
		dailyGoalActivityIntent.putExtra("dogName", _dog.get_name());
		dailyGoalActivityIntent.putExtra("scale_factor", _dog.getPoints_scale());
		startActivityForResult(dailyGoalActivityIntent, REQUEST_DAILY_GOAL);

	}
	
	/**
	 * Shares the profile request code, so an OK result from this screen also replaces _dog with
	 * its "EDITED_DOG" extra.
	 */
	public void showUsersActivity() {
		Intent openEditDogIntent = new Intent(this, UsersActivity.class);
		Bundle args = new Bundle();
		args.putParcelable(ARGS_EDIT_DOG, _dog);
		openEditDogIntent.putExtra("relation_id", _id);
		openEditDogIntent.putExtra("status", _status);
		openEditDogIntent.putExtras(args);
		startActivityForResult(openEditDogIntent,
				REQUEST_CODE_EDIT_DOG_ACTIVITY);
	}

	@Override
	public void onTaskCompleted(int requestID, List result) {
		switch(requestID){
		case 40:
			Toast.makeText(this, "Successfully assigned new device", Toast.LENGTH_SHORT).show();
			break;
		case 51:
			// A release is only recorded locally once the server confirms it, and the result is
			// set again so the caller sees a dog with no device.
			_dog.set_bluetooth_id(UNKNOWN_BLE_ID);
			newTordeVikTV.setText(ASSIGN_NEW_TORDEVIK);
			Toast.makeText(this, "Successfully released the device", Toast.LENGTH_SHORT).show();
			Intent data=new Intent();
			data.putExtra("EDITED_DOG", _dog);
			setResult(RESULT_OK,data);
			break;
		case 59:
			Toast.makeText(this, "Successfully updated the privacy of the dog", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	@Override
	public void onTaskError(int requestID, ServiceResponse error) {
		// Undoes local changes where one was made early. For 59, a box checked before the call
		// (opt-out false) becomes opt-out true and unchecked again.
		switch(requestID){
		case 40:
			Toast.makeText(this, "unable to update the device", Toast.LENGTH_SHORT).show();
			_dog.set_bluetooth_id(UNKNOWN_BLE_ID);
			break;
		case 51:
			newTordeVikTV.setText(REMOVE_TORDEVIK);
			Toast.makeText(this, error.get_message(), Toast.LENGTH_SHORT).show();
			break;
		case 59:
			Toast.makeText(this, "unable to update the dog's privacy", Toast.LENGTH_SHORT).show();
			_dog.set_discovery_opt_out(!_dog.is_discovery_opt_out());
			privacyCB.setChecked(!_dog.is_discovery_opt_out());
			break;
		}
	}
}
