/*
 * Shows and edits the signed-in user's profile: first and last name, avatar, a background-sync
 * preference and a leaderboard checkbox. When the view is built it either asks Api for the user
 * info (online) or parses a cached JSON file from external storage (offline), and both paths end
 * in fillWithUserData. The edit and done menu actions toggle _isEditing and rebuild the menu, and
 * done copies the fields into _user and sends both an info update and a picture update. Camera or
 * gallery photos come back through onActivityResult, are scaled to the avatar's size and uploaded
 * at once. Api replies arrive in onTaskCompleted or onTaskError, told apart by request code.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import tordevik.com.android.ImageCache.ImageDownloaderUser;
import tordevik.com.android.R;
import tordevik.com.android.activities.HomeActivity;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.BitmapHelper;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.User;
import tordevik.com.android.utils.BitmapUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives Api callbacks as an AsyncTaskCompleteListener and handles clicks on the camera
 * container and both checkboxes as their shared OnClickListener, dispatching on view id.
 */
public class PersonalProfileFragment extends Fragment implements AsyncTaskCompleteListener, View.OnClickListener {

    private EditText _tvFirstName;
    private EditText _tvLastName;
    private ImageView _nivUserAvatar;
    /**
     * Null until the user info is loaded from the server, the offline cache or saved state;
     * saveAndClose and save do nothing while it is null.
     */
    private User _user;
    /**
     * Request codes are shared by startActivityForResult and Api calls, so each value must stay
     * distinct to keep onActivityResult and onTaskCompleted routing correct.
     */
    private final static int REQUEST_CODE_GET_USER_INFO = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;
    private static final int REQUEST_CODE_GALLERY_OPTION = 3;
    private static final int REQUEST_CODE_UPDATE_USER_INFO = 4;
    private static final int REQUEST_CODE_UPDATE_USER_PIC = 5;
    private RelativeLayout _rlContainerCamera;
    /**
     * Set by createImageFile before the camera starts, because the camera writes to that file
     * rather than returning the picture, and onActivityResult reads it back from this path.
     */
    private String _currentPhotoPath;

    private CheckBox _backgroundSyncCB;
    private CheckBox _leaderBoardOptOutCB;
    /**
     * Read by onCreateOptionsMenu after invalidateOptionsMenu to decide whether done or edit is
     * shown.
     */
    private boolean _isEditing;

    public static final String FRAGMENT_TAG = PersonalProfileFragment.class.getName();
    /**
     * Bundle key under which _user is saved and restored across recreation.
     */
    private static final String ARGS_USER = FRAGMENT_TAG.concat("ARGS_USER");

    public PersonalProfileFragment() {
    }

    public static PersonalProfileFragment newInstance() {
        PersonalProfileFragment fragment = new PersonalProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a user kept by onSaveInstanceState; when online, onCreateView still requests
        // fresh info, which replaces it on reply.
        if (savedInstanceState != null) {
            _user = savedInstanceState.getParcelable(ARGS_USER);
        }
        // Needed so the edit and done items from the profile menu reach onCreateOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_personal_profile, container, false);
        initializeControls(v);
        setFonts();
        if (!HomeActivity.offline) {
            // Asynchronous; fields stay empty until onTaskCompleted receives
            // REQUEST_CODE_GET_USER_INFO.
            getUserInfo();
        } else {
            // cached
            String strJson = getCacheUserInfo();
            if (strJson != null) {
                try {
                    JSONObject json = new JSONObject(strJson);
                    // The cache holds the user under "user_dashboard"; only id, username and the
                    // two names are read, so the leaderboard flag keeps whatever default User
                    // gives.
                    JSONObject userJson = json.getJSONObject("user_dashboard");
                    _user = new User(userJson.getInt("id"), userJson.getString("username"), userJson.getString("first_name"), userJson.getString("last_name"));
                    fillWithUserData();
                } catch (Exception e) {
                    // Any parse failure, including a missing key, is only printed, leaving the
                    // fields blank.
                    e.printStackTrace();
                }
            }
        }
        // MenuActivity (screen "user_profile") titles its own toolbar; HomePackActivity takes it here.
        if (getActivity() instanceof HomePackActivity) {
            ((HomePackActivity) getActivity()).setTitleText(getString(R.string.profile_title));
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the item as handled; unknown items return false so other handlers may take
        // them.
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                getActivity().onBackPressed();
                break;
            }
            case R.id.action_done: {
                saveAndClose();

                // Rebuilding the menu lets onCreateOptionsMenu swap done back to edit now that
                // saveAndClose has cleared _isEditing.
                getActivity().invalidateOptionsMenu();
                break;
            }
            case R.id.action_edit: {
                // Editing is refused offline because saving needs the server.
                if (HomeActivity.offline) {
                    Toast.makeText(getActivity(), getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
                } else {
                    editData();

                    getActivity().invalidateOptionsMenu();
                }
                break;
            }
            default: {
                retValue = false;
                break;
            }
        }
        return retValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
        // While editing, done shows and edit hides; otherwise, if done is visible after inflation,
        // the two are swapped back so edit shows.
        if (_isEditing) {
            menu.findItem(R.id.action_done).setVisible(Boolean.TRUE);
            menu.findItem(R.id.action_edit).setVisible(Boolean.FALSE);
        } else if (menu.findItem(R.id.action_done).isVisible()) {
            menu.findItem(R.id.action_edit).setVisible(Boolean.TRUE);
            menu.findItem(R.id.action_done).setVisible(Boolean.FALSE);
        }
    }

