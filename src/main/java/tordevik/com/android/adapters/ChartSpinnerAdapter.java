/*
 * Fills a spinner from two string-array resources, one of chart type labels and one of colours,
 * matched by index. Each row shows a label on its matching background colour.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import tordevik.com.android.R;

public class ChartSpinnerAdapter extends BaseAdapter
{
	private String[] chartArray;

    private String[] chartColors;

	public ChartSpinnerAdapter(Context context)
    {
        chartArray = context.getResources().getStringArray(R.array.charts_data_types);
        // The colour array must have an entry for every label index, because getView reads both
        // arrays at the same position.
        chartColors = context.getResources().getStringArray(R.array.charts_colors);
    }

    @Override
    public int getCount()
    {
        return chartArray.length;
    }

    @Override
    public Object getItem(int i)
    {
        return chartArray[i];
    }

    @Override
    public long getItemId(int i)
    {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.spinner, parent, false);

        TextView spinnerTV = (TextView) itemView.findViewById(R.id.spinner_tv);
        spinnerTV.setText(chartArray[position]);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so each
        // entry must be a colour string it accepts.
        spinnerTV.setBackgroundColor(Color.parseColor(chartColors[position]));

        return itemView;
    }
}
