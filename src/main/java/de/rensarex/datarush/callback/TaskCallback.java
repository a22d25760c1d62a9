package de.rensarex.datarush.callback;

import android.content.Context;

/**
 * Host side of a task. It supplies a Context and receives refresh requests and results to show.
 */
public interface TaskCallback {
    public Context getContext();
    public void refresh();
    public void showItem(DataResult result);
}
