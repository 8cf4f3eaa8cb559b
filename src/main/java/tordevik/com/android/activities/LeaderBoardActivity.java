/*
 * Shows a ranked board of dogs with weekly, monthly and all-time tabs. onCreate asks Api for the
 * board, and onTaskCompleted loads the returned "top_dog_board" array into dogList, sorts it and
 * calls initializeData. initializeData fills three header slots from the first three entries and
 * hands the whole list to a LeaderBoardAdapter. Tapping a tab changes currentCategory, re-sorts
 * dogList and redraws. currentCategory is the one value that picks both the sort key and the shown
 * points, so sortDogList must run before initializeData.
 */
package tordevik.com.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import tordevik.com.android.ImageCache.ImageDownloaderSquare;
import tordevik.com.android.R;
import tordevik.com.android.adapters.LeaderBoardAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.components.MenuView;
import tordevik.com.android.components.SquareImageView;
import tordevik.com.android.components.ToolBarView;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles its own clicks and also receives Api results through onTaskCompleted and onTaskError.
 */
public class LeaderBoardActivity extends TordeVikActivity implements View.OnClickListener, AsyncTaskCompleteListener {
    private ToolBarView toolBar;
    private ScrollView scrollView;
    private ListView mListView;
    private TextView requestInviteIv;
    private String mAccessToken;

    private TextView weekly_tv;
    private TextView monthly_tv;
    private TextView alltime_tv;

    private SquareImageView dogImage1;
    private SquareImageView dogImage2;
    private SquareImageView dogImage3;

    private TextView dogNameTV1, pointsTV1, lastSyncTV1;
    private TextView dogNameTV2, pointsTV2, lastSyncTV2;
    private TextView dogNameTV3, pointsTV3, lastSyncTV3;


    public ImageDownloaderSquare imageDownloader;
    /**
     * Holds the parsed board entries; sortDogList reorders it in place for the current tab.
     */
    private ArrayList<JSONObject> dogList = new ArrayList<>();

    public enum Category {
        WEEKLY, MONTHLY, ALL_TIME
    }

    /**
     * Starts as WEEKLY, which matches the weekly tab that setFonts highlights at startup.
     */
    private Category currentCategory = Category.WEEKLY;
    /**
     * Read from the "show_discovery" extra; it decides what a tap on request_invite does.
     */
    private boolean showDiscover;
    private MenuView menuView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccessToken = AppSharedPreferences.getAccessToken(this);
        setContentView(R.layout.activity_leader_board_scroll);
        imageDownloader = ImageDownloaderSquare.getInstance();

        // 47 is the request code that onTaskCompleted switches on to recognise this reply.
        Api.get(this).getLeaderBoardInfo(mAccessToken, this, 47);
        initializeViews();


        String name = getIntent().getStringExtra("userName");
        // Falls back to -1 when the launching intent carries no "user_id" extra.
        int user_id= getIntent().getIntExtra("user_id",-1);
        showDiscover = getIntent().getBooleanExtra("show_discovery", false);

