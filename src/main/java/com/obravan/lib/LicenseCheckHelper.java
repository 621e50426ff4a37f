/*
 * Gates an activity behind a store license check, using either Google Play licensing or the Naver
 * app store client, with a cached pass kept in shared preferences. checkLicense first consults the
 * cached key prefix and countdown, and while they still allow it, returns without contacting any
 * store. Otherwise it disables the program behind a non-cancelable progress dialog and starts the
 * chosen store's check. That check ends in processLicenseSuccess, which refreshes the cache and
 * enables the program, or in processLicenseError. Callers read isAllowedLicense for the outcome
 * and call close to release the store client.
 */
package com.obravan.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.nhn.android.lclient.LicClient;
import com.nhn.android.lclient.LicenseCheckListener;

public class LicenseCheckHelper {

	// Replace with the app's own random salt
	private static final byte[] SALT_FOR_GOOGLE = new byte[] {0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	private static String LICENSE_PREFERENCE_NAME = "EBLCPref";
	/**
	 * After each successful store check the countdown resets to 10, so unforced checks then pass
	 * from cache nine times (count 9 down to 1), and the tenth, reaching 0, queries the store
	 * again.
	 */
	private final int kLicenseCheckResetCount = 10;
	
	/**
	 * Cached license state: genKey holds at most the first 20 characters of the app key that last
	 * passed, and checkCount is the countdown; -10 is the value used when nothing was saved.
	 */
	public static class LicenseCheckInfo {
		public String genKey = "";
		public int checkCount = -10;
		
		/**
		 * Compares against the first 20 characters of the given key, or the whole key when it is
		 * shorter, matching how processLicenseSuccess stores genKey.
		 */
		public boolean isLicensed(String currentKey) {
			String orgValue = currentKey.substring(0, Math.min(20, currentKey.length()));
			return genKey.equals(orgValue);
		}
	}

	private LicenseCheckInfo mLicenseCheckInfo = new LicenseCheckInfo();
	private String mCurrentLicenseKey = "";
	private Dialog mLicensingDialog = null;
	private Activity mActivity = null;
	private Handler mHandler = null;
	
	private boolean mDebug = false;
	private String mDebugLogTag = "[EBLog]";
	/**
	 * Set by checkLicense and read by close to decide which store client to release.
	 */
	private int mAndroidStore = 1; // 0 - None, 1 - Google, 2 - Naver
	
	/**
	 * Changed only by programEnabled; false from construction and while a check is pending.
	 */
	private boolean mIsAllowedLicense = false;
	
	// For Google licensing
	private GoogleLicenseCheckerCallback mLicenseCheckerCallback = null;
	private LicenseChecker mGoogleLicenseChecker = null;
	
	// For Naver
    public static String mNaverAppCode = "";
    private LicenseCheckListener mNaverCheckListener = null;
	
	public LicenseCheckHelper(Activity activity, boolean debug, String debugLogTag) {
		mDebug = debug;
		mDebugLogTag = debugLogTag;
		mActivity = activity;
		mHandler = new Handler();
	}
	
	public void checkLicense(int licenseType, String appKey, boolean isForceCheck) {
		mAndroidStore = licenseType;
		mCurrentLicenseKey = appKey;
		
		if (! isForceCheck) {
			mLicenseCheckInfo = loadUserLicenseInfo();
			
			if (mLicenseCheckInfo.isLicensed(mCurrentLicenseKey)) {
				// The decrement is saved before the count is tested, so a cached pass uses one
				// count; when the count reaches 0 or below with the key still matching, the store
				// is queried and processLicenseError can still pass while the count stays above
				// -3.
				mLicenseCheckInfo.checkCount--;
				saveUserLicenseValue(mLicenseCheckInfo);
				if (mLicenseCheckInfo.checkCount > 0) {
					ObravanHelper.printLog("> Pass Purchase License " + mLicenseCheckInfo.checkCount);
					return;
				}
			}
		}
		
		ObravanHelper.printLog("> Checking Purchase License");
		
		if (licenseType == 1) {
			checkAndroidLicensing(appKey);
		}
		else if (licenseType == 2) {
			checkNaverLicensing(appKey);
		}
		else {
			processLicenseError("알림", "라이센스 TYPE이 지정되지 않았습니다.");
		}
	}

	
	public void checkNaverLicensing(String publickey) 
	{
		// The blocking dialog is shown before the request starts; only a success or a tolerated
		// error cancels it.
		programEnabled(false);
        mNaverAppCode = publickey;
        
        try {
			_checkNaverLicense();
		} catch (Exception e) {
			processLicenseError("알림", "네이버 앱스토어 라이센스 인증에 문제가 있습니다.:" + e.getMessage());
		} 
	}

	
	public void checkAndroidLicensing(String publickey) 
	{
		programEnabled(false);

		try {
			mLicenseCheckerCallback = new GoogleLicenseCheckerCallback();
			// The device ID, package name and salt key the encoding of the responses
			// ServerManagedPolicy stores, tying that stored data to this device and app.
			String deviceId = Settings.Secure.getString(mActivity.getContentResolver(), 
														Settings.Secure.ANDROID_ID);
			mGoogleLicenseChecker = new LicenseChecker(mActivity, new ServerManagedPolicy(
					mActivity, new AESObfuscator(SALT_FOR_GOOGLE,
					mActivity.getPackageName(), deviceId)), publickey);

			// The answer arrives later through the callback, which posts it to mHandler so
			// processing runs on the thread that created this helper.
			mGoogleLicenseChecker.checkAccess(mLicenseCheckerCallback);
		} catch (Exception e) {
			processLicenseError("알림", "라이센스 인증에 문제가 있습니다.:" + e.getMessage());
		} 
	}
	
	public void showLicensingProgressDialog() {
		mLicensingDialog = new Dialog(mActivity);
		mLicensingDialog.setTitle("구매 내역 인증");
		mLicensingDialog.setCancelable(false);
		mLicensingDialog.setContentView(R.layout.licensingdialog);
		mLicensingDialog.show();
	}
	
	/**
	 * Each false call builds and shows a new dialog and overwrites mLicensingDialog, so enabling
	 * cancels only the most recent one.
	 */
	public void programEnabled(boolean enabled) {
		if (enabled) {
			mIsAllowedLicense = true;
			if (mLicensingDialog != null) {
				mLicensingDialog.cancel();
			}
		} else {
			mIsAllowedLicense = false;
			showLicensingProgressDialog();
		}
	}
	
	public boolean isAllowedLicense() {
		return mIsAllowedLicense;
	}
	
	public void processLicenseSuccess() {
		// This saved prefix and reset count are what later unforced checkLicense calls compare
		// against.
		mLicenseCheckInfo.genKey = mCurrentLicenseKey.substring(0, Math.min(20, mCurrentLicenseKey.length()));
		mLicenseCheckInfo.checkCount = kLicenseCheckResetCount;
		saveUserLicenseValue(mLicenseCheckInfo);
		ObravanHelper.printLog("> LC Succeed.");
		programEnabled(true);
	}
	
	public void processLicenseError(String title, String message) {
		// A previously licensed key is let through if the count is still above -3. For example,
		// counts 0, -1 and -2 each tolerate one failed store check, and at -3 the dialog is shown.
		// On a forced check nothing is loaded, so a new helper sees the defaults and always shows
		// it.
		if (mLicenseCheckInfo.genKey.length() > 0 && mLicenseCheckInfo.checkCount > -3 )
		{
			ObravanHelper.printLog("> LC Error But Passed");
			programEnabled(true);
			return;
		}
		
		showLicenseErrorMessage(title, message);
	}
	
	public void showLicenseErrorMessage(String title, String message) {
		// With finish true the dialog can't be dismissed by back, and OK closes the activity.
		showErrorDialog(mActivity, title, message, true);
	}
	
	public void saveUserLicenseValue(LicenseCheckInfo licenseInfo) {
		SharedPreferences settings = mActivity.getSharedPreferences(LICENSE_PREFERENCE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("LC", licenseInfo.genKey);
		editor.putInt("LCC", licenseInfo.checkCount);
		// commit writes synchronously, so the updated count is stored before the caller continues.
		editor.commit();
	}
	
	public LicenseCheckInfo loadUserLicenseInfo() {
	
		LicenseCheckInfo licenseInfo = new LicenseCheckInfo();
		
		SharedPreferences settings = mActivity.getSharedPreferences(LICENSE_PREFERENCE_NAME, 0);
		licenseInfo.genKey = settings.getString("LC", "");
		// Missing entries load as the same values a new LicenseCheckInfo has, so a first run
		// neither matches nor is tolerated on error.
		licenseInfo.checkCount = settings.getInt("LCC", -10);
		
		return licenseInfo;
	}

	
	/**
	 * allow leads to success, while dontAllow and applicationError lead to an error. Each result
	 * is posted to mHandler rather than handled on the calling thread.
	 */
	private class GoogleLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow(int reason) {
			sendProgramEnable();
		}

		public void dontAllow(int reason) {
			if (mActivity.isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			
			displayResult(mActivity.getString(R.string.licensing_dontallow));
		}

		/**
		 * Unlike dontAllow, this does not skip when the activity is finishing.
		 */
		public void applicationError(int errorCode) {
			displayResult(mActivity.getString(R.string.licensing_error) + "(" + errorCode + ")");
		}

		private void sendProgramEnable() {
			mHandler.post(new Runnable() {
				public void run() {
					processLicenseSuccess();
				}
			});
		}

		private void displayResult(final String result) {
			mHandler.post(new Runnable() {
				public void run() {
					processLicenseError("구매 내역 확인", result);
				}
			});
		}
	}
	
	
	public static void showErrorDialog(final Activity context, final String title, final String mesg, final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(mesg);
		builder.setCancelable(!finish);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				if (finish)
					context.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
	
	/**
	 * Releases the client of the store chosen by the last checkLicense. Exceptions are ignored,
	 * for example when a cached pass meant no Google checker was ever created.
	 */
	public void close() {
    	try {
	    	if (mAndroidStore == 1) {
	    		mGoogleLicenseChecker.onDestroy();
	    	}
	    	
	    	if (mAndroidStore == 2) {
	    		LicClient.getInstance().finish(mActivity);
	    	}
	    	
    	} catch (Exception e) {}  
	}
	
	/**
	 * For the login and install results the program stays disabled until the user answers those
	 * dialogs; 67108865 simply issues a new request.
	 */
	private void processNaverResult(int licenseCheckResult) {

        switch (licenseCheckResult) {
            case 0:
            {
                // Licensed
            	processLicenseSuccess();
            }
            break;
            case 15901: {
                // Not logged in to the Naver app store
            	showNeedToLoginPopup(mActivity);
            }
            break;
            case 15206: {
                // App store is not installed or not up to date
            	onNeedAppStore();
            }
            break;
            case 67108865: {
                // Check again
            	_checkNaverLicense();
            }
            break;
            default:
            	processLicenseError("알림", "네이버 라이센스 체크에 실패했습니다.:" 
        		+ LicClient.getResultMessage(mActivity, licenseCheckResult));
        		break;
        }
	}
	
	private void _checkNaverLicense() {
        mNaverCheckListener = new LicenseCheckListener()    // 라이센스 체크 리스너 등록
        {
            @Override
            public void onLicenseCheckCompleted(int licenseCheckResult) {
            	processNaverResult(licenseCheckResult);
            }
        };
        
        int result = LicClient.getInstance().checkLicense(mActivity, mNaverAppCode, mNaverCheckListener);
        
        // Only 1 means the answer will come through the listener; any other value is the result
        // itself and is handled at once.
        if (result != 1) {
        	processNaverResult(result);
        }
        // Listener로부터 결과 도착하는 경로와 결과를 즉시 받는 경로가 구분되어 있음.
	}
	
	public void onNeedAppStore() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setCancelable(false);
        dialog.setMessage("앱 실행을 위해서는 네이버 앱스토어설치가 필요합니다.");
        dialog.setCancelable(false);
        // Both buttons end in processLicenseError, so a tolerated cached license still enables the
        // program; otherwise the error dialog closes the activity.
        dialog.setPositiveButton("앱스토어 설치하러 가기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LicClient.openAppStoreInstallPage(mActivity.getApplicationContext());
            	processLicenseError("알림", "네이버 앱스토어를 설치 후 다시 시도해 주세요.");
            }
        });
        dialog.setNegativeButton("나중에", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            	processLicenseError("알림", "네이버 앱스토어를 설치 후 다시 시도해 주세요.");
            }
        });

        AlertDialog d = dialog.create();
        d.show();
    }
	
    public void showNeedToLoginPopup(final Activity activity) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setCancelable(false);
        dialog.setTitle("알림");
        dialog.setMessage("앱 이용권한 확인을 위해 네이버 앱스토어 로그인이 필요합니다. \n로그인 하시겠습니까?");
        dialog.setPositiveButton("로그인 하기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This only requests a login and does not start a new check, so the program stays
                // disabled.
                LicClient.getInstance().requestNaverLogin(mActivity);
            }
        });
        dialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	processLicenseError("알림", "네이버 앱스토어에 로그인 후 다시 시도해 주세요.");
            }
        });
        dialog.show();
    }
}
