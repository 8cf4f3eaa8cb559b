/*
 * Same callback pair as the int-keyed listener, but tasks are identified by String IDs.
 */
package tordevik.com.android.communication;

import java.util.List;

public interface AsyncTaskStatusListener<T> {
    public void onTaskCompleted(String taskID, List<T> listData);
    public void onTaskError(String taskID, ServiceResponse serviceResponse);
}
