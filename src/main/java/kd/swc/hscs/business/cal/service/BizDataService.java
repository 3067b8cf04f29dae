/*
 * Rolls back the usage bookkeeping that a calculation task left on business data, so that the
 * calculation can be run again. For a task and a list of calculated persons it finds the relation
 * rows, lowers usagecount or nocounttimes on the referenced data, then deletes those relation
 * rows. Recurring, non-recurring and attendance data each follow their own path. The non-recurring
 * path also recomputes the totals on the linked time-series records by summing their non-recurring
 * rows. Rows whose datasources is "3" are collected, and their new counts are sent once per batch
 * through BizDataServiceHelper.updateHPDIBizDataCount.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hscs.business.bizdata.BizDataServiceHelper;

/**
 * 回算时同步回退进入核算的业务数据引用次数
 */
public class BizDataService {
    private static final Log LOGGER = LogFactory.getLog(BizDataService.class);
    
    /**
     * 删除核算人员周期性和非周期性（除了外部数据）业务数据关系
     * @param calTaskId
     * @param calPersonIdList
     * @param payRollDate
     * @param calTask
     */
    public void deleteBizDataRel(Long calTaskId, List<Long> calPersonIdList, Date payRollDate, DynamicObject calTask) {
        // Passing null as the item set means no item filter is added, so relations for every item
        // of these persons are rolled back.
        deleteBizDataRel(calTaskId, calPersonIdList, payRollDate, calTask, null);
    }
    
    /**
     * 删除核算人员周期性和非周期性（除了外部数据）业务数据关系
     * @param calTaskId
     * @param calPersonIdList
     * @param payRollDate
     * @param calTask
     * @param bizItemIdSet
     *            核算项目id
     */
    public void deleteBizDataRel(Long calTaskId, List<Long> calPersonIdList, Date payRollDate, DynamicObject calTask,
        Set<Long> bizItemIdSet) {
        // Both paths receive the same task, persons and item filter. Only the non-recurring path
        // is also narrowed by payRollDate, so recurring relations are removed whatever the payroll
        // date is.
        deleteRecurBizDataRel(calTaskId, calPersonIdList, calTask, bizItemIdSet);
        deleteNonRecurBizDataRel(calTaskId, calPersonIdList, payRollDate, calTask, bizItemIdSet);
    }
    
    /**
     * 删除考勤人员业务数据关系,不区分考勤项目，删除全部考勤数据
     * @param calTaskId
     * @param calPersonIdList
     */
    public void deleteAttBizDataRel(Long calTaskId, List<Long> calPersonIdList) {
        // Null means no attendance item filter, so every attendance relation of these persons in
        // the task is rolled back.
        deleteAttBizDataRel(calTaskId, calPersonIdList, null);
    }
    
    /**
     * 删除考勤人员业务数据关系
     * @param calTaskId
     * @param calPersonIdList
     * @param attBizItemIdSet
     *            考勤项目id
     */
    public void deleteAttBizDataRel(Long calTaskId, List<Long> calPersonIdList, Set<Long> attBizItemIdSet) {
        LOGGER.info("deleteAttBizDataRel begin！");
        // A null or empty person list returns before any query, so nothing is decremented or
        // deleted.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        
        // 查询考勤汇总
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
        // There are four independent passes, each pairing a relation entity with a data entity and
        // a counter: summary usage, summary not-counted, detail usage, and detail not-counted.
        // Each pass queries, decrements and deletes on its own.
        excuteDelAttBizDataRel(calTaskId, calPersonIdList, helper, "hsas_attbizdatasummary", "usagecount",
            attBizItemIdSet);
        
        SWCDataServiceHelper noCntHelper = new SWCDataServiceHelper("hsas_calattnocntrel");
        excuteDelAttBizDataRel(calTaskId, calPersonIdList, noCntHelper, "hsas_attbizdatasummary", "nocounttimes",
            attBizItemIdSet);
        // 查询考勤明细
        SWCDataServiceHelper detRelHelper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
        excuteDelAttBizDataRel(calTaskId, calPersonIdList, detRelHelper, "hsas_attbizdatadetail", "usagecount",
            attBizItemIdSet);
        
        SWCDataServiceHelper noCntDetRelHelper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
        excuteDelAttBizDataRel(calTaskId, calPersonIdList, noCntDetRelHelper, "hsas_attbizdatadetail", "nocounttimes",
            attBizItemIdSet);
        LOGGER.info("deleteAttBizDataRel end");
    }
    
