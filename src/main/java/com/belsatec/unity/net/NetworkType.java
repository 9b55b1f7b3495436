/*
 * Holds an Activity and forwards network-type queries to the static implementation, returning its
 * integer code unchanged.
 */
package com.belsatec.unity.net;

import android.app.Activity;

import com.belsatec.unity.impl.NetworkTypeImpl;

public class NetworkType {
	
	private Activity mActivity;
	
	public NetworkType(Activity activity) {
		mActivity = activity;
	}
	
	public int GetNetworkType() {
		return NetworkTypeImpl.getNetworkType(mActivity);
	}
}
