package com.belsatec.unity.impl;

import android.app.Activity;
import android.os.Build;

public class EmulatorDetectorImpl {

	/**
	 * Judges from the build values that the platform exposes: an emulator's fingerprint, brand,
	 * product, model, hardware or maker gives true.
	 */
	public static boolean detectSimulator(Activity activity) {
		// Any single match gives true, so a phone has to fail every clause. DeviceTest checks one
		// such build.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.BRAND.startsWith("generic")
				|| "sdk".equals(Build.PRODUCT)
				|| "google_sdk".equals(Build.PRODUCT)
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| "goldfish".equals(Build.HARDWARE)
				|| "ranchu".equals(Build.HARDWARE)
				|| Build.MANUFACTURER.contains("Genymotion");
	}
}
