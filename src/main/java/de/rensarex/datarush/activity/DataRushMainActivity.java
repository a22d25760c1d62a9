/*
 * Shows the data usage screen. onCreate sends the user back to the check screen when Wi-Fi is
 * enabled and shows the error layout when nothing is connected. Otherwise it starts a FetchTask.
 * onFetchStart shows a progress dialog, and onTaskFinished passes the DataRushModel to
 * handleModel. handleModel fills a progress wheel and either the normal or the limit-reached
 * panel, or the error layout for an invalid model. Orientation is locked when a fetch starts and
 * unlocked once a result is handled. The last valid model is kept so onResume can redraw it.
 */
package de.rensarex.datarush.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.rensarex.datarush.R;
import de.rensarex.datarush.callback.DataResult;
import de.rensarex.datarush.callback.TaskCallback;
import de.rensarex.datarush.components.DataRushProgressWheel;
import de.rensarex.datarush.model.DataRushModel;
import de.rensarex.datarush.model.NetworkStatus;
import de.rensarex.datarush.task.FetchTask;
import de.rensarex.datarush.util.ErrorLogger;

public class DataRushMainActivity extends DataRushBaseActivity implements TaskCallback {

	/**
	 * Created by onFetchStart; onPause always clears it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Last valid model, replayed by onResume; an invalid model never replaces it.
	 */
	private DataRushModel model;
	
	/**
	 * Time of the last Back release that showed the exit hint; the initial zero makes the first
	 * press always show the hint.
	 */
	private long lastBackPressTime = 0;
	
