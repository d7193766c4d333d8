/*
 * Moves work onto the main thread. One lazily made shared instance owns a Handler on the main
 * looper, and both execute and the exposed Executor post runnables to that Handler's queue.
 */
package com.fenrotia.adlib.network.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 类描述 把任务切换到主线程执行
 */
public class Dispatcher {
    /**
     * This is volatile so that the double-checked lock in getInstance gives other threads a fully
     * built instance.
     */
    private static volatile Dispatcher mInstance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            // The command is always queued, never run inline, even when the caller is already on
            // the main thread.
            handler.post(command);
        }
    };

    public static Dispatcher getInstance() {
        if (mInstance == null) {
            synchronized (Dispatcher.class) {
                if (mInstance == null) {
                    mInstance = new Dispatcher();
                }
            }
        }
        return mInstance;
    }

    /**
     * Posts the runnable to the main thread's queue.
     */
    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public Executor getExecutor() {
        return executor;
    }
}
