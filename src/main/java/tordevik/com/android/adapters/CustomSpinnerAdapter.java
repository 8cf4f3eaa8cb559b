/*
 * Drives a spinner of chart types from a string array. Each item is drawn as a label in the brand
 * bold font on a background drawable chosen by position. The closed spinner shows the same item as
 * the drop-down plus a visible arrow.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.utils.Utils;

public class CustomSpinnerAdapter extends ArrayAdapter
{
    private String[] chartArray;
    private String[] chartColors;

    private Typeface brandonBold;

    private Context context;

    public CustomSpinnerAdapter(Context context, int resource, String[] arr)
    {
        super(context, resource, arr);

        this.context = context;
        chartArray = arr;
        // The colour array is loaded here, but the backgrounds come from the drawables chosen in
        // getBgResourse.
        chartColors = context.getResources().getStringArray(R.array.charts_colors);

        brandonBold = Utils.getTypeFace(context, Utils.Fonts.brandon_bold);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh item view is inflated on every call, and convertView is not reused.
        View itemView = layoutInflater.inflate(R.layout.spinner, parent, false);

        TextView chartName = (TextView) itemView.findViewById(R.id.spinner_tv);
        chartName.setText(chartArray[position]);
        chartName.setTypeface(brandonBold);

        // The background depends only on the position, so the order of the string array must match
        // the cases in getBgResourse.
        chartName.setBackgroundResource(getBgResourse(position));

        return itemView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Drop-down rows skip the arrow and use the shared item layout as it is.
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = getCustomView(position, convertView, parent);

        ImageView arrowImage = (ImageView) itemView.findViewById(R.id.arrow_iv);
        // Only the closed spinner item makes the arrow visible.
        arrowImage.setVisibility(View.VISIBLE);

        return itemView;
    }

    private int getBgResourse(int position)
    {
        // Positions 0 to 9 each map to one chart-type drawable. Any other position falls back to
        // empty_button, so labels beyond ten all share that background.
        switch (position)
        {
            case 0:
                return R.drawable.activity_button;

            case 1:
                return R.drawable.sleep_quality_button;

            case 2:
                return R.drawable.play_time_button;

            case 3:
                return R.drawable.active_time_button;

            case 4:
                return R.drawable.rest_time_button;

            case 5:
                return R.drawable.distance_button;

            case 6:
                return R.drawable.health_button;

            case 7:
                return R.drawable.calories_button;

            case 8:
                return R.drawable.weight_button;

            case 9:
                return R.drawable.my_activity_button;

            default:
                return R.drawable.empty_button;
        }
    }
}