    /**
     * 回退考勤业务数据的次数字段并删除对应的关系数据
     * @param calTaskId
     * @param calPersonIdList
     * @param helper
     * @param entityName
     * @param updateField
     * @param attBizItemIdSet 考勤项目id
     */
    private void excuteDelAttBizDataRel(Long calTaskId, List<Long> calPersonIdList, SWCDataServiceHelper helper,
        String entityName, String updateField, Set<Long> attBizItemIdSet) {
        // This logs the same begin and end text as the public caller, so every pass writes another
        // begin and end pair with that wording.
        LOGGER.info("deleteAttBizDataRel begin！");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        // 查询考勤业务数据关系
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        //考勤项目id过滤
        if (attBizItemIdSet != null) {
            filter.and("attbizitem.id", "in", attBizItemIdSet);
        }
        DynamicObjectCollection attBizDataRelColl =
            helper.queryOriginalCollection("id, attbizdataid", new QFilter[] {filter});
        // If no relation rows match, the method returns before any counter update or delete.
        if (attBizDataRelColl == null || attBizDataRelColl.size() == 0) {
            return;
        }
        // The ids are gathered into a set, so several relation rows that point at the same data
        // row lower its counter only once. For example, three relations to data 10 take its
        // usagecount from 5 to 4, not to 2.
        Set<Long> attBizDataIdSet =
            attBizDataRelColl.stream().map(allBizDataRel -> allBizDataRel.getLong("attbizdataid"))
                .collect(Collectors.toSet());
        // Counters are written before the relation rows are deleted, because the data ids are read
        // only from those relations.
        updateAttBizDataUseCount(attBizDataIdSet, entityName, updateField);
        
        // 删除关系实体数据
        Set<Long> calBizDataRelIdSet =
            attBizDataRelColl.stream().map(allBizDataRel -> allBizDataRel.getLong("id")).collect(Collectors.toSet());
        // Only the relation rows that were found are deleted, by their own ids, so rows outside
        // the filter stay untouched.
        QFilter delfilter = new QFilter("id", "in", calBizDataRelIdSet);
        helper.deleteByFilter(new QFilter[] {delfilter});
        LOGGER.info("deleteAttBizDataRel end");
    }
    
    /**
     * Loads both counter fields, changes only updateField, and writes every loaded row back,
     * including rows that did not change.
     */
    private void updateAttBizDataUseCount(Set<Long> attBizDataIdSet, String entryName, String updateField) {
        if (SWCObjectUtils.isEmpty(attBizDataIdSet)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entryName);
        QFilter filter = new QFilter("id", "in", attBizDataIdSet);
        DynamicObject[] bizDataColl = helper.query("id, usagecount, nocounttimes", new QFilter[] {filter});
        for (DynamicObject bizData : bizDataColl) {
            int updateFieldValue = bizData.getInt(updateField);
            // The counter never goes below zero. A value of 1 becomes 0, and a value of 0 stays 0.
            if (updateFieldValue > 0) {
                bizData.set(updateField, updateFieldValue - 1);
            }
        }
        helper.update(bizDataColl);
    }
    
