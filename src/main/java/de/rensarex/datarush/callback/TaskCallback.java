package de.rensarex.datarush.callback;

import android.content.Context;

/**
 * Host side of a task. It supplies a Context, is told when the task starts, and receives its
 * result.
 */
public interface TaskCallback {
    public Context getContext();
    public void onFetchStart();
    public void onTaskFinished(DataResult result);
}
