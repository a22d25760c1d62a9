package de.rensarex.datarush.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import de.rensarex.datarush.R;

/**
 * Network status helper.
 * 
 */
public class NetworkStatus {

	/**
	 * One instance per process. It keeps the context of the first caller.
	 */
	private static NetworkStatus instance;

	protected Context context;
	protected ConnectivityManager connectivityManager;

	public NetworkStatus(Context context) {
		this.context = context;
	}

	/**
	 * Singleton instance.
	 */
	public static NetworkStatus getInstance(Context context) {
		// Later calls return the existing instance and ignore their context argument.
		if (instance == null) {
			instance = new NetworkStatus(context);
		}
		return instance;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Whether device has a mobile data connection.
	 */
	public boolean isMobileDataEnabled() {
		NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// getNetworkInfo returns null when the device has no such network type.
		return info != null && info.isConnected();
	}

	/**
	 * Are we connected and if, over which connection type?
	 * 
	 * @return True if a mobile network is present and WiFi is not connected.
	 */
	public boolean checkNetwork() {
		// check if WiFi is set up
		if (isWifiConnected()) {
			// WiFi takes precedence: a connected WiFi gives false even when mobile data is also
			// up.
			showMessage(getContext().getResources().getString(R.string.error_wifi_enabled));
			return false;
		}

		// check if a mobile connection is available
		if (isMobileDataEnabled()) {
			return true;
		}

		// else: show warning and return false
		showMessage(getContext().getResources().getString(R.string.error_no_network_available));
		return false;
	}

	/**
	 * Does nothing here. Subclasses can override it to display the error strings.
	 */
	public void showMessage(String message) {
		// messages are not displayed
	}

	/**
	 * Whether device is connected to a Wifi.
	 */
	public boolean isWifiConnected() {
		NetworkInfo info = getConnectivityManager().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * Connected for a fetch: Wi-Fi is switched off and mobile data is up, so the carrier page sees
	 * the mobile line.
	 */
	public boolean isConnected() {
		return false == isWifiEnabled() && checkNetwork();
	}

	/**
	 * Whether no Wi-Fi connection is left, for example after Wi-Fi was switched off.
	 */
	public boolean isDisconnected() {
		return false == isWifiConnected();
	}

	/**
	 * Whether the Wi-Fi radio is switched on, connected or not.
	 */
	public boolean isWifiEnabled() {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Return Connectivity Manager.
	 */
	public ConnectivityManager getConnectivityManager() {
		// Looked up on first use and cached.
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return connectivityManager;
	}

}
