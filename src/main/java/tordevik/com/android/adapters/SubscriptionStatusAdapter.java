/*
 * Builds one subscription status cell for each map in the list. Each map carries a title, a
 * divider flag and a multiline flag. Single-line cells fill the fixed description and value views.
 * Multiline cells hide that row and instead append one inflated row per entry of their content
 * list. Every text view that is written also gets its font set.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionStatusAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each map must hold non-null Boolean values under multiline and divider, because getView
     * unboxes both directly; title, description and value are read as Strings.
     */
    ArrayList<HashMap<String, Object>> statusList;

    public SubscriptionStatusAdapter(Context context, ArrayList<HashMap<String, Object>> statusList) {
        this.context = context;
        this.statusList = statusList;
    }

    @Override
    public int getCount() {
        return statusList.size();
    }

    @Override
    public Object getItem(int position) {
        return statusList.get(position);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.subscription_status_cell, null);

        View divider = view.findViewById(R.id.cell_divider);
        TextView title = (TextView) view.findViewById(R.id.cell_title);
        LinearLayout contentRow = (LinearLayout) view.findViewById(R.id.cell_content_row);
        TextView description = (TextView) view.findViewById(R.id.cell_description);
        TextView value = (TextView) view.findViewById(R.id.cell_value);

        // Loading Data
        HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
        title.setText((String) data.get("title"));
        // When multiline is true, the map must also hold multiline_content, a list of string maps,
        // and multiline_res_id, the layout resource used for each of its rows.
        if ((Boolean) data.get("multiline")) {
            contentRow.setVisibility(View.GONE);
            LinearLayout contentLayout = (LinearLayout) view.findViewById(R.id.cell_content_layout);
            ArrayList<HashMap<String, String>> content = (ArrayList<HashMap<String, String>>) data.get("multiline_content");

            for (int i= 0; i < content.size(); i++) {
                HashMap<String, String> rowContent = content.get(i);
                // The row layout comes from the cell's own data, so different cells can use
                // different row layouts. An empty content list leaves the content layout with no
                // rows.
                View rowView = li.inflate((int) data.get("multiline_res_id"), null);
                contentLayout.addView(rowView);

                // Rows are looked up by tag, not by id, so the row layout must tag its two
                // TextViews with description and value. These locals are reused to point at the
                // current row's views.
                description = (TextView) rowView.findViewWithTag("description");
                value = (TextView) rowView.findViewWithTag("value");

                description.setText(rowContent.get("description"));
                value.setText(rowContent.get("value"));

                description.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
                value.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
            }
        }
        else {
            description.setText((String) data.get("description"));
            value.setText((String) data.get("value"));
            description.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
            value.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
        }
        // The divider stays visible unless the flag is false.
        if (!(Boolean)data.get("divider"))
            divider.setVisibility(View.GONE);

        title.setText((String) data.get("title"));
        title.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_heavy));

        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
