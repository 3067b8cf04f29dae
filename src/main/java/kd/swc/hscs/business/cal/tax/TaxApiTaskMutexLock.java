/*
 * Exposes one shared instance of the daemon insert lock bound to the hsas_taxapitaskmutex entity,
 * for individual-tax interface tasks; the constructor is private.
 */
package kd.swc.hscs.business.cal.tax;

import kd.swc.hsbp.business.svcdaemon.lock.SwcSvcDaemonLockInsert;

/**
 * 个税接口相关任务的全局互斥锁，基于业务表 {@code hsas_taxapitaskmutex}。
 */
public class TaxApiTaskMutexLock extends SwcSvcDaemonLockInsert {

    private static final TaxApiTaskMutexLock INSTANCE = new TaxApiTaskMutexLock();

    private TaxApiTaskMutexLock() {
        super("hsas_taxapitaskmutex");
    }

    public static TaxApiTaskMutexLock getInstance() {
        return INSTANCE;
    }
}
