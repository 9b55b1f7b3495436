/*
 * Static helpers that read and write the system screen brightness through the content resolver,
 * run a one-shot vibration, guess the CPU family from /proc/cpuinfo, and insert images into the
 * media store photo album. Each method gets everything it needs as arguments and keeps no state,
 * so the wrapper classes pass in the Activity they hold.
 */
package com.belsatec.unity.impl;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class DeviceImpl {

	/**
	 * Scales the stored setting by 255, so 255 gives 1.0 and 127 gives about 0.498; a missing
	 * setting reads as 0 and yields 0.0.
	 */
	public static float GetBrightness(Activity activity) {
		int value = 0;  
        ContentResolver cResolver = activity.getContentResolver();  
        value = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS, 0);  
        return (float)value/255; 
	}
	
	/**
	 * Takes a percentage rather than a fraction: 50 becomes 50/100*255 = 127.5, truncated to 127,
	 * and 100 maps to 255.
	 */
	public static void SetBrightness(Activity activity, int value) {
        ContentResolver cResolver = activity.getContentResolver();
        int progress = (int) (value/100.0f*255);
        android.provider.Settings.System.putInt(cResolver,
        		android.provider.Settings.System.SCREEN_BRIGHTNESS, progress);
	}
	
	public static void SetVibrate(Activity activity) {
        // The vibrator comes from the application context; if the service is absent the method
        // returns without doing anything.
        Vibrator vib = (Vibrator) activity.getApplication().getSystemService(Context.VIBRATOR_SERVICE);   
        if(vib == null) {
            return;
        }
        // Wait, buzz, wait, buzz: the whole run lasts 100+10+100+1000 = 1210 ms.
        long[] pattern = new long[]{100, 10, 100, 1000}; // 停止 开启 停止 开启   
        vib.vibrate(pattern, -1);           //不重复
	}
	
	/**
	 * Returns "INTEL" only when a "model name" value contains "Intel"; every other outcome,
	 * including a read error, keeps the default "ARM".
	 */
	public static String getCpuArch() {
        String arch = "ARM";
        try {
        	FileInputStream in = new FileInputStream("/proc/cpuinfo");
        	InputStreamReader ir = new InputStreamReader(in);
        	BufferedReader br = new BufferedReader(ir);
        	try {
		        String nameProcessor = "Processor";
		        String nameModel = "model name";
		        while (true) {
		          String line = br.readLine();
		          if (line == null) {
		            break;
		          }
		          // Blank lines, key-only lines and values that themselves contain a colon do not
		          // split into exactly two parts and are skipped.
		          String[] pairs = line.split(":");
		          if (pairs.length != 2){
		        	  continue;
		          }
		          String key = pairs[0].trim();
		          String val = pairs[1].trim();
		          if (key.compareTo(nameProcessor) == 0) {
		            // Processor 行不决定架构,继续读取
		            continue;
		          }
		          else if (key.compareToIgnoreCase(nameModel) == 0) {
		            // The key matches without regard to case; an "ARMv" value ends the scan early
		            // with the default, and any other model name lets reading go on.
		            if (val.contains("Intel")) {
		              arch = "INTEL";
		              break;
		            }

		            if (val.contains("ARMv")) {
		              break;
		            }
		          }
		        }
        	} finally {
        		// The readers are closed in reverse order of creation, even when reading throws.
        		br.close();
        		ir.close();
        		in.close();
        	}
        }
        catch (Exception ex) {
        	ex.printStackTrace();
        }

        return arch;
    }
	
	public static void SavePhotoToAlbum(Activity activity, Bitmap bitmap) {
		// 把Bitmap保存到相册
        MediaStore.Images.Media.insertImage( activity.getContentResolver(), bitmap, "BelsaTec.jpg" , "BelsaTec" );
	}
	
	public static void SavePhotoToAlbum(Activity activity, byte[] data, int length) {
		// 把一个ByteArray转换成Bitmap
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, length);
        SavePhotoToAlbum(activity, bmp);
	}
}
