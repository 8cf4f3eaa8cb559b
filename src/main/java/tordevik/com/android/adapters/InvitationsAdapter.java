/*
 * Lists dog friend invitations from a JSONArray and lets the user accept each one. The accepted
 * state of each row lives in acceptedArray, indexed by position. A tap on the button sends
 * acceptInvitation with the position as request code and flips the row to its accepted look at
 * once. The Api later calls back onTaskCompleted or onTaskError, which set or clear that flag and
 * rebind the list. Once a row is accepted, the same button broadcasts ACTION_FINISH_ACTIVITY,
 * opens HomePackActivity and finishes the hosting Activity.
 */
package tordevik.com.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.ImageCache.ImageDownloaderSquare;
import tordevik.com.android.R;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitationsAdapter extends BaseAdapter implements AsyncTaskCompleteListener {

	private JSONArray invitationJsonArray;
	private Activity context;
	/**
	 * One flag per invitation, sized once from the array given to the constructor; it does not
	 * grow if the array does.
	 */
	private boolean[] acceptedArray;
	private ImageDownloaderSquare imageDownloader;

	public InvitationsAdapter(Activity context, JSONArray jsonArray) {
		
		this.context = context;
		this.invitationJsonArray = jsonArray;
		// A new boolean array starts all false, so every invitation starts unaccepted.
		this.acceptedArray = new boolean[this.invitationJsonArray.length()];
		imageDownloader = ImageDownloaderSquare.getInstance();
		
		for (boolean b : this.acceptedArray) {
			b = false;
		}
	}

	public int getCount() {
		return this.invitationJsonArray.length();
	}

	public Object getItem(int position) {
		Object obj = null;
		try {
			obj = this.invitationJsonArray.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;
		ViewHolder holder;
		
		// Views are recycled through ViewHolder, so every bind below must set each view's state
		// for the current row, in both branches of the accepted check.
		if (view == null) {

			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.invitation_list_item, parent, false);

			holder = new ViewHolder();
			holder.dogImage = (ImageView) view.findViewById(R.id.dog_iv);
			holder.dogName = (TextView) view.findViewById(R.id.dog_name_tv);
			holder.ownerName = (TextView) view.findViewById(R.id.owner_name_tv);
			holder.ownerLabel = (TextView) view.findViewById(R.id.owner_label_tv);
			holder.acceptRequest = (TextView) view.findViewById(R.id.accept_invitation);
			holder.friendsLayout = (RelativeLayout)view.findViewById(R.id.friends_layout);
			
			holder.ownerLabel.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
			holder.ownerName.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
			holder.dogName.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
			holder.acceptRequest.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
			
			view.setTag(holder);

		}else{
			holder = (ViewHolder) view.getTag();
		}
		
		// Guards against positions past the array end; such a row is returned without being
		// rebound.
		if (this.invitationJsonArray.length() > position) {

			try {

				JSONObject invitation = this.invitationJsonArray.getJSONObject(position);
				String dogName = invitation.getString("dog_name");
				String ownerName = invitation.getString("owner_name");
				String dog_slug = invitation.getString("dog_slug");
				final String secure_id = invitation.getString("secure_id");
				
				// Restores the row's look from acceptedArray, which keeps the accepted state after
				// the row scrolls off and is rebound.
				if(acceptedArray[position]){
					holder.friendsLayout.setVisibility(View.VISIBLE);
					holder.acceptRequest.setText("Go to Home Pack");
					holder.acceptRequest.setBackgroundResource(R.drawable.round_rect_bottom_grey);
				}else{
					holder.friendsLayout.setVisibility(View.GONE);
					holder.acceptRequest.setText("Accept Dog Friend Request");
					holder.acceptRequest.setBackgroundResource(R.drawable.round_rect_bottom_blue);
				}
				
				holder.dogName.setText(dogName);
				holder.ownerName.setText(ownerName);

				imageDownloader.displayImage(AppSharedPreferences.getAccessToken(parent.getContext()), dog_slug, holder.dogImage, R.drawable.default_dog);
				
				final RelativeLayout friendsLayout = holder.friendsLayout;
				
				holder.acceptRequest.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// The button's own text marks its state: Go to Home Pack means this row
						// was already accepted, either by a tap or by a rebind from acceptedArray.
						if(((TextView)v).getText().toString().equals("Go to Home Pack")){
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("ACTION_FINISH_ACTIVITY");
							context.sendBroadcast(broadcastIntent);
							
							Intent i = new Intent(context, HomePackActivity.class);
							context.startActivity(i);
							context.finish();
							
						}else{
							String accessToken = AppSharedPreferences.getAccessToken(context);
							// The position doubles as the request code, so the callbacks know
							// which flag in acceptedArray to set.
							Api.get(context).acceptInvitation(accessToken, secure_id, InvitationsAdapter.this, position);
							
							// The UI shows the accepted state before the server answers; if
							// onTaskError clears the flag, notifyDataSetChanged then redraws the
							// row as unaccepted.
							friendsLayout.setVisibility(View.VISIBLE);
							((TextView)v).setText("Go to Home Pack");
							((TextView)v).setBackgroundResource(R.drawable.round_rect_bottom_grey);
						}
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}
	
	public static class ViewHolder {
		public ImageView dogImage;
		public TextView dogName;
		public TextView ownerName;
		public TextView ownerLabel;
		public TextView acceptRequest;
		public RelativeLayout friendsLayout;
	}

	@Override
	public void onTaskCompleted(int requestCode, List result) {
		// Expects the first element of result to be a ServiceResponse; the cast throws if it is
		// not.
		ServiceResponse serviceResponse = (ServiceResponse) result.get(0);
		serviceResponse.get_errorCode();
		
		// The length check keeps an out-of-range request code from throwing; for example, code 5
		// with three invitations changes no flag but still shows the toast.
		if(this.acceptedArray.length > requestCode){
			this.acceptedArray[requestCode] = true;
		}
		
		Toast.makeText(this.context, "Successfully accepted the invitation.", Toast.LENGTH_SHORT).show();
		this.notifyDataSetChanged();
	}

	@Override
	public void onTaskError(int requestCode, ServiceResponse error) {
		
		if(this.acceptedArray.length > requestCode){
			this.acceptedArray[requestCode] = false;
		}
		Toast.makeText(this.context, "Unable to accept the invitation, Please try again later.", Toast.LENGTH_SHORT).show();
		this.notifyDataSetChanged();
	}
}
