/*
 * Shows a list of user relations as rows, each a JSON object with a status, a relation id and a
 * nested user, drawn with the user's name, a status label and a round profile picture. The isOwner
 * flag passed to the constructor decides whether rows offer a delete icon. Tapping the icon opens
 * a confirm dialog whose Remove button asks the Api to delete the relation and drops the row from
 * the shared JSONArray at once. The context must be able to host an AlertDialog and must implement
 * AsyncTaskCompleteListener, because it receives the delete result with request code 17.
 */
package tordevik.com.android.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tordevik.com.android.ImageCache.ImageDownloaderUserCircle;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.fonts.AppFonts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsAdapter extends BaseAdapter {

	private Context _context = null;
	/**
	 * Held by reference and changed in place by Remove, so whoever passed it in sees the removal
	 * too.
	 */
	private JSONArray _usersJsonArray;
	public ImageDownloaderUserCircle imageDownloader;
	/**
	 * True when the viewer may remove others; with false, no row shows the delete icon.
	 */
	private boolean isOwner = false;

	public FriendsAdapter(Context context, JSONArray users, boolean isOwner) {
		this._context = context;
		this._usersJsonArray = users;
		this.imageDownloader = ImageDownloaderUserCircle.getInstance();

		this.isOwner = isOwner;
	}

	public int getCount() {
		return this._usersJsonArray.length();
	}

	public Object getItem(int position) {
		Object obj = null;
		try {
			obj = this._usersJsonArray.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v;

		LayoutInflater vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so no state from an
		// earlier row carries over.
		v = vi.inflate(R.layout.friends__list_item, null);

		TextView tv_name = (TextView) v.findViewById(R.id.friend_name);
		TextView tv_status = (TextView)v.findViewById(R.id.friend_status);
        ImageView close_iv = (ImageView) v.findViewById(R.id.delete);
		
		tv_name.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOLD));
		tv_status.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));

		ImageView user_image_view = (ImageView) v.findViewById(R.id.profile_pic);
		JSONObject item = (JSONObject) getItem(position);

		try {

			JSONObject jsonObj = (JSONObject) _usersJsonArray.get(position);
			String status = jsonObj.getString("status");

			JSONObject user = jsonObj.getJSONObject("user");
			final String userName = user.getString("name");
			String user_id = "" + user.getInt("id");

			// The icon stays visible only when the row is not OWNER and isOwner is true; for
			// example, status FRIEND with isOwner false hides it.
			if (status.equalsIgnoreCase("OWNER")) {
				close_iv.setVisibility(View.GONE);
			} else {
				if (!isOwner) {
					close_iv.setVisibility(View.GONE);
				}
			}

			tv_name.setText(userName);

			// FRIEND is shown as FOLLOWER; any other status, such as OWNER, is shown as received.
			if (status.equalsIgnoreCase("FRIEND")) {
				tv_status.setText("FOLLOWER");
			}else{
				tv_status.setText(status);
				}

			imageDownloader.displayUserImage(AppSharedPreferences.getAccessToken(parent.getContext()), user_id, user_image_view, R.drawable.com_facebook_profile_picture_blank_portrait);

            close_iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                    builder.setTitle(R.string.remove_yourself_title);
					AlertDialog mWarningDlg =builder.create();

                    mWarningDlg.setMessage(_context.getResources().getString(R.string.remove_user_msg, userName));
                    mWarningDlg.setButton(AlertDialog.BUTTON_POSITIVE, "Remove", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // The relation id comes from the row object itself, not from the
                                // nested user, and the position is the one captured when this row
                                // was bound.
                                int relation_id = ((JSONObject) _usersJsonArray.get(position)).getInt("id");
                                // The context is cast to the listener; if it does not implement
                                // AsyncTaskCompleteListener the cast throws, the catch below takes
                                // it, and the row is not removed.
                                Api.get(FriendsAdapter.this._context)
                                        .deleteUserRelation(AppSharedPreferences.getAccessToken(FriendsAdapter.this._context),""+relation_id, (AsyncTaskCompleteListener)FriendsAdapter.this._context, 17);
                                // The row is dropped right away, without waiting for the delete
                                // result.
                                FriendsAdapter.this._usersJsonArray.remove(position);
                                FriendsAdapter.this.notifyDataSetInvalidated();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });

                    mWarningDlg.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

					mWarningDlg.show();
                }
            });

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return v;

	}
}
