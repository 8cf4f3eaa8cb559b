package tordevik.com.android.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.interfaces.OnServiceNameChangeListener;
import tordevik.com.android.utils.CacheFileUtils;

/**
 * The human activity tracker page: which tracker is linked to the user (the dashboard's
 * user_external_service, as cached) above the page of the tracker the user can link, Fitbit
 * (FitBitFragment, a child). When the child links or unlinks Fitbit it calls refreshServiceName.
 */
public class HumanTrackerFragment extends Fragment {

    private TextView _tvServiceName;

    public static HumanTrackerFragment newInstance() {
        HumanTrackerFragment fragment = new HumanTrackerFragment();
        return fragment;
    }

    public HumanTrackerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_human_tracker, container, false);
        _tvServiceName = (TextView) v.findViewById(R.id.human_tracker_service_tv);
        _tvServiceName.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        showServiceName(CacheFileUtils.getExternalServiceName());

        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.human_tracker_container, FitBitFragment.newInstance())
                    .commit();
        }
        return v;
    }

    /**
     * Shows the service now linked (null when none) and hands it to the tracker page.
     */
    public void refreshServiceName(String serviceName) {
        showServiceName(serviceName);
        Fragment tracker = getChildFragmentManager().findFragmentById(R.id.human_tracker_container);
        if (tracker instanceof OnServiceNameChangeListener) {
            ((OnServiceNameChangeListener) tracker).onServiceNameChanged(serviceName);
        }
    }

    private void showServiceName(String serviceName) {
        if (serviceName == null || serviceName.equals("null")) {
            _tvServiceName.setText(R.string.human_tracker_none);
            return;
        }
        String name = serviceName;
        if (serviceName.startsWith("fitbit")) {
            name = getString(R.string.human_tracker_fitbit);
        } else if (serviceName.startsWith("google_fit")) {
            name = getString(R.string.human_tracker_google_fit);
        }
        _tvServiceName.setText(getString(R.string.human_tracker_linked, name));
    }
}
