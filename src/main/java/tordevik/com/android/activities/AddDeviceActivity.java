/*
 * Entry screen for adding a device. On creation it asks for pending invitations under request code
 * 49 and, if any exist, shows a dialog that can open InvitationsListActivity with them. The set-up
 * button starts DeviceSetUpActivity for a result; that result leads to DeviceAlreadyTakenActivity
 * or CreateDogActivity with the bluetooth id. A receiver registered in onStart and removed in
 * onDestroy finishes the screen when ACTION_FINISH_ACTIVITY is broadcast, as logOut does.
 */
package tordevik.com.android.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddDeviceActivity extends TordeVikActivity implements View.OnClickListener, AsyncTaskCompleteListener {

    private ImageView backIV;
    private ImageView mSetupIv;
    private ImageView mFindOutIv;
    private TextView textTv1;
    private TextView textTv2;
    private BroadcastReceiver _receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_layout);
        initializeViews();
        setFonts();
        // Request code 49 matches the cases in onTaskCompleted and onTaskError.
        Api.get(this).getPendingInvitations(AppSharedPreferences.getAccessToken(this),this, 49);
    }

    private void initializeViews() {
        backIV = (ImageView)findViewById(R.id.back_iv);
        textTv1 = (TextView)findViewById(R.id.desp_tv);
        textTv2 = (TextView)findViewById(R.id.desp2_tv);
        mSetupIv = (ImageView)findViewById(R.id.set_up_iv);
        mFindOutIv = (ImageView)findViewById(R.id.find_out_iv);
        backIV.setOnClickListener(this);
        mSetupIv.setOnClickListener(this);
        mFindOutIv.setOnClickListener(this);
    }

    private void setFonts(){
        textTv1.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_med));
        textTv2.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_med));
    }
    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode)
        {
            case 49:
                ServiceResponse s = (ServiceResponse)result.get(0);
                JSONObject object = (JSONObject)s.get_extras();
                try {
                    // Expects extras shaped like {"invitations":{"pending":[...]}}. An empty array
                    // shows nothing, and parse errors are only printed.
                    JSONObject invitation_obj = object.getJSONObject("invitations");
                    JSONArray pendingInvitations = invitation_obj.getJSONArray("pending");
                    if(pendingInvitations.length() > 0)
                    {
                        showInvitationsDialog(pendingInvitations);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    private void showInvitationsDialog(final JSONArray pendingInvitations) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.invitation_dialog_layout);
        ImageView close = (ImageView)dialog.findViewById(R.id.close_iv);
        TextView count_tv = (TextView)dialog.findViewById(R.id.invitation_count_tv);
        TextView label_tv = (TextView)dialog.findViewById(R.id.invitation_label_tv);
        Button seeInvitesBtn = (Button)dialog.findViewById(R.id.see_invites_btn);
        TextView skip_tv = (TextView)dialog.findViewById(R.id.skip_tv);
        // The count fills both the number view and the formatted label, so "3" appears in each.
        count_tv.setText("" + pendingInvitations.length());
        label_tv.setText(String.format(getString(R.string.invitations_label), "" + pendingInvitations.length()));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close and Skip both just dismiss, leaving the set-up screen in place.
                dialog.dismiss();
            }
        });

        skip_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        seeInvitesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent invitationsIntent = new Intent(AddDeviceActivity.this,InvitationsListActivity.class);
                // The array is passed as its JSON string because a JSONArray cannot be put into an
                // intent extra directly.
                invitationsIntent.putExtra("invitations",pendingInvitations.toString());
                startActivity(invitationsIntent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        switch (requestCode)
        {
            // A failed lookup only shows a toast; setting up a device still works.
            case 49:
                Toast.makeText(this,"Something went wrong unable to get pending invitations.",Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_iv:
                finish();
                break;
            case R.id.set_up_iv:
                Intent deviceSetupIntent = new Intent(this,DeviceSetUpActivity.class);
                // An empty Dog goes under EditDogActivity's key. Request code 101 must match the
                // case in onActivityResult.
                deviceSetupIntent.putExtra(EditDogActivity.ARGS_EDIT_DOG, new Dog());
                startActivityForResult(deviceSetupIntent,101);
                break;
            case R.id.find_out_iv:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pettracker.example/request-invite/"));
                startActivity(browserIntent);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and then the result intent is assumed present; cancelling
        // setup does nothing.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case 101:
                    String bluetoothId = data.getStringExtra("bluetooth_id");
                    // A missing "isTaken" flag defaults to false, so that case continues to
                    // CreateDogActivity.
                    boolean isAlreadyTaken = data.getBooleanExtra("isTaken",false);
                    if(isAlreadyTaken) {
                        Intent intent = new Intent(this,DeviceAlreadyTakenActivity.class);
                        startActivity(intent);
                    } else {
                        Intent welcomeWiz = new Intent(this, CreateDogActivity.class);
                        welcomeWiz.putExtra("bluetooth_id", bluetoothId);
                        startActivity(welcomeWiz);
                    }
                    break;
            }

        }
    }

    private void registerFinishBroadCast() {
        // onStart runs every time the screen becomes visible. The receiver is removed only in
        // onDestroy, so this guard stops a second registration after a stop and start.
        if (_receiver != null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_FINISH_ACTIVITY");
        _receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Finishing on this broadcast takes the screen off the stack, for example when
                // logout starts LoginActivity.
                finish();
            }
        };
        registerReceiver(_receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the single registration made in onStart.
        unregisterReceiver(_receiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerFinishBroadCast();
    }
}
