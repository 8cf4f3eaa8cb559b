/*
 * Holds the wizard's WizardDog from its arguments and shows the paired message. Its options menu
 * drives the flow: home goes back, and next passes the same WizardDog, together with this step's
 * tag, to the host activity. onAttach requires that activity to implement
 * OnWizardNextClickListener.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.interfaces.OnWizardNextClickListener;
import tordevik.com.android.models.WizardDog;

/**
 * Wizard step shown once the found TordeVik is known to be free: tells the user it is paired;
 * Next hands the step back to the host.
 */
public class WizardFBPairingDoneFragment extends Fragment {
    public static final String FRAGMENT_TAG = WizardFBPairingDoneFragment.class.getName();
    /**
     * Prefixed with the class name so the key is unique to this step.
     */
    private static final String ARGS_WIZARD_DOG = FRAGMENT_TAG.concat("ARGS_WIZARD_DOG");

    private WizardDog _wizardDog;
    private OnWizardNextClickListener _mCallback;

    public static WizardFBPairingDoneFragment newInstance(WizardDog wizardDog) {
        WizardFBPairingDoneFragment fragment = new WizardFBPairingDoneFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_WIZARD_DOG, wizardDog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the home and next items to reach onOptionsItemSelected.
        setHasOptionsMenu(true);
        // Without arguments _wizardDog stays null and is forwarded as null on next.
        if (getArguments() != null) {
            _wizardDog = getArguments().getParcelable(ARGS_WIZARD_DOG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_wizard_fbpairing_done, container, false);
        ((TextView) v.findViewById(R.id.wizard_fb_pairing_done_text)).setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, when the fragment is attached, with a
            // message naming the host, rather than later when next is tapped.
            _mCallback = (OnWizardNextClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWizardNextClickListener");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.action_next:
                // The tag tells the host which step finished, so it can choose the following one.
                _mCallback.moveToNextWizardStep(_wizardDog, FRAGMENT_TAG);
                return true;
            default:
                // Other items go on to the activity.
                return false;
        }
    }
}
