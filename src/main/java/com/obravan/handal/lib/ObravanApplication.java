package com.obravan.handal.lib;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.parse.Parse;

/**
 * Initializes Parse with the application id, client key and server address of the manifest's
 * com.parse.* meta-data, before any activity uses it.
 */
public class ObravanApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Parse.Configuration.Builder(this) reads the id and key from the manifest; this SDK
			// reads no server address there.
			Parse.initialize(new Parse.Configuration.Builder(this)
					.server(info.metaData.getString("com.parse.SERVER_URL"))
					.build());
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
