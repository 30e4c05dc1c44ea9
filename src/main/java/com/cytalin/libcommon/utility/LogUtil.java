/*
 * Static shortcuts that pass a tag and message straight to android.util.Log at debug, info,
 * warning or error level, adding nothing.
 */
package com.cytalin.libcommon.utility;

import android.util.Log;

// 日志工具，转发到 android.util.Log
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
