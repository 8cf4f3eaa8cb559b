/*
 * Shows one list row per base station in a JSON array and lets the user delete a station after
 * confirming in a dialog. getView binds each row's name and wires its delete icon to
 * removeBaseStation. When the user confirms, removeBaseStation reads the station's slug, sends the
 * delete request, and removes the entry from the array right away. deleteBSListener only handles a
 * failed request.
 */
package tordevik.com.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseStationListAdapter extends BaseAdapter
{
    private Context _context;

    /**
     * The array passed by the caller is kept as is. Deletions change it in place, and getCount
     * reads its length each time it is called.
     */
    private JSONArray _baseStationJsonArray;

    /**
     * A successful delete needs no action because the row was already removed. On an error this
     * only shows a toast, and the array is left as it is.
     */
    private AsyncTaskCompleteListener deleteBSListener = new AsyncTaskCompleteListener()
    {
        @Override
        public void onTaskCompleted(int requestCode, List response) {

        }

        @Override
        public void onTaskError(int requestCode, ServiceResponse response) {
            Toast.makeText(_context, R.string.bs_delete_error, Toast.LENGTH_SHORT).show();
        }
    };

    public BaseStationListAdapter(Context context, JSONArray baseStationsJsonArray)
    {
        _context = context;
        _baseStationJsonArray = baseStationsJsonArray;
    }

    @Override
    public int getCount() {
        return _baseStationJsonArray.length();
    }

    @Override
    public Object getItem(int i) {

        // Returns null instead of throwing when the lookup fails, for example for an index outside
        // the array.
        Object object = null;
        try {
            object = _baseStationJsonArray.get(i);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    @Override
    public long getItemId(int i) {
        // The row id is its position, so ids shift after a deletion.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call with no parent, and the view passed in is not
        // reused.
        View rowView = inflater.inflate(R.layout.base_station_list_item, null);

        // find view from item view
        TextView baseStationTV = (TextView) rowView.findViewById(R.id.base_station_tv);
        ImageView deleteIV = (ImageView) rowView.findViewById(R.id.delete);

        // set typeFace of text
        baseStationTV.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));

        JSONObject jsonObject = (JSONObject) getItem(i);

        try {
            // A missing "name" key throws JSONException, which is caught below. That row then has
            // no text and no click listener on its delete icon.
            final String stationName = ((JSONObject) _baseStationJsonArray.get(i)).getString("name");
            baseStationTV.setText(stationName);

            // The click captures the name and the position from this bind, so it uses the position
            // as it was when the row was last drawn.
            deleteIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeBaseStation(stationName, i);
                }
            });

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return rowView;
    }

    // remove base station
    private void removeBaseStation(String stationName, final int pos)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setTitle(R.string.remove_yourself_title);
        AlertDialog alertDialog = builder.create();
        // The station name is passed as the format argument of the confirmation message.
        alertDialog.setMessage(_context.getResources().getString(R.string.remove_base_station_msg, stationName));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, _context.getString(R.string.remove), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                try {
                    // get base station slug
                    String slug = ((JSONObject) _baseStationJsonArray.get(pos)).getString("slug");

                    // api call to delete base station
                    Api.get(_context).deleteBaseStation(AppSharedPreferences.getAccessToken(_context), slug + "", deleteBSListener, 17);
                    // and from the phone's stored base stations, which this list shows
                    AppSharedPreferences.getPrefs(_context, AppSharedPreferences.BASE_STATION_SETTINGS).edit().remove(slug).commit();

                    // until response come from server
                    // remove base station from base station array
                    _baseStationJsonArray.remove(pos);
                    notifyDataSetChanged();

                } catch (Exception e){
                    e.printStackTrace();
                }
                // The dialog is dismissed even if the lookup or the request throws.
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, _context.getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        // show alert dialog
        alertDialog.show();
    }
}
