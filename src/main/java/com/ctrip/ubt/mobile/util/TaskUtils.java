package com.ctrip.ubt.mobile.util;

import android.os.AsyncTask;

public class TaskUtils {
    private TaskUtils() {
    }

    /** Runs the task on the shared thread pool, so tasks do not queue behind each other. */
    @SafeVarargs
    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
