/*
 * Lists ResolveInfo entries as rows showing each app's label, with its application icon on the
 * left. When sorting is asked for, which is the default, the given List is cast to ArrayList and
 * sorted in place by label, so the caller's list is reordered too.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tordevik.com.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareAdapter extends BaseAdapter {

	private ArrayList<ResolveInfo> resolveInfoList;
	private Context context;

	public ShareAdapter(List list, Context context) {
		this(list, context, true);
	}

	public ShareAdapter(List list, Context context, boolean sorted) {
		resolveInfoList = (ArrayList<ResolveInfo>)list;
		this.context = context;
		if (sorted)
			sort(resolveInfoList);
	}

	private void sort(ArrayList<ResolveInfo> resolveInfoList) {
		Collections.sort(resolveInfoList, new Comparator<ResolveInfo>() {

			@Override
			public int compare(ResolveInfo lhs, ResolveInfo rhs) {
				
				// Labels are compared with String.compareTo, which is case-sensitive. As an
				// example, Twitter against Facebook yields 1, so Facebook lands before it.
				String lText = lhs.loadLabel(context.getPackageManager()).toString();
				String rText = rhs.loadLabel(context.getPackageManager()).toString();
				
				int comp = lText.compareTo(rText);
				
				// Facebook is always placed first
				if (lText.equals("Facebook"))
					comp = -1;
				
				else if (rText.equals("Facebook"))
					comp = 1;
				
				return comp;
			}
		});
	}

	@Override
	public int getCount() {
		return resolveInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return resolveInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.share_list_item, parent, false);
		TextView tv = (TextView)view.findViewById(R.id.item_tv);
		ResolveInfo info = resolveInfoList.get(position);

		String name = info.loadLabel(context.getPackageManager()).toString();

		tv.setText(name);

		try {
			// The icon is looked up by the activity's package; if that package is not found, the
			// exception is caught and the row keeps its label with no icon.
			Drawable icon = context.getPackageManager().getApplicationIcon(info.activityInfo.packageName);
			if (icon == null)
				tv.setText("Icon is null");
			
			tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}
}
