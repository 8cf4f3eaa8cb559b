/*
 * Shows a prompt with a close icon, an add-contacts button and a "not now" text, and forwards each
 * tap to the hosting InviteContactsActivity. The add button opens the contacts list, and both the
 * close icon and "not now" go to the home screen.
 */
package tordevik.com.android.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.activities.InviteContactsActivity;

public class AddContactsFragment extends Fragment implements View.OnClickListener{

    public static final String FRAGMENT_TAG = AddContactsFragment.class.getName();
    private static final String ARGS_DOG_ID = "dog_id";
    private String dog_id;
    private ImageView close_iv;
    private Button add_contacts_btn;
    private TextView not_now_tv;

    /**
     * The dog id travels in the arguments bundle rather than a field, so the framework hands it
     * back when it recreates the fragment.
     */
    public static AddContactsFragment newInstance(String dog_id) {
        AddContactsFragment fragment = new AddContactsFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_DOG_ID, dog_id);
        fragment.setArguments(args);
        return fragment;
    }

    public AddContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Arguments are null only when the fragment is built with the empty constructor instead of
        // newInstance; dog_id then stays null.
        if (getArguments() != null) {
            dog_id = getArguments().getString(ARGS_DOG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_contacts_frag, container, false);
        // Binds the views and attaches the click listener; the handlers below rely on these fields
        // being set here.
        initializeControls(v);
        setFonts();
        return v;
    }

    private void initializeControls(View v){
        close_iv = (ImageView) v.findViewById(R.id.close_iv);
        add_contacts_btn = (Button) v.findViewById(R.id.add_contacts_btn);
        not_now_tv = (TextView) v.findViewById(R.id.not_now_tv);

        close_iv.setOnClickListener(this);
        add_contacts_btn.setOnClickListener(this);
        not_now_tv.setOnClickListener(this);
    }

    private void setFonts(){

    }
    @Override
    public void onClick(View v) {
        // Each branch casts the host to InviteContactsActivity, so any other host throws a
        // ClassCastException on click. Close and "not now" share the same exit.
        switch (v.getId()){
            case R.id.close_iv:
                ((InviteContactsActivity) getActivity()).goToHomePack();
                break;
            case R.id.add_contacts_btn:
                ((InviteContactsActivity) getActivity()).showContactsListFragment();
                break;
            case R.id.not_now_tv:
                ((InviteContactsActivity) getActivity()).goToHomePack();
                break;
        }
    }
}
