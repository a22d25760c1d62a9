/*
 * Shows the preference screen loaded from the settings XML and adds custom handling for the active
 * provider entry. Its summary shows the current provider's name. Tapping it opens a cancelable
 * list of provider names, and picking one makes it active through ProviderManager and updates the
 * summary at once. The Up button finishes the activity.
 */
package de.rensarex.datarush.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import de.rensarex.datarush.R;
import de.rensarex.datarush.providers.ProviderManager;

public class DataRushSettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// addPreferencesFromResource is deprecated on PreferenceActivity, hence the suppression
		// above.
		addPreferencesFromResource(R.xml.settings);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		final ProviderManager providerManager = ProviderManager.getInstance(getApplicationContext());
		
		// The key must match the preference in the settings XML; without that entry
		// providerPreference is null and the calls below throw.
		final Preference providerPreference = getPreferenceScreen().findPreference("DataRushProviderManager::ActiveProvider");
		if(null != providerManager.getActiveProvider()) {
			providerPreference.setSummary(providerManager.getActiveProvider().getName());
		}					
		
		final Activity settingsActivity = this;
		
		providerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final String[] providerNames = providerManager.getProviderNames();				
				AlertDialog.Builder builder = new AlertDialog.Builder(settingsActivity);
				builder.setTitle(R.string.select_provider)
					.setCancelable(true)
					.setItems(providerNames, new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int which) {
				    		providerManager.setActiveProvider(providerNames[which]);
				    		// The summary is set from the picked name directly rather than read
				    		// back from the manager.
				    		providerPreference.setSummary(providerNames[which]);
				    	}
				    });				
				AlertDialog alert = builder.create();
				alert.show();
				
				return true;
			}
		});		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}	

}
