/*
 * Records two kinds of person-change summaries for a payroll calculation task. The first holds the
 * add, delete and update salary-file IDs that a person refresh leaves in the refresh-progress
 * cache, saved as one hsas_caltaskexc record. The second, only for task type "0" with
 * previous-period comparison on, holds the salary files gained or lost against the tasks of the
 * preceding period, saved as one hsas_calpersondiff record. Both save paths build a header plus
 * entryentity rows through addEntryData, then in one transaction delete the task's earlier record
 * before saving the new one. The comparison finds the previous period by start date, collects its
 * tasks, loads salary-file IDs for both sides from hsas_calperson and diffs them as sets,
 * reporting progress in a separate cache entry.
 */
package kd.swc.hscs.business.addperson.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalTaskExcTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.service.HandleParamsBeforeCalService;

/**
 * 保存算薪任务人员变动信息及与上一周期的人员差异信息
 **/
public class CalTaskExcService {
    private static final Log LOGGER = LogFactory.getLog(CalTaskExcService.class);

    /**
     * 根据刷新人员缓存，保存算薪任务加人、减人及更新信息
     * 
     * @param calTaskId
     */
    public void saveCalTaskExcData(Long calTaskId) {
        LOGGER.info("saveCalTaskExcData start,calTaskId = {}", calTaskId);
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
        // Reads the progress object stored under the task's refresh key in
        // cachekey_hsas_calperson_refresh, the same region and key RefreshCalPersonService fills;
        // its three ID collections are the refresh result persisted here.
        CalPersonRefreshProgressInfo calPersonRefreshProgressInfo =
            (CalPersonRefreshProgressInfo) appCache.get(CalPersonHelper.getRefreshPersonProgresKey(calTaskId),
                CalPersonRefreshProgressInfo.class);
        // With no cache entry the method returns before the delete, so any earlier hsas_caltaskexc
        // record for the task is left unchanged.
        if (calPersonRefreshProgressInfo == null) {
            LOGGER.info("calPersonRefreshProgressInfo is empty");
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltaskexc");
        DynamicObject excData = helper.generateEmptyDynamicObject();
        // The entry collection is obtained from excData, so the rows that addEntryData appends
        // below are stored with the header when it is saved.
        DynamicObjectCollection entryList = helper.generateEmptyEntryCollection(excData, "entryentity");
        Date nowDate = new Date();
        // The record is always new, so creator and modifier are both the current user and the
        // create and modify times are the same instant.
        long userId = RequestContext.get().getCurrUserId();
        excData.set("caltask", calTaskId);
        excData.set("createtime", nowDate);
        excData.set("modifytime", nowDate);
        excData.set("creator", userId);
        excData.set("modifier", userId);

        // A null collection counts as zero and adds no rows; an empty one also gives zero, through
        // size() and addEntryData's early return. Rows of all three types go into one list in the
        // order add, delete, update; for example, addIds {101,102}, delIds null and updateIds
        // {103} give tobeadd 2, tobedel 0, tobeupdate 1 and three rows.
        if (calPersonRefreshProgressInfo.getAddIds() == null) {
            excData.set("tobeadd", 0);
        } else {
            excData.set("tobeadd", calPersonRefreshProgressInfo.getAddIds().size());
            addEntryData(calPersonRefreshProgressInfo.getAddIds(), CalTaskExcTypeEnum.ADD.getCode(), entryList);
        }
        if (calPersonRefreshProgressInfo.getDelIds() == null) {
            excData.set("tobedel", 0);
        } else {
            excData.set("tobedel", calPersonRefreshProgressInfo.getDelIds().size());
            addEntryData(calPersonRefreshProgressInfo.getDelIds(), CalTaskExcTypeEnum.DELETE.getCode(), entryList);
        }
        if (calPersonRefreshProgressInfo.getUpdateIds() == null) {
            excData.set("tobeupdate", 0);
        } else {
            excData.set("tobeupdate", calPersonRefreshProgressInfo.getUpdateIds().size());
            addEntryData(calPersonRefreshProgressInfo.getUpdateIds(), CalTaskExcTypeEnum.UPDATE.getCode(), entryList);
        }
        // Delete and save share one required transaction, so the old record is only removed
        // together with a successful save; an exception is logged and not rethrown, so the caller
        // returns normally either way.
        TXHandle txHandle = TX.required();
        try {
            // Deleting by caltask first keeps a single hsas_caltaskexc record per task across
            // repeated refreshes.
            QFilter qFilter = new QFilter("caltask", "=", calTaskId);
            helper.deleteByFilter(new QFilter[] { qFilter });
            helper.saveOne(excData);
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("saveCalTaskExcData error", ex);
        } finally {
            txHandle.close();
        }
        LOGGER.info("saveCalTaskExcData.end,calTaskId = {}", calTaskId);
    }

    /**
     * 添加明细数据
     * 
     * @param fileIdCollect
     * @param type
     * @param entryList
     */
    private void addEntryData(Collection<Long> fileIdCollect, String type, DynamicObjectCollection entryList) {
        // Empty input adds no rows and leaves the list untouched.
        if (fileIdCollect.isEmpty()) {
            return;
        }
        DynamicObject entry = null;
        for (Long fileId : fileIdCollect) {
            // One row per ID, in the collection's iteration order; rows from earlier calls on the
            // same list stay in place, and the new rows go after them.
            entry = entryList.addNew();
            entry.set("type", type);
            entry.set("salaryfileid", fileId);
            entry.set("seq", entryList.size());
        }
    }

    /**
     * 对比当前算薪任务与上一个周期算薪任务的薪资档案差异
     * 
     * @param calTaskId
     */
    public void compareCurrentPeriodDiff(Long calTaskId, String progressKey, String opType) {
        // Does nothing unless the task's type is "0" and its payroll scene enables previous-period
        // comparison; in that case neither progress nor data is written.
        LOGGER.info("compareCurrentPeriodDiff start,calTaskId = {}", calTaskId);
        // The loaded task supplies every input used below: tasktype, the scene flag,
        // periodtype.id, startdate, payrollgroup.id and payrollscene.id.
        DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
        String taskType = calTask.getString("tasktype");
        // 是否启用前一个周期数据对比
        boolean prePeriodCompare = calTask.getBoolean("payrollscenev.preperiodcompare");
        // 任务类型不是0，或者不需要使用前一个周期比对，直接返回
        if (!"0".equals(taskType) || !prePeriodCompare) {
            return;
        }
        // 设置进度条-开始
        setProgress(progressKey, 0, 0);

        // 获取前一个周期及其算薪任务ID
        DynamicObject prePeriod = getPrePeriodData(calTask.getLong("periodtype.id"), calTask.getDate("startdate"));
        List<Long> preCalTaskIdList = getPrePeriodTaskIdList(calTask, prePeriod);

        // 获取当前算薪任务的薪资档案ID
        List<Long> currentTaskIdList = new ArrayList<>(1);
        // A one-element list lets the current task go through the same query as the
        // previous-period tasks.
        currentTaskIdList.add(calTaskId);
        Set<Long> currentSalaryFileIdSet = getSalaryFileIdByCalTaskId(currentTaskIdList, null);
        // 获取上一个周期算薪任务的薪资档案ID
        Set<Long> preSalaryFileIdSet = getSalaryFileIdByCalTaskId(preCalTaskIdList, null);
        // Over one run the progress entry moves through progress 0, 30, 60 and 100 with status 0,
        // 1, 1 and 2.
        setProgress(progressKey, 30,  1);

        // 对比数据差异
        Map<String, List<Long>>  diffResult = compareSalaryFileIdDiff(currentSalaryFileIdSet, preSalaryFileIdSet);

        setProgress(progressKey, 60, 1);
        // Both counts are set sizes, so a salary file appearing in several previous-period tasks
        // counts once in preperiodcount.
        saveCalPersonDiffData(calTaskId, diffResult.get("added"), diffResult.get("removed"), preSalaryFileIdSet.size(),
                currentSalaryFileIdSet.size());

        // 设置进度条-结束
        setProgress(progressKey, 100, 2);

        LOGGER.info("compareCurrentPeriodDiff end,calTaskId = {}", calTaskId);
    }

    /**
     * 设置进度条
     * 
     * @param progressKey
     * @param progress
     * @param status
     */
    private void setProgress(String progressKey, int progress, int status) {
        // Diff progress uses its own cache region, cachekey_hsas_calperson_diff, keyed by a key
        // derived from progressKey, apart from the refresh cache.
        ISWCAppCache appCache = SWCAppCache.get("cachekey_hsas_calperson_diff");
        CalPersonRefreshProgressInfo progressInfo =(CalPersonRefreshProgressInfo) appCache.get(CalPersonHelper.getCalPersonDiffProgresKey(progressKey),
                        CalPersonRefreshProgressInfo.class);
        // When no entry exists, the new entry is stored with progress 0 and status 0 whatever was
        // passed; only calls on an existing entry apply the given values, so the opening (0, 0)
        // call creates the entry and later calls update it.
        if (progressInfo == null) {
            progressInfo = new CalPersonRefreshProgressInfo();
            progressInfo.setProgress(0);
            progressInfo.setStatus(0);
        } else {
            progressInfo.setProgress(progress);
            progressInfo.setStatus(status);
        }
        // The whole object is written back after the read, so each call replaces the previous
        // entry.
        appCache.put(CalPersonHelper.getCalPersonDiffProgresKey(progressKey), progressInfo);
    }

    /**
     * 保存算薪对比的差异数据
     * 
     * @param calTaskId
     * @param addedList
     * @param removedList
     * @param prePeriodCount
     * @param curPeriodCount
     */
    private void saveCalPersonDiffData(Long calTaskId, List<Long> addedList, List<Long> removedList,
                                      int prePeriodCount, int curPeriodCount) {
        // Follows the same pattern as saveCalTaskExcData: an unsaved header plus entry rows,
        // replacing the task's earlier hsas_calpersondiff record inside one transaction.
        LOGGER.info("saveCalPersonDiffData start,calTaskId = {}", calTaskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpersondiff");
        DynamicObject diffData = helper.generateEmptyDynamicObject();
        DynamicObjectCollection entryList =
            helper.generateEmptyEntryCollection(diffData, "entryentity");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        diffData.set("caltask", calTaskId);
        diffData.set("createtime", nowDate);
        diffData.set("modifytime", nowDate);
        diffData.set("creator", userId);
        diffData.set("modifier", userId);

        // Both lists must be non-null; compareSalaryFileIdDiff always puts both keys with a list,
        // possibly empty.
        diffData.set("currperiodadd", addedList.size());
        diffData.set("currperiodredu", removedList.size());

        // prePeriodCount is the number of distinct salary files over all matched previous-period
        // tasks, not a count of tasks.
        diffData.set("preperiodcount", prePeriodCount);
        diffData.set("curperiodcount", curPeriodCount);

        // Row types here are the literals "add" and "reduce", not CalTaskExcTypeEnum codes, and
        // added rows come before reduced ones.
        addEntryData(addedList, "add", entryList);
        addEntryData(removedList, "reduce", entryList);

        // Failures roll back both the delete and the save, and are logged and rethrown.
        TXHandle txHandle = TX.required();
        try {
            QFilter qFilter = new QFilter("caltask", "=", calTaskId);
            helper.deleteByFilter(new QFilter[] { qFilter });
            helper.saveOne(diffData);
        } catch (Exception ex) {
            txHandle.markRollback();
            LOGGER.error("saveCalPersonDiffData error", ex);
            throw ex;
        } finally {
            txHandle.close();
        }
        LOGGER.info("saveCalPersonDiffData end,calTaskId = {}", calTaskId);
    }

    private Set<Long> getSalaryFileIdByCalTaskId(List<Long> calTaskIdList, QFilter otherFilter) {
        // An empty task list returns an empty set without running a query.
        if (SWCListUtils.isEmpty(calTaskIdList)) {
            return new HashSet<>(0);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // otherFilter, when given, is ANDed with the task condition; the calls in this class pass
        // null.
        QFilter filter = new QFilter("caltask.id", "in", calTaskIdList);
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        DynamicObjectCollection dataList =
            helper.queryOriginalCollection("salaryfile.id", new QFilter[] { filter });
        // Collecting to a Set removes duplicates when one salary file has several hsas_calperson
        // rows across the listed tasks.
        return dataList.stream().map(obj -> obj.getLong("salaryfile.id")).collect(Collectors.toSet());

    }

    private List<Long> getPrePeriodTaskIdList(DynamicObject calTask, DynamicObject prePeriod) {
        // Without a previous period there are no tasks to compare against, so the result is an
        // empty list.
        if (prePeriod == null) {
            return new ArrayList<>(0);
        }
        // Matches tasks of the same payroll group, scene and period type in the previous period,
        // with task type "0" or "1", excluding retro and hidden tasks; the current task itself
        // must be type "0", but the previous side accepts both types.
        QFilter filter = new QFilter("payrollgroup.id", "=", calTask.getLong("payrollgroup.id"));
        filter.and(new QFilter("payrollscene.id", "=", calTask.getLong("payrollscene.id")));
        filter.and(new QFilter("periodtype.id", "=", calTask.getLong("periodtype.id")));
        filter.and(new QFilter("period.id", "=", prePeriod.getLong("id")));
        // 任务类型为0或1
        filter.and(new QFilter("tasktype", "in", new String[] {"0","1"}));
        filter.and(new QFilter("isretrotask", "=", false));
        filter.and(new QFilter("hide", "=", false));

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectCollection calTaskList =
            helper.queryOriginalCollection("id", new QFilter[] { filter });
        return calTaskList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    private DynamicObject getPrePeriodData(long periodTypeId, Date startDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter filter = new QFilter("periodtypeid", "=", periodTypeId);
        // The strict "<" excludes periods starting on the task's own start date, and the
        // descending sort makes the single result the nearest earlier period; the caller treats a
        // null result as no previous period.
        filter.and(new QFilter("startdate", "<", startDate));

        return helper.queryOriginalOne("id", new QFilter[] { filter }, "startdate desc");
    }

    private Map<String, List<Long>> compareSalaryFileIdDiff(Set<Long> currentSalaryFileIdSet,
                                                            Set<Long> preSalaryFileIdSet) {
        Map<String, List<Long>>  result = new HashMap<>(2);

        // The early returns for an empty side give the same result as the general path, only
        // without streaming.
        if (currentSalaryFileIdSet.isEmpty() && preSalaryFileIdSet.isEmpty()) {
            result.put("added", new ArrayList<>(0));
            result.put("removed", new ArrayList<>(0));
            return result;
        }

        if (currentSalaryFileIdSet.isEmpty()) {
            result.put("added", new ArrayList<>(0));
            result.put("removed", new ArrayList<>(preSalaryFileIdSet));
            return result;
        }

        if (preSalaryFileIdSet.isEmpty()) {
            result.put("added", new ArrayList<>(currentSalaryFileIdSet));
            result.put("removed", new ArrayList<>(0));
            return result;
        }

        // 计算新增的人员
        List<Long> addedList = currentSalaryFileIdSet
                .stream()
                .filter(id -> !preSalaryFileIdSet.contains(id))
                .distinct()
                .collect(Collectors.toList());

        // 计算删除的人员
        List<Long> removedList = preSalaryFileIdSet
                .stream()
                .filter(id -> !currentSalaryFileIdSet.contains(id))
                .distinct()
                .collect(Collectors.toList());
        result.put("added", addedList);
        result.put("removed", removedList);
        return result;
    }
}
