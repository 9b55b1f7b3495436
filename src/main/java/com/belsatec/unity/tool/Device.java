/*
 * Binds one Activity to the static device helpers, forwarding the CPU-family lookup, vibration,
 * emulator detection and saving raw image bytes to the photo album; the CPU lookup needs no
 * Activity.
 */
package com.belsatec.unity.tool;

import android.app.Activity;

import com.belsatec.unity.impl.DeviceImpl;
import com.belsatec.unity.impl.EmulatorDetectorImpl;

public class Device {
	
	private Activity mActivity;

	public Device(Activity activity) {
		mActivity = activity;
	}

	public String GetCpuArch() {
		return DeviceImpl.getCpuArch();
	}

	public void SetVibrate() {
		DeviceImpl.SetVibrate(mActivity);
	}

	public boolean IsSimulator() {
		return EmulatorDetectorImpl.detectSimulator(mActivity);
	}

	//参数是byte类型的照片数据和数据的长度
	public void SavePhotoToAlbum(byte[] data, int length) {
		DeviceImpl.SavePhotoToAlbum(mActivity, data, length);
	}
}
