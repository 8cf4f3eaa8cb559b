/*
 * Tells the user a dog has no subscription and offers to add one. The dog comes from the host
 * container's saved main-fragment state when that exists, otherwise from the field set in
 * newInstance, and its name fills the title. The add button replaces the container view with the
 * subscription status screen and keeps this prompt on the back stack. The later link ends the flow
 * through the host's onFinish.
 */
package tordevik.com.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tordevik.com.android.R;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

public class ExceptionSubscriptionMissing extends Fragment implements View.OnClickListener {
  private TextView titleTextView;
  private TextView laterTextView;
  private Button addButton;
  private Dog dog;

  public static ExceptionSubscriptionMissing newInstance(Dog dog) {
    ExceptionSubscriptionMissing fragment = new ExceptionSubscriptionMissing();
    fragment.dog = dog;
    return fragment;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_exception_subscription_missing, container, false);
    // The host must implement CommonFragmentContainer; its saved state, when present, takes
    // priority over the dog passed to newInstance.
    Bundle mainFragmentState = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();
    ((CommonFragmentContainer) getActivity()).hideToolBar();
    if (mainFragmentState != null) {
      dog = mainFragmentState.getParcelable("dog");
    } else if (savedInstanceState != null) {
      dog = savedInstanceState.getParcelable("dog");
    } else {
      getArguments();
    }
    initializeUI(view);
    return view;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("dog", dog);
  }

  private void initializeUI(View view) {
    titleTextView = view.findViewById(R.id.title);
    laterTextView = view.findViewById(R.id.later);
    addButton = view.findViewById(R.id.add);

    // The name placeholder is filled once at bind time; the dog must be non-null here, since
    // get_name is called on it directly.
    titleTextView.setText(getString(R.string.exception_subscription_title).replace("%%dog_name%%", dog.get_name()));
    setFonts(view);
    addButton.setOnClickListener(this);
    laterTextView.setOnClickListener(this);
  }

  private void setFonts(View view) {
    ((TextView) view.findViewById(R.id.msg1)).setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    ((TextView) view.findViewById(R.id.msg2)).setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    titleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
    laterTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
    addButton.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.add:
        // Slides the subscription status screen in from the right; addToBackStack lets the back
        // button return to this prompt.
        getActivity().getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right).
                replace(R.id.container, SubscriptionStatusFragment.newInstance()).addToBackStack("subscriptionStatus").commit();
        break;
      case R.id.later:
        ((CommonFragmentContainer) getActivity()).onFinish();
        break;
    }
  }
}
