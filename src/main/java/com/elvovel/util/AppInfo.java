/*
 * Caches three per-process app facts behind synchronized static getters: an installation id kept
 * in a file in the app's files directory, and the package's version name and version code. The
 * first call to each getter computes and stores the value, and later calls return the stored
 * field. The id file is created only when it is missing, using the telephony device id or, failing
 * that, a random UUID.
 */
package com.elvovel.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AppInfo {

	private static String installationId = null;
	private static String versionName = null;
	/**
	 * -1 means not loaded yet; -2 records a failed lookup, so that lookup is not retried.
	 */
	private static int versionCode = -1;

	public synchronized static String getInstallationId(Context context) {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				// The file is written only when absent, so the id stays the same across launches.
				// An I/O failure is rethrown unchecked and leaves the field null, so the next call
				// tries again.
				if (!installation.exists()) writeInstallationFile(context, installation);
				installationId = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}
	
	public synchronized static String getVersionName(Context context){
		if (versionName == null) {
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (Exception e) {
				// "N/A" is stored so a failed lookup is not repeated on later calls.
				versionName = "N/A";
			}
		}
		return versionName;
	}
	

	public synchronized static int getVersionCode(Context context){
		if (versionCode == -1) {
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (Exception e) {
				versionCode = -2;
			}
		}
		return versionCode;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(Context context, File installation) throws IOException {
		String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		// A null device id falls back to a random UUID string.
		String id = (deviceId==null) ? UUID.randomUUID().toString() : deviceId;
		FileOutputStream out = new FileOutputStream(installation);
		out.write(id.getBytes());
		out.close();
	}

}
