/*
 * Shows an array of strings as list rows: each call to getView inflates the given layout and
 * writes the string at that position into the TextView found by tv_id. The count, item and id all
 * come straight from the array, so a row's id is its index.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SimpleArrayAdapter extends BaseAdapter {

    private Context context;
    private String[] dataList;
    private int layout;
    private int tv_id;

    public SimpleArrayAdapter(Context context, String[] dataList, int layout, int tv_id) {
        this.context = context;
        this.dataList = dataList;
        this.layout = layout;
        this.tv_id = tv_id;
    }

    @Override
    public int getCount() {
        return dataList.length;
    }

    @Override
    public Object getItem(int i) {
        return dataList[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and the recycled view passed in is not used, so
        // rows never keep state between calls.
        View rowView = inflater.inflate(layout, null);
        TextView tv = (TextView) rowView.findViewById(tv_id);
        tv.setText(dataList[i]);
        return rowView;
    }
}
