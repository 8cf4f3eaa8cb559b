/*
 * A form that invites someone by email and name to the selected dog, with a three-position switch
 * choosing the role they get (friend, owner or vet). The Dog comes from the arguments on first
 * creation and from saved state after recreation. onCreateView binds the views and fills in
 * role-dependent texts. A click on send validates both fields and calls Api.sendInvitation with
 * this fragment as listener. The outcome returns through onTaskCompleted or onTaskError, matched
 * by request code; success shows a toast, tracks the event and leaves the screen.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.TriToggleSwitch;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.List;
import java.util.Locale;

public class AddFriendsFragment extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

    public static final String FRAGMENT_TAG = AddFriendsFragment.class.getName();
    /**
     * Built from the class name plus a suffix, and used both as the argument key and as the
     * saved-state key.
     */
    private static final String ARGS_DOG = FRAGMENT_TAG.concat("ARGS_DOG");
    /**
     * Passed along with the request and compared again in both callbacks to recognise the reply.
     */
    private static final int REQUEST_CODE_SEND_INVITE = 1;
    private Dog _selectedDog;
    private TextView _tvEmail;
    private EditText _etFriendEmail;
    private TextView _tvName;
    private EditText _etFriendName;
    private Button _btnSendInvite;
    private TextView _tvDescription;
    private TriToggleSwitch toggleSwitch;
    private TextView _userInfoTv;

    public static AddFriendsFragment newInstance(Dog selectedDog) {
        AddFriendsFragment fragment = new AddFriendsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_DOG, selectedDog);
        fragment.setArguments(args);
        return fragment;
    }

    public AddFriendsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh creation reads the Dog from the arguments, so it must come from newInstance or
        // getArguments() is null. A recreation reads the copy written in onSaveInstanceState.
        if (savedInstanceState == null)
            _selectedDog = getArguments().getParcelable(ARGS_DOG);
        else
            _selectedDog = savedInstanceState.getParcelable(ARGS_DOG);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_add_friends, container, false);
        initializeControls(v);
        setFonts();
        setData();
        return v;
    }

    private void initializeControls(View v) {

        _tvEmail = (TextView) v.findViewById(R.id.frag_add_friends_tv_email);
        _etFriendEmail = (EditText) v.findViewById(R.id.frag_add_friends_et_email);
        _tvName = (TextView) v.findViewById(R.id.frag_add_friends_tv_name);
        _etFriendName = (EditText) v.findViewById(R.id.frag_add_friends_et_name);
        _btnSendInvite = (Button) v.findViewById(R.id.frag_add_friends_btn_send_invite);
        _tvDescription = (TextView) v.findViewById(R.id.frag_add_friends_tv_description);
        _userInfoTv = (TextView) v.findViewById(R.id.frag_user_info_tv);
        toggleSwitch = (TriToggleSwitch) v.findViewById(R.id.tri_switch);
        // Positions 0, 1 and 2 set the button label and the role explanation, each formatted with
        // the dog's name. Any other position leaves both texts as they were.
        toggleSwitch.setOnSwitchChangeListener(new TriToggleSwitch.OnSwitchChangeListner() {
            @Override
            public void onSwitchChange(int position) {
                switch (position){
                    case 0:
                        _btnSendInvite.setText(R.string.add_friend_add_friend);
                        String userInfo = String.format(getResources().getString(R.string.friend_info_text), _selectedDog.get_name());
                        _userInfoTv.setText(userInfo);
                        break;
                    case 1:
                        _btnSendInvite.setText(R.string.add_friend_add_owner);
                        userInfo = String.format(getResources().getString(R.string.owner_info_text), _selectedDog.get_name());
                        _userInfoTv.setText(userInfo);
                        break;
                    case 2:
                        _btnSendInvite.setText(R.string.add_friend_add_vet);
                        userInfo = String.format(getResources().getString(R.string.vet_info_text), _selectedDog.get_name());
                        _userInfoTv.setText(userInfo);
                        break;
                }
            }
        });
        // Starts with the friend texts, the same as case 0, because the listener is not invoked
        // here.
        _btnSendInvite.setText(R.string.add_friend_add_friend);
        String userInfo = String.format(getResources().getString(R.string.friend_info_text), _selectedDog.get_name());
        _userInfoTv.setText(userInfo);
    }

    private void setFonts() {
        _tvEmail.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _tvName.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _tvDescription.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        // The send button's click listener is registered here rather than in initializeControls,
        // so removing setFonts would leave the button dead.
        _btnSendInvite.setOnClickListener(this);
    }

    private void setData() {
        // The resource string is formatted with Locale.US, then parsed as HTML so markup in it
        // renders styled.
        _tvDescription.setText(Html.fromHtml(String.format(Locale.US, getString(R.string.add_friend_description), _selectedDog.get_name())));
    }

    private void sendInvite() {
        // Maps the switch position to the role string the API expects, for example position 1 to
        // "OWNER". Any position outside 0 to 2 keeps the default "FRIEND".
        String profile = "FRIEND";
        switch (toggleSwitch.getSelectedPosition()){
            case 0:
                profile = "FRIEND";
                break;
            case 1:
                profile = "OWNER";
                break;
            case 2:
                profile = "VET";
                break;
        }

        // The dog id is converted with String.valueOf. The email and name are sent as typed;
        // onClick only trims them to check for blanks.
        Api.get(getActivity()).sendInvitation(AppSharedPreferences.getAccessToken(getActivity()),
                String.valueOf(_selectedDog.get_id()), _etFriendEmail.getText().toString(), _etFriendName.getText().toString(), profile, this, REQUEST_CODE_SEND_INVITE);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes items contributed by the activity or other fragments, so this screen
        // shows no menu items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation behaves like the back button. Only that item reports itself as
                // handled.
                getActivity().onBackPressed();
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore branch in onCreate, so the Dog survives rotation and process
        // recreation.
        outState.putParcelable(ARGS_DOG, _selectedDog);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frag_add_friends_btn_send_invite:
                // Both fields must be non-blank after trimming; an email of "   " counts as empty
                // and only the toast appears.
                if (!_etFriendEmail.getText().toString().trim().equals("") && !_etFriendName.getText().toString().trim().equals("")) {
                    sendInvite();
                }
                else {
                    Toast.makeText(getActivity(), "Please provide the email id and name of the caretaker", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        // The reply can arrive after the user has left. Without this guard, getString and Toast
        // would run against a null activity.
        if (getActivity() == null || isDetached())
            return;

        switch (requestCode) {
            case REQUEST_CODE_SEND_INVITE:
                // The toast quotes whatever the email field holds at reply time, not a copy taken
                // when the request was sent.
                Toast.makeText(getActivity(), String.format(getString(R.string.notification_add_friend_ok), _etFriendEmail.getText().toString()), Toast.LENGTH_SHORT)
                        .show();

                Utils.trackScreen(getActivity().getApplication(), "Invited User");
                // Only success closes the screen. The error path stays, so the user can correct
                // the input and retry.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        if (getActivity() == null || isDetached())
            return;

        switch (requestCode) {
            case REQUEST_CODE_SEND_INVITE:
                Toast.makeText(getActivity(), R.string.notification_add_friend_error, Toast.LENGTH_SHORT)
                        .show();
                break;
        }
    }
}
