/*
 * Wraps one bound license service for one check. The constructor polls the service until its
 * status is 0 and drops it if the status stays nonzero. checkSdk sends the service an MD5 of a
 * native library kept in the app's files directory, and updateSdk rewrites that file from Base64
 * chunks fetched by index. checkLicense initialises the library through LicenseManagerJNI, runs a
 * local check, and asks the service only when the local code is not one of its listed results.
 * Each method that needs the service returns 15206 when it is null, and checkLicense calls release
 * on every path after initialisation.
 */
package com.nhn.android.lclient;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class LicenseSession 
{
	private Context context = null;
	private ILicenseService service = null;
	private String sdkVersion = "0.0.0";
	private LicenseManagerJNI jni = null;
	private int jniStatus = 2;
	/**
	 * log writes only when a level's bit is set in this mask, and the mask starts at 0.
	 */
	private static int logMask = 0;
	
	private String cachedApkHash = null;

	public LicenseSession(Context context, IBinder serviceBinder)
	{
		this.context = context;
		this.service = ILicenseService.Stub.asInterface(serviceBinder);
		
		// Service의 동작이 완료될때까지 대기 
        try {
        	// Polls every 500 ms with no time limit. Any exception, including an interrupt of the
        	// sleep, ends the wait early.
        	while (service.getStatus() != 0){
        		Thread.sleep(500);
        	}
        }
        catch (Exception e) {
        	e.printStackTrace();
		}
        
        try {
        	// Service Ready 상태 확인 (0이 아닐경우는 null 로 설정)
			if (service.getStatus() != 0) {
				service = null;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private String getLibraryPath(Context context)
	{
		return String.format("%s/libarmik3.so", context.getFilesDir().getAbsolutePath());
	}
	
	public static void log(int level, String message)
	{
		if ((logMask & level) != 0)
		{
			String trace = "";
			// A level with no case here, such as 16, which this class uses throughout, is logged
			// with no prefix.
			switch(level)
			{
			case 32768:
				trace = "[TRACE] ";
				break;
			case 32:
				trace = "[RODB] ";
				break;
			case 64:
				trace = "[UTIL] ";
				break;
			case 1:
				trace = "[REQUEST] ";
				break;
			case 2:
				trace = "[RESPONSE] ";
				break;		
			case 4:
				trace = "[LICENSE] ";
				break;
			case 8:
				trace = "[AGENT] ";
				break;				
			}
			
			Log.d("INKA_ARM", String.format("%s%s", trace, message));
		}
	}
	
	private String getLibraryHash()
	{
		// The MD5 is computed once per session. A null hash is not cached, so the next call tries
		// the file again.
		if(cachedApkHash != null)
		{
			return cachedApkHash;
		}
		
		if(cachedApkHash == null)
		{
			cachedApkHash = LicenseUtil.getFileHash(getLibraryPath(context), "MD5");
			if(cachedApkHash == null)
			{
				return null;
			}
		}

		return cachedApkHash;
	}
	
	private String getVersionCode()
	{
		String versionCode = null;

		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Prints versionCode in decimal. If this fails, null is returned, and a null version
			// shows up as the text "null" in the check command strings.
			versionCode = String.format("%d", pInfo.versionCode);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return versionCode;
	}
	
	public int checkSdk() throws RemoteException {
		
		log(16, String.format("checkSDK"));
		
		if(service == null)
		{
			return 15206;
		}
		
		String hash = getLibraryHash();
		if(hash == null)
		{
			return 15204;
		}
		
		return service.checkSdk(hash);
	}
	
	public void setSdkVersion(String version)
	{
		sdkVersion = version;
	}
	
	// SDK 업데이트
	public int updateSdk() {
		log(16, String.format("updateSDK"));
		
		int index = 0;
		
		if(service == null)
		{
			return 15206;
		}
		
		FileOutputStream os = null;
		
		try {
			// Opening the stream truncates the existing library before any chunk arrives, so after
			// a failure the file holds only the chunks written so far.
			os = new FileOutputStream(getLibraryPath(context));
			
			while(true)
			{
				// Chunks are requested from index 0 upward. index has already been increased here,
				// so index - 1 is the chunk just fetched.
				String response = service.getSdk(index++);
				
				if(response == null)
				{
					// A null first chunk means nothing was received and returns 15203. A null
					// later on, an empty string, or an empty decode ends the loop and counts as
					// success.
					if (index != 1) {
						log(16, String.format("getSDK(%d) return is null", index - 1));
						break;
					}
					else // 처음부터 null이면 받은 데이터가 없음
						return 15203;

				}
				else if(response.length() < 1)
				{
					break;
				}
				else
				{
					byte[] decoded = Base64.decode(response, Base64.NO_WRAP);
					if(decoded == null)
					{
						log(16, String.format("Base64.decode(getSDK(%d)) return is null", index - 1));
						break;
					}
					else if(decoded.length < 1)
					{
						break;
					}
					os.write(decoded, 0, decoded.length);
				}
			}
			
			return 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			if(os != null)
			{
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Reached only through one of the caught exceptions, after the finally block has closed
		// the stream.
		return 15203;
	}
	
	// 라이선스 체크
	public int checkLicense(String checkHolder)
	{
		log(16, String.format("checkLicense"));

		if(service == null)
		{
			return 15206;
		}
		
		int result;
		
		// 라이선스 초기화
		if(jni == null)
		{
			// One JNI object is made per session, and the status from its init command decides
			// whether any check runs.
			jni = new LicenseManagerJNI();
			jniStatus = jni.Icommand(String.format("init %s", getLibraryPath(context)));
		}

		// 초기화 성공인지 확인
		if(jniStatus != 0)
		{
			// .arm 해제
			release();
			
			return 15202;
		}
		
		try
		{
			// 애플리케이션 Client code 가져오기
			String clientCode = LicenseUtil.getValue(context, "AppCode");
			
			// 애플리케이션 설치 경로
			String packagePath = context.getPackageResourcePath();
			
			// 애플리케이션 SHA-256 해시
			String packageHash = LicenseUtil.getFileHash(packagePath, "SHA-256");
			
			// 애플리케이션 버전 코드
			String packageVer = getVersionCode();
			
			// jar 버전
			String armVer = "3";

			log(16, String.format("apk path : %s", packagePath));
			log(16, String.format("apkHash : %s", packageHash));
			log(16, String.format("jarVersion : %s", armVer));
			
			// 클라이언트 버전 설정
			jni.command(String.format("setValue NHN_CLIENT_VER=%s", this.sdkVersion));
			
			// 라이선스 검사
			String checkLicenseLocal = String.format("checkLicense %s,%s,%s,s%s,%s,%s", clientCode, packageHash, packageVer, armVer, checkHolder, context.getPackageName());
			String checkLicenseInternet = null;
			result = jni.Icommand(checkLicenseLocal);
			
			// These codes end the check without asking the service. Any other local result falls
			// through to the service check.
			if(result == 0 ||
				result == 268435457 ||
				result == 15002 ||
				result == 536870914 ||
				result == 536870916 ||
				result == 268435459)
			{
				// .arm 해제
				release();
				
				return result;
			}
			
			String clientSoVersion = jni.command("getValue CLIENT_sSO_TVER");
			String serverSoVersion = jni.command("getValue CLIENT_dSO_TVER");
			// With native versions "x" and "y" and sdkVersion "1.0", this gives "b3.x.y.1.0".
			armVer = String.format("b%s.%s.%s.%s", armVer, clientSoVersion, serverSoVersion, this.sdkVersion);
			
			// 서비스를 통한 라이선스 검사
			checkLicenseInternet = String.format("checkLicense %s,%s,%s,%s,%s,%s", clientCode, packageHash, packageVer, armVer, checkHolder, context.getPackageName());
			String licenseResult = service.checkLicense(checkLicenseInternet);
			log(16, String.format("checkLicense : %s", licenseResult));
			// Integer.valueOf throws NumberFormatException on a null or non-numeric reply, which
			// leads to the catch and a return of 805306369.
			result = Integer.valueOf(licenseResult);
			
			// .arm 해제
			release();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			// .arm 해제
			release();
			
			return 805306369;
		}
		
		return result;
	}
	
	// arm 해지
	public void release()
	{
		// Sending release and clearing jni lets a later checkLicense on this session create and
		// initialise a fresh instance.
		if(jni != null)
		{
			jni.Icommand("release");
			jni = null;
		}
	}
}
