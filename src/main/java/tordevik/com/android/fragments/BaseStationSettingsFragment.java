/*
 * Edits a base station's name and the WiFi SSID and password it should join. A switch marks the
 * network as unsecured, which disables the password field. A caller may preload stored values
 * through setData; when no name was preloaded, getWifiSSID prefills the SSID of the phone's
 * current WiFi connection. The done menu item or clickNext validates the fields, then swaps in
 * BaseStationProgramming with the name, SSID and password. The password is sent empty when the
 * network is unsecured.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.activities.MenuActivity;
import tordevik.com.android.components.CustomSwitch;
import tordevik.com.android.fonts.AppFonts;

public class BaseStationSettingsFragment extends Fragment implements CustomSwitch.OnSwitchChangeListner {

    public static final String TAG = BaseStationSettingsFragment.class.getSimpleName();
    private EditText _etBaseStation;
    private EditText _etWiFiName;
    private EditText _etWiFiPassword;
    private TextView _tvBaseStation;
    private TextView _tvWiFiSettings;
    private RelativeLayout _rlContainerBaseStation;
    private CustomSwitch wpaSwitch;
    /**
     * True means the switch is checked and the network has no password; it holds the inverse of
     * setData's isWPA.
     */
    private boolean isUnsecured = false;
    private String bsName;
    private String ssid;
    private String pwd;


    public static BaseStationSettingsFragment newInstance() {
        BaseStationSettingsFragment fragment = new BaseStationSettingsFragment();

        return fragment;
    }

    public BaseStationSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_basestation_settings, container, false);
        initializeControls(v);
        setFonts();
        getWifiSSID();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The title and the host's next button are set on attach and reverted in onDetach, so they
        // match whichever screen is showing.
        getActivity().setTitle("Base Station Settings");
        if (getActivity() instanceof MenuActivity) {
            ((MenuActivity) getActivity()).showNextButton(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().setTitle("Base Stations");
        if (getActivity() instanceof MenuActivity) {
            ((MenuActivity) getActivity()).showNextButton(false);
        }
    }

    private void getWifiSSID() {
        Log.v(TAG, "getWifiSSID()");
        wpaSwitch.setChecked(isUnsecured);
        // An empty or null name means a new station, so the SSID comes from the current connection
        // instead of stored values.
        if (bsName == null || bsName.equals("")) {
            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // Android returns a quoted SSID when the name decodes as UTF-8, so "\"Home\"" becomes
            // Home. The length check matters because a single quote character would match both
            // index tests at index 0, and substring(1, 0) would then throw. Any other value gets a
            // hint instead.
            if (wifiInfo.getSSID().equals("")) {
                _etWiFiName.setHint("Enter Wifi SSID");
            } else if (wifiInfo.getSSID().length() >= 2 && wifiInfo.getSSID().charAt(0) == '\"' && wifiInfo.getSSID().charAt(wifiInfo.getSSID().length() - 1) == '\"'){
                _etWiFiName.setText(wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1));
            } else {
                _etWiFiName.setHint("Enter Wifi SSID");
            }
        } else {
            // For an existing station the stored values are filled in, and the password only when
            // the switch says the network is secured.
            _etBaseStation.setText(bsName);
            _etWiFiName.setText(ssid);

            if (!wpaSwitch.isChecked()) {
                _etWiFiPassword.setText(pwd);
            }
        }
    }


    /**
     * The settings of the base station being edited; the list passes false as the last argument,
     * which this screen does not read.
     */
    public void setData(String name, String ssid, String pwd, boolean isWPA, boolean isNew) {
        // Only stores the values, so it must run before onCreateView for getWifiSSID to show them.
        Log.v(TAG, "onSetData()");
        bsName = name;
        this.ssid = ssid;
        this.pwd = pwd;
        isUnsecured = !isWPA;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The item is consumed even when validation fails; the toast from validate is the only
            // feedback.
            case R.id.action_done :
                if (validate()) {
                    showBaseStationPrograming();
                }
                result = true;
                break;
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
        }
        return result;
    }

    private boolean validate() {
        boolean validate = false;
        // Checks run in order (name, then SSID, then the password only for secured networks), and
        // only the first failure is toasted.
        if (_etBaseStation.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), "Please write the Name of the Base Station", Toast.LENGTH_SHORT).show();
        } else if (_etWiFiName.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), "Please give the wifi network name", Toast.LENGTH_SHORT).show();
        } else if (!wpaSwitch.isChecked() && _etWiFiPassword.getText().toString().trim().equals("")) {
            Toast.makeText(getActivity(), "Please enter the password for the wifi network", Toast.LENGTH_SHORT).show();
        } else {
            validate = true;
        }
        return validate;
    }

    public void showBaseStationPrograming() {
        BaseStationProgramming baseStationProgramming = BaseStationProgramming.newInstance();
        // commit only schedules the transaction, so setData below reaches the new fragment before
        // its view is created.
        getActivity().getSupportFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.slide_in_right, 0,
                        0, R.anim.slide_out_right).
                replace(R.id.container, baseStationProgramming).
                addToBackStack(null).commit();

        // An unsecured network always sends an empty password, whatever the field still contains.
        // Appending "" turns each Editable into a String.
        String password = "";
        if(!wpaSwitch.isChecked()){
            password = _etWiFiPassword.getText()+"";
        }
        baseStationProgramming.setData(_etBaseStation.getText()+"", _etWiFiName.getText()+"", password);
    }


    private void initializeControls(View v) {
        _tvBaseStation = (TextView) v.findViewById(R.id.fragment_base_station_tv);
        _tvWiFiSettings = (TextView) v.findViewById(R.id.fragment_wifi_settings_tv);
        _etBaseStation = (EditText) v.findViewById(R.id.fragment_base_station_et);
        _etWiFiName = (EditText) v.findViewById(R.id.fragment_wifi_name);
        _etWiFiPassword = (EditText) v.findViewById(R.id.fragment_wifi_pass);
        wpaSwitch = (CustomSwitch) v.findViewById(R.id.wpa_switch);
        // This fragment listens to the switch so that isUnsecured and the password field follow
        // every toggle.
        wpaSwitch.setOnSwitchChangeListener(this);

    }

    private void setFonts() {
        _tvBaseStation.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _tvWiFiSettings.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
        _etBaseStation.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _etWiFiName.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _etWiFiPassword.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        wpaSwitch.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }


    public void setWPA(boolean iswpa) {
        // Checked means unsecured, so the flag is inverted. The password field is enabled only for
        // a WPA network.
        wpaSwitch.setChecked(!iswpa);
        if (iswpa) {
            _etWiFiPassword.setEnabled(true);
        } else {
            _etWiFiPassword.setEnabled(false);
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.base_station, menu);
    }

    @Override
    public void onSwitchChange(boolean isChecked) {
        // Keeping the flag in sync lets getWifiSSID restore the switch when the view is rebuilt
        // after returning from the programming screen.
        isUnsecured = isChecked;
        if (isChecked) {
            _etWiFiPassword.setEnabled(false);
        } else {
            _etWiFiPassword.setEnabled(true);
        }
    }

    /**
     * Uses the same validate-then-navigate path as the done item, for callers outside the options
     * menu.
     */
    public void clickNext() {
        if(validate()){
            showBaseStationPrograming();
        }
    }
}
