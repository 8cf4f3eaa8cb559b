/*
 * Lets the user pick one of up to four subscription plans for a dog, then either pays for it or
 * switches an existing subscription to it. onCreate requests the plan list with response code 89,
 * and the shared listener fills four fixed layout containers from the reply. Plan taps restyle
 * every container and keep at most one plan in selectedPlan. The select button goes to the billing
 * review fragment, either directly (complimentary invitation benefit) or after the payment gateway
 * activity returns. When activeSubscriptionType is set, the host's save button instead sends an
 * update request with code 104, and success pops back to the previous screen. A destroyed flag
 * makes late network callbacks do nothing once the fragment is gone.
 */
package tordevik.com.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import tordevik.com.android.R;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.GpsSetupActivity;
import tordevik.com.android.activities.SafeZoneSetupActivity;
import tordevik.com.android.activities.SubscriptionInvitationCodeActivity;
import tordevik.com.android.activities.SubscriptionStatusActivity;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.common.FBApplication;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.db.entities.DogEntity;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.managers.DataManager;
import tordevik.com.android.managers.PaymentGatewayManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SubscriptionPlan;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own plan buttons, select button, invitation row and the host
 * activity's save button, telling them apart by view id in onClick.
 */
public class SubscriptionSelectFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = SubscriptionSelectFragment.class.getSimpleName();
    private Button mMonthlyBtn;
    private Button mYearBtn;
    private Button m2YearBtn;
    private Button m3YearBtn;
    private Button mSelectBtn;
    private LinearLayout mInvitationCodeLayout;
    private TextView mMonthlyTitle;
    private TextView mMonthlySubtitle;
    private TextView mMonthlySaving;
    private TextView mYearTitle;
    private TextView mSaveButton;
    private TextView mYearSubtitle;
    private TextView mYearSaving;
    private TextView m2YearTitle;
    private TextView m2YearSubtitle;
    private TextView m2YearSaving;
    private TextView m3YearTitle;
    private TextView m3YearSubtitle;
    private TextView m3YearSaving;
    private TextView mTitleTextView;
    private TextView mInvitationCodeTextView;
    private TextView mModeInvitationCodeTextView;

    /**
     * Request code for the invitation code screen; onActivityResult checks it only after the
     * payment gateway manager has declined the result.
     */
    private final int REQUEST_CODE_INVITATION_CODE = 101;

    /**
     * The plan the user has currently chosen, or null when none is checked. A complimentary
     * invitation code can replace it with a plan built from the code alone.
     */
    private SubscriptionPlan selectedPlan;
    private ProgressDialog progressDialog;
    /**
     * Holds the four plan rows in layout order, so index i shows subscriptionPlans.get(i) and rows
     * beyond the plan count are emptied.
     */
    private ArrayList<LinearLayout> containers;
    /**
     * Filled only by the code 89 response, so it is null until the plan list arrives.
     */
    private ArrayList<SubscriptionPlan> subscriptionPlans;

    /**
     * Set from the invitation code screen's result and copied onto selectedPlan whenever a plan is
     * chosen, so the choice carries the code to the review page.
     */
    private String invitationCode = null;
    private String benefit = null;

    private Dog dog;
    private LiveData<DogEntity> liveDogEntity;

    /**
     * Set in onDestroy and cleared again in onCreateView; the network listener returns early while
     * it is true.
     */
    private boolean destroyed = false;
    /**
     * Non-null only when an existing subscription is being changed. It turns on the save-button
     * flow, hides the invitation row and preselects the matching plan.
     */
    private SubscriptionPlan.TYPE activeSubscriptionType = null;

    public SubscriptionSelectFragment() {
    }

    /**
     * Sets no arguments, so edit mode and the dog must come from setEditMode and the host's saved
     * state.
     */
    public static SubscriptionSelectFragment newInstance() {
        SubscriptionSelectFragment fragment = new SubscriptionSelectFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts loading plans before any view exists; the reply fills containers created in
        // onCreateView, so the listener relies on the view having been built by then.
        Api.get(getContext()).getPaymentPlans(AppSharedPreferences.getAccessToken(getContext()), asyncTaskCompleteListener, 89);
        // The dialog cannot be cancelled, so the screen stays blocked until the code 89 reply or
        // error dismisses it.
        startProgressDialog(getString(R.string.get_subscription_plan));
    }

    @Override
    public void onDestroy() {
        // Set first so any callback that still arrives during teardown is ignored by the listener.
        destroyed = true;
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if(liveDogEntity != null){
            // Removal is posted to the main looper because LiveData only accepts observer changes
            // on the main thread, and observeForever needs an explicit removal to stop updates.
            new Handler(Looper.getMainLooper()).post(() -> {
                liveDogEntity.removeObserver(dogEntityObserver);
            });
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the inflated view; plan rows stay empty until the plan list reply fills them, or
        // restoreUI refills them when plans already exist.
        View mLayout = inflater.inflate(R.layout.frag_billing_selection, container, false);
        // The host activity's saved main-fragment state wins over savedInstanceState, which wins
        // over the fragment arguments. The host must implement CommonFragmentContainer or this
        // cast fails.
        Bundle args = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();
        destroyed = false;
        if (args != null) {
            activeSubscriptionType = (SubscriptionPlan.TYPE)args.getSerializable("active_subscription_type");
            // A dog already loaded, for example by the entity observer, is kept instead of the
            // bundle's copy.
            if(dog == null){
                dog = args.getParcelable("dog");
            }
        } else if(savedInstanceState != null) {
            activeSubscriptionType = (SubscriptionPlan.TYPE)savedInstanceState.getSerializable("active_subscription_type");
            if(dog == null){
                dog = savedInstanceState.getParcelable("dog");
            }
        } else {
            args = getArguments();
        }

        // The dog must be known at this point, because its slug keys the live entity that keeps
        // the dog and the invitation row up to date.
        liveDogEntity = DataManager.getInstance(requireContext()).watchDog(dog.get_slug());
        liveDogEntity.observeForever(dogEntityObserver);

        // Flags whichever bundle was used above, which may be the host's saved state rather than
        // this fragment's arguments.
        if (args != null) {
            args.putBoolean("subscription_process", true);
        }
        initializeUI(mLayout);
        // A plan kept from before this view was recreated means the plan list has already loaded,
        // so the new rows are filled and highlighted from fields instead of waiting for a reply.
        if (selectedPlan != null)
            restoreUI();

        Utils.trackScreen(FBApplication.get(), "GPS Billing", dog.get_slug());

        return mLayout;
    }

    /**
     * Binds the views, wires click handling and adjusts the host activity's toolbar. editMode and
     * activeSubscriptionType must already be set, because both are read here.
     */
    private void initializeUI(View v) {
        mMonthlyBtn = v.findViewById(R.id.monthly_btn);
        mYearBtn = v.findViewById(R.id.one_year_btn);
        m2YearBtn = v.findViewById(R.id.two_year_btn);
        m3YearBtn = v.findViewById(R.id.three_year_btn);
        mSelectBtn = v.findViewById(R.id.select_btn);
        mMonthlyTitle = v.findViewById(R.id.monthly_tv);
        mMonthlySubtitle = v.findViewById(R.id.monthly_sub_tv);
        mMonthlySaving = v.findViewById(R.id.monthly_sub_saving);
        mYearTitle = v.findViewById(R.id.year_tv);
        mYearSubtitle = v.findViewById(R.id.year_sub_tv);
        mYearSaving = v.findViewById(R.id.year_sub_saving);
        m2YearTitle = v.findViewById(R.id.two_year_tv);
        m2YearSubtitle = v.findViewById(R.id.two_year_sub_tv);
        m2YearSaving = v.findViewById(R.id.two_year_sub_saving);
        m3YearTitle= v.findViewById(R.id.three_year_tv);
        m3YearSubtitle = v.findViewById(R.id.three_year_sub_tv);
        m3YearSaving = v.findViewById(R.id.three_year_sub_saving);
        mTitleTextView = v.findViewById(R.id.title_tv);
        mInvitationCodeTextView = v.findViewById(R.id.invitation_code_tv);
        mModeInvitationCodeTextView = v.findViewById(R.id.add_tv);
        mInvitationCodeLayout = v.findViewById(R.id.invitation_code_layout);

        // The save button belongs to the host activity's layout, not this fragment, and is wired
        // only when an existing subscription is being changed.
        if(getActivity() instanceof SubscriptionStatusActivity && activeSubscriptionType != null){
            mSaveButton = getActivity().findViewById(R.id.save);
            mSaveButton.setOnClickListener(this);
        }

        // A stored benefit means an invitation code has already been applied, so the row offers to
        // edit it instead of adding one.
        if(benefit != null){
            mModeInvitationCodeTextView.setText(R.string.action_edit);
        }
        if(activeSubscriptionType != null){
            mInvitationCodeLayout.setVisibility(View.GONE);
        }
        // Order matters: onClick, restoreUI and the plan reply all pair container index i with
        // plan index i.
        containers = new ArrayList<>();
        containers.add((LinearLayout)v.findViewById(R.id.first_container_ll));
        containers.add((LinearLayout)v.findViewById(R.id.second_container_ll));
        containers.add((LinearLayout)v.findViewById(R.id.third_container_ll));
        containers.add((LinearLayout)v.findViewById(R.id.forth_container_ll));

        mMonthlyBtn.setOnClickListener(this);
        mYearBtn.setOnClickListener(this);
        m2YearBtn.setOnClickListener(this);
        m3YearBtn.setOnClickListener(this);
        mSelectBtn.setOnClickListener(this);
        mInvitationCodeLayout.setOnClickListener(this);

        CheckBox mMonthlyCheckBox = v.findViewById(R.id.monthly_cb);
        CheckBox mYearCheckBox = v.findViewById(R.id.year_cb);
        CheckBox m2YearCheckBox = v.findViewById(R.id.two_year_cb);

        // The checkboxes only show the selection, and taps go through the buttons. The fourth
        // row's checkbox is not looked up here.
        mMonthlyCheckBox.setClickable(false);
        mYearCheckBox.setClickable(false);
        m2YearCheckBox.setClickable(false);
        setFonts(v);

        // Each known host shows a different set of navigation controls; other hosts are left
        // unchanged.
        FragmentActivity parent = getActivity();
        if (parent instanceof SafeZoneSetupActivity) {
            SafeZoneSetupActivity pdActivity = (SafeZoneSetupActivity) parent;
            pdActivity.hideBackArrow();
            pdActivity.hideNextButton();
        } else if(parent instanceof ExceptionActivity){
            ExceptionActivity pdActivity = (ExceptionActivity) parent;
            pdActivity.showToolBar();
            pdActivity.hideNextButton();
        } else if(parent instanceof GpsSetupActivity){
            GpsSetupActivity pdActivity = (GpsSetupActivity) parent;
            pdActivity.hideBackArrow();
            pdActivity.hideNextButton();
        }
        if (editMode) {
            mTitleTextView.setText(getString(R.string.subscription_select_edit));
        } else {
            mTitleTextView.setText(getString(R.string.subscription_selection));
        }
    }

    private void setFonts(View v){
        mModeInvitationCodeTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mInvitationCodeTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        mMonthlySubtitle.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        mYearSubtitle.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        m2YearSubtitle.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        m3YearSubtitle.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        mTitleTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book), Typeface.BOLD);
        mMonthlyBtn.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));



        mYearBtn.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        m2YearBtn.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        m3YearBtn.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mSelectBtn.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));

        mYearSaving.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        m2YearSaving.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        m3YearSaving.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
        mMonthlySaving.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));

        mMonthlyTitle.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        mYearTitle.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        m2YearTitle.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
        m3YearTitle.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    }

    /**
     * Replaces the progressDialog field on each call, so later dismiss calls affect only the most
     * recent dialog.
     */
    public void startProgressDialog(String title) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(title);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs only after view recreation, when the rows still carry the layout's generic tags. It
     * rewrites them to plan-id tags and styles only the row equal to selectedPlan as selected.
     * Example: with three plans, rows 0 to 2 are filled and row 3 is emptied.
     */
    private void restoreUI() {
        for(int i = 0; i < containers.size(); ++i){
            LinearLayout container = containers.get(i);
            if(i >= subscriptionPlans.size()) {
                container.removeAllViews();
                continue;
            }
            SubscriptionPlan plan = subscriptionPlans.get(i);
            TextView title = container.findViewWithTag("title");
            LinearLayout infoLayout = container.findViewWithTag("sub_layout");
            TextView description = infoLayout.findViewWithTag("description");
            TextView saving = infoLayout.findViewWithTag("saving");
            title.setText(plan.getName());
            description.setText(plan.getDescription());
            CheckBox check = container.findViewWithTag("checkbox");
            // Re-tagging is needed because onClick looks up each row's button and checkbox by plan
            // id, not by the generic tag.
            check.setTag(plan.getId() + "_CHK");
            check.setChecked(false);
            Button b = container.findViewWithTag("button");
            b.setTag(plan.getId());
            // Example: currency symbol "$" and monthly price 9.95 give "$9.95" followed by the
            // per-month string.
            b.setText(plan.getCurrencySymbol() + String.valueOf(plan.getMonthlyPrice()) + getString(R.string.per_month));
            if(plan.equals(selectedPlan)){
                title.setTextColor(getResources().getColor(R.color.primary));
                description.setTextColor(getResources().getColor(R.color.primary));
                saving.setTextColor(getResources().getColor(R.color.primary));
                b.setBackground(getActivity().getDrawable(R.drawable.primary_button));
                title.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
                // The select label is built by putting the plan name into the %%plan_name%%
                // placeholder, then capitalized.
                String selectText = getString(R.string.subscription_select).replace("%%plan_name%%", plan.getName());
                mSelectBtn.setText(Utils.capitalize(selectText));
                mSelectBtn.setVisibility(View.VISIBLE);
            } else {
                title.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
            }
        }
    }

    /**
     * Plan buttons share one branch; the select, invitation and save cases each start a different
     * flow.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.monthly_btn:
            case R.id.one_year_btn:
            case R.id.two_year_btn:
            case R.id.three_year_btn:
            {
                boolean b_selected = false;
                // Every row is reset to the unselected style first, so at most one row is
                // highlighted when the loop ends. Example: three plans and the second button
                // tapped give row 0 unchecked, row 1 toggled, row 2 unchecked and row 3 emptied.
                for(int j = 0; j < containers.size(); ++j){
                    LinearLayout container = containers.get(j);
                    if(j >= subscriptionPlans.size()) {
                        container.removeAllViews();
                        continue;
                    }
                    SubscriptionPlan plan = subscriptionPlans.get(j);
                    TextView title = container.findViewWithTag("title");
                    LinearLayout infoLayout = container.findViewWithTag("sub_layout");
                    TextView description = infoLayout.findViewWithTag("description");
                    TextView saving = infoLayout.findViewWithTag("saving");
                    // Button and checkbox were re-tagged with the plan id when the plans were loaded
                    Button b = container.findViewWithTag(plan.getId());
                    CheckBox check = container.findViewWithTag(plan.getId() + "_CHK");
                    title.setTextColor(getResources().getColor(R.color.dark_grey));
                    description.setTextColor(getResources().getColor(R.color.dark_grey));
                    saving.setTextColor(getResources().getColor(R.color.dark_grey));
                    b.setBackground(getActivity().getDrawable(R.drawable.billing_button));
                    b.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
                    title.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
                    // The row whose button has the tapped view id toggles: if it was unchecked it
                    // becomes the selected plan; if it was checked it is cleared and the select
                    // button hidden.
                    if(b.getId() != v.getId())
                        check.setChecked(false);
                    else if(!check.isChecked()){
                        selectedPlan = subscriptionPlans.get(j);
                        b_selected = true;
                        check.setChecked(true);
                        title.setTextColor(getResources().getColor(R.color.primary));
                        description.setTextColor(getResources().getColor(R.color.primary));
                        saving.setTextColor(getResources().getColor(R.color.primary));
                        b.setBackground(getActivity().getDrawable(R.drawable.primary_button));
                        b.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
                        title.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
                        // No active subscription means a new purchase, which goes through the
                        // select button. Otherwise the host is expected to be
                        // SubscriptionStatusActivity, and its save button appears only when the
                        // tapped plan's type differs from the current one.
                        if(activeSubscriptionType == null) {
                            mSelectBtn.setVisibility(View.VISIBLE);
                        } else if(activeSubscriptionType == plan.getType()){
                            ((SubscriptionStatusActivity)getActivity()).hideSaveButton();
                        } else {
                            ((SubscriptionStatusActivity)getActivity()).showSaveButton();
                        }
                        String selectText = getString(R.string.subscription_select).replace("%%plan_name%%", plan.getName());
                        mSelectBtn.setText(Utils.capitalize(selectText));
                        // Copies the current invitation code and benefit, which may be null, onto
                        // the new choice so they reach the review page.
                        selectedPlan.setInvitationCode(invitationCode);
                        selectedPlan.setBenefit(benefit);
                    } else {
                        check.setChecked(false);
                        mSelectBtn.setVisibility(View.INVISIBLE);
                    }
                }
                // A tap that unchecks the selected row leaves no plan selected.
                if(!b_selected) {
                    selectedPlan = null;
                }
            } break;
            case R.id.select_btn: {
                // A complimentary benefit needs no payment, so the gateway step is skipped.
                if(selectedPlan.getBenefit() == SubscriptionPlan.BENEFIT.COMPLIMENTARY) {
                    goToReviewPage();
                } else {
                    final PaymentGatewayManager paymentGatewayManager = new PaymentGatewayManager(getContext());
                    // The gateway activity can only start once init reports completion. Its result
                    // comes back through onActivityResult, which attaches the nonce to
                    // selectedPlan.
                    paymentGatewayManager.init(new AsyncTaskCompleteListener() {
                        @Override
                        public void onTaskCompleted(int responseCode, List result) {
                            startActivityForResult(paymentGatewayManager.getIntent(), paymentGatewayManager.getRequestCode());
                        }
                        @Override
                        public void onTaskError(int responseCode, ServiceResponse errorResult) {
                            // Initialization failure shows a generic error and leaves the screen
                            // as it was.
                            Utils.showGenericError(getContext(), null);
                        }
                    });
                }
            } break;
            case R.id.invitation_code_layout: {
                final Intent i = new Intent(getContext(), SubscriptionInvitationCodeActivity.class);
                // An existing code is passed in so the invitation screen can show it for editing.
                if(invitationCode != null){
                    i.putExtra("invitation_code", invitationCode);
                }
                startActivityForResult(i, REQUEST_CODE_INVITATION_CODE);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.stay_still);
            } break;
            case R.id.save: {
                Utils.createAlert(getContext(),
                        getString(R.string.warning),
                        getString(R.string.subscription_update_warning_msg),
                        false,
                        getString(R.string.confirm),
                        (dialog, which) -> {
                            startProgressDialog(getString(R.string.subscription_update_plan));
                            // Asks the server to switch the dog's subscription to the selected
                            // plan's type. The code 104 reply updates the local dog and closes
                            // this screen.
                            Api.get(getContext()).updateSubscriptionType(AppSharedPreferences.getAccessToken(getContext()), dog.get_slug(), selectedPlan.getType().toString(), asyncTaskCompleteListener, 104);
                        },
                        getString(R.string.cancel),
                        (dialog, which) -> {}).show();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Hands selectedPlan to a new review fragment that replaces this one in R.id.container. The
     * back stack entry makes Back return here, where onCreateView and restoreUI rebuild the rows.
     */
    public void goToReviewPage() {
        BillingReviewFragment reviewFragment = BillingReviewFragment.newInstance(selectedPlan);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.
                setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right).
                replace(R.id.container, reviewFragment).addToBackStack("billingFragment").commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The payment gateway manager checks the result first. It returns true only when this was
        // its request and a nonce was stored on selectedPlan.
        boolean b = PaymentGatewayManager.setNonceFromActivityResultToPlan(getContext(), requestCode, resultCode, data, selectedPlan);
        if(b) {
            goToReviewPage();
        } else if (requestCode == REQUEST_CODE_INVITATION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The invitation screen returns both the code and its benefit type as extras.
                invitationCode = data.getStringExtra("invitation_code");
                benefit = data.getStringExtra("benefit");
                SubscriptionPlan.BENEFIT benefitObject = SubscriptionPlan.BENEFIT.fromString(benefit);
                // A complimentary code replaces any chosen plan with one built from the code and
                // goes straight to review; returning skips the copy at the end.
                if(benefitObject == SubscriptionPlan.BENEFIT.COMPLIMENTARY) {
                    selectedPlan = new SubscriptionPlan(invitationCode, benefitObject);
                    goToReviewPage();
                    return;
                } else {
                    mModeInvitationCodeTextView.setText(R.string.action_edit);
                }
            } else {
                // A cancelled or failed invitation screen clears any code applied before.
                invitationCode = null;
                benefit = null;
                mModeInvitationCodeTextView.setText(R.string.add);
            }
            // Keeps the selected plan's code and benefit in step with the latest result, including
            // clearing them.
            if(selectedPlan != null){
                selectedPlan.setInvitationCode(invitationCode);
                selectedPlan.setBenefit(benefit);
            }
        }
    }

    /**
     * Read only in initializeUI to choose the title, so it has no effect once the view exists.
     */
    private boolean editMode = false;

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public Fragment setEditMode(boolean b) {
        editMode = b;
        return this;
    }

    /**
     * Shared by the plan list request (89) and the subscription update request (104); responseCode
     * picks the branch, and retries pass this same listener again.
     */
    private final AsyncTaskCompleteListener asyncTaskCompleteListener = new AsyncTaskCompleteListener() {
        @Override
        public void onTaskCompleted(int responseCode, List result) {
            if(destroyed) return;
            // The first list entry is expected to be a ServiceResponse whose extras are the parsed
            // JSON body.
            ServiceResponse srv = (ServiceResponse) result.get(0);
            JSONObject obj = (JSONObject) srv.get_extras();

            switch (responseCode) {
                case 89: {
                    progressDialog.dismiss();
                    // A new list is built on every load, so a retried request replaces the plans
                    // rather than adding to them.
                    subscriptionPlans = new ArrayList<>();
                    try {
                        // Stays 0.0 when the reply has no monthly plan. It is set in the first
                        // loop, so the monthly plan's position in the array does not matter for
                        // the savings computed in the second loop.
                        double base_price = 0.0d;
                        // Every field is read with a throwing getter, so one malformed plan aborts
                        // the whole parse. Plans added before it stay in the list, but no row is
                        // filled.
                        JSONArray array = obj.getJSONArray("result");
                        for(int i = 0; i < array.length(); ++i){
                            JSONObject plan = array.getJSONObject(i);
                            String plan_id = plan.getString("id");
                            String description = plan.getString("description_v2");
                            String price_per_month = plan.getString("price_per_month");
                            String currency_iso_code = plan.getString("currency_iso_code");
                            String name = plan.getString("name");
                            double price = plan.getDouble("price");

                            SubscriptionPlan item = new SubscriptionPlan(plan_id, description, name, currency_iso_code, price, price_per_month);
                            subscriptionPlans.add(item);
                            if(item.getType() == SubscriptionPlan.TYPE.MONTHLY){
                                base_price = item.getMonthlyPrice();
                            }
                        }
                        Log.i(TAG, "Got " + subscriptionPlans.size() + " plans");

                        // Rows still carry the layout's generic tags here, and each filled row is
                        // re-tagged with its plan id for later lookups in onClick.
                        for(int i = 0; i < containers.size(); ++i){
                            LinearLayout container = containers.get(i);
                            if(i >= subscriptionPlans.size()) {
                                container.removeAllViews();
                                continue;
                            }
                            SubscriptionPlan plan = subscriptionPlans.get(i);
                            TextView title = container.findViewWithTag("title");
                            LinearLayout infoLayout = container.findViewWithTag("sub_layout");
                            TextView description = infoLayout.findViewWithTag("description");
                            TextView saving = infoLayout.findViewWithTag("saving");
                            title.setText(plan.getName());
                            description.setText(plan.getDescription());
                            String s = "";
                            // Only non-monthly plans get a saving text, computed against the
                            // monthly base price; the monthly plan gets the no-commitment text in
                            // upper case.
                            if(plan.getType() != SubscriptionPlan.TYPE.MONTHLY){
                                s = getString(R.string.subscription_saving).replace("%%saving%%", String.valueOf(plan.calculateSaving(base_price)));
                            } else {
                                s = getString(R.string.subscription_no_commitment).toUpperCase();
                            }
                            saving.setText(s);
                            Button b = container.findViewWithTag("button");
                            b.setTag(plan.getId());
                            b.setText(plan.getMonthlyPriceString());
                            CheckBox check = container.findViewWithTag("checkbox");
                            check.setTag(plan.getId() + "_CHK");
                            // When changing an existing subscription, the plan with the current
                            // type starts selected. The save button is not shown until another
                            // plan is tapped.
                            if(activeSubscriptionType != null && activeSubscriptionType == plan.getType()){
                                selectedPlan = plan;
                                check.setChecked(true);
                                title.setTextColor(getResources().getColor(R.color.primary));
                                description.setTextColor(getResources().getColor(R.color.primary));
                                saving.setTextColor(getResources().getColor(R.color.primary));
                                b.setBackground(getActivity().getDrawable(R.drawable.primary_button));
                                b.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
                                title.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_heavy));
                                String selectText = getString(R.string.subscription_select).replace("%%plan_name%%", plan.getName());
                                mSelectBtn.setText(Utils.capitalize(selectText));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } break;
                case 104: {
                    progressDialog.dismiss();
                    // Updates only the in-memory dog to the new type before returning to the
                    // status page.
                    dog.set_gps_subscription_type(selectedPlan.getType());
                    // Go back to status page.
                    getActivity().getSupportFragmentManager().popBackStack();
                } break;
            }
        }

        @Override
        public void onTaskError(int responseCode, ServiceResponse errorResult) {
            if (destroyed) {
                return;
            }
            progressDialog.dismiss();

            // Only the update request's error dialog can be dismissed without retrying. A failed
            // plan load leaves the user only the retry option.
            boolean cancelable = false;
            if (responseCode == 104){
                cancelable = true;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.error)
                .setMessage(R.string.network_error_msg)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.retry,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // The retry shows a new blocking progress dialog, which the next reply
                            // or error dismisses.
                            startProgressDialog(getString(R.string.get_subscription_plans));

                            // Repeat the request that failed
                            switch (responseCode) {
                                case 89: {
                                    Api.get(getContext()).getPaymentPlans(AppSharedPreferences.getAccessToken(getContext()), asyncTaskCompleteListener, 89);
                                } break;
                                case 104: {
                                    Api.get(getContext()).updateSubscriptionType(AppSharedPreferences.getAccessToken(getContext()), dog.get_slug(), activeSubscriptionType.toString(), asyncTaskCompleteListener, 104);
                                } break;
                                case 85: {
                                    Api.get(getContext()).getBrainTreeClientToken(AppSharedPreferences.getAccessToken(getContext()), asyncTaskCompleteListener, 85);
                                } break;
                            }
                        }
                    }
                );
            AlertDialog alert = builder.create();
            alert.show();
        }
    };


    /**
     * Runs on every change to the watched dog entity and replaces the dog field with the fresh
     * copy.
     */
    private Observer<DogEntity> dogEntityObserver= (entity) -> {
        this.dog = entity.toDog();
        // For a dog whose partner flag is set, the invitation code row is hidden, since such dogs
        // do not offer that row.
        if(dog != null && dog.isElancoPartner()){
            mInvitationCodeLayout.setVisibility(View.GONE);
        }
    };
}
