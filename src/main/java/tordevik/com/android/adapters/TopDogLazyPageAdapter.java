/*
 * Pages a leaderboard across three fixed tabs: weekly, monthly and all time. The constructor sorts
 * the shared dog list by each category's points and keeps a separate copy for each category.
 * instantiateItem picks the copy for its page, fills a podium header with the first three entries,
 * adds an invite footer and passes the list to LeaderBoardAdapterBasic. Tapping a podium photo
 * either opens the dog's home screen or shows a discovered dog's info in a dialog, and the listener
 * is told each time a page finishes building.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tordevik.com.android.ImageCache.ImageDownloaderSquare;
import tordevik.com.android.ImageCache.ImageDownloaderUserCircle;
import tordevik.com.android.R;
import tordevik.com.android.activities.DogHomeActivity;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.activities.LeaderBoardActivity.Category;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.DogViewDialog;
import tordevik.com.android.components.SquareImageView;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.TopDogElement;
import tordevik.com.android.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TopDogLazyPageAdapter extends PagerAdapter implements AsyncTaskCompleteListener {

	/**
	 * Shared instances from getInstance. They load the square dog photos and the circular user
	 * photos on the podium.
	 */
	public ImageDownloaderSquare imageDownloader;
	public ImageDownloaderUserCircle imageDownloaderCircle;
	private HomePackActivity activity;
	private ArrayList<TopDogElement> weeklyTopDogList;
	private ArrayList<TopDogElement> monthlyTopDogList;
	private ArrayList<TopDogElement> allTimeTopDogList;
	private ArrayList<JSONObject> weeklyDogList;
	private ArrayList<JSONObject> monthlyDogList;
	private ArrayList<JSONObject> allTimeDogList;
	private HashMap<String, Bitmap> mPodiumImage = new HashMap<String, Bitmap>();
	/**
	 * Receives onLoad each time a page view is built; it may be null.
	 */
	private TopDogPagerAdapter.IOnloadInterface listener;
	/**
	 * Read once at construction and then used for every image load and API request this adapter
	 * makes.
	 */
	private String mAccessToken;

	/**
	 * The dog info asked for a DISCOVER podium dog (call id 2) is shown in a DogViewDialog, as
	 * LeaderBoardAdapterBasic does for the rows below.
	 */
	@Override
	public void onTaskCompleted(int callId, List result) {
		if (callId == 2) {
			JSONObject dog = (JSONObject) ((ServiceResponse) result.get(0)).get_extras();
			new DogViewDialog(activity, dog, mAccessToken).showDialog();
		}
	}

	@Override
	public void onTaskError(int callId, ServiceResponse result) {
	}

	/**
	 * Each sortTopDogList call sorts the caller's topDogList in place and then clones it. The
	 * three lists stay independent only because of the clone, and the caller's list is left in
	 * all-time order.
	 */
	public TopDogLazyPageAdapter(HomePackActivity activity, ArrayList<TopDogElement> topDogList, TopDogPagerAdapter.IOnloadInterface listener) {
		this.activity = activity;
		this.listener = listener;

		weeklyTopDogList = sortTopDogList(Category.WEEKLY, topDogList);
		monthlyTopDogList = sortTopDogList(Category.MONTHLY, topDogList);
		allTimeTopDogList = sortTopDogList(Category.ALL_TIME, topDogList);

		imageDownloader = ImageDownloaderSquare.getInstance(activity);
		imageDownloaderCircle = ImageDownloaderUserCircle.getInstance(activity);

		mAccessToken = AppSharedPreferences.getAccessToken(activity);
	}

	@Override
	public int getCount() {
		// Position 0 is weekly, position 1 is monthly and any other position is all time.
		return 3;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key, so an identity comparison is
		// enough.
		return view == ((View) object);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {

		LayoutInflater li;
		li = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Not attached here, because the page is added to the pager explicitly further down.
		View view = li.inflate(R.layout.top_dog_lazy_pager_item, container, false);

		final ArrayList<TopDogElement> dogList;
		final Category currentCategory;
		if(position == 0) {
			dogList = weeklyTopDogList;
			currentCategory = Category.WEEKLY;
		} else if(position == 1) {
			dogList = monthlyTopDogList;
			currentCategory = Category.MONTHLY;
		} else {
			dogList = allTimeTopDogList;
			currentCategory = Category.ALL_TIME;
		}

		ListView lv = (ListView) view.findViewById(R.id.leader_list_view);
		// Header and footer take their layout params from the ListView but are not attached yet.
		// They are added below, before the adapter is set.
		View podiumView = li.inflate(R.layout.podium_layout, lv, false);
		View footerView = li.inflate(R.layout.top_dog_footer, lv, false);
		initializePodiumData(dogList, currentCategory, podiumView, footerView);
		// The list adapter receives the whole sorted list, including the podium dogs.
		LeaderBoardAdapterBasic adapter = new LeaderBoardAdapterBasic(dogList, currentCategory, activity);
		lv.addHeaderView(podiumView);
		lv.addFooterView(footerView);
		lv.setAdapter(adapter);

		((ViewPager) container).addView(view, 0);

		// We are finishing adding content. Inform the Activity for content update and View reload.
		if (listener != null) {
			listener.onLoad();
		}

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	/**
	 * Sorts in descending order of the category's points, because rhs minus lhs is positive when
	 * rhs scores higher. For example, weekly points 120, 80 and 300 become 300, 120, 80.
	 * Collections.sort is stable, so tied dogs keep the order left by the previous sort.
	 */
	private ArrayList<TopDogElement> sortTopDogList(Category category, ArrayList<TopDogElement> topDogList) {

		switch (category) {
			case WEEKLY:
				Collections.sort(topDogList, new Comparator<TopDogElement>() {
					@Override
					public int compare(TopDogElement lhs, TopDogElement rhs) {
						return rhs.getPoints_weekly() - lhs.getPoints_weekly();
					}
				});

				break;
			case MONTHLY:
				Collections.sort(topDogList, new Comparator<TopDogElement>() {

					@Override
					public int compare(TopDogElement lhs, TopDogElement rhs) {
						return rhs.getPoints_monthly() - lhs.getPoints_monthly();
					}
				});

				break;
			case ALL_TIME:
				Collections.sort(topDogList, new Comparator<TopDogElement>() {

					@Override
					public int compare(TopDogElement lhs, TopDogElement rhs) {
						return rhs.getPoints_lifetime() - lhs.getPoints_lifetime();
					}
				});

				break;

			default:
				break;
		}

		// The shallow copy protects this order from later sorts, but the TopDogElement objects
		// stay shared with the other lists.
		return (ArrayList<TopDogElement>) topDogList.clone();
	}

	/**
	 * Fills up to three podium slots from the top of dogList and attaches tap handlers to the
	 * photos and the invite footer. With fewer than three dogs, the unused slots keep whatever
	 * their layout shows.
	 */
	private void initializePodiumData(final ArrayList<TopDogElement> dogList, Category currentCategory, View podiumView, View footerView) {

		SquareImageView dogIV1 = (SquareImageView) podiumView.findViewById(R.id.dog_iv1);
		SquareImageView dogIV2 = (SquareImageView) podiumView.findViewById(R.id.dog_iv2);
		SquareImageView dogIV3 = (SquareImageView) podiumView.findViewById(R.id.dog_iv3);

		TextView nameTV1 = (TextView) podiumView.findViewById(R.id.dog_name_1);
		TextView lastSyncTV1 = (TextView) podiumView.findViewById(R.id.last_sync_tv_1);
		TextView pointsTV1 = (TextView) podiumView.findViewById(R.id.points_1);

		TextView nameTV2 = (TextView) podiumView.findViewById(R.id.dog_name_2);
		TextView lastSyncTV2 = (TextView) podiumView.findViewById(R.id.last_sync_tv_2);
		TextView pointsTV2 = (TextView) podiumView.findViewById(R.id.points_2);

		TextView nameTV3 = (TextView) podiumView.findViewById(R.id.dog_name_3);
		TextView lastSyncTV3 = (TextView) podiumView.findViewById(R.id.last_sync_tv_3);
		TextView pointsTV3 = (TextView) podiumView.findViewById(R.id.points_3);
		TextView inviteButton = (TextView) footerView.findViewById(R.id.request_invite);

		nameTV1.setTypeface(Utils.getTypeFace(activity, Utils.Fonts.brandon_bold));
		nameTV2.setTypeface(Utils.getTypeFace(activity, Utils.Fonts.brandon_bold));
		nameTV3.setTypeface(Utils.getTypeFace(activity, Utils.Fonts.brandon_bold));

		lastSyncTV1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		lastSyncTV2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
		lastSyncTV3.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));

		pointsTV1.setTypeface(Utils.getTypeFace(activity, Utils.Fonts.brandon_bold));
		pointsTV2.setTypeface(Utils.getTypeFace(activity, Utils.Fonts.brandon_bold));
		pointsTV3.setTypeface(Utils.getTypeFace(activity, Utils.Fonts.brandon_bold));

		// Selecting the name views lets them scroll when their layout uses marquee ellipsizing.
		nameTV1.setSelected(true);
		nameTV2.setSelected(true);
		nameTV3.setSelected(true);

		inviteButton.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));

		try {
			// Bounded by both the list size and three, so a short list fills only the first slots.
			for (int i = 0; i < dogList.size() && i < 3; i++) {
				TopDogElement currentTopDog = dogList.get(i);

				String slug = currentTopDog.getSlug();
				String name = currentTopDog.getName();
				String lastSync = currentTopDog.getLastSyncTime();
				// Stays 0 if the category matches none of the cases.
				int points = 0;

				switch (currentCategory) {
					case WEEKLY:
						points = currentTopDog.getPoints_weekly();
						break;
					case MONTHLY:
						points = currentTopDog.getPoints_monthly();
						break;
					case ALL_TIME:
						points = currentTopDog.getPoints_lifetime();
						break;
					default:
						break;
				}

				// Locale.US groups digits with commas whatever the device locale is, so 12345
				// shows as 12,345.
				String pointsStr = NumberFormat.getNumberInstance(Locale.US).format(points);
				switch (i) {
					case 0:
						pointsTV1.setText("" + pointsStr);
						// User entries get a circular photo with the user placeholder, and dogs
						// get a square photo with the dog placeholder. Only slot one also sets its
						// background: transparent for users, colored for dogs.
						if(currentTopDog.isUser()) {
							dogIV1.setBackgroundColor(Color.TRANSPARENT);
							nameTV1.setText("#1 " + name.toUpperCase());
							imageDownloaderCircle.displayUserImage(mAccessToken, slug, dogIV1, R.drawable.ic_user);
						} else {
							dogIV1.setBackgroundColor(Color.parseColor("#30cdd7"));
							nameTV1.setText("#1 " + name.toUpperCase());
							imageDownloader.displayImage(mAccessToken, slug, dogIV1, R.drawable.default_dog);
						}
						lastSyncTV1.setText(lastSync);
						break;
					case 1:
						pointsTV2.setText("" + pointsStr);
						if(currentTopDog.isUser()) {
							nameTV2.setText("#2 " + name.toUpperCase());
							imageDownloaderCircle.displayUserImage(mAccessToken, slug, dogIV2, R.drawable.ic_user);
						} else {
							nameTV2.setText("#2 " + name.toUpperCase());
							imageDownloader.displayImage(mAccessToken, slug, dogIV2, R.drawable.default_dog);
						}
						lastSyncTV2.setText(lastSync);
						break;
					case 2:
						pointsTV3.setText("" + pointsStr);

						if(currentTopDog.isUser()) {
							nameTV3.setText("#3 " + name.toUpperCase());
							imageDownloaderCircle.displayUserImage(mAccessToken, slug, dogIV3, R.drawable.ic_user);
						} else {
							nameTV3.setText("#3 " + name.toUpperCase());
							imageDownloader.displayImage(mAccessToken, slug, dogIV3, R.drawable.default_dog);
						}
						lastSyncTV3.setText(lastSync);
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reads dogList at tap time, so tapping an empty slot throws IndexOutOfBoundsException,
		// which is caught and logged. A DISCOVER entry requests dog info with call id 2, and the
		// result goes back to this adapter. A user entry with any other relation does nothing. Any
		// other dog is saved as the current dog and opened in DogHomeActivity by slug.
		dogIV1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					TopDogElement topDogElement = dogList.get(0);
					if(topDogElement.isUser() || topDogElement.getRelation().equals("DISCOVER")) {
						if (topDogElement.getRelation().equals("DISCOVER")) {
							Api.get(activity).getDogInfo(mAccessToken, topDogElement.getSlug(), TopDogLazyPageAdapter.this, 2);
						}
					} else {
						String slug = topDogElement.getSlug();
						String name = topDogElement.getName();

						// The current dog's slug and name are written to preferences before the
						// activity starts, and the slug is also passed as an extra.
						AppSharedPreferences.setCurrentDogSlug(activity, slug);
						AppSharedPreferences.setCurrentDogName(activity, name);

						Intent intent = new Intent(activity, DogHomeActivity.class);
						intent.putExtra("dog_slug", slug);
						activity.startActivity(intent);
					}
				} catch (IndexOutOfBoundsException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Same rules as the first slot, applied to index 1.
		dogIV2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					TopDogElement topDogElement = dogList.get(1);
					if(topDogElement.isUser() || topDogElement.getRelation().equals("DISCOVER")) {
						if (topDogElement.getRelation().equals("DISCOVER")) {
							Api.get(activity).getDogInfo(mAccessToken, topDogElement.getSlug(), TopDogLazyPageAdapter.this, 2);
						}
					} else {
						String slug = topDogElement.getSlug();
						String name = topDogElement.getName();

						AppSharedPreferences.setCurrentDogSlug(activity, slug);
						AppSharedPreferences.setCurrentDogName(activity, name);

						Intent intent = new Intent(activity, DogHomeActivity.class);
						intent.putExtra("dog_slug", slug);
						activity.startActivity(intent);
					}
				} catch (IndexOutOfBoundsException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Same rules as the first slot, applied to index 2.
		dogIV3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					TopDogElement topDogElement = dogList.get(2);
					if(topDogElement.isUser() || topDogElement.getRelation().equals("DISCOVER")) {
						if (topDogElement.getRelation().equals("DISCOVER")) {
							Api.get(activity).getDogInfo(mAccessToken, topDogElement.getSlug(), TopDogLazyPageAdapter.this, 2);
						}
					} else {
						String slug = topDogElement.getSlug();
						String name = topDogElement.getName();

						AppSharedPreferences.setCurrentDogSlug(activity, slug);
						AppSharedPreferences.setCurrentDogName(activity, name);

						Intent intent = new Intent(activity, DogHomeActivity.class);
						intent.putExtra("dog_slug", slug);
						activity.startActivity(intent);
					}
				} catch (IndexOutOfBoundsException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Hands the invite tap to the hosting activity, which shows its discover-dog fragment.
		inviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showDiscoverDogFragment();
			}
		});
	}
}
