/*
 * Binds each JSON invitation in the supplied list to a pending_invitation_item row, with the
 * wording and picture chosen by the invitation's as_a role. For FOLLOWER invitations the row also
 * lists every dog the sender owns. Each of those dogs gets a follow button that records the dog's
 * slug in followRequestedList and sends a follow request under request code 54. The result comes
 * back through onTaskCompleted or onTaskError, and on failure the slug is removed again and the
 * list redrawn. Accept and dismiss taps are handed to the OnAcceptInvitationListener with the
 * invitation's secure_id or numeric id.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.ImageCache.ImageDownloader;
import tordevik.com.android.ImageCache.ImageDownloaderUserCircle;
import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingInvitationAdapter extends BaseAdapter implements AsyncTaskCompleteListener {
    /**
     * Invitation JSON objects, one per row; position indexes straight into this list.
     */
    private ArrayList<JSONObject> pendingList;
    /**
     * Slugs of dogs already asked to follow; picks the paw colour and blocks a second request for
     * the same dog. Changed here when a follow is sent or fails.
     */
    private HashSet<String> followRequestedList;
    /**
     * Slugs of the user's own dogs, whose follow buttons are hidden.
     */
    private HashSet<String> myDogList;
    private OnAcceptInvitationListener listener;
    private Context context;
    public ImageDownloader imageDownloader;
    private ImageDownloaderUserCircle userImageLoader;
    /**
     * True shows active Accept and Dismiss buttons; false shows a disabled Accepted button and
     * hides Dismiss.
     */
    private boolean isPending;

    /**
     * The collections are stored by reference, so the caller's sets see every slug this adapter
     * adds or removes.
     */
    public PendingInvitationAdapter(Context context, ArrayList<JSONObject> pending_list, HashSet<String> follow_requested_list, HashSet<String> myDogList, OnAcceptInvitationListener listener, boolean isPending) {
        this.context = context;
        this.pendingList = pending_list;
        this.followRequestedList = follow_requested_list;
        this.myDogList = myDogList;
        this.listener = listener;
        this.imageDownloader = ImageDownloader.getInstance();
        this.userImageLoader = ImageDownloaderUserCircle.getInstance();
        this.isPending = isPending;
    }

    public int getCount() {
        return pendingList.size();
    }

    public Object getItem(int position) {
        return pendingList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView and its ViewHolder when given, so each piece of view state below is set
     * on every call, in both branches; otherwise a recycled row would keep the previous row's
     * state.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        ViewHolder holder;
        if (itemView == null) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.pending_invitation_item, parent, false);
            holder = new ViewHolder();
            holder.userIV = (ImageView)itemView.findViewById(R.id.profile_pic_iv);
            holder.nameTV = (TextView)itemView.findViewById(R.id.name_tv);
            holder.infoTV = (TextView)itemView.findViewById(R.id.info_tv);
            holder.followTV = (TextView)itemView.findViewById(R.id.follow_back_tv);
            holder.accept_btn = (Button)itemView.findViewById(R.id.accept_button);
            holder.dismiss_btn = (Button)itemView.findViewById(R.id.dismiss_button);
            holder.holderLL = (LinearLayout) itemView.findViewById(R.id.holder_ll);
            holder.accept_btn = (Button)itemView.findViewById(R.id.accept_button);
            holder.dismiss_btn = (Button)itemView.findViewById(R.id.dismiss_button);

            itemView.setTag(holder);
        } else {
            holder = (ViewHolder)itemView.getTag();
        }

        if (isPending) {
            holder.accept_btn.setVisibility(View.VISIBLE);
            holder.dismiss_btn.setVisibility(View.VISIBLE);
            holder.accept_btn.setBackgroundResource(R.drawable.primary_button);
            holder.accept_btn.setClickable(true);
            holder.accept_btn.setEnabled(true);
            holder.accept_btn.setText("Accept");
        } else {
            holder.accept_btn.setVisibility(View.VISIBLE);
            holder.accept_btn.setBackgroundResource(R.drawable.gray_round);
            holder.accept_btn.setClickable(false);
            holder.accept_btn.setEnabled(false);
            holder.dismiss_btn.setVisibility(View.GONE);
            holder.accept_btn.setText("Accepted");
        }

        // Any missing key or wrong type from here on jumps to the catch, leaving the rest of the
        // row as the recycled view had it.
        JSONObject jsonObject = pendingList.get(position);
        try {
            final String dogName = jsonObject.getString("dog_name");
            final String dogSlug = jsonObject.getString("dog_slug");
            final String userName = jsonObject.getString("owner_name");
            final String secureID = jsonObject.getString("secure_id");
            // The integer id becomes a String for onInvitationDismissed, e.g. 812 becomes "812".
            final String invitation_id = jsonObject.getInt("id") + "";

            // Without an as_a key nothing below is bound, including the button listeners.
            if (jsonObject.has("as_a")) {

                final String as_a = jsonObject.getString("as_a");

                // Role comparison ignores case, so "follower" and "FOLLOWER" both take this
                // branch.
                if (as_a.equalsIgnoreCase("FOLLOWER")) {
                    holder.holderLL.setVisibility(View.VISIBLE);
                    // Clears the dog cards a recycled row may still hold before adding the caption
                    // and this sender's dogs; without it cards would pile up across binds.
                    holder.holderLL.removeAllViews();
                    TextView tv = new TextView(context);
                    tv.setText("Follow back " + userName + "'s Pack");
                    tv.setGravity(Gravity.CENTER);
                    holder.holderLL.addView(tv);
                    holder.infoTV.setText("wants to follow " + dogName);
                    holder.followTV.setText("Follow back " + userName + "'s Pack");

                    JSONObject sender = jsonObject.getJSONObject("sender");
                    String sender_slug = sender.getString("slug");
                    final String mAccessToken = AppSharedPreferences.getAccessToken(context);

                    // For followers the avatar is the sender's own picture, loaded by the sender's
                    // slug with a blank square as placeholder.
                    userImageLoader.displayUserImage(mAccessToken, sender_slug, holder.userIV, R.drawable.com_facebook_profile_picture_blank_square);

                    JSONArray relations = sender.getJSONArray("relations");

                    // Only relations whose status is OWNER, in any case, add a dog card; other
                    // relations add nothing.
                    for (int i = 0; i < relations.length(); i++) {
                        JSONObject relation = relations.getJSONObject(i);
                        String status = relation.getString("status");

                        if (status.equalsIgnoreCase("OWNER")) {
                            JSONObject dog = relation.getJSONObject("dog");
                            LayoutInflater inflater = (LayoutInflater)parent.getContext()
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // Inflated against parent only for layout params (not attached), then
                            // added to holderLL.
                            final View dog_view = inflater.inflate(R.layout.follow_dog_item, parent, false);
                            ImageView mNIV = (ImageView)dog_view.findViewById(R.id.dog_iv);
                            final String dog_slug = dog.getString("slug");
                            TextView dogNameTv = (TextView)dog_view.findViewById(R.id.name_tv);
                            TextView detailsTv = (TextView)dog_view.findViewById(R.id.details_tv);
                            TextView breedTv = (TextView)dog_view.findViewById(R.id.breed_tv);
                            TextView locationTv = (TextView)dog_view.findViewById(R.id.location_tv);
                            final TextView follow_button = (TextView)dog_view.findViewById(R.id.follow_btn);

                            final String nameStr = dog.getString("name");
                            // Each helper reads its own keys and throws if one is absent, which
                            // ends the whole row's binding in the catch.
                            String avg_pts = getPoints(dog);
                            String  breedName = getBreedName(dog);
                            String age = getAgeStr(dog);
                            String wt = getWtStr(dog);
                            String location = getLocation(dog);

                            imageDownloader.displayImage(mAccessToken, dog_slug, mNIV, R.drawable.bg_dog, false);
                            dogNameTv.setText(nameStr);
                            detailsTv.setText(avg_pts + " · " + age + " · " + wt);
                            breedTv.setText(breedName);
                            locationTv.setText(location);

                            // A coloured paw marks a follow already requested; grey means none
                            // yet.
                            if (followRequestedList.contains(dog_slug)) {
                                follow_button.setBackgroundResource(R.drawable.invite_paw);
                            } else {
                                follow_button.setBackgroundResource(R.drawable.invite_paw_grey);
                            }

                            if (myDogList.contains(dog_slug)) {
                                follow_button.setVisibility(View.INVISIBLE);
                            } else {
                                follow_button.setVisibility(View.VISIBLE);
                            }

                            holder.holderLL.addView(dog_view);
                            holder.holderLL.invalidate();


                            follow_button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Checked again at tap time because the set may have changed
                                    // since the card was drawn.
                                    if (followRequestedList.contains(dog_slug)) {
                                        Toast.makeText(context, "Follow request has already sent.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The slug is added before the request goes out so a
                                        // second tap is refused at once; onTaskError removes it if
                                        // the request fails.
                                        followRequestedList.add(dog_slug);
                                        v.setBackgroundResource(R.drawable.invite_paw);
                                        // Redraws all rows so other cards showing the same dog
                                        // pick up the coloured paw.
                                        notifyDataSetChanged();
                                        // Request code 54 is the value onTaskCompleted and
                                        // onTaskError switch on; this adapter receives the result.
                                        Api.get(context).requestInvite(AppSharedPreferences.getAccessToken(context),
                                                dog_slug, PendingInvitationAdapter.this, 54);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Other roles show no dog list, and the avatar is the invited dog's picture
                    // instead of the sender's.
                    holder.holderLL.setVisibility(View.GONE);
                    // OWNER and VET get their own wording; any other role falls back to follow
                    // wording.
                    if (as_a.equalsIgnoreCase("OWNER")) {
                        holder.infoTV.setText("invited you to be an owner of " + dogName);
                    } else if (as_a.equalsIgnoreCase("VET")) {
                        holder.infoTV.setText("invited you to be a vet of " + dogName);
                    } else {
                        holder.infoTV.setText("invited you to follow " + dogName);
                    }
                    final String mAccessToken = AppSharedPreferences.getAccessToken(context);
                    imageDownloader.displayImage(mAccessToken, dogSlug, holder.userIV, R.drawable.bg_dog, false);
                }

                holder.nameTV.setText(userName);
                // Listeners are replaced on every bind, so a recycled button acts for the current
                // row's invitation; nothing happens when no listener was given.
                holder.accept_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onInvitationAccepted(secureID);
                        }
                    }
                });

                // Dismiss passes the numeric invitation id, while accept passes secure_id.
                holder.dismiss_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onInvitationDismissed(invitation_id);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemView;
    }

    /**
     * Turns the dog's country code into a country name in the device's default locale, e.g. "US"
     * gives "United States" on an English device.
     */
    private String getLocation(JSONObject dog) throws Exception{
        String country = dog.getString("country");
        Locale locale = new Locale("", country);
        return locale.getDisplayCountry();
    }

    /**
     * Divides the dog's average daily activity by its points_scale and shows it in thousands with
     * at most one decimal, rounded up.
     */
    private String getPoints(JSONObject dog) throws Exception {
        int points = dog.getJSONObject("analytics").getInt("this_average_daily_activity");
        double scale = dog.getDouble("points_scale");

        // Dividing an int by a double keeps the fraction: 1234 points with scale 1.0 gives 1.234,
        // which CEILING with pattern 0.# formats as 1.3, so "1.3K".
        double val = (points/scale)/1000.0;

        DecimalFormat df = new DecimalFormat("0.#");
        df.setRoundingMode(RoundingMode.CEILING);

        return df.format(val) + "K";
    }

    /**
     * Age from a yyyy-MM-dd birth date to now: whole days under 30 days, 30-day months under 365
     * days, and 365-day years beyond that.
     */
    private String getAgeStr(JSONObject dog) throws Exception{
        String birthDay = dog.getString("birth");

        Calendar cal = Calendar.getInstance();
        Date today = cal.getTime();


        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Parsed in the device time zone; a date not matching the pattern throws and ends the
        // row's binding.
        Date birthDate = dateFormat.parse(birthDay);

        long diff = today.getTime() - birthDate.getTime();
        String str = "0 yrs.";
        // A birth date of today or later leaves "0 yrs.".
        if (diff > 0) {
            // Milliseconds to whole days, truncated. For example, 45 days gives 45/30 = 1, so "1
            // months", and 800 days gives 800/365 = 2, so "2 yrs.".
            long days = diff / 1000 / 86400;
            long months;

            if (days < 30) {
                str = days+" days" ;
            } else if (days < 365) {
                months = days/30 ;
                str = months+" months" ;
            } else {
                str = days/365+" yrs." ;
            }
        }

        return str;
    }

    /**
     * Whole-number weight followed by its unit, e.g. 20 and "kg" give "20 kg".
     */
    private String getWtStr(JSONObject dog) throws Exception{
        int wt_val = dog.getInt("weight");
        String wt_unit = dog.getString("weight_unit");

        return wt_val + " " + wt_unit;
    }

    /**
     * Returns an empty string when breed1 has no name key or its name is JSON null.
     */
    private String getBreedName(JSONObject dog) throws Exception{
        JSONObject breed = dog.getJSONObject("breed1");
        String breedName = "";
        if (breed != null && !breed.isNull("name")) {
            breedName = breed.getString("name");
        }
        return breedName;
    }


    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 54:
                Toast.makeText(context, "Follow request sent successfully", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        switch (requestCode) {
            case 54:
                Toast.makeText(context, "Follow request failed", Toast.LENGTH_SHORT).show();
                String dog_slug = (String) error.get_extras();
                followRequestedList.remove(dog_slug);
                notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Caches one row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        private ImageView userIV;
        private TextView nameTV;
        private TextView infoTV;
        private TextView followTV;
        private Button accept_btn;
        private Button dismiss_btn;
        private LinearLayout holderLL;
    }

    /**
     * Implemented by the owner of the list to act on accept and dismiss taps.
     */
    public interface OnAcceptInvitationListener{
        void onInvitationAccepted(String secureID);
        void onInvitationDismissed(String invitationId);
    }
}
