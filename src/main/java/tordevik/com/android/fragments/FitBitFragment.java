/*
 * Lets the user link or unlink a Fitbit account through the OAuth2 authorization-code flow.
 * Tapping the sync banner asks the backend for the required scopes under request id 61, joins
 * them, and opens the Fitbit authorize page in a browser. The host then hands back the returned
 * code through setCode, and onStart runs FitbitExhangeTokenTask, which posts the code to the
 * Fitbit token endpoint and stores the resulting tokens on the backend through Api. The
 * service_name field and the cached external service name in CacheFileUtils decide which of the
 * two banners is visible. A successful link or unlink also notifies the parent
 * HumanTrackerFragment.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.Constants;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.MenuView;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.interfaces.OnServiceNameChangeListener;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * A {@link androidx.fragment.app.Fragment} subclass for linking a Fitbit
 * account as a fitness tracker.
 * 
 */

public class FitBitFragment extends Fragment implements View.OnClickListener,OnServiceNameChangeListener {
	private static final String TAG = FitBitFragment.class.getSimpleName();
	private TextView mFitbitUrlTv;
	private TextView mFitbitTv1;
	private TextView mFitbitTv2;
	private MenuView menuView;
	private LinearLayout syncLayout;
	private LinearLayout unsyncLayout;
    /**
     * Backend service key sent when unsyncing; every success path sets it to "fitbit_oauth2".
     */
    private String service_name= "fitbit_oauth2";
	
    private static final int FITBIT_USER_AUTHENTICATION = 6;
	/**
	 * Ids that externalTokenListener switches on; the scopes request uses the literal 61 instead.
	 */
	private static final int REQUEST_EXTERNAL_TOKEN = 7;
	private static final int REQUEST_EXTERNAL_TOKEN_DELETE = 8;
	private static final int REQUEST_EXTERNAL_SERVICE_SCOPES=9;
	private ProgressDialog mProgressDlg;
	private ToolBarView _toolbar;
	/**
	 * Authorization code parked by setCode until the next onStart starts the exchange.
	 */
	private String code = null;
	
