/*
 * Runs a two-step pairing wizard and returns the outcome to the activity that started it. The
 * pairing fragment reports the found Bluetooth device through mDeviceFoundListener into
 * mFoundDevice. Pressing next there asks the server whether that device is in use. onTaskCompleted
 * then either shows the done fragment or returns isTaken=true. Next on the done fragment returns
 * the device's bluetooth_id with isTaken=false. _wizardDog travels with every step and is handed
 * to each new fragment.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fragments.WizardFBPairingDoneFragment;
import tordevik.com.android.fragments.WizardFBPairingFragment;
import tordevik.com.android.interfaces.OnWizardNextClickListener;
import tordevik.com.android.models.WizardDog;
import tordevik.com.android.utils.BluetoothAddress;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class DeviceSetUpActivity extends FBActionBarActivity implements
		OnWizardNextClickListener, AsyncTaskCompleteListener {

	// request code for the device status call
	private static final int REQUEST_DEVICE_STATUS = 50;

	private FragmentManager _fragmentManager;
	private WizardDog _wizardDog;
	private Toolbar _toolbar;
	/**
	 * Stays null until the pairing fragment reports a device, so the id sent to the server can be
	 * null.
	 */
	private BluetoothDevice mFoundDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		initializeToolbar();
		_fragmentManager = getSupportFragmentManager();
		_wizardDog = new WizardDog();
		moveToFBPairingFragment(_wizardDog);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wizard, menu);
		return true;
	}
	
	/**
	 * Only delegates, so back pops the done step to the pairing step through the back stack added
	 * below.
	 */
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	private void initializeToolbar() {
		_toolbar = (Toolbar) findViewById(R.id.wizard_toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setTitle(getString(R.string.wizard_toolbar_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@SuppressWarnings("deprecation")
	public void moveToFBPairingFragment(WizardDog wizardDog) {
		_wizardDog = wizardDog;
		FragmentTransaction ft = _fragmentManager.beginTransaction();

		// The enter and pop-enter animations slide in; 0 means the outgoing fragment has no
		// animation.
		ft.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.slide_in_left,
				0);

		// The first step is not added to the back stack, so back on it leaves the activity.
		Fragment fragment = WizardFBPairingFragment.newInstance(_wizardDog, mDeviceFoundListener);

		ft.replace(R.id.wizard_fragment_container, fragment,
				WizardFBPairingFragment.FRAGMENT_TAG);
		ft.commit();

	}

	@SuppressWarnings("deprecation")
	@Override
	public void moveToNextWizardStep(WizardDog wizardDog, String currentFragmentTag) {
		_wizardDog = wizardDog;
		FragmentTransaction ft = _fragmentManager.beginTransaction();
		ft.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.slide_in_left,
				0);
		String bluetooth_id = null;
		// currentFragmentTag must be non-null, since equals is called on it.
		if (currentFragmentTag.equals(WizardFBPairingFragment.FRAGMENT_TAG)) {
			if(null != mFoundDevice){
				bluetooth_id = BluetoothAddress.toBluetoothId(mFoundDevice);
			}
			// Asynchronous: the answer arrives in onTaskCompleted under REQUEST_DEVICE_STATUS, and
			// the wizard does not move until then.
			Api.get(getApplicationContext()).getDeviceStatus(AppSharedPreferences.getAccessToken(getApplicationContext()), bluetooth_id, this, REQUEST_DEVICE_STATUS); 
		} else if (currentFragmentTag.equals(WizardFBPairingDoneFragment.FRAGMENT_TAG)) {
			if(null != mFoundDevice){
				bluetooth_id = BluetoothAddress.toBluetoothId(mFoundDevice);
			}			
			Intent intent = new Intent();
			intent.putExtra("bluetooth_id", bluetooth_id);
			intent.putExtra("isTaken", false);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	/**
	 * Errors take no action here, so the pairing step stays on screen.
	 */
	@Override
	public void onTaskError(int requestCode, ServiceResponse response) {
	}

	@Override
	public void onTaskCompleted(int requestCode, List response) {
		// The first list element is taken to be the ServiceResponse for the request.
		ServiceResponse _response = (ServiceResponse)response.get(0);
		if(requestCode == REQUEST_DEVICE_STATUS){
			try {
				// The extras are expected to be a JSONObject with a boolean "device_in_use". A
				// missing key throws and ends in the catch below.
				boolean result = ((JSONObject)_response.get_extras()).getBoolean("device_in_use");
				if(!result){
					FragmentTransaction ft = _fragmentManager.beginTransaction();
					ft.setCustomAnimations(R.anim.slide_in_right, 0, R.anim.slide_in_left,
							0);
					Fragment fragment = WizardFBPairingDoneFragment.newInstance(_wizardDog);
					ft.replace(R.id.wizard_fragment_container, fragment,
							WizardFBPairingDoneFragment.FRAGMENT_TAG);
					// Added to the back stack so back returns to the pairing step instead of
					// closing the wizard.
					ft.addToBackStack(WizardFBPairingFragment.FRAGMENT_TAG);
					ft.commit();
				}else{
					Intent intent = new Intent();
					// A device that is in use returns an empty id together with isTaken=true.
					intent.putExtra("bluetooth_id", "");
					intent.putExtra("isTaken", true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// stays on the pairing step, so Next can ask again
				Utils.showStdError(this, null);
			}
		}
	}
	
	/**
	 * A field initializer, so the listener already exists when onCreate passes it to the first
	 * fragment.
	 */
	private final WizardFBPairingFragment.Listener mDeviceFoundListener = new WizardFBPairingFragment.Listener() {
		
		@Override
		public void onDeviceFound(BluetoothDevice device) {
			mFoundDevice = device;
		}
	};
}
