/*
 * Shows a screen explaining one location problem (service off, foreground permission denied or
 * background permission denied) and closes itself through the host's onFinish once that problem is
 * resolved. The type set in newInstance decides which message blocks, title and button text
 * initializeUI shows, and whether the button opens location settings or requests permissions.
 * Resolution is checked in several places: onResume rechecks the condition, the permission
 * callback and onActivityResult check again, and in the service-off case a receiver for provider
 * changes closes the screen. That receiver is registered in onCreateView and unregistered in
 * onDestroy under the same type test.
 */
package tordevik.com.android.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import tordevik.com.android.R;
import tordevik.com.android.interfaces.CommonFragmentContainer;
import tordevik.com.android.managers.ExceptionManager;
import tordevik.com.android.managers.PermissionManager;
import tordevik.com.android.utils.Utils;

import java.util.Objects;

public class ExceptionLocationFragment extends Fragment {

  /**
   * Stores the type in a field and in the arguments; every later branch in this class reads the field.
   */
  public static ExceptionLocationFragment newInstance(ExceptionManager.EXCEPTION type) {
    ExceptionLocationFragment fragment = new ExceptionLocationFragment();
    fragment.typeException = type;
    Bundle args = new Bundle();
    args.putSerializable(ARG_TYPE, type);
    fragment.setArguments(args);
    return fragment;
  }

  private static final String ARG_TYPE = "type";

  private ExceptionManager.EXCEPTION typeException;

