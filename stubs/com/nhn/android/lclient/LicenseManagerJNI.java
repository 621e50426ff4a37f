// Stand-in for LicenseManagerJNI, the binding of the Naver store's downloaded native licence
// library (libarmik3.so), which can't be had here. "init <path>" succeeds only when the library
// the store stand-in hands out is at that path; the licence check always refuses; "release" ends it.
package com.nhn.android.lclient;

import com.nhn.android.appstore.DrmAgentService;

import java.util.HashMap;
import java.util.Map;

public class LicenseManagerJNI {

	private final Map<String, String> values = new HashMap<String, String>();

	public int Icommand(String command) {
		if (command.startsWith("init ")) {
			String hash = LicenseUtil.getFileHash(command.substring(5), "MD5");
			return DrmAgentService.libraryHash().equals(hash) ? 0 : 15202;
		}
		if (command.equals("release")) {
			values.clear();
			return 0;
		}
		// checkLicense: never licensed here
		return DrmAgentService.REFUSED;
	}

	public String command(String command) {
		if (command.startsWith("setValue ")) {
			String[] pair = command.substring(9).split("=", 2);
			values.put(pair[0], pair.length > 1 ? pair[1] : "");
			return "";
		}
		if (command.startsWith("getValue ")) {
			String value = values.get(command.substring(9));
			return value != null ? value : "0";
		}
		return "";
	}
}
