/*
 * Lists dogs as rows with a photo, a name and a checkbox, and tracks which dogs are ticked in a
 * boolean array that runs parallel to the dog list. The array is seeded from the slugs passed in.
 * Each checkbox click updates its slot, and the callback then receives the full set of ticked
 * slugs. getSelectedList and getDogSelectedList both read the same array.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import tordevik.com.android.ImageCache.ImageDownloaderSquare;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.components.CircularImageView;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;

public class SelectDogAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<DogEntity> dogList;
	private SelectDogAdapter.DogCheckboxCallback dogCheckboxCallback;
	/**
	 * One flag per dog, at the same index as in dogList. It is sized once in the constructor, so
	 * dogList must keep its length.
	 */
	private boolean[] dogsSelection;
	private ImageDownloaderSquare imageDownloader;
	private String mAccessToken;

	public interface DogCheckboxCallback {
		void call(ArrayList<String> selectedList);
	}

	public SelectDogAdapter(ArrayList<DogEntity> dog_jsons, Context context, ArrayList<String> selectedSlugs, DogCheckboxCallback selectCallback) {
		super();
		this.context = context;
		dogList = dog_jsons;
		dogCheckboxCallback = selectCallback;
		dogsSelection = new boolean[dog_jsons.size()];
		for (int i=0;i<dog_jsons.size();i++) {
			// Every dog whose slug appears in selectedSlugs starts ticked, including several dogs
			// that share a slug. Slugs with no matching dog are ignored.
			if (selectedSlugs.contains(dog_jsons.get(i).slug)) {
				dogsSelection[i] = true;
			}
		}
		imageDownloader = ImageDownloaderSquare.getInstance(context);
		mAccessToken = AppSharedPreferences.getAccessToken(context);
		
	}

	@Override
	public int getCount() {
		return dogList.size();
	}

	@Override
	public Object getItem(int i) {
		return dogList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {

		DogEntity data = dogList.get(position);
		SelectDogAdapter.ViewHolder viewHolder;

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.select_dog_row, viewGroup, false);
			viewHolder = new SelectDogAdapter.ViewHolder();
		} else {
			// A recycled row without a holder tag gets a new holder. The child views are looked up
			// again below in either case.
			if (view.getTag() == null) {
				viewHolder = new SelectDogAdapter.ViewHolder();
			} else {
				viewHolder = (SelectDogAdapter.ViewHolder) view.getTag();
			}
		}

		viewHolder.dogIV = (CircularImageView) view.findViewById(R.id.dog_iv);
		viewHolder.dogTV = (TextView) view.findViewById(R.id.dog_name_tv);
		viewHolder.selectCB = (CheckBox) view.findViewById(R.id.select_cb);

		imageDownloader.displayImage(mAccessToken, data.slug, viewHolder.dogIV, R.drawable.bg_dog);
		viewHolder.dogTV.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_heavy));
		viewHolder.dogTV.setText(data.name);

		// The saved state is restored before the new click listener is attached. Click listeners
		// fire only on user clicks, so restoring the state sends no callback.
		viewHolder.selectCB.setChecked(dogsSelection[position]);
		// The listener is replaced on every bind and captures this row's position, so a recycled
		// checkbox writes to the correct slot.
		viewHolder.selectCB.setOnClickListener(checkBox -> {
			dogsSelection[position] = ((CheckBox)checkBox).isChecked();
			if (dogCheckboxCallback != null) {
				dogCheckboxCallback.call(getSelectedList());
			}
		});

		view.setTag(viewHolder);
		return view;
	}

	/**
	 * Slugs come out in dogList order. The result is an empty list when nothing is ticked.
	 */
	public ArrayList<String> getSelectedList() {
		ArrayList<String> list = new ArrayList<>();
		for(int i=0;i<dogsSelection.length;i++) {
			if (dogsSelection[i]) {
				list.add(dogList.get(i).slug);
			}
		}

		return list;
	}

	/**
	 * Same walk as getSelectedList, but it returns the dog entities themselves.
	 */
	public ArrayList<DogEntity> getDogSelectedList() {
		ArrayList<DogEntity> list = new ArrayList<>();
		for(int i=0;i<dogsSelection.length;i++) {
			if (dogsSelection[i]) {
				list.add(dogList.get(i));
			}
		}

		return list;
	}

	public static class ViewHolder {
		private CircularImageView dogIV;
		private TextView dogTV;
		private CheckBox selectCB;
	}
}
