/*
 * Fills the leaderboard list from the fourth entry of dogList onward, so the first three entries
 * are never drawn here. Each row shows a rank, a name, the last sync time and the points for the
 * category given to the constructor or to setData. The picture is a square dog image or a round
 * user image, depending on is_user. Short lists are padded with blank placeholder rows up to three
 * rows. Tapping a dog row stores its slug and name in AppSharedPreferences before opening
 * HomeActivity.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tordevik.com.android.ImageCache.ImageDownloaderSquare;
import tordevik.com.android.ImageCache.ImageDownloaderUserCircle;
import tordevik.com.android.R;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.activities.LeaderBoardActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class LeaderBoardAdapter extends BaseAdapter {

	private ArrayList<JSONObject> dogList = new ArrayList<JSONObject>();
	private LeaderBoardActivity.Category currentCategory;
	public ImageDownloaderSquare imageDownloader;
	public ImageDownloaderUserCircle imageCircleDownloader;
	public LeaderBoardAdapter(ArrayList<JSONObject> dogList, LeaderBoardActivity.Category currentCategory) {
		this.currentCategory = currentCategory;
		this.dogList = dogList;
		this.imageDownloader = ImageDownloaderSquare.getInstance();
		this.imageCircleDownloader = ImageDownloaderUserCircle.getInstance();
	}

	public int getCount() {
		// There are always at least three rows: 4 entries give 3 rows (one real, two
		// placeholders), and 10 entries give 7 rows for indices 3 through 9.
		return dogList.size()<6?3:dogList.size()-3;
	}

	public Object getItem(int position) {
		// Returns null for placeholder rows, where position+3 is past the end of the list.
		return (position+3<dogList.size())?dogList.get(position+3):null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		View view = convertView;
		ViewHolder holder; 
		if (view == null) {

			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.leaderboard_item, parent, false);

			holder = new ViewHolder();
			holder.dogImage = (ImageView) view.findViewById(R.id.imageView);
			holder.positionTV = (TextView) view.findViewById(R.id.position_tv);
			holder.dogName = (TextView) view.findViewById(R.id.dog_name_tv);
			holder.lastSync = (TextView) view.findViewById(R.id.last_sync_tv);
			holder.pointsTV = (TextView) view.findViewById(R.id.points_tv);
			
			
			holder.lastSync.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
			holder.pointsTV.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
			holder.dogName.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
			holder.positionTV.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
			view.setTag(holder);

		}else {
			holder = (ViewHolder) view.getTag();
		}
		
		// Row position p shows dogList entry p+3; positions with no entry fall to the placeholder
		// branch below, which blanks the recycled views.
		if (dogList.size() > position+3) {
			
			JSONObject json = dogList.get(position+3);
			
			try	{
				String slug = json.getString("slug");
				String picture = json.getString("picture_hash");
				String name = json.getString("name");
				// optLong yields 0 when the timestamp is missing.
				String time = Utils.getLastSyncTextFromUTC(json.optLong("last_sync_epoch_timestamp"));
				int points= 0;
				
				// Only the points field of the current category is read; a missing or null field
				// leaves points at 0.
				switch (currentCategory) {
				case WEEKLY:
					if(!json.isNull("weekly_points"))
						points = json.getInt("weekly_points");
					break;
				case MONTHLY:
					if(!json.isNull("monthly_points"))
						points = json.getInt("monthly_points");
					break;
				case ALL_TIME:
					if(!json.isNull("lifetime_points"))
						points = json.getInt("lifetime_points");
					break;

				default:
					break;
				}
				float points_scale = 1.0f;
				if(json.has("points_scale"))
				{
					points_scale = (float)json.getDouble("points_scale");
				}
				// Points are divided by points_scale when it is present, then truncated: 1500
				// weekly points with scale 2.0 show as 750, and 1001 with scale 2.0 as 500.
				points = (int)((float)points/points_scale);
				
				// The US locale gives comma grouping, so 12345 becomes 12,345.
				String ptsText = NumberFormat.getNumberInstance(Locale.US).format(points);
				holder.dogName.setSelected(true);
				holder.pointsTV.setText(ptsText+"");
				holder.lastSync.setText(time);
				holder.dogImage.setTag(slug);
				
				// getBoolean throws if is_user is missing, so such a row keeps the texts set above
				// but gets no new image or name.
				boolean isUser = json.getBoolean("is_user");
				if(isUser){
					imageCircleDownloader.displayUserImage(AppSharedPreferences.getAccessToken(parent.getContext()), slug, holder.dogImage, R.drawable.ic_user);
					holder.dogName.setText(json.getString("first_name").toUpperCase());
				}else{
					imageDownloader.displayImage(AppSharedPreferences.getAccessToken(parent.getContext()), slug, holder.dogImage, R.drawable.default_dog);
					holder.dogName.setText(name.toUpperCase());
				}
								
			}catch (Exception e)	{
				e.printStackTrace();
			}
		} else {
			holder.dogName.setText("");
			holder.lastSync.setText("");
			holder.pointsTV.setText("");
			holder.dogImage.setTag(null);
			holder.dogImage.setImageResource(R.drawable.default_dog);
		}
		// Ranks start at #4 because the first three entries are skipped; placeholder rows get a
		// rank too.
		holder.positionTV.setText("#"+(position+4));
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Placeholder rows have no dog behind them
				if (dogList.size() <= position+3) {
					return;
				}
				// User rows do nothing on tap; only dog rows switch the current dog.
				JSONObject json = dogList.get(position+3);
				try {
					boolean isUser = json.getBoolean("is_user");
					if(!isUser){
						String dogSlug = json.getString("slug");
						String dogName = json.getString("name");
						AppSharedPreferences.setCurrentDogSlug(parent.getContext(), dogSlug);
						AppSharedPreferences.setCurrentDogName(parent.getContext(), dogName);
						Intent i = new Intent(parent.getContext(), HomeActivity.class);
						parent.getContext().startActivity(i);						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		});
		return view;
	}
	
	/**
	 * Replaces the list and the category together, then redraws, so points are always read for the
	 * category that matches the data.
	 */
	public void setData(ArrayList<JSONObject> dogList, LeaderBoardActivity.Category currentCategory) {
		this.dogList = dogList;
		this.currentCategory = currentCategory;
		notifyDataSetChanged();
	}
	public static class ViewHolder {
		public ImageView dogImage;
		public TextView positionTV;
		public TextView dogName;
		public TextView lastSync;
		public TextView pointsTV;		
	}
}
