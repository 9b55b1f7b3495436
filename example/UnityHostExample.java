// Plays the Unity game's part, which is not here: creates the plug-in's classes with the current
// activity and calls them as the game's scripts do, under Robolectric, printing what comes back
// and what the device recorded. Run: mvn -q test -Dtest=UnityHostExample
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.belsatec.cameramodule.FaceDetectResult;
import com.belsatec.cameramodule.OSFaceDetector;
import com.belsatec.unity.LocalNotification;
import com.belsatec.unity.LocalNotificationActivity;
import com.belsatec.unity.NotificationService;
import com.belsatec.unity.net.NetworkType;
import com.belsatec.unity.tool.Brightness;
import com.belsatec.unity.tool.Device;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Robolectric supplies the Android framework on the JVM, so each plug-in call below runs against
 * simulated services whose recorded state the prints read back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is in the state a
        // running game's activity would be when the plug-in classes get it.
        Activity activity = Robolectric.buildActivity(LocalNotificationActivity.class).setup().get();
        System.out.println("launched " + activity.getClass().getSimpleName() + ", titled " + activity.getTitle());

        // One Device serves the CPU, emulator, vibration and album calls.
        Device device = new Device(activity);
        System.out.println("GetCpuArch: " + device.GetCpuArch());
        System.out.println("IsSimulator: " + device.IsSimulator());
        device.SetVibrate();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Robolectric records the last pattern and repeat index passed to the vibrator, and a
        // repeat of -1 means the pattern plays once.
        System.out.println("SetVibrate: pattern " + Arrays.toString(shadowOf(vibrator).getPattern()) + ", repeat " + shadowOf(vibrator).getRepeat());
        // The album's storage is the device's: Robolectric keeps what is written to it here.
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // SavePhotoToAlbum writes the photo to this content URI, so the stream registered here
        // collects the bytes it saves.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // An 8 by 6 bitmap encoded as PNG gives real image bytes, the form the game passes in.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        device.SavePhotoToAlbum(photo.toByteArray(), photo.size());
        // The first insert statement holds the values the album entry was created with.
        System.out.println("SavePhotoToAlbum: inserted " + shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues() + ", " + album.size() + " bytes written");

        Brightness brightness = new Brightness(activity);
        // Brightness is set in percent and read back as a fraction, so 50 comes back as 127/255,
        // about 0.498.
        brightness.SetBrightness(50);
        System.out.println("SetBrightness(50), GetBrightness: " + brightness.GetBrightness());
        System.out.println("GetNetworkType: " + new NetworkType(activity).GetNetworkType());

        // A white 100 by 50 image gets four black 4 by 4 squares on rows 18 to 21, at x 18, 34, 58
        // and 74. They form two side-by-side pairs of eyes, so two faces are expected.
        int w = 100, h = 50;
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int eyeX : new int[]{18, 34, 58, 74})
            for (int y = 18; y < 22; y++)
                Arrays.fill(pixels, y * w + eyeX, y * w + eyeX + 4, 0xFF000000);
        OSFaceDetector detector = new OSFaceDetector();
        System.out.println("Detect: " + detector.Detect(pixels, w, h) + ", GetFaceCount: " + detector.GetFaceCount());
        // Faces are indexed from 0 to GetFaceCount() - 1.
        for (int i = 0; i < detector.GetFaceCount(); i++) {
            FaceDetectResult face = detector.GetFaceOfIndex(i);
            System.out.println("GetFaceOfIndex(" + i + "): x " + face.x + " y " + face.y + " w " + face.w + " h " + face.h);
        }

        // Robolectric binds no service by itself: hand it the service's binder, as Android would.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, NotificationService.class),
                Robolectric.setupService(NotificationService.class).onBind(null));
        // The JSON asks for one alarm (repeat 0) ten seconds from now, given as h:m:s, posted
        // under nid 7 with the given title and message.
        LocalNotification notification = new LocalNotification();
        notification.DoLocalNotification("{\"repeat\":0,\"schedule\":\"0:0:10\",\"title\":\"Come back\",\"message\":\"Your plants miss you\",\"nid\":7}", activity);
        // Idling the main looper runs what the call posted there, so the alarm is set before the
        // alarm manager is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Trigger time minus now is just under 10000 ms when this runs. Adding 500 before dividing
        // by 1000 rounds to the nearest second, so 10 is printed.
        System.out.println("DoLocalNotification: " + alarms.getScheduledAlarms().size() + " alarm, due in " + (alarm.getTriggerAtMs() - System.currentTimeMillis() + 500) / 1000 + " s");
        // Sending the alarm's PendingIntent does what the alarm manager would do when the alarm
        // falls due.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under the nid from the JSON, 7.
        Notification posted = shadowOf(manager).getNotification(7);
        System.out.println("posted: " + shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText() + ", number " + posted.number);
        notification.DoClearLocalNotification();
        shadowOf(Looper.getMainLooper()).idle();
        // Prints how many alarms and posted notifications remain after the clear.
        System.out.println("DoClearLocalNotification: " + alarms.getScheduledAlarms().size() + " alarms, " + shadowOf(manager).size() + " notifications");
    }
}
