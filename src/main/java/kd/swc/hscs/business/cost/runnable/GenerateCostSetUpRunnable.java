/*
 * Runs one slice of a cost setup generation task on a pool thread. It copies the caller's request
 * context onto this thread, checks a termination flag for the task in the "pcs" app cache,
 * generates cost setups for its own salary file IDs, and then records progress. Progress is kept
 * in one CostAllocationProgressInfo cached per task ID and shared by all slices of that task.
 * Slices update it under a distributed lock keyed by the task ID. When a slice's update makes the
 * finished count reach the total, that slice clears the generation caches and writes the final
 * allocation and record status.
 */
package kd.swc.hscs.business.cost.runnable;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 生成成本设置
 */
public class GenerateCostSetUpRunnable implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(GenerateCostSetUpRunnable.class);


    private SetUpCommonInfo setUpCommonInfo;

    /**
     * This context is captured on the submitting thread and copied onto this thread before any
     * service call.
     */
    private RequestContext requestContext;
    //当前线程需要处理的薪资档案
    private List<Long> salaryfileIdList;

    public GenerateCostSetUpRunnable(SetUpCommonInfo setUpCommonInfo, List<Long> salaryfileIdList, RequestContext requestContext) {
        this.setUpCommonInfo = setUpCommonInfo;
        this.requestContext = requestContext;
        this.salaryfileIdList = salaryfileIdList;
    }

    @Override
    public void run() {
        doGenerateCostSetUpTask();
    }

    private void doGenerateCostSetUpTask() {
        Long calTaskId = setUpCommonInfo.getCalTaskId();
        try {
            String threadName = Thread.currentThread().getName();
            LOGGER.info("doGenerateCostSetUpTask begin threadName :{}", threadName);
            // This must run before the cache lookup and generation so that they run with the
            // submitter's context.
            RequestContext.copyAndSet(requestContext);
            // Each slice reads the flag itself. When it is "true", the slice skips generation and
            // passes the task to the shared termination handling.
            String isTermination = (String) AppCache.get("pcs").get(String.format(Locale.ROOT, "istermination_%s", calTaskId.toString()), String.class);
            int result = 0;
            if (!"true".equals(isTermination)) {
                GenerateCostSetUpService createCostSetUpService = new GenerateCostSetUpService(setUpCommonInfo, salaryfileIdList);
                // A result of 0 counts as success for the whole slice. Any other value counts
                // every salary file in the slice as failed in setProgressInfo.
                result = createCostSetUpService.generateCostSetUp(setUpCommonInfo.getGenerateStrategy());
                updateCostStatusAndProgressInfo(calTaskId, result);
            } else {
                // 处理终止公共处理
                LOGGER.info("isTermination is true.");
                GenerateCostSetUpHelper.dealTermination(calTaskId);
            }
        } catch (Exception e) {
            // On any exception the task's termination flag is removed from the cache, and this
            // slice's progress is not recorded.
            AppCache.get("pcs").remove(String.format(Locale.ROOT, "istermination_%s", calTaskId.toString()));
            LOGGER.error("GenerateCostSetUpRunnable doGenerateCostSetUpTask execute task fail:{}", e.getMessage());
        }
    }


    /**
     * 更新成本分摊的状态及进度
     */
    public void updateCostStatusAndProgressInfo(Long calTaskId, int result) {
        // Both values are the size of this slice's list. One feeds the finish count and the other
        // feeds the completion check.
        int currentSalaryfileIdSize = salaryfileIdList.size();
        int salaryfileIdListSize = salaryfileIdList.size();
        Long costAllocationId = setUpCommonInfo.getCostAllocationId();
        Long costAllocationRecordId = setUpCommonInfo.getCostAllocationRecordId();
        String lockKey = "_updateCostStatusAndProgressInfo_" + calTaskId;
        // The lock makes the read-modify-write of the cached progress object one step at a time
        // across slices of the same task. Without it, two slices could read the same finish count
        // and one increment would be lost.
        DLock lock = DLock.create(lockKey);
        try {
            // This waits up to 120 seconds. If the lock is not obtained, this slice's progress is
            // not recorded and only an error is logged.
            if (lock.tryLock(120 * 1000)) {
                // 设置进度信息
                setProgressInfo(calTaskId, currentSalaryfileIdSize, result);
                // 更新成本设置状态
                updateCostStatus(calTaskId, salaryfileIdListSize, costAllocationId, costAllocationRecordId);

            } else {
                LOGGER.error("GenerateCostSetUpRunnable updateCostStatusAndProgressInfo tryLock fail,calTaskId ={}", calTaskId);
            }

        } catch (Exception e) {
            LOGGER.error("GenerateCostSetUpRunnable updateCostStatusAndProgressInfo fail:{}", e.getMessage());
        } finally {
            lock.unlock();
            lock.close();
        }


    }

    /**
     * 更新成本设置的状态
     */
    private void updateCostStatus(Long calTaskId, int salaryfileIdListSize, Long costAllocationId, Long costAllocationRecordId) {
        // The progress object is read again after setProgressInfo has stored it, so the finish
        // count already includes this slice.
        CostAllocationProgressInfo costAllocationProgressInfo = getProgressInfoFromCache(calTaskId);
        int total = costAllocationProgressInfo.getTotal();
        int finishCache = costAllocationProgressInfo.getFinish();

        LOGGER.info(MessageFormat.format("GenerateCostSetUpRunnable updateCostStatusAndProgressInfo total:{0}, finishCache:{1}, salaryfileIdListSize:{2}",
                total, finishCache, salaryfileIdListSize));

        // The task counts as complete when the cached finish count equals total, or when this one
        // slice covers all files. For example, total 50 with a single slice of 50 salary files is
        // complete.
        if (total == finishCache || total == salaryfileIdListSize) {
            // 如果计算完毕,清理缓存并更新状态
            ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
            // The cost-structure entry and the two default-value entries are cleared only once
            // completion is reached.
            appCache.remove(setUpCommonInfo.getCostStruId().toString());

            ISWCAppCache defaultAppCache = SWCAppCache.get("generatedefaultvalue_appCache");
            defaultAppCache.remove("generatedefaultvalue_dimvalue");
            defaultAppCache.remove("generatedefaultvalue_fixvalue");
            int failCount = costAllocationProgressInfo.getFail();
           // 更新当前成本配置状态,根据失败情况定义不同的状态
            GenerateCostSetUpHelper.updateCostAllocationStatus(costAllocationId, failCount == 0 ? "1" : "4");
            GenerateCostSetUpHelper.updateCostAllocationRecordInfo(costAllocationRecordId,failCount == 0 ? "1" : "4",failCount);

        }
    }

    /**
     * 设置进度信息
     */
    private void setProgressInfo(Long calTaskId, int currentSalaryfileIdSize, int result) {
        CostAllocationProgressInfo costAllocationProgressInfo = getProgressInfoFromCache(calTaskId);
        int total = costAllocationProgressInfo.getTotal();
        int finishCache = costAllocationProgressInfo.getFinish();
        // Example: total 100, cached finish 60 and a slice of 20 give finish 80 and status 1. A
        // later slice that brings finish to 100 sets status 2.
        int totalFinish = finishCache + currentSalaryfileIdSize;
        int failCount = costAllocationProgressInfo.getFail();
        costAllocationProgressInfo.setStatus(totalFinish == total ? 2 : 1);
        costAllocationProgressInfo.setFinish(totalFinish);
        // Example: with a nonzero result and a cached fail of 3, a slice of 20 files raises fail
        // to 23.
        costAllocationProgressInfo.setFail(result == 0 ? failCount : failCount + currentSalaryfileIdSize);
        String key = String.format(Locale.ROOT, "cache_costallocation_key_%s", calTaskId);
        // The object is written back under the same key that getProgressInfoFromCache reads, so
        // the next slice sees the new counts.
        SWCAppCache.get("pcs").put(key, costAllocationProgressInfo);
    }

    /**
     * 成本配置进度信息
     */
    public static CostAllocationProgressInfo getProgressInfoFromCache(Long calTaskId) {
        String key = String.format(Locale.ROOT, "cache_costallocation_key_%s", calTaskId);
        CostAllocationProgressInfo costAllocationProgressInfo = (CostAllocationProgressInfo) SWCAppCache.get("pcs").get(key, CostAllocationProgressInfo.class);
        // A missing cache entry gives a new object rather than null, so callers never receive
        // null.
        if (costAllocationProgressInfo == null) {
            costAllocationProgressInfo = new CostAllocationProgressInfo();
        }

        return costAllocationProgressInfo;
    }


}
