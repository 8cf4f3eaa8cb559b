/*
 * Prompts the user to add a safe place for a dog, with the dog's name and pronoun filled into the
 * text. The dog comes from the host container's saved main-fragment state when that exists,
 * otherwise from the field set in newInstance. The add button replaces the container view with the
 * places screen and keeps this prompt on the back stack. The later link ends the flow through the
 * host's onFinish.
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

public class ExceptionSafePlaceFragment extends Fragment implements View.OnClickListener {
  private TextView titleTextView;
  private TextView subtitleTextView;
  private TextView laterTextView;
  private Button addButton;
  private Dog dog;

  public static ExceptionSafePlaceFragment newInstance(Dog dog) {
    ExceptionSafePlaceFragment fragment = new ExceptionSafePlaceFragment();
    fragment.dog = dog;
    return fragment;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("dog", dog);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_exception_safe_place, container, false);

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

  private void initializeUI(View view) {
    titleTextView = view.findViewById(R.id.title);
    subtitleTextView = view.findViewById(R.id.msg1);
    laterTextView = view.findViewById(R.id.later);
    addButton = view.findViewById(R.id.add);

    // Placeholders are filled once at bind time; gender "M" gives "him" and any other value gives
    // "her". The dog must be non-null here, since get_name and get_gender are called on it
    // directly.
    titleTextView.setText(getString(R.string.exception_safe_place_title).replace("%%dog_name%%", dog.get_name()));
    subtitleTextView.setText(subtitleTextView.getText().toString().replaceAll("%%dog_gender_pronoun%%",
        dog.get_gender().equals("M") ? "him" : "her"));
    setFonts(view);
    addButton.setOnClickListener(this);
    laterTextView.setOnClickListener(this);
  }

  private void setFonts(View view) {
    subtitleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    titleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
    laterTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
    addButton.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.add:
        // Slides the places screen in from the right and back out on return; addToBackStack lets
        // the back button come back to this prompt.
        getActivity().getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right).
                replace(R.id.container, PlacesFragment.newInstance()).addToBackStack("safePlacesFragment").commit();
        break;
      case R.id.later:
        ((CommonFragmentContainer) getActivity()).onFinish();
        break;
    }
  }
}