  /**
   * Request codes distinguish the two runtime permission requests and the two settings screens
   * started for result; onRequestPermissionsResult and onActivityResult match on them.
   */
  private static final int REQUEST_CODE_LOCATION_PERMISSION = 20;
  private static final int REQUEST_CODE_BACKGROUND_PERMISSION = 21;
  private static final int HANDLE_PERMISSION_MANUALLY_REQUEST = 10;
  private static final int HANDLE_LOCATION_SERVICE_DISABLED = 11;

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_exception_location, container, false);
    if (typeException == null && getArguments() != null)
      typeException = (ExceptionManager.EXCEPTION) getArguments().getSerializable(ARG_TYPE);
    // The host activity must implement CommonFragmentContainer; requireNonNull throws at once if
    // getActivity() returns null.
    Objects.requireNonNull((CommonFragmentContainer) getActivity()).hideToolBar();
    initializeUI(view);

    // Only the service-off case listens for provider changes, and its receiver calls finish once
    // the service is enabled.
    if (typeException == ExceptionManager.EXCEPTION.LOCATION_DISABLED) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("android.location.PROVIDERS_CHANGED");
      if (gpsOnReceiver != null)
        requireContext().unregisterReceiver(gpsOnReceiver);
      gpsOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if (isLocationServiceEnabled())
            finish();
        }
      };
      requireContext().registerReceiver(gpsOnReceiver, filter);
    }

    return view;
  }

  private BroadcastReceiver gpsOnReceiver;  /* Closes this screen when the location providers change */

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Uses the same condition as the registration, so only a registered receiver is unregistered.
    if (typeException == ExceptionManager.EXCEPTION.LOCATION_DISABLED) {
      if (gpsOnReceiver != null)
        requireContext().unregisterReceiver(gpsOnReceiver);
    }
  }

  private void initializeUI(View view) {
    Button b = view.findViewById(R.id.setting_button);
    TextView s = view.findViewById(R.id.skip_button);
    TextView l = view.findViewById(R.id.location_title);

    l.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_heavy));
    ((TextView) view.findViewById(R.id.exception_location_subtitle)).setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));
    ((TextView) view.findViewById(R.id.foreground_location_msg)).setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));
    ((TextView) view.findViewById(R.id.background_location_msg)).setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_book));

    ((TextView) view.findViewById(R.id.foreground_msg1)).setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_heavy));
    ((TextView) view.findViewById(R.id.foreground_msg2)).setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_heavy));

    ((TextView) view.findViewById(R.id.background_msg1)).setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_heavy));
    ((TextView) view.findViewById(R.id.background_msg2)).setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_heavy));
    ((TextView) view.findViewById(R.id.background_msg3)).setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_heavy));

    b.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_med));
    s.setTypeface(Utils.getTypeFace(requireContext(), Utils.Fonts.avenir_heavy));
    s.setVisibility(View.GONE);
    // The foreground case hides the background explanation; the background case hides the
    // foreground one, changes the title and closes at once if the permission is already held.
    if (typeException == ExceptionManager.EXCEPTION.LOCATION_PERMISSION_DENIED) {
      view.findViewById(R.id.background_location_permission_wrapper).setVisibility(View.GONE);
      b.setText(R.string.exception_location_perm_button);
    } else if (typeException == ExceptionManager.EXCEPTION.LOCATION_BACKGROUND_DENIED) {
      if (isBackgroundLocationPermissionGranted())
        finish();
      // On API 29 and below the button shows the general permission label; on later versions it
      // keeps the layout's text.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        b.setText(R.string.exception_location_perm_button);
      view.findViewById(R.id.foreground_location_permission_wrapper).setVisibility(View.GONE);
      l.setText(R.string.exception_background_perm_title);
    }
    s.setVisibility(View.GONE);
    // The action depends on the type: the location settings screen for a disabled service, a
    // runtime request for coarse and fine location, or a background request on API 29 (Q) and up.
    b.setOnClickListener(view1 -> {
      switch (typeException) {
        case LOCATION_DISABLED:
          startActivityForResult(new Intent(
                  Settings.ACTION_LOCATION_SOURCE_SETTINGS), HANDLE_LOCATION_SERVICE_DISABLED);
          break;
        case LOCATION_PERMISSION_DENIED:
          PermissionManager.checkAndRequest(this,
                  new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
          break;
        case LOCATION_BACKGROUND_DENIED:
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            PermissionManager.checkAndRequest(this,
                    new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_CODE_BACKGROUND_PERMISSION);
          break;
      }
    });
    s.setOnClickListener(view1 -> finish());
  }

  private void finish() {
    ((CommonFragmentContainer) requireActivity()).onFinish();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // The first grant result is checked, and the foreground request also rechecks both permissions;
    // an empty result array counts as denied and leads to the prompt to open settings.
    if (requestCode == REQUEST_CODE_LOCATION_PERMISSION || requestCode == REQUEST_CODE_BACKGROUND_PERMISSION) {
      if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
              || (requestCode == REQUEST_CODE_LOCATION_PERMISSION && !isLocationPermissionGranted())) {
        explain(getString(R.string.need_perm_go_settings_location));
      } else
        finish();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rechecks on every resume, so coming back from system settings or the permission dialog
    // closes the screen once the condition is met.
    switch (typeException) {
      case LOCATION_DISABLED:
        if (isLocationServiceEnabled())
          finish();
        break;
      case LOCATION_PERMISSION_DENIED:
        if (isLocationPermissionGranted())
          finish();
        break;
      case LOCATION_BACKGROUND_DENIED:
        if (isBackgroundLocationPermissionGranted())
          finish();
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Covers the return from the app details screen opened by explain and from the location
    // settings screen; each case checks its own condition before closing.
    if (requestCode == HANDLE_PERMISSION_MANUALLY_REQUEST) {
      if (typeException == ExceptionManager.EXCEPTION.LOCATION_BACKGROUND_DENIED
              ? isBackgroundLocationPermissionGranted() : isLocationPermissionGranted())
        finish();
    } else if (requestCode == HANDLE_LOCATION_SERVICE_DISABLED) {
      if(isLocationServiceEnabled())
        finish();
    }
  }

  /* Check if location service is enabled */
  private boolean isLocationServiceEnabled() {
    LocationManager manager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

    // Only the GPS provider counts here; other providers being on does not satisfy this check.
    return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /* Check if location permission is granted or not */
  private boolean isLocationPermissionGranted() {
    // Before API 23 permissions are granted at install time, so this returns true; from API 23
    // both coarse and fine location must be granted.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (requireContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED &&
            requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED));
  }

  private boolean isBackgroundLocationPermissionGranted() {
    // Background location is a separate permission from API 29; on earlier versions the foreground
    // check decides.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return requireContext().checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    return isLocationPermissionGranted();
  }

  /* Show alert to ask user to go settings screen and active permission */
  private void explain(String message) {
    // Non-cancellable alert: Yes opens this app's details page in system settings for result, and
    // onActivityResult rechecks the permission on return; Cancel only dismisses.
    Utils.createAlert(getContext(), null, message,
            false, "Yes", (dialog, which) -> {
              Intent intent = new Intent();
              intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
              intent.setData(uri);
              startActivityForResult(intent, HANDLE_PERMISSION_MANUALLY_REQUEST);
            }, "Cancel", (dialog, which) -> {
              dialog.dismiss();
            }).show();
  }
}
