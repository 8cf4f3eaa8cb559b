/*
 * Builds the three pages of a leaderboard pager (weekly, monthly and all-time) from one list of
 * JSON entries for dogs and users. The constructor sorts that list once per category by scaled
 * points and keeps a separate copy of each order. When the pager asks for a page, instantiateItem
 * picks the copy for that position, fills a three-place podium from its first entries, and gives
 * the whole copy to a LeaderBoardAdapter for the list below. It then notifies the optional load
 * listener. A tap on a podium entry that is not a user stores that dog in shared preferences and
 * then opens HomeActivity.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import tordevik.com.android.ImageCache.ImageDownloaderSquare;
import tordevik.com.android.ImageCache.ImageDownloaderUserCircle;
import tordevik.com.android.R;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.LeaderBoardActivity.Category;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.components.SquareImageView;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.utils.Utils;
import tordevik.com.android.utils.Utils.Fonts;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class TopDogPagerAdapter extends PagerAdapter {
	private HomePackActivity activity;
	public ImageDownloaderSquare imageDownloader;
	public ImageDownloaderUserCircle imageDownloaderCircle;
	private HashMap<String, Bitmap> mPodiumImage = new HashMap<String, Bitmap>();
	/**
	 * Each list is a clone taken right after its sort, so the three orders stay independent even
	 * though all come from the same input list.
	 */
	private ArrayList<JSONObject> weeklyDogList;
	private ArrayList<JSONObject> monthlyDogList;
	private ArrayList<JSONObject> allTimeDogList;
	/**
	 * May be null, in which case building a page skips the notification.
	 */
	private IOnloadInterface listener;
	public TopDogPagerAdapter(HomePackActivity activity,
			ArrayList<JSONObject> dogList,IOnloadInterface listener) {
		super();
		this.activity = activity;
		this.listener = listener;
	// Each sort runs in place on the caller's list, so after these three calls that list is left
	// in all-time order; the adapter itself works only from the clones.
	weeklyDogList = sortDogList(Category.WEEKLY,dogList);
	monthlyDogList = sortDogList(Category.MONTHLY,dogList);
	allTimeDogList = sortDogList(Category.ALL_TIME,dogList);
		imageDownloader = ImageDownloaderSquare.getInstance();
		imageDownloaderCircle = ImageDownloaderUserCircle.getInstance();
	}

	@Override
	public int getCount() {
		// Fixed at three pages: position 0 is weekly, 1 is monthly, and any other position is
		// all-time.
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated page itself as its key, so an identity comparison
		// is enough.
		return view == ((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) container.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false because the page is added to the pager explicitly
		// below, only after the podium and the list have been filled.
		View view = inflater.inflate(R.layout.top_dog_pager_item, container,
				false);
		ArrayList<JSONObject> currentDogList;
		Category currentCategory;
		currentCategory = Category.WEEKLY;
		if (position == 0){
			currentDogList = weeklyDogList;
			currentCategory = Category.WEEKLY;
		}
		else if (position == 1){
			currentDogList = monthlyDogList;
			currentCategory = Category.MONTHLY;
		}
		else {
			currentDogList = allTimeDogList;
			currentCategory = Category.ALL_TIME;
		}
		initializePodiumData(currentDogList,currentCategory,view);
		initializeListData(currentDogList, currentCategory, view);
		((ViewPager) container).addView(view, 0);
		// This fires once for every page built, so the listener may be called several times as the
		// pager creates or rebuilds pages.
		if(listener!=null){
			listener.onLoad();
		}
		return view;
	}
	
	/**
	 * The list below the podium gets every entry in the given order, including the three already
	 * shown on the podium.
	 */
	private void  initializeListData(final ArrayList<JSONObject> currentDogList,Category currentCategory,View view){
		  ListView mListView = (ListView)view.findViewById(R.id.leader_list_view);
			final ScrollView scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
			LeaderBoardAdapter adapter = new LeaderBoardAdapter(currentDogList,currentCategory);
			mListView.setAdapter(adapter);
			Utils.setListViewHeightBasedOnChildren(mListView);
			// Return to the top once the list has been laid out
			mListView.post(new Runnable() {
				public void run() {
					scrollView.setScrollY(0);
				}
			});
			
	}

	/**
	 * Removes a page the pager no longer keeps; the object is the page view returned by
	 * instantiateItem, cast to ScrollView here.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((ScrollView) object);
	}
	/**
	 * 
	 * This method will sort the arraylist based on points of particular category
	 * @param category
	 * @param dogList
	 * @return
	 */
	private ArrayList<JSONObject> sortDogList(Category category,ArrayList<JSONObject> dogList){
	// Each case orders entries from highest to lowest scaled points, reading the field for that
	// category, and a null or absent value counts as 0. Example: weekly_points 900 with
	// points_scale 1.5 becomes (int)(900 / 1.5) = 600, so it ranks below an unscaled 700.
	switch (category) {
	case WEEKLY:
		Collections.sort(dogList, new Comparator<JSONObject>() {
			public int compare(JSONObject lhs, JSONObject rhs) {
				int lhsPoints = 0 ;
				int rhsPoints = 0 ;
				try {
					if (!lhs.isNull("weekly_points")) {
						lhsPoints = lhs.getInt("weekly_points");
						if (lhs.has("points_scale")) {
							double scale = lhs.getDouble("points_scale");
							// The int cast truncates toward zero, so 1001 points with scale 2.0
							// ranks as 500.
							lhsPoints = (int) (lhsPoints / scale);
						}
					}
					if (!rhs.isNull("weekly_points")) {
						rhsPoints = rhs.getInt("weekly_points");
						if (rhs.has("points_scale")) {
							double scale = rhs.getDouble("points_scale");
							rhsPoints = (int) (rhsPoints / scale);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Subtracting left from right puts larger totals first.
				return rhsPoints-lhsPoints;
			}
		});
		break;

	case MONTHLY:
		Collections.sort(dogList, new Comparator<JSONObject>() {
			public int compare(JSONObject lhs, JSONObject rhs) {
				int lhsPoints = 0 ;
				int rhsPoints = 0 ;
				try {

					if (!lhs.isNull("monthly_points")) {
						lhsPoints = lhs.getInt("monthly_points");
						if (lhs.has("points_scale")) {
							double scale = lhs.getDouble("points_scale");
							lhsPoints = (int) (lhsPoints / scale);
						}
					}
					if (!rhs.isNull("monthly_points")) {
						rhsPoints = rhs.getInt("monthly_points");
						if (rhs.has("points_scale")) {
							double scale = rhs.getDouble("points_scale");
							rhsPoints = (int) (rhsPoints / scale);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return rhsPoints-lhsPoints;
			}
		});
		break;
	case ALL_TIME:
		Collections.sort(dogList, new Comparator<JSONObject>() {
			public int compare(JSONObject lhs, JSONObject rhs) {
				int lhsPoints = 0 ;
				int rhsPoints = 0 ;
				try {
					if (!lhs.isNull("lifetime_points")) {
						lhsPoints = lhs.getInt("lifetime_points");
						if (lhs.has("points_scale")) {
							double scale = lhs.getDouble("points_scale");
							lhsPoints = (int) (lhsPoints / scale);
						}
					}
					if (!rhs.isNull("lifetime_points")) {
						rhsPoints = rhs.getInt("lifetime_points");
						if (rhs.has("points_scale")) {
							double scale = rhs.getDouble("points_scale");
							rhsPoints = (int) (rhsPoints / scale);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return rhsPoints-lhsPoints;
			}
		});
		break;
	}
	// Cloning after the sort copies the current order, so the next category's sort of the same
	// list does not reorder this result; the JSON objects themselves stay shared between the
	// copies.
	ArrayList<JSONObject> sortedList = (ArrayList<JSONObject>) dogList.clone();
	return sortedList ;
	}
	/**
	 * 
	 * This method is used to set the data in the podium for diffrent catagory
	 * @param dogList
	 * @param currentCategory
	 * @param v
	 */
	private void initializePodiumData(final ArrayList<JSONObject> dogList, Category currentCategory, View v) {
		// Podium slots 1 to 3 map to list indexes 0 to 2, and every view is looked up inside the
		// page being built, so each page fills its own podium.
		SquareImageView dogImage1, dogImage2, dogImage3;
		TextView dogNameTV1, lastSyncTV1, pointsTV1;
		TextView dogNameTV2, lastSyncTV2, pointsTV2;
		TextView dogNameTV3, lastSyncTV3, pointsTV3;
		TextView requestInviteIv;
		dogImage1 = (SquareImageView) v.findViewById(R.id.dog_iv1);
		dogImage2 = (SquareImageView) v.findViewById(R.id.dog_iv2);
		dogImage3 = (SquareImageView) v.findViewById(R.id.dog_iv3);
		dogNameTV1 = (TextView) v.findViewById(R.id.dog_name_1);
		lastSyncTV1 = (TextView) v.findViewById(R.id.last_sync_tv_1);
		pointsTV1 = (TextView) v.findViewById(R.id.points_1);
		
		dogNameTV2 = (TextView) v.findViewById(R.id.dog_name_2);
		lastSyncTV2 = (TextView) v.findViewById(R.id.last_sync_tv_2);
		pointsTV2 = (TextView) v.findViewById(R.id.points_2);
		
		dogNameTV3 = (TextView) v.findViewById(R.id.dog_name_3);
		lastSyncTV3 = (TextView) v.findViewById(R.id.last_sync_tv_3);
		pointsTV3 = (TextView) v.findViewById(R.id.points_3);
		
		
		requestInviteIv = (TextView) v.findViewById(R.id.request_invite);
		dogNameTV1.setTypeface(Utils.getTypeFace(activity, Fonts.brandon_bold));
		dogNameTV2.setTypeface(Utils.getTypeFace(activity, Fonts.brandon_bold));
		dogNameTV3.setTypeface(Utils.getTypeFace(activity, Fonts.brandon_bold));
		lastSyncTV1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		lastSyncTV2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		lastSyncTV3.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		pointsTV1.setTypeface(Utils.getTypeFace(activity, Fonts.brandon_bold));
		pointsTV2.setTypeface(Utils.getTypeFace(activity, Fonts.brandon_bold));
		pointsTV3.setTypeface(Utils.getTypeFace(activity, Fonts.brandon_bold));
		dogNameTV1.setSelected(true);
		dogNameTV2.setSelected(true);
		dogNameTV3.setSelected(true);
		
		requestInviteIv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
	
		
		
		
		final String mAccessToken;

			// Read once and shared by every image request made for this podium.
			mAccessToken = AppSharedPreferences.getAccessToken(activity);
				// Only the first three entries are shown. With fewer entries, the unused slots
				// keep their layout defaults and their tap handlers return early.
				for (int i = 0; i < dogList.size() && i < 3; i++) {
					JSONObject json = dogList.get(i);
					// A failing field read abandons only this slot, and the remaining slots still
					// fill.
					try {


					String slug = json.getString("slug");
					String name = json.getString("name");
					// optLong gives 0 when the timestamp is absent.
					String time = Utils.getLastSyncTextFromUTC(json.optLong("last_sync_epoch_timestamp"));

					int points = 0;
					switch (currentCategory) {
					case WEEKLY:
						if(!json.isNull("weekly_points")){
							points = json.getInt("weekly_points");
						}
						break;

					case MONTHLY:
						if(!json.isNull("monthly_points"))
						points = json.getInt("monthly_points");
						break;
					case ALL_TIME:
						if(!json.isNull("lifetime_points"))
						points = json.getInt("lifetime_points");
						break;
					}
					 float points_scale = 1f;
						if (json.has("points_scale")) {
							points_scale = (float) json.getDouble("points_scale");
						}
					 // Scaled the same way as the sort, but in float: 1500 points with
					 // points_scale 1.5 gives 1000, which is formatted below as "1,000".
					 points = (int) (points / points_scale);
				
					// Using the US locale fixes the grouping separator to a comma whatever the
					// device locale is.
					String ptsText = NumberFormat.getNumberInstance(Locale.US)
							.format(points);
					switch (i) {
					case 0:

						// The points text is set before is_user is read, so if is_user is absent
						// the points still show but the name, image and sync time stay unset.
						pointsTV1.setText(ptsText+"");
						// User entries prefer first_name, falling back to name, and load a round
						// user image. Other entries load a square dog image with the dog
						// placeholder.
						if (json.getBoolean("is_user")) {
							dogImage1.setBackgroundColor(Color.TRANSPARENT);
							dogNameTV1.setText("#1" + " " + json.optString("first_name", name).toUpperCase());
							imageDownloaderCircle.displayUserImage(
									mAccessToken, slug, dogImage1,R.drawable.ic_user);
						} else {
							// Only the first slot changes its background: transparent behind a
							// user image, a solid colour behind a dog image.
							dogImage1.setBackgroundColor(Color.parseColor("#30cdd7"));

							dogNameTV1.setText("#1" + " " + name.toUpperCase());
							imageDownloader.displayImage(mAccessToken, slug,
									dogImage1, R.drawable.default_dog);
						}
						lastSyncTV1.setText(time);
						break;
					case 1:
						pointsTV2.setText(ptsText+"");
						if (json.getBoolean("is_user")) {
							dogNameTV2.setText("#2" +" "+ json.optString("first_name", name).toUpperCase());
							imageDownloaderCircle.displayUserImage(
									mAccessToken, slug, dogImage2,R.drawable.ic_user);

						} else {
							dogNameTV2.setText("#2" +" "+ name.toUpperCase());
							imageDownloader.displayImage(mAccessToken, slug,
									dogImage2, R.drawable.default_dog);
						}
						lastSyncTV2.setText(time);
						break;
					case 2:
						pointsTV3.setText(ptsText+"");
						if (json.getBoolean("is_user")) {
							dogNameTV3.setText("#3" +" "+ json.optString("first_name", name).toUpperCase());
							imageDownloaderCircle.displayUserImage(
									mAccessToken, slug, dogImage3,R.drawable.ic_user);
						} else {
							dogNameTV3.setText("#3" +" "+ name.toUpperCase());
							imageDownloader.displayImage(mAccessToken, slug,
									dogImage3, R.drawable.default_dog);
						}
						lastSyncTV3.setText(time);
						break;
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

		dogImage1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The list is read at tap time, so this size check covers slots that never
				// received an entry; taps on user entries do nothing.
				if (dogList.size() < 1) {
					return;
				}
				JSONObject json = dogList.get(0);
				try {
					if (!json.getBoolean("is_user")) {
						String slug = json.getString("slug");
						String name = json.getString("name");

						// Slug and name go into shared preferences before HomeActivity starts,
						// because the intent itself carries no extras.
						AppSharedPreferences.setCurrentDogSlug( activity,
								slug);
						AppSharedPreferences.setCurrentDogName(activity, name);

						Intent i = new Intent(activity, HomeActivity.class);
						activity.startActivity(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		dogImage2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (dogList.size() < 2) {
					return;
				}
				JSONObject json = dogList.get(1);
				try {
					if (!json.getBoolean("is_user")) {
						String slug = json.getString("slug");
						String name = json.getString("name");

						AppSharedPreferences.setCurrentDogSlug( activity,
								slug);
						AppSharedPreferences.setCurrentDogName(activity, name);

						Intent i = new Intent(activity, HomeActivity.class);
						activity.startActivity(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		dogImage3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (dogList.size() < 3) {
					return;
				}
				JSONObject json = dogList.get(2);
				try {
					if (!json.getBoolean("is_user")) {
						String slug = json.getString("slug");
						String name = json.getString("name");

						AppSharedPreferences.setCurrentDogSlug( activity,slug);
						AppSharedPreferences.setCurrentDogName(activity, name);

						Intent i = new Intent(activity, HomeActivity.class);
						activity.startActivity(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		requestInviteIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The invite link passes control to the hosting activity instead of starting a
				// screen itself.
				activity.showDiscoverDogFragment();
			}
		});
		
	
	
	}
	
	/**
	 * Implemented by the caller to learn each time a page has been built.
	 */
	public interface IOnloadInterface{
		public void onLoad();
	}
}
