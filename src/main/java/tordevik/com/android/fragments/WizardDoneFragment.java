/*
 * Shows the wizard's final screen: three texts and a button styled with the app font, where the
 * button calls finishWizard on the host activity. The host is bound in onAttach and must implement
 * OnDoneButtonClickListener. The options menu hides its first item, and Home is passed to the
 * activity's back handling.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import tordevik.com.android.R;
import tordevik.com.android.fonts.AppFonts;

/**
 * A simple {@link Fragment} subclass.
 */
public class WizardDoneFragment extends Fragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = WizardDoneFragment.class.getName();
    private TextView _text1, _text2, _text3;
    private Button _button;
    /**
     * Bound in onAttach; the done button's click is its only use.
     */
    private OnDoneButtonClickListener _mCallback;
    private ImageView play;
    private VideoView mVideoView;

    public WizardDoneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_done_frag, container, false);
        initializeControls(v);
        setFonts();
        return v;
    }

    private void initializeControls(View v) {
        _text1 = (TextView) v.findViewById(R.id.wizard_done_txt1);
        _text2 = (TextView) v.findViewById(R.id.wizard_done_txt2);
        _text3 = (TextView) v.findViewById(R.id.wizard_done_txt3);
        _button = (Button) v.findViewById(R.id.wizard_done_button);
        _button.setOnClickListener(this);
    }

    private void setFonts() {
        _text1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _text2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _text3.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _button.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that lacks the interface fails when the fragment attaches rather than on the
        // first button press.
        try {
            _mCallback = (OnDoneButtonClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDoneButtonClickListener");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.play:
                play.setVisibility(View.GONE);
                mVideoView.start();
                break;

            case R.id.wizard_done_button:
                _mCallback.finishWizard();
                break;

        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Hides the first item of the menu built for the host; a menu with no items makes
        // getItem(0) throw IndexOutOfBoundsException.
        menu.getItem(0).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only Home is handled, by deferring to the activity's back handling and returning true;
        // any other item returns false.
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;

        }

        return handled;
    }

    /**
     * Implemented by the host activity to end the wizard when the done button is pressed.
     */
    public interface OnDoneButtonClickListener {
        void finishWizard();
    }
}
