/*
 * Loads a usage model off the main thread and hands it to a TaskCallback. onPreExecute signals the
 * start, doInBackground runs fetch on a worker thread, and onPostExecute delivers the model back
 * on the main thread. Any exception from fetch is logged, reported and replaced by an empty
 * DataRushModel, so the listener still gets onTaskFinished.
 */
package de.rensarex.datarush.task;

import android.os.AsyncTask;

import de.rensarex.datarush.DataRushApplication;
import de.rensarex.datarush.callback.TaskCallback;
import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.providers.DataProvider;
import de.rensarex.datarush.providers.ProviderManager;
import de.rensarex.datarush.util.ErrorLogger;

public class FetchTask extends AsyncTask<Void, Void, DataRushModel> {

    private TaskCallback listener;

    public FetchTask(TaskCallback listener) {
        // Sets the class loader on the thread that constructs the task, not on the worker thread
        // that later runs doInBackground.
        Thread.currentThread().setContextClassLoader(listener.getClass().getClassLoader());
        this.listener = listener;
    }

    @Override
    protected DataRushModel doInBackground(Void... params) {
        ErrorLogger.logTagged("Call doInBackground()", "DataRushTask::doInBackground");

        try {
            return fetch();
        } catch (Exception e) {
            ErrorLogger.logException(e, "DataRushTask::doInBackground");

            ErrorLogger.reportException(e);
            return new DataRushModel();
        }
    }


    @Override
    protected void onPreExecute() {
        ErrorLogger.logTagged("Call onPreExecute()", "DataRushTask::onPreExecute");
        listener.onFetchStart();
    }

    @Override
    protected void onPostExecute(final DataRushModel result) {
        ErrorLogger.logTagged("Call onPostExecute()", "DataRushTask::onPostExecute");
        listener.onTaskFinished(result);
    }

    public DataRushModel fetch() {
        ErrorLogger.logTagged("Call fetch()", "DataRushTask::fetch");
        // The provider is looked up through ProviderManager with the listener's context; a null
        // provider fails the instanceof test and yields an empty model.
        DataProvider provider = ProviderManager.getInstance(listener.getContext()).getActiveProvider();
        if (provider instanceof DataProvider) {
            // Records the active provider's name as a crash-report key before the model is built.
            DataRushApplication.setCustomKey("DataRushProvider", provider.getName());
            return provider.createModel();
        }

        return new DataRushModel();
    }
}