    private void getUserInfo() {
        Api.get(getActivity()).getUserInfo(AppSharedPreferences.getAccessToken(getActivity()), this, REQUEST_CODE_GET_USER_INFO);
    }

    private void fillWithUserData() {
        _tvFirstName.setText(_user.get_firstName());
        _tvLastName.setText(_user.get_lastName());
        // Background sync comes from local preferences, not from the user record, so it survives a
        // server reload.
        if (AppSharedPreferences.isBackgroundSyncOn(getActivity())) {
            _backgroundSyncCB.setChecked(true);
        } else {
            _backgroundSyncCB.setChecked(false);
        }
        // The checkbox is the inverse of the opt-out flag: checked means the user appears on the
        // leaderboard, so optOut false shows as checked.
        _leaderBoardOptOutCB.setChecked(!_user.is_leaderBoardOptOut());
        String mAccessToken = AppSharedPreferences.getAccessToken(getActivity());
        // Loads the avatar by user id (as a string) using the stored access token.
        ImageDownloaderUser.getInstance().displayUserImage(mAccessToken, "" + _user.get_id(), _nivUserAvatar, R.drawable.ic_user);
    }


    private void editData() {
        // Shows the camera container so a new photo can be picked while editing.
        _rlContainerCamera.setVisibility(View.VISIBLE);

        _tvLastName.setFocusableInTouchMode(true);
        _tvLastName.setFocusable(true);
        _tvFirstName.setFocusableInTouchMode(true);
        _tvFirstName.setFocusable(true);

        // Focus goes to the first name so typing can start at once.
        _tvFirstName.requestFocus();
        _tvFirstName.setEnabled(true);
        _tvLastName.setEnabled(true);
        _isEditing = true;
    }

    private void saveAndClose() {
        if (_user == null) {
            return;
        }
        _user.set_firstName(_tvFirstName.getText().toString());
        _user.set_lastName(_tvLastName.getText().toString());
        // Inverts the checkbox back into the opt-out flag: checked gives optOut false.
        _user.set_leaderBoardOptOut(!_leaderBoardOptOutCB.isChecked());
        _tvFirstName.setEnabled(false);
        _tvLastName.setEnabled(false);
        _tvFirstName.setFocusable(false);
        _tvLastName.setFocusable(false);
        // Takes the avatar as currently displayed, so a photo picked earlier in this session is
        // the one sent.
        Bitmap bitmap = ((BitmapDrawable) _nivUserAvatar.getDrawable()).getBitmap();
        String bitmapStr = BitmapHelper.bitmapToString(bitmap);
        // Two separate requests go out with distinct codes; onTaskCompleted takes no action for
        // either code, and a failure of either only shows a toast.
        Api.get(getActivity()).editUserInfo(AppSharedPreferences.getAccessToken(getActivity()), _user, this, REQUEST_CODE_UPDATE_USER_INFO);
        Api.get(getActivity()).setUserPicture(AppSharedPreferences.getAccessToken(getActivity()), bitmapStr, this, REQUEST_CODE_UPDATE_USER_PIC);
        _isEditing = false;
    }

    /**
     * Sends only the info update, with no picture and no change to field editability; used when
     * the leaderboard checkbox is clicked.
     */
    private void save() {
        if (_user == null) {
            return;
        }
        _user.set_firstName(_tvFirstName.getText().toString());
        _user.set_lastName(_tvLastName.getText().toString());
        _user.set_leaderBoardOptOut(!_leaderBoardOptOutCB.isChecked());
        Api.get(getActivity()).editUserInfo(AppSharedPreferences.getAccessToken(getActivity()), _user, this, REQUEST_CODE_UPDATE_USER_INFO);
    }

    private void initializeControls(View v) {
        _tvFirstName = (EditText) v.findViewById(R.id.fragment_personal_profile_tv_first_name);
        _tvLastName = (EditText) v.findViewById(R.id.fragment_personal_profile_tv_last_name);
        _nivUserAvatar = (ImageView) v.findViewById(R.id.fragment_personal_profile_niv_avatar);
        _rlContainerCamera = (RelativeLayout) v.findViewById(R.id.fragment_personal_profile_container_rl_camera);
        _backgroundSyncCB = (CheckBox) v.findViewById(R.id.background_sync_cb);
        _leaderBoardOptOutCB = (CheckBox) v.findViewById(R.id.opt_out_cb);

        // The fragment is the listener for all three views; onClick tells them apart by id.
        _rlContainerCamera.setOnClickListener(this);
        _backgroundSyncCB.setOnClickListener(this);
        _leaderBoardOptOutCB.setOnClickListener(this);
    }

