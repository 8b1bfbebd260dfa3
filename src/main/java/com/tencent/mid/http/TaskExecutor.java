/*
 * A single lazily created instance wraps one single-thread executor, so tasks passed to execute
 * run one at a time, in the order they were submitted, on a background thread.
 */
package com.tencent.mid.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在一个后台线程上按顺序执行任务
 */
public class TaskExecutor {

    private static TaskExecutor instance = null;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskExecutor() {
    }

    /**
     * The method is synchronized, so concurrent first calls still create only one instance and
     * therefore only one worker thread.
     */
    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
