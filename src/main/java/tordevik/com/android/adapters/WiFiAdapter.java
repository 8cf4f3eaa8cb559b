/*
 * Shows a list of WiFi networks as single-text rows, one row per entry, ordered once at
 * construction by getRssid in descending order.
 */
package tordevik.com.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.models.WiFi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WiFiAdapter extends ArrayAdapter<WiFi> {

    private LayoutInflater inflater = null;
    private ArrayList<WiFi> wifis;
    private Activity activity;

    public WiFiAdapter(Activity a, int textViewResourceId, ArrayList<WiFi> wifis) {
        super(a, textViewResourceId, wifis);
        // The list passed in is sorted in place, so the caller's list order changes too. On API 24
        // and later, List.sort with a reversed comparator is used; older devices sort ascending
        // and then reverse, giving the same descending order.
        Comparator<WiFi> c = (o1, o2) -> o1.getRssid().compareTo(o2.getRssid());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            wifis.sort(c.reversed());
        } else {
            Collections.sort(wifis, c);
            Collections.reverse(wifis);
        }
        try{
            this.activity = a;
            this.wifis = wifis;
            // Each adapter keeps its own inflater from the activity it was built with. An
            // exception here is swallowed, and the inflater then stays null.
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }catch (Exception e){}
    }

    @Override
    public int getCount() {
        return wifis.size();
    }

    /********* Create a holder Class to contain inflated xml file elements *********/
    public static class ViewHolder{

        public TextView ssid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try{
            ViewHolder holder;

            // Rows are recycled: a new row is inflated and its TextView cached in a ViewHolder tag
            // only when no convertView is supplied.
            if(convertView == null){

                convertView = inflater.inflate(R.layout.single_item_tv, null);

                holder = new ViewHolder();
                holder.ssid = (TextView) convertView.findViewById(R.id.single_tv);

                convertView.setTag(holder);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }

            // Any failure while binding is caught, and the row is returned as it stands; this is
            // null if inflation itself failed.
            holder.ssid.setText(wifis.get(position).getSsid());


        }catch (Exception e){}

        return convertView;
    }
}