        // menuView is only assigned in initializeViews, so these calls must stay after it.
        menuView.showDiscovery(showDiscover);
        menuView.showProfilePic(user_id,name);
        setFonts();

    }

    private void setFonts() {
        weekly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
        monthly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
        alltime_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
        dogNameTV1.setTypeface(Utils.getTypeFace(getApplicationContext(), Utils.Fonts.brandon_bold));
        dogNameTV2.setTypeface(Utils.getTypeFace(getApplicationContext(), Utils.Fonts.brandon_bold));
        dogNameTV3.setTypeface(Utils.getTypeFace(getApplicationContext(), Utils.Fonts.brandon_bold));
        lastSyncTV1.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
        lastSyncTV2.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
        lastSyncTV3.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
        pointsTV1.setTypeface(Utils.getTypeFace(getApplicationContext(), Utils.Fonts.brandon_bold));
        pointsTV2.setTypeface(Utils.getTypeFace(getApplicationContext(), Utils.Fonts.brandon_bold));
        pointsTV3.setTypeface(Utils.getTypeFace(getApplicationContext(), Utils.Fonts.brandon_bold));
        requestInviteIv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));

        // Gives the weekly tab the highlight colour used for the selected tab, in line with the
        // default category.
        weekly_tv.setTextColor(Color.parseColor("#30CDD7"));
        weekly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
        }


    private void initializeViews() {
        toolBar = (ToolBarView) findViewById(R.id.toolbar);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        mListView = (ListView) findViewById(R.id.leader_list_view);
        requestInviteIv = (TextView) findViewById(R.id.request_invite);

        weekly_tv = (TextView) findViewById(R.id.weekly_tv);
        monthly_tv = (TextView) findViewById(R.id.monthly_tv);
        alltime_tv = (TextView) findViewById(R.id.alltime_tv);

        dogImage1 = (SquareImageView) findViewById(R.id.dog_iv1);
        dogImage2 = (SquareImageView) findViewById(R.id.dog_iv2);
        dogImage3 = (SquareImageView) findViewById(R.id.dog_iv3);

        dogNameTV1 = (TextView) findViewById(R.id.dog_name_1);
        lastSyncTV1 = (TextView) findViewById(R.id.last_sync_tv_1);
        pointsTV1 = (TextView) findViewById(R.id.points_1);

        dogNameTV2 = (TextView) findViewById(R.id.dog_name_2);
        lastSyncTV2 = (TextView) findViewById(R.id.last_sync_tv_2);
        pointsTV2 = (TextView) findViewById(R.id.points_2);

        dogNameTV3 = (TextView) findViewById(R.id.dog_name_3);
        lastSyncTV3 = (TextView) findViewById(R.id.last_sync_tv_3);
        pointsTV3 = (TextView) findViewById(R.id.points_3);

        menuView = (MenuView) findViewById(R.id.menu_view);
        menuView.setActivity(this);


        toolBar.setTitle("TOP DOG BOARD");

        // A tap on the first name only marks it selected and loads no new data.
        dogNameTV1.setOnClickListener(this);

        toolBar.setOnClickListener(this);
        requestInviteIv.setOnClickListener(this);
        weekly_tv.setOnClickListener(this);
        monthly_tv.setOnClickListener(this);
        alltime_tv.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.trackScreen(FBApplication.get(), "Leader Board");

    }


    @Override
    public void onBackPressed() {
        // Back closes an open menu first; only when the menu is hidden does the activity finish
        // with the slide-out animation.
        if (menuView.getScrollVisibility() == View.VISIBLE)
            closeMenu();
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.menu_iv:
                menuView.setVisibility(View.VISIBLE);
                break;
            // Each tab case restyles all three tabs so only the tapped one carries the highlight
            // colour and medium font. It then sets the category, re-sorts and redraws.
            case R.id.weekly_tv:
                weekly_tv.setTextColor(Color.parseColor("#30CDD7"));
                monthly_tv.setTextColor(Color.parseColor("#848484"));
                alltime_tv.setTextColor(Color.parseColor("#848484"));
                weekly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                monthly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                alltime_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));

                currentCategory = Category.WEEKLY;
                // Sorting must come before initializeData, because the header slots read the first
                // three list entries.
                sortDogList(currentCategory);
                initializeData();
                break;
            case R.id.monthly_tv:
                monthly_tv.setTextColor(Color.parseColor("#30CDD7"));
                weekly_tv.setTextColor(Color.parseColor("#848484"));
                alltime_tv.setTextColor(Color.parseColor("#848484"));
                monthly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                weekly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                alltime_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                currentCategory = Category.MONTHLY;
                sortDogList(currentCategory);

                initializeData();

                break;
            case R.id.alltime_tv:
                alltime_tv.setTextColor(Color.parseColor("#30CDD7"));
                monthly_tv.setTextColor(Color.parseColor("#848484"));
                weekly_tv.setTextColor(Color.parseColor("#848484"));
                alltime_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_MEDIUM));
                monthly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                weekly_tv.setTypeface(AppFonts.getTypeface(AppFonts.CUSTOM_FONT_AVENIR_BOOK));
                currentCategory = Category.ALL_TIME;
                sortDogList(currentCategory);
                initializeData();
                break;
            case R.id.dog_name_1:
                dogNameTV1.setSelected(true);
                break;
            case R.id.request_invite:
                // With discovery on, the menu's discover view opens in place. Otherwise a browser
                // intent opens the invite page.
                if (showDiscover)
                    menuView.showDiscoverDogs();
                else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dogtracker.example/request-invite/"));
                    startActivity(browserIntent);
                }

                break;

        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case 47:
                // Expects the first result element to be a ServiceResponse whose extras are a
                // JSONObject.
                ServiceResponse s = (ServiceResponse) result.get(0);
                JSONObject j = (JSONObject) s.get_extras();

                try {
                    // Clearing first means a repeated reply replaces the board instead of
                    // appending to it.
                    dogList.clear();
                    JSONArray array = j.getJSONArray("top_dog_board");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = (JSONObject) array.get(i);
                        dogList.add(json);
                    }
                    // Re-sorts by whichever tab is selected when the reply arrives, not always by
                    // weekly.
                    sortDogList(currentCategory);
                    initializeData();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

        }

    }

    private void initializeData() {
        try {
            // Fills at most three header slots. With fewer entries, the remaining slots keep
            // whatever they showed before.
            for (int i = 0; i < dogList.size() && i < 3; i++) {
                JSONObject json = dogList.get(i);
                String slug = json.getString("slug");
                String name = json.getString("name");
                String lastSyncTime = json.getString("last_sync_localtime");
                String time = Utils.getLastSyncText(lastSyncTime);

                // This lifetime value is only a starting value; the switch below replaces it with
                // the current category's field.
                int points = json.getInt("lifetime_points");

                switch (currentCategory) {
                    case WEEKLY:
                        points = json.getInt("weekly_points");
                        break;
                    case MONTHLY:
                        points = json.getInt("monthly_points");
                        break;
                    case ALL_TIME:
                        points = json.getInt("lifetime_points");
                        break;
                }

                // Displayed points are divided by the dog's points scale
                float points_scale = (float) json.getDouble("points_scale");
                // The cast truncates toward zero. With weekly_points 1001 and points_scale 2.0,
                // 500.5 becomes 500.
                points = (int) (points / points_scale);

                // Uses US grouping regardless of device locale, so 25000 shows as "25,000".
                String ptsText = NumberFormat.getNumberInstance(Locale.US).format(points);

                // The index i picks the header slot; its rank label is i + 1.
                switch (i) {
                    case 0:
                        dogNameTV1.setText("#1 " + name.toUpperCase());
                        pointsTV1.setText(ptsText + "");
                        imageDownloader.displayImage(mAccessToken, slug, dogImage1, R.drawable.default_dog);
                        lastSyncTV1.setText(time);
                        break;
                    case 1:
                        dogNameTV2.setText("#2 " + name.toUpperCase());
                        pointsTV2.setText(ptsText + "");
                        imageDownloader.displayImage(mAccessToken, slug, dogImage2, R.drawable.default_dog);
                        lastSyncTV2.setText(time);
                        break;
                    case 2:
                        dogNameTV3.setText("#3 " + name.toUpperCase());
                        pointsTV3.setText(ptsText + "");
                        imageDownloader.displayImage(mAccessToken, slug, dogImage3, R.drawable.default_dog);
                        lastSyncTV3.setText(time);
                        break;
                }
            }

            // The adapter receives the whole sorted list, top three included, along with the
            // category it should display.
            LeaderBoardAdapter adapter = new LeaderBoardAdapter(dogList, currentCategory);
            mListView.setAdapter(adapter);
            // Expands the ListView to its full content height so it can scroll as part of the
            // outer ScrollView.
            setListViewHeightBasedOnChildren(mListView);

            // Posted to run after the pending layout, so the reset to the top is not undone by the
            // height change just requested.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.setScrollY(0);
                }
            });

        } catch (Exception e) {
            // Any missing field aborts the rest of the update, so slots after the failing entry
            // and the list keep their old contents.
            e.printStackTrace();
        }
    }

    /**
     * Orders entries by the category's points field, highest first. With lhs at 10 and rhs at 30,
     * compare returns 20, which puts rhs ahead. Collections.sort is stable, so tied dogs keep
     * their earlier order.
     */
    private void sortDogList(Category category) {
        switch (category) {
            case WEEKLY:
                Collections.sort(dogList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        // If reading a field throws, any value not yet read stays 0. A missing lhs
                        // field therefore makes the pair compare as equal.
                        int lhsPoints = 0, rhsPoints = 0;
                        try {
                            lhsPoints = lhs.getInt("weekly_points");
                            rhsPoints = rhs.getInt("weekly_points");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return rhsPoints - lhsPoints;
                    }
                });

                break;
            case MONTHLY:
                Collections.sort(dogList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        int lhsPoints = 0, rhsPoints = 0;
                        try {
                            lhsPoints = lhs.getInt("monthly_points");
                            rhsPoints = rhs.getInt("monthly_points");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return rhsPoints - lhsPoints;
                    }
                });
                break;
            case ALL_TIME:
                Collections.sort(dogList, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject lhs, JSONObject rhs) {
                        int lhsPoints = 0, rhsPoints = 0;
                        try {
                            lhsPoints = lhs.getInt("lifetime_points");
                            rhsPoints = rhs.getInt("lifetime_points");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return rhsPoints - lhsPoints;
                    }
                });
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        // Shown for any failed request code, and the board is left as it was.
        Toast.makeText(this, "Unable to get leader board info. Please try again.", Toast.LENGTH_SHORT).show();
    }

    private void closeMenu() {
        menuView.closeMenu();

    }

    /**
     * Sets the ListView's height to the sum of its measured rows plus dividers, so it shows every
     * row without scrolling on its own.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        // UNSPECIFIED mode lets each row report its natural size instead of being held to the list
        // width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passing the previous view back as the convertView lets the adapter reuse one row
            // view for all measurements.
            view = listAdapter.getView(i, view, listView);
            // Only the first view gets layout parameters here. The later rows come from the
            // adapter through convertView, so they need none of their own.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Counts one divider between each pair of rows. For example, 5 rows of 100 px with a 2 px
        // divider give 500 + 4×2 = 508.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        // Asks for a new layout pass so the new height takes effect.
        listView.requestLayout();
    }
}
