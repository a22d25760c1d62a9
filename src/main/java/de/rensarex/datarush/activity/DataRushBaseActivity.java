/*
 * Shared base for the app's screens. It makes sure a data provider is chosen, builds the main
 * options menu, and offers helpers for orientation locking, the error layout and the provider
 * picker. onCreate shows a non-cancelable provider dialog when none is active. Two static flags
 * are shared by all instances. redirectToCheck decides whether picking a provider restarts the
 * check screen, and wifiEnabled records whether the check screen found Wi-Fi switched on.
 */
package de.rensarex.datarush.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.rensarex.datarush.R;
import de.rensarex.datarush.preferences.PreferenceStore;
import de.rensarex.datarush.providers.DataProvider;
import de.rensarex.datarush.providers.ProviderManager;
import de.rensarex.datarush.util.ErrorLogger;

public abstract class DataRushBaseActivity extends DataRushAdActivity {

	/**
	 * Null until getSettings first runs, which creates it lazily.
	 */
	protected PreferenceStore settings = null;
	
	protected boolean menuEnabled = true;
	
    /**
     * Static, so its value carries across activities: showErrorLayout sets it and the main
     * activity clears it in its onCreate.
     */
    public static boolean redirectToCheck = false;

    /**
     * Set by the check screen; the main screen reads it on exit to switch Wi-Fi back on.
     */
    protected static boolean wifiEnabled = false;
    
    public void setRedirectToCheck(boolean redirect) {
    	DataRushBaseActivity.redirectToCheck = redirect;
    }
	
	public void setMenuEnabled(boolean enable) {
		this.menuEnabled  = enable;
	}
	
	public PreferenceStore getSettings() {
		if(null == this.settings) {
			this.settings = new PreferenceStore(getApplicationContext());
		}
		return this.settings;
	}	
	
	public boolean isMenuEnabled() {
		return this.menuEnabled;
	}

	/**
	 * Called before a fetch starts. Portrait is pinned, and any other orientation gets
	 * SCREEN_ORIENTATION_USER; unlockOrientation hands control back to the sensor.
	 */
	protected void lockOrientation() {
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else{			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	public void showErrorLayout() {
		setContentView(R.layout.activity_error);
		setTitle(R.string.title_activity_error);
		
		// After the error screen, choosing a provider from the dialog sends the user back to the
		// check screen.
		setRedirectToCheck(true);
		
		DataProvider provider = ProviderManager.getInstance(getApplicationContext()).getActiveProvider();
		if(null != provider) {
			TextView p = (TextView)findViewById(R.id.no_valid_operator_part2);
			if(null != p) {
				// Inserts the active provider's URL into the error text; with no provider the
				// layout's default text stays.
				p.setText(String.format(getString(R.string.message_error_1), provider.getUrl()));
			}
		}
		
		final Activity activity = this;
		
		// handle click
		final Button buttonTryAgain = (Button) findViewById(R.id.buttonTryAgain);
		buttonTryAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DataRushCheckActivity.class);
				startActivity(intent);
				// Finishing keeps the error screen from staying on the back stack under the new
				// check screen.
				activity.finish();
			}
		});
	}

	protected void unlockOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        

		final ProviderManager manager = ProviderManager.getInstance(getApplicationContext());		
        // Without an active provider the dialog is shown and the calls in the else branch are
        // skipped.
        if(null == manager.getActiveProvider() ) {
        	showProviderDialog(manager);
		}
		else {
			
	         e.a.a.a_2 builder = e.a.a.a_2.a(this);
	         builder.a(2);
	         builder.b(5);
	         builder.c(1);	         
	         builder.b(true);
	         builder.a(false);		
	         builder.a();
	         e.a.a.a_2.b(this);
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With the menu disabled nothing is inflated, so the action bar gets no items.
		if(true == isMenuEnabled()) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.data_rush_main, menu);			
		}
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about:
            	Intent aboutIntent = new Intent(getApplicationContext(), DataRushAboutActivity.class);
    			startActivity(aboutIntent);            	
            	return true;
            case R.id.action_settings:
            	Intent settingsIntent = new Intent(getApplicationContext(), DataRushSettingsActivity.class);
    			startActivity(settingsIntent);
                return true;
                
            case R.id.action_open_browser:
            	Intent browserIntent = new Intent("android.intent.action.VIEW");
            	// Opens the provider's web address in a browser; with no active provider nothing
            	// is launched.
            	DataProvider currentProvider = ProviderManager.getInstance(this).getActiveProvider();
            	if(null != currentProvider) {
            		browserIntent.setData(Uri.parse(currentProvider.getUrl()));
        			startActivity(browserIntent);
            	}
            	return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item); 
        }
    }
	
	protected void reportException(Exception e) {
		ErrorLogger.reportException(e);
	}	
	
	public void showProviderDialog(final ProviderManager manager) {

		final String[] providerNames = manager.getProviderNames();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final Activity activity = this;
		// Not cancelable, so the user must pick an entry; the clicked index maps back into
		// providerNames.
		builder.setTitle(R.string.select_provider)
			.setCancelable(false)
			.setItems(providerNames, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
		    		manager.setActiveProvider(providerNames[which]);

		    		// A choice restarts the check flow only after showErrorLayout has set the
		    		// flag; otherwise the current screen stays.
		    		if(DataRushBaseActivity.redirectToCheck) {
						Intent intent = new Intent(getApplicationContext(), DataRushCheckActivity.class);
						startActivity(intent);
						activity.finish();		    			
		    		}
		    	}
		    });
		
		AlertDialog alert = builder.create();
		alert.show();
	}	
}
