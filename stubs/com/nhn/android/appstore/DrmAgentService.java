// Stand-in for the Naver app store's DRM agent service (bound with the action
// com.nhn.android.appstore.drmagent.service), which can't be had here: a licence server that always
// refuses. It is ready at once, hands out its licence library (a fixed blob made here, not a real
// .so) in Base64 pieces, and answers every licence request with 15902 (no purchase).
package com.nhn.android.appstore;

import com.nhn.android.lclient.ILicenseService;

import java.security.MessageDigest;

public class DrmAgentService extends ILicenseService.Stub {

	public static final int REFUSED = 15902;
	private static final int PIECE = 1024;
	private static final byte[] LIBRARY = new byte[2500];

	static {
		for (int i = 0; i < LIBRARY.length; i++) {
			LIBRARY[i] = (byte) (i * 31 + 7);
		}
	}

	// MD5 of the library in lower-case hex, as the client hashes its downloaded copy
	public static String libraryHash() {
		try {
			StringBuilder hash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(LIBRARY)) {
				hash.append(String.format("%02x", b & 0xff));
			}
			return hash.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int getStatus() {
		return 0;
	}

	@Override
	public int checkSdk(String hash) {
		return libraryHash().equals(hash) ? 0 : 1;
	}

	@Override
	public String getSdk(int index) {
		int start = index * PIECE;
		if (index < 0 || start >= LIBRARY.length) {
			return null;
		}
		int length = Math.min(PIECE, LIBRARY.length - start);
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(LIBRARY, start, start + length));
	}

	@Override
	public String checkLicense(String request) {
		return String.valueOf(REFUSED);
	}
}
