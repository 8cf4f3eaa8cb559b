/*
 * Builds a dialog card for one dog from a JSON object, filling name, age, points, weight,
 * location, breed and photo into the discover_dog_item layout. The constructor does all the work
 * through showDogInfoDialog, and the caller then displays the card with showDialog. Values come
 * from the nested "dog" object. Weight is converted according to the device unit setting from
 * UnitLocale, and points are formatted by getPointsInK. Any exception while reading or formatting
 * is printed, and the remaining views keep whatever the layout defines.
 */
package tordevik.com.android.components;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.utils.UnitLocale;
import tordevik.com.android.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Dialog box used to display simplified neighbor dog detail screen
 * The detail screen shows some basic information such as name, points, age, weight, location and breed
 */
public class DogViewDialog {

    private static final String TAG = "DogViewDialog";
    private Dialog dialog;
    private Context context;
    private JSONObject dogJson;
    private String mAccessToken;
    public ImageDownloader imageDownloader;

    /**
     * The dialog is built but not shown here; showDialog must be called afterwards.
     */
    public DogViewDialog(Context context, JSONObject dogJson, String accessToken) {
        this.context = context;
        this.dogJson = dogJson;
        this.mAccessToken = accessToken;
        imageDownloader = ImageDownloader.getInstance(context);

        showDogInfoDialog(context, dogJson);
    }

