/*
 * Passes an info-level message straight to Android's Log under the given tag.
 */
package com.lanvelor.fnsdk.core;

import android.util.Log;

/**
 * SDK 日志工具
 */
public class LogUtil {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
