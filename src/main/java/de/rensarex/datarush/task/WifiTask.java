/*
 * Switches Wi-Fi on or off in the background and reports whether the device reached that state.
 * doInBackground picks enableWifi or disableWifi from mode; each one flips the radio and then
 * polls NetworkStatus every 500 ms. onPostExecute wraps the Boolean in a CheckResult for the
 * listener, after onPreExecute has signalled the start.
 */
package de.rensarex.datarush.task;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import de.rensarex.datarush.callback.TaskCallback;
import de.rensarex.datarush.model.CheckResult;
import de.rensarex.datarush.model.NetworkStatus;
import de.rensarex.datarush.util.ErrorLogger;

public class WifiTask extends AsyncTask<Void, Void, Boolean> {

    public static final Integer MODE_ENABLE = 1;
    public static final Integer MODE_DISABLE = 2;
    /**
     * Defaults to MODE_DISABLE; only MODE_ENABLE leads to enableWifi, and every other value
     * disables.
     */
    Integer mode;

    private Context context;
    private TaskCallback listener;

    public WifiTask(TaskCallback listener) {
        this.listener = listener;
        // The listener must be an Activity, otherwise this cast throws; only its application
        // context is kept.
        this.context = ((Activity) listener).getApplicationContext();

        mode = MODE_DISABLE;
    }

    public WifiTask(TaskCallback listener, Integer mode) {
        this(listener);
        this.mode = mode;
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        // The WifiManager is looked up on each run from the stored application context.
        WifiManager wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

        return (false == (mode == MODE_ENABLE)) ? disableWifi(wifiManager) : enableWifi(wifiManager);
    }

    @Override
    protected void onPreExecute() {
        listener.onFetchStart();
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        CheckResult checkResult = new CheckResult();

        checkResult.setSuccess(result);
        listener.onTaskFinished(checkResult);
    }

    /**
     * Mirrors enableWifi but waits for a disconnect instead. The counter rises before each check,
     * so after 19 half-second sleeps (about 9.5 s) the 20th failed check returns false. An
     * interrupt is logged, reported and also gives false.
     */
    protected Boolean disableWifi(WifiManager wifiManager) {
        Integer maxRetries = 20;
        Integer currentIteration = 0;
        Boolean result = false;

        wifiManager.setWifiEnabled(false);

        NetworkStatus networkStatus = NetworkStatus.getInstance(this.context);

        while (false == networkStatus.isDisconnected()) {
            currentIteration++;
            if (currentIteration >= maxRetries) {
                return result;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    ErrorLogger.logException(e, "DataRushWiFiTask::disableWiFi");
                    ErrorLogger.reportException(e);

                    return result;
                }
            }
        }

        return true;
    }

    /**
     * Polls every 500 ms until a Wi-Fi network is connected. Gives up with false after 19 sleeps
     * (about 9.5 s) or when interrupted.
     */
    protected Boolean enableWifi(WifiManager wifiManager) {
        Integer maxRetries = 20;
        Integer currentIteration = 0;

        wifiManager.setWifiEnabled(true);

        NetworkStatus networkStatus = NetworkStatus.getInstance(this.context);
        while (false == networkStatus.isWifiConnected()) {
            if (++currentIteration >= maxRetries) {
                return false;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                ErrorLogger.logException(e, "DataRushWiFiTask::enableWiFi");
                ErrorLogger.reportException(e);

                return false;
            }
        }

        return true;
    }
}
