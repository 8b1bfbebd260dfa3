package com.vivo.mobilead.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared worker thread that runs its tasks in the order they were queued.
 */
public class ThreadUtil {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static void runOnWorker(Runnable task) {
        WORKER.execute(task);
    }
}
