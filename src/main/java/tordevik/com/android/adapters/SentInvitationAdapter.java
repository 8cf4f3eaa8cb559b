/*
 * Shows sent follow invitations, newest first. Each row holds a dog photo, the dog's name, a
 * details line of points, age and weight, the breed, the country and a Cancel button. Cancel opens
 * a confirmation dialog, and confirming sends a revoke request tagged with request code 54 and
 * shows a progress dialog. The adapter is its own completion listener: a result for code 54
 * dismisses the progress dialog and passes the revoked slug from the response to the
 * IOnRequestRevokedListener, while any error only dismisses the dialog. Rows are built directly
 * from the JSON objects, so a missing field throws inside getView.
 */
package tordevik.com.android.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SentInvitationAdapter extends BaseAdapter implements AsyncTaskCompleteListener {

    /**
     * Receives the slug from the server's reply once a revoke succeeds.
     */
    public interface IOnRequestRevokedListener {
        public void onRequestRevoked(String slug);
    }

    /**
     * Held by reference and sorted in place by the constructor.
     */
    private ArrayList<JSONObject> sentList;
    private Context context;
    private ImageDownloader imageDownloader;
    private String mAccessToken;
    /**
     * One progress dialog per adapter. It is shown after a revoke is sent and dismissed by either
     * completion callback.
     */
    private ProgressDialog mProgressDlg;

    private IOnRequestRevokedListener listener;

    public SentInvitationAdapter(Context context,
                                 ArrayList<JSONObject> sentList,
                                 IOnRequestRevokedListener listener) {
        super();

        this.context = context;
        this.sentList = sentList;
        this.listener = listener;

        imageDownloader = ImageDownloader.getInstance(context);
        mAccessToken = AppSharedPreferences.getAccessToken(context);

        mProgressDlg = new ProgressDialog(context);
        mProgressDlg.setTitle(R.string.please_wait);
        mProgressDlg.setMessage(context.getString(R.string.loading));

        sortRequests();
    }

    /**
     * Sorts by when_sent in ascending order, then reverses the list so the newest comes first. An
     * entry whose timestamp is missing or fails to parse compares as equal to any other entry.
     */
    private void sortRequests() {
        Collections.sort(sentList, (o1, o2) -> {

            SimpleDateFormat sdkf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            try {
                Date d1 = sdkf.parse(o1.getString("when_sent"));
                Date d2 = sdkf.parse(o2.getString("when_sent"));

                return d1.compareTo(d2);
            }
            catch(ParseException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        });

        // The reversal flips the whole list, including the relative order of entries that compared
        // equal.
        Collections.reverse(sentList);
    }

    @Override
    public int getCount() {
        return sentList.size();
    }

    @Override
    public Object getItem(int i) {
        return sentList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            // A new row is inflated on every call. The recycled view passed in is not reused.
            JSONObject json = sentList.get(i);

            LayoutInflater vi = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.follow_dog_item, viewGroup, false);

            ImageView dog_image = (ImageView)view.findViewById(R.id.dog_iv);
            String slug = json.getString("dog_slug");
            TextView name_tv = (TextView)view.findViewById(R.id.name_tv);
            TextView details_tv = (TextView)view.findViewById(R.id.details_tv);
            TextView breed_tv = (TextView)view.findViewById(R.id.breed_tv);
            TextView locaiton_tv = (TextView)view.findViewById(R.id.location_tv);
            TextView follow_button = (TextView)view.findViewById(R.id.follow_btn);

            String name = json.getString("dog_name");
            // Each helper below throws on a missing or mistyped field, which sends control to the
            // catch at the end.
            String points = getPoints(json);
            String breed_name = getBreedName(json);
            String age = getAgeStr(json);
            String wt = getWtStr(json);
            String location = getLocation(json);

            imageDownloader.displayImage(mAccessToken, slug, dog_image, R.drawable.bg_dog, false);
            name_tv.setText(name);
            // Points, age and weight are joined by middle dots.
            details_tv.setText(points + " · " + age + " · " + wt);

            breed_tv.setText(breed_name);
            locaiton_tv.setText(location);

            follow_button.setBackgroundResource(R.drawable.primary_button);
            follow_button.setText("Cancel");
            follow_button.setVisibility(View.VISIBLE);
            follow_button.setTextColor(Color.WHITE);
            follow_button.setGravity(Gravity.CENTER);

            // Captures this row's name and slug, so the dialog and the request refer to the dog
            // shown in the row.
            follow_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog(name, slug);
                }
            });
            return view;
        }
        catch(Exception e) {
            e.printStackTrace();

            // Any failure while building the row makes getView return an empty view for that
            // position.
            return new View(viewGroup.getContext());
        }
    }

    private void showConfirmDialog(final String dog_name, final String dog_slug) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.warning_title);
        final AlertDialog mRevokeRequestDlg = builder.create();
        // The revoke_request_msg string is formatted with the dog's name.
        mRevokeRequestDlg.setMessage(String.format(context.getString(R.string.revoke_request_msg), dog_name));
        mRevokeRequestDlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mRevokeRequestDlg.dismiss();
                // The access token is read from preferences at click time. 54 is the request code
                // that onTaskCompleted checks to recognise this reply.
                Api.get(context).cancelRequestInvite(
                        AppSharedPreferences.getAccessToken(context),
                        dog_slug,
                        SentInvitationAdapter.this,
                        54);
                // Shown after the request is issued, and closed by onTaskCompleted or onTaskError.
                mProgressDlg.show();
            }
        });
        mRevokeRequestDlg.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mRevokeRequestDlg.dismiss();
            }
        });

        mRevokeRequestDlg.show();
    }

    private String getLocation(JSONObject json) throws Exception {
        String country_code = json.getString("country");
        // A locale with an empty language and this country code gives the country's name as
        // displayed in the device's default locale.
        Locale loc = new Locale("", country_code);
        return loc.getDisplayCountry();
    }

    private String getPoints(JSONObject json) throws Exception {
        int dogpoints = json.getInt("this_average_daily_activity");
        double pointsScale = json.getDouble("points_scale");
        // Daily activity is divided by points_scale and then by 1000, and shown with at most one
        // decimal, rounded up. Example: 12340 with a scale of 2 gives 6.17, shown as 6.2. With a
        // scale of 1 it gives 12.34, shown as 12.4.
        double value = dogpoints / pointsScale / 1000;

        DecimalFormat df = new DecimalFormat("0.#");
        df.setRoundingMode(RoundingMode.CEILING);
        String sPoints = df.format(value);

        return sPoints + context.getString(R.string.k_kilos);
    }


    private String getAgeStr(JSONObject json) throws Exception {
        String dateOfBirth = json.getString("birth");
        Date cur_date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The birth date is parsed as midnight, local time.
        Date born_date = sdf.parse(dateOfBirth);
        long mil_diff = cur_date.getTime() - born_date.getTime();
        String str;

        // Whole days since birth decide the unit. Under 30 days shows days. Under 365 shows
        // days/30 months, so 200 days gives 6. Otherwise it shows days/365 years, so 400 days
        // gives 1. A birth date that is not in the past shows 0 years.
        if (mil_diff > 0) {
            long seconds = mil_diff/1000;
            long days = seconds/86400;
            if (days < 30) {
                str = String.valueOf(days) + " " +
                        context.getString(R.string.days);
            }
            else if (days < 365) {
                str = String.valueOf(days/30) + " " +
                        context.getString(R.string.months);
            }
            else {
                str = String.valueOf(days/365) + " " +
                        context.getString(R.string.years);
            }
        }
        else {
            str = "0" + " " +
                    context.getString(R.string.years);
        }

        return str;
    }

    private String getWtStr(JSONObject json) throws Exception {
        String str = "";

        double wt = json.getDouble("weight_float");
        String unit = json.getString("weight_unit");
        // Built by double concatenation, so a whole weight such as 12 prints as 12.0 before the
        // unit.
        str = wt + " " + unit;
        return str;
    }

    private String getBreedName(JSONObject json) throws Exception {
        String breed_name = "";
        // A missing breed_name key gives an empty string.
        if (json.has("breed_name")) {
            breed_name = json.getString("breed_name");
        }

        return breed_name != null?breed_name:"";
    }

    @Override
    public void onTaskCompleted(int requestCode, List list) {
        // Only the revoke reply is handled. Other request codes are ignored.
        if (requestCode == 54) {
            if (mProgressDlg != null && mProgressDlg.isShowing()) {
                mProgressDlg.dismiss();
            }

            // The first list element is expected to be a ServiceResponse whose extras is a
            // JSONObject carrying the revoked slug.
            ServiceResponse response = (ServiceResponse)list.get(0);
            JSONObject json = (JSONObject) response.get_extras();

            try {
                String slug = json.getString("slug");
                listener.onRequestRevoked(slug);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse serviceResponse) {
        // Runs for any request code. The listener is not called, so nothing is removed.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
        }
    }
}
