/*
 * Manages the calculation-person records ("hsas_calperson") of a payroll calculation task. It
 * tracks the progress of asynchronous adds in the "hsas" app cache, reads on-hold bills and
 * persons that already exist, and removes persons together with their mark entries, proration
 * links, cover data and retro records. addAndDelPerson chains the instance methods inside one new
 * transaction: it deletes the persons for the given files and their dependent data, then re-adds
 * persons through CalAddPersonService and refreshes the task's person count and status.
 * setProgressToCache and addAddPerosnLog share one cached progress object per task, so the log
 * reports whatever progress has been written before it runs. The two assembleExist methods also
 * shrink the caller's own collections.
 */
package kd.swc.hscs.business.addperson.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.Pair;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCOperationResult;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;

/**
 * 计算引擎添加计发人员帮助类
 */
public class AddCalPersonHelper {

    /**
     * Shared logger; addAndDelPerson writes its failure here before rolling back.
     */
    public static final Log logger = LogFactory.getLog(AddCalPersonHelper.class);

    /**
     * 异步添加计发人员后将进度存入cache中
     * 
     * @param taskId
     *            计算任务id
     * @param size
     * @param result
     */
    public static void setProgressToCache(long taskId, int size, Map<String, SWCOperationResult> result) {
        // If no progress entry is cached under the task's key, the method changes nothing and
        // writes nothing back.
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(taskId),
            CalPersonAddProgressInfo.class);
        if (progress != null) {
            // The result map must hold an "addperson" entry; without it the next line throws
            // NullPointerException.
            SWCOperationResult addpersonResult = result.get("addperson");
            // The counters add up across batches. Example: cached total 100 and finish 40, then a
            // batch of 30 gives finish 70 and remain 30.
            int finishCount = progress.getFinish() + addpersonResult.getTotal();
            int successCount = progress.getSuccess() + addpersonResult.getSuccess();
            int failCount = progress.getFailMap().size() + addpersonResult.getFailMap().size();
            int remain = progress.getTotal() - finishCount;
            progress.getFailMap().putAll(addpersonResult.getFailMap());
            progress.setFinish(finishCount);
            progress.setSuccess(successCount);
            progress.setFail(failCount);
            progress.setRemain(remain);
            // Status 1 marks an add still in progress; it moves to 2 only when remain reaches
            // exactly zero below.
            progress.setStatus(1);
            if (remain == 0) {
                // 更新业务任务计发人数
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
                progress.setStatus(2);
                // 清除添加人员数量缓存
                SWCAppCache.get("hsas").remove(String.format(Locale.ROOT, "cache_addperson_count_key_%s", taskId));
            }
            // Writes the object back under the same key, so later batches and addAddPerosnLog read
            // the new totals.
            SWCAppCache.get("hsas").put(CalPersonHelper.getAddPersonProgresKey(taskId), progress);
        }
    }

    /**
     * 获取暂缓记录
     * 
     * @param calTaskId
     * @return
     */
    public static Map<Long, String> getOnHoldBillMap(Long calTaskId) {
        SWCDataServiceHelper onholdbillHelper = new SWCDataServiceHelper("hsas_onholdbill");
        // Skips bills still in save status and bills with no status, so only bills past saving
        // count as on-hold.
        QFilter qFilter = new QFilter("caltask", "=", calTaskId)
            .and(new QFilter("status", "!=", String.valueOf(OnHoldStatusEnum.STATUS_SAVE.getCode())))
            .and(QFilter.isNotNull("status"));
        DynamicObjectCollection onholdBills = onholdbillHelper.queryOriginalCollection("status,salaryfile.id",
            qFilter.toArray());
        // Maps salary file id to bill status; when one file has several bills, the first one in
        // query order wins.
        return onholdBills.stream().collect(
            Collectors.toMap(o -> o.getLong("salaryfile.id"), o -> o.getString("status"), (v1, v2) -> v1));

    }

    /**
     * 添加重派计发日志
     * 
     * @param calTaskId
     * @param isExc
     *            是否保存为异常添加
     */
    public static void addAddPerosnLog(Long calTaskId, Boolean isExc) {
        // The progress entry must exist in the cache; if it is missing, the getSuccess call below
        // throws.
        CalPersonAddProgressInfo progress = SWCAppCache.get("hsas").get(CalPersonHelper.getAddPersonProgresKey(calTaskId),
            CalPersonAddProgressInfo.class);
        String opKey = CalPersonOperationEnum.OP_ADDCALPERSON.getOperationKey();
        // isExc is unboxed here, so a null value throws NullPointerException.
        if (isExc) {
            opKey = CalPersonOperationEnum.OP_ADDEXCCALPERSON.getOperationKey();
        }
        // The localized template takes the success count as {0} and the fail count as {1}, filled
        // from the cached progress.
        MultiLangEnumBridge bridge = new MultiLangEnumBridge("添加成功{0}人，添加失败{1}人。", "AddCalPersonHelper_1", "swc-hscs-business");
        SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opKey, "", bridge,
            new String[] {String.valueOf(progress.getSuccess()), String.valueOf(progress.getFail())});
    }

    /**
     * 组织某一业务任务已存在的files信息
     * 
     * @param taskFileMap
     *            key:业务任务id list<value>:业务档案bo id列表
     * @return 已存计发人员文件map 格式为 key:任务id value：list<person,file> 第二维度为人员,file 二元组
     */
    public static Map<Long, List<Pair<Long, Long>>> assembleExistFileId(Map<Long, List<Long>> taskFileMap) {
        Map<Long, List<Pair<Long, Long>>> existFileMap = new HashMap<>(16);
        // All file ids are pooled into one query across all tasks, so a person is recorded under
        // its own task even when its file was listed for a different task in the map.
        Set<Long> fileIdSet = new HashSet<>(16);
        for (List<Long> fileIds : taskFileMap.values()) {
            fileIdSet.addAll(fileIds);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "in", taskFileMap.keySet());
        filter.and("salaryfile.id", "in", fileIdSet);
        DynamicObjectCollection personObjs =
            helper.queryOriginalCollection("id,salaryfile.id,caltask.id", new QFilter[] {filter});
        // With no existing persons, the caller's map is left untouched and an empty result is
        // returned.
        if (SWCListUtils.isEmpty(personObjs)) {
            return existFileMap;
        }
        for (DynamicObject personObj : personObjs) {
            Long taskId = personObj.getLong("caltask.id");
            Long fileId = personObj.getLong("salaryfile.id");
            Long personId = personObj.getLong("id");
            // Each task gets a list of (calculation person id, file id) pairs, created on first
            // use.
            List<Pair<Long, Long>> personIdList = existFileMap.computeIfAbsent(taskId, single -> new ArrayList<>(10));
            personIdList.add(new Pair<>(personId, fileId));
            // Removes each found file from the caller's list for that task and drops the task once
            // its list is empty, so the map ends up holding only files that still need a person.
            // Changing taskFileMap here is safe because the loop walks personObjs, not the map.
            List<Long> fileIdList = taskFileMap.get(taskId);
            if (SWCListUtils.isEmpty(fileIdList)) {
                taskFileMap.remove(taskId);
                continue;
            }
            // fileId is a Long, so List.remove(Object) is chosen and it removes the matching
            // value, not an index.
            fileIdList.remove(fileId);
            if (SWCListUtils.isEmpty(fileIdList)) {
                taskFileMap.remove(taskId);
            }
        }
        return existFileMap;
    }

    /**
     * 移除已存在的fileId
     * 
     * @param calTaskId（单一业务计算任务id）
     * @param fileIdList
     * @return Map<calPersonId,fileId> 已存在的人员和档案id信息 ，删除fileIdList的已存在fileId
     */
    public static Map<Long, Long> assembleExistFileIdList(Long calTaskId, List<Long> fileIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("salaryfile.id", "in", fileIdList);
        DynamicObjectCollection personObjs =
            helper.queryOriginalCollection("id,salaryfile.id", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(personObjs)) {
            return new HashMap<>(0);
        }
        List<Long> existFileIdList = personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());
        // Changes the caller's list in place; removeAll drops every occurrence of each file id
        // that already has a person.
        fileIdList.removeAll(existFileIdList);
        // Person ids are the map keys; toMap has no merge function, so a repeated id would throw
        // IllegalStateException.
        return personObjs.stream().collect(
                Collectors.toMap(v1 -> v1.getLong("id"), v2 -> v2.getLong("salaryfile.id")));
    }

    /**
     * 获取未计算状态的计发人员
     * 
     * @param personIdList
     * @return 未计算状态的人员id信息
     */
    public static List<Long> getUncalPerson(Collection<Long> personIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        // Keeps only persons whose calculation status is the UNCAL code, so persons already
        // calculated are filtered out.
        filter.and("calstatus", "=", CalStateEnum.UNCAL.getCode());
        DynamicObjectCollection personObjs =
            helper.queryOriginalCollection("id", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据计发人员id删除计发人员
     * 
     * @param personId
     */
    public void delCalPerson(List<Long> personId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        helper.delete(personId.toArray());
    }

    /**
     * 删除计发人员，同时删除薪酬底稿中对应的基础记录
     * 
     * @param calTaskId
     *            业务任务ID
     * @param delCalPersonIdSet
     *            被删除的计发人员Ids
     */
    public void delCalPersonAndDelCalPersonMark(Long calTaskId, Collection<Long> delCalPersonIdSet) {
        // 1.查找关联薪酬底稿的计发人员基础记录
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarydtmark");
        String field = "id,calpersonentry.calpersonid";
        // Selects mark headers of the task that contain at least one entry for a deleted person.
        QFilter filter = new QFilter("caltaskid", "=", calTaskId);
        filter.and("calpersonentry.calpersonid", "in", delCalPersonIdSet);
        DynamicObject[] markColl = helper.query(field, new QFilter[] {filter}, null);
        if (markColl == null || markColl.length == 0) {
            return;
        }
        // 2.找到符合条件的基础记录ID
        List<Long> delCalPersonEntryIdList = new ArrayList<>(10);
        for (DynamicObject markObj : markColl) {
            DynamicObjectCollection calPersonEntry = markObj.getDynamicObjectCollection("calpersonentry");
            for (DynamicObject calPersonObj : calPersonEntry) {
                long calPersonId = calPersonObj.getLong("calpersonid");
                // A header can also carry entries of persons that are kept, so each entry is
                // checked against the set again and only matching entry ids are collected.
                if (delCalPersonIdSet.contains(calPersonId)) {
                    delCalPersonEntryIdList.add(calPersonObj.getLong("id"));
                }
            }
        }
        if (delCalPersonEntryIdList == null || delCalPersonEntryIdList.size() == 0) {
            return;
        }
        // 3.根据符合条件的基础记录ID，批量删除
        String deleteSqlModel = "DELETE FROM T_HSAS_CALPERSONMARK WHERE FENTRYID IN ({0})";
        int size = delCalPersonEntryIdList.size();
        // Splits the ids into chunks of at most 500, rounding up. Example: 1201 ids give partCount
        // 2, raised to 3, with slices 0–500, 500–1000 and 1000–1201.
        int partCount = size / 500;
        if ((partCount * 500) < size) {
            partCount++;
        }
        for (int index = 1; index <= partCount; index++) {
            int start = (index - 1) * 500;
            int end = index * 500;
            end = end > size ? size : end;

            List<Long> partTaskIdList = delCalPersonEntryIdList.subList(start, end);
            StringBuilder sb = new StringBuilder();

            Iterator<Long> iterator = partTaskIdList.iterator();

            while (iterator.hasNext()) {
                // Each id is turned into a String before formatting, so MessageFormat inserts it
                // as plain text without locale digit grouping.
                sb.append(String.valueOf(iterator.next()));
                if (iterator.hasNext()) {
                    sb.append(',');
                }
            }
            String deleteSql = MessageFormat.format(deleteSqlModel, sb.toString());
            // Each chunk runs as its own statement on the SWC route; inside addAndDelPerson they
            // share that method's transaction.
            SWCDbUtil.execute(SWCConstants.SWC_ROUETE, deleteSql, new Object[0]);
        }

    }

    /**
     * 删除计发人员关联的折算数据，并更新折算事件的引用状态
     * 
     * @param calPersonIdList
     */
    public void deleteProration(List<Long> calPersonIdList) {
        if (CollectionUtils.isEmpty(calPersonIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calprorationrel");
        QFilter[] filters = new QFilter[] {new QFilter("calpersonid", "in", calPersonIdList)};
        // Reads the links between the persons and their proration events; when there are none,
        // nothing below runs, including the record delete at the end.
        DynamicObject[] calProrationRels = helper.queryOriginalArray("id,prorationevent.id", filters);
        if (calProrationRels == null || calProrationRels.length == 0) {
            return;
        }
        Object[] pks = new Object[calProrationRels.length];
        // eventIds may repeat an event that is linked to several of the deleted persons.
        List<Long> eventIds = new LinkedList<>();
        for (int index = 0; index < calProrationRels.length; index++) {
            pks[index] = calProrationRels[index].get("id");
            eventIds.add(calProrationRels[index].getLong("prorationevent.id"));
        }
        // The links are deleted first, so the following query sees only links that belong to other
        // persons.
        helper.delete(pks);
        DynamicObjectCollection existRels = helper.queryOriginalCollection("prorationevent.id", new QFilter[] {
            new QFilter("prorationevent.id", "in", eventIds)});
        Set<Long> existEventIdSet = existRels.stream().map(existRel -> existRel.getLong("prorationevent.id"))
            .collect(Collectors.toSet());
        if (!CollectionUtils.isEmpty(existEventIdSet)) {
            // Events still referenced by any remaining link are removed from the list; only events
            // left with no link are updated.
            eventIds.removeAll(existEventIdSet);
        }
        if (!CollectionUtils.isEmpty(eventIds)) {
            // The same helper is retargeted in turn, so each setEntityName must come before the
            // call that uses it.
            helper.setEntityName("hsas_prorationevent");
            DynamicObject[] prorationEvents = helper.query(eventIds.toArray());
            for (DynamicObject prorationEvent : prorationEvents) {
                // Sets the event's reference status to "1" once no link remains.
                prorationEvent.set("referencestatus", "1");
            }
            helper.update(prorationEvents);
        }
        helper.setEntityName("hsas_slprorationrecord");
        // Reuses the calpersonid filter to delete the proration records of the same persons.
        helper.deleteByFilter(filters);
    }

    /**
     * 删除人员取值覆盖结果
     * 
     * @param personIdList
     */
    public void cleanPersonCoverData(List<Long> personIdList) {
        if (SWCListUtils.isEmpty(personIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // The same person filter is applied to both cover-data entities.
        QFilter filter = new QFilter("calperson", "in", personIdList);
        helper.deleteByFilter(new QFilter[] {filter});
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 更新业务任务计发人员数量
     * 
     * @param calTaskId
     */
    public void updatePersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        SWCDataServiceHelper calpersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter taskFilter = new QFilter("caltask.id", "=", calTaskId);
        // Recounts from the stored rows instead of adjusting a number, so the count reflects both
        // deletions and additions.
        int count = calpersonHelper.count(new QFilter[] {taskFilter});
        DynamicObject task = taskHelper.queryOne("id,calpersoncount", calTaskId);
        task.set("calpersoncount", count);
        taskHelper.updateOne(task);
    }

    /**
     * 删除指定档案的计发人员，并重新添加计发人员
     * 
     * @param calTaskId
     * @param addFileVids
     *            待添加的档案版本id
     * @param delFileBoids
     *            待删除的档案bo id
     */
    public void addAndDelPerson(Long calTaskId, List<Long> addFileVids, List<Long> delFileBoids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // Persons are matched by the bo ids of the files to delete; they are read before the
        // transaction starts.
        QFilter filter = new QFilter("salaryfile", "in", delFileBoids);
        filter.and("caltask", "=", calTaskId);
        DynamicObjectCollection calpersons =
            helper.queryOriginalCollection("id,salaryfile.id,calstatus,addfiletype", filter.toArray());
        List<Long> delCalpersonIds = calpersons.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // 异常添加的人员档案
        List<Long> exceptionFileBoIds = calpersons.stream().filter(o -> SWCStringUtils.equals(o.getString("addfiletype"), "1"))
            .map(o -> o.getLong("salaryfile.id")).collect(Collectors.toList());
        // Everything up to the close runs in a new transaction, so a failure while adding rolls
        // back the deletions as well.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The person rows are deleted first, then the data that depends on them: mark entries,
            // prorations, cover data and retro persons.
            delCalPerson(delCalpersonIds);
            delCalPersonAndDelCalPersonMark(calTaskId, delCalpersonIds);
            deleteProration(delCalpersonIds);
            cleanPersonCoverData(delCalpersonIds);
            RetroCalHelper.deleteRetroCalPerson(calTaskId, delCalpersonIds);
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");

            // Loads the task fields that the payslip check and CalAddPersonService read.
            DynamicObject task =
                taskHelper.queryOne("id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,period.name,"
                    + "period.startdate,period.enddate,paydate,exratedate,calfrequency.id,calcount,payrollgroup.id,payrollgroupv.id,"
                    + "payrollgroupv.islssuepayslip,ishandleproration,payrollscene.id,payrollscenev.id,tasktype,payrollgroupv.currency.id,"
                    + "payrollgroupv.exratetable.id,taxstartdate,taxenddate", calTaskId);

            boolean isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(task);
            Map<Long, String> onHoldBillMap = getOnHoldBillMap(calTaskId);
            // 添加计发人员
            CalAddPersonService service = new CalAddPersonService(task, addFileVids, onHoldBillMap, isPublishSalSlip);
            service.setExceptionFilevs(new HashSet<>(exceptionFileBoIds));
            service.batchAddCalPerson();
            // The count is refreshed after adding so it includes the new persons; the task status
            // is updated last.
            updatePersonCount(calTaskId);
            // 更新业务任务状态
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        } catch (Exception ex) {
            logger.error("addAndDelPerson error", ex);
            // Marks the transaction for rollback and rethrows, so the caller still sees the
            // original exception.
            txHandle.markRollback();
            throw ex;
        } finally {
            // Closes the handle on both paths; after markRollback, closing ends the transaction
            // without keeping its changes.
            txHandle.close();
        }
    }
}
