/*
 * Wraps Android runtime permission checks for activities and fragments. Each method first narrows
 * the given permissions to those not yet granted. It then either reports whether that list is
 * empty or asks the system for only those permissions under the caller's request id.
 */
package tordevik.com.android.managers;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class PermissionManager {
    /**
     * Keeps the input order, and an empty input array gives an empty list.
     */
    private static ArrayList<String> getNeededPermissions(Activity activity, String[] permissions) {
        ArrayList<String> permList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                permList.add(perm);
            }
        }
        return permList;
    }

    /**
     * Returns true and requests nothing when everything is already granted. Otherwise it requests
     * only the missing permissions and returns false; the user's answer arrives later in the
     * activity's onRequestPermissionsResult under reqId.
     */
    public static boolean checkAndRequest(Activity activity, String[] permissions, int reqId) {
        ArrayList<String> permList2RequestArray = getNeededPermissions(activity, permissions);
        if (permList2RequestArray.size() != 0 ) {
            ActivityCompat.requestPermissions(activity, permList2RequestArray.toArray(new String[permList2RequestArray.size()]), reqId);
            return false;
        } else {
            return true;
        }
    }

    /**
     * With onlyCheck true nothing is requested, and true means at least one permission is missing,
     * the opposite sense of check(). requireActivity throws if the fragment is not attached.
     */
    public static boolean checkAndRequest(Fragment fragment, String[] permissions, int reqId, Boolean onlyCheck) {
        ArrayList<String> permList2RequestArray = getNeededPermissions(fragment.requireActivity(), permissions);
        if (onlyCheck != null && onlyCheck == true) {
            return permList2RequestArray.size() != 0;
        }
        if (permList2RequestArray.size() != 0 ) {
            fragment.requestPermissions(permList2RequestArray.toArray(new String[permList2RequestArray.size()]), reqId);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Requests through the fragment, so the answer goes to the fragment's
     * onRequestPermissionsResult. This overload uses getActivity rather than requireActivity.
     */
    public static boolean checkAndRequest(Fragment fragment, String[] permissions, int reqId) {
        ArrayList<String> permList2RequestArray = getNeededPermissions(fragment.getActivity(), permissions);
        if (permList2RequestArray.size() != 0 ) {
            fragment.requestPermissions(permList2RequestArray.toArray(new String[permList2RequestArray.size()]), reqId);
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * True only when every listed permission is granted; an empty array gives true.
     */
    public static boolean check(Fragment fragment, String[] permissions) {
        ArrayList<String> permList2RequestArray = getNeededPermissions(fragment.requireActivity(), permissions);
        return permList2RequestArray.size() == 0;
    }

    public static boolean check(Activity activity, String[] permissions) {
        ArrayList<String> permList2RequestArray = getNeededPermissions(activity, permissions);
        return permList2RequestArray.size() == 0;
    }
}
