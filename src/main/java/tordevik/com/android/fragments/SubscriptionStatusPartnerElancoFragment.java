/*
 * Shows a partner introduction page: it fetches the partner's intro text and image, reveals them
 * when they arrive, then moves on to the subscription selection screen. The button advances, and a
 * failed fetch also advances after a toast, so the page never blocks the flow. Advancing replaces
 * the container's fragment with SubscriptionSelectFragment and adds the transaction to the back
 * stack, so Back pops back here. When the host is not SubscriptionStatusActivity, the host's back
 * control is hidden while this page lives and restored in onDestroy.
 */
package tordevik.com.android.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import tordevik.com.android.R;
import tordevik.com.android.activities.SubscriptionStatusActivity;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.BitmapUtils;
import tordevik.com.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionStatusPartnerElancoFragment extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

    private Button button;
    private TextView textView;
    private ProgressBar progressBar;
    /**
     * backIv stays null when the host is SubscriptionStatusActivity, which makes the restore in
     * onDestroy do nothing.
     */
    private ImageView imageView, backIv;

    //data
    private String intro_header, intro_text, intro_image_url;

    private Dog dog;

    public static SubscriptionStatusPartnerElancoFragment newInstance() {
        return new SubscriptionStatusPartnerElancoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_subscription_status_partner_elanco, container, false);
        // Host-saved state takes priority over this fragment's own bundle.
        Bundle savedMainFragmentState = ((CommonFragmentContainer)requireActivity()).getSavedMainFragmentState();
        if(savedMainFragmentState != null) {
            dog = savedMainFragmentState.getParcelable("dog");
        }else if(savedInstanceState != null){
            dog = savedInstanceState.getParcelable("dog");
        }
        // Views are bound before the request goes out, so the reply handler finds them set.
        initUI(view);
        Api.get(requireContext()).getPartnerPagesText(this, "ELANCO", 111);
        return view;
    }

    private void initUI(View v){
        textView = v.findViewById(R.id.sse_tv);
        button = v.findViewById(R.id.sse_btn);
        progressBar = v.findViewById(R.id.sse_prgrs);
        imageView = v.findViewById(R.id.sse_iv);
        // SubscriptionStatusActivity keeps its back control; every other host loses it for this
        // page's lifetime.
        if(!(requireActivity() instanceof SubscriptionStatusActivity)){
            // hide the host's back arrow while this page is shown
            backIv = requireActivity().findViewById(R.id.back_iv);
            // Falls back to the id back when back_iv is not found.
            if(backIv == null){
                backIv = requireActivity().findViewById(R.id.back);
            }
            if(backIv != null){
                backIv.setVisibility(View.GONE);
            }
        }

        textView.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));
        button.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_black));
        button.setOnClickListener(this);
    }

    /**
     * Sets intro_text as plain text, not HTML, and ignores image loading failures so the text and
     * button still appear.
     */
    private void gotData(){
        textView.setText(intro_text);
        BitmapUtils.showPictureFromUrl(imageView, intro_image_url);
        // GONE frees the spinner's space for the revealed views.
        progressBar.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the dog's complementary months to the current time, so dog must be non-null; for
     * example, adding 1 month to the 31st of a month followed by a 30-day month gives the 30th,
     * because Calendar clamps the day of month.
     */
    private String getRenewalDate(){
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, dog.get_complementary_duration_months());

        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        return sdf.format(c.getTime());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both ids lead to the same step.
            case R.id.sse_btn:
            case R.id.next:
                goOn();
                break;
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List responses) {
        switch (requestCode){
            case 111:
                // The cast sits inside case 111, so replies for other request codes are never
                // read.
                JSONObject json = (JSONObject)((ServiceResponse)responses.get(0)).get_extras();
                    try {
                        // A missing key throws JSONException, which is only logged; gotData then
                        // never runs and the views are not revealed.
                        json = json.getJSONObject("partner_pages_text");
                        intro_header = json.getString("intro_header");
                        intro_text = json.getString("intro_text");
                        intro_image_url = json.getString("intro_image_url");
                        gotData();
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse response) {
        switch (requestCode){
            case 111:
                // A failed fetch is not retried: the toast is shown and the flow moves straight on
                // to plan selection.
                Toast.makeText(requireContext(), R.string.network_connection_err, Toast.LENGTH_SHORT).show();
                goOn();
                break;
        }
    }

    private void goOn(){
        // Slides in from the right on enter and out to the right on pop, with no animation for
        // exit or pop-enter.
        requireActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                .replace(R.id.container, SubscriptionSelectFragment.newInstance())
                .addToBackStack("billingFragment")
                .commit();
    }

    @Override
    public void onDestroy() {
        // Non-null only when initUI looked it up, so SubscriptionStatusActivity hosts are left
        // untouched.
        if(backIv != null){
            backIv.setVisibility(View.VISIBLE);
        }
        super.onDestroy();
    }
}
