/*
 * Callback for asynchronous work keyed by an int task ID, delivering a result list or a
 * ServiceResponse error.
 */
package tordevik.com.android.communication;

import java.util.List;

public interface AsyncTaskCompleteListener<T> {
    public void onTaskCompleted(int taskID, List<T> listData);
    public void onTaskError(int taskID, ServiceResponse serviceResponse);
}
