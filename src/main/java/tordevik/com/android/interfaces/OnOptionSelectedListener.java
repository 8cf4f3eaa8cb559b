/*
 * Callback that passes the caller the integer id of the option the user chose.
 */
package tordevik.com.android.interfaces;

public interface OnOptionSelectedListener {
    void onIdSelected(int id);
}
