/*
 * Thin wrapper over android.util.Log that prefixes every tag with "SecKies-" and drops messages
 * below a static priority threshold.
 */
package com.sec.android.Kies;

import android.os.SystemProperties;
import android.util.Log;

public class KiesLog {
	private final static boolean ENG_MODE = SystemProperties.getInt("ro.debuggable", 0) == 1;
	private final static boolean SHIP_BUILD = "true".equals(SystemProperties.get("ro.product_ship", "false"));

	/**
	 * Compared against the Log priority constants, VERBOSE 2 up to ERROR 6. At DEBUG every method
	 * here logs, while raising it to Log.WARN would silence d and i.
	 */
	private static int level = Log.DEBUG;
	
    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            Log.d("SecKies-" + tag, msg);
        }
    }
    
    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            Log.i("SecKies-" + tag, msg);
        }
    }
    
    public static void w(String tag, String msg) {
        if (level <= Log.WARN) {
            Log.w("SecKies-" + tag, msg);
        }
    }
    
    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) {
            Log.e("SecKies-" + tag, msg);
        }
    }
    
    public static void e(String tag, String msg, Throwable e) {
        if (level <= Log.ERROR) {
            Log.e("SecKies-" + tag, msg, e);
        }
    }
}
