/*
 * Drives the undo of a write-in for one verify record from parameters left in the app cache:
 * calculation task ids, then a list of batch indexes per task, then the temporary row ids per
 * batch. For each batch it loads the matching rows, splits them into slices of BATCH_SIZE, and
 * runs each slice as an ImportTaskUnWriteInAsyncTask on the history-data thread pool. It waits on
 * a latch for all slices of a batch before reading the next, so batches run one after another
 * while slices within a batch run in parallel.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p/>
 *
 * @description 导入任务反写明细Service
 */
public class ImportTaskUnWriteInService {
    private static final Log logger = LogFactory.getLog(ImportTaskUnWriteInService.class);

    private static final int BATCH_SIZE = 500;

    private static String UNWRITE_PARAM_CALTASK = "unwrite_param_caltask_{0}";

    private static String UNWRITE_PARAM_TEMPORARY_BATCH = "unwrite_param_temporary_batch_{0}_{1}";

    private static String UNWRITE_PARAM_TEMPORARYID = "unwrite_param_temporaryid_{0}_{1}";


    public void unWriteIn(Long importTaskId, Long verifyRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        ISWCAppCache appCache = SWCAppCache.get(MessageFormat.format("dataUnWriteIn_progress_{0}", String.valueOf(verifyRecordId)));
        // 从缓存中读取正在反写的核算任务ID列表
        String calTaskIdSetStr = appCache.get(MessageFormat.format(UNWRITE_PARAM_CALTASK, String.valueOf(verifyRecordId)), String.class);
        Set<Long> calTaskIdSet;
        try {
            // If the task id set can't be parsed, nothing is undone for this record; unparsable
            // batch or id lists below only skip that task or batch.
            calTaskIdSet = JSONUtils.cast(calTaskIdSetStr, Set.class);
        } catch (Exception exception) {
            logger.error("反写时核算任务ID缓存反序列化失败");
            calTaskIdSet = new HashSet<>(0);
        }
        for (Long calTaskId : calTaskIdSet) {
            String batchIndexListStr = appCache.get(MessageFormat.format(UNWRITE_PARAM_TEMPORARY_BATCH, String.valueOf(verifyRecordId),
                    String.valueOf(calTaskId)), String.class);
            List<Integer> batchIndexList;
            try {
                batchIndexList = JSONUtils.cast(batchIndexListStr, List.class);
            } catch (Exception exception) {
                logger.error("反写时批次号缓存反序列化失败");
                continue;
            }
            for (int batchIndex : batchIndexList) {
                // 读取当前批次的所有需要反写的数据
                // 反序列化-查询中间表数据需要的参数
                String temporaryIdListStr = appCache.get(MessageFormat.format(UNWRITE_PARAM_TEMPORARYID, String.valueOf(verifyRecordId),
                        String.valueOf(batchIndex)), String.class);
                List<Long> temporaryIdList;
                try {
                    temporaryIdList = JSONUtils.cast(temporaryIdListStr, List.class);
                } catch (Exception exception) {
                    logger.error("反写时中间表数据ID缓存反序列化失败");
                    continue;
                }
                if (CollectionUtils.isEmpty(temporaryIdList)){
                    continue;
                }
                QFilter filter = new QFilter("importtask.id", QCP.equals, importTaskId);
                // 只获取数据状态为5的数据。
                filter.and(new QFilter("datastatus", QCP.equals, "5"));
                filter.and(new QFilter("id", QCP.in, temporaryIdList));
                DynamicObject[] temporaryDatas = helper.query("id,caltask.id,calpersonid,datastatus,empname,filenumber,caltaskname", new QFilter[]{filter});
                List<DynamicObject> temporaryDataList = Arrays.asList(temporaryDatas);
                int size =temporaryDatas.length;
                // One is always added: 1200 rows give 3 slices of 500, 500 and 200. 1000 rows also
                // give 3, with an empty last slice that still runs and counts down.
                int batchCount =(size / BATCH_SIZE) + 1;
                CountDownLatch countDownLatch = new CountDownLatch(batchCount);

                for (int index = 0; index < batchCount; index++) {
                    int startIndex = index * BATCH_SIZE;
                    int endIndex = startIndex + BATCH_SIZE;
                    if (endIndex > size) {
                        endIndex = size;
                    }
                    // subList returns views over the same array; the ranges don't overlap, so each
                    // task works on its own rows.
                    List<DynamicObject> partTemporaryDataList = temporaryDataList.subList(startIndex, endIndex);
                    // 从线程池中获取一个线程，进行删除工资核算人员、保存中间表状态等操作
                    SWCThreadPoolFactory.getHisdataIntegrateThreadpool().execute(new ImportTaskUnWriteInAsyncTask(importTaskId, partTemporaryDataList, calTaskId, verifyRecordId, countDownLatch));
                }
                try {
                    // An interrupted wait is logged, keeps the interrupt and ends the undo, so no
                    // later batch starts while this batch's slices still run.
                    countDownLatch.await();
                } catch (InterruptedException exception) {
                    logger.error("反写等待子线程计数失败", exception);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
