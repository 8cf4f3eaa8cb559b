/*
 * Lists the users linked to a dog and lets them be removed, including the current user removing
 * themselves. onCreate restores the dog, the current user's relation id and their status from the
 * intent or the saved state, then requests the related users as request 15. The reply fills the
 * users array, minus the current user; the adapter, the item-click handler and isLastOwner all
 * read and change that array. Deleting another user is request 17, and deleting oneself is request
 * 18, which returns to HomePackActivity on success. Only owners may add users, and an owner cannot
 * remove themselves while the list holds no other owner.
 */
package tordevik.com.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.FriendsAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersActivity extends TordeVikActivity implements AsyncTaskCompleteListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView _lvFriendsList;
    private TextView addUser, removeMyself;
    private ImageView backIV;

    private Dog _dog;
    /**
     * Relation id linking the current user to the dog. It is -1 when the extra is missing, which
     * makes deleteMyself do nothing.
     */
    private int _id;
    /**
     * Current user's role for this dog. It is compared with "OWNER" to pick the adapter mode and
     * decide which actions are allowed.
     */
    private String _status;
    /**
     * Users returned by request 15, with the current user removed. It is null until that reply
     * arrives, which onItemClick checks for.
     */
    private JSONArray users;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_layout);
        _lvFriendsList = (ListView)findViewById(R.id.users_list);
        removeMyself = (TextView) findViewById(R.id.remove_myself);
        addUser = (TextView) findViewById(R.id.add_user);
        backIV = (ImageView) findViewById(R.id.menu_iv);

        // A null bundle means a fresh start, so the values come from the launching intent.
        // Otherwise they are restored under the keys written by onSaveInstanceState.
        if (savedInstanceState == null) {
            _dog = getIntent().getExtras().getParcelable(NewEditDogActivity.ARGS_EDIT_DOG);
            _id = getIntent().getIntExtra("relation_id", -1);
            _status = getIntent().getStringExtra("status");
        } else {
            _dog = savedInstanceState.getParcelable(NewEditDogActivity.ARGS_EDIT_DOG);
            _id = savedInstanceState.getInt("relation_id", -1);
            _status = savedInstanceState.getString("status");
        }
        // The dog id is sent as a string, and the reply arrives as request 15.
        Api.get(this).getDogRelatedUsers(AppSharedPreferences.getAccessToken(this), _dog.get_id() + "", this, 15);

        removeMyself.setOnClickListener(this);
        addUser.setOnClickListener(this);
        backIV.setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same three values under the keys onCreate reads back.
        outState.putParcelable(NewEditDogActivity.ARGS_EDIT_DOG, _dog);
        outState.putInt("relation_id", _id);
        outState.putString("status", _status);
    }


    @Override
    public void onTaskCompleted(int requestId, List result) {
        ServiceResponse res;
        JSONObject object;
        switch (requestId) {
            case 15:
                res = (ServiceResponse) result.get(0);
                object = (JSONObject) res.get_extras();
                try {
                    users = object.getJSONArray("user_relation");
                    // The break means only the first entry whose user id matches the stored user
                    // id is removed. If none matches, the list is kept whole.
                    for (int i = 0; i < users.length(); i++) {
                        // We need to parse this filed to remove the current user from the list.
                        String userId = ((JSONObject) users.get(i)).getJSONObject("user").getString("id");
                        String currentUserId = AppSharedPreferences.getUserID(this);
                        if (userId.equals(currentUserId)) {
                            // JSONArray.remove exists from API 19, the level above JELLY_BEAN_MR2.
                            // Older devices use removeUser, which builds a new array without that
                            // index.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                users.remove(i);
                            }else {
                                removeUser(i);
                            }
                            break;
                        }
                    }
                    FriendsAdapter adapter;
                    // Owner status sets the adapter's third argument to true. After removals on
                    // older devices, the adapter is rebuilt the same way.
                    if (_status.equals("OWNER")) {
                        adapter = new FriendsAdapter(this, users, true);
                    } else {
                        adapter = new FriendsAdapter(this, users, false);
                    }
                    _lvFriendsList.setAdapter(adapter);
                    // The list height is recomputed after each change to its contents.
                    Utils.setListViewHeightBasedOnChildren(_lvFriendsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 17:
                Toast.makeText(this, "Successfully deleted the user", Toast.LENGTH_SHORT).show();
                break;
            case 18:
                Toast.makeText(this, "You are successfully removed from the dog.", Toast.LENGTH_SHORT).show();
                // After removing themselves, the user is sent back to HomePackActivity, and the
                // activities above it are cleared.
                Intent intent = new Intent(this, HomePackActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onTaskError(int request, ServiceResponse error) {
        switch (request) {
            case 17:
                Toast.makeText(this, "Unable to delete the user. Please try again later", Toast.LENGTH_SHORT).show();
                break;
            case 18:
                Toast.makeText(this, "Unable to delete you from the dog. Please try again later", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        if (users == null) {
            return;
        }
        // If reading the entry fails, both values stay empty. The dialog then still opens, with a
        // blank name.
        String userName = "", status = "";
        try {
            JSONObject jsonObj = (JSONObject)users.get(position);

            userName = jsonObj.getJSONObject("user").getString("name");
            status = jsonObj.getString("status");
        } catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog mWarningDlg;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.remove_yourself_title);
        mWarningDlg = builder.create();
        mWarningDlg.setMessage(getResources().getString(R.string.remove_user_msg, userName));
        mWarningDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Remove", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The relation id is read again at click time from the same position. The
                    // entry is then removed locally at once, before the server replies to request
                    // 17.
                    int relation_id = ((JSONObject) users.get(position)).getInt("id");
                    Api.get(UsersActivity.this).deleteUserRelation(AppSharedPreferences.getAccessToken(UsersActivity.this), relation_id + "", UsersActivity.this, 17);
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        users.remove(position);
                        FriendsAdapter adapter = (FriendsAdapter) _lvFriendsList.getAdapter();
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        // removeUser assigns a new array to users, so a new adapter is built on it
                        // instead of notifying the old one.
                        removeUser(position);
                        FriendsAdapter adapter;
                        if (_status.equals("OWNER")) {
                            adapter = new FriendsAdapter(UsersActivity.this, users, true);
                        } else {
                            adapter = new FriendsAdapter(UsersActivity.this, users, false);
                        }
                        _lvFriendsList.setAdapter(adapter);
                    }
                    Utils.setListViewHeightBasedOnChildren(_lvFriendsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        mWarningDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The clicked user's status is compared ignoring case. Owners cannot be removed from here,
        // so the prepared dialog is shown only for other users.
        if (status.equalsIgnoreCase("OWNER")) {
            Toast.makeText(this, "You can't remove another Owner. If you want to remove an Owner please contact customer support. ", Toast.LENGTH_SHORT).show();
        } else {
            mWarningDlg.show();
        }
    }


    /**
     * Copies every entry except u_position into a new array and assigns it to users. A null list
     * or out-of-range index leaves users unchanged. For example, removing index 1 from [a, b, c]
     * gives [a, c].
     */
    private void removeUser(int u_position) {
        if (users != null && users.length() > u_position) {
            JSONArray newUsers = new JSONArray();
            for (int i=0; i<users.length(); i++) {
                if (i != u_position) {
                    try {
                        newUsers.put(users.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            users = newUsers;
        }
    }

    @Override
    public void onClick(View v) {
        // The back icon acts like the system back. Adding a user is limited to owners, and remove
        // myself goes through the owner checks in removeMyself.
        switch (v.getId()) {
            case R.id.menu_iv:
                onBackPressed();
                break;
            case R.id.add_user:
                if (_status.equals("OWNER")) {
                    showAddFriends();
                }
                else {
                    Toast.makeText(this, "Only owners can add other users.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.remove_myself:
                removeMyself();
                break;
        }
    }

    private void removeMyself() {
        if (!_status.equals("OWNER")) {
            // No checking is required for regulars.
            deleteMyself();
        }else {
            // An owner is stopped from leaving when no other owner remains in the list, and a
            // toast naming the dog says so.
            if (isLastOwner()) {
                Toast.makeText(this, "You are the last owner of " + _dog.get_name()
                        + ". If you still want to remove " + _dog.get_name()
                        + ", Please contact support@petapp.example ", Toast.LENGTH_SHORT).show();
            }else {
                deleteMyself();
            }
        }
    }

    private void deleteMyself() {
        // Only a positive relation id leads to the dialog; with the -1 default nothing happens.
        if (_id > 0) {
            AlertDialog mWarningDlg;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.remove_yourself_title);
            mWarningDlg = builder.create();
            mWarningDlg.setMessage(getResources().getString(R.string.remove_yourself_msg));
            mWarningDlg.setButton(DialogInterface.BUTTON_POSITIVE, "Remove", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request code 18 marks the current user's own relation, and its success
                    // handler leaves this screen.
                    Api.get(UsersActivity.this).deleteUserRelation(AppSharedPreferences.getAccessToken(UsersActivity.this), _id + "", UsersActivity.this, 18);
                    dialog.dismiss();
                }
            });
            mWarningDlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            mWarningDlg.show();
        }
    }

    /**
     * Counts the entries whose status is OWNER. The current user was taken out of users when it
     * loaded, so a count of zero means no other owner. If users is null it returns true. For
     * example, [OWNER, other] counts 1, so it returns false.
     */
    private boolean isLastOwner() {
        boolean isLast = true;
        if (users != null) {
            int cnt = 0;
            for (int i=0; i<users.length(); i++) {
                try {
                    String status = users.getJSONObject(i).getString("status");
                    if (status.equals("OWNER")) {
                        cnt += 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (cnt < 1) {
                isLast = true;
            }else {
                isLast = false;
            }
        }
        return isLast;
    }

    /**
     * Passes the dog to AddUsersActivity under its ARGS_DOG key.
     */
    private void showAddFriends() {
        Intent openAddUserActivity = new Intent(this, AddUsersActivity.class);
        Bundle args = new Bundle();
        args.putParcelable(AddUsersActivity.ARGS_DOG, _dog);
        openAddUserActivity.putExtras(args);
        startActivity(openAddUserActivity);
    }
}
