/*
 * Shows a list of base stations from a JSON array supplied at creation (newInstance() lists the
 * ones stored on this phone), and opens a settings screen for the entry the user taps. newInstance stores the array in a field, and onCreateView
 * binds it to a BaseStationListAdapter with an empty-state text view. onItemClick then reads the
 * name, SSID and password from the chosen object and passes them to a newly shown
 * BaseStationSettingsFragment. The task listener callbacks do nothing.
 */
package tordevik.com.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tordevik.com.android.R;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.adapters.BaseStationListAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseStationsListFragment extends Fragment implements AsyncTaskCompleteListener, AdapterView.OnItemClickListener {

    public static final String FRAGMENT_TAG = BaseStationsListFragment.class.getName();
    private ListView _lvBaseStations;
    private TextView _emptyView;
    private JSONArray baseStationList;
    private boolean stored;
    private static final String ARG_STORED = "stored";

    /**
     * The array is kept in a plain field, not in arguments, so it must be set through this factory
     * before the view is created.
     */
    public static BaseStationsListFragment newInstance(JSONArray baseStationList) {

        BaseStationsListFragment baseStationsFragment = new BaseStationsListFragment();
        baseStationsFragment.baseStationList = baseStationList;
        return baseStationsFragment;
    }

    /**
     * The base stations this phone has programmed (AppSharedPreferences.saveBaseStation), read
     * each time the view is created, so one programmed meanwhile shows on return.
     */
    public static BaseStationsListFragment newInstance() {
        BaseStationsListFragment baseStationsFragment = newInstance(null);
        baseStationsFragment.stored = true;
        Bundle args = new Bundle();
        args.putBoolean(ARG_STORED, true);
        baseStationsFragment.setArguments(args);
        return baseStationsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
        Bundle args = getArguments();
        if (args != null) {
            stored = args.getBoolean(ARG_STORED, stored);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_basestation_list, container, false);
        _lvBaseStations = (ListView) view.findViewById(R.id.base_stations_list);
        _emptyView = (TextView) view.findViewById(R.id.empty);
        // The ListView shows this text in place of rows whenever the adapter has no items, for
        // example for an empty array.
        _lvBaseStations.setEmptyView(_emptyView);

        if (stored) {
            baseStationList = new JSONArray();
            for (Object baseStation : AppSharedPreferences.getAllBaseStations(getContext()).values()) {
                try {
                    baseStationList.put(new JSONObject((String) baseStation));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        BaseStationListAdapter baseStationsListAdapter = new BaseStationListAdapter(getContext(), baseStationList);
        _lvBaseStations.setAdapter(baseStationsListAdapter);
        _emptyView.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _lvBaseStations.setOnItemClickListener(this);
        // With no base station yet, the empty text opens the settings of a new one.
        _emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, BaseStationSettingsFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // MenuActivity (screen "base_station") titles its own toolbar; HomePackActivity takes it here.
        if (getActivity() instanceof HomePackActivity) {
            ((HomePackActivity) getActivity()).setTitleText(getString(R.string.base_stations_list_title));
        }

        return view;
    }



    @Override
    public void onTaskCompleted(int taskId, List result) {

    }

    @Override
    public void onTaskError(int taskId, ServiceResponse result) {

    }




    /**
     * Swaps the settings fragment into the container first and fills it afterwards; commit only
     * schedules the transaction, so it is still pending when setData is called. An out-of-range
     * position or a non-object entry throws from here to the caller.
     */
    public void openBaseStationSettingFragment(int postion) throws Exception {
        BaseStationSettingsFragment baseStationSettingsFragment = BaseStationSettingsFragment.newInstance();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, baseStationSettingsFragment)
                .addToBackStack(null)
                .commit();
        JSONObject baseStationObject = (JSONObject) baseStationList.get(postion);
        // getString throws if a key is missing; the exception is only printed, which leaves the
        // settings screen on top without its data.
        try {
            String name = baseStationObject.getString("name");
            String connectedWifiSSID = baseStationObject.getString("ssid");
            String baseStationPassword = baseStationObject.getString("password");

            // The fourth argument is true only for a non-empty password, so "" gives false; the
            // last argument is always false here.
            baseStationSettingsFragment.setData(name,connectedWifiSSID,baseStationPassword,!(baseStationPassword==null || baseStationPassword.isEmpty()),false);


        }catch (Exception e){
            e.printStackTrace();

        }

    }

    /**
     * Any failure while opening the settings is printed, and the tap is otherwise ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try {
            openBaseStationSettingFragment(position);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


}
