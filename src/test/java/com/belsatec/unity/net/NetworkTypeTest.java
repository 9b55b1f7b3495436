/*
 * Checks the code GetNetworkType returns for each kind of active network, set through the
 * simulated connectivity manager.
 */
package com.belsatec.unity.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeTest {
    Activity activity = Robolectric.setupActivity(Activity.class);

    int TypeOf(NetworkInfo info) {
        // The network set here is what the next GetNetworkType call sees, and null means no active
        // network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        return new NetworkType(activity).GetNetworkType();
    }

    static NetworkInfo Network(int type, String extra) {
        // Builds a connected network of the given type. Its extra info string is what tells the
        // two mobile codes apart.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extra);
        return info;
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        // The codes are 0 for no network or a mobile one with no extra info, 1 for Wi-Fi, 2 and 3
        // for mobile with the two extra-info values, and 4 for Ethernet.
        assertEquals(0, TypeOf(null));
        assertEquals(0, TypeOf(Network(ConnectivityManager.TYPE_MOBILE, null)));
        assertEquals(1, TypeOf(Network(ConnectivityManager.TYPE_WIFI, null)));
        assertEquals(2, TypeOf(Network(ConnectivityManager.TYPE_MOBILE, "CMNet")));
        assertEquals(3, TypeOf(Network(ConnectivityManager.TYPE_MOBILE, "3gnet")));
        assertEquals(4, TypeOf(Network(ConnectivityManager.TYPE_ETHERNET, null)));
    }
}
