/*
 * On view creation it requests the leader board. onTaskCompleted turns the response into
 * TopDogElement rows and hands them to a new TopDogLazyPageAdapter. The adapter calls onLoad to
 * hide the progress bar. The labels and the pager are kept in step both ways: a label click sets
 * the page, and onPageSelected highlights the matching label.
 */
package tordevik.com.android.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import tordevik.com.android.R;
import tordevik.com.android.activities.HomePackActivity;
import tordevik.com.android.adapters.TopDogLazyPageAdapter;
import tordevik.com.android.adapters.TopDogPagerAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.fonts.AppFonts;
import tordevik.com.android.models.TopDogElement;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The top dog board of the pack screen: the leader board (weekly, monthly, all time) paged by a
 * TopDogLazyPageAdapter, with the weekly / monthly / all-time labels choosing the page.
 */
public class TopDogBoardFragment extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener,
        TopDogPagerAdapter.IOnloadInterface, ViewPager.OnPageChangeListener {

    public static final String FRAGMENT_TAG = TopDogBoardFragment.class.getName();
    /**
     * The code onTaskCompleted matches to recognise the leader-board response.
     */
    private static final int REQUEST_CODE_LEADER_BOARD = 47;

    private ViewPager mPager;
    private ProgressBar mProgress;
    private TextView weekly_tv;
    private TextView monthly_tv;
    private TextView alltime_tv;

    public static TopDogBoardFragment newInstance() {
        return new TopDogBoardFragment();
    }

    public TopDogBoardFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_top_dog_board, container, false);
        mPager = (ViewPager) view.findViewById(R.id.top_dog_pager);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
        weekly_tv = (TextView) view.findViewById(R.id.weekly_tv);
        monthly_tv = (TextView) view.findViewById(R.id.monthly_tv);
        alltime_tv = (TextView) view.findViewById(R.id.alltime_tv);

        weekly_tv.setOnClickListener(this);
        monthly_tv.setOnClickListener(this);
        alltime_tv.setOnClickListener(this);
        mPager.addOnPageChangeListener(this);
        // Highlights weekly up front, because the pager starts on page 0 and onPageSelected does
        // not report that first page.
        selectCategory(0);

        ((HomePackActivity) getActivity()).setTitleText(getString(R.string.top_dog_board_title));

        // The response arrives later, in onTaskCompleted, which then builds the pages.
        Api.get(getContext()).getLeaderBoardInfo(AppSharedPreferences.getAccessToken(getContext()), this, REQUEST_CODE_LEADER_BOARD);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weekly_tv:
                mPager.setCurrentItem(0);
                break;
            case R.id.monthly_tv:
                mPager.setCurrentItem(1);
                break;
            case R.id.alltime_tv:
                mPager.setCurrentItem(2);
                break;
        }
    }

    /**
     * Highlights the label of the page shown (0 weekly, 1 monthly, 2 all time).
     */
    private void selectCategory(int position) {
        // The array order matches the page indexes used in onClick and onPageSelected.
        TextView[] labels = {weekly_tv, monthly_tv, alltime_tv};
        for (int i = 0; i < labels.length; i++) {
            labels[i].setTextColor(Color.parseColor(i == position ? "#30CDD7" : "#848484"));
            labels[i].setTypeface(AppFonts.getTypeface(i == position ? AppFonts.CUSTOM_FONT_AVENIR_MEDIUM : AppFonts.CUSTOM_FONT_AVENIR_BOOK));
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List result) {
        switch (requestCode) {
            case REQUEST_CODE_LEADER_BOARD:
                // The fragment may be detached by the time the response arrives. In that case it
                // returns without touching views or the context.
                if (getActivity() == null) {
                    return;
                }
                ArrayList<TopDogElement> topDogList = new ArrayList<>();
                try {
                    JSONObject j = (JSONObject) ((ServiceResponse) result.get(0)).get_extras();
                    JSONArray array = j.getJSONArray("top_dog_board");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        // User rows show first_name and other rows show name; "slug" is read with
                        // getString, so its absence throws.
                        boolean isUser = json.optBoolean("is_user");
                        // Points are shown divided by the dog's points scale
                        double points_scale = json.optDouble("points_scale", 1);
                        // The int casts truncate. With a scale of 2, 250 weekly points show as 125
                        // and 7 show as 3, while the default scale of 1 leaves points unchanged.
                        topDogList.add(new TopDogElement(json.getString("slug"),
                                isUser ? json.getString("first_name") : json.getString("name"),
                                (int) (json.optInt("weekly_points") / points_scale),
                                (int) (json.optInt("monthly_points") / points_scale),
                                (int) (json.optInt("lifetime_points") / points_scale),
                                Utils.getLastSyncTextFromUTC(json.optLong("last_sync_epoch_timestamp")),
                                isUser, json.optString("relation")));
                    }
                } catch (Exception e) {
                    // Rows parsed before the failure are kept. The adapter is still set below,
                    // with a partial or empty list.
                    e.printStackTrace();
                    Toast.makeText(getContext(), R.string.top_dog_board_error, Toast.LENGTH_SHORT).show();
                }
                // This fragment is passed as the load listener, so onLoad hides the progress bar.
                mPager.setAdapter(new TopDogLazyPageAdapter((HomePackActivity) getActivity(), topDogList, this));
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse error) {
        if (getActivity() == null) {
            return;
        }
        // No page will load after an error, so the progress bar is hidden here instead of in
        // onLoad.
        mProgress.setVisibility(View.GONE);
        Toast.makeText(getContext(), R.string.top_dog_board_error, Toast.LENGTH_SHORT).show();
    }

    /**
     * A page of the board is built: the loading bar goes away.
     */
    @Override
    public void onLoad() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onPageSelected(int position) {
        // Covers swipes as well as label clicks, since both end in a page selection.
        selectCategory(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
