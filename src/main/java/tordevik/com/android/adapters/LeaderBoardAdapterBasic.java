/*
 * Lists leaderboard entries from fourth place on, reading each row from the shared list at
 * position plus three. A row shows its rank, name, last sync and the points for the chosen
 * category, with a round user image or a square dog image loaded by slug. Tapping a dog row stores
 * that dog as current and opens its home screen. Tapping a DISCOVER dog instead requests its info
 * as request type 2, and onTaskCompleted shows the reply in a dialog.
 */
package tordevik.com.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import tordevik.com.android.ImageCache.ImageDownloaderSquare;
import tordevik.com.android.ImageCache.ImageDownloaderUserCircle;
import tordevik.com.android.R;
import tordevik.com.android.activities.DogHomeActivity;
import tordevik.com.android.activities.LeaderBoardActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.DogViewDialog;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.TopDogElement;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeaderBoardAdapterBasic extends BaseAdapter implements AsyncTaskCompleteListener {


    /**
     * Held by reference as passed in, so changes the caller makes to the list show up here.
     * Indexes 0 to 2 are never displayed by this adapter.
     */
    private ArrayList<TopDogElement> mDogList;
    public ImageDownloaderSquare imageDownloader;
    public ImageDownloaderUserCircle imageCircleDownloader;
    private String accessToken;
    private Context context;
    private LeaderBoardActivity.Category category;

    public LeaderBoardAdapterBasic(ArrayList<TopDogElement> currentDogList,
                                   LeaderBoardActivity.Category category, Context context) {
        mDogList = currentDogList;
        this.context = context;
        this.category = category;
        imageDownloader = ImageDownloaderSquare.getInstance(context);
        imageCircleDownloader = ImageDownloaderUserCircle.getInstance(context);
        accessToken = AppSharedPreferences.getAccessToken(context);
    }


    // The first three dogs are shown elsewhere; at least three rows are always listed.
    @Override
    public int getCount() {
        // Example: 2 dogs or 5 dogs both give 3 rows, and rows beyond the list carry only a rank.
        // 8 dogs give 5 rows, ranked #4 to #8.
        if (mDogList.size() < 6) {
            return 3;
        }
        return mDogList.size() - 3;
    }

    @Override
    public Object getItem(int position) {
        // Padding rows have no dog behind them. For example, position 1 with a 4-dog list would
        // need index 4, so this returns null.
        if (position + 3 < mDogList.size())
            return mDogList.get(position + 3);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder holder;
        // Holder pattern: a new row inflates its layout, looks up its children and sets their
        // fonts once, and recycled rows take the holder back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.leaderboard_item, parent, false);
            holder = new ViewHolder();
            holder.dogImage = convertView.findViewById(R.id.imageView);
            holder.positionTV = convertView.findViewById(R.id.position_tv);
            holder.dogName = convertView.findViewById(R.id.dog_name_tv);
            holder.lastSync = convertView.findViewById(R.id.last_sync_tv);
            holder.pointsTV = convertView.findViewById(R.id.points_tv);
            holder.lastSync.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
            holder.pointsTV.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
            holder.dogName.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
            holder.positionTV.setTypeface(Utils.getTypeFace(parent.getContext(), Utils.Fonts.brandon_bold));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The rank is position plus four, so row 0 reads #4, matching index 3 in the list.
        holder.positionTV.setText("#" + (position + 4));
        // Only rows backed by a dog get their name, sync time, points and image set; padding rows
        // get their rank and have the rest cleared.
        if (mDogList.size() > position + 3) {
            TopDogElement teElement = mDogList.get(position + 3);
            holder.dogName.setText(teElement.getName().toUpperCase());
            holder.lastSync.setText(teElement.getLastSyncTime());
            // Points stay 0 if the category matches none of the three cases.
            int points = 0;
            switch (category) {
                case WEEKLY:
                    points = teElement.getPoints_weekly();
                    break;
                case MONTHLY:
                    points = teElement.getPoints_monthly();
                    break;
                case ALL_TIME:
                    points = teElement.getPoints_lifetime();
                    break;
            }
            holder.pointsTV.setText(points + "");

            // Users get the circular image with a user placeholder, and dogs get the square image
            // with a dog placeholder. Both are looked up by slug with the stored access token.
            if (teElement.isUser()) {
                imageCircleDownloader.displayUserImage(accessToken, teElement.getSlug(), holder.dogImage, R.drawable.ic_user);
            } else {
                imageDownloader.displayImage(accessToken,
                        teElement.getSlug(), holder.dogImage, R.drawable.default_dog);
            }
        } else {
            holder.dogName.setText("");
            holder.lastSync.setText("");
            holder.pointsTV.setText("");
            holder.dogImage.setTag(null);
            holder.dogImage.setImageResource(R.drawable.default_dog);
        }


        // A new listener is attached on every bind, so it captures the position this view
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // On a padding row this get throws IndexOutOfBoundsException. The catch below
                    // prints it, so the tap does nothing.
                    TopDogElement top5Dog = mDogList.get(position + 3);

                    // Users and DISCOVER dogs never open the home screen. Only DISCOVER dogs start
                    // a getDogInfo request tagged 2, which is answered in onTaskCompleted.
                    if (top5Dog.isUser() || top5Dog.getRelation().equals("DISCOVER")) {
                        if (top5Dog.getRelation().equals("DISCOVER")) {
                            Api.get(context).getDogInfo(accessToken
                                    , top5Dog.getSlug(),
                                    LeaderBoardAdapterBasic.this, 2);
                        }
                        return;
                    }
                    String dog_slug = top5Dog.getSlug();
                    String dog_name = top5Dog.getName();

                    // The chosen dog is saved as the current dog in preferences before
                    // DogHomeActivity starts; the activity also gets the slug as an extra.
                    AppSharedPreferences.setCurrentDogSlug(parent.getContext(), dog_slug);
                    AppSharedPreferences.setCurrentDogName(parent.getContext(), dog_name);
                    Intent intent = new Intent(context, DogHomeActivity.class);
                    intent.putExtra("dog_slug", dog_slug);
                    parent.getContext().startActivity(intent);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        public ImageView dogImage;
        public TextView dogName, lastSync, positionTV, pointsTV;
    }


    @Override
    public void onTaskCompleted(int requestType, List response) {
        // Only request type 2 is handled. The first response's extras are taken as the dog JSON
        // for the dialog.
        if (requestType == 2) {
            JSONObject dog = (JSONObject) ((ServiceResponse)response.get(0) )
                    .get_extras();
            new DogViewDialog(context, dog, accessToken).showDialog();
        }
    }

    /**
     * Errors are ignored, so a failed info request shows nothing to the user.
     */
    @Override
    public void onTaskError(int requestType, ServiceResponse response) {

    }
}
