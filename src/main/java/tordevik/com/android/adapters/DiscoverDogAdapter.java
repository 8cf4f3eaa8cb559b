/*
 * Pages through dog JSON records, inflating one card per page with the dog's name, age, weight,
 * location, breed, activity points, photo and a request button. The button reads the record's
 * follow_request_sent flag at click time: if set, it shows a toast, otherwise it passes the dog's
 * slug and the clicked view to the listener. Binding runs inside one try block, so a missing key
 * stops filling that card, but the page is still added to the pager.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.graphics.Color;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class DiscoverDogAdapter extends PagerAdapter {
	private ArrayList<JSONObject> mDogList = new ArrayList<JSONObject>();
	private Context context;
	public ImageDownloader imageDownloader;
	private String mAccessToken;
	private OnRequestInvitationListener listener;
	
	public DiscoverDogAdapter(Context context, ArrayList<JSONObject> listMateDogs, 
			OnRequestInvitationListener listener) {
		this.context = context;
		// The caller's list replaces the initial empty list and is used directly, not copied.
		mDogList = listMateDogs;
		imageDownloader = ImageDownloader.getInstance();
		// The token is read once here and reused for every image request.
		mAccessToken = AppSharedPreferences.getAccessToken(this.context);
		this.listener = listener;
	}
	
	@Override
	public int getCount() {
		return mDogList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is keyed by its own root view, which instantiateItem returns as the page
		// object.
		return view == ((View)object);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		LayoutInflater layoutInflater = (LayoutInflater) container.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View discoverView = layoutInflater.inflate(R.layout.discover_dog_item, container, false);
		
		final ImageView dogImageIv = (ImageView)discoverView.findViewById(R.id.dog_iv);
		TextView nameTV = (TextView) discoverView.findViewById(R.id.dog_name_tv);
		TextView pointsTV = (TextView) discoverView.findViewById(R.id.points_tv);
		TextView pointsLabelTV = (TextView) discoverView.findViewById(R.id.points_label);
		TextView ageTV = (TextView) discoverView.findViewById(R.id.age_tv);
		TextView wtTV = (TextView) discoverView.findViewById(R.id.wt_tv);
		TextView locationTV = (TextView) discoverView.findViewById(R.id.location_tv);
		TextView locationLabelTV = (TextView) discoverView.findViewById(R.id.location_label);
		TextView breedTV = (TextView) discoverView.findViewById(R.id.breed_tv);
		final TextView requestInviteTV = (TextView) discoverView.findViewById(R.id.request_invite_tv);
		RelativeLayout requestInviteRL = (RelativeLayout) discoverView.findViewById(R.id.request_invite_rl);
		
		final JSONObject dogObject = mDogList.get(position);
		
		nameTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_bold));
		pointsTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_bold));
		ageTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
		breedTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
		wtTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
		locationTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
		locationLabelTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
		pointsLabelTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
		requestInviteTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_med));
		
		String slug = "";
		String dogName = "";
		int activityValue = 0;
		double pointsScale = 0.0;
		int age = 0;
		int weight = 0;
		String weightUnit = "";
		String city = "";
		String country = "";
		String breedName = "";
		String location = "";
		String state = "";
		try {
			// getString throws on a missing key and skips the rest of this card's binding; the
			// optInt/optDouble fields instead default to 0.
			slug = dogObject.getString("slug");
			dogName = dogObject.getString("name");
			activityValue = dogObject.optInt("activity_value", 0);
			pointsScale = dogObject.optDouble("points_scale", 0.0);
			age = dogObject.optInt("age_in_months", 0);
			weight = dogObject.optInt("weight", 0);
			weightUnit = dogObject.getString("weight_unit");
			city = dogObject.getString("city");
			country = dogObject.getString("country");
			breedName = dogObject.getString("primary_breed_name");
			// Strips a two-character "Z_"/"z_" prefix: "Z_Poodle" becomes "Poodle", and a bare
			// "Z_" becomes empty.
			if(breedName.startsWith("Z_") || breedName.startsWith("z_")){
				if(breedName.length() > 2){
					breedName = breedName.substring(2);
				}else{
					breedName = "";
				}
			}
			
			// getString turns a JSON null into the text "null", so absence is detected by that
			// literal.
			if(!city.equals("null")){
				location = location + city;
			}
			
			// Builds "city, state" when both exist, e.g. "Austin" and "TX" give "Austin, TX"; when
			// only the state exists, it gives "TX".
			state = dogObject.getString("state");
			
			if(!state.equals("null")){
				if(location.equals("")){
					location = location + state;	
				}
				else {
					location = location + ", " + state;
				}				
			}

			// With neither city nor state, it falls back to the country's display name from its
			// code.
			if(location.equals("")){
				Locale locale = new Locale("", country);
				location = location + locale.getDisplayCountry();
			}

			
			if(breedName.equals("null")){
				breedName = "";
			}
			
			nameTV.setText(dogName.toUpperCase());
			// Ages under a year show in months (8 gives "8 months"); otherwise integer division
			// truncates, so 30 months shows "2 yrs.".
			if(age < 12){
                ageTV.setText(age + " months");
			}else{
                ageTV.setText((age/12) + " yrs.");
			}

            final String finalSlug = slug;
            requestInviteRL.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean followRequestSent = false;
					
					try {
						// Re-reading the list entry at click time means an updated record is
						// honoured without rebuilding the card; a missing key leaves the flag
						// false.
						followRequestSent = mDogList.get(position).getBoolean("follow_request_sent");
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(followRequestSent){
						Toast.makeText(v.getContext(), "Request invitation has already been sent", Toast.LENGTH_SHORT).show();
					}else{
                        listener.onRequestInvitationClicked(finalSlug, v);					
                    }
				}
			});
			
			// Unlike the click handler, a missing flag here throws and skips the remaining fields,
			// the photo included.
			if(mDogList.get(position).getBoolean("follow_request_sent")){
				requestInviteTV.setText("Request Sent");
				requestInviteRL.setBackgroundColor(Color.parseColor("#BDBDBD"));
			}else{
				requestInviteTV.setText("Add to Pack");
				requestInviteRL.setBackgroundColor(Color.parseColor("#30CDD7"));
			}
			
			// Dividing by a zero scale gives Infinity or NaN rather than an exception, so the text
			// is computed but only shown when the scale is non-zero.
			String pts = getPointsInK(activityValue/pointsScale);
            if(pointsScale != 0){
                pointsTV.setText(pts);
            }

            wtTV.setText(weight + " " + weightUnit + ".");
            locationTV.setText(location);
            breedTV.setText(breedName);
			// The photo is fetched by slug with the bg_dog drawable as placeholder.
			imageDownloader.displayImage(mAccessToken, finalSlug, dogImageIv, R.drawable.bg_dog, true);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		((ViewPager)container).addView(discoverView, 0);
		return discoverView;
	}
	
	/**
	 * Scales to thousands with one decimal rounded up: 1234 becomes "1.3K", while 1000 becomes
	 * "1K", since "#" drops a trailing zero.
	 */
	private String getPointsInK(double pts){
		String pointsWithK = "";
        DecimalFormat df = new DecimalFormat("0.#");
        df.setRoundingMode(RoundingMode.CEILING);
        pointsWithK = df.format(pts/1000) + "K";
		return pointsWithK;
	}
	
	/**
	 * The cast requires the card layout's root view to be a ScrollView.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ScrollView) object);
	}
	
	/**
	 * Implemented by the host; it receives the slug of the dog the user wants to add and the
	 * tapped view.
	 */
	public interface OnRequestInvitationListener{
		public void onRequestInvitationClicked(String requesterDogSlug, View view);
	}

}
