/*
 * Saves the calculation results of a batch of calculation persons within one calculation task into
 * hsas_caltable records. The constructor sets up one handle per item kind with the same
 * calculation type, task and save scale. saveCalItemData builds or loads one table per person and
 * splits the result items by person and kind. Each handle then fills its own entry collection. Old
 * tables of those persons in the task are deleted unless the type is afterTaxCal, and the batch is
 * saved. As a side effect it fills the map from person id to table id, which can be read
 * afterwards.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultItemRel;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * @Description 算薪过程中各流程核算结果项数据处理
 */
public class SaveCalItemService {

    private static final Log logger = LogFactory.getLog(SaveCalItemService.class);

    // 系统项目处理
    private CalBCHandle bcHandle;

    // 辅助项目数据处理
    private CalSPHandle spHandle;

    // 业务项目处理
    private CalBSHandle bsHandle;

    // 薪酬项目处理
    private CalSLHandle stHandle;

    // 业务项目和薪酬项目关系
    private CalSlAndBsRelHandle relHandle;

    // 标准项目处理
    private CalSDHandle sdHandle;

    // 人员核算{核算人员id,核算人员}
    private Map<Long, DynamicObject> calPersonMap;

    /**
     * Maps a calculation person id to its table id: the existing calresultid in afterTaxCal,
     * otherwise a newly generated id. Entries are only added and never removed, so repeated saves
     * on one instance accumulate them.
     */
    private Map<Long, Long> calPersonMapCalTable;

    // 核算类型
    private String calType;
    /**
     * Limits both the lookup of existing tables and the deletion of old ones to this task.
     */
    private Long calTaskId;

    private DynamicObject task;

    public SaveCalItemService(Map<Long, DynamicObject> calIdMap, String calType, Long calTaskId, DynamicObject task,
        int saveScale) {
        // calType and task must be assigned before init, because init copies them into every
        // handle.
        this.calType = calType;
        this.calTaskId = calTaskId;
        this.task = task;
        init(calIdMap, saveScale);
    }

    private void init(Map<Long, DynamicObject> calIdMap, int saveScale) {
        // The system, support, business and salary handles share calType, task and saveScale; the
        // standard-item handle gets only task and calType.
        bcHandle = new CalBCHandle(CalResultItemEnum.SYSITEM);
        bcHandle.setCalType(calType);
        bcHandle.setTask(task);
        bcHandle.setSaveScale(saveScale);

        spHandle = new CalSPHandle(CalResultItemEnum.SUPPORTITEM);
        spHandle.setCalType(calType);
        spHandle.setTask(task);
        spHandle.setSaveScale(saveScale);

        bsHandle = new CalBSHandle(CalResultItemEnum.BIZITEM);
        bsHandle.setCalType(calType);
        bsHandle.setTask(task);
        bsHandle.setSaveScale(saveScale);

        stHandle = new CalSLHandle(CalResultItemEnum.SALARYITEM);
        stHandle.setCalType(calType);
        stHandle.setTask(task);
        stHandle.setSaveScale(saveScale);

        // The relation handle takes no item kind and no settings.
        relHandle = new CalSlAndBsRelHandle();

        sdHandle = new CalSDHandle(CalResultItemEnum.STANDARDITEM);
        sdHandle.setTask(task);
        sdHandle.setCalType(calType);

        bsHandle.setCalType(calType);
        bsHandle.setTask(task);

        // The caller's map is kept by reference, and its key set later decides which tables are
        // deleted.
        this.calPersonMap = calIdMap;

        this.calPersonMapCalTable = new HashMap<>(16);

    }

