/*
 * Shows an editing screen for one dog. The dog, a relation id and a status come from the launching
 * intent, and the list of all medical conditions is fetched from the server. The edit fragment is
 * built only after that request succeeds. It receives the dog, the parsed conditions, the status
 * and the id. If the activity is recreated while the fragment already exists, no new request is
 * made, because the fragment manager restores the existing fragment.
 */
package tordevik.com.android.activities;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fragments.EditDogFragment;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.MedicalCondition;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditDogActivity extends AppCompatActivity implements AsyncTaskCompleteListener {
	static final String TAG = EditDogActivity.class.getSimpleName();

	// Bundle Arguments
	public static final String ARGS_EDIT_DOG = TAG.concat("ARGS_EDIT_DOG");

	// Member Variables
	private Toolbar _toolbar;

    private Dog _dog;
	private int _id;
	private String _status;
	private ArrayList<MedicalCondition> _medicalConditions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_dog);
		initializeToolbar();

        // The intent is read and the request sent only on a first launch or when no fragment was
        // restored; otherwise the restored fragment already holds the data, and these fields stay
        // unset.
        if(savedInstanceState == null || getSupportFragmentManager().findFragmentById(R.id.edit_dog_fragment_container) == null) {
			_dog = getIntent().getExtras().getParcelable(ARGS_EDIT_DOG);
			// Holds -1 when the caller supplied no relation id.
			_id = getIntent().getIntExtra("relation_id",-1);
			_status = getIntent().getStringExtra("status");
			// Request code 29 is the only case handled in onTaskCompleted.
			Api.get(this).getAllMedicalConditions(AppSharedPreferences.getAccessToken(this), this, 29);
		}
        	
    	
    	 Utils.trackScreen(getApplication(), "Dog Profile");
	}


	// --------------------------------------------------------------------------------------------------
	// ACTION BAR INITIALIZATION
	// --------------------------------------------------------------------------------------------------
	private void initializeToolbar() {
		_toolbar = (Toolbar) findViewById(R.id.edit_dog_toolbar);
		setSupportActionBar(_toolbar);
		getSupportActionBar().setTitle(getString(R.string.edit_dog_toolbar_title));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
	}

	// --------------------------------------------------------------------------------------------------
	// ACTION BAR BUTTONS
	// --------------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_edit_dog, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onTaskCompleted(int requestCode, final List result) {
		switch(requestCode) {
            case 29:
            // Expects the first element of the result to be a ServiceResponse whose extras are a
            // JSONObject containing a "medical_conditions" array.
            ServiceResponse s=(ServiceResponse)result.get(0);
                JSONObject object=(JSONObject)s.get_extras();
                try{
                JSONArray medical_conditions_obj = object.getJSONArray("medical_conditions");
                    _medicalConditions = new ArrayList<>();
                    Gson gson = new Gson();
                    // Gson maps each array entry onto a MedicalCondition through a TypeToken,
                    // because the generic list type is erased at runtime.
                    _medicalConditions = gson.fromJson(medical_conditions_obj.toString(),new TypeToken<ArrayList<MedicalCondition>>(){}.getType());
                    // The response can arrive after the activity is gone or its state is saved, so
                    // a destroyed manager is skipped and commitAllowingStateLoss avoids an
                    // exception after onSaveInstanceState.
                    if (!getSupportFragmentManager().isDestroyed()) {
                        getSupportFragmentManager().beginTransaction().add(R.id.edit_dog_fragment_container,EditDogFragment.newInstance(_dog,_medicalConditions, _status, _id)).commitAllowingStateLoss();
                    }
                }
                catch (JSONException e){
                    // If the array is missing or malformed, no fragment is added and the screen
                    // shows only the toolbar.
                    e.printStackTrace();
                }


            break;
        }
	}

	@Override
	public void onTaskError(int requestCode, ServiceResponse error) {
		// Shows the server's message only; the activity stays open without a fragment, and nothing
		// retries the request.
		Toast.makeText(this, error.get_message(), Toast.LENGTH_SHORT).show();
	}
}
