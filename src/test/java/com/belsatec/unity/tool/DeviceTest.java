/*
 * Tests Device and Brightness against the simulated settings, vibrator, build values and content
 * resolver, reading back what each call recorded. JUnit makes a new instance for each test method,
 * so every test gets its own activity and Device.
 */
package com.belsatec.unity.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    Activity activity = Robolectric.setupActivity(Activity.class);
    Device device = new Device(activity);

    @Test
    public void brightnessIsSetInPercentAndReadAsAFraction() throws Exception {
        Brightness brightness = new Brightness(activity);
        brightness.SetBrightness(50);
        // 50 percent of the 0 to 255 range is 50 * 255 / 100 = 127.5, stored as 127, and
        // GetBrightness returns 127 / 255.
        assertEquals(127, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(127 / 255f, brightness.GetBrightness(), 0);
    }

    @Test
    public void cpuArchIsIntelOnlyWhenAModelNameNamesIntel() throws Exception {
        // The expected answer comes from the machine running the test, whose /proc/cpuinfo is the
        // file the JVM reads.
        boolean intel = Files.readAllLines(Paths.get("/proc/cpuinfo")).stream()
                .anyMatch(line -> line.startsWith("model name") && line.contains("Intel"));
        assertEquals(intel ? "INTEL" : "ARM", device.GetCpuArch());
    }

    @Test
    public void vibratesOnceInThePattern() {
        device.SetVibrate();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern alternates off and on times in ms, starting with a delay: wait 100, buzz 10,
        // wait 100, buzz 1000. A repeat of -1 plays it once.
        assertArrayEquals(new long[]{100, 10, 100, 1000}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void tellsAnEmulatorFromAPhone() {
        // All six build values the detector checks are set to a phone's, so none of them matches
        // an emulator rule.
        ShadowBuild.setFingerprint("samsung/o1sxeea/o1s:14/UP1A.231005.007/G991BXXU9EWK7:user/release-keys");
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setProduct("o1sxeea");
        ShadowBuild.setModel("SM-G991B");
        ShadowBuild.setHardware("exynos2100");
        ShadowBuild.setManufacturer("samsung");
        assertFalse(device.IsSimulator());

        // The fingerprint, model and hardware now each match an emulator rule, and any one of them
        // alone would be enough.
        ShadowBuild.setFingerprint("generic_x86/sdk_x86/generic_x86:7.1.1/NYC/4396:userdebug/test-keys");
        ShadowBuild.setModel("Android SDK built for x86");
        ShadowBuild.setHardware("ranchu");
        assertTrue(device.IsSimulator());
    }

    @Test
    public void savesTheDecodedPhotoToTheAlbum() {
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Captures the bytes SavePhotoToAlbum writes to the album entry at this URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        device.SavePhotoToAlbum(photo.toByteArray(), photo.size());

        ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The entry is named and typed as JPEG even though the input bytes here are PNG.
        assertEquals("BelsaTec.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/jpeg", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        // An empty delete list shows the new entry was not removed after the write.
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
        // The written bytes decode back to a 4 by 3 image, the input's size.
        Bitmap saved = BitmapFactory.decodeByteArray(album.toByteArray(), 0, album.size());
        assertEquals(4, saved.getWidth());
        assertEquals(3, saved.getHeight());
    }
}