    /**
     * 保存核算表
     *
     * @param itemResultList 核算结果项目
     * @param calResultItemRelList 核算结果项目关系
     */
    public void saveCalItemData(List<CalResultItem> itemResultList, List<CalResultItemRel> calResultItemRelList) {

        // A single helper bound to hsas_caltable creates the empty tables, queries the existing
        // ones and saves the batch; the table map keyed by person id is built before the items are
        // filtered.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // 获取核算表信息
        Map<Long, DynamicObject> calTableMap = this.getCalTableMap(calTableHelper);
        // 清空val为null的值
        filterNullItem(itemResultList);
        // The key set covers every person passed in, including persons left without items after
        // filtering, so all of them lose their old tables for the task.
        Set<Long> delCalPersonIdSet = this.calPersonMap.keySet();

        Map<Long, List<CalResultItem>> ftItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> bsItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> spItemMap = new HashMap<>(16);
        Map<Long, List<CalResultItem>> slItemMap = new HashMap<>(16);
        // groupingBy throws NullPointerException on a null list or a null person id, so the
        // relation list must be non-null even when it is empty.
        Map<Long, List<CalResultItemRel>> relMap =
            calResultItemRelList.stream().collect(Collectors.groupingBy(CalResultItemRel::getCalPersonId));

        Map<Long, List<CalResultItem>> sdItemMap = new HashMap<>(16);

        List<CalResultItem> tempList = null;
        // Items are grouped by person id and item kind, with standard items and their properties
        // sharing one group. Items of persons who have no table in the map are never written.
        for (CalResultItem item : itemResultList) {
            tempList = null;
            if (item.getItemEnum() == CalResultItemEnum.SYSITEM) {
                tempList = ftItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    ftItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.BIZITEM) {
                tempList = bsItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    bsItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.SUPPORTITEM) {
                tempList = spItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    spItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.SALARYITEM) {
                tempList = slItemMap.get(item.getCalPersonId());
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    slItemMap.put(item.getCalPersonId(), tempList);
                }
            } else if (item.getItemEnum() == CalResultItemEnum.STANDARDITEM
                || item.getItemEnum() == CalResultItemEnum.SDPROPERTY) {
                tempList = sdItemMap.computeIfAbsent(item.getCalPersonId(), key -> new ArrayList<>(10));
            }
            if (tempList != null) {
                tempList.add(item);
            }
        }
        DynamicObjectCollection calTableCollection = new DynamicObjectCollection();
        // A person with no items of some kind gets null for that kind; the salary and support
        // handles return early on it.
        for (Map.Entry<Long, DynamicObject> entry : calTableMap.entrySet()) {
            // 系统项目写入到核算表
            this.bcHandle.addEntryData(entry.getValue(), ftItemMap.get(entry.getKey()));
            // 业务项目写入到核算表
            this.bsHandle.addEntryData(entry.getValue(), bsItemMap.get(entry.getKey()));
            // 辅助项目写入到核算表
            this.spHandle.addEntryData(entry.getValue(), spItemMap.get(entry.getKey()));
            // 薪酬项目写入到核算表
            this.stHandle.addEntryData(entry.getValue(), slItemMap.get(entry.getKey()));
            // 薪酬项目与业务项目关系
            this.relHandle.addEntryData(entry.getValue(), relMap.get(entry.getKey()));
            // 标准项目
            this.sdHandle.addEntryData(entry.getValue(), sdItemMap.get(entry.getKey()));

            // Tables are saved even when they received no items.
            calTableCollection.add(entry.getValue());
        }

