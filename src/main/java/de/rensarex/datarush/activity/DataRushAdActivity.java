/*
 * Base activity that loads a banner ad into the view with id adView when the current layout has
 * one. Load errors are only logged.
 */
package de.rensarex.datarush.activity;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.rensarex.datarush.R;
import de.rensarex.datarush.util.ErrorLogger;

public abstract class DataRushAdActivity extends FragmentActivity {
	
	public void loadAdView() {
		
		AdView mAdView = (AdView) findViewById(R.id.adView);		
		// findViewById returns null when the current content view has no ad slot, and then nothing
		// is requested.
		if (null != mAdView) {
			try {
				
				AdRequest.Builder adRequestBuilder = new AdRequest.Builder();	
				adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
				AdRequest adRequest = adRequestBuilder.build();
				mAdView.loadAd(adRequest);
				
			} catch (Exception e) {
				ErrorLogger.logException(e, "DataRushBaseActivity::handleAdView");
			}			
		}
	}	
}
