/*
 * Wraps a stored Activity for the static brightness helpers; the setter takes a 0–100 percentage
 * while the getter returns a 0–1 fraction.
 */
package com.belsatec.unity.tool;

import android.app.Activity;

import com.belsatec.unity.impl.DeviceImpl;

public class Brightness {
	private Activity mActivity;
	
	public Brightness(Activity activity) {
		mActivity = activity;
	}

	public void SetBrightness(int value) {
		DeviceImpl.SetBrightness(mActivity, value);
	}

	public float GetBrightness() {
		return DeviceImpl.GetBrightness(mActivity);
	}

}