    /**
     * 删除周期性核算业务人员关系数据
     * @param calTaskId
     * @param calPersonIdList
     * @param calTask 
     * @param bizItemIdSet
     *            核算项目id
     */
    private void deleteRecurBizDataRel(Long calTaskId, List<Long> calPersonIdList, DynamicObject calTask,
        Set<Long> bizItemIdSet) {
        LOGGER.info("deleteRecurBizDataRel begin");
        // A null or empty person list skips all queries, deletes and log end output.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        
        // 查询周期性核算业务的数据人员关系
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("calpersonid", "in", calPersonIdList);
        //核算项目id过滤
        if (bizItemIdSet != null) {
            filter.and("bizitem.id", "in", bizItemIdSet);
        }
        DynamicObjectCollection bizDataRelColl =
            helper.queryOriginalCollection("id,bizdataid", new QFilter[] {filter});
        
        // 查询核算过程中被剔除的数据
        SWCDataServiceHelper noCntHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
        DynamicObjectCollection bizDataNoCntRelColl =
            noCntHelper.queryOriginalCollection("id,bizdataid", new QFilter[] {filter});
        
        // The method returns only when both kinds of relation are absent. If either kind is
        // present, the path continues.
        if (bizDataRelColl.isEmpty() && bizDataNoCntRelColl.isEmpty()) {
            return;
        }
        
        // 周期性业务数据id
        List<Long> recurBizDataIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataRelColl) {
            recurBizDataIdList.add(bizDataRel.getLong("bizdataid"));
            calBizDataRelId.add(bizDataRel.getLong("id"));
        }
        // 周期性业务数据数据id（核算剔除的）
        List<Long> recurBizDataNoCntIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataNoCntRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataNoCntRelColl) {
            recurBizDataNoCntIdList.add(bizDataRel.getLong("bizdataid"));
            calBizDataNoCntRelId.add(bizDataRel.getLong("id"));
        }
        
        // 重置周期性业务数据次数
        updateBizDataUseCount(recurBizDataIdList, "hsas_recurbizdata", recurBizDataNoCntIdList, calTask);
        
        // 删除关系实体数据
        if (!calBizDataRelId.isEmpty()) {
            QFilter delfilter = new QFilter("id", "in", calBizDataRelId);
            helper.deleteByFilter(new QFilter[] {delfilter});
        }
        // 删除周期性核算业务过程中已经剔除的数据
        if (!calBizDataNoCntRelId.isEmpty()) {
            QFilter delfilter = new QFilter("id", "in", calBizDataNoCntRelId);
            noCntHelper.deleteByFilter(new QFilter[] {delfilter});
        }
        
        LOGGER.info("deleteRecurBizDataRel end");
    }
    
    /**
     * 批量修改业务数据次数，并返回非周期业务数据对应的时间序列id（用以修改时间序列）
     * @param bizDataIdList
     * @param entryName
     * @param bizDataNoCntIdList 核算中剔除的业务数据id
     * @param task 
     * @return
     */
    private Set<Long> updateBizDataUseCount(List<Long> bizDataIdList, String entryName, List<Long> bizDataNoCntIdList,
        DynamicObject task) {
        // When both lists are empty, an empty set is returned without any query.
        if (SWCListUtils.isEmpty(bizDataIdList) && SWCListUtils.isEmpty(bizDataNoCntIdList)) {
            return new HashSet<>(0);
        }
        
        // The union is loaded in one query. An id present in both lists is read once and can have
        // both of its counters lowered in the same pass.
        Set<Long> bizDataIdSet = new HashSet<>(16);
        bizDataIdSet.addAll(bizDataIdList);
        bizDataIdSet.addAll(bizDataNoCntIdList);

        SWCDataServiceHelper helper = new SWCDataServiceHelper(entryName);
        QFilter filter = new QFilter("id", "in", bizDataIdSet);
        DynamicObject[] bizDataColl = null;
        boolean isRecu = true;
        String fields = null;
        // For non-recurring data, the query runs under a sharding hint limiting fstartdate to the
        // task's startdate through enddate. It also reads bizdatarecord so that the linked
        // time-series ids can be returned.
        if ("hsas_nonrecurbizdata".equals(entryName)) {
            isRecu = false;
            fields = "id,usagecount,nocounttimes,bizdatarecord,identifynumber,bizitem.id,datasources";
            // 分表上下文
            try (
                ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
                    new HintCondition[] {new HintCondition("fstartdate", FilterType.ge, task.getDate("startdate")),
                        new HintCondition("fstartdate", FilterType.le, task.getDate("enddate"))})
            ) {
                bizDataColl = helper.query(fields, new QFilter[] {filter});
            }
        } else {
            fields = "id,usagecount,nocounttimes,identifynumber,bizitem.id,datasources";
            bizDataColl = helper.query(fields, new QFilter[]{filter});
        }
        Set<Long> bizDateRecordIdSet = new HashSet<>(16);
        // 同步次数
        List<Map<String, Object>> updateHPDIBizDataList = new ArrayList<Map<String, Object>>(bizDataIdList.size());
        for (DynamicObject bizData : bizDataColl) {
            int usageCount = bizData.getInt("usagecount");
            // usagecount is lowered only for ids that came from the counted relations, and only
            // while it is positive. A duplicate id in the list is still lowered once, because the
            // row is loaded once.
            if (usageCount > 0 && bizDataIdList.contains(bizData.getLong("id"))) {
                bizData.set("usagecount", usageCount - 1);
            }
            // 核算剔除的进行更新
            int noCountTimes = bizData.getInt("nocounttimes");
            // The same rule applies to nocounttimes, using the ids that came from the not-counted
            // relations.
            if (noCountTimes > 0 && bizDataNoCntIdList.contains(bizData.getLong("id"))) {
                bizData.set("nocounttimes", noCountTimes - 1);
            }
            // 对于非周期性业务数据，同步回退非周期的时间序列次数
            if (!isRecu) {
                long bizRecordId = bizData.getLong("bizdatarecord");
                // A bizdatarecord value of 0 is treated as having no time-series record, so it is
                // not returned.
                if (bizRecordId != 0) {
                    bizDateRecordIdSet.add(bizRecordId);
                }
            }
            // 外部数据（datasources为3）收集待同步的次数
            if("3".equals(bizData.getString("datasources"))){
                // The map is built after the decrements, so it carries the new counts. modeltype
                // is "1", and iscycle tells whether the entity is recurring.
                Map<String, Object> updateHPDIBizDataMap = new HashMap<String, Object>(16);
                updateHPDIBizDataMap.put("bizdatacode", bizData.getString("identifynumber"));
                updateHPDIBizDataMap.put("bizitemid", bizData.getLong("bizitem.id"));
                updateHPDIBizDataMap.put("modeltype", "1");
                updateHPDIBizDataMap.put("iscycle", isRecu);
                updateHPDIBizDataMap.put("usagecount", bizData.getInt("usagecount"));
                updateHPDIBizDataMap.put("nocounttimes", bizData.getInt("nocounttimes"));
                updateHPDIBizDataList.add(updateHPDIBizDataMap);
            }
        }
        
        // The hint was closed after the query, so the non-recurring update opens the same
        // date-range hint again around the write.
        if (isRecu) {
            helper.update(bizDataColl);
        } else {
            try (
                ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
                    new HintCondition[] {new HintCondition("fstartdate", FilterType.ge, task.getDate("startdate")),
                        new HintCondition("fstartdate", FilterType.le, task.getDate("enddate"))})
            ) {
                helper.update(bizDataColl);
            }
        }
        //根据集合数量，同步推送一次智能表单的使用次数、未计入数量
        if(updateHPDIBizDataList.size() >0){
            LOGGER.info("BizDataService updateBizDataUseCount updateHPDIBizDataList is:{}",updateHPDIBizDataList);
            BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();
            bizDataServiceHelper.updateHPDIBizDataCount(updateHPDIBizDataList);
        }
        // This set is always empty for the recurring entity.
        return bizDateRecordIdSet;
    }
    
    /**
     * 删除核算人员和非周期性业务数据及时间序列相关的绑定关系
     * @param calTaskId
     * @param calPersonIdList
     * @param payRollDate 发薪日期
     * @param calTask 核算任务
     * @param bizItemIdSet
     *            核算项目id
     */
    public void deleteNonRecurBizDataRel(Long calTaskId, List<Long> calPersonIdList, Date payRollDate,
        DynamicObject calTask, Set<Long> bizItemIdSet) {
        LOGGER.info("deleteNonRecurBizDataRel begin");
        // A null or empty person list returns before any query, so nothing is decremented or
        // deleted.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        // 查询非周期性核算业务的数据人员关系且发薪日期为当前日期的数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        // Only relations whose payroll date equals payRollDate are rolled back. Relations of the
        // same task on other payroll dates stay.
        filter.and("payrolldate", "=", payRollDate);
        filter.and("calpersonid", "in", calPersonIdList);
        //核算项目id过滤
        if (bizItemIdSet != null) {
            filter.and("bizitem.id", "in", bizItemIdSet);
        }
        
        DynamicObjectCollection bizDataRelColl = null;
        // The relation query runs under a hint that routes by fpayrolldate equal to payRollDate.
        try (ShardingHintContext ctx = 
            ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel", 
                new HintCondition[] {new HintCondition("fpayrolldate", FilterType.eq, payRollDate)})) {
            bizDataRelColl = helper.queryOriginalCollection("id,bizdataid", new QFilter[] {filter});
        }
        
        // 查询核算过程中被剔除的数据
        SWCDataServiceHelper noCnthelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
        // The not-counted query reuses the same filter, including the payroll date, but runs
        // without a sharding hint.
        DynamicObjectCollection bizDataNoCntRelColl =
            noCnthelper.queryOriginalCollection("id,bizdataid", new QFilter[] {filter});

        // The method continues if either collection has rows.
        if (bizDataRelColl.size() == 0 && bizDataNoCntRelColl.size() == 0) {
            return;
        }
        
        // 非周期性业务数据id
        List<Long> unRecurBizDataIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataRelColl) {
            unRecurBizDataIdList.add(bizDataRel.getLong("bizdataid"));
            calBizDataRelId.add(bizDataRel.getLong("id"));
        }
        
        // 非周期性业务被剔除的数据id
        List<Long> unRecurBizDataNoCntIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calBizDataNoCntRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataNoCntRelColl) {
            unRecurBizDataNoCntIdList.add(bizDataRel.getLong("bizdataid"));
            calBizDataNoCntRelId.add(bizDataRel.getLong("id"));
        }
        
        // 重置非周期性业务数据次数并获取业务数据对应的时间序列id
        Set<Long> bizDateRecordIdSet =
            updateBizDataUseCount(unRecurBizDataIdList, "hsas_nonrecurbizdata", unRecurBizDataNoCntIdList, calTask);
        
        // 重置时间序列次数
        updateBizDataRecordUseCount(bizDateRecordIdSet);
        
        // 删除关系实体数据
        if (calBizDataRelId.size() > 0) {
            QFilter delfilter = new QFilter("id", "in", calBizDataRelId);
            // 按发薪日期分表路由
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel", 
                new HintCondition[] {new HintCondition("fpayrolldate", FilterType.eq, payRollDate)})) {
                helper.deleteByFilter(new QFilter[] {delfilter});
            }
        }
        // Not-counted relations are deleted by their ids, without a hint.
        if (calBizDataNoCntRelId.size() > 0) {
            QFilter delfilter = new QFilter("id", "in", calBizDataNoCntRelId);
            noCnthelper.deleteByFilter(new QFilter[] {delfilter});
        }
        
        LOGGER.info("deleteNonRecurBizDataRel end");
    }
    
    /**
     * 修改非周期性时间序列使用次数
     * @param bizDateRecordIdSet
     */
    public void updateBizDataRecordUseCount(Set<Long> bizDateRecordIdSet) {
        // The size is read before the empty check, so the caller must pass a non-null set.
        LOGGER.info("updateBizDataRecordUseCount start,bizDateRecordIdSet size = {}", bizDateRecordIdSet.size());
        // 如果时间序列不存在，则直接返回
        if (bizDateRecordIdSet.size() == 0) {
            return;
        }
        
        SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        QFilter recordFilter = new QFilter("id", "in", bizDateRecordIdSet);
        DynamicObject[] bizDataRecordArray =
            bizDataRecordHelper.query("id,usagecount,nocounttimes,startdate,identifynumber,datasources", new QFilter[] {recordFilter});
        // If none of the ids load, no record is touched.
        if (bizDataRecordArray == null || bizDataRecordArray.length == 0) {
            return;
        }
        
        // 获取非周期性业务数据开始日期
        Set<Date> bsedSet =
            Arrays.asList(bizDataRecordArray).stream().map(obj -> obj.getDate("startdate")).collect(Collectors.toSet());
        
        // 查询非周期性业务数据
        SWCDataServiceHelper nonDataService = new SWCDataServiceHelper("hsas_nonrecurbizdata");
        // A row qualifies when its record is in the set and its start date equals any loaded
        // record's start date, not only its own record's start date. For example, with record A
        // starting in January and record B starting in February, a row of A starting in February
        // is also counted.
        QFilter filter = new QFilter("bizdatarecord", "in", bizDateRecordIdSet);
        filter.and("startdate", "in", bsedSet);
        DynamicObjectCollection nonBizDataColl =
            nonDataService.queryOriginalCollection("id,usagecount,nocounttimes,bizdatarecord,datasources", new QFilter[] {filter});
        // With no matching rows, the method returns before writing, so the records keep the totals
        // they had.
        if (nonBizDataColl.size() == 0) {
            return;
        }
        
        // Map结构{recordId:{usagecount:xx,nocounttimes:xxx}}
        Map<Long, Map<String, Integer>> recordIdAndUseCountMap = new HashMap<Long, Map<String, Integer>>(16);
        
        Map<String, Integer> tempMap = null;
        // The loop sums counters per record. For example, two rows of record 5 with usagecount 2
        // and 1 and nocounttimes 0 and 1 give usagecount 3 and nocounttimes 1.
        for (DynamicObject obj : nonBizDataColl) {
            tempMap = recordIdAndUseCountMap.get(obj.getLong("bizdatarecord"));
            if (tempMap == null) {
                tempMap = new HashMap<>(2);
                recordIdAndUseCountMap.put(obj.getLong("bizdatarecord"), tempMap);
            }
            
            Integer existUseCount = tempMap.get("usagecount");
            if (existUseCount == null) {
                existUseCount = 0;
            }
            existUseCount = existUseCount + obj.getInt("usagecount");
            
            Integer existNoCount = tempMap.get("nocounttimes");
            if (existNoCount == null) {
                existNoCount = 0;
            }
            existNoCount = existNoCount + obj.getInt("nocounttimes");
            
            tempMap.put("usagecount", existUseCount);
            tempMap.put("nocounttimes", existNoCount);
        }

        // 同步次数
        List<Map<String, Object>> updateHPDIBizDataList = new ArrayList<Map<String, Object>>(10);
        for (DynamicObject obj : bizDataRecordArray) {
            tempMap = recordIdAndUseCountMap.get(obj.getLong("id"));
            // A record with no matching rows is reset to 0 and 0. It is not pushed, even when its
            // datasources is "3".
            if (tempMap == null) {
                obj.set("usagecount", 0);
                obj.set("nocounttimes", 0);
            } else {
                obj.set("usagecount", tempMap.get("usagecount"));
                obj.set("nocounttimes", tempMap.get("nocounttimes"));
                // 外部数据（datasources为3）收集待同步的次数
                if("3".equals(obj.getString("datasources"))){
                    Map<String, Object> updateHPDIBizDataMap = new HashMap<String, Object>(16);
                    updateHPDIBizDataMap.put("bizdatacode", obj.getString("identifynumber"));
                    updateHPDIBizDataMap.put("modeltype", "2");
                    updateHPDIBizDataMap.put("iscycle", false);
                    updateHPDIBizDataMap.put("usagecount", obj.getInt("usagecount"));
                    updateHPDIBizDataMap.put("nocounttimes", obj.getInt("nocounttimes"));
                    updateHPDIBizDataList.add(updateHPDIBizDataMap);
                }
            }
        }
        // All loaded records are written back, including those reset to zero.
        bizDataRecordHelper.update(bizDataRecordArray);
        //根据集合数量，同步推送一次智能表单的使用次数、未计入数量
        if(updateHPDIBizDataList.size() >0){
            LOGGER.info("BizDataService updateBizDataRecordUseCount updateHPDIBizDataList size:{}",updateHPDIBizDataList.size());
            BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();
            bizDataServiceHelper.updateHPDIBizDataCount(updateHPDIBizDataList);
        }
        
        LOGGER.info("updateBizDataRecordUseCount end");
    }
}
