/*
 * Shows a user's relations to dogs as list rows with the dog's name, the relation status and an
 * image, and opens an edit screen from each row's info icon. getView reuses rows through a
 * ViewHolder kept in the row's tag. The adapter is itself the info icon's click listener and
 * learns which relation was tapped from the icon's tag. The access token is fetched once, when the
 * first row is bound, and reused for every later image request.
 */
package tordevik.com.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.activities.EditDogActivity;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.UserDogRelation;

import java.util.List;

public class UserDogRelationListAdapter extends BaseAdapter implements
		View.OnClickListener {

	/**
	 * Held by reference, and get_objects hands back this same list.
	 */
	private List<UserDogRelation> _objects;
	public ImageDownloader imageDownloader;
	private static final int LAYOUT_RESOURCE = R.layout.dog_list_item;

	private String mAccessToken;

	public UserDogRelationListAdapter(List<UserDogRelation> objects, Activity a) {
		_objects = objects;

		this.imageDownloader = ImageDownloader.getInstance();
	}
	public List<UserDogRelation> get_objects() {
		return _objects;
	}

	@Override
	public int getCount() {
		return this._objects.size();
	}

	@Override
	public UserDogRelation getItem(int position) {
		return this._objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		final ViewHolder holder;

		// A row is inflated and its views looked up only when no recycled row is supplied; a
		// recycled row brings its holder back through the tag.
		if (view == null) {

			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(LAYOUT_RESOURCE, parent, false);

			holder = new ViewHolder();

			holder.dogName = (TextView) view
					.findViewById(R.id.dog_list_item_tv_name);
			holder.relationship = (TextView) view
					.findViewById(R.id.dog_list_item_tv_relation);

			holder.infoIV = (ImageView) view
					.findViewById(R.id.dog_list_item_iv_info);

			holder.dogImage = (ImageView) view
					.findViewById(R.id.dog_list_item_iv);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		UserDogRelation user_dog_relation = getItem(position);
		// A null item leaves the recycled row showing whatever it held before.
		if (user_dog_relation != null) {
			holder.dogName.setText(user_dog_relation.get_dog().get_name());
			holder.dogName
					.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

			// For example, status "friend" shows as RELATIONSHIP:FRIEND.
			holder.relationship.setText("RELATIONSHIP:" + user_dog_relation.get_status().toUpperCase());
			holder.relationship
					.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
			// The tag carries this row's relation to onClick, because one listener serves every
			// row.
			holder.infoIV.setTag(user_dog_relation);
			holder.infoIV.setOnClickListener(this);

			holder.dogImage.setTag("" + user_dog_relation.get_dog().get_id());
			// Fetched from the first bound row's context and cached for all later rows.
			if (mAccessToken == null) {
				mAccessToken = AppSharedPreferences.getAccessToken(parent
						.getContext());

			}
			imageDownloader.displayImage(mAccessToken,
					"" + user_dog_relation.get_dog().get_id(),
					holder.dogImage, R.drawable.bg_dog);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.dog_list_item_iv_info:
			

			// While offline the edit screen is not opened, and a short toast is shown instead.
			if (HomeActivity.offline) {

				Toast.makeText(v.getContext(),
						v.getContext().getString(R.string.offline_msg),
						Toast.LENGTH_SHORT).show();
			} else {

				Intent openEditDogIntent = new Intent(v.getContext(),
						EditDogActivity.class);

				Bundle args = new Bundle();

				// The dog goes in as a parcelable under the activity's key, and the relation id
				// and status go in as plain extras.
				args.putParcelable(EditDogActivity.ARGS_EDIT_DOG,
						((UserDogRelation) v.getTag()).get_dog());
				openEditDogIntent.putExtra("relation_id",
						((UserDogRelation) v.getTag()).get_id());
				openEditDogIntent.putExtra("status",
						((UserDogRelation) v.getTag()).get_status());
				// startActivityForResult with request code 1 needs the row's context to be an
				// Activity, so the result returns to the hosting activity.
				openEditDogIntent.putExtras(args);
				((Activity) v.getContext()).startActivityForResult(
						openEditDogIntent, 1);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Caches one row's views so that recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView dogName, relationship;
		public ImageView infoIV, dogImage;

	}
}
