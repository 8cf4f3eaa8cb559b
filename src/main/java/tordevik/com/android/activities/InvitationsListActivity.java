/*
 * Builds a list screen from a JSON array passed as text. onCreate parses the extra and hands the
 * array to InvitationsAdapter, which supplies the rows. The back arrow finishes the activity.
 */
package tordevik.com.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import tordevik.com.android.R;
import tordevik.com.android.adapters.InvitationsAdapter;
import tordevik.com.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the pending invitations handed over in the "invitations" extra (a JSON array as text);
 * each row lets the user accept its invitation.
 */
public class InvitationsListActivity extends TordeVikActivity implements View.OnClickListener {

    private ImageView backIV;
    private TextView titleTV;
    private ListView invitationsLV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitations_list);
        backIV = (ImageView) findViewById(R.id.back_iv);
        titleTV = (TextView) findViewById(R.id.title_tv);
        invitationsLV = (ListView) findViewById(R.id.invitations_lv);
        titleTV.setTypeface(Utils.getTypeFace(this, Utils.Fonts.avenir_med));
        backIV.setOnClickListener(this);
        try {
            // Text that is not valid JSON is caught and logged. The screen still opens, with no
            // adapter set and so an empty list.
            JSONArray invitations = new JSONArray(getIntent().getStringExtra("invitations"));
            invitationsLV.setAdapter(new InvitationsAdapter(this, invitations));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
        }
    }
}
