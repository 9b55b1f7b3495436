/*
 * Schedules local notifications with AlarmManager from JSON requests that clients send through a
 * Messenger. It keeps those requests in a private file so they survive a restart. Each request is
 * parsed, cached by its nid, and turned into one alarm per comma-separated schedule entry; each
 * alarm fires a broadcast that the receiver registered in onCreate turns into a notification. The
 * cache is written after each handled message and read back in onCreate, where every cached
 * request is scheduled again. A clear message cancels the tracked alarms, removes shown
 * notifications and empties the cache.
 */
package com.belsatec.unity;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NotificationService extends Service {
    final String TAG = "NotifyService";

    private String mMsgValue = "";
    /**
     * Shared with LocalNotificationReceiver as the number on the next notification; it is static,
     * so it lives only in this process and starts at 1 whenever the process starts.
     */
    static int mNotificationNumber = 1;

    private LocalNotificationReceiver mNotificationReceiver = null;

    /**
     * JSON of each scheduled request keyed by nid, so a new request with the same nid replaces the
     * old entry; this map is what SaveData writes.
     */
    private Map<Integer, String> mCacheMessage = new HashMap<>();
    /**
     * Alarms scheduled since this service instance was created, kept so DoClearNotification can
     * cancel them.
     */
    private ArrayList<PendingIntent> mPendingBroadcast = new ArrayList<>();

    static final int MSG_SET_VALUE = 12;
    static final int MSG_CLEAR_NOTIFICATION = 13;

    // Target we publish for clients to send messages to IncomingHandler.
    private Messenger mMessenger = new Messenger(new IncomingHandler());

    // Handler of incoming messages from clients.
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_VALUE: {
                    Bundle data = (Bundle) msg.obj;
                    mMsgValue = data.getString("json");
                    ProcessMsgValue(mMsgValue);
                    // Saved after every change so the file matches the cache if the process is
                    // killed.
                    SaveData();
                    break;
                }

                case MSG_CLEAR_NOTIFICATION: {
                    DoClearNotification();
                    // Writes an empty file once the cache is cleared, so nothing is rescheduled on
                    // the next start.
                    SaveData();
                    break;
                }

                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationReceiver = new LocalNotificationReceiver();

        IntentFilter intentFilter = new IntentFilter();
        // Action, category and the tp_timer scheme match the intents built in ProcessMsgValue, so
        // those alarm broadcasts reach this receiver.
        intentFilter.addAction("android.media.action.DISPLAY_NOTIFICATION");
        intentFilter.addCategory("android.intent.category.DEFAULT");
        intentFilter.addDataScheme("tp_timer");

        registerReceiver(mNotificationReceiver, intentFilter);

        LoadData();

        // Rebuilds the alarms for every cached request; ProcessMsgValue puts each one back under
        // the same nid, and its stored currtime shifts the base time.
        for (Map.Entry<Integer, String> entry : mCacheMessage.entrySet()) {
            String data = entry.getValue();
            ProcessMsgValue(data);
        }
    }

    @Override
    public void onDestroy() {
        if (mNotificationReceiver != null)
            unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The field is nulled after unregistering so onDestroy does not unregister the same
        // receiver again, which would throw.
        unregisterReceiver(mNotificationReceiver);
        mNotificationReceiver = null;

        super.onTaskRemoved(rootIntent);
    }

    public Messenger ServiceMessenger() {
        return mMessenger;
    }

    public void DoLocalNotification(String arg) {
        mMsgValue = arg;
        ProcessMsgValue(mMsgValue);
    }

    public void DoClearNotification() {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < mPendingBroadcast.size(); i++)
            manager.cancel(mPendingBroadcast.get(i));
        mPendingBroadcast.clear();
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancelAll();
        mNotificationNumber = 1;
        mCacheMessage.clear();
    }

    /**
     * Returns milliseconds from now until the first trigger for one schedule entry, counted from
     * startTime's calendar date. Repeat 0 adds an "h:m:s" or "d:h:m:s" offset, so startTime now
     * with "0:1:30" gives 90000. Repeats 1 to 3 set a time of day, a weekday or a day of the month
     * on that date, then move a day, a week or a month ahead if the result has already passed.
     */
    private long GetNotificationDeltaTime(int repeatFlag, String typeStr, long startTime) {
        long deltaTime = 0;
        long currTime = System.currentTimeMillis();
        String[] strs = typeStr.split(":");
        Date notifyTime = new Date(startTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(notifyTime);

        if (repeatFlag == 0) {
            if (strs.length == 3) {
                calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(strs[0]));
                calendar.add(Calendar.MINUTE, Integer.parseInt(strs[1]));
                calendar.add(Calendar.SECOND, Integer.parseInt(strs[2]));
            } else if (strs.length == 4) {
                calendar.add(Calendar.DAY_OF_YEAR, Integer.parseInt(strs[0]));
                calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(strs[1]));
                calendar.add(Calendar.MINUTE, Integer.parseInt(strs[2]));
                calendar.add(Calendar.SECOND, Integer.parseInt(strs[3]));
            }

            deltaTime = calendar.getTimeInMillis() - currTime;
        } else if (repeatFlag == 1) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strs[0]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(strs[1]));
            calendar.set(Calendar.SECOND, Integer.parseInt(strs[2]));

            deltaTime = calendar.getTimeInMillis() - currTime;

            if (deltaTime < 0) {
                // Example: at 15:00, "9:0:0" gives today 09:00, six hours past, so the trigger
                // moves to 09:00 tomorrow.
                deltaTime += AlarmManager.INTERVAL_DAY;
            }

        } else if (repeatFlag == 2) {
            // strs[0] is a Calendar weekday constant, from 1 for Sunday through 7 for Saturday.
            calendar.set(Calendar.DAY_OF_WEEK, Integer.parseInt(strs[0]));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strs[1]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(strs[2]));
            calendar.set(Calendar.SECOND, Integer.parseInt(strs[3]));

            deltaTime = calendar.getTimeInMillis() - currTime;

            if (deltaTime < 0) {
                // Adds one week, 604800000 ms.
                deltaTime += (7 * 24 * 60 * 60 * 1000);
            }
        } else if (repeatFlag == 3) {
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(strs[0]));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strs[1]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(strs[2]));
            calendar.set(Calendar.SECOND, Integer.parseInt(strs[3]));

            deltaTime = calendar.getTimeInMillis() - currTime;

            if (deltaTime < 0) {
                // Moves to the same day next month and recomputes, so month lengths follow the
                // calendar.
                calendar.add(Calendar.MONTH, 1);
                deltaTime = calendar.getTimeInMillis() - currTime;
            }
        }

        // Any other repeatFlag returns 0, and ProcessMsgValue sets no alarm for it.
        return deltaTime;
    }

    public static int GetNotificationNumber() {
        return mNotificationNumber;
    }

    public static void SetNotificationNumber(int number) {
        mNotificationNumber = number;
    }

    String mPackageName = "";
    ApplicationInfo mAppInfo = null;
    PackageManager mPm = null;

    /**
     * Parses one request and schedules its alarms. "repeat", "message" and "schedule" are
     * required; a missing one, or bad JSON, logs and returns before the request is cached.
     */
    private void ProcessMsgValue(String jsonVal) {
        try {
            mPackageName = this.getPackageName();
            mPm = this.getPackageManager();
            mAppInfo = mPm.getApplicationInfo(mPackageName, 0);

            String msg = "";
            String type = "";
            String title = "";
            int nid = 100;
            int repeatFlag = 0;
            // lastTime is now; svrTime and currTime default to it when the JSON lacks them.
            long lastTime = System.currentTimeMillis();
            long svrTime = lastTime;
            long currTime = lastTime;
            JSONObject jsonVals = new JSONObject(jsonVal);

            repeatFlag = jsonVals.getInt("repeat");
            msg = jsonVals.getString("message");
            type = jsonVals.getString("schedule");

            if (jsonVals.has("title"))
                title = jsonVals.getString("title");

            if (jsonVals.has("nid"))
                nid = jsonVals.getInt("nid");

            if (jsonVals.has("servertime"))
                svrTime = jsonVals.getLong("servertime") * 1000;

            if (jsonVals.has("currtime")) {
                currTime = jsonVals.getLong("currtime");
            } else {
                // The first processing stamps its own time into the JSON, so the cached copy keeps
                // the time it was first scheduled.
                jsonVals.put("currtime", currTime);
            }

            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            // Base time is servertime (or now) moved forward by the time since currtime: a fresh
            // request has currtime equal to now, so the base is just svrTime, while a request
            // reloaded 60 s after being stamped gets svrTime plus 60000.
            long notifyTime = svrTime + (lastTime - currTime);

            // Cached before the alarms are built, with currtime already added.
            if (mCacheMessage != null)
                mCacheMessage.put(nid, jsonVals.toString());

            // Each comma-separated entry gets its own alarm, for example "9:0:0,21:0:0" for two
            // daily times.
            String[] strs = type.split(",");

            for (int i = 0; i < strs.length; i++) {
                long deltaTime = GetNotificationDeltaTime(repeatFlag, strs[i], notifyTime);

                // Distinct for each entry and nid: nid 5 with the second entry gives 2005.
                int requestCode = (i + 1) * 1000 + nid;

                Intent intent = new Intent();
                intent.setAction("android.media.action.DISPLAY_NOTIFICATION");
                intent.addCategory("android.intent.category.DEFAULT");
                // The request code in the data URI keeps each PendingIntent distinct, since extras
                // alone do not tell intents apart.
                intent.setData(Uri.parse("tp_timer:" + requestCode));
                intent.putExtra("message", msg);
                intent.putExtra("title", title);
                intent.putExtra("nid", nid);

                PendingIntent broadIntent = PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | Intent.FILL_IN_ACTION);
                // Cancelling first drops any earlier alarm with the same code before the new one
                // is set.
                manager.cancel(broadIntent);
                mPendingBroadcast.add(broadIntent);

                // The trigger is now plus the delta; repeating alarms recur daily, weekly or every
                // 30 days.
                if (repeatFlag == 0) {
                    manager.set(AlarmManager.RTC_WAKEUP, lastTime + deltaTime, broadIntent);
                } else if (repeatFlag == 1) {
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, lastTime + deltaTime, AlarmManager.INTERVAL_DAY, broadIntent);
                } else if (repeatFlag == 2) {
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, lastTime + deltaTime, 1000 * 7 * 24 * 60 * 60, broadIntent);
                } else if (repeatFlag == 3) {
                    // The long literal keeps the 30-day interval, 2592000000 ms, from overflowing
                    // int.
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, lastTime + deltaTime, 1000L * 30 * 24 * 60 * 60, broadIntent);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "ProcessMsgValue: " + e.getMessage());
        }
    }

    /**
     * Name of the cache file in the app's private storage.
     */
    final String CACHE_FILE = "nfcache";

    // Each line is one character holding the notification id, followed by its JSON.
    private void SaveData() {
        try {
            // MODE_PRIVATE overwrites the file, so each save replaces the whole cache.
            FileOutputStream fos = openFileOutput(CACHE_FILE, MODE_PRIVATE);
            BufferedWriter fileWriter = new BufferedWriter(new OutputStreamWriter(fos));
            for (Map.Entry<Integer, String> entry : mCacheMessage.entrySet()) {
                fileWriter.write(entry.getKey());
                fileWriter.write(entry.getValue());
                fileWriter.newLine();
            }
            fileWriter.flush();
            fileWriter.close();
            fos.close();
        } catch (Exception e) {
            Log.d(TAG, "SaveData: " + e.getMessage());
        }
    }

    /**
     * Reads the format SaveData writes: one char as the nid, then the rest of the line as JSON,
     * until readLine returns null. A missing file, as on the first start, throws and is only
     * logged, which leaves the cache empty.
     */
    private void LoadData() {
        try {
            FileInputStream fis = openFileInput(CACHE_FILE);
            InputStreamReader fileInput = new InputStreamReader(fis);
            BufferedReader fileReader = new BufferedReader(fileInput);
            int nid = fileReader.read();
            String json = null;
            do {
                json = fileReader.readLine();
                if (json != null) {
                    mCacheMessage.put(nid, json);
                    // At end of file read() returns -1, and the next readLine returns null, which
                    // ends the loop.
                    nid = fileReader.read();
                }
            } while (json != null);
            fileReader.close();
            fis.close();
        } catch (Exception e) {
            Log.d(TAG, "LoadData: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed; onCreate
        // then reschedules from the file.
        return START_STICKY;
    }
}
