/*
 * Shows a dog's subscription state and the actions allowed for it. On view creation it restores
 * the dog from the container's saved bundle or from the instance state, asks the server for the
 * status, then builds a list of rows and shows the buttons that fit that status, the hardware
 * version and the caller's ownership. Every server call shares one listener that branches on a
 * task code: 91 fetches status, 103 cancels renewal, 105 re-enables, and 106 sends a new card
 * token. The last three lead back to a status fetch, so the screen refreshes itself. A single
 * progress dialog field is shown before each request and dismissed by the callbacks.
 */
package tordevik.com.android.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tordevik.android.lib.ble.util.FileLog;

import tordevik.com.android.R;
import tordevik.com.android.activities.ExceptionActivity;
import tordevik.com.android.activities.SubscriptionStatusActivity;
import tordevik.com.android.adapters.SubscriptionStatusAdapter;
import tordevik.com.android.common.AppSharedPreferences;
import tordevik.com.android.communication.Api;
import tordevik.com.android.communication.AsyncTaskCompleteListener;
import tordevik.com.android.communication.ServiceResponse;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.managers.PaymentGatewayManager;
import tordevik.com.android.models.Dog;
import tordevik.com.android.models.SubscriptionPlan;
import tordevik.com.android.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles all five buttons by switching on the view id, and the server listener below
 * serves every request this class makes.
 */
public class SubscriptionStatusFragment extends Fragment implements View.OnClickListener {

  /**
   * Set to true only by the edit button, then passed to the selection fragment; nothing here
   * resets it.
   */
  private boolean editMode = false;
  /**
   * Holds the dog's pending subscription type when there is one, otherwise the current type, and
   * is null when the dog has neither.
   */
  private SubscriptionPlan.TYPE subscriptionType = null;

  public static final String FRAGMENT_TAG = "SubscriptionStatus";

  private Button addButton, editButton, disableButton, updateButton, renewButton;
  private TextView editTextView, edit2TextView;
  private ListView statusListView;

  private Dog dog;
  /**
   * Each startProgressDialog call replaces this reference, so the callbacks' dismiss calls act
   * only on the most recently shown dialog.
   */
  private ProgressDialog progressDialog;
  /**
   * Identifies the dog in every server call; if it is still null after restoring, the fragment
   * backs out before building any UI.
   */
  private String dogSlug;
  /**
   * Compared against two literal hardware version strings to decide which buttons may appear.
   */
  private String dogHwVersion;


  public SubscriptionStatusFragment() {
    // Required empty public constructor
  }

