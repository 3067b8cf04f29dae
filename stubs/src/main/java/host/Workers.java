/*
 * Part of the platform stand-in: counts the work handed to the stand-in pools, queues and job
 * runners, so that the launcher can wait until all of it is done.
 */
package host;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class Workers {
    private static final AtomicInteger PENDING = new AtomicInteger();
    /** The worker that runs MQ consumers and dispatched jobs. */
    public static final ExecutorService QUEUE = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-worker");
        t.setDaemon(true);
        return t;
    });

    private Workers() {
    }

    /** Wraps a task so that it counts as pending until it ends and runs in the caller's context. */
    public static Runnable track(Runnable task) {
        RequestContext ctx = RequestContext.get();
        PENDING.incrementAndGet();
        return () -> {
            try {
                RequestContext.copyAndSet(ctx);
                task.run();
            } catch (RuntimeException | Error e) {
                Output.error("worker task failed: " + e, e);
                throw e;
            } finally {
                PENDING.decrementAndGet();
            }
        };
    }

    public static <T> Callable<T> track(Callable<T> task) {
        RequestContext ctx = RequestContext.get();
        PENDING.incrementAndGet();
        return () -> {
            try {
                RequestContext.copyAndSet(ctx);
                return task.call();
            } catch (Exception | Error e) {
                Output.error("worker task failed: " + e, e);
                throw e;
            } finally {
                PENDING.decrementAndGet();
            }
        };
    }

    /** Waits until no tracked work is pending, twice in a row; false on timeout. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        int idleChecks = 0;
        while (System.currentTimeMillis() < end) {
            idleChecks = PENDING.get() == 0 ? idleChecks + 1 : 0;
            if (idleChecks >= 3) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