	 /**
	  * Percent-encoded copy of callback_url_original, placed directly into the authorize query;
	  * the token request sends the plain form because the form entity encodes it. Both must name
	  * the same redirect, or the token endpoint rejects the exchange.
	  */
	 public static String callback_url       = "tordevik%3A%2F%2Ffitbit%2Fauth%2Fcallback";
	 public static String callback_url_original = "tordevik://fitbit/auth/callback";
	 public static String version            = "1.0";
	 public static String temp_auth_token    = "";
	 public static String temp_token_secret  = "";
	 public static String verifier           = "";
	
	
	public static FitBitFragment newInstance() {
		FitBitFragment fragment = new FitBitFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fitbit_layout, container,false);
		initializeControls(v);
		return v;
	}
	
	/**
	 * Finds the views and picks the banner: the unsync banner shows only when the cached service
	 * name is exactly "fitbit_oauth2", otherwise the sync banner shows.
	 */
	private void initializeControls(View v){
		mFitbitUrlTv  = (TextView)v.findViewById(R.id.fitbit_link_tv);
		mFitbitTv1    = (TextView)v.findViewById(R.id.fitbit_tordevik_tv1);
		mFitbitTv2    = (TextView)v.findViewById(R.id.fitbit_tordevik_tv2);
		
		syncLayout=(LinearLayout)v.findViewById(R.id.sync_banner);
		unsyncLayout=(LinearLayout)v.findViewById(R.id.unsync_banner);
		mFitbitUrlTv.setOnClickListener(FitBitFragment.this);
		syncLayout.setOnClickListener(this);
		unsyncLayout.setOnClickListener(this);
		showSyncLayout(true);
		String externalService=CacheFileUtils.getExternalServiceName();
		if(externalService!=null && externalService.equals("fitbit_oauth2")){
			service_name=externalService;
			showSyncLayout(false);
		}
		else
			showSyncLayout(true);
		setFonts();
	}
	
	/**
	 * A new task is created per call because an AsyncTask instance can be executed only once.
	 */
	public void startCodeExchange(String code){
		FitbitExhangeTokenTask tokenExchangeTask = new FitbitExhangeTokenTask();
		tokenExchangeTask.execute(code);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		getActivity().setTitle(R.string.settings_personal_profile);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home item counts as handled; any other item returns false so other handlers can
		// take it.
		boolean retVal = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				getActivity().onBackPressed();
				break;
			default:
				retVal = false;

		}
		return retVal;
	}

	private void setFonts() {
		mFitbitTv1.setTypeface(Utils.getTypeFace(getActivity(),Utils.Fonts.avenir_roman));
		mFitbitTv2.setTypeface(Utils.getTypeFace(getActivity(),Utils.Fonts.avenir_roman));
		mFitbitUrlTv.setTypeface(Utils.getTypeFace(getActivity(), Utils.Fonts.avenir_heavy));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.menu_iv:
			menuView.setVisibility(View.VISIBLE);
			break;
		case R.id.sync_banner:
			showSyncDialog();
			break;
		case R.id.unsync_banner:
			showUnsyncDialog();
			break;
		case R.id.fitbit_link_tv:
			openFitbitStore();
			break;
		}
	}
	
	/**
	 * The code is consumed on the next onStart, so it must be set before the fragment starts, for
	 * example when the browser redirect brings the app back.
	 */
	public void setCode(String code){
		this.code = code;
	}

	/**
	 * Remove sends deleteUserExternalToken for the current service_name, and the outcome arrives
	 * in externalTokenListener under REQUEST_EXTERNAL_TOKEN_DELETE. An exception while starting
	 * the call is only printed, and the dialog is dismissed either way.
	 */
	private void showUnsyncDialog() {
		AlertDialog.Builder alertBuilder=new AlertDialog.Builder(getActivity());
		alertBuilder.setTitle(R.string.remove_yourself_title);
		AlertDialog mWarningDlg=alertBuilder.create();
		mWarningDlg.setMessage("Are you sure you want to unsync your Fitbit account?");
		mWarningDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Remove", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					Api.get(getActivity()).deleteUserExternalToken(
							AppSharedPreferences.getAccessToken(getActivity()), service_name,
							externalTokenListener, REQUEST_EXTERNAL_TOKEN_DELETE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		mWarningDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			}
		});
		mWarningDlg.show();
	}
	
	 @Override
	 public void onStart() {
	    super.onStart();
	    // The code is cleared after it is handed off, so a later restart does not send the same
	    // code a second time.
	    if(code!=null)
	    	startCodeExchange(code);
	    code=null;
	 }

	/**
	 * true shows the sync banner and false the unsync banner, so exactly one is visible; INVISIBLE
	 * keeps the hidden one's space. It does nothing before onCreateView has found the views.
	 */
	private void showSyncLayout(boolean b) {
		if(syncLayout==null || unsyncLayout==null)
			return;
		if(b){
			syncLayout.setVisibility(View.VISIBLE);
			unsyncLayout.setVisibility(View.INVISIBLE);
		}else{
			syncLayout.setVisibility(View.INVISIBLE);
			unsyncLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * One callback shared by three requests: token set, token delete, and the scopes request with
	 * id 61.
	 */
	AsyncTaskCompleteListener externalTokenListener=new AsyncTaskCompleteListener() {

		@Override
		public void onTaskCompleted(int id, List result) {

			if (REQUEST_EXTERNAL_TOKEN == id) {
				ServiceResponse objResult = (ServiceResponse) result.get(0);
				JSONObject jsonObj = (JSONObject) objResult.get_extras();
				service_name = "fitbit_oauth2";
				showSyncLayout(false);
			} else if (id == REQUEST_EXTERNAL_TOKEN_DELETE) {
				// Stores the string "null" rather than a null reference; showSyncDialog treats
				// that string as no linked service, so the two must stay in step.
				CacheFileUtils.setExternalServiceName("null");
				showSyncLayout(true);
				((HumanTrackerFragment)FitBitFragment.this.getParentFragment()).refreshServiceName(null);
			}else if(id==61){
				ServiceResponse get_response = (ServiceResponse) result.get(0);
				JSONObject jsonObj = (JSONObject) get_response.get_extras();
				
				try {
					// Scopes arrive comma separated and are joined with encoded spaces for the auth URL
					String[] scopeArr=jsonObj.getString("scopes").split(",");
					// For example "activity,profile,weight" becomes "activity%20profile%20weight".
					// An empty scopes value splits into one empty element, so the page opens with
					// an empty scope.
					if(scopeArr!=null && scopeArr.length!=0){
						String scopes=scopeArr[0];
						for(int i=1;i<scopeArr.length;i++){
							scopes=scopes+"%20"+scopeArr[i];
						}
						openFitbitAuth(scopes);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getActivity(),"Error on external token scope",Toast.LENGTH_SHORT).show();
				}
			}	
		}


		@Override
		public void onTaskError(int requestCode, ServiceResponse objResult) {
			if (REQUEST_EXTERNAL_TOKEN == requestCode) {
				Log.e(FitBitFragment.class.getSimpleName(), objResult.get_message());
			}else if(61==requestCode){
				Toast.makeText(getActivity(), "Unable to get external token scope. Please try again later.",Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The scope arrives already joined with %20 and is appended unencoded. The redirect here must
	 * match the one sent later in the token request.
	 */
	private void openFitbitAuth(String scope) {
		String url_auth = Constants.FITBIT_WEB_URL + "oauth2/authorize" + 
				"?response_type=code&"
				+ "client_id=" + Constants.FIT_BIT_CLIENT_ID + "&"
				+ "redirect_uri=" + callback_url + "&"
				+ "scope=" + scope;

		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url_auth));
		startActivity(browserIntent);
	}
	
	private void openFitbitStore(){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.pawtrack.example/affiliate-fitbit"));
		startActivity(browserIntent);
	}
	

	/**
	 * onPreExecute shows a progress dialog on the UI thread, doInBackground performs the token
	 * POST and the backend call, and onPostExecute dismisses the dialog. The String result is
	 * always null and unused.
	 */
	class FitbitExhangeTokenTask extends AsyncTask<String, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDlg=new ProgressDialog(getActivity());
			mProgressDlg.setTitle("Loading...");
			mProgressDlg.setMessage("Please wait...");
			mProgressDlg.show();
		}

		@Override
		protected String doInBackground(String... params) {
			
			
			// The authorization code passed to execute by startCodeExchange.
			String code=params[0];
			
			String url = Constants.FITBIT_API_URL + "oauth2/token";
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url);
			
			try {
				// The Basic header carries the client credentials from Constants, and the body is
				// form-encoded with the client id, grant type, code and redirect.
				httppost.addHeader("Authorization", "Basic "+Constants.FIT_BIT_BASIC_HEADER_TOKEN);
				httppost.addHeader("Content-Type","application/x-www-form-urlencoded");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				nameValuePairs.add(new BasicNameValuePair("client_id",
						Constants.FIT_BIT_CLIENT_ID));
				nameValuePairs.add(new BasicNameValuePair("grant_type",
						"authorization_code"));
				nameValuePairs.add(new BasicNameValuePair("code", code));
				nameValuePairs.add(new BasicNameValuePair("redirect_uri",
						callback_url_original));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();

				// The HTTP status is not inspected. An error body lacks "access_token", so
				// getString throws a JSONException, which the generic handler below turns into the
				// failure toast.
				if (entity != null) {
					InputStream instream = entity.getContent();
					String jsonResponse = convertStreamToString(instream);
					
					JSONObject json = new JSONObject(jsonResponse);
					String access_token = json.getString("access_token");
					String refresh_token = json.getString("refresh_token");
					String user_id = json.getString("user_id");
					int expires_in = json.getInt("expires_in");
					String str_scope = json.getString("scope");
					// Fitbit returns granted scopes separated by spaces. For example, "activity
					// profile sleep" contains both required scopes and proceeds, while "activity
					// sleep" gets the permissions toast.
					List<String> tempList = Arrays.asList(str_scope.split(" "));
					Log.i("Read from server", str_scope);
					//Check if all scopes are present or tell user to check settings of the account and reauthenticate again
					
					if (tempList.contains("profile") &&
							tempList.contains("activity")) {
						// The app's own backend token comes from preferences. The callback updates
						// the cache, the parent fragment and the banner only after the backend has
						// stored the Fitbit tokens.
						String access=AppSharedPreferences.getAccessToken(getActivity());
						Api.get(getActivity()).setUserExternalToken(access, "fitbit_oauth2", access_token, refresh_token, user_id, expires_in, null,new AsyncTaskCompleteListener() {
							@Override
							public void onTaskCompleted(int requestCode,List result) {
								// showToast is used throughout the task because doInBackground
								// runs off the UI thread, where Toast cannot be shown directly.
								showToast("Successfully connected to the Fitbit account.");
								service_name="fitbit_oauth2";
								CacheFileUtils.setExternalServiceName("fitbit_oauth2");
								((HumanTrackerFragment)FitBitFragment.this.getParentFragment()).refreshServiceName(service_name);
								showSyncLayout(false);
							}
							@Override
							public void onTaskError(int requestCode,ServiceResponse errorResponse) {
								showToast("Failed to connect to Fitbit account.");
							}
						}, 25);
						
					}else{
						showToast("You need to allow PawTrack to access \"Profile\" & \"Activity\" of your fitbit account to compare with your dog.");
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				showToast("Sorry unable to exchange token with the fitbit server. Please try again later.");
			} catch (IOException e) {
				e.printStackTrace();
				showToast("Sorry unable to exchange token with the fitbit server. Please try again later.");
			} catch (Exception e) {
				e.printStackTrace();
				showToast("Sorry unable to exchange token with the fitbit server. Please try again later.");
			} finally {
				// Runs on both success and failure to release the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressDlg.dismiss();
			// This clears the fragment's code field, not the local variable in doInBackground.
			code=null;
		}
		
	}
	
	@Override
	public void onServiceNameChanged(String service_name) {
		if(service_name!=null && service_name.equals("fitbit_oauth2")){
			this.service_name=service_name;
			showSyncLayout(false);
		}
		else
			showSyncLayout(true);
		
	}

	@Override
	public void onResume() {
		super.onResume();	
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showSyncDialog() {

		// A cached value other than null or "null" means some tracker is already linked, so the
		// user confirms the replacement first. Both branches send the same scopes request with id
		// 61, and externalTokenListener opens the browser when the scopes come back.
		String externalService = CacheFileUtils.getExternalServiceName();
		if (externalService != null && !externalService.equals("null")) {

			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
			alertBuilder.setTitle(R.string.remove_yourself_title);
			AlertDialog mWarningDlg = alertBuilder.create();
			mWarningDlg.setMessage("Adding Fitbit will remove all the previously synced fitness fitness monitors. Do you still want to continue?");
			mWarningDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						Api.get(getActivity()).getUserExternalScopes(
								AppSharedPreferences.getAccessToken(getActivity()),
								"fitbit_oauth2",externalTokenListener, 61);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});
			mWarningDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			mWarningDlg.show();
		} else {

			Api.get(getActivity()).getUserExternalScopes(
					AppSharedPreferences.getAccessToken(getActivity()),
					"fitbit_oauth2",
					externalTokenListener,
					61);

		}
	}
	

	// To display toast onUI thread
	private void showToast(final String s) {
		// Returns quietly when the fragment is detached, such as when the exchange task finishes
		// after the user has left the screen.
		final Activity activity = getActivity();
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, s, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Each line is followed by '\n', so non-empty output ends with a newline. An IOException
	 * part-way through returns what was read so far, and the stream is closed in every case.
	 */
	private String convertStreamToString(java.io.InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
