package com.obravan.handal.lib;

import android.app.Application;

/**
 * Adds nothing beyond the default Application behaviour.
 */
public class ObravanApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
