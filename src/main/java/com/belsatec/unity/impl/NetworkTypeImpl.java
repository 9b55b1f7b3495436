/*
 * Maps the active network to an integer code: 0 for no network or a mobile link with empty extra
 * info, 1 for Wi-Fi, 2 for a mobile link whose extra info is "cmnet" in any case, 3 for other
 * mobile, 4 for any other type.
 */
package com.belsatec.unity.impl;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTypeImpl {
	public static int getNetworkType(Activity activity) {
		ConnectivityManager conn_manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn_manager.getActiveNetworkInfo();
		if (info == null){
			return 0;	
		}

		int netType = 4;
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			netType = 1;
			break;
		case ConnectivityManager.TYPE_MOBILE:
			String extra = info.getExtraInfo();
			if (extra == null || extra.isEmpty()){
				netType = 0;
			} else if (extra.toLowerCase().equals("cmnet")){
				netType = 2;
			} else {
				netType = 3;
			}
		    break;
		}

		return netType;
	}
}
