/*
 * Shows a partner consent page. On creation it requests the partner's page texts, and when they
 * arrive it renders the consent HTML and image and reveals the controls. Tapping the static text
 * opens a fixed terms page in a browser. The button and the opt-out text both store the user's
 * choice locally, then send it to the server with the consent identifier from the first reply. A
 * completed save tells the host container to finish, while a failed text fetch shows a toast and
 * asks again; the host's back control stays hidden until onDestroy restores it.
 */
package tordevik.com.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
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
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.models.Dog;
import tordevik.com.android.utils.BitmapUtils;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement CommonFragmentContainer, because requireActivity() is cast to
 * it both for saved state and for finishing the flow.
 */
public class SubscriptionStatusPartnerElancoAgreementFragment extends Fragment implements View.OnClickListener, AsyncTaskCompleteListener {

    private ImageView imageView;

    private TextView textView, staticTextView, optOutTextView;
    private Button button;
    private ProgressBar progressBar;
    private int textRetries = 0;

    private Dog dog;

    //data
    private String consent_text, consent_header, consent_image_url, consent_identifier;
    /**
     * A fixed address opened by the static text; no server reply changes it.
     */
    private static String consent_url = "https://www.petvendor.example/terms/partner/";
    /**
     * Lives in the activity's layout, not in this fragment's view, so hiding it outlives the
     * fragment unless onDestroy shows it again.
     */
    private View backIv;

    public static SubscriptionStatusPartnerElancoAgreementFragment newInstance() {
        return new SubscriptionStatusPartnerElancoAgreementFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_subscription_status_partner_agreement_elanco, container, false);
        // The host's saved main state takes priority over this fragment's own bundle; dog stays
        // null when neither holds one.
        Bundle savedMainFragmentState = ((CommonFragmentContainer)requireActivity()).getSavedMainFragmentState();
        if(savedMainFragmentState != null) {
            dog = savedMainFragmentState.getParcelable("dog");
        }else if(savedInstanceState != null){
            dog = savedInstanceState.getParcelable("dog");
        }
        // Request code 111 routes the reply to the text-parsing branch of onTaskCompleted.
        Api.get(requireContext()).getPartnerPagesText(this, "ELANCO", 111);
        initUI(view);
        return view;
    }

    private void initUI(View v){
        imageView = v.findViewById(R.id.sse_iv);
        textView = v.findViewById(R.id.sse_tv);
        staticTextView = v.findViewById(R.id.sse_stv);
        optOutTextView = v.findViewById(R.id.sse_ootv);
        button = v.findViewById(R.id.sse_btn);
        progressBar = v.findViewById(R.id.sse_prgrs);
        // Tries back_iv first, then back; if neither exists nothing is hidden and onDestroy has
        // nothing to restore.
        backIv = requireActivity().findViewById(R.id.back_iv);
        if(backIv == null){
            backIv = requireActivity().findViewById(R.id.back);
        }
        if(backIv != null){
            backIv.setVisibility(View.GONE);
        }

        textView.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));
        staticTextView.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));
        optOutTextView.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));
        button.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_black));

        staticTextView.setOnClickListener(this);
        optOutTextView.setOnClickListener(this);
        button.setOnClickListener(this);
    }

    /**
     * Runs only after a parsed reply has filled all four consent fields; compact HTML mode uses
     * the flag-taking overload available from API 24, and older versions use the single-argument
     * form.
     */
    private void gotData(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(consent_text, Html.FROM_HTML_MODE_COMPACT));
        }else{
            textView.setText(Html.fromHtml(consent_text));
        }
        // Any failure leaves the picture out; the text is still revealed.
        BitmapUtils.showPictureFromUrl(imageView, consent_image_url);

        imageView.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
        staticTextView.setVisibility(View.VISIBLE);
        optOutTextView.setVisibility(View.VISIBLE);
        button.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE, so the spinner keeps its layout space.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The static text acts as a link to the fixed terms page.
            case R.id.sse_stv:
                //link
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(consent_url)));
                break;
            case R.id.sse_ootv:
            case R.id.sse_btn:
                // The button means consent and the opt-out text means refusal; for example,
                // tapping sse_ootv gives given = false.
                boolean given = (v.getId() == R.id.sse_btn);
                // The choice is stored locally before the server call, so it is kept whether or
                // not the request succeeds.
                AppSharedPreferences.setPartnerConsent(requireContext(), "ELANCO", given);
                // Request code 113 routes the reply to goOn, which closes the flow.
                Api.get(requireContext()).setPartnerConsent(this, "ELANCO", consent_identifier, given,113);
                break;
        }
    }

    @Override
    public void onTaskCompleted(int requestCode, List responses) {
        // A reply that comes after the user left the page has nothing to update.
        if (!isAdded()) return;
        // Assumes the first response carries a JSONObject in its extras; the cast runs before the
        // switch, so it applies to both request codes.
        JSONObject json = (JSONObject)((ServiceResponse)responses.get(0)).get_extras();
        switch (requestCode){
            case 111:
                    try {
                        // All four keys are required: a missing one throws JSONException, which is
                        // only logged, so gotData never runs and the controls are not revealed.
                        json = json.getJSONObject("partner_pages_text");
                        consent_text = json.getString("consent_text");
                        consent_header = json.getString("consent_header");
                        consent_image_url = json.getString("consent_image_url");
                        consent_identifier = json.getString("consent_identifier");
                        gotData();
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                break;
            case 113:
                // Any completed consent save finishes the container, whichever choice was sent.
                goOn();
                break;
        }
    }

    @Override
    public void onTaskError(int requestCode, ServiceResponse response) {
        if (!isAdded()) return;
        // Every failure shows the toast, but only the text fetch is sent again, immediately and
        // at most three times; a failed consent save leaves the page open.
        Toast.makeText(requireContext(), R.string.network_connection_err, Toast.LENGTH_SHORT).show();
        switch (requestCode){
            case 111:
                // retry loading the partner texts
                if (textRetries++ < 3)
                    Api.get(requireContext()).getPartnerPagesText(this, "ELANCO", 111);
                break;
        }
    }

    /**
     * Hands control back to the host container to end this flow.
     */
    private void goOn(){
        ((CommonFragmentContainer)requireActivity()).onFinish();
    }

    @Override
    public void onDestroy() {
        // Shows the back control that initUI hid.
        if(backIv != null){
            backIv.setVisibility(View.VISIBLE);
        }
        super.onDestroy();
    }
}
