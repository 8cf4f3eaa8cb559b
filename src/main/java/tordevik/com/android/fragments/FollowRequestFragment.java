/*
 * Loads the user's invitations from the server and shows either the pending or the accepted ones
 * in a single ListView, switched by two tab labels. The reply to the load request (code 49) fills
 * the pending and accepted lists and a set of follow-requested dog slugs. Accepting or dismissing
 * a pending row sends a request (code 55 or 56) and keeps its id in a field. On reply, that row is
 * moved to the front of the accepted list or dropped, and the adapter is refreshed. The shared
 * ProgressDialog also acts as a gate: a new accept or dismiss starts only while it is not showing,
 * so only one runs at a time.
 */
package tordevik.com.android.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.adapters.PendingInvitationAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.MenuView;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.utils.CacheFileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowRequestFragment extends Fragment implements View.OnClickListener,
        AsyncTaskCompleteListener<ServiceResponse>, PendingInvitationAdapter.OnAcceptInvitationListener {
    private ToolBarView toolBar;
    private MenuView menuView;
    private ProgressDialog mProgressDialog;
    private ListView mPendingListView;
    private TextView mPendingLabel;
    private TextView mAcceptedLabel;
    /**
     * Id of the accept request in flight, matched against each pending entry's "secure_id" when
     * reply 55 arrives; empty means none is recorded.
     */
    private String secureID = "";
    /**
     * Id of the dismiss request in flight, compared with each pending entry's integer "id" turned
     * into text when reply 56 arrives.
     */
    private String invitationID = "";
    private String mAccessToken;
    private ArrayList<JSONObject> pendingList = new ArrayList<>();
    private ArrayList<JSONObject> acceptedList = new ArrayList<>();
    /**
     * Holds the "dog_slug" of each follow_requested entry; the set drops duplicate slugs.
     */
    private HashSet<String> followRequestedList = new HashSet<>();
    /**
     * Filled from CacheFileUtils only once the load reply (code 49) arrives, on success and on
     * failure alike.
     */
    private HashSet<String> ownedDogList;
    public FollowRequestFragment(){}

    public static FollowRequestFragment newInstance(){
        FollowRequestFragment fragment = new FollowRequestFragment();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The token is read before the load request is sent, because that request needs it.
        mAccessToken = AppSharedPreferences.getAccessToken(getActivity());
        View v = inflater.inflate(R.layout.activity_request_invite, container, false);
        initializeViews(v);
        // The dialog is shown before the request and is dismissed in onTaskCompleted or
        // onTaskError for code 49.
        mProgressDialog.show();
        Api.get(getContext()).getAllInvitations(mAccessToken, this, 49);
        ((HomePackActivity) getActivity()).setTitleText(getString(R.string.pack_requests_title));
        return v;
    }
    private void initializeViews(View v){
        toolBar = (ToolBarView) v.findViewById(R.id.invite_toolbar);
        menuView = (MenuView) v.findViewById(R.id.menu_view);
        mPendingListView = (ListView) v.findViewById(R.id.pending_list);
        mPendingLabel = (TextView) v.findViewById(R.id.pending_tv);
        mAcceptedLabel = (TextView) v.findViewById(R.id.accepted_tv);
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setTitle("Loading");
        mProgressDialog.setMessage("Please wait...");
        // The toolbar is hidden but still gets this click listener.
        toolBar.setVisibility(View.GONE);
        mPendingLabel.setOnClickListener(this);
        mAcceptedLabel.setOnClickListener(this);
        toolBar.setOnClickListener(this);
    }
    @Override
    public void onTaskCompleted(int requestCode, List<ServiceResponse> result)
    {
        // handle response
        switch (requestCode){
            case 49:
                if(mProgressDialog != null){
                    if(mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }
                }
                // Only the first response in the list is read, and its extras are cast to a
                // JSONObject.
                JSONObject object = (JSONObject)result.get(0).get_extras();
                try {
                    JSONObject invitations = object.getJSONObject("invitations");
                    JSONArray pendingArray, acceptedArray, followRequestedArray;
                    // A section is cleared and refilled only when its key is in the reply. A
                    // missing key leaves that list's earlier contents in place.
                    if(invitations.has("pending")){
                        pendingArray = invitations.getJSONArray("pending");
                        pendingList.clear();
                        for(int i = 0; i < pendingArray.length(); i ++){
                            pendingList.add((JSONObject)pendingArray.get(i));
                        }
                    }
                    if(invitations.has("accepted")){
                        acceptedArray = invitations.getJSONArray("accepted");
                        acceptedList.clear();
                        for(int i = 0; i < acceptedArray.length(); i ++){
                            acceptedList.add((JSONObject)acceptedArray.get(i));
                        }
                    }
                    if(invitations.has("follow_requested")) {
                        followRequestedArray = invitations.getJSONArray("follow_requested");
                        followRequestedList.clear();
                        for (int i = 0; i < followRequestedArray.length(); i++) {
                            followRequestedList.add(followRequestedArray.getJSONObject(i).getString("dog_slug"));
                        }
                    }
                    ownedDogList = CacheFileUtils.getUserDogsList();
                    // After a successful load the pending tab is selected; the last flag, true,
                    // tells the adapter it is showing pending rows.
                    PendingInvitationAdapter adapter = new PendingInvitationAdapter(getContext(), pendingList, followRequestedList, ownedDogList, this, true);
                    mPendingListView.setAdapter(adapter);
                    mPendingLabel.setTextColor(Color.parseColor("#30cdd7"));
                    mAcceptedLabel.setTextColor(Color.GRAY);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The owned-dog set is still loaded on failure so that later tab switches can
                    // pass it to the adapter.
                    ownedDogList = CacheFileUtils.getUserDogsList();
                    Toast.makeText(getContext(), "Unable to get pack request information. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 55:

                // An empty secureID with the dialog showing only closes the dialog. Any other case
                // moves the matching entry and redraws the list.
                if(secureID.equals("") && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                } else {
                    moveInvitation(secureID);
                    ((BaseAdapter)mPendingListView.getAdapter()).notifyDataSetChanged();
                    mProgressDialog.dismiss();
                }
                ((FBApplication)getActivity().getApplication()).needRefresh = true;
                break;

            case 56:
                // Same gate as the accept branch, keyed on invitationID.
                if(invitationID.equals("") && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }else {
                    removeInvitation(invitationID);
                    ((BaseAdapter)mPendingListView.getAdapter()).notifyDataSetChanged();
                    mProgressDialog.dismiss();
                }
                break;
        }
    }
    /**
     * Scans pendingList for the first entry whose "secure_id" equals the given id. It moves that
     * entry to index 0 of acceptedList and stops. If nothing matches, both lists stay unchanged.
     * An entry with no "secure_id" is logged and skipped.
     */
    private void moveInvitation(String secureID){
        for(int i = 0 ; i < pendingList.size(); i ++){
            JSONObject request = pendingList.get(i);
            try {
                String currSecure = request.getString("secure_id");
                if(currSecure.equals(secureID)){
                     acceptedList.add(0, request);
                     // Removing at i is safe only because the method returns right after, so the
                     // loop never uses the shifted indices.
                     pendingList.remove(i);
                     return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Matches on the numeric "id" turned into text. An entry with id 42 gives "42", which equals
     * an invitationID of "42". The first match is removed.
     */
    private void removeInvitation(String invitationID){
        for(int i = 0 ; i < pendingList.size(); i ++){
            JSONObject request = pendingList.get(i);
            try {
                String currSecure = request.getInt("id") + "";
                if(currSecure.equals(invitationID)){
                    pendingList.remove(i);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onTaskError(int requestCode, ServiceResponse error){
        // handle errors
        switch (requestCode){
            case 49:
                // The toast appears only if the dialog was still showing, so an error that arrives
                // after it has closed produces no message.
                if(mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                    Toast.makeText(getContext(), "Unable to get pack request information. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                break;

            case 55:
            case 56:
                if(mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                    // Only secureID is reset here, including for a failed dismiss (code 56).
                    secureID = "";
                    Toast.makeText(getContext(), "Unable to process you request. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.menu_iv:
                menuView.setVisibility(View.VISIBLE);
                break;
            case R.id.pending_tv:
                // Switching tabs builds a new adapter over the chosen list each time. The last
                // flag is true for pending rows and false for accepted ones.
                PendingInvitationAdapter adapter = new PendingInvitationAdapter(getContext(), pendingList, followRequestedList, ownedDogList, this, true);
                mPendingListView.setAdapter(adapter);
                mPendingLabel.setTextColor(Color.parseColor("#30cdd7"));
                mAcceptedLabel.setTextColor(Color.GRAY);
                break;
            case R.id.accepted_tv:
                adapter = new PendingInvitationAdapter(getContext(), acceptedList, followRequestedList, ownedDogList, this, false);
                mPendingListView.setAdapter(adapter);
                mAcceptedLabel.setTextColor(Color.parseColor("#30cdd7"));
                mPendingLabel.setTextColor(Color.GRAY);
                break;
        }
    }
    @Override
    public void onInvitationAccepted(String secureId){
        String access_token = AppSharedPreferences.getAccessToken(getContext());
        // Taps made while the dialog is showing, whether for the load or for another action, are
        // ignored. This keeps the stored id tied to the one request in flight.
        if(!mProgressDialog.isShowing()){
            mProgressDialog.show();
            this.secureID = secureId;
            Api.get(getContext()).acceptInvitation(access_token, secureId, this, 55);
        }
    }

    @Override
    public void onInvitationDismissed(String invitationID){
        String access_token = AppSharedPreferences.getAccessToken(getContext());
        // The same single-request gate as for accepting, but the id is stored in invitationID for
        // the reply-56 handler.
        if(!mProgressDialog.isShowing()){
            mProgressDialog.show();
            this.invitationID = invitationID;
            Api.get(getContext()).dismissInvitation(access_token, invitationID, this, 56);
        }
    }
}
