/*
 * Callback contract delivering either a typed response or an error string per service code.
 */
package tordevik.com.android.communication;

public interface SimpleAsyncTaskCompleteListener<T> {
    void onTaskCompleted(int serviceCode, T response);

    void onTaskError(int serviceCode, String error);
}
