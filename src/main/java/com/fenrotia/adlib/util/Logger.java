/*
 * Sends log lines to android.util.Log behind one global switch that is on by default.
 * AdManager.init overwrites the switch with its debugMode argument.
 */
package com.fenrotia.adlib.util;

import android.util.Log;

/** 
 * 类描述 日志
 */
public class Logger {

    /**
     * Public and static, so one value is shared by every caller, and any code can change it at any
     * time.
     */
    public static boolean enabled = true;

    /**
     * write a log
     * @param tag String
     * @param msg String
     * @param level int
     */
    public static void log(String tag, String msg, int level) {
        if (enabled) {
            // level must be one of Log.VERBOSE, DEBUG, INFO, WARN or ERROR; any other value, such
            // as Log.ASSERT, reaches default and nothing is written.
            switch (level) {
                case Log.VERBOSE:
                    Log.v(tag, msg);
                    break;
                case Log.DEBUG:
                    Log.d(tag, msg);
                    break;
                case Log.INFO:
                    Log.i(tag, msg);
                    break;
                case Log.WARN:
                    Log.w(tag, msg);
                    break;
                case Log.ERROR:
                    Log.e(tag, msg);
                    break;
                default:
                    break;
            }
        }
    }

}
