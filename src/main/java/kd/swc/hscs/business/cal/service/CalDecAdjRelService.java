/*
 * Keeps the link rows between calculation persons and retroactive adjustment records
 * (hsas_caldecadjrel) in step with the usagecount field on the adjustment records
 * (hcdm_decadjrecord_pay). The deletion paths query the links for a task and a set of persons and
 * collect both the link ids and the record ids. They then remove those links and lower each
 * referenced record's usagecount by one. The save path first builds unsaved link objects in memory
 * with generateDecAdjDataRel. The map-taking updateDecAdjRelAndUsageCount then compares them with
 * the stored links, moves counts up or down, and replaces the stored links inside one new
 * transaction.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;

/**
 * @description 计算时管理回溯调整执行记录的工具类
 **/
public class CalDecAdjRelService {
    private final static Log LOGGER = LogFactory.getLog(CalDecAdjRelService.class);

    /**
     * Link entity holding one row per person, task, standard item and adjustment record; every
     * public method reads or writes it.
     */
    private static final String ENTITY_NAME_REL = "hsas_caldecadjrel";

    /**
     * Adjustment record entity whose usagecount is raised and lowered as links to it are added and
     * removed.
     */
    private static final String ENTITY_NAME_DEC = "hcdm_decadjrecord_pay";

    private static final String KEY_CALPERSONID = "calpersonid";

    private static final String KEY_DECADJRECORDID = "decadjrecordid";

