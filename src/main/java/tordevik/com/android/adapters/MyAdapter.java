package tordevik.com.android.adapters;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tordevik.com.android.components.PostView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    private JSONArray mDataset;
    private int mWidth;
    private View.OnClickListener listener;


    public void add(int position, JSONObject item) {
        try {
            for (int i = mDataset.length(); i > position; i--) {
                mDataset.put(i, mDataset.get(i - 1));
            }
            mDataset.put(position, item);
            notifyItemInserted(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the posts of a page fetched after this adapter was made: those of posts past the
     * ones it already holds, since each page comes with all the posts before it.
     */
    public void appendNewPosts(JSONArray posts) {
        try {
            for (int i = mDataset.length(); i < posts.length(); i++) {
                mDataset.put(posts.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the unread flag of the post at this position, so it is drawn read when bound again.
     */
    public void markJsonPostRead(int position) {
        try {
            ((JSONObject) mDataset.get(position)).getJSONObject("post").put("unread", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public MyAdapter(JSONArray myDataset, int width, View.OnClickListener listener) {
        mDataset = myDataset;
        this.mWidth = width;
        this.listener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        PostView postView = null;
        try {
            postView = new PostView(parent.getContext(), (JSONObject) mDataset.get(0), 1, mDataset.toString(), (int)(mWidth * 0.38), parent.getHeight());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(mWidth * 0.38), ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(10, 0, 0, 0);
            postView.setLayoutParams(lp);
            postView.setOnClickListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyAdapter.ViewHolder vh = new MyAdapter.ViewHolder(postView);
        return vh;
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        try {
            JSONObject jsonObject = (JSONObject) mDataset.get(position);
            holder.mPostView.setData(jsonObject, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.length();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public PostView mPostView;
        public ViewHolder(View v) {
            super(v);
            mPostView = (PostView)v;
        }
    }
}
