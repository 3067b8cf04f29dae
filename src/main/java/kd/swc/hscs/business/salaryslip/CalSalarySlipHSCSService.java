/*
 * Releases or recalls the salary slips of one cached batch. Each public method reads a batch map
 * from an app cache scoped to the record and splits its person ids into chunks sized by
 * CalSalarySlipUtils.getThreadCalCount(). Each chunk becomes a thread task, which is either run
 * inline on the calling thread (sync, writing into responseMap) or submitted to the salary-slip
 * thread pool. If that setup throws, a record DTO with a fallback state for every person is cached
 * under a new result key. That record is then saved at once in sync mode, or announced by a save
 * message otherwise.
 */
package kd.swc.hscs.business.salaryslip;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.encrypt.MultiEncryptNewService;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;
import kd.swc.hscs.business.thread.CalSalaryRecoverThreadTask;
import kd.swc.hscs.business.thread.CalSalaryReleaseThreadTask;

public class CalSalarySlipHSCSService {
    
    private static final Log log = LogFactory.getLog(CalSalarySlipHSCSService.class);
    
    /**
     * 工资条批量发放,可同步执行
     *
     * @param recordId       工资条缓存id
     * @param calBatchId     批量发放批次id
     * @param dataPrecisionMap     数据精度组
     * @param calTaskInfoMap     任务数据组
     * @param isUseOldView    是否使用旧视图
     * @param isSyn 是否同步
     * @param responseMap
     */
    public void calReleaseCanSyn(String recordId, String calBatchId, Map<Long, Integer> dataPrecisionMap,
                                 Map<Long, CalTaskInfo> calTaskInfoMap, Boolean isUseOldView, Boolean isSyn, Map<Long, Map<String, Object>> responseMap) {
        log.info("begin release,calBatchId = {}", calBatchId);
        // The cache region is keyed by recordId, so recordId "42" opens region
        // "SWC_CAL_SALARY_42"; the batch entry read here and any failure result written below both
        // live in that region.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        Map<String, Object> calBatchMap = appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
        // A missing batch entry ends the call quietly: no task runs and no result record is
        // written.
        if (null == calBatchMap) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Long> calPersonIdList = (List<Long>) calBatchMap.get("calPersonIdList");
        Long calTaskId = (Long) calBatchMap.get("calTaskId");
        // 任务dto
        CalTaskInfo taskInfo = calTaskInfoMap.get(calTaskId);
        // Declared outside the try so the catch block can put it in the result record; it stays
        // null if the exception comes before it is read.
        String operationType = null;
        try {
            operationType = (String) calBatchMap.get("operationtype");
            CalSalarySlipViewDTO dto = appCache.get("calSalarySlipView", CalSalarySlipViewDTO.class);
            // The view DTO and a single encryption service are built once and shared by every
            // chunk's task.
            MultiEncryptNewService service = new MultiEncryptNewService(dto.getEncryptType(), dto.getEncryptLevel());
            // Example: 250 person ids with a chunk size of 100 give three chunks of 100, 100 and
            // 50, so three tasks.
            List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, CalSalarySlipUtils.getThreadCalCount());
            for (List<Long> list : splitList) {
                // Sync tasks run one after another on this thread and receive responseMap; async
                // tasks are built without it.
                if (isSyn) {
                    CalSalaryReleaseThreadTask task = new CalSalaryReleaseThreadTask(RequestContext.get(), list, dto, service, calBatchId, recordId, operationType, taskInfo, dataPrecisionMap, isUseOldView, responseMap);
                    task.call();
                } else {
                    CalSalaryReleaseThreadTask task = new CalSalaryReleaseThreadTask(RequestContext.get(), list, dto, service, calBatchId, recordId, operationType, taskInfo, dataPrecisionMap, isUseOldView);
                    SWCThreadPoolFactory.getSalarySlipOpThreadpool().submit(task);
                }
            }
            //异常情况下
        } catch (Exception e) {
            // Every person id of the batch gets the release-failed code, whichever chunk the loop
            // had reached.
            List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASEFAILED.getCode(), calPersonIdList);
            CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType, list, null);
            // Marks the record with the mode of this call.
            recordDTO.setSyn(isSyn);
            // A random UUID gives each failure result its own key, so several results in one cache
            // region do not overwrite each other.
            String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
            appCache.put(resultKey, recordDTO);
            // The sync path saves the record directly and lets the saver fill responseMap; the
            // async path passes only the region id and the result key on in a message.
            if (isSyn) {
                SaveCalSalarySlipRecord salarySlipRecord = new SaveCalSalarySlipRecord();
                salarySlipRecord.setResponseMap(responseMap);
                salarySlipRecord.saveCalResultData(recordId, resultKey);
            } else {
                CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
            }
        }
    }

    /**
     * 工资条批量发放
     */
    public void calRelease(String recordId, String calBatchId, Map<Long, Integer> dataPrecisionMap, Map<Long, CalTaskInfo> calTaskInfoMap, Boolean isUseOldView) {
        // Always asynchronous; the fresh map is never read after the call returns.
        calReleaseCanSyn(recordId, calBatchId, dataPrecisionMap, calTaskInfoMap, isUseOldView, false, new HashMap<>(16));
    }


    /**
     * 工资条批量撤回
     *
     * @param recordId       工资条缓存id
     * @param calBatchId     批量撤回批次id
     * @param isSyn     是否同步
     * @param responseMap
     */
    public void calRecoverSyn(String recordId, String calBatchId, Boolean isSyn, Map<Long, Map<String, Object>> responseMap) {
        log.info("begin recover,calBatchId = {}", calBatchId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        Map<String, Object> calBatchMap = appCache.get(String.format(Locale.ROOT, "calbatch_%s", calBatchId), Map.class);
        if (null == calBatchMap) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<Long> calPersonIdList = (List<Long>) calBatchMap.get("calPersonIdList");
        Long calTaskId = (Long) calBatchMap.get("calTaskId");
        String operationType = null;
        try {
            operationType = (String) calBatchMap.get("operationtype");
            List<List<Long>> splitList = SWCListUtils.split(calPersonIdList, CalSalarySlipUtils.getThreadCalCount());
            for (List<Long> list : splitList) {
                if (isSyn) {
                    CalSalaryRecoverThreadTask task = new CalSalaryRecoverThreadTask(recordId, RequestContext.get(), calBatchId, calTaskId, list, operationType, responseMap);
                    task.call();
                } else {
                    CalSalaryRecoverThreadTask task = new CalSalaryRecoverThreadTask(recordId, RequestContext.get(), calBatchId, calTaskId, list, operationType);
                    SWCThreadPoolFactory.getSalarySlipOpThreadpool().submit(task);
                }
            }
        } catch (Exception e) {
            // 异常情况下，需要排除撤回状态
            List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(), calPersonIdList);
            CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType, list, null);
            String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
            appCache.put(resultKey, recordDTO);
            if (isSyn) {
                SaveCalSalarySlipRecord salarySlipRecord = new SaveCalSalarySlipRecord();
                salarySlipRecord.setResponseMap(responseMap);
                salarySlipRecord.saveCalResultData(recordId, resultKey);
            } else {
                CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
            }
        }
    }

    /**
     * 工资条批量撤回
     */
    public void calRecover(String recordId, String calBatchId) {
        // Always asynchronous, like calRelease, with a throwaway response map.
        calRecoverSyn(recordId, calBatchId, false, new HashMap<>(16));
    }

}