    /**
     * 清空人员关联回溯调整数据
     * @param calTaskId 核算任务id
     * @param calPersonIdList 人员id列表
     * @param payRollDate 发薪日
     */
    public void deleteDecAdjRel(Long calTaskId, List<Long> calPersonIdList, Date payRollDate, DynamicObject calTask) {
        // Passing null as the item set removes links for every standard item of the given persons
        // in the task.
        doCoreDeleteDecAdjRel(calTaskId, calPersonIdList, null);
    }
    /**
     * Links are matched by person ids and task id with no standard item restriction, and, unlike
     * doCoreDeleteDecAdjRel, the links are removed before the counts are lowered.
     */
    public void updateDecAdjRelAndUsageCount(List<Long> calPersonIdList, String calType, BatchCalResultParamVO batchResult, Long taskId) {
        LOGGER.info("updateDecAdjRelAndUsageCount begin");
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(ENTITY_NAME_REL);
        QFilter filter = new QFilter(KEY_CALPERSONID, "in", calPersonIdList);
        filter.and("caltask.id", "=", taskId);
        DynamicObjectCollection decAdjRelObjs = relHelper.queryOriginalCollection("id," + KEY_DECADJRECORDID, new QFilter[]{filter});
        // With no links there is nothing to delete or decrement, so both steps are skipped.
        if (decAdjRelObjs.isEmpty())
            return;
        Set<Long> delDecAdjRelSet = new HashSet<>(decAdjRelObjs.size());
        // Record ids go into a list rather than a set, so a record linked to several of the
        // persons appears once per link.
        List<Long> decAdjDataIdList = new ArrayList<>(16);
        for (DynamicObject decAdjRelObj : decAdjRelObjs) {
            delDecAdjRelSet.add(decAdjRelObj.getLong("id"));
            decAdjDataIdList.add(decAdjRelObj.getLong(KEY_DECADJRECORDID));
        }
        //先删除关联
        relHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delDecAdjRelSet)});
        //再更新源数据使用次数
        updateBizDataUseCount(decAdjDataIdList);
        LOGGER.info("updateDecAdjRelAndUsageCount end");
    }

    /**
     *@description 删除回溯调整人员关联
     *@param calTaskId   核算任务ID
     *@param calPersonIdList 人员ID
     *@return void
     */
    public void doCoreDeleteDecAdjRel(Long calTaskId, List<Long> calPersonIdList) {
        // Overload that applies no standard item restriction.
        doCoreDeleteDecAdjRel(calTaskId, calPersonIdList, null);
    }

    /**
     *@description 删除回溯调整人员关联
     *@param calTaskId   核算任务ID
     *@param calPersonIdList 人员ID
     *@param adjItemIdSet 限定的标准项目ID集合，为空时不限定
     *@return void
     */
    public void doCoreDeleteDecAdjRel(Long calTaskId, List<Long> calPersonIdList, Set<Long> adjItemIdSet) {
        LOGGER.info("deleteDecAdjRel begin");
        // A null or empty person list returns before any query, so no links or counts change.
        if (SWCListUtils.isEmpty(calPersonIdList))
            return;
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_NAME_REL);
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and(KEY_CALPERSONID, "in", calPersonIdList);
        // A null set means all standard items; a non-null set narrows both the links deleted and
        // the counts lowered to those items.
        if (adjItemIdSet != null) {
            filter.and("standarditem.id", "in", adjItemIdSet);
        }
        //查询人员关联的回溯调整数据
        DynamicObjectCollection bizDataRelColl = helper.queryOriginalCollection("id," + KEY_DECADJRECORDID, new QFilter[]{filter});
        // No matching links means no counts are touched and nothing is deleted.
        if (bizDataRelColl.isEmpty())
            return;
        List<Long> decAdjDataIdList = new ArrayList<>(bizDataRelColl.size());
        List<Long> calDecAdjRelId = new ArrayList<>(bizDataRelColl.size());
        for (DynamicObject bizDataRel : bizDataRelColl) {
            decAdjDataIdList.add(bizDataRel.getLong(KEY_DECADJRECORDID));
            calDecAdjRelId.add(bizDataRel.getLong("id"));
        }
        //先更新源数据使用次数
        updateBizDataUseCount(decAdjDataIdList);
        //再删除关联
        QFilter delFilter = new QFilter("id", "in", calDecAdjRelId);
        helper.deleteByFilter(new QFilter[]{delFilter});
        LOGGER.info("deleteDecAdjRel end");
    }

    /**
     * Adds one unsaved link object to calBizDataRelMap for every adjustment record in
     * decAdjRecordMap, all for the single person, task and period in decAdjRelParamVO; the keys of
     * decAdjRecordMap are not read. The filled map is the shape the map-taking
     * updateDecAdjRelAndUsageCount compares and saves.
     */
    public void generateDecAdjDataRel(Map<String, DynamicObject> calBizDataRelMap, DecAdjRelParamVO decAdjRelParamVO, Map<String, List<DynamicObject>> decAdjRecordMap) {
        for (Map.Entry<String, List<DynamicObject>> entry : decAdjRecordMap.entrySet()) {
            for (DynamicObject decAdjObj : entry.getValue()) {
                Long decAdjId = decAdjObj.getLong("id");
                long stdItemId = decAdjObj.getLong("standarditem.id");
                // The key is built as the fetch builds it, e.g. person 7, record 12, item 3 gives 7@12@3.
                String key = CalUtils.getCalBizDataRelKey(decAdjRelParamVO.getCalPersonId(), decAdjId, stdItemId);
                // An existing key is left as it is, so a link already in the map, or a record
                // listed twice, yields a single link.
                if (calBizDataRelMap.containsKey(key)) continue;
                // type has to be the link entity's type, because the fields set below belong to
                // the link.
                DynamicObject calBizDataRel = (DynamicObject) decAdjRelParamVO.getType().createInstance();
                calBizDataRel.set(KEY_DECADJRECORDID, decAdjId);
                calBizDataRel.set("caltask", decAdjRelParamVO.getCalTaskId());
                calBizDataRel.set(KEY_CALPERSONID, decAdjRelParamVO.getCalPersonId());
                calBizDataRel.set("standarditem", stdItemId);
                calBizDataRel.set("calperiod", decAdjRelParamVO.getPeriodId());
                calBizDataRel.set("creator", decAdjRelParamVO.getUserId());
                calBizDataRel.set("createtime", decAdjRelParamVO.getCurrentDate());
                calBizDataRel.set("modifier", decAdjRelParamVO.getUserId());
                calBizDataRel.set("modifytime", decAdjRelParamVO.getCurrentDate());
                calBizDataRelMap.put(key, calBizDataRel);
            }
        }
    }

    /**
     * Replaces the stored links for one task, period, set of persons and set of standard items
     * with the values of decAdjDataRelMap. Each adjustment record's usagecount is changed only by
     * the difference between the old and new link sets. Any failure in the write phase rolls the
     * writes back and is rethrown as KDBizException.
     */
    public void updateDecAdjRelAndUsageCount(Map<String, DynamicObject> decAdjDataRelMap, Long calTaskId,
                                             Long periodId, List<Long> calPersonIds, List<Long> stdItemIds) {
        LOGGER.info("updateDecAdjRelAndUsageCount start");
        Set<Long> decAdjRecordToSaveIdSet = new HashSet<>(decAdjDataRelMap.size());
        for (Map.Entry<String, DynamicObject> decAdjDataRelEntry : decAdjDataRelMap.entrySet()) {
            // Ids of the records that the new links point to.
            decAdjRecordToSaveIdSet.add(decAdjDataRelEntry.getValue().getLong(KEY_DECADJRECORDID));
        }
        SWCDataServiceHelper relHelper = new SWCDataServiceHelper(ENTITY_NAME_REL);
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(KEY_CALPERSONID, "in", calPersonIds);
        filter.and("calperiod", "=", periodId);
        filter.and("standarditem", "in", stdItemIds);
        Set<Long> decAdjRecordDbIdSet = new HashSet<>(16);
        // Ids of the records that the stored links in this scope point to; the same filter later
        // deletes exactly these links.
        DynamicObject[] decAdjDataRelDbs = relHelper.queryOriginalArray(KEY_DECADJRECORDID, filter.toArray());
        for (DynamicObject decAdjDataRelDb : decAdjDataRelDbs) {
            decAdjRecordDbIdSet.add(decAdjDataRelDb.getLong(KEY_DECADJRECORDID));
        }
        //使用次数加1对应的源数据ID集合
        Set<Long> needPlusIds = new HashSet<>(decAdjRecordToSaveIdSet);
        //使用次数减1对应的源数据ID集合
        Set<Long> needSubIds = new HashSet<>(decAdjRecordDbIdSet);
        // Worked case: new {1,2} and stored {2,3} give needSubIds {3} and needPlusIds {1}, so
        // record 2, linked before and after, keeps its count.
        needSubIds.removeAll(decAdjRecordToSaveIdSet);
        needPlusIds.removeAll(decAdjRecordDbIdSet);
        Set<Long> needUpdateIds = new HashSet<>(needSubIds);
        // The two sets are disjoint by construction, so each loaded record is changed by exactly
        // one step.
        needUpdateIds.addAll(needPlusIds);

        //计算源数据新的使用次数
        SWCDataServiceHelper dataHelper = new SWCDataServiceHelper(ENTITY_NAME_DEC);
        QFilter updateFilter = new QFilter("id", "in", needUpdateIds);
        String fields = "id,usagecount";
        // Only records whose count actually changes are loaded and written back.
        DynamicObject[] bizDataColl = dataHelper.load(fields, new QFilter[]{updateFilter});
        for (DynamicObject bizData : bizDataColl) {
            //加1
            if (needPlusIds.contains(bizData.getLong("id"))) {
                bizData.set("usagecount", bizData.getInt("usagecount") + 1);
            }
            //减1
            if (needSubIds.contains(bizData.getLong("id"))) {
                bizData.set("usagecount", bizData.getInt("usagecount") - 1);
            }
        }
        //开启新事务
        TXHandle txHandle = TX.requiresNew();
        try {
            //先更新源数据使用次数，再删除关联
            if (bizDataColl.length > 0) {
                dataHelper.update(bizDataColl);
            }
            // Deleting the whole stored scope before saving lets the new links replace the old
            // ones without leaving duplicates.
            relHelper.deleteByFilter(filter.toArray());
            //再保存所有
            if (!decAdjDataRelMap.isEmpty()) {
                // An empty map still deletes the scope, leaving no links and having already
                // lowered the counts of every formerly linked record.
                relHelper.save(decAdjDataRelMap.values().toArray(new DynamicObject[0]));
            }
        }catch (Exception e){
            // Marks the new transaction for rollback; close in the finally block then ends it
            // either way.
            txHandle.markRollback();
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }finally {
            txHandle.close();
        }
        LOGGER.info("updateDecAdjRelAndUsageCount end");
    }

    //更新管理回溯调整执行记录使用次数
    private void updateBizDataUseCount(List<Long> decAdjDataIdList) {
        //需要更新的源数据的使用次数
        if (SWCListUtils.isEmpty(decAdjDataIdList))
            return;
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_NAME_DEC);
        QFilter filter = new QFilter("id", "in", decAdjDataIdList);
        String fields = "id,usagecount";
        DynamicObject[] bizDataColl = helper.load(fields, new QFilter[]{filter});
        for (DynamicObject bizData : bizDataColl) {
            int usageCount = bizData.getInt("usagecount");
            // Counts never go below zero: a record already at 0 stays at 0.
            if (usageCount > 0) {
                bizData.set("usagecount", usageCount - 1);
            }
        }
        // Every loaded record is written back, including any left unchanged at zero.
        helper.update(bizDataColl);
    }

    /**
     * Per-person context read by generateDecAdjDataRel: type creates the link objects, the ids
     * fill the link's task, period and person, and userId with currentDate fill creator, modifier
     * and both timestamps.
     */
    public static class DecAdjRelParamVO {
        private DynamicObjectType type;
        private Date currentDate;
        /**
         * Primitive, so an unset user id reads as 0 rather than null.
         */
        private long userId;
        private Long calTaskId;
        private Long periodId;
        private Long calPersonId;

        public DynamicObjectType getType() {
            return type;
        }

        public void setType(DynamicObjectType type) {
            this.type = type;
        }

        public Date getCurrentDate() {
            return currentDate;
        }

        public void setCurrentDate(Date currentDate) {
            this.currentDate = currentDate;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public Long getCalTaskId() {
            return calTaskId;
        }

        public void setCalTaskId(Long calTaskId) {
            this.calTaskId = calTaskId;
        }

        public Long getPeriodId() {
            return periodId;
        }

        public void setPeriodId(Long periodId) {
            this.periodId = periodId;
        }

        public Long getCalPersonId() {
            return calPersonId;
        }

        public void setCalPersonId(Long calPersonId) {
            this.calPersonId = calPersonId;
        }
    }
}
