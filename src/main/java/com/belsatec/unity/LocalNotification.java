/*
 * Forwards notification requests from the calling activity to NotificationService through a bound
 * Messenger. Requests and any pending clear are held in static fields until the connection exists.
 * onServiceConnected then delivers the clear first and the queued JSON strings after it. All state
 * is static, so every instance shares one queue and one binding.
 */
package com.belsatec.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.ArrayList;

public class LocalNotification {
    static final String TAG = "LocalNotification";
    static Activity mActivity;
    /**
     * True once a bind was requested; keeps DoBindingService from binding again until
     * DoUnbindingService resets it.
     */
    static boolean mbBinder;

    public static Activity getCurActivity() {
        return mActivity;
    }

    /**
     * JSON strings waiting for the service connection; emptied after a full send pass or by a
     * clear.
     */
    private static ArrayList<String> mTryToNotifyJsonStr = new ArrayList<>();
    /**
     * 1 while a clear still has to reach the service, 0 otherwise.
     */
    private static int mTryToCleanMessage = 0;

    static Messenger mServiceMessenger;
    static NotificationService mNotifyService;

    static ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mServiceMessenger = new Messenger(service);
                // The clear goes first so that it cannot cancel notifications queued after it was
                // requested.
                TryToCleanMessage();
                TryToSendMessage();
            } catch (Exception e) {
                Log.d(TAG, "onServiceConnected: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mNotifyService = null;
        }
    };

    public void DoLocalNotification(String jsonStr, Activity act) {
        // Stored so that DoBindingService has a context; binding does nothing while no activity is
        // known.
        mActivity = act;

        mTryToNotifyJsonStr.add(jsonStr);

        try {
            DoBindingService();
            // Before the connection exists this sends nothing, and the string waits for
            // onServiceConnected.
            TryToSendMessage();
        } catch (Exception e) {
            Log.d(TAG, "DoLocalNotification: " + e.getMessage());
        }
    }

    public void DoClearLocalNotification() {
        try {
            mTryToCleanMessage = 1;
            // Requests not yet sent are dropped along with the scheduled ones.
            mTryToNotifyJsonStr.clear();
            DoBindingService();
            TryToCleanMessage();
            // Once the activity is forgotten, a later bind needs a new DoLocalNotification call to
            // supply one.
            if (mActivity != null) {
                mActivity = null;
            }
        }
        catch (Exception e)
        {
            Log.d(TAG, "DoClearLocalNotification: " + e.getMessage());
        }
    }

    private static void TryToSendMessage() {
        try {
            if (mServiceMessenger != null) {
                if (mTryToNotifyJsonStr.size() > 0) {
                    for (int i = 0; i < mTryToNotifyJsonStr.size(); i++) {
                        Bundle data = new Bundle();
                        data.putString("json", mTryToNotifyJsonStr.get(i));
                        // Each string becomes its own MSG_SET_VALUE message, with the JSON in the
                        // Bundle under "json", which is where the service handler reads it.
                        Message msg = Message.obtain(null, NotificationService.MSG_SET_VALUE, data);
                        mServiceMessenger.send(msg);
                    }

                    // If a send throws, the catch skips this clear and the whole list stays queued
                    // for the next pass.
                    mTryToNotifyJsonStr.clear();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "TryToSendMessage: " + e.getMessage());
        }
    }

    private static void TryToCleanMessage() {
        try {
            if (mServiceMessenger != null) {
                if (mTryToCleanMessage == 1) {
                    Message msg = Message.obtain(null, NotificationService.MSG_CLEAR_NOTIFICATION, 0, 0);
                    mServiceMessenger.send(msg);
                    mTryToCleanMessage = 0;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "TryToCleanMessage: " + e.getMessage());
        }
    }

    static void DoBindingService() {
        if (mbBinder == false && mActivity != null) {
            mbBinder = true;
            Intent intent = new Intent(mActivity.getApplicationContext(), NotificationService.class);
            intent.setPackage(mActivity.getPackageName());
            // Starting the service as well as binding it keeps it running after the binding ends.
            mActivity.getApplicationContext().startService(intent);
            mActivity.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    static void DoUnbindingService() {
        if (mbBinder) {
            if (mActivity != null) {
                mActivity.unbindService(mConnection);
                mbBinder = false;
            }
        }
    }
}
