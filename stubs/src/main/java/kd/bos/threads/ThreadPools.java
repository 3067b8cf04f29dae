/*
 * Stand-in for the platform's shared thread pools.
 */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import host.Workers;

public final class ThreadPools {
    private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();

    private ThreadPools() {
    }

    public static ThreadPool getOrCreateFixedThreadPool(String name, int size) {
        return POOLS.computeIfAbsent(name, k -> new ThreadPool(Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        })));
    }

    public static void executeOnce(String name, Runnable task) {
        Workers.QUEUE.execute(Workers.track(task));
    }
}
