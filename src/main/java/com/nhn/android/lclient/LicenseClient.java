/*
 * Binds to an outside license service, runs the license check on a worker thread once the binding
 * is live, and hands the result code back through a Handler. Call setListener before connect,
 * because connect will not bind without a listener. After the bind, onServiceConnected starts a
 * thread that calls checkLicenseWithBinder and posts the code it returns as the message's what
 * value. LicenseHandler then gives that code to the listener and unbinds serviceConnection.
 */
package com.nhn.android.lclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

public class LicenseClient
{
	LicenseCheckListener listener = null;
	LicenseServiceConnection serviceConnection = new LicenseServiceConnection();
	Context context = null;
	private String licenseKey = null;
	private String clientVersion = "0.0.0";
	/**
	 * The no-argument Handler attaches to the Looper of the thread that builds this client, so
	 * results are delivered on that thread, which must have a Looper.
	 */
	private Handler resultHandler = new LicenseHandler(this);

	public LicenseClient(Context packageContext, String appCode, String sdkVersion)
	{
		context = packageContext.getApplicationContext();
		// Spaces become underscores, so "1.2 beta" is stored as "1.2_beta". A null sdkVersion
		// throws a NullPointerException here.
		this.clientVersion = sdkVersion.replace(' ', '_');

		try
		{
			// app code 저장
			LicenseUtil.setValue(packageContext, "AppCode", appCode);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int connect()
	{
		// A return of 1 means only that the bind request was accepted; the license result arrives
		// later through the listener, not through this value.
		int result = 1;

		if (listener == null)
		{
			result = 15905;
		}
		else
		{
			boolean bindResult = context.bindService(new Intent("com.nhn.android.appstore.drmagent.service").setPackage("com.nhn.android.appstore"), serviceConnection, 1);
			if(!bindResult)
			{
				result = 15206;
			}
		}
		
		return result;
	}

	public void setListener(LicenseCheckListener listener) throws IllegalArgumentException
	{
		if (listener == null)
		{
			throw new IllegalArgumentException("'listener' is null.");
		}

		this.listener = listener;
	}

	class LicenseServiceConnection implements ServiceConnection
	{
		private IBinder binder;

		public void onServiceConnected(ComponentName className, IBinder service)
		{
		    LicenseSession.log(16, String.format("onServiceConnected"));

		    this.binder = service;

		    new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// If the remote call throws, the code stays 2, so the listener still gets a
					// code and the handler still unbinds.
					int resultCode = 2;

					try
					{
						resultCode = checkLicenseWithBinder(binder);
					}
					catch (RemoteException e)
					{
						e.printStackTrace();
					}
					
					// The code becomes the message's what value, and delivery moves from this
					// worker thread to the handler's thread.
					resultHandler.sendEmptyMessage(resultCode);
				}
			}).start();

		}

		public void onServiceDisconnected(ComponentName className)
		{
			LicenseSession.log(16, String.format("onServiceDisconnected"));
		}
	}

	// 라이선스 체크
	private int checkLicenseWithBinder(IBinder service) throws RemoteException
	{
		int result;
		
		// Every client locks the same application context, so checks from several LicenseClient
		// objects in one process run one at a time.
		synchronized (context)
		{
		    LicenseSession.log(16, String.format("checkLicenseInternally"));
	
		    LicenseSession session = new LicenseSession(context, service);
		    session.setSdkVersion(this.clientVersion);
	
		    // sdk가 설치되었는지 유무
		    result = session.checkSdk();
		    // A nonzero checkSdk result starts a download, and the license is checked only if that
		    // download returns 0. A failed download's code is returned as it stands.
		    if (result != 0)
		    {
		    	// sdk 업데이트
	    		result = session.updateSdk();
				
	    		if(result != 0)
	    		{
		    		return result;
	    		}
		    }
		    
		    // 라이선스 체크
		    result = session.checkLicense(this.licenseKey);
		}
		
		return result;
	}
}
