/*
 * Finds the name of the running process by matching Process.myPid against the ActivityManager's
 * list of running app processes.
 */
package com.fenrotia.adlib.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Process;

import java.util.Iterator;

public class ProcessUtil {

    public static String getCurrentProcessName(Context context) {
        int myPid = Process.myPid();
        // Stays "" when no entry in the list has this pid.
        String processName = "";
        Iterator<RunningAppProcessInfo> it = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getRunningAppProcesses().iterator();
        while (it.hasNext()) {
            RunningAppProcessInfo info = it.next();
            if (info.pid == myPid) {
                processName = info.processName;
                // Stops at the first entry with a matching pid.
                break;
            }
        }
        return processName;
    }

}
