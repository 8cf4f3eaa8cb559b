/*
 * Shows a swipeable carousel of other users' dogs that the signed-in user can ask to follow.
 * onCreate reads the user's cached dog state, and only a user with a public dog triggers a
 * discovery fetch under request code 53; other users get an explanatory header and a hidden pager.
 * When the response arrives, getDiscoverDogs flattens the nearby, similar weight/age, similar
 * breed and similar activity groups into one shuffled dogList with no repeated dogs, which backs
 * the adapter, and that list is then written back to the discovery cache file. Follow requests go
 * out under request code 54; on success the dog's follow_request_sent flag is set in dogList, the
 * cache is saved again and the tapped button is restyled.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.DiscoverDogAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.MenuView;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverDogsActivity extends TordeVikActivity implements View.OnClickListener, AsyncTaskCompleteListener, ViewPager.OnPageChangeListener, DiscoverDogAdapter.OnRequestInvitationListener {
	private ToolBarView toolBar;
	private MenuView menuView;
	private ProgressDialog mProgressDialog;
	private ViewPager mViewPager;
	private String mAccessToken;
	private TextView mHeaderTv;
	private ImageView mRightArrow, mLeftArrow;
	private TextView mRequestInviteView;
	private RelativeLayout mRequestInviteRL;
	/**
	 * Maps slug to dog JSON while parsing, so a dog listed in several groups is kept only once; a
	 * later group overwrites an earlier entry with the same slug.
	 */
	private HashMap<String, JSONObject> slugDogMap = new HashMap<String, JSONObject>();
	/**
	 * Holds the pager data in display order, so page index equals list index; the arrows, request
	 * handling and flag updates all index this list with mViewPager.getCurrentItem().
	 */
	private ArrayList<JSONObject> dogList = new ArrayList<JSONObject>();
	/**
	 * Expiry string from the last parsed response; when null or empty the cache file is not
	 * rewritten, and a parse failure resets it to null.
	 */
	private String cacheExpDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_dog_layout);
		// Read once for the discovery fetch; the invite paths read the token again from
		// preferences.
		mAccessToken = AppSharedPreferences.getAccessToken(this);
		CacheFileUtils.UserState state = CacheFileUtils.getUserStatus();
		initializeViews();
		JSONObject discoverJSON = CacheFileUtils.getDiscoverJson(this);
		// The progress dialog shown here is dismissed by either onTaskCompleted or onTaskError for
		// request code 53.
		if (state == CacheFileUtils.UserState.HAS_ONE_DOG_PUBLIC) {
			mProgressDialog.show();
			if (discoverJSON == null) {
				Api.get(this).getDiscoveryDogs(mAccessToken, this, 53);
			} else {
				Api.get(this).getDiscoveryDogs(mAccessToken, this, 53);
			}
		} else {
			// In these states no adapter is ever set, so hiding the pager and arrows keeps the
			// empty carousel out of view; a state matching neither message keeps the header text
			// from the layout.
			if (state == CacheFileUtils.UserState.NO_DOG_AVAILABLE_PUBLIC) {
				mHeaderTv.setText("Edit your dogs\u2019 privacy options to enable this feature");
			} else if (state == CacheFileUtils.UserState.NO_DOG_AS_OWNER) {
				// Html.fromHtml turns the anchor into a link span, but taps on it only open the
				// link because of the movement method set on the next line.
				mHeaderTv.setText(Html.fromHtml("This feature is enabled for TordeVik dog owners only. Get a TordeVik at <a href=\"http://www.dogstore.example/store\">www.dogstore.example/store</a> "));
				mHeaderTv.setMovementMethod(LinkMovementMethod.getInstance());
			}
			mViewPager.setVisibility(View.INVISIBLE);
			mLeftArrow.setVisibility(View.INVISIBLE);
			mRightArrow.setVisibility(View.INVISIBLE);
		}
		String name = getIntent().getStringExtra("userName");
		// Falls back to -1 when the intent carries no user_id.
		int user_id = getIntent().getIntExtra("user_id", -1);
		menuView.showProfilePic(user_id, name);
		Utils.trackScreen(FBApplication.get(), "Discover Friends");
	}

	private void initializeViews() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle("Please wait...");
		mProgressDialog.setMessage("Loading...");
		toolBar = (ToolBarView) findViewById(R.id.toolbar);
		mHeaderTv = (TextView) findViewById(R.id.header_tv);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// Converts 60dp to pixels for this screen; at a density of 2.0 that is 120px.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				getResources().getDisplayMetrics());
		// A negative page margin makes pages overlap, so the neighbouring cards show at the sides
		// of the current one.
		mViewPager.setPageMargin(-margin);
		// Keeps two pages on each side attached, so the partly visible neighbours stay rendered
		// during swipes.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// position is the page's offset from the centre in page widths, and taking its
				// absolute value makes the fade symmetric; for example -0.4 gives opacity 0.6, and
				// any page 0.7 or more away is clamped to opacity 0.3.
				if (position < 0) position *= -1;
				float alpha = position > 0.7f ? 0.7f : position;
				page.setAlpha(1 - alpha);
			}
		});
		mRightArrow = (ImageView) findViewById(R.id.right_arrow);
		mLeftArrow = (ImageView) findViewById(R.id.left_arrow);
		menuView = (MenuView) findViewById(R.id.menu_view);
		menuView.setActivity(this);
		menuView.showDiscovery(true);
		toolBar.setTitle(getResources().getString(R.string.discover_friends));
		mViewPager.addOnPageChangeListener(this);
		toolBar.setOnClickListener(this);
		mRightArrow.setOnClickListener(this);
		mLeftArrow.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu and only leaves the screen when the menu is hidden.
		if (menuView.getScrollVisibility() == View.VISIBLE)
			closeMenu();
		else {
			super.onBackPressed();
			overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
		}
	}

	@Override
	public void onTaskCompleted(int requestCode, List result) {
		switch (requestCode) {
			case 53: {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				// The payload is the extras of the first result element, which is expected to be a
				// JSONObject.
				ServiceResponse s = (ServiceResponse) result.get(0);
				JSONObject j = (JSONObject) s.get_extras();
				// false selects the live response format rather than the cached format.
				onDiscoverDogs(j, false);
				// The file is rewritten in the cached format from the filtered, shuffled list
				// rather than from the raw response.
				if (cacheExpDate != null && !cacheExpDate.equals("")) {
					JSONObject modifiedJson = getModifiedJson(cacheExpDate);
					if (modifiedJson != null)
						CacheFileUtils.writeDiscoverJson(this, modifiedJson.toString());
				}
				break;
			}
			case 54: {
				Toast.makeText(this, "Invitation sent successfully", Toast.LENGTH_SHORT).show();
				// The flag is set on whichever dog is on the current page when the response
				// arrives.
				int item = mViewPager.getCurrentItem();
				// Restyles the button stored by onRequestInvitationClicked.
				requestSent(true);
				try {
					dogList.get(item).put("follow_request_sent", true);
					if (cacheExpDate != null && !cacheExpDate.equals("")) {
						JSONObject modifiedJson = getModifiedJson(cacheExpDate);
						if (modifiedJson != null)
							CacheFileUtils.writeDiscoverJson(this, modifiedJson.toString());
					}
					// Once every dog has follow_request_sent true, the user is told there is
					// nobody left to invite; if a dog lacks the key, getBoolean throws into the
					// catch and no dialog appears.
					if (!hasMoreUnsentFollowRequest())
						showComebackDlg();

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Runs in finally, so the dialog closes even when the JSON update throws.
					if (mProgressDialog.isShowing())
						mProgressDialog.dismiss();
				}
				break;
			}
		}
	}

	private void showComebackDlg() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Info");
		alertDialogBuilder.setMessage("Check back next week to make more friends!");
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

	/**
	 * Returns true at the first dog whose flag is false and returns false for an empty list; it
	 * throws if a dog has no boolean follow_request_sent.
	 */
	private boolean hasMoreUnsentFollowRequest() throws Exception {
		for (int i = 0; i < dogList.size(); i++) {
			JSONObject obj = dogList.get(i);
			if (!obj.getBoolean("follow_request_sent"))
				return true;
		}
		return false;
	}

	@Override
	public void onTaskError(int requestCode, ServiceResponse error) {
		switch (requestCode) {
			case 53:
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				Toast.makeText(this, "Error in discovering the dogs", Toast.LENGTH_SHORT).show();
				break;
			case 54:
				Toast.makeText(this, "Error in requesting an invite", Toast.LENGTH_SHORT).show();
				// Puts the tapped button back to its unsent look so the user can try again.
				requestSent(false);
				if (mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				break;
		}
	}

	/**
	 * Builds the cached shape, discovered_dogs holding dogs_list and cache_expires_utc, which
	 * getDiscoverDogsFromCache reads back. The dog objects are put by reference, so flags already
	 * set on dogList appear in the output. It returns null if a put throws, and the callers then
	 * skip the write.
	 */
	private JSONObject getModifiedJson(String expDate) {
		JSONObject finalJson = new JSONObject();
		JSONObject jsonObject = new JSONObject();
		JSONArray dogsJsonArray = new JSONArray();
		for (JSONObject dogJson : dogList) {
			dogsJsonArray.put(dogJson);
		}
		try {
			jsonObject.put("dogs_list", dogsJsonArray);
			jsonObject.put("cache_expires_utc", expDate);
			finalJson.put("discovered_dogs", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
			finalJson = null;
		}
		return finalJson;
	}

	/**
	 * Both collections are cleared first so a repeated load does not mix old and new dogs. Any
	 * parse exception leaves cacheExpDate null, so onTaskCompleted skips writing the cache.
	 */
	private void onDiscoverDogs(JSONObject j, boolean fromCache) {
		try {
			dogList.clear();
			slugDogMap.clear();
			if (fromCache)
				getDiscoverDogsFromCache(j);
			else
				getDiscoverDogs(j);
			// Randomises the display order on every load.
			Collections.shuffle(dogList);
			DiscoverDogAdapter adapter = new DiscoverDogAdapter(this, dogList, this);
			mViewPager.setAdapter(adapter);
			initializeData();
		} catch (Exception e) {
			e.printStackTrace();
			cacheExpDate = null;
			Toast.makeText(this, "Error in discovering the dogs", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps the cached order and drops only dogs whose slug is in the user's own dog set.
	 */
	private void getDiscoverDogsFromCache(JSONObject j) throws Exception {
		JSONObject discoverDogs = j.getJSONObject("discovered_dogs");
		cacheExpDate = discoverDogs.getString("cache_expires_utc");
		JSONArray dogsJsonArray = discoverDogs.getJSONArray("dogs_list");
		HashSet<String> dogsList = CacheFileUtils.getUserDogsList();
		for (int i = 0; i < dogsJsonArray.length(); i++) {
			String slug = ((JSONObject) dogsJsonArray.get(i)).getString("slug");
			if (!dogsList.contains(slug))
				dogList.add((JSONObject) dogsJsonArray.get(i));
		}
	}

	/**
	 * Requires the keys cache_expires_utc, nearby, similar_weight_age, similar_breed and
	 * similar_activity_average; a missing key makes a JSON getter throw and aborts the whole load.
	 * Any dog whose slug is in the user's own dog set is skipped.
	 */
	private void getDiscoverDogs(JSONObject discoverDogs) throws Exception {
		cacheExpDate = discoverDogs.getString("cache_expires_utc");
		HashSet<String> dogsList = CacheFileUtils.getUserDogsList();
		JSONObject nearbyDogs = discoverDogs.getJSONObject("nearby");// nearby dogs are keyed by country code; US dogs are further keyed by zip code
		Iterator<String> countryKeys = nearbyDogs.keys();
		while (countryKeys.hasNext()) {
			String country = countryKeys.next();
			// US is the only country key whose value is an object of zip-code arrays; every other
			// country maps straight to an array of dogs.
			if (country.equals("US")) {
				JSONObject zipCodeJson = nearbyDogs.getJSONObject(country);
				Iterator<String> zipCodes = zipCodeJson.keys();
				while (zipCodes.hasNext()) {
					String zipCode = zipCodes.next();
					JSONArray dogsInUS = zipCodeJson.getJSONArray(zipCode);
					for (int i = 0; i < dogsInUS.length(); i++) {
						JSONObject dog = dogsInUS.getJSONObject(i);
						String slug = dog.getString("slug");
						if (!dogsList.contains(slug))
							slugDogMap.put(slug, dog);
					}
				}
			} else {
				JSONArray dogsInCountry = nearbyDogs.getJSONArray(country);
				for (int i = 0; i < dogsInCountry.length(); i++) {
					JSONObject dog = dogsInCountry.getJSONObject(i);
					String slug = dog.getString("slug");
					if (!dogsList.contains(slug))
						slugDogMap.put(slug, dog);
				}
			}
		}
		// Each similarity group is an array of objects, and every key of each object maps to an
		// array of dogs; the key names are not used.
		JSONArray similar_age_wt_dogs = discoverDogs.getJSONArray("similar_weight_age");
		for (int k = 0; k < similar_age_wt_dogs.length(); k++) {
			JSONObject similarDogItem = similar_age_wt_dogs.getJSONObject(k);
			Iterator<String> similarDogKeys = similarDogItem.keys();
			while (similarDogKeys.hasNext()) {
				JSONArray jsonObject = similarDogItem.getJSONArray(similarDogKeys.next());
				for (int i = 0; i < jsonObject.length(); i++) {
					JSONObject similarDog = jsonObject.getJSONObject(i);
					String slug = similarDog.getString("slug");
					if (!dogsList.contains(slug))
						slugDogMap.put(slug, similarDog);
				}
			}
		}
		JSONArray same_breed_dogs = discoverDogs.getJSONArray("similar_breed");
		for (int k = 0; k < same_breed_dogs.length(); k++) {
			JSONObject sameBreedItem = same_breed_dogs.getJSONObject(k);
			Iterator<String> sameBreedDogKeys = sameBreedItem.keys();
			while (sameBreedDogKeys.hasNext()) {
				JSONArray jsonObject = sameBreedItem.getJSONArray(sameBreedDogKeys.next());
				for (int i = 0; i < jsonObject.length(); i++) {
					JSONObject sameBreedDog = jsonObject.getJSONObject(i);
					String slug = sameBreedDog.getString("slug");
					if (!dogsList.contains(slug))
						slugDogMap.put(slug, sameBreedDog);
				}
			}
		}
		JSONArray similar_activity_avg_dogs = discoverDogs.getJSONArray("similar_activity_average");
		for (int k = 0; k < similar_activity_avg_dogs.length(); k++) {
			JSONObject sameBreedItem = similar_activity_avg_dogs.getJSONObject(k);
			Iterator<String> sameBreedDogKeys = sameBreedItem.keys();
			while (sameBreedDogKeys.hasNext()) {
				JSONArray jsonObject = sameBreedItem.getJSONArray(sameBreedDogKeys.next());
				for (int i = 0; i < jsonObject.length(); i++) {
					JSONObject sameBreedDog = jsonObject.getJSONObject(i);
					String slug = sameBreedDog.getString("slug");
					if (!dogsList.contains(slug))
						slugDogMap.put(slug, sameBreedDog);
				}
			}
		}
		// Built from the map values, so each slug appears once; HashMap order is arbitrary, and
		// the shuffle in onDiscoverDogs reorders the list anyway.
		dogList = new ArrayList<JSONObject>(slugDogMap.values());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.left_arrow:
				int current = mViewPager.getCurrentItem();
				// Wraps around from the first page to the last; with 5 dogs, current 0 moves to 4.
				if (current < 1)
					mViewPager.setCurrentItem(dogList.size() - 1, true);
				else {
					current--;
					mViewPager.setCurrentItem(current, true);
				}
				break;
			case R.id.right_arrow:
				current = mViewPager.getCurrentItem();
				// Wraps around from the last page to the first; with 5 dogs, current 4 moves to 0.
				if (current >= dogList.size() - 1)
					mViewPager.setCurrentItem(0, true);
				else {
					current++;
					mViewPager.setCurrentItem(current, true);
				}
				break;
			case R.id.menu_iv:
				menuView.setVisibility(View.VISIBLE);
				break;
			case R.id.request_invite:
				current = mViewPager.getCurrentItem();
				// Applies the same already-sent check as onRequestInvitationClicked, using the
				// slug of the dog on the current page.
				final JSONObject dog = dogList.get(current);
				try {
					boolean requestSent = dog.getBoolean("follow_request_sent");
					if (requestSent) {
						Toast.makeText(this, "Invitation request has already been sent.", Toast.LENGTH_SHORT).show();
					} else {
						String slug = dog.getString("slug");
						String access_token = AppSharedPreferences.getAccessToken(getApplicationContext());
						// The visible dialog acts as an in-flight guard, so a second tap while a
						// request is pending sends nothing.
						if (!mProgressDialog.isShowing()) {
							mProgressDialog.setMessage("Sending follow dog request.");
							mProgressDialog.show();
							Api.get(getApplicationContext()).requestInvite(access_token, slug, this, 54);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	private void initializeData() {

	}

	private void closeMenu() {
		menuView.closeMenu();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		JSONObject object = dogList.get(position);
		try {
			object.getBoolean("follow_request_sent");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onRequestInvitationClicked(final String slug, View v) {
		int current = mViewPager.getCurrentItem();
		final JSONObject dog = dogList.get(current);
		mRequestInviteView = (TextView) v.findViewById(R.id.request_invite_tv);
		mRequestInviteRL = (RelativeLayout) v;
		try {
			boolean requestSent = dog.getBoolean("follow_request_sent");
			if (requestSent) {
				Toast.makeText(this, "Invitation request has already been sent.", Toast.LENGTH_SHORT).show();
			} else {
				String access_token = AppSharedPreferences.getAccessToken(getApplicationContext());
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.setMessage("Sending follow dog request.");
					mProgressDialog.show();
					Api.get(getApplicationContext()).requestInvite(access_token, slug, this, 54);
					// Tracked only after the request has been queued.
					Utils.trackScreen(getApplication(), "Follow request sended from Discover page", slug);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestSent(boolean isSuccess) {
		// true shows a grey "Request Sent" and false restores "Add to Pack"; the view fields must
		// already be set by onRequestInvitationClicked.
		if (isSuccess) {
			mRequestInviteView.setText("Request Sent");
			mRequestInviteRL.setBackgroundColor(Color.parseColor("#BDBDBD"));
		} else {
			mRequestInviteView.setText("Add to Pack");
			mRequestInviteRL.setBackgroundColor(Color.parseColor("#30CDD7"));
		}
	}
}
