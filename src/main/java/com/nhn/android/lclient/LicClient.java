/*
 * Entry point for the license check. checkLicense builds a fresh LicenseClient for each call,
 * gives it the listener and returns whatever that client's connect() returns; the client is kept
 * until finish drops it. Static helpers turn a result code into a Korean message for the user, and
 * open the store's install page or its login screen.
 */
package com.nhn.android.lclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class LicClient
{
	private static final String SDK_VERSION = "1.0.0";
	private static LicClient instance = null;

	private LicenseClient client = null;

	public static synchronized LicClient getInstance()
	{
		if (instance == null)
		{
			instance = new LicClient();
		}

		return instance;
	}

	// 1: 결과는 리스너로 전달됨, 그 외: 즉시 결과
	public int checkLicense(Activity activity, String appCode, LicenseCheckListener listener)
	{
		// Each call replaces the previous client, so only the latest check's client stays
		// referenced here.
		client = new LicenseClient(activity, appCode, SDK_VERSION);
		client.setListener(listener);

		return client.connect();
	}

	public void finish(Activity activity)
	{
		client = null;
	}

	public static String getResultMessage(Context context, int code)
	{
		switch (code)
		{
		case 0:
			return "라이선스가 확인되었습니다.";
		case 1:
			return "라이선스를 확인하고 있습니다.";
		case 2:
			return "앱스토어 서비스와 통신할 수 없습니다.";
		case 15202:
			return "라이선스 모듈을 시작할 수 없습니다.";
		case 15203:
			return "라이선스 모듈을 받을 수 없습니다.";
		case 15206:
			return "네이버 앱스토어가 설치되어 있지 않거나 최신 버전이 아닙니다.";
		case 15901:
			return "네이버 앱스토어에 로그인되어 있지 않습니다.";
		case 15902:
			return "이 앱의 구매 내역이 없습니다.";
		case 15905:
			return "라이선스 체크 리스너가 없습니다.";
		case 67108865:
			return "라이선스를 다시 확인해야 합니다.";
		case 805306369:
			return "라이선스 확인 중 오류가 발생했습니다.";
		// Codes not listed come back as their decimal text; for example, 42 gives "42".
		default:
			return String.valueOf(code);
		}
	}

	// 앱스토어 설치 페이지
	public static void openAppStoreInstallPage(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.nstore.naver.com/appstore/web/install.nhn"));
		// Needed because context may be a non-Activity context, which cannot start an activity
		// outside a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// 앱스토어 로그인
	public static void requestNaverLogin(Activity activity)
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("appstore://login")).setPackage("com.nhn.android.appstore"));
	}
}
