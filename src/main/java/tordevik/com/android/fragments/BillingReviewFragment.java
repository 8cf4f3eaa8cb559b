/*
 * Reviews and then confirms a subscription purchase for a dog, using a given SubscriptionPlan.
 * When the view is built it shows a progress dialog and calls setupPaymentSubscription with the
 * review flag true under task id 90; the reply fills the service, total, renewal and balance
 * fields. The confirm button repeats the call with the flag false under task id 84. On success
 * that call either routes to a partner agreement screen or finishes the container. A custom tabs
 * helper, bound from onStart to onStop, preloads the contract page so the contract row can open
 * it, and the destroyed flag makes late replies be ignored.
 */
package tordevik.com.android.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.helpers.CustomTabActivityHelper;
import tordevik.com.android.helpers.WebviewFallback;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SubscriptionPlan;
import tordevik.com.android.utils.CacheFileUtils;
import tordevik.com.android.utils.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingReviewFragment extends Fragment implements View.OnClickListener, CustomTabActivityHelper.ConnectionCallback {

    private static final String FRAGMENT_TAG = "BillingReviewFragment";
    private TextView mTitleTextView;
    private TextView mRenewTextView;
    private TextView mAccountTextView;
    private TextView mServiceTextView;
    private TextView mTotalTextView;
    private Button mConfirmButton;
    private CustomTabActivityHelper customTabActivityHelper;
    /**
     * True only between the connected and disconnected callbacks; contract clicks do nothing while
     * it is false.
     */
    private boolean chromeTabWarmedUp = false;
    private Uri contractUri;
    private TextView mInvitationTextView;
    private TextView mCustomerContractTextView;
    private SubscriptionPlan subscriptionPlan;
    private LinearLayout mInvitationCodeLayout;
    private LinearLayout mContractLayout;
    /**
     * Holds only the most recent dialog; each startProgressDialog call replaces it, and the
     * callbacks dismiss that one.
     */
    private ProgressDialog progressDialog;
    private Dog dog;
    /**
     * Set in onDestroy and cleared in onCreateView; both callbacks check it, so replies arriving
     * after destruction touch no views or dialog.
     */
    private boolean destroyed = false;


    /**
     * The plan is kept in a field rather than in arguments and must be non-null, since
     * onCreateView, initializeUI and onClick read it without a check.
     */
    public static BillingReviewFragment newInstance(SubscriptionPlan subscriptionPlan) {

        BillingReviewFragment billingReviewFragment = new BillingReviewFragment();
        billingReviewFragment.subscriptionPlan = subscriptionPlan;
        return billingReviewFragment;


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement CommonFragmentContainer, otherwise this cast throws.
        // The dog comes only from its saved main-fragment state; when that state is null, dog
        // stays null and the default uuid and name are used.
        Bundle bundle = ((CommonFragmentContainer)getActivity()).getSavedMainFragmentState();

        if(bundle!=null)
        {
            dog = bundle.getParcelable("dog");
        }else if (savedInstanceState == null) {

            getArguments();



        }


        // Parsed once and reused both for the prefetch in onCustomTabsConnected and for the launch
        // in onClick.
        contractUri = Uri.parse(getString(R.string.customer_contract_url));

        customTabActivityHelper = new CustomTabActivityHelper();
        customTabActivityHelper.setConnectionCallback(this);






    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_billing_review, container, false);
        // Cleared whenever a new view is built, so replies for this view are handled again.
        destroyed = false;
        initializeUI(view);
        startProgressDialog(getText(R.string.subscription_review).toString());

        // Used as the subscription target only when no dog is known; otherwise the dog's slug
        // replaces it.
        String uuid = "2068c6c3-92bd-4864-bec9-3a8b6b8543ed";// Dummy UUID
        if (dog != null) {
            uuid = dog.get_slug();
        }
        // The true flag and task id 90 mark this as the review request, whose reply is handled in
        // case 90 of asyncTaskCompleteListener.
        Api.get(getContext()).setupPaymentSubscription(AppSharedPreferences.getAccessToken(getContext()),
                uuid, subscriptionPlan.getId(), subscriptionPlan.getNonce(), subscriptionPlan.getInvitationCode(), true, asyncTaskCompleteListener, 90);


        return view;
    }

    /**
     * One listener serves both requests; taskId tells the review reply (90) apart from the payment
     * reply (84).
     */
    private final AsyncTaskCompleteListener asyncTaskCompleteListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int taskId, List result) {
            if(destroyed)
                return;
            // The first list item must be a ServiceResponse whose extras are a JSONObject; it is
            // read before the switch, although only case 90 uses it.
            JSONObject jsonObject = (JSONObject) ((ServiceResponse) result.get(0)).get_extras();
            progressDialog.dismiss();
            switch (taskId) {
                case 84:
                    Toast.makeText(getContext(), "Success", Toast.LENGTH_LONG).show();
                    // checkElanco returns true only after pushing the agreement screen, and then
                    // the container is not finished; otherwise success ends the flow through
                    // onFinish.
                    if(getActivity() instanceof CommonFragmentContainer && !checkElanco()){
                        ((CommonFragmentContainer)getActivity()).onFinish();
                    }
                    break;
                case 90:
                    try {
                        String balance;
                        // Expects result.review_info.ui in the reply. A missing object or key
                        // throws, is printed, and leaves the text views unchanged.
                        JSONObject reviewInfoUiObject = jsonObject.getJSONObject("result").getJSONObject("review_info");
                        JSONObject uiData = reviewInfoUiObject.getJSONObject("ui");

                        // Only balance is optional and falls back to the not-available string;
                        // service, charge_amount and renewal are required.
                        if (uiData.has("balance")) {
                            balance = uiData.getString("balance");
                        } else {
                            balance = getString(R.string.not_available);
                        }

                        String service = uiData.getString("service");// get Json field with key 'service'
                        String charge = uiData.getString("charge_amount");// get Json field with key 'charge_amount'
                        String renew = uiData.getString("renewal");// get Json field with key 'renewal'


                        mServiceTextView.setText(service);
                        mTotalTextView.setText(charge);
                        mRenewTextView.setText(renew);
                        mAccountTextView.setText(balance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        public void onTaskError(int taskId, ServiceResponse result) {
            if(destroyed)
                return;
            progressDialog.dismiss();
            // Stays null except for the review task, so only a failed review request passes a
            // listener that leaves this screen.
            DialogInterface.OnClickListener listener = null;
            try {
                JSONObject json = null;
                if (result.get_extras() != null) {
                    // Extras are parsed from their string form and must contain an "extended"
                    // object with a "type"; otherwise the JSONException handler runs and neither
                    // dialog is shown.
                    json = new JSONObject(result.get_extras().toString());// convert String to Json Object
                    JSONObject extended = json.getJSONObject("extended");
                    String type = extended.getString("type");
                    loge("Setup subscription API error:" + type);
                }

                // A server-supplied ui.message takes precedence: it is shown in a warning alert,
                // and the generic error is skipped.
                if (json != null && json.has("ui")) {
                    JSONObject ui = json.getJSONObject("ui");
                    if (ui != null) {
                        String uiMsg = ui.getString("message");
                        loge("Setup subscription API ui msg:" + uiMsg);
                        Utils.createAlert(getContext(), getString(R.string.warning), uiMsg, true, getString(R.string.ok), null, null, null).show();
                        return;
                    }
                }


                if (taskId == 90) {
                    // The entry named "billingFragment" and every entry above it are popped.
                    listener =(dialog, which) ->
                            getActivity().getSupportFragmentManager().popBackStack("billingFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                Utils.showCustomError(getContext(), listener, getString(R.string.error_occurred_msg));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void initializeUI(View v) {
        mContractLayout = (LinearLayout) v.findViewById(R.id.contract_layout);
        mCustomerContractTextView = (TextView) v.findViewById(R.id.contract_tv);
        mTitleTextView = (TextView) v.findViewById(R.id.review_title_tv);
        mRenewTextView = (TextView) v.findViewById(R.id.renew_tv);
        mTotalTextView = (TextView) v.findViewById(R.id.total_desc_tv);
        mServiceTextView = (TextView) v.findViewById(R.id.service_desc_tv);
        mAccountTextView = (TextView) v.findViewById(R.id.account_desc_tv);
        mInvitationTextView = (TextView) v.findViewById(R.id.invitation_desc_tv);
        mConfirmButton = (Button) v.findViewById(R.id.confirm_btn);
        mInvitationCodeLayout = (LinearLayout) v.findViewById(R.id.invitation_code_layout);

        String dogName = "Dog";
        if (dog != null) {
            dogName = dog.get_name();
        }

        // The layout's title text carries a %%dog_name%% placeholder; without a dog, the literal
        // "Dog" is put in its place.
        String title = mTitleTextView.getText().toString().replace("%%dog_name%%", dogName);

        mTitleTextView.setText(title);


        // The invitation row is hidden entirely when the plan has no code; otherwise it shows the
        // code.
        if (!subscriptionPlan.hasInvitationCode()) {
            mInvitationCodeLayout.setVisibility(View.GONE);
        } else {
            mInvitationTextView.setText(subscriptionPlan.getInvitationCode());
        }
        setFonts(v);


        mConfirmButton.setOnClickListener(this);
        mContractLayout.setOnClickListener(this);

        // The back arrow is requested only when the host is a CommonFragmentContainer; other hosts
        // are left as they are.
        if (getActivity() instanceof CommonFragmentContainer) {
            ((CommonFragmentContainer)getActivity()).showBackArrow();
        }



    }

    private void setFonts(View v) {

        TextView serviceTitleTextView = (TextView) v.findViewById(R.id.service_title_tv);
        serviceTitleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        TextView accountTitleTextView = (TextView) v.findViewById(R.id.account_title_tv);
        accountTitleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        TextView invitationTitleTextView = (TextView) v.findViewById(R.id.invitation_title_tv);
        invitationTitleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        TextView totalTitleTextView = (TextView) v.findViewById(R.id.total_title_tv);
        totalTitleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));

        TextView contract1TextView = (TextView) v.findViewById(R.id.contract_1_tv);
        contract1TextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        TextView contract2TextView = (TextView) v.findViewById(R.id.contract_2_tv);
        contract2TextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));


        mCustomerContractTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        mTitleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mRenewTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mTotalTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mServiceTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mAccountTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mInvitationTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mConfirmButton.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    }

    /**
     * The dialog cannot be cancelled by the user, so it stays until one of the listener callbacks
     * dismisses it.
     */
    public void startProgressDialog(String message) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.contract_layout:
                // Clicks that come before the custom tabs service connects do nothing.
                if (chromeTabWarmedUp) {
                    CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabActivityHelper.getSession())
                            .addDefaultShareMenuItem()
                            .setToolbarColor(getResources().getColor(R.color.app_bg_grey))
                            .setShowTitle(true)
                            .setStartAnimations(getContext(), R.anim.slide_in_right, R.anim.slide_out_left)
                            .setExitAnimations(getContext(), android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                            .build();
                    CustomTabActivityHelper.openCustomTab(getActivity(), customTabsIntent, contractUri, new WebviewFallback());
                }

                break;
            case R.id.confirm_btn:

                // Same call as the review, but with the flag false and task id 84, so the reply is
                // handled as the payment result.
                startProgressDialog(getText(R.string.subscription_payment).toString());

                String uuid = "2068c6c3-92bd-4864-bec9-3a8b6b8543ed";
                if (dog != null) {
                    uuid = dog.get_slug();
                }

                Api.get(getContext()).setupPaymentSubscription(AppSharedPreferences.getAccessToken(getContext()),
                        uuid, subscriptionPlan.getId(), subscriptionPlan.getNonce(), subscriptionPlan.getInvitationCode(), false, asyncTaskCompleteListener, 84);
                break;
        }
    }

    @Override
    public void onCustomTabsConnected() {
        chromeTabWarmedUp = true;
        // Hints to the connected service that the contract page will be opened, so it can be
        // prefetched before the click.
        customTabActivityHelper.mayLaunchUrl(contractUri, null, null);
    }

    @Override
    public void onCustomTabsDisconnected() {
        chromeTabWarmedUp = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bound on start and unbound on stop, so the connection and the warmed-up flag follow the
        // visible lifetime.
        customTabActivityHelper.bindCustomTabsService(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        customTabActivityHelper.unbindCustomTabsService(getActivity());
    }


    /**
     * Returns true only when it has navigated: the dog is known, its cached copy is an Elanco
     * partner, and no agreement content is cached. It then pushes the agreement fragment under the
     * back stack name "billingFragment", the same name the review error path pops inclusively.
     */
    private boolean checkElanco() {
        if (dog == null)
            return false;

        Dog dogObj = Utils.getDogObject(requireContext(), dog.get_slug());
        if (dogObj == null || !dogObj.isElancoPartner())
            return false;

        String content = CacheFileUtils.getPartnerAgreement(requireContext().getApplicationContext(), "ELANCO");
        // A stored literal "null" string, in any letter case, counts as no agreement.
        if (content == null || content.equalsIgnoreCase("null")) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
                    .replace(R.id.container, SubscriptionStatusPartnerElancoAgreementFragment.newInstance())
                    .addToBackStack("billingFragment").commit();
            return true;
        }
        return false;
    }

    /**
     * Writes to Logcat and also appends the same message, prefixed with the tag, through FileLog.
     */
    private void loge(String msg) {
        Log.e(FRAGMENT_TAG, msg);
        FileLog.getInstance(getContext()).appendLog(FRAGMENT_TAG + " " + msg);
    }
}