	public void handleModel(DataRushModel model) {
		
		// model must be non-null; onTaskFinished filters out null before calling here.
		ErrorLogger.logTagged("handleModel - valid: " + model.isValid(), "DataRushMainActivity::handleModel");
		
		// handle model
		if(model.isValid()) {
			
			this.model = model;
			
			// create main screen
			setContentView(R.layout.activity_main);

			// OnClick listener
			final View datarushProgress = findViewById(R.id.progress);
			datarushProgress.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDataTask();
				}
			});
			
			// load AD
			loadAdView();
			
			// set title
			String title = getString(R.string.title_activity_main);
			if(null != model.getSubtitle()) {
				title += " - " + model.getSubtitle();
			}
			setTitle(title);
						
			DataRushProgressWheel pw = (DataRushProgressWheel)findViewById(R.id.progress);
			
			// Maps percent to degrees of the 360-degree wheel. For 42, round(0.42 × 360) =
			// round(151.2) = 151; values over 100 are capped at a full circle.
			int progress = Math.round(model.getProgress() / 100F * 360F);
			pw.setProgress(progress >= 360 ? 360 : progress);
			// The label uses the raw percentage, so above 100 it can read 120% while the wheel
			// stays full.
			pw.setText(model.getProgress() + "%");
						
			pw.setBarColor(getBarColor(model.getProgress()));
			
			// Circle color
			int circleColor = getSettings().getIntOrNegativeOne("ProgressBar::Color::Circle");			
			// -1 marks an unset colour; the wheel then keeps its current colours.
			if(-1 != circleColor) {
				pw.setCircleColor(circleColor);
				pw.setContourColor(circleColor);
			}
			
			// Circle text color
			int textCircleColor = getSettings().getIntOrNegativeOne("ProgressBar::Color::Circle::Text");
			if(-1 != textCircleColor) {
				pw.setTextColor(textCircleColor);										
			}
			
			// The full panel is used only when usage has reached 100 percent and the model reports
			// reduced speed. 100 percent without a reduction still shows the normal panel.
			if(model.getProgress() >= 100 && true == model.isSpeedReduced()) {
										
				TextView tInfo = (TextView) findViewById(R.id.progressInfoFull);
				if (null != tInfo) {
					tInfo.setText(model.getInfo() + ". " + String.format(getString(R.string.message_reduced_speed), model.getReducedSpeed())); 
				}
				
				// Remaining time
				TextView tRemainingTime = (TextView) findViewById(R.id.progressRemainingTimeFull);
				if (null != tRemainingTime) {
					if (true == model.isPrepaid()) {						
						tRemainingTime.setText(String.format(getString(R.string.message_reduced_speed_prepaid), model.getRemainingTime()));
					}
					else {
						tRemainingTime.setText(String.format(getString(R.string.message_reduced_speed_tarif), model.getRemainingTime()));
					}
				}
				
				View vNormal = findViewById(R.id.dataNormal);
				vNormal.setVisibility(View.GONE);

				View vFull = findViewById(R.id.dataFull);
				vFull.setVisibility(View.VISIBLE);
			}
			else {
				// Prepaid Info (Speed)
				TextView tInfo = (TextView) findViewById(R.id.progressInfo);
				if (null != tInfo) {
					tInfo.setText(model.getInfo());
				}

				// Prepaid Info (Used Percent)
				TextView tInfoTotal = (TextView) findViewById(R.id.progressInfoTotal);
				if (null != tInfoTotal) {
					// optional element
					if (null != model.getUsed()) {
						String text = model.getUsed();
						if (null != model.getTotal()) {
							text += " / " + model.getTotal();
						}
						tInfoTotal.setText(text);
					} else {
						View row = findViewById(R.id.progressInfoRow);
						row.setVisibility(View.GONE);
					}
				}

				// Remaining time
				TextView tRemainingTime = (TextView) findViewById(R.id.progressRemainingTime);
				if (null != tRemainingTime) {
					tRemainingTime.setText(model.getRemainingTime());
				}

				// Update time
				TextView tUpdateTime = (TextView) findViewById(R.id.progressUpdate);
				// The update row is shown only when the model has update info.
				if (null != tUpdateTime && null != model.getUpdateInfo()) {
					tUpdateTime.setText(model.getUpdateText());
					View viewUpdateInfo = findViewById(R.id.progressUpdateView);
					viewUpdateInfo.setVisibility(View.VISIBLE);
				}
				else {
					View viewUpdateInfo = findViewById(R.id.progressUpdateView);
					viewUpdateInfo.setVisibility(View.GONE);
				}
				
				View vNormal = findViewById(R.id.dataNormal);
				vNormal.setVisibility(View.VISIBLE);

				View vFull = findViewById(R.id.dataFull);
				vFull.setVisibility(View.GONE);
			}
		}
		// show error layout
		else {
			
			ErrorLogger.logTagged("showErrorLayout", "DataRushMainActivity::handleModel");
			// showErrorLayout replaces the content view, so the ad view and error views looked up
			// below belong to the error layout.
			showErrorLayout();
			
			// load AD
			loadAdView();
			
			if(null != model.getError()) {
				
				// show error message
				TextView message = (TextView)findViewById(R.id.errorMessage);
				if(null != message) {
					message.setText(model.getError());
					message.setVisibility(View.VISIBLE);
				}
				
				// A specific error message replaces the layout's generic error description.
				View vErrorDescription = findViewById(R.id.textError);
				vErrorDescription.setVisibility(View.GONE);
			}
		}
		
		// Reached for valid and invalid models alike, releasing the lock set by startDataTask.
		unlockOrientation();
	}

	// Returns the progress bar color for the given percentage
	public int getBarColor(int percent) {
		// progress bar color
		int mainColor = getSettings().getIntOrNegativeOne("ProgressBar::Color::Bar::Default");
		int progressLimit = getSettings().getIntOrNegativeOne("ProgressBar::Limit::Warning");
		if(-1 == progressLimit) {
			progressLimit = 85;
		}
		
		if(-1 == mainColor) {
			mainColor = getResources().getColor(R.color.datarush_color_green);
		}
		
		// if threshold is exceeded, use different background color for
		// progressbar
		if (percent >=  progressLimit) {
			mainColor = getSettings().getIntOrNegativeOne("ProgressBar::Color::Bar::Alert");			
			if(-1 == mainColor) {
				mainColor = getResources().getColor(R.color.datarush_color_red);
			}
		}
		return mainColor;
	}

	@Override
	public Context getContext() {
		return getApplicationContext();
	}

	public void restartCheck() {
		// restart Activity
		Intent intent = new Intent(getApplicationContext(), DataRushCheckActivity.class);
		startActivity(intent);
		finish();
	}

	public void startDataTask() {
		// A new FetchTask is built each time, since an AsyncTask instance can execute only once.
		AsyncTask<Void, Void, DataRushModel> task = new FetchTask(this);
		try {
			ErrorLogger.logTagged("Start DataRushTask", "DataRushMainActivity::startTask");
			// Orientation is locked before execute. If execute throws, the catch unlocks it again;
			// otherwise handleModel or the null path of onTaskFinished does.
			lockOrientation();
			task.execute();
		} catch (Exception e) {
			unlockOrientation();
			ErrorLogger.logException(e, "DataRushMainActivity");
			reportException(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ErrorLogger.logTagged("Start DataRushMainActivity...", "DataRushMainActivity::onCreate");
		// Cleared before super.onCreate, so a provider picked in the base class's dialog does not
		// bounce back to the check screen.
		setRedirectToCheck(false);
		
		super.onCreate(savedInstanceState);
		
		boolean isMobileType = false;
		
		// handle mobile		
		if(true == isMobileType) {				
			startDataTask();
			return;
		}
		
		// check if Wi-Fi is enabled
		NetworkStatus networkStatus = NetworkStatus.getInstance(getApplicationContext());
		// Enabled Wi-Fi sends the user back to the check screen, which offers to turn it off.
		if(networkStatus.isWifiEnabled()) {					
			// restart Activity
			ErrorLogger.logTagged("WiFiConnectionAvailable...", "DataRushMainActivity::onCreate");
			restartCheck();
		}
		else if(false == networkStatus.isConnected()) {
			// show Error Layout
			ErrorLogger.logTagged("showErrorLayout", "DataRushMainActivity::onCreate");
			showErrorLayout();					
		}
		// handle Wi-Fi
		else if(true == true) {
			startDataTask();
		}
		else { // show operator layout
			reportException(null);
									
			setContentView(R.layout.activity_main_operator);
			setTitle(R.string.title_activity_main_operator);
			
			TextView v = (TextView)findViewById(R.id.no_valid_operator_part2);
			v.setText(Html.fromHtml(getString(R.string.no_valid_operator_part2)));
		}		
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode) {
			long currentTime = System.currentTimeMillis();
			
			// perform double click
			if(currentTime - lastBackPressTime > 2000) {

				Toast t = Toast.makeText(this, getString(R.string.message_double_click_exit), Toast.LENGTH_SHORT);
				t.show();
				
				lastBackPressTime = currentTime;
				return true;			
			}
			
			// Wi-Fi was enabled before, switch it on again
			if(DataRushBaseActivity.wifiEnabled) {
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);				
				wifiManager.setWifiEnabled(true);
			}
						
			finish();
			System.exit(0);
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismissed before the window goes away; the field is cleared so onFetchStart can create a
		// new dialog.
		if(null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}	

	@Override
	protected void onResume() {
		super.onResume();
		
		if(null != this.model) {			
			// Redraws from the stored model after the activity returns. The colour lines below
			// then re-read settings that may have changed on the settings screen.
			handleModel(this.model);
			
			DataRushProgressWheel pw = (DataRushProgressWheel)findViewById(R.id.progress);
			pw.setBarColor(getBarColor(this.model.getProgress()));
			
			// Circle colors from settings
			int circleColor = getSettings().getIntOrNegativeOne("ProgressBar::Color::Circle");
			int textCircleColor = getSettings().getIntOrNegativeOne("ProgressBar::Color::Circle::Text");
			if(-1 != circleColor) {
				pw.setCircleColor(circleColor);
				pw.setContourColor(circleColor);
			}			
			if(-1 != textCircleColor) {
				pw.setTextColor(textCircleColor);
			}
		}
	}

	@Override
	public void onFetchStart() {
		
		// Only one dialog at a time; the field is reset on pause and after the task finishes.
		if(null == progressDialog) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.message_load));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onTaskFinished(DataResult data) {
		// A null result means the fetch produced no model. Orientation is unlocked here because
		// handleModel is not reached.
		if (data != null) {
			handleModel((DataRushModel)data);
		} 
		else {
			ErrorLogger.logTagged("showErrorLayout", "DataRushMainActivity::onTaskFinished");
			showErrorLayout();
			unlockOrientation();
		}
		
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
