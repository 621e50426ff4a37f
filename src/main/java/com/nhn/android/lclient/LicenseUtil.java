/*
 * Keeps string values in the app's private LicClientPref preferences, and computes a lowercase hex
 * digest of a file's contents.
 */
package com.nhn.android.lclient;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

class LicenseUtil
{
	private static final String PREFERENCE_NAME = "LicClientPref";

	public static void setValue(Context context, String name, String value)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_NAME, 0).edit();
		editor.putString(name, value);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static String getValue(Context context, String name)
	{
		return context.getSharedPreferences(PREFERENCE_NAME, 0).getString(name, null);
	}

	// 파일 해시 (소문자 hex), 읽을 수 없으면 null
	public static String getFileHash(String path, String algorithm)
	{
		InputStream is = null;

		try
		{
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			is = new FileInputStream(path);

			byte[] buffer = new byte[8192];
			int read;
			// Reads in 8 KB chunks until read stops returning a positive count, so a file of any
			// size is hashed in fixed memory.
			while ((read = is.read(buffer)) > 0)
			{
				digest.update(buffer, 0, read);
			}

			StringBuilder hash = new StringBuilder();
			for (byte b : digest.digest())
			{
				// Masking to 0-255 and writing two digits per byte gives fixed-length text; for
				// example, SHA-1 gives 40 characters.
				hash.append(String.format("%02x", b & 0xff));
			}
			return hash.toString();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (is != null)
			{
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
