/*
 * Shows the signed-in user's pack invitations in one list that switches between pending requests
 * and accepted history, and lets the user accept or dismiss pending ones. Loading is chained:
 * onCreate asks for the dog slugs already follow-requested, that reply triggers the pending
 * request, and only that reply builds the first adapter, so the slug set is filled before rows are
 * drawn. Accepted history is fetched on the first tap of its tab and then served from memory.
 * Accept and dismiss calls remember the affected invitation in a field, and the reply handler uses
 * that field to edit the in-memory pending list instead of reloading. One progress dialog spans
 * each call and also blocks a second accept or dismiss while one is running.
 */
package tordevik.com.android.activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.PendingInvitationAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.MenuView;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description: This class show Invitation Requests
 */


public class RequestInvitesActivity extends TordeVikActivity implements View.OnClickListener,AsyncTaskCompleteListener,
        PendingInvitationAdapter.OnAcceptInvitationListener {

    /**
     * Request codes passed to Api and echoed back to onTaskCompleted and onTaskError to tell
     * replies apart; the literal codes 49, 55 and 56 used below share the same space, so new codes
     * must not collide with any of them.
     */
    private final static int REQUEST_ALL=1;
    private final static int REQUEST_PENDING =2;
    private final static int REQUEST_ACCEPTED=3;
    private final static int REQUEST_FOLLOW_REQUESTED=4;

    private ListView mPendingListView;
    private String mAccessToken;
    private TextView mAcceptedLabel;
    private TextView mPendingLabel;
    private ToolBarView toolBar;
    private MenuView menuView;
    private String secureID="";
    private String invitationID="";

    private ProgressDialog mProgressDialog;

    /**
     * Rows for each tab, kept across tab switches; an empty acceptedList is what makes the
     * accepted tab fetch history from the server.
     */
    private ArrayList<JSONObject> pendingList=new ArrayList<>();
    private ArrayList<JSONObject> acceptedList=new ArrayList<>();;
    /**
     * Dog slugs from the follow_requested array; a set, so a slug sent twice is held once.
     */
    private HashSet<String> followRequestedList=new HashSet<>();
    /**
     * Read from the cache when a list reply arrives; stays null until then.
     */
    private HashSet<String> ownedDogList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccessToken = AppSharedPreferences.getAccessToken(this);

        setContentView(R.layout.activity_request_invite);

        initializeViews();

        mProgressDialog.show();

        // Only this request is sent here; its reply starts the pending request, and the progress
        // dialog stays up across both.
        Api.get(this).getInvitationsFollowRequests(mAccessToken,this,REQUEST_FOLLOW_REQUESTED);

        String name = getIntent().getStringExtra("userName");
        int user_id = getIntent().getIntExtra("user_id", -1);
        menuView.showProfilePic(user_id, name);

        Utils.trackScreen(getApplication(),"Follow requests");
    }

    private void initializeViews() {
        toolBar = (ToolBarView) findViewById(R.id.invite_toolbar);
        menuView = (MenuView) findViewById(R.id.menu_view);
        mPendingListView=(ListView) findViewById(R.id.pending_list);
        mPendingLabel=(TextView) findViewById(R.id.pending_tv);
        mAcceptedLabel=(TextView) findViewById(R.id.accepted_tv);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("Loading");
        mProgressDialog.setMessage("Please wait...");
        menuView.setActivity(this);
        menuView.showDiscovery(true);
        toolBar.setTitle(getResources().getString(R.string.pack_requests));
        mPendingLabel.setOnClickListener(this);
        mAcceptedLabel.setOnClickListener(this);
        toolBar.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // When the side menu is open, back closes it instead of leaving the screen.
        if(menuView.getScrollVisibility()==View.VISIBLE){
            closeMenu();
        }else {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            // Handles a reply holding all three arrays at once; each array replaces its list only
            // when present, so a missing key leaves the earlier contents in place.
            case 49:

                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }

                JSONObject _result = (JSONObject) ((ServiceResponse)result.get(0)).get_extras();
                try {
                    JSONObject _response = _result.getJSONObject("invitations");
                    if(_response.has("pending")) {
                        JSONArray pending = _response.getJSONArray("pending");
                        pendingList.clear();
                        for (int i = 0; i < pending.length(); i++) {
                            pendingList.add((JSONObject) pending.get(i));
                        }
                    }

                    if(_response.has("accepted")){
                        JSONArray accepted = _response.getJSONArray("accepted");
                        acceptedList.clear();
                        for (int i=0;i<accepted.length();i++) {
                            acceptedList.add((JSONObject) accepted.get(i));
                        }
                    }

                    if(_response.has("follow_requested")){
                        JSONArray follow_requested = _response.getJSONArray("follow_requested");
                        followRequestedList.clear();
                        for (int i=0;i<follow_requested.length();i++) {
                            // An entry without dog_slug throws, ending the loop with only the
                            // earlier slugs kept.
                            followRequestedList.add(follow_requested.getJSONObject(i).getString("dog_slug"));
                        }
                    }

                    // Any JSON error before this point skips the adapter update entirely, leaving
                    // the list as it was.
                    ownedDogList= CacheFileUtils.getUserDogsList();
                    PendingInvitationAdapter adapter = new PendingInvitationAdapter(this, pendingList,followRequestedList,ownedDogList,this,true);
                    mPendingListView.setAdapter(adapter);
                    // The active tab label is tinted and the other greyed; showHistoryList does
                    // the reverse.
                    mPendingLabel.setTextColor(Color.parseColor("#30cdd7"));
                    mAcceptedLabel.setTextColor(Color.GRAY);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case REQUEST_PENDING:
                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }

                JSONObject res = (JSONObject) ((ServiceResponse)result.get(0)).get_extras();
                try {
                    JSONObject invitations = res.getJSONObject("invitations");
                    if(invitations.has("pending")) {
                        JSONArray pending = invitations.getJSONArray("pending");
                        pendingList.clear();
                        for (int i = 0; i < pending.length(); i++) {
                            pendingList.add((JSONObject) pending.get(i));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unlike case 49, the adapter is rebuilt even after a parse error, showing
                // whatever pendingList held before.
                ownedDogList= CacheFileUtils.getUserDogsList();
                PendingInvitationAdapter pendingAdapter = new PendingInvitationAdapter(this, pendingList,followRequestedList,ownedDogList,this,true);
                mPendingListView.setAdapter(pendingAdapter);
                mPendingLabel.setTextColor(Color.parseColor("#30cdd7"));
                mAcceptedLabel.setTextColor(Color.GRAY);
                break;
            case REQUEST_ACCEPTED:
                if(mProgressDialog!=null && mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                }

                JSONObject result1 = (JSONObject) ((ServiceResponse)result.get(0)).get_extras();
                try {
                    JSONObject invitations = result1.getJSONObject("invitations");
                    if(invitations.has("accepted")) {
                        JSONArray accepted = invitations.getJSONArray("accepted");
                        acceptedList.clear();
                        for (int i=0;i<accepted.length();i++) {
                            acceptedList.add((JSONObject) accepted.get(i));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The history tab is shown even when the reply had no accepted array; the list
                // then stays empty and the next tap on the tab fetches again.
                showHistoryList();
                break;

            // The dialog is not dismissed here; the pending request below keeps it open until its
            // own reply.
            case REQUEST_FOLLOW_REQUESTED:
                JSONObject result2 = (JSONObject) ((ServiceResponse)result.get(0)).get_extras();
                try {
                    JSONObject invitations = result2.getJSONObject("invitations");
                    if(invitations.has("follow_requested")){
                        JSONArray follow_requested = invitations.getJSONArray("follow_requested");
                        followRequestedList.clear();
                        for (int i=0;i<follow_requested.length();i++) {
                            followRequestedList.add(follow_requested.getJSONObject(i).getString("dog_slug"));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                 // Sent even when parsing failed, so the pending list still loads with whatever
                 // slugs were gathered.
                 Api.get(this).getPendingInvitations(mAccessToken, this, REQUEST_PENDING);

                break;

            // Reply to acceptInvitation. An empty secureID with the dialog showing only closes the
            // dialog; otherwise the stored invitation moves from pending to accepted and the list
            // view's adapter is told its data changed.
            case 55:
                if(secureID.equals("")&& mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                } else {
                    moveInvitation(secureID);
                    ((BaseAdapter)mPendingListView.getAdapter()).notifyDataSetChanged();
                    mProgressDialog.dismiss();
                }
                ((FBApplication)getApplication()).needRefresh=true;
                break;
            // Reply to dismissInvitation; same pattern as case 55, but keyed on the numeric id,
            // and the row is dropped rather than moved.
            case 56:
                if(invitationID.equals("")&& mProgressDialog.isShowing()){
                    mProgressDialog.dismiss();
                } else {
                    removeInvitation(invitationID);
                    ((BaseAdapter)mPendingListView.getAdapter()).notifyDataSetChanged();
                    mProgressDialog.dismiss();
                }
                break;

        }
    }

    /**
     * Finds the pending row whose secure_id matches: pending [A "x", B "y"] with accepted [C] and
     * secureID "y" gives pending [A] and accepted [B, C]. The loop stops at the first match, and a
     * row without secure_id is skipped after its exception is printed.
     */
    private void moveInvitation(String secureID) {
        for (int i=0;i<pendingList.size();i++){
            JSONObject request = pendingList.get(i);
            try {
                String currSecure = request.getString("secure_id");
                if(currSecure.equals(secureID)){
                    // Prepended only when history is already loaded; an empty acceptedList stays
                    // empty so the accepted tab still fetches the full history rather than showing
                    // just this row.
                    if(acceptedList.size()>0) {
                        acceptedList.add(0,request);
                    }
                    // Removing by index while iterating works here only because the loop breaks
                    // straight after.
                    pendingList.remove(i);
                    break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the first pending row whose integer id, turned to text, equals invitationID; an id of
     * 17 becomes "17" and matches "17". No match leaves the list unchanged.
     */
    private void removeInvitation(String invitationID) {
        for (int i=0;i<pendingList.size();i++){
            JSONObject request = pendingList.get(i);
            try {
                String currSecure = request.getInt("id")+"";
                if(currSecure.equals(invitationID)){
                    pendingList.remove(i);
                    break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        // Every list-loading failure closes the dialog and shows one message; if the dialog was
        // already closed, no message appears.
        switch (requestCode){
            case REQUEST_FOLLOW_REQUESTED:
            case REQUEST_PENDING:
            case REQUEST_ACCEPTED:
            case 49:
                if(mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    Toast.makeText(this,"Unable to get pack request information. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                break;

            // A failed accept or dismiss leaves both lists untouched; only the dialog closes and a
            // message is shown.
            case 55:
                if(mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    secureID="";
                    Toast.makeText(this,"Unable to process you request. Please try again later." ,Toast.LENGTH_SHORT).show();
                }
                break;
            case 56:
                if(mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    secureID="";
                    Toast.makeText(this,"Unable to process you request. Please try again later.", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Tab taps rebuild the adapter from the in-memory lists, so neither tab reloads once its
        // list has rows.
        switch (v.getId()){
            case R.id.menu_iv:
                menuView.setVisibility(View.VISIBLE);
                break;

            // Shows pending rows from memory without a network call; ownedDogList may still be
            // null if no list reply has arrived.
            case R.id.pending_tv:
                PendingInvitationAdapter adapter = new PendingInvitationAdapter(this, pendingList,followRequestedList,ownedDogList,this,true);
                mPendingListView.setAdapter(adapter);
                mPendingLabel.setTextColor(Color.parseColor("#30cdd7"));
                mAcceptedLabel.setTextColor(Color.GRAY);

                break;

            case R.id.accepted_tv:
                // Non-empty history is reused; an empty one triggers a fetch under
                // REQUEST_ACCEPTED, whose reply ends in showHistoryList.
                if(acceptedList.size()>0){
                    showHistoryList();
                }else {
                    mProgressDialog.show();
                    Api.get(this).getInvitationsHistory(mAccessToken, this, REQUEST_ACCEPTED);
                }

                break;
        }
    }

    /**
     * Same adapter class as the pending tab, with its last flag false for the accepted list.
     */
    private void showHistoryList(){
        PendingInvitationAdapter adapter = new PendingInvitationAdapter(this, acceptedList,followRequestedList,ownedDogList,this,false);
        mPendingListView.setAdapter(adapter);
        mAcceptedLabel.setTextColor(Color.parseColor("#30cdd7"));
        mPendingLabel.setTextColor(Color.GRAY);
    }

    private void closeMenu() {
        menuView.closeMenu();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog from outliving its window.
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onInvitationAccepted(String secureID) {
        String access_token = AppSharedPreferences.getAccessToken(this);
        // A showing dialog means a call is in progress, so a second tap is ignored rather than
        // queued.
        if(!mProgressDialog.isShowing()) {
            mProgressDialog.show();
            // Stored so case 55 can find the row when the reply arrives.
            this.secureID=secureID;
            Api.get(this).acceptInvitation(access_token, secureID, this, 55);
        }
    }

    @Override
    public void onInvitationDismissed(String invitationID) {
        String access_token = AppSharedPreferences.getAccessToken(this);
        // Same guard as accept; invitationID is read back by case 56.
        if(!mProgressDialog.isShowing()) {
            mProgressDialog.show();
            this.invitationID=invitationID;
            Api.get(this).dismissInvitation(access_token, invitationID, this, 56);
        }
    }
}
