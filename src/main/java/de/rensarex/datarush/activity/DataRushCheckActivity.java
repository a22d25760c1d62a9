/*
 * Decides at launch whether the device can go straight to the usage screen. A reported connection
 * forwards to the main activity. If Wi-Fi is on but no connection is reported, it shows a button
 * that starts a WifiTask to turn Wi-Fi off and records that Wi-Fi was on; with neither, it shows
 * the error layout. As the task's callback it shows a progress dialog on start. On finish it
 * either forwards to the main screen or shows the error layout plus an alert.
 */
package de.rensarex.datarush.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import de.rensarex.datarush.R;
import de.rensarex.datarush.callback.DataResult;
import de.rensarex.datarush.callback.TaskCallback;
import de.rensarex.datarush.model.CheckResult;
import de.rensarex.datarush.model.NetworkStatus;
import de.rensarex.datarush.task.WifiTask;
import de.rensarex.datarush.util.ErrorLogger;

public class DataRushCheckActivity extends DataRushBaseActivity implements TaskCallback {

	// ProgressDialog shown while Wi-Fi is toggled
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ErrorLogger.logTagged("Start DataRushCheckActivity...", "DataRushCheckActivity::onCreate");        
		super.onCreate(savedInstanceState);

		boolean isMobileType = false;

		// handle mobile
		if(true == isMobileType) {				

			DataRushBaseActivity.wifiEnabled = false;
			proceedToMain();
			
		} else {
			// handle Wi-Fi			
			if(true == true) {					
				// check if Wi-Fi is enabled
				NetworkStatus networkStatus = NetworkStatus.getInstance(getApplicationContext());
                // A reported connection is checked first, so it wins even when Wi-Fi is also
                // enabled.
                if(true == networkStatus.isConnected()) {                	
    				DataRushBaseActivity.wifiEnabled = false;
        			proceedToMain();
                }
				else if (true == networkStatus.isWifiEnabled()) {					
					
					ErrorLogger.logTagged("WiFiConnectionAvailable", "DataRushCheckActivity::onCreate");
					setContentView(R.layout.activity_check);
					
					// Remembered so the main screen can switch Wi-Fi back on when the app is left.
					DataRushBaseActivity.wifiEnabled = true;
					showWifiToggle(networkStatus);
					
					// load AD
					loadAdView();
				}
				else if(false == networkStatus.isConnected()) {
					ErrorLogger.logTagged("showErrorLayout", "DataRushCheckActivity::onCreate");					
                	showErrorLayout();                	
                }
			}
			else { // show operator layout
				setContentView(R.layout.activity_main_operator);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismissed before the window goes away. The field is cleared so the next onFetchStart
		// creates a new dialog.
		if(null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}	

	@Override
	protected void onResume() {
		super.onResume();
				
		// handle Wi-Fi		
		if(true == true) {				
		
			NetworkStatus networkStatus = NetworkStatus.getInstance(getApplicationContext());
			// Runs on each return to the foreground, including right after onCreate. A reported
			// connection forwards to the main screen, and the return skips the checks below.
			if(true == networkStatus.isConnected()) {
				// restart Activity
				proceedToMain();
				return;
			}
						
			// The error layout appears only when both Wi-Fi and mobile data are off; either one
			// enabled leaves the current screen as is.
			if(true == networkStatus.isWifiEnabled() || networkStatus.isMobileDataEnabled()) {
				// do nothing
			}
			else {
				ErrorLogger.logTagged("showErrorLayout", "DataRushCheckActivity::onResume");
				// mobile data and Wi-Fi is disabled
				showErrorLayout();
			}						
		}					
	}
	
	protected void showWifiToggle(NetworkStatus networkStatus) {

		// set title
		CharSequence message = getResources().getText(R.string.error_wifi_enabled);
		setTitle(message);
		
		// handle click
		final Button onOffButton = (Button)findViewById(R.id.toggleButtonWifi);
		// The button is wired only when Wi-Fi is on, and it only ever asks to disable it.
		if(null != onOffButton && true == networkStatus.isWifiEnabled()) {
			onOffButton.setText(getResources().getText(R.string.toggle_wifi_label_off));
			onOffButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleWifi(WifiTask.MODE_DISABLE); 
				}
			});
		}
	}

	// Toggle between Wi-Fi on and off
	protected void toggleWifi(Integer mode) {
		// Passes this activity, which implements TaskCallback, to the task along with the mode.
		new WifiTask(DataRushCheckActivity.this, mode).execute();
	}
	
	@Override
	public void onFetchStart() {
		// Creates the dialog only while the field is null; onPause clears the field so a later
		// start builds a fresh one.
		if(null == progressDialog) {
			progressDialog = new ProgressDialog(this);
			
			NetworkStatus status = NetworkStatus.getInstance(getApplicationContext());
			
			// Wi-FI ist enabled, disable it
			if(true == status.isWifiEnabled()) {
				progressDialog.setMessage(this.getString(R.string.toggle_wifi_progress_off));
			}
			// Wi-FI is disabled, enable it
			else {
				progressDialog.setMessage(this.getString(R.string.toggle_wifi_progress_on));
			}
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public Context getContext() {
		return getApplicationContext();		
	}

	@Override
	public void onTaskFinished(DataResult in) {

		// The cast requires the task to deliver a CheckResult; any other DataResult throws
		// ClassCastException here.
		CheckResult data = (CheckResult)in;		
		if(null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// redirect to main activity on success, otherwise show the error layout
		ErrorLogger.logTagged("status: " + data.isSuccess(), "DataRushCheckActivity::onTaskFinished");
		if(true == data.isSuccess()) {			
			proceedToMain();
		}
		else {
			ErrorLogger.logTagged("showErrorLayout", "DataRushCheckActivity::onTaskFinished");
			showErrorLayout();
			// The alert is shown on top of the freshly set error layout, so the user sees both.
			showNoNetworkAlert();
		}
	}
	
	public void showNoNetworkAlert() {
		ErrorLogger.logTagged("show alert", "DataRushCheckActivity::showAlert");
		new AlertDialog.Builder(this)
		.setTitle(R.string.error_no_network_available)
		.setMessage(R.string.no_valid_network_connection)
		.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	public void proceedToMain() {
		// Dismissed first so the dialog does not outlive the finishing activity's window.
		if(null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// restart Activity
		Intent intent = new Intent(getApplicationContext(), DataRushMainActivity.class);
		startActivity(intent);
		// finish removes the check screen from the back stack, so Back from the main screen does
		// not return here.
		finish();		
	}		
}
