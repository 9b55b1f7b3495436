/*
 * Tests local-notification scheduling from the JSON request to the alarm and the posted
 * notification. Each test passes a request to LocalNotification, runs the main looper so the bound
 * NotificationService acts on it, and then reads the alarms it set or the notification it posted.
 * setUp rebinds a fresh service for every test. An alarm's request code is the nid plus 1000 for
 * the first schedule time, or 2000 for the second. Repeat values 1, 2 and 3 set daily, weekly and
 * 30-day intervals.
 */
package com.belsatec.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * One day in milliseconds, the interval of a daily alarm.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    Activity activity;
    AlarmManager alarmManager;
    ShadowAlarmManager alarms;
    long now;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(LocalNotificationActivity.class);
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarms = shadowOf(alarmManager);
        // Taken before any scheduling, so every expected trigger time is reckoned from it.
        now = System.currentTimeMillis();
        // The plug-in keeps its binding in static fields, as one game process does: bind anew each test.
        LocalNotification.mbBinder = false;
        LocalNotification.mServiceMessenger = null;
        StartService();
    }

    // Creates the service and hands its binder to bindService, the part the Android system plays.
    void StartService() {
        // Any work the new service does as it starts, such as restoring alarms it kept (see
        // newServiceReschedulesFromTheCache), runs in this call.
        NotificationService service = Robolectric.setupService(NotificationService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, NotificationService.class), service.onBind(null));
    }

    List<ScheduledAlarm> Schedule(String json) {
        new LocalNotification().DoLocalNotification(json, activity);
        // Idling lets the request reach the service and be acted on before the alarms are read.
        // The list returned holds every alarm set so far, not just this call's.
        shadowOf(Looper.getMainLooper()).idle();
        return alarms.getScheduledAlarms();
    }

    ScheduledAlarm Alarm(int requestCode) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        return null;
    }

    // Scheduling reads the clock more than once, a few milliseconds apart.
    static void AssertNear(long expected, long actual) {
        assertEquals(expected, actual, 1000);
    }

    /**
     * Builds a request with the given repeat mode, schedule string and nid, and a fixed title and
     * message.
     */
    static String Json(int repeat, String schedule, int nid) {
        return "{\"repeat\":" + repeat + ",\"message\":\"Come back\",\"title\":\"Reminder\",\"schedule\":\"" + schedule + "\",\"nid\":" + nid + "}";
    }

    @Test
    public void schedulesAnAlarmWithTheMessagesRequestCode() {
        List<ScheduledAlarm> scheduled = Schedule(Json(0, "1:02:03", 7));
        assertEquals(1, scheduled.size());
        // 1:02:03 is hours, minutes and seconds: 3600000 + 120000 + 3000 = 3723000 ms from now.
        // Request code 1007 is 1000 plus nid 7.
        AssertNear(now + 3723000, scheduled.get(0).getTriggerAtMs());
        assertEquals(1007, shadowOf(scheduled.get(0).operation).getRequestCode());
    }

    @Test
    public void dueAlarmPostsTheNotificationAndCountsIt() throws Exception {
        // The counter is read first because it is kept across tests, so only its change is
        // checked.
        int number = NotificationService.GetNotificationNumber();
        Schedule(Json(0, "0:0:10", 7)).get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        assertEquals("Reminder", shadowOf(posted).getContentTitle());
        assertEquals("Come back", shadowOf(posted).getContentText());
        // The notification carries the counter's value from before posting, and posting raises the
        // counter by one.
        assertEquals(number, posted.number);
        assertEquals(R.mipmap.app_icon, posted.icon);
        assertEquals(LocalNotificationActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(number + 1, NotificationService.GetNotificationNumber());
    }

    @Test
    public void clearedNotificationsStayClearedAfterARestart() {
        // A daily request with two times sets two alarms and the one-shot sets one: three in all.
        Schedule(Json(1, "8:00:00,20:00:00", 7));
        Schedule(Json(0, "0:0:10", 8));
        assertEquals(3, alarms.getScheduledAlarms().size());

        new LocalNotification().DoClearLocalNotification();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, alarms.getScheduledAlarms().size());

        // The count stays 0 after a restart, so clearing also removed what a new service would
        // otherwise restore.
        StartService();
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void serviceDestroyedAfterItsTaskIsRemovedReleasesTheReceiverOnce() {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        // Creating the service registered a receiver, and this count includes it.
        int registered = shadowOf(activity.getApplication()).getRegisteredReceivers().size();
        controller.get().onTaskRemoved(null);
        controller.destroy();
        // Removing the task and then destroying the service leaves exactly one receiver fewer, so
        // the two teardown paths together unregister it once.
        assertEquals(registered - 1, shadowOf(activity.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void newServiceReschedulesFromTheCache() {
        Schedule(Json(1, "8:00:00", 7));
        // Cancels every alarm directly on the alarm manager, so the only way back for them is what
        // the service restores on start.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
            alarmManager.cancel(alarm.operation);

        StartService();
        // The new service sets the daily alarm again under the same request code, 1007.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(1007, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
    }

    @Test
    public void triggerTimeAndIntervalFollowTheRepeat() {
        // With four parts the schedule reads days, hours, minutes, seconds: 1:0:0:5 is one day and
        // five seconds ahead.
        Schedule(Json(0, "1:0:0:5", 1));
        AssertNear(now + DAY + 5000, Alarm(1001).getTriggerAtMs());

        Calendar hourAgo = Calendar.getInstance();
        hourAgo.setTimeInMillis(now - 3600000);
        // A time of day one hour ago has already passed today, so the daily alarm goes to that
        // time tomorrow: now + DAY - 3600000.
        String pastToday = hourAgo.get(Calendar.HOUR_OF_DAY) + ":" + hourAgo.get(Calendar.MINUTE) + ":" + hourAgo.get(Calendar.SECOND);
        Schedule(Json(1, pastToday, 2));
        ScheduledAlarm daily = Alarm(1002);
        AssertNear(now + DAY - 3600000, daily.getTriggerAtMs());
        assertEquals(DAY, daily.getIntervalMs());

        // Weekly: the first part is the day of the week (2), then 10:00:00, with a seven-day
        // interval.
        Schedule(Json(2, "2:10:00:00", 3));
        AssertAt(Alarm(1003), Calendar.DAY_OF_WEEK, 2, 7 * DAY);

        // Monthly: day of month 15 at 10:00:00, repeating at a fixed interval of 30 days.
        Schedule(Json(3, "15:10:00:00", 4));
        AssertAt(Alarm(1004), Calendar.DAY_OF_MONTH, 15, 30 * DAY);
    }

    /**
     * Checks that the trigger falls on the given day at exactly 10:00:00, lies in the future and
     * repeats at the given interval.
     */
    void AssertAt(ScheduledAlarm alarm, int dayField, int day, long interval) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(day, at.get(dayField));
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE) + at.get(Calendar.SECOND));
        assertTrue(alarm.getTriggerAtMs() > now);
        assertEquals(interval, alarm.getIntervalMs());
    }

    @Test
    public void eachCommaSeparatedTimeGetsItsOwnAlarm() {
        List<ScheduledAlarm> scheduled = Schedule(Json(0, "0:0:10,0:0:20", 8));
        assertEquals(2, scheduled.size());
        // The second time in the schedule gets 2000 plus the nid, so the two alarms' request codes
        // differ.
        assertEquals(1008, shadowOf(scheduled.get(0).operation).getRequestCode());
        assertEquals(2008, shadowOf(scheduled.get(1).operation).getRequestCode());
    }

    @Test
    public void serverTimeShiftsTheTrigger() {
        // Puts the server clock one hour ahead of the device, in seconds.
        long serverTime = now / 1000 + 3600;
        String json = "{\"repeat\":0,\"message\":\"m\",\"schedule\":\"0:0:10\",\"servertime\":" + serverTime + "}";
        // The 10 seconds count from the server time, not the device clock, so the trigger comes
        // one hour and ten seconds from now.
        AssertNear(serverTime * 1000 + 10000, Schedule(json).get(0).getTriggerAtMs());
    }

    @Test
    public void jsonWithoutRepeatSchedulesNothingAndBreaksNothing() {
        // A request without repeat schedules nothing. The next valid request still sets exactly
        // one alarm, so the bad request did not stop later ones.
        assertEquals(0, Schedule("{\"message\":\"m\",\"schedule\":\"0:0:10\"}").size());
        assertEquals(1, Schedule(Json(0, "0:0:10", 9)).size());
    }
}