    private void showDogInfoDialog(Context context, JSONObject dogJson) {
        // Any touch delivered to the dialog's onTouchEvent dismisses it, and returning false
        // reports the event as unhandled.
        dialog = new Dialog(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                this.dismiss();
                return false;
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before the findViewById lookups below, which rely on these ids
        // existing in discover_dog_item.
        dialog.setContentView(R.layout.discover_dog_item);

        RelativeLayout holder = (RelativeLayout) dialog.findViewById(R.id.holder);
        holder.setPadding(0, 0, 0, 0);

        ImageView dog_iv = (ImageView) dialog.findViewById(R.id.dog_iv);
        TextView mNameTextView = (TextView) dialog.findViewById(R.id.dog_name_tv);
        TextView mPointsTextView = (TextView) dialog.findViewById(R.id.points_tv);
        TextView mPointsLabel = (TextView) dialog.findViewById(R.id.points_label);
        TextView mAgeTextView = (TextView) dialog.findViewById(R.id.age_tv);
        TextView mWeightTextView = (TextView) dialog.findViewById(R.id.wt_tv);
        TextView mLoctionTextView = (TextView) dialog.findViewById(R.id.location_tv);
        TextView mLocationLabel = (TextView) dialog.findViewById(R.id.location_label);
        TextView mBreedTextView = (TextView) dialog.findViewById(R.id.breed_tv);
        TextView mRequestInviteTv = (TextView) dialog.findViewById(R.id.request_invite_tv);
        RelativeLayout mRequestInviteRl = (RelativeLayout) dialog.findViewById(R.id.request_invite_rl);

        // The invite row of the shared item layout is hidden in this dialog.
        mRequestInviteRl.setVisibility(View.GONE);
        mNameTextView.setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_bold));
        mPointsTextView.setTypeface(Utils.getTypeFace(context, Utils.Fonts.brandon_bold));
        mAgeTextView.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
        mBreedTextView.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
        mWeightTextView.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
        mLoctionTextView.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
        mLocationLabel.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
        mPointsLabel.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_book));
        mRequestInviteTv.setTypeface(Utils.getTypeFace(context, Utils.Fonts.avenir_med));
        try {

            // These get calls throw JSONException for a missing key, which the catch below absorbs
            // before any text is set. city, country, state and breed1 are optional and are checked
            // with has first.
            JSONObject mDog = dogJson.getJSONObject("dog");

            String mAvatar = mDog.getString("slug");
            String mDogName = mDog.getString("name");
            int mPoints = mDog.getInt("activity_value");
            double mPointsScale = mDog.getDouble("points_scale");
            String mBirthdate = mDog.getString("birth");
            String mCity = null, mState = null, mCountry = null, mBreed = "";
            int weight = mDog.getInt("weight");
            String weight_unit = mDog.getString("weight_unit");
            if (mDog.has("city"))
                mCity = mDog.getString("city");
            if (mDog.has("country"))
                mCountry = mDog.getString("country");

            JSONObject breed = null;
            if (mDog.has("breed1"))
                breed = mDog.getJSONObject("breed1");
            String breedName = "";
            if (breed != null && breed.has("name"))
                breedName = breed.getString("name");

            // Strips a leading "Z_" or "z_" from the breed, so "Z_Poodle" becomes "Poodle" and a
            // bare "Z_" becomes empty.
            if (breedName.startsWith("Z_") || breedName.startsWith("z_")) {
                if (breedName.length() > 2)
                    breedName = breedName.substring(2);
                else
                    breedName = "";
            }

            // Location is the city, then the state after a comma when a city is present; the
            // literal text "null" counts as absent. For example, "Austin" and "TX" give "Austin,
            // TX".
            String location = "";
            if (mCity != null && !mCity.equals("null"))
                location = location + mCity;

            if (mDog.has("state"))
                mState = mDog.getString("state");
            if (mState != null && !mState.equals("null")) {
                if (location.equals(""))
                    location = location + mState;
                else
                    location = location + ", " + mState;
            }

            // With neither city nor state, falls back to the country name for the country code in
            // the default locale; for example, "US" gives "United States" in English.
            if (location.equals("") && mCountry != null) {
                Locale loc = new Locale("", mCountry);
                String countryName = loc.getDisplayCountry();
                location = location + countryName;
            }

            if (!breedName.equals("null"))
                mBreed = breedName;


            mNameTextView.setText(mDogName.toUpperCase());
            // The birth date must be yyyy-MM-dd. A ParseException here is caught below, after the
            // name has already been set.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            int months = Utils.monthsBetween(sdf.parse(mBirthdate), new Date());
            // Under a year the age shows in months; otherwise it shows whole years by integer
            // division, so 30 months becomes 2.
            if (months < 12) {
                mAgeTextView.setText(months + " " + context.getString(R.string.months_txt));
            } else {
                mAgeTextView.setText(months / 12 + " " + context.getString(R.string.years_txt));
            }

            // The raw activity value is divided by points_scale before formatting.
            mPointsTextView.setText(getPointsInK(mPoints / mPointsScale));

            // Conversion truncates to int, so 50 lbs becomes 22 kg and 20 kg becomes 44 lbs. Any
            // other unit string is shown unconverted with the target label.
            if (UnitLocale.getDefaultLocale(context) == UnitLocale.LOCALE.METRIC) {
                if (weight_unit.equals("lbs"))
                    weight = (int) ((float) weight * 0.453592f); // to kg's
                mWeightTextView.setText(weight + " kg.");
            } else {
                if (weight_unit.equals("kg"))
                    weight = (int) ((float) weight * 2.20462f); // to lbs's
                mWeightTextView.setText(weight + " lbs.");
            }
            mLoctionTextView.setText(" " + location);
            mBreedTextView.setText(mBreed);

            // The photo is requested through the shared downloader with the access token and slug,
            // and bg_dog is passed as the drawable resource.
            imageDownloader.displayImage(mAccessToken, mAvatar, dog_iv, R.drawable.bg_dog);


        } catch (Exception e) {

            e.printStackTrace();
        }

        // Set after the try so the dialog stays cancelable even when filling it failed.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

    }

    public void showDialog() {
        dialog.show();
    }

    /**
     * For Japanese users the value is rounded up to a whole number with default-locale grouping,
     * so 12340.2 gives "12,341". Otherwise it is divided by 1000, rounded up to one decimal and
     * given a K suffix, so 12340 gives "12.4K" and 500 gives "0.5K".
     */
    private String getPointsInK(double activity_value) {
        if (Utils.isJapaneseUser(context)) {
            NumberFormat df = NumberFormat.getNumberInstance();
            df.setRoundingMode(RoundingMode.CEILING);
            activity_value = Math.ceil(activity_value);
            return df.format(activity_value);
        } else {
            DecimalFormat df = new DecimalFormat("0.#");
            df.setRoundingMode(RoundingMode.CEILING);
            activity_value = activity_value / 1000;
            return df.format(activity_value) + "K";
        }
    }
}
