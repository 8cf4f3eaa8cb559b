/*
 * Shows a swipeable carousel of other users' dogs and sends follow requests for them. When the
 * view is created, the cached user state is checked. Only a user with a public dog gets a progress
 * dialog and a discovery fetch (request code 53); other users see an explanatory header with the
 * pager and arrows hidden. A fetched response is flattened into dogList without the user's own
 * dogs, shuffled and handed to DiscoverDogAdapter. A follow request (code 54) that succeeds marks
 * the current page's dog as sent and rewrites the discover cache, using the expiry saved during
 * parsing.
 */
package tordevik.com.android.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.adapters.DiscoverDogAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.utils.CacheFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverDogFragment extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener, ViewPager.OnPageChangeListener, DiscoverDogAdapter.OnRequestInvitationListener {

    private ToolBarView toolBar;
    private TextView mHeaderTv;
    private ProgressDialog mProgressDialog;

    private ViewPager mViewPager;
    private ImageView mRightArrow;
    private ImageView mLeftArrow;
    private String mAccessToken;
    /**
     * Expiry string taken from the last parsed discovery JSON and written back with the cache; it
     * stays null until a response has been parsed.
     */
    private String cacheExpDate;
    private TextView mRequestInviteView;
    private RelativeLayout mRequestInviteRL;

    /**
     * Keyed by slug, so a dog listed in several groups (nearby, similar weight and age, breed,
     * activity) is kept only once, and its last occurrence wins.
     */
    private HashMap<String, JSONObject> slugDogMap = new HashMap<>();
    /**
     * Holds the pages in adapter order, so a ViewPager position indexes straight into this list
     * for the click, page and response handlers.
     */
    private ArrayList<JSONObject> dogList = new ArrayList<>();

    public static DiscoverDogFragment newInstance() {
        DiscoverDogFragment fragment = new DiscoverDogFragment();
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

        mAccessToken = AppSharedPreferences.getAccessToken(getActivity());
        View v = inflater.inflate(R.layout.activity_discover_dog_layout, container, false);
        CacheFileUtils.UserState state = CacheFileUtils.getUserStatus();
        initializeViews(v);

        JSONObject discoverJSON = CacheFileUtils.getDiscoverJson(getActivity());
        if (state == CacheFileUtils.UserState.HAS_ONE_DOG_PUBLIC) {
            mProgressDialog.show();
            if (discoverJSON == null) {
                // Request code 53 routes the reply to the first case of onTaskCompleted or
                // onTaskError.
                Api.get(getActivity()).getDiscoveryDogs(mAccessToken,this, 53);
            } else{
                Api.get(getActivity()).getDiscoveryDogs(mAccessToken,this, 53);
            }
        } else {
            // Any other state leaves the header text unchanged, but the pager and arrows below are
            // still hidden.
            if (state == CacheFileUtils.UserState.NO_DOG_AVAILABLE_PUBLIC) {
                mHeaderTv.setText("Edit your dogs\u2019 privacy options to enable this feature");
            } else if (state == CacheFileUtils.UserState.NO_DOG_AS_OWNER){
                mHeaderTv.setText(Html.fromHtml("This feature is enabled for PawTrack dog owners only. Get a PawTrack at <a href=\"http://www.pawtrack.example/store\">www.pawtrack.example/store</a> "));
                mHeaderTv.setMovementMethod(LinkMovementMethod.getInstance());

            }
             // INVISIBLE rather than GONE keeps the space these views take, so the layout around
             // the header does not shift.
             mViewPager.setVisibility(View.INVISIBLE);
             mLeftArrow.setVisibility(View.INVISIBLE);
             mRightArrow.setVisibility(View.INVISIBLE);
        }

        ((HomePackActivity) getActivity()).setTitleText(getString(R.string.discover_friends_title));

        return v;
    }

    private void initializeViews(View v) {
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setTitle("Please wait...");
        mProgressDialog.setMessage("Loading...");

        toolBar = (ToolBarView) v.findViewById(R.id.toolbar);
        mHeaderTv = (TextView) v.findViewById(R.id.header_tv);
        mViewPager = (ViewPager) v.findViewById(R.id.view_pager);

        // Converts 60dp to pixels for the screen density; at density 3.0 this is 180 pixels.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                60, getResources().getDisplayMetrics());
        // A negative page margin makes neighbouring pages overlap the current one, so the adjacent
        // dogs show at the sides.
        mViewPager.setPageMargin(-margin);
        // Keeps two pages on each side laid out, so the overlapping neighbours are ready before
        // they scroll in.
        mViewPager.setOffscreenPageLimit(2);
        // Fade pages as they move away from the center
        mViewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Position is the page's offset from centre: 0 is centred and ±1 is one page away.
                // For example, -0.4 becomes 0.4 and gives alpha 0.6, while 1.5 is capped at 0.7
                // and gives 0.3, so alpha never drops below 0.3.
                if (position < 0) position *= -1;
                float alpha = 1 - (position > 0.7f ? 0.7f : position);
                page.setAlpha(alpha);
            }
        });


        mRightArrow = (ImageView) v.findViewById(R.id.right_arrow);
        mLeftArrow = (ImageView) v.findViewById(R.id.left_arrow);

        toolBar.setTitle(getResources().getString(R.string.discover_friends));
        // The title is set and the click listener added even though the toolbar stays hidden.
        toolBar.setVisibility(View.GONE);

        mViewPager.addOnPageChangeListener(this);

        toolBar.setOnClickListener(this);
        mRightArrow.setOnClickListener(this);
        mLeftArrow.setOnClickListener(this);
    }


    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 53: {

                // The dialog is dismissed before parsing, so it closes even if parsing fails;
                // onDiscoverDogs catches its own errors.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                ServiceResponse s = (ServiceResponse) result.get(0);
                JSONObject j = (JSONObject) s.get_extras();
                // false selects the network shape, with nearby and similar_* groups, instead of
                // the cache shape.
                onDiscoverDogs(j, false);

                // Writes the parsed list (already filtered and shuffled) in cache shape, but only
                // when the response carried an expiry.
                if (cacheExpDate != null && !cacheExpDate.equals("")) {
                    JSONObject modifiedJson = getModifiedJson(cacheExpDate);
                    if (modifiedJson != null) {
                        CacheFileUtils.writeDiscoverJson(getContext(), modifiedJson.toString());
                    }
                }


            }

            break;
            case 54: {
                Toast.makeText(getContext(), "Invitation sent successfully", Toast.LENGTH_SHORT).show();
                // The dog marked is whichever one is on the current page when the response
                // arrives.
                int item = mViewPager.getCurrentItem();
                requestSent(true);
                // Any exception thrown here is caught below, and the dialog is still dismissed in
                // finally.
                try {
                    dogList.get(item).put("follow_request_sent", true);

                    if (!cacheExpDate.equals("")) {
                        JSONObject modifiedJson = getModifiedJson(cacheExpDate);

                        if (modifiedJson != null) {
                            CacheFileUtils.writeDiscoverJson(getContext(), modifiedJson.toString());
                        }
                    }

                    // Once every dog in the list has a sent request, the user is told to come back
                    // later.
                    if (!hasMoreUnsentFollowRequest()) {
                        showComebackDlg();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }

            break;

            default:
                break;
        }
    }

    private void showComebackDlg() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Info");
        alertDialogBuilder.setMessage("Check back next week to make more friends!");
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Returns at the first dog without a sent request. getBoolean throws if a dog lacks
     * follow_request_sent or holds a non-boolean there, and the caller's catch handles it. An
     * empty list returns false.
     */
    private boolean hasMoreUnsentFollowRequest() throws Exception {
        boolean hasUnsent = false;

        for (int i = 0; i < dogList.size(); i++) {
            if (!dogList.get(i).getBoolean("follow_request_sent")) {
                hasUnsent = true;
                break;
            }
        }

        return hasUnsent;
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        switch (requestCode) {
            case 53: {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                Toast.makeText(getContext(), "Error in discovering the dogs", Toast.LENGTH_SHORT).show();
            }
            break;
            case 54: {
                Toast.makeText(getContext(), "Error in requesting an invite", Toast.LENGTH_SHORT).show();
                // Restores the button to its unsent look so the user can try again.
                requestSent(false);
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }

            break;
            default:
                break;
        }
    }

    /**
     * Builds {"discovered_dogs": {"dogs_list": [...], "cache_expires_utc": expDate}}, the shape
     * getDiscoverDogsFromCache reads. Dogs keep their current shuffled order and any
     * follow_request_sent flags. Returns null if a put fails.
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
     * Both collections are cleared first so that a new load replaces the old dogs instead of
     * adding to them.
     */
    private void onDiscoverDogs(JSONObject j, boolean fromCache) {
        try {
            dogList.clear();
            slugDogMap.clear();

            if (fromCache) {
                getDiscoverDogsFromCache(j);
            } else {

                getDiscoverDogs(j);
            }

            // Page order is randomised on every load, and the cache written afterwards stores this
            // order.
            Collections.shuffle(dogList);
            // The adapter is built after parsing because getDiscoverDogs assigns a new list to
            // dogList, and the adapter must receive that list.
            DiscoverDogAdapter adapter = new DiscoverDogAdapter(getContext(), dogList, this);
            mViewPager.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Error in discovering the dogs", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads the cache shape and drops the user's own dogs by slug. The cached list was
     * deduplicated before it was written, so no map is used here.
     */
    private void getDiscoverDogsFromCache(JSONObject j) throws Exception {
        JSONObject discoverDogs = j.getJSONObject("discovered_dogs");
        cacheExpDate = discoverDogs.getString("cache_expires_utc");
        JSONArray dogsJsonArray = discoverDogs.getJSONArray("dogs_list");

        HashSet<String> dogsList = CacheFileUtils.getUserDogsList();

        for (int i = 0; i < dogsJsonArray.length(); i++) {
            String slug = ((JSONObject) dogsJsonArray.get(i)).getString("slug");
            if (!dogsList.contains(slug)) {
                dogList.add((JSONObject) dogsJsonArray.get(i));
            }
        }
    }

    /**
     * The nearby object is keyed by country. The "US" value is an object of arrays keyed by zip
     * code, and every other country maps straight to an array. Each similar_* entry is an array of
     * objects whose keys all map to arrays of dogs. All four sections and every dog's slug are
     * required; a missing key throws, and onDiscoverDogs reports the error.
     */
    private void getDiscoverDogs(JSONObject discoverDogs) throws Exception{
        cacheExpDate = discoverDogs.getString("cache_expires_utc");
        HashSet<String> dogsList = CacheFileUtils.getUserDogsList();
        JSONObject nearbyDogs = discoverDogs.getJSONObject("nearby");
        Iterator<String> countryKeys = nearbyDogs.keys();
        while (countryKeys.hasNext()) {
            String country = countryKeys.next();
            if (country.equals("US")) {
                // US dogs are further grouped by zip code
                JSONObject zipCodeJson = nearbyDogs.getJSONObject(country);
                Iterator<String> zipCodes = zipCodeJson.keys();
                while (zipCodes.hasNext()) {
                    String zipCode = zipCodes.next();
                    JSONArray dogsInUS = zipCodeJson.getJSONArray(zipCode);
                    for(int i=0;i<dogsInUS.length();i++) {
                        JSONObject dog = dogsInUS.getJSONObject(i);
                        String slug = dog.getString("slug");
                        if(!dogsList.contains(slug)) {
                            slugDogMap.put(slug, dog);
                        }
                    }
                }
            } else {
                JSONArray dogsInCountry = nearbyDogs.getJSONArray(country);
                for(int i=0;i<dogsInCountry.length();i++) {
                    JSONObject dog = dogsInCountry.getJSONObject(i);
                    String slug = dog.getString("slug");
                    if(!dogsList.contains(slug)) {
                        slugDogMap.put(slug, dog);
                    }
                }
            }
        }


        JSONArray similar_age_wt_dogs = discoverDogs.getJSONArray("similar_weight_age");
        for(int k=0;k<similar_age_wt_dogs.length();k++) {
            JSONObject similarDogItem = similar_age_wt_dogs.getJSONObject(k);
            Iterator<String> similarDogKeys = similarDogItem.keys();
            while (similarDogKeys.hasNext()) {
                JSONArray jsonObject = similarDogItem.getJSONArray(similarDogKeys.next());
                for(int i=0;i<jsonObject.length();i++) {
                    JSONObject similarDog = jsonObject.getJSONObject(i);
                    String slug = similarDog.getString("slug");
                    if(!dogsList.contains(slug)) {
                        slugDogMap.put(slug, similarDog);
                    }
                }
            }
        }


        JSONArray same_breed_dogs = discoverDogs.getJSONArray("similar_breed");
        for(int k=0;k<same_breed_dogs.length();k++) {
            JSONObject sameBreedItem = same_breed_dogs.getJSONObject(k);
            Iterator<String> sameBreedDogKeys = sameBreedItem.keys();
            while (sameBreedDogKeys.hasNext()) {
                JSONArray jsonObject = sameBreedItem.getJSONArray(sameBreedDogKeys.next());
                for(int i=0;i<jsonObject.length();i++) {
                    JSONObject sameBreedDog = jsonObject.getJSONObject(i);
                    String slug = sameBreedDog.getString("slug");
                    if(!dogsList.contains(slug)) {
                        slugDogMap.put(slug, sameBreedDog);
                    }
                }
            }
        }



        JSONArray similar_activity_avg_dogs = discoverDogs.getJSONArray("similar_activity_average");
        for(int k=0;k<similar_activity_avg_dogs.length();k++) {
            JSONObject sameBreedItem = similar_activity_avg_dogs.getJSONObject(k);
            Iterator<String> sameBreedDogKeys = sameBreedItem.keys();
            while (sameBreedDogKeys.hasNext()) {
                JSONArray jsonObject = sameBreedItem.getJSONArray(sameBreedDogKeys.next());
                for(int i=0;i<jsonObject.length();i++) {
                    JSONObject sameBreedDog = jsonObject.getJSONObject(i);
                    String slug = sameBreedDog.getString("slug");
                    if(!dogsList.contains(slug)) {
                        slugDogMap.put(slug, sameBreedDog);
                    }
                }
            }

        }

        // The order here follows HashMap iteration; the caller shuffles it afterwards.
        dogList = new ArrayList<>(slugDogMap.values());

    }

    /**
     * The arrows wrap around. With 5 dogs, left on page 0 goes to page 4, and right on page 4 goes
     * to page 0.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_arrow: {

                int current = mViewPager.getCurrentItem();
                if (current < 1) {
                    mViewPager.setCurrentItem(dogList.size() - 1, true);
                } else {
                    mViewPager.setCurrentItem(--current, true);
                }
            }
            break;
            case R.id.right_arrow: {
                int current = mViewPager.getCurrentItem();
                if (current >= dogList.size() - 1) {
                    mViewPager.setCurrentItem(0, true);
                } else {
                    mViewPager.setCurrentItem(++current, true);
                }
            }
            break;
            case R.id.request_invite: {

                // The request is sent only when no dialog is showing, so a second tap during a
                // pending request does nothing.
                int current = mViewPager.getCurrentItem();
                JSONObject dog = dogList.get(current);
                try {
                    boolean requestSent = dog.getBoolean("follow_request_sent");
                    if (requestSent) {
                        Toast.makeText(getContext(), "Invitation request has already been sent.", Toast.LENGTH_SHORT).show();
                    } else {
                        String slug = dog.getString("slug");
                        String access_token = AppSharedPreferences.getAccessToken(getContext());
                        if (!mProgressDialog.isShowing()) {
                            mProgressDialog.setMessage("Sending follow dog request.");
                            mProgressDialog.show();
                            Api.get(getContext()).requestInvite(access_token, slug, this, 54);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            break;
            default:
                break;
        }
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




    /**
     * The adapter passes the page's button layout as v; it is stored so requestSent can restyle it
     * when the code-54 reply arrives. The slug comes from the adapter, while the sent flag is read
     * from the current page's dog.
     */
    @Override
    public void onRequestInvitationClicked(String slug, View v) {
        int current = mViewPager.getCurrentItem();
        JSONObject dog = dogList.get(current);
        mRequestInviteView = (TextView) v.findViewById(R.id.request_invite_tv);
        mRequestInviteRL = (RelativeLayout) v;
        try {
            boolean  requestSent = dog.getBoolean("follow_request_sent");
            if (requestSent) {
                Toast.makeText(getActivity(), "Invitation request has already been sent.", Toast.LENGTH_SHORT).show();
            } else {
                String access_token = AppSharedPreferences.getAccessToken(getContext());
                // The showing dialog also acts as the pending-request guard here, so repeated taps
                // send only one request.
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.setMessage("Sending follow dog request.");
                    mProgressDialog.show();
                    Api.get(getContext()).requestInvite(access_token, slug, this, 54);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * On success the button is labelled as sent and greyed. On failure its add label and original
     * colour come back. Both branches need onRequestInvitationClicked to have stored the view and
     * layout first.
     */
    private void requestSent(boolean isSuccess) {
        if(isSuccess) {
            mRequestInviteView.setText("Request Sent");
            mRequestInviteRL.setBackgroundColor(Color.parseColor("#BDBDBD"));
        } else {
            mRequestInviteView.setText("Add to Pack");
            mRequestInviteRL.setBackgroundColor(Color.parseColor("#30CDD7"));
        }
    }
}
