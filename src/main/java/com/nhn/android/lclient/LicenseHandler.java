/*
 * Runs on the handler's thread, passes each result code to the client's listener, and then unbinds
 * the client's service connection, which ends the session that connect began.
 */
package com.nhn.android.lclient;

import android.os.Handler;
import android.os.Message;

class LicenseHandler extends Handler {

	final LicenseClient client;

	LicenseHandler(LicenseClient client) {
		this.client = client;
	}

	public void handleMessage(Message telegram) {
		
		// 결과를 리스너에 전달한다.
		if (this.client.listener != null) {
			this.client.listener.onLicenseCheckCompleted(telegram.what);
		}

		this.client.context.unbindService(this.client.serviceConnection);
		LicenseSession.log(16, String.format("unbindService"));

		super.handleMessage(telegram);
	}
}
