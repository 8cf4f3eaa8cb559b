/*
 * Shows a dog's photo and name and sends taps to editing screens for general details, breeds and
 * medical conditions. The status string passed in (OWNER, or VET for some entries) decides which
 * of those screens open and whether the photo can change. onCreate restores the dog, the status
 * and any pending photo path, then starts two Api requests. Their replies arrive in
 * onTaskCompleted and fill the breed and medical-condition lists that showBreedFragment and
 * showMedicalFragment need before they will open. A new photo comes from the camera or the
 * gallery; it is scaled to the image view, shown and uploaded, and a finished upload sets the
 * activity result to the dog.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.BitmapHelper;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.models.Breed;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.MedicalCondition;
import tordevik.com.android.utils.BitmapUtils;
import tordevik.com.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DogProfileFragment extends Fragment implements View.OnClickListener,AsyncTaskCompleteListener {

    /**
     * The tag is built from AddFriendsFragment's class name, and ARGS_DOG is derived from it.
     * Changing this value therefore changes the Bundle key for the dog in both the arguments and
     * the saved state.
     */
    public static final String FRAGMENT_TAG = AddFriendsFragment.class.getName();
    private static final String ARGS_DOG = FRAGMENT_TAG.concat("ARGS_DOG");
    private Dog _dog;

    private ImageView dog_iv;
    private EditText dog_name_et;
    private TextView general_tv;
    private TextView breeds_tv;
    private TextView medical_tv;

    /**
     * Both lists are set only in onTaskCompleted and stay null until their response arrives. While
     * either is null, tapping its entry does nothing.
     */
    private ArrayList<MedicalCondition> _medicalConditions;
    private ArrayList<Breed> _breeds;
    /**
     * Compared with "OWNER" and "VET" to gate editing and viewing. It must be non-null before
     * onCreateView, because initializeViews calls equalsIgnoreCase on it.
     */
    private String _status;

    /**
     * The two request codes go to startActivityForResult and are switched on in onActivityResult,
     * so they must stay distinct.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_CODE_GALLERY_OPTION = 1;
    /**
     * Absolute path of the temp file the camera writes into. It is kept in onSaveInstanceState
     * because the fragment can be recreated while the camera app is in front, and the result
     * handler still needs the path.
     */
    private String _currentPhotoPath;


    /**
     * The status goes under the plain key "status", the same key that onCreate and
     * onSaveInstanceState use.
     */
    public static DogProfileFragment newInstance(Dog dog, String status) {
        DogProfileFragment fragment = new DogProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARGS_DOG, dog);
        args.putString("status",status);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no saved state, the values come from the newInstance arguments. After recreation
        // they come from onSaveInstanceState, which alone also carries the photo path.
        if (savedInstanceState == null) {
            _dog = getArguments().getParcelable(ARGS_DOG);
            _status = getArguments().getString("status");
        } else {
            _dog = savedInstanceState.getParcelable(ARGS_DOG);
            _status = savedInstanceState.getString("status");
            _currentPhotoPath = savedInstanceState.getString("photo_path");
        }

        // Both lookups run on every onCreate, recreation included. The ints 29 and 32 are the
        // request codes onTaskCompleted switches on to tell the two replies apart.
        Api.get(getActivity()).getAllMedicalConditions(AppSharedPreferences.getAccessToken(getActivity()), (AsyncTaskCompleteListener) this,29);
        Api.get(getActivity()).getBreeds(AppSharedPreferences.getAccessToken(getActivity()), (AsyncTaskCompleteListener)this, 32);

        Utils.trackScreen(getActivity().getApplication(),"Dog Profile Details");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARGS_DOG, _dog);
        outState.putString("status", _status);
        outState.putString("photo_path", _currentPhotoPath);
    }

    /**
     * Reads the live field, so it includes unsaved typing. It only works after onCreateView, since
     * dog_name_et is null before that.
     */
    public String getDogName(){
        return dog_name_et.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_dog_profile, container, false);
        // initializeViews must run before setData, because setData writes into the views it looks
        // up.
        initializeViews(v);
        setFonts();
        setData();
        return v;
    }

    private void setFonts(){
    }

    private void initializeViews(View v){
        dog_iv = (ImageView) v.findViewById(R.id.dog_iv);
        dog_name_et = (EditText) v.findViewById(R.id.dog_name_et);
        general_tv= (TextView) v.findViewById(R.id.general_tv);
        breeds_tv = (TextView) v.findViewById(R.id.breeds_tv);
        medical_tv = (TextView) v.findViewById(R.id.medical_conditions_tv);

        // Only an OWNER status, in any letter case, gets an editable name and a photo listener.
        // The three text entries stay tappable for everyone, and their own checks in onClick
        // decide what opens.
        if (_status.equalsIgnoreCase("OWNER")){
            dog_name_et.setEnabled(true);
            dog_iv.setOnClickListener(this);
        } else {
            dog_name_et.setEnabled(false);
            dog_iv.setOnClickListener(null);
        }
        // onClick has no case for the name field's id, so this listener does nothing for it.
        dog_name_et.setOnClickListener(this);
        general_tv.setOnClickListener(this);
        breeds_tv.setOnClickListener(this);
        medical_tv.setOnClickListener(this);
    }

    public void setData(){
        String mAccessToken = AppSharedPreferences.getAccessToken(getActivity());
        // The picture is looked up by the dog's id turned into a string, with bg_dog as the
        // placeholder.
        ImageDownloader.getInstance().displayImage(mAccessToken, _dog.get_id() + "", dog_iv, R.drawable.bg_dog);
        dog_name_et.setText(_dog.get_name());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // For the camera the picture is not in data but in the file at _currentPhotoPath, so
            // only resultCode is checked. scalePic sizes the image to the view's current width and
            // height before it is shown and sent.
            case REQUEST_IMAGE_CAPTURE:
                if(resultCode == Activity.RESULT_OK){
                    Bitmap imageBitmap = BitmapUtils.scalePic(dog_iv.getWidth(), dog_iv.getHeight(), _currentPhotoPath);
                    if (imageBitmap != null) {
                        dog_iv.setImageBitmap(imageBitmap);
                        // Request code 33 marks the upload; onTaskCompleted answers it by setting
                        // the activity result.
                        Api.get(getActivity()).setDogPicture(AppSharedPreferences.getAccessToken(getActivity()), BitmapHelper.bitmapToString(imageBitmap), String.valueOf(_dog.get_id()), this, 33);
                    } else {
                        Toast.makeText(getActivity(),"Sorry!, Unable to read the picture",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_CODE_GALLERY_OPTION:
                // The gallery branch tests data rather than resultCode, so a pick that returns no
                // data skips everything. getPath returns null when no file path can be read, which
                // ends in the same toast as an unreadable image.
                if (data != null){
                    Uri selectedImageUri = data.getData();
                    String tempPath = getPath(selectedImageUri, getActivity());
                    Bitmap bm;
                    bm = tempPath != null ? BitmapUtils.scalePic(dog_iv.getWidth(), dog_iv.getHeight(), tempPath) : null;
                    if (bm != null){
                        dog_iv.setImageBitmap(bm);
                        Api.get(getActivity()).setDogPicture(AppSharedPreferences.getAccessToken(getActivity()), BitmapHelper.bitmapToString(bm), String.valueOf(_dog.get_id()), this, 33);
                    } else {
                        Toast.makeText(getActivity(),"Sorry!, Unable to read the picture",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dog_iv:
                if(_status.equals("OWNER") || _status.equalsIgnoreCase("VET")) {
                    final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Add Photo!");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // Items are matched by their text, so renaming an entry in items needs
                            // the same change in these comparisons.
                            if (items[item].equals("Take Photo")) {
                                //Camera Intent
                                dispatchTakePictureIntent();
                            } else if (items[item].equals("Choose from Library")) {
                                //Gallery Intent
                                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setType("image/*");
                                // The chooser wraps the pick intent; whichever app is chosen
                                // reports back under REQUEST_CODE_GALLERY_OPTION.
                                startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_CODE_GALLERY_OPTION);
                            } else if (items[item].equals("Cancel")) {
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();
                } else {
                    Toast.makeText(getActivity(), "Only Owners can edit the dogs profile.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.general_tv:
                // General details open for any status, and the status is passed on to
                // EditDogDetailsFragment.
                showDogDetailsFragment();
                break;
            case R.id.breeds_tv:
                if (_status.equalsIgnoreCase("OWNER") || _status.equalsIgnoreCase("VET")) {
                    showBreedFragment();
                } else {
                    Toast.makeText(getActivity(), "Only owners of the dog can view this information", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.medical_conditions_tv:
                if (_status.equalsIgnoreCase("OWNER") || _status.equalsIgnoreCase("VET")) {
                    showMedicalFragment();
                } else {
                    Toast.makeText(getActivity(), "Only owners of the dog can view this information", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void showDogDetailsFragment(){
        // Each show method replaces R.id.container and adds the change to the back stack, so back
        // returns to this profile.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, EditDogDetailsFragment.newInstance(_dog,_status))
                .addToBackStack(null)
                .commit();
    }

    private void showBreedFragment(){
        // Until the breeds reply has arrived, the tap does nothing and shows no message. The same
        // holds for medical conditions below.
        if (_breeds != null){
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, EditDogBreedFragment.newInstance(_dog,_breeds))
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void showMedicalFragment(){
        if (_medicalConditions != null){
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, EditDogMedicalConditionsFragment.newInstance(_dog, _medicalConditions,1))
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void dispatchTakePictureIntent() {
        // The target file is created before the camera starts so its path is already recorded. If
        // creating it throws IOException, or no camera app resolves, nothing is launched.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();

            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera gets a content URI from FileProvider under this authority string
                // rather than the raw path; the path is read back later from _currentPhotoPath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "com.tordevik.android.fileprovider", photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The name has the form JPEG_<yyyyMMdd_HHmmss>_. createTempFile adds generated characters
        // and ".jpg", so two shots in the same second still get separate files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // If getExternalFilesDir returns null, createTempFile falls back to the default temporary
        // directory.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path so the captured photo can be read back later
        _currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Reads the DATA column for the picked URI. It returns null when the query gives no cursor,
     * the column is absent or there is no row. Once a cursor exists, it is closed on every path by
     * the finally block.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column_index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (column_index == -1 || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 33:
                // The local dog is not changed here. The activity result only tells its caller
                // that an edit happened, and the activity is not finished.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("EDITED_DOG", _dog);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);

                break;

            case 29:
                ServiceResponse s = (ServiceResponse)result.get(0);
                JSONObject object = (JSONObject) s.get_extras();
                try {
                    // If the key is missing, getJSONArray throws before the list is created, so
                    // _medicalConditions stays as it was, null on first load. Otherwise Gson turns
                    // the array's text into the list that replaces the empty one.
                    JSONArray medical_conditions_obj = object.getJSONArray("medical_conditions");
                    _medicalConditions = new ArrayList<MedicalCondition>();
                    Gson gson = new Gson();
                    _medicalConditions = gson.fromJson(medical_conditions_obj.toString(), new TypeToken<ArrayList<MedicalCondition>>(){}.getType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 32:
                ServiceResponse service = (ServiceResponse)result.get(0);
                JSONObject resultJSON = (JSONObject) service.get_extras();
                try {
                    JSONArray breeds_obj = resultJSON.getJSONArray("breeds");
                    _breeds = new ArrayList<Breed>();
                    Gson gson = new Gson();
                    _breeds = gson.fromJson(breeds_obj.toString(), new TypeToken<ArrayList<Breed>>(){}.getType());
                    // A placeholder with id 0 and the name "Select Breed" is inserted at index 0.
                    // For example, 40 breeds from the server give a list of 41, and
                    // EditDogBreedFragment treats that name as "no choice".
                    Breed emptyBreed = new Breed(0,"Select Breed", "");
                    _breeds.add(0, emptyBreed);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {

    }
}
