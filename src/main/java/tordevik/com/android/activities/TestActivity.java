/*
 * Sets up a screen with a horizontally scrolling RecyclerView and handles server replies that send
 * the user on to HomeActivity. onCreate must run first, because it stores the screen width and the
 * layout manager that the inner listener uses when request 20 returns journal posts and builds a
 * MyAdapter. The activity's own onTaskCompleted handles request 2, which opens the daily view from
 * a dog record, and request 46, which opens the post view from a single journal post. After either
 * one the activity finishes itself.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Display;
import android.widget.Toast;

import tordevik.com.android.R;
import tordevik.com.android.adapters.MyAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestActivity extends Activity implements AsyncTaskCompleteListener {

    private RecyclerView recyclerView;
    /**
     * The pattern gives zero-padded year-month-day strings. Lowercase yyyy and dd mean calendar
     * year and day of month.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Screen width in pixels, set in onCreate and passed to MyAdapter when request 20 completes.
     * It stays 0 until onCreate has run.
     */
    private int width;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycle_journal);

        // Reads the default display's size into a Point and keeps only the x value, the width in
        // pixels.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;

        AppSharedPreferences.getAccessToken(this);
        Calendar cal = Calendar.getInstance();
        // The calendar moves forward two days and is formatted as the end date. It then moves back
        // one year from that point, so the start is one year before the end date, not one year
        // before today. For example, the start is today plus two days, one year earlier.
        cal.add(Calendar.DAY_OF_YEAR, 2);
        Date end_date = cal.getTime();
        String endDate = formatter.format(end_date);
        cal.add(Calendar.YEAR, -1);
        Date start_date = cal.getTime();
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a horizontal linear layout manager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Builds a 24-item list: the same four words repeated six times in order.
     */
    private ArrayList<String> getArrayList() {
        ArrayList<String> arrayList = new ArrayList<String>();

        arrayList.add("Hello");
        arrayList.add("Testing");
        arrayList.add("Dog");
        arrayList.add("Walking");

        arrayList.add("Hello");
        arrayList.add("Testing");
        arrayList.add("Dog");
        arrayList.add("Walking");

        arrayList.add("Hello");
        arrayList.add("Testing");
        arrayList.add("Dog");
        arrayList.add("Walking");

        arrayList.add("Hello");
        arrayList.add("Testing");
        arrayList.add("Dog");
        arrayList.add("Walking");

        arrayList.add("Hello");
        arrayList.add("Testing");
        arrayList.add("Dog");
        arrayList.add("Walking");

        arrayList.add("Hello");
        arrayList.add("Testing");
        arrayList.add("Dog");
        arrayList.add("Walking");

        return arrayList;
    }

    @Override
    public void onTaskCompleted(int request, List result) {
        JSONObject object;
        ServiceResponse res;
        // The request code selects how the first ServiceResponse's JSON extras are read. Any other
        // code is ignored.
        switch (request) {
            case 2:
                res = (ServiceResponse) result.get(0);
                object = (JSONObject) res.get_extras();
                try {
                    // A missing "dog" object or field throws a JSONException, which is caught
                    // below, so no HomeActivity is started.
                    JSONObject dog = object.getJSONObject("dog");
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("navigation", "Daily View");
                    intent.putExtra("points_scale", dog.getInt("points_scale"));
                    intent.putExtra("dog_id", dog.getInt("id"));
                    intent.putExtra("dog_name", dog.getString("name"));
                    intent.putExtra("daily_goal", dog.getInt("daily_goal"));
                    intent.putExtra("meet_goals", true);
                    // CLEAR_TOP removes the activities above an existing HomeActivity in the task,
                    // so the user lands back on it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // finish runs after the try/catch, so this screen closes even when parsing failed
                // and nothing was started.
                finish();
                break;
            case 46:
                res = (ServiceResponse) result.get(0);
                object = (JSONObject) res.get_extras();
                try {
                    JSONObject post = object.getJSONObject("journal_post");

                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("navigation", "Post View");

                    // The single post is wrapped in a one-element array so it can be sent as
                    // json_post, with index 0 pointing at it.
                    JSONArray posts = new JSONArray();
                    posts.put(post);

                    intent.putExtra("post_id", post.getInt("id"));
                    intent.putExtra("origin", post.getInt("origin"));
                    intent.putExtra("hasPicture", post.getBoolean("has_picture"));
                    intent.putExtra("activity", post.getString("activity"));
                    intent.putExtra("userName", post.getString("user_name"));
                    intent.putExtra("date", post.getString("date"));
                    intent.putExtra("note", post.getString("note"));
                    intent.putExtra("user_liked", post.getBoolean("user_has_liked"));
                    intent.putExtra("json_post", posts.toString());
                    intent.putExtra("index", 0);
                    startActivity(intent);

                    finish();
                }catch (Exception e) {
                    e.printStackTrace();
                    // Unlike request 2, finish is called inside both branches. The result is the
                    // same: the activity closes either way.
                    finish();
                }
                break;
            default:break;
        }

    }

    @Override
    public void onTaskError(int request, ServiceResponse error) {

    }

    /**
     * Listener for journal post requests. It reacts only to request 20; other request ids pass
     * through the switch with no effect.
     */
    private final AsyncTaskCompleteListener mTestListener = new AsyncTaskCompleteListener() {

        // Holds the enclosing activity, used as the Context for the error toast.
        private final Context mContext = TestActivity.this;
        @Override
        public void onTaskCompleted(int requestId, List result) {
            switch (requestId) {
                case 20:
                    try {
                        ServiceResponse res = (ServiceResponse) result.get(0);
                        JSONObject object = (JSONObject) res.get_extras();
                        JSONArray posts = object.getJSONArray("journal_posts");
                        Toast.makeText(TestActivity.this, "Journal Post size #" + posts.length(), Toast.LENGTH_SHORT).show();
                        // Builds the adapter from the whole posts array and the width stored in
                        // onCreate. The null third argument is passed as is.
                        MyAdapter adapter = new MyAdapter(posts, width, null);
                        recyclerView.setAdapter(adapter);
                        System.out.println(object.toString());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onTaskError(int requestId, ServiceResponse errorResponse) {
            switch (requestId) {
                case 20:
                    Toast.makeText(mContext, "Error in reading the journal posts", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