    private void setFonts() {
        _tvFirstName.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _tvLastName.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _backgroundSyncCB.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
        _leaderBoardOptOutCB.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_REGULAR));
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getActivity(), "Sorry, Error in creating the picture file", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes to a content Uri from FileProvider; the authority must match
                // the provider declared for the app, or getUriForFile throws.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(getActivity(), "com.tordevik.android.fileprovider", photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // App-specific pictures directory on external storage.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        _currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores _user before super so it is in the bundle that onCreate later reads.
        outState.putParcelable(ARGS_USER, _user);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_personal_profile_container_rl_camera: {
                // Picking a photo uploads it right away, so the dialog is refused offline.
                if (HomeActivity.offline) {
                    Toast.makeText(getActivity(), getString(R.string.offline_msg), Toast.LENGTH_SHORT).show();
                } else {
                    final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};


                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Add Photo!");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Choices are matched by their label text, so the labels in items and
                            // in these comparisons must stay identical.
                            if (items[item].equals("Take Photo")) {
                                dispatchTakePictureIntent();
                            } else if (items[item].equals("Choose from Library")) {
                                Intent intent = new Intent(
                                        Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                startActivityForResult(
                                        Intent.createChooser(intent, "Select File"),
                                        REQUEST_CODE_GALLERY_OPTION);
                            } else if (items[item].equals("Cancel")) {
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();
                }
                break;
            }
            case R.id.background_sync_cb: {
                // Saved locally as soon as the box is clicked, independent of the edit and done
                // flow.
                AppSharedPreferences.setIsBackgroundSyncOn(getActivity(), _backgroundSyncCB.isChecked());
                break;
            }
            case R.id.opt_out_cb: {
                // The leaderboard choice is sent to the server on every click, even outside edit
                // mode.
                save();
                break;
            }
        }
    }

    /**
     * Resolves a content Uri to a file path by reading the DATA column of its first row.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity
                .getContentResolver()
                .query(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;
    }

    /**
     * isEdit false starts editing; true saves and leaves edit mode.
     */
    public void clickNext(boolean isEdit) {
        if (!isEdit) {
            //edit progress
            editData();
        } else {
            //save progress
            saveAndClose();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // Decodes the file the camera wrote at _currentPhotoPath, scaled to the avatar
                    // view's current width and height; a null result triggers the error toast.
                    Bitmap imageBitmap = BitmapUtils.scalePic(_nivUserAvatar.getWidth(), _nivUserAvatar.getHeight(), _currentPhotoPath);

                    if (imageBitmap != null) {
                        _rlContainerCamera.setVisibility(View.GONE);
                        _nivUserAvatar.setImageBitmap(imageBitmap);

                        // Uploads the new picture immediately under request code 35, which
                        // onTaskCompleted has no branch for.
                        Api.get(getActivity()).setUserPicture(AppSharedPreferences.getAccessToken(getActivity()), BitmapHelper.bitmapToString(imageBitmap), this, 35);
                    } else {
                        Toast.makeText(getActivity(), "Sorry, Error in reading the picture", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case REQUEST_CODE_GALLERY_OPTION:
                // the user has chosen a profile_photo
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    String tempPath = getPath(selectedImageUri, getActivity());
                    // Same scaling as the camera branch, applied to the file path resolved from
                    // the picked Uri.
                    Bitmap bm = BitmapUtils.scalePic(_nivUserAvatar.getWidth(), _nivUserAvatar.getHeight(), tempPath);
                    if (bm != null) {
                        _rlContainerCamera.setVisibility(View.GONE);
                        _nivUserAvatar.setImageBitmap(bm);

                        Api.get(getActivity()).setUserPicture(AppSharedPreferences.getAccessToken(getActivity()), BitmapHelper.bitmapToString(bm), this, 35);
                    } else {
                        Toast.makeText(getActivity(), "Sorry, Error in reading the picture", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            default: {
                // Unknown request codes go to the base Fragment.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case REQUEST_CODE_GET_USER_INFO: {
                // The first list element is the ServiceResponse, whose extras hold the user JSON.
                ServiceResponse _serviceResponse = (ServiceResponse) result.get(0);
                JSONObject o = (JSONObject) _serviceResponse.get_extras();
                try {
                    // Replaces any restored or cached user with the server copy before filling the
                    // views.
                    _user = User.newInstance(o);
                    fillWithUserData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Sorry, Error in reading the user info", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        // Shows the server's message for any failed request, whatever its code.
        Toast.makeText(getActivity(), error.get_message(), Toast.LENGTH_SHORT).show();
    }

    private String getCacheUserInfo() {
        File sdCard = Environment.getExternalStorageDirectory();
        // Fixed cache location under the external storage root.
        File file = new File(sdCard.getAbsolutePath() + "/.Tordevik/Data/userInfo.json");
        String str = "";
        try {
            Scanner sc = new Scanner(file);
            while (sc.hasNext()) {
                // Lines are joined with no separator, which is enough for JSON because line breaks
                // there are only whitespace.
                str = str + sc.nextLine();
            }
            sc.close();
        } catch (FileNotFoundException e) {
            // A missing file leaves str empty, so null is returned and onCreateView skips the
            // cached path.
            e.printStackTrace();
        }
        return str.equals("") ? null : str;
    }
}