        //保存核算表
        this.deleteCalTableByCalType(delCalPersonIdSet);
        // Deletion runs before the save because the new tables carry the same person and task ids
        // as the old ones. In the reverse order, the delete would remove the rows just saved.
        logger.info("calTable data save start");
        calTableHelper.save(calTableCollection);
        logger.info("calTable data save end");

    }

    /**
     * Removes items that have no result from the list in place, so the caller's list must be
     * modifiable. CalResultVO items are judged by their calculation result value, all others by
     * their item result.
     */
    private void filterNullItem(List<CalResultItem> itemParams) {
        Iterator<CalResultItem> itemIterator = itemParams.iterator();
        while (itemIterator.hasNext()) {
            CalResultItem item = itemIterator.next();
            if (item instanceof CalResultVO) {
                CalResultVO calResult = (CalResultVO)item;
                if (calResult.getCalResultValue() == null) {
                    itemIterator.remove();
                }
                continue;
            }
            if (item.getItemResult() == null) {
                itemIterator.remove();
            }
        }
    }

    /**
     * 删除核算表信息
     *
     * @param calPersonIdSet 核算人员id
     */
    private void deleteCalTable(Set<Long> calPersonIdSet) {
        // 删除表
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        // Deletes every table of these persons within the current task, whatever entries it holds.
        QFilter filter = new QFilter("calpersonid", "in", calPersonIdSet);
        filter.and("caltask", "=", calTaskId);
        helper.deleteByFilter(new QFilter[] {filter});

    }

    private void deleteCalTableByCalType(Set<Long> calPersonIdSet) {
        logger.info("deleteCalTableByCalType start");
        // afterTaxCal updates the loaded tables in place, so deleting them would lose the rows
        // about to be saved.
        if (!SWCStringUtils.equals(calType, "afterTaxCal")) {
            // 预算税后核算不删除
            this.deleteCalTable(calPersonIdSet);
        }
        logger.info("deleteCalTableByCalType end");
    }

    /**
     * 获取核算表信息
     *
     * @return 核算表信息{核算人员ID，核算表对象}
     */
    private Map<Long, DynamicObject> getCalTableMap(SWCDataServiceHelper calTableHelper) {
        // Collects the persons that need a new table.
        Map<Long, DynamicObject> unCalpersonMap = new HashMap<>(16);
        DynamicObject[] calTableArray = null;
        List<Long> calTableIdList = new ArrayList<>(10);

        if ("afterTaxCal".equals(this.calType)) {
            // 预算税后核算
            DynamicObject calPerson = null;
            for (Map.Entry<Long, DynamicObject> entry : this.calPersonMap.entrySet()) {
                calPerson = entry.getValue();
                // 判断核算结果id是否为空
                if (0 != calPerson.getLong("calresultid")) {
                    // In afterTaxCal a nonzero calresultid points at the person's existing table,
                    // which is reused and loaded with its entries. A zero means there is no table
                    // yet, so one is created as in the other types.
                    calPersonMapCalTable.put(entry.getKey(), calPerson.getLong("calresultid"));
                    calTableIdList.add(calPerson.getLong("calresultid"));
                } else {
                    unCalpersonMap.put(entry.getKey(), entry.getValue());
                }

            }
        } else {
            // Every other type creates a new table for every person, and the old ones are deleted
            // just before the save.
            unCalpersonMap = this.calPersonMap;
        }

        // 将核算人员信息，新增到核算表中
        DynamicObjectCollection calTableList = new DynamicObjectCollection();
        // One id per new table, used in iteration order. For example, afterTaxCal with three
        // persons, one of them with calresultid 0, asks for one id and loads two tables.
        long[] ids = DB.genLongIds("hsas_caltable", unCalpersonMap.size());
        int index = 0;
        DynamicObject calTable = null;
        DynamicObject calPerson = null;
        for (Map.Entry<Long, DynamicObject> entry : unCalpersonMap.entrySet()) {
            Long calPersonId = entry.getKey();
            long calTableId = ids[index];
            calPerson = entry.getValue();
            calPersonMapCalTable.put(calPersonId, calTableId);
            index++;

            // 空的DynamicObject
            calTable = calTableHelper.generateEmptyDynamicObject();
            calTable.set("id", calTableId);
            calTable.set("calpersonid", calPersonId);
            // Org, period and task are copied from the person record onto the new table.
            calTable.set("org", calPerson.getLong("org.id"));
            calTable.set("belongperiod", calPerson.getDate("belongperiod"));
            // 核算任务
            calTable.set("caltask", calPerson.getLong("caltask.id"));
            calTable.set("modifytime", new Date());
            calTable.set("modifier", RequestContext.get().getCurrUserId());
            calTableList.add(calTable);
        }

        // A loaded table whose id is not found in this task is simply absent, so that person gets
        // no table and its items are not saved.
        calTableArray = getCalTableData(calTableIdList, calTableHelper);
        calTableList.addAll(Arrays.asList(calTableArray));
        // Tables are keyed by calpersonid, and toMap throws IllegalStateException if two tables
        // share one.
        return calTableList.stream().collect(Collectors.toMap(obj -> obj.getLong("calpersonid"), obj -> obj));
    }

    private DynamicObject[] getCalTableData(List<Long> calTableIdList, SWCDataServiceHelper calTableHelper) {
        // An empty id list skips the query; that is always the case in every type except
        // afterTaxCal.
        if (SWCListUtils.isEmpty(calTableIdList)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("id", "in", calTableIdList);
        filter.and("caltask", "=", calTaskId);
        // Every entry collection is loaded so the handles can add rows after the existing ones
        // and, for support items, merge by item id.
        String fields = "id,calpersonid,belongperiod,org,hsas_calbsentry.seq,hsas_calbsentry.bizitem,"
            + "hsas_calbsentry.bscalblock,hsas_calbsentry.bsstartdate,hsas_calbsentry.bsenddate,"
            + "hsas_calbsentry.bsnumvalue,hsas_calbsentry.bsdatevalue,hsas_calbsentry.bstextvalue,"
            + "hsas_calbsentry.bscalamountvalue,hsas_calbsentry.bsoriamountvalue,hsas_calbsentry.bsoricurrency,"
            + "hsas_calbsentry.bsexratevalue,hsas_calbsentry.bsexratetype,hsas_calbsentry.bsprorationindex,"
            + "hsas_calbsentry.bsproratetype, hsas_calbsentry.bizitemtype," + "hsas_calspentry.seq,"
            + "hsas_calspentry.supportitem,hsas_calspentry.spcalblock,hsas_calspentry.spstartdate,"
            + "hsas_calspentry.spenddate,hsas_calspentry.spnumvalue,hsas_calspentry.spdatevalue,"
            + "hsas_calspentry.sptextvalue,hsas_calspentry.spprorationindex," + "hsas_calbcentry.seq,"
            + "hsas_calbcentry.fetchitem,hsas_calbcentry.bccalblock,hsas_calbcentry.bcstartdate,"
            + "hsas_calbcentry.bcenddate,hsas_calbcentry.bcnumvalue,hsas_calbcentry.bcdatevalue,"
            + "hsas_calbcentry.bctextvalue,hsas_calbcentry.ftprorationindex,"
            + "hsas_caltableentry.seq,hsas_caltableentry.salaryitem,hsas_caltableentry.numvalue,"
            + "hsas_caltableentry.datevalue,hsas_caltableentry.textvalue,hsas_caltableentry.calamountvalue,"
            + "hsas_caltableentry.proportion,hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate,"
            + "hsas_caltableentry.slprorationindex,hsas_caltableentry.resultcover,hsas_caltableentry.diffvalue,"
            + "hsas_calslbsrelentry.seq,hsas_calslbsrelentry.slitem,hsas_calslbsrelentry.bsitem,hsas_calslbsrelentry.relprorationindex,"
            + "hsas_caltableentry.outputcurrency,hsas_caltableentry.exratevalue,hsas_caltableentry.exratetype,hsas_caltableentry.oriamountvalue,"
            + "hsas_calspentry.pretaxvalue,"
            + "hsas_calsdentry.standarditem,hsas_calsdentry.adjproperty,hsas_calsdentry.sdproratetype,"
            + "hsas_calsdentry.sdtextvalue,hsas_calsdentry.sdnumvalue,hsas_calsdentry.sddatevalue,"
            + "hsas_calsdentry.sdcalamountvalue,hsas_calsdentry.adjvalue,hsas_calsdentry.adjcurrency,"
            + "hsas_calsdentry.sdexratevalue,hsas_calsdentry.sdexratetype,"
            + "hsas_calsdentry.sdstartdate,hsas_calsdentry.sdenddate,hsas_calsdentry.sdprorationindex,"
            + "hsas_calsdentry.sddatatype,hsas_calsdentry.adjfrequency,hsas_calsdentry.sdcalblock,hsas_calsdentry.seq";
        DynamicObject[] calTableArray = calTableHelper.query(fields, new QFilter[] {filter});
        return calTableArray;
    }

    // 核算人员id与核算表id的映射
    public Map<Long, Long> getCalPersonMapCalTable() {
        // The map is filled only once saveCalItemData has run, and the live map is returned rather
        // than a copy.
        return this.calPersonMapCalTable;
    }

    /**
     * Removes the persons' tables for the task without saving new ones; as in the save path, it
     * does nothing for afterTaxCal.
     */
    public void deleteCalItemData() {
        deleteCalTableByCalType(calPersonMap.keySet());
    }
}
