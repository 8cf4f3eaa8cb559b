/*
 * Shows the last setup-wizard page, where each of three size buttons plays a video and a Next
 * action-bar item finishes the wizard. Next starts visible only when a debug flag is set or the
 * user already owns one of three cached device types. Otherwise it appears once a video activity
 * returns RESULT_OK. Each button launches VideoViewActivity with a size code and a flag saying
 * whether the video may be exited. The host activity must implement
 * WizardDoneFragment.OnDoneButtonClickListener, which onAttach checks.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tordevik.com.android.R;
import tordevik.com.android.activities.VideoViewActivity;
import tordevik.com.android.common.Constants;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.utils.CacheFileUtils;

public class WizardDoneV2Fragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "WizardDoneV2Fragment",
			FRAGMENT_TAG = "tordevik.com.android.fragments.WizardDoneV2Fragment";

	private Button _button, _small_collar_btn, _large_collar_btn, _medium_collar_btn;
	private TextView _text1, _text2, _text3;

	/**
	 * Set from the host in onAttach; finishWizard is called on it when Next is chosen.
	 */
	private WizardDoneFragment.OnDoneButtonClickListener _mCallback;

	/**
	 * Kept from onCreateOptionsMenu so onActivityResult can reveal item 0 later.
	 */
	private Menu menu;
	/**
	 * Controls both whether item 0 (Next) is shown and whether the video may be exited.
	 */
	private boolean showNext = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu would not be called and the Next item could not be
		// shown or hidden.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wizard_done_v2_frag, container, false);

		initializeControls(view);
		setFonts();

		// The debug flag bypasses the ownership check entirely.
		if(Constants.debugWizardSkipVideo) {
			showNext = Constants.debugWizardSkipVideo;

			Log.i(TAG, "Showing skip button on wizard video page by development settings.");
		}
		else {
			// True if any of the three ownership checks passes; they short-circuit in order.
			showNext = CacheFileUtils.isOwnerOf(getContext(), "fitbarkv2")
					|| CacheFileUtils.isOwnerOf(getContext(), "fitbarkv3")
					|| CacheFileUtils.isOwnerOf(getContext(), "fitbarkv4");

			Log.i(TAG, "User " + (showNext ? "has one or more" : "does not have any")
					+ " GPS/V2 devices in his dashboard.");
		}

		return view;
	}

	private void initializeControls(View v) {
		_text1 = v.findViewById(R.id.wizard_done_txt1);
		_text2 = v.findViewById(R.id.wizard_done_txt2);
		_text3 = v.findViewById(R.id.wizard_done_txt3);

		_small_collar_btn = v.findViewById(R.id.small_collar_btn);
		_medium_collar_btn = v.findViewById(R.id.medium_collar_btn);
		_large_collar_btn = v.findViewById(R.id.large_collar_btn);

		_small_collar_btn.setOnClickListener(this);
		_medium_collar_btn.setOnClickListener(this);
		_large_collar_btn.setOnClickListener(this);
	}

	private void setFonts() {
		// All three texts use typeface index 0.
		_text1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
		_text2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
		_text3.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time with a clear message if the host lacks the listener, instead of
			// failing later on a click.
			_mCallback = (WizardDoneFragment.OnDoneButtonClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDoneButtonClickListener");
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

			case R.id.large_collar_btn:
				intent = new Intent(getContext(), VideoViewActivity.class);
				// Size codes are small 1, medium 2 and large 3; all three use request code 1, and
				// onActivityResult does not check it.
				intent.putExtra("collar_type", 3);
				intent.putExtra("can_exit", showNext);
				startActivityForResult(intent, 1);
				break;
			case R.id.medium_collar_btn:
				intent = new Intent(getContext(), VideoViewActivity.class);
				intent.putExtra("collar_type", 2);
				intent.putExtra("can_exit", showNext);
				startActivityForResult(intent, 1);
				break;
			case R.id.small_collar_btn:
				intent = new Intent(getContext(), VideoViewActivity.class);
				intent.putExtra("collar_type", 1);
				intent.putExtra("can_exit", showNext);
				startActivityForResult(intent, 1);
				break;
			case R.id.wizard_done_button:
				_mCallback.finishWizard();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any OK result unlocks Next for the rest of this fragment's life; other results leave it
		// unchanged.
		if (resultCode == Activity.RESULT_OK){
			showNext = true;
			// If the menu is not created yet, onCreateOptionsMenu shows item 0 from showNext.
			if (menu != null)
				menu.getItem(0).setVisible(true);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		this.menu = menu;

		// Item 0 is treated as the Next item; its visibility mirrors showNext at the moment the
		// menu is created.
		if(showNext)
			menu.getItem(0).setVisible(true);
		else{
			menu.getItem(0).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case R.id.action_next:
				_mCallback.finishWizard();
				return true;
			// The up arrow behaves like the system Back key.
			case android.R.id.home:
				getActivity().onBackPressed();
				return true;
			// Returning false lets other handlers process the item.
			default:
				return false;
		}
	}
}
