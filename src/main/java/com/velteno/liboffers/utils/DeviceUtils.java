package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * What the library reports of the app and the device.
 */
public class DeviceUtils {

	private DeviceUtils() {}

	/**
	 * @return the app's package name
	 */
	public static String getApplicationName(Context context) {
		return context.getPackageName();
	}

	/**
	 * @return the app's versionName, or null when it can't be had
	 */
	public static String getApplicationVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * @return the screen's size in pixels as "WIDTHxHEIGHT"
	 */
	public static String screenBoundsString(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	/**
	 * @return the device's make and model
	 */
	public static String deviceUname(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
