/*
 * Stand-in for the platform's named thread pool: a real executor whose tasks the launcher waits for.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import host.Workers;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(Workers.track(task));
    }
}
