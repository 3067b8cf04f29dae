/*
 * Stand-in for the payroll base module's thread pools: real executors whose tasks the launcher
 * waits for.
 */
package kd.swc.hsbp.business.threadpool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import host.Workers;
import kd.bos.context.RequestContext;

public final class SWCThreadPoolFactory {
    private static final Pool POOL = new Pool();

    private SWCThreadPoolFactory() {
    }

    /** One pool type for all the named pools of the module. */
    public static final class Pool {
        private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-pool");
            t.setDaemon(true);
            return t;
        });

        public void execute(Runnable task) {
            executor.execute(Workers.track(task));
        }

        public void execute(Runnable task, RequestContext ctx) {
            executor.execute(Workers.track(() -> {
                RequestContext.copyAndSet(ctx);
                task.run();
            }));
        }

        public <T> Future<T> submit(Callable<T> task) {
            return executor.submit(Workers.track(task));
        }

        public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
            List<Callable<T>> tracked = new ArrayList<>();
            tasks.forEach(t -> tracked.add(Workers.track(t)));
            return executor.invokeAll(tracked);
        }
    }

    public static Pool getCalpersonSaveThreadPool() {
        return POOL;
    }

    public static Pool getCalpersonQueryThreadPool() {
        return POOL;
    }

    public static Pool getHisdataIntegrateThreadpool() {
        return POOL;
    }

    public static Pool getSalarySlipOpThreadpool() {
        return POOL;
    }

    public static Pool getAftercalAsyncThreadpool() {
        return POOL;
    }

    public static Pool getFormulaCalThreadpool() {
        return POOL;
    }

    public static Pool getCommonAsyncThreadpool() {
        return POOL;
    }

    public static Pool getCalCancelThreadpool() {
        return POOL;
    }

    public static Pool getCostdetailCalThreadpool() {
        return POOL;
    }

    public static Pool getCostsetupCalThreadpool() {
        return POOL;
    }

    public static Pool getCostsetupSaveThreadpool() {
        return POOL;
    }
}
