/*
 * Shows an about screen with the installed version name, the app's about text and several
 * third-party license texts, each read from a raw resource as HTML. Each text view gets
 * web-address autolinking before its text is set. Everything after the layout is inflated runs
 * inside one try block. A failure in any step, such as the package lookup, a missing view or a
 * resource read, is logged and leaves the remaining views unfilled. The main options menu is
 * switched off, and the Up button just finishes the activity.
 */
package de.rensarex.datarush.activity;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.widget.TextView;

import de.rensarex.datarush.R;
import de.rensarex.datarush.util.ErrorLogger;
import de.rensarex.datarush.util.ResourceReader;

public class DataRushAboutActivity extends DataRushBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Turns off the base class's menu inflation, so this screen shows none of the main menu
		// items.
		setMenuEnabled(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		// getActionBar exists only from API level 11 on, hence the version check.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		try {
			// Flag 0 asks for no extra package data; only versionName is used below.
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			
			TextView tVersion = (TextView)findViewById(R.id.version);
			tVersion.setText(this.getString(R.string.version) + "\n" + pInfo.versionName);
			
			TextView tAbout = (TextView)findViewById(R.id.about);
            // The raw resource holds HTML markup, so it goes through Html.fromHtml. The autolink
            // mask, set before the text, makes bare web addresses clickable.
			tAbout.setAutoLinkMask(Linkify.WEB_URLS);
            tAbout.setText(Html.fromHtml(ResourceReader.readRawResource(getApplicationContext(), R.raw.about)));			
			tAbout.setLinksClickable(true);
			
			// The license blocks repeat the about text's steps. A missing view or resource throws
			// into the catch below and skips every block after it.
			TextView tFabric3PartLicense = (TextView)findViewById(R.id.third_party_fabric_license);
			tFabric3PartLicense.setAutoLinkMask(Linkify.WEB_URLS);
			tFabric3PartLicense.setText(Html.fromHtml(ResourceReader.readRawResource(getApplicationContext(), R.raw.license_fabric)));	
			tFabric3PartLicense.setLinksClickable(true);
			
			TextView tPrettytime3PartLicense = (TextView)findViewById(R.id.third_party_prettytime_license);
			tPrettytime3PartLicense.setAutoLinkMask(Linkify.WEB_URLS);
			tPrettytime3PartLicense.setText(Html.fromHtml(ResourceReader.readRawResource(getApplicationContext(), R.raw.license_prettytime)));	
			tPrettytime3PartLicense.setLinksClickable(true);
			
			TextView tHolo3PartLicense = (TextView)findViewById(R.id.third_party_holo_license);
			tHolo3PartLicense.setAutoLinkMask(Linkify.WEB_URLS);
			tHolo3PartLicense.setText(Html.fromHtml(ResourceReader.readRawResource(getApplicationContext(), R.raw.license_holo)));	
			tHolo3PartLicense.setLinksClickable(true);
			
			TextView tJsoup3PartLicense = (TextView)findViewById(R.id.third_party_jsoup_license);
			tJsoup3PartLicense.setAutoLinkMask(Linkify.WEB_URLS);
			tJsoup3PartLicense.setText(Html.fromHtml(ResourceReader.readRawResource(getApplicationContext(), R.raw.license_jsoup)));	
			tJsoup3PartLicense.setLinksClickable(true);
			
			TextView tPicasso3PartLicense = (TextView)findViewById(R.id.third_party_picasso_license);
			tPicasso3PartLicense.setAutoLinkMask(Linkify.WEB_URLS);
			tPicasso3PartLicense.setText(Html.fromHtml(ResourceReader.readRawResource(getApplicationContext(), R.raw.license_picasso)));	
			tPicasso3PartLicense.setLinksClickable(true);
			
		} catch (Exception e) {
			ErrorLogger.logException(e, "DataRushAboutActivity");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// android.R.id.home is the Up button; finishing returns to whatever activity started this
		// one.
		if (id == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
