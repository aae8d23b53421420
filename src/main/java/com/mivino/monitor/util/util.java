/*
 * Detects whether the CPU reports NEON support by scanning /proc/cpuinfo, and plays the system
 * camera-click sound through a SoundPool that is created lazily on the first call and kept in
 * static fields for later calls.
 */
package com.mivino.monitor.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class util {
	public static boolean isNeon(){
		String str = null;
		Process pp = null;
		LineNumberReader input = null;
		String cpuAddress = "0000000000000000";
		try {
			pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			input = new LineNumberReader(ir);
			// Reads at most 15 lines (i runs 1 to 15) and stops early at end of output or at the
			// first line containing "Features"; if no such line is found, the initial value is
			// checked instead, and since it lacks "neon" the method returns false.
			for (int i = 1; i < 16; i++) {
				str = input.readLine();
				if (str != null) {
					if(str.indexOf("Features") >-1){
						cpuAddress = str;
						break;
					}
				} else {
					break;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (pp != null) {
				pp.destroy();
			}
		}
		return cpuAddress.indexOf("neon")>-1;
	}
	
	private static SoundPool sound = null;
	private static int sourceid = 0;

	/**
	 * The first call only creates the pool and starts the load, and the listener plays the clip
	 * once loading reports status 0; each later call plays the stored sample id directly with full
	 * volume, no loop and normal rate.
	 */
	public static void shootSound(Context context) {  
        if (sound == null) {
            sound = new SoundPool(10, AudioManager.STREAM_MUSIC, 0); 
            sound.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (status == 0) {
                        pool.play(sampleId, 1, 1, 0, 0, 1);
                    }
                }
            });
            sourceid = sound.load("/system/media/audio/ui/camera_click.ogg", 0);  
            return;
        }
        sound.play(sourceid, 1, 1, 0, 0, 1);  
    }
}