  /**
   * Takes no arguments; the dog reaches this fragment through the container's saved state instead.
   */
  public static SubscriptionStatusFragment newInstance() {
    SubscriptionStatusFragment fragment = new SubscriptionStatusFragment();
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View rootView = inflater.inflate(R.layout.frag_subscription_status, container, false);

    // Requires the host activity to implement CommonFragmentContainer, otherwise this cast throws.
    Bundle bundleState = ((CommonFragmentContainer) getActivity()).getSavedMainFragmentState();

    // The container's bundle takes priority over savedInstanceState, so state kept across
    // onDestroyView wins over the system-saved state.
    if (bundleState != null) {
      dog = bundleState.getParcelable("dog");
      dogSlug = dog.get_slug();
      dogHwVersion = dog.get_device_hardware_version();
      // Example: a dog with both a pending type and a current type gets the pending one, because
      // that is the type the dog is moving to.
      subscriptionType = dog.get_gps_pending_subscription_type() != null ? dog.get_gps_pending_subscription_type() : dog.get_gps_subscription_type();
    } else {
      if (savedInstanceState != null) {
        dog = savedInstanceState.getParcelable("dog");
        dogSlug = dog.get_slug();
        dogHwVersion = dog.get_device_hardware_version();
        subscriptionType = dog.get_gps_pending_subscription_type() != null ? dog.get_gps_pending_subscription_type() : dog.get_gps_subscription_type();
      } else {
        getArguments();
      }
    }

    // When neither bundle held a dog, dogSlug stays null, so this pops back and returns no view.
    if (dogSlug == null) {
      getActivity().onBackPressed();
      return null;
    }

    initUI(rootView);

    // Task code 91 routes the reply to the status branch of the listener; the progress dialog
    // opened in initUI stays up until that reply arrives.
    Api.get(getContext()).getSubscriptionStatus(AppSharedPreferences.getAccessToken(getContext()), dogSlug, asyncTaskCompleteListener, 91);
    logi("Open subscription status for:" + dog.get_name() + "[" + dogSlug + "] currentSubscriptionType:" + ((subscriptionType != null) ? subscriptionType.toString() : ""));

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    saveInstance(outState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Reuses the container's existing bundle so entries already put there, such as the dog, are
    // kept alongside the subscription type.
    Bundle bundleState = ((CommonFragmentContainer)getActivity()).getSavedMainFragmentState();
    if (bundleState == null)
      bundleState = new Bundle();
    saveInstance(bundleState);
    ((CommonFragmentContainer)getActivity()).setMainFragmentState(bundleState);
  }

  private void saveInstance(Bundle bundle) {
    // The enum is stored as a Serializable, and null is stored when no type was found.
    bundle.putSerializable("active_subscription_type", subscriptionType);
  }

  /**
   * Made non-cancelable so the user cannot interact while a request runs; only a callback, or the
   * payment init completion, dismisses it.
   */
  public void startProgressDialog(String message) {
    progressDialog = new ProgressDialog(getContext());
    progressDialog.setMessage(message);
    progressDialog.setCancelable(false);
    progressDialog.show();
  }

  private void initUI(View root) {
    statusListView = root.findViewById(R.id.status_list);
    addButton = root.findViewById(R.id.add_btn);
    editButton = root.findViewById(R.id.edit_btn);
    disableButton = root.findViewById(R.id.disable_btn);
    updateButton = root.findViewById(R.id.update_btn);
    editTextView = root.findViewById(R.id.edit_tv);
    renewButton = root.findViewById(R.id.renew_btn);
    edit2TextView = root.findViewById(R.id.edit_tv2);

    setFonts(root);

    addButton.setOnClickListener(this);
    editButton.setOnClickListener(this);
    disableButton.setOnClickListener(this);
    updateButton.setOnClickListener(this);
    renewButton.setOnClickListener(this);

    // This dialog covers the first status request, which onCreateView fires right after initUI
    // returns.
    startProgressDialog(getString(R.string.get_subscription_plan));

    // Adjusts the host's toolbar buttons depending on which of the two known activities holds this
    // fragment; any other host is left untouched.
    if (getActivity() instanceof SubscriptionStatusActivity) {
      ((SubscriptionStatusActivity) getActivity()).hideSaveButton();
    } else if (getActivity() instanceof ExceptionActivity) {
      ((ExceptionActivity) getActivity()).showToolBar();
      ((ExceptionActivity) getActivity()).hideNextButton();
    }
  }

  /**
   * Gives every button and label the same typeface; the root parameter is not used.
   */
  private void setFonts(View root) {
    addButton.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    editButton.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    disableButton.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    updateButton.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    editTextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    renewButton.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
    edit2TextView.setTypeface(Utils.getTypeFace(getContext(), Utils.Fonts.avenir_book));
  }

  /**
   * Show button based on status
   * @param status
   */
  private void showActionButton(String status, Boolean isSubscriptionOwner) {
    // Hides every action first, so a later status refresh never leaves a button from the previous
    // status visible.
    addButton.setVisibility(View.GONE);
    editButton.setVisibility(View.GONE);
    editTextView.setVisibility(View.GONE);
    disableButton.setVisibility(View.GONE);
    updateButton.setVisibility(View.GONE);
    renewButton.setVisibility(View.GONE);
    edit2TextView.setVisibility(View.GONE);

    // The server's status string is mapped to the enum, and the switch below picks the buttons
    // from it.
    SubscriptionPlan.STATUS stateStatus = SubscriptionPlan.STATUS.fromString(status);

    switch (stateStatus) {
      case NONE:
      case COMPLIMENTARY_EXP:
      case EXPIRED:
        // Add appears for these statuses only on the two listed hardware versions, whoever owns
        // the subscription.
        if (dogHwVersion != null && (dogHwVersion.equals("fitbarkv3") || dogHwVersion.equals("fitbarkv4"))) {
          addButton.setVisibility(View.VISIBLE);
        }
        break;
      case PAST_DUE:
        // The update button appears only when the hardware matches and ownership is explicitly
        // true; a null owner flag counts as false through Boolean.TRUE.equals.
        if (dogHwVersion == null || !(dogHwVersion.equals("fitbarkv3") || dogHwVersion.equals("fitbarkv4")) ||
            !Boolean.TRUE.equals(isSubscriptionOwner)) break;
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setBackgroundResource(R.drawable.secondary_button);
        break;
      // An active subscription shows cancel, edit and update with no hardware or ownership check,
      // and update takes the primary style here but the secondary style for past-due.
      case ACTIVE:
        disableButton.setVisibility(View.VISIBLE);
        editTextView.setVisibility(View.VISIBLE);
        editButton.setVisibility(View.VISIBLE);
        edit2TextView.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);
        updateButton.setBackgroundResource(R.drawable.primary_button);
        break;
      // A cancelled subscription shows only the explanatory text and no button, under the same
      // hardware and owner check.
      case CANCELLED:
        if (dogHwVersion == null || !(dogHwVersion.equals("fitbarkv3") || dogHwVersion.equals("fitbarkv4")) ||
            !Boolean.TRUE.equals(isSubscriptionOwner)) break;
        editTextView.setVisibility(View.VISIBLE);
        break;
      // Renew is offered only to the owner of a subscription that is expiring on supported
      // hardware.
      case EXPIRING:
        if (dogHwVersion == null || !(dogHwVersion.equals("fitbarkv3") || dogHwVersion.equals("fitbarkv4")) ||
            !Boolean.TRUE.equals(isSubscriptionOwner)) break;
        renewButton.setVisibility(View.VISIBLE);
        break;
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.add_btn:
        logi("Go to selection plan page");
        // The dog's partner flag chooses the partner fragment over the normal selection fragment;
        // both go on the back stack, so Back returns to this screen.
        if (dog.isElancoPartner()) {
          getActivity().getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
              .replace(R.id.container, SubscriptionStatusPartnerElancoFragment.newInstance())
              .addToBackStack("billingFragment").commit();
        } else {
          getActivity().getSupportFragmentManager().beginTransaction()
              .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
              .replace(R.id.container, SubscriptionSelectFragment.newInstance())
              .addToBackStack("billingFragment").commit();
        }
        break;
      case R.id.disable_btn:
        // Nothing is sent until the user confirms; the confirm action opens the progress dialog
        // and sends the cancel request with task code 103, and the cancel action only closes the
        // alert.
        Utils.createAlert(getContext(), getString(R.string.warning), getString(R.string.subscription_disable_warning_msg),
            false, getString(R.string.confirm), (dialog, which) -> {
                logi("Cancelling subscription");
                startProgressDialog(getString(R.string.subscription_cancelling));
                Api.get(getContext()).cancelSubscriptionRenewal(
                    AppSharedPreferences.getAccessToken(getContext()), dogSlug,
                    asyncTaskCompleteListener, 103);
            },
            getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show();
        break;
      case R.id.edit_btn:
        logi("Go to selection plan page in edit mode");
        // The selection fragment is opened in edit mode through setEditMode, which returns that
        // fragment so the call can be chained.
        editMode = true;
        getActivity().getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_right)
            .replace(R.id.container, SubscriptionSelectFragment.newInstance().setEditMode(editMode))
            .addToBackStack("billingFragment").commit();
        break;
      case R.id.renew_btn:
        // Same confirm flow as cancelling, but it sends the re-enable request with task code 105.
        Utils.createAlert(getContext(), getString(R.string.warning), getString(R.string.subscription_reenable_warning_msg),
            false, getString(R.string.confirm), (dialog, which) -> {
                logi("Re-enabling the subscription");
                startProgressDialog(getString(R.string.subscription_reenabling));
                Api.get(getContext()).reenableSubscription(
                    AppSharedPreferences.getAccessToken(getContext()), dogSlug,
                    asyncTaskCompleteListener, 105);
        },
        getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show();
        break;
      case R.id.update_btn:
        logi("Open BrainTree UI");
        // This dialog covers the payment gateway init, and the init completion callback dismisses
        // it after launching the payment screen.
        startProgressDialog(getString(R.string.subscription_update));

        PaymentGatewayManager paymentGatewayManager = new PaymentGatewayManager(getContext());
        paymentGatewayManager.init(new AsyncTaskCompleteListener() {
          @Override
          public void onTaskCompleted(int taskCode, List response) {
            // The manager supplies both the intent and the request code, and onActivityResult
            // hands that same result back to the manager to read.
            startActivityForResult(paymentGatewayManager.getIntent(), paymentGatewayManager.getRequestCode());
            progressDialog.dismiss();
          }

          @Override
          public void onTaskError(int taskCode, ServiceResponse response) {
            progressDialog.dismiss();
            Utils.showGenericError(getContext(), null);
          }
        });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A non-null object means the payment screen returned a usable card token; any other result,
    // including other request codes, is ignored here.
    PaymentGatewayManager.NonceObj nonceObj = PaymentGatewayManager.getNonceObjFromActivityResult(getContext(), requestCode, resultCode, data);
    if (nonceObj != null) {
      // Opens a dialog and sends the token string with task code 106; the 106 callbacks report the
      // outcome.
      startProgressDialog(getString(R.string.subscription_update_credit_card_msg));
      // Send to BE
      Api.get(getContext()).updateCreditCardSubscription(
          AppSharedPreferences.getAccessToken(getContext()),
          dogSlug,
          nonceObj.str,
          asyncTaskCompleteListener, 106);
    }
  }

  //********************************** Callbacks  **************************************************

  /**
   * Async task complete listener is used as callback for server response
   */
  private AsyncTaskCompleteListener asyncTaskCompleteListener = new AsyncTaskCompleteListener() {
    @Override
    public void onTaskCompleted(int taskCode, List response) {

      // Every success branch expects the first list element to be a ServiceResponse whose extras
      // is a JSONObject.
      JSONObject extras = (JSONObject) ((ServiceResponse) response.get(0)).get_extras();

      switch (taskCode) {
        case 91:
          logi("Subscription status requested successfully");
          // Dismissed before parsing, so a parse failure below does not leave the dialog on
          // screen.
          progressDialog.dismiss();

          try {

            //get status & show respective accordingly
            String status = extras.getString("status");
            logi("Subscription status: " + status);

            // Stays null when the field is missing or JSON null, and showActionButton treats null
            // as not the owner.
            Boolean isSubscriptionOwner = null;
            if (!extras.isNull("caller_is_subscription_owner")) {
              isSubscriptionOwner = extras.getBoolean("caller_is_subscription_owner");
            }
            showActionButton(status, isSubscriptionOwner);
            // get 'ui' node and set accordingly
            JSONObject uiObject = extras.getJSONObject("ui");

            // get unapplied_credit
            JSONArray array = null;
            if (uiObject.has("unapplied_credits")) {
              array = uiObject.getJSONArray("unapplied_credits");
            }
            boolean unappliedCreditsPresent = array != null && array.length() > 0;
            // Decides, together with the credits flag, whether the rows before it draw a divider.
            boolean invitationCodePresent = uiObject.has("dogs_invitation_code_to_share");
            // Each row is a map read by SubscriptionStatusAdapter under the keys title,
            // description, value, divider and multiline, and rows are added in a fixed order.
            ArrayList<HashMap<String, Object>> statusMap = new ArrayList<>();

            if (uiObject.has("status_description")) {
              String statusDesc = uiObject.getString("status_description");
              HashMap<String, Object> itemMap = new HashMap<>();
              itemMap.put("title", getString(R.string.subscription_status));
              itemMap.put("description", statusDesc);
              itemMap.put("divider", true);
              itemMap.put("multiline", false);
              statusMap.add(itemMap);
            }
            if (uiObject.has("paid_through")) {
              String paidTill = uiObject.getString("paid_through");
              HashMap<String, Object> itemMap = new HashMap<>();
              itemMap.put("title", getString(R.string.subscription_paid));
              itemMap.put("description", paidTill);
              itemMap.put("divider", true);
              itemMap.put("multiline", false);
              statusMap.add(itemMap);
            }
            if (uiObject.has("balance")) {
              String accBal = uiObject.getString("balance");
              HashMap<String, Object> itemMap = new HashMap<>();
              itemMap.put("title", getString(R.string.subscription_review_acc_balance));
              itemMap.put("value", accBal);
              itemMap.put("divider", true);
              itemMap.put("multiline", false);
              statusMap.add(itemMap);
            }
            if (uiObject.has("plan_description")) {
              String plan = uiObject.getString("plan_description");
              // A plan description without plan_price throws JSONException, which takes the catch
              // path and leaves the screen.
              String planBal = uiObject.getString("plan_price");
              HashMap<String, Object> itemMap = new HashMap<>();
              itemMap.put("title", getString(R.string.subscription_plan));
              itemMap.put("description", plan);
              itemMap.put("value", planBal);
              itemMap.put("divider", true);
              itemMap.put("multiline", false);
              statusMap.add(itemMap);
            }

            if (uiObject.has("next_billing_date")) {
              String nextDue = uiObject.getString("next_billing_date");
              // Like the plan row, this needs next_bill_amount to be present whenever
              // next_billing_date is.
              String nextPlanBal = uiObject.getString("next_bill_amount");
              HashMap<String, Object> itemMap = new HashMap<>();
              itemMap.put("title", getString(R.string.subscription_next));
              itemMap.put("description", nextDue);
              itemMap.put("value", nextPlanBal);
              // The divider appears only if another row follows. Example: an invitation code but
              // no credits gives this row a divider and the invitation row none.
              itemMap.put("divider", invitationCodePresent || unappliedCreditsPresent);
              itemMap.put("multiline", false);
              statusMap.add(itemMap);
            }

            if (invitationCodePresent) {
              String code = uiObject.getString("dogs_invitation_code_to_share");
              HashMap<String, Object> itemMap = new HashMap<>();
              // The dog's name replaces the literal placeholder %%dog_name%% in the string
              // resource.
              itemMap.put("title", getString(R.string.subscription_invitation_code_status).replace("%%dog_name%%", dog.get_name()));
              itemMap.put("description", getString(R.string.subscription_invitation_code_status_desc));
              itemMap.put("value", code);
              itemMap.put("divider", unappliedCreditsPresent);
              itemMap.put("multiline", false);
              statusMap.add(itemMap);
            }

            if (unappliedCreditsPresent) {
              List<HashMap<String, Object>> creditList = new ArrayList<>();
              // Each credit becomes a sub-row with its apply date put into the description through
              // the %%date%% placeholder and its amount as the value.
              for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                String amount = jsonObject.getString("amount");
                String date = jsonObject.getString("date_to_apply");
                HashMap<String, Object> creditListItemMap = new HashMap<>();
                creditListItemMap.put("description", getString(R.string.subscription_applied_on).replace("%%date%%", date));
                creditListItemMap.put("value", amount);
                creditList.add(creditListItemMap);
              }
              HashMap<String, Object> itemMap = new HashMap<>();
              itemMap.put("title", getString(R.string.subscription_unapplied_credits));
              // As the last row, the credits row has no divider and tells the adapter to inflate
              // unapplied_credit_row for each entry in multiline_content.
              itemMap.put("divider", false);
              itemMap.put("multiline", true);
              itemMap.put("multiline_content", creditList);
              itemMap.put("multiline_res_id", R.layout.unapplied_credit_row);
              statusMap.add(itemMap);
            }

            // The old adapter is cleared before the new one is set, so each refresh rebuilds the
            // list from scratch.
            statusListView.setAdapter(null);
            SubscriptionStatusAdapter subscriptionStatusAdapter = new SubscriptionStatusAdapter(getContext(), statusMap);
            statusListView.setAdapter(subscriptionStatusAdapter);

          } catch (JSONException e) {
            // On any missing or mistyped field the user sees a generic toast and the fragment
            // backs out.
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            logi("Error in parsing response err:" + e.getMessage());
            e.printStackTrace();
            getActivity().onBackPressed();
          }

          break;
        case 103:
          logi("Request:CANCEL_RENEWAL success");
          // The dialog opened at confirm is still showing, and the 91 reply that follows will
          // dismiss it.
          requestSubscriptionStatus();
          break;
        case 105:
          logi("Request:REENABLE success");
          requestSubscriptionStatus();
          break;
        case 106:
          logi("Request:UPDATE_CREDIT_CARD success");
          progressDialog.dismiss();
          // The user must press OK before the status is fetched again; that press shows a new
          // dialog, which the 91 reply then dismisses.
          Utils.createAlert(getContext(), null, getString(R.string.subscription_update_credit_card_success_msg).replace("%%dog_name%%", dog.get_name()),
              false, getString(R.string.ok),
              (dialog, id) -> {
                dialog.dismiss();
                startProgressDialog(getString(R.string.get_subscription_plan));
                requestSubscriptionStatus();
              }, null, null).show();
          break;
      }
    }

    @Override
    public void onTaskError(int taskCode, ServiceResponse response) {
      // Dismissed first for every task code, so each error branch below runs with the dialog
      // already closed.
      progressDialog.dismiss();

      switch (taskCode) {
        case 91:
          logi("Error requesting subscription status");

          try {
            Object err = response.get_extras();
            if (err != null) {
              // The error extras are read from their string form and are expected to hold an error
              // object with a message, which is then shown as a toast.
              JSONObject errObj = new JSONObject(err.toString());
              errObj = errObj.getJSONObject("error");
              Toast.makeText(getContext(), errObj.getString("message"), Toast.LENGTH_LONG).show();
              logi("Error:" + errObj.getString("message"));
            } else {
              // With no error details, the standard error dialog is shown and its button backs out
              // of the screen.
              Utils.showStdError(getContext(), (dialog, which) -> getActivity().onBackPressed());
            }
          } catch (JSONException ex) {
            // A malformed error body is only printed, and the user stays on the screen.
            ex.printStackTrace();
          }

          break;
        case 103:
          logi("Request:CANCEL_RENEWAL failed");
          subscriptionApiError();
          break;
        case 105:
          logi("Request:REENABLE failed");
          subscriptionApiError();
          break;
        case 106:
          logi("Request:UPDATE_CREDIT_CARD failed");
          progressDialog.dismiss();
          Utils.showCustomError(getContext(), null, getString(R.string.subscription_update_credit_card_failure_msg));
          break;
      }
    }
  };

  private void requestSubscriptionStatus() {
    // Reuses task code 91, so the reply goes through the same status branch that first built the
    // screen.
    Api.get(getContext()).getSubscriptionStatus(AppSharedPreferences.getAccessToken(getContext()), dogSlug, asyncTaskCompleteListener, 91);
  }

  private void subscriptionApiError() {
    // Shared by the cancel and re-enable failures; it shows the standard error and keeps the user
    // on the screen.
    progressDialog.dismiss();
    Utils.showStdError(getContext(), null);
  }

  ///////////////////////////////// Logging ///////////////////////////////////////////////////////////////

  private void logi(String msg) {
    // Each message goes both to the platform log and to the file log, prefixed with the fragment
    // tag.
    Log.i(FRAGMENT_TAG, msg);
    FileLog.getInstance(getContext()).appendLog(FRAGMENT_TAG + " " + msg);
  }
}
