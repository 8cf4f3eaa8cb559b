/*
 * Supplies a list view with one row per string from the constructor's list, inflating
 * option_list_item and putting the string into its option text view. The list is kept by
 * reference, so changes to it are read on the next getCount or getView call.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import tordevik.com.android.R;

import java.util.List;

public class OptionListAdapter extends BaseAdapter {
    private static final int LAYOUT_RESOURCE = R.layout.option_list_item;
    private List<String> _objects = null;
    private TextView _option_text;

    public OptionListAdapter(List<String> objects) {
        super();
        this._objects = objects;
    }

    public List<String> get_objects() {
        return _objects;
    }

    public int getCount() {
        return _objects.size();
    }

    public String getItem(int position) {
        return _objects.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(LAYOUT_RESOURCE, null);
        }

        String option = getItem(position);

        // A null entry skips the bind, so a recycled row keeps whatever text it showed before.
        if (option != null) {
            _option_text = (TextView)view.findViewById(R.id.option);
            _option_text.setText(option);
        }

        return view;
    }
}
