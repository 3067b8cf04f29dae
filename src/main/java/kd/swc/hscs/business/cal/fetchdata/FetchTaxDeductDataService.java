/*
 * Copies tax-deduction data entered in HR into the per-person item results used by the payroll
 * calculation, and reverses the usage records later. fetchTaxDeductData reads the task's tax start
 * date and calculation rule, then collects the rule's salary items of the matching data source. It
 * maps each calculation person to an employee, tax unit and salary file, and loads the employees'
 * hsas_taxdeduct rows for that period. Only items the person's salary file takes part in are
 * written into slItemResultMap. It returns the deduction record each person used.
 * deleteTaxDeductUseRecord removes hsas_taxdatauserecord rows and clears isused on records no
 * other usage row still points to.
 */
package kd.swc.hscs.business.cal.fetchdata;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalResultVO;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 取HR系统中录入的累计数据，集成到薪资核算的计算过程中
 */
public class FetchTaxDeductDataService {
    private static final Log logger = LogFactory.getLog(FetchTaxDeductDataService.class);

    /**
     * 薪算人员ID列表
     */
    private List<Long> calPersonIdList;
    /**
     * 计算任务参数
     */
    private CalParamVO calParam;

    /**
     * 外部传入的项目结果Map，按人员存放项目编码和取值
     */
    private Map<Long, Map<String, Object>> slItemResultMap;
    private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap;

    /**
     * Keyed by salary file ID; holds the item IDs that file takes part in, used to filter which
     * fetched values are written.
     */
    private Map<Long, HashSet<Long>> fileItemMap;

    private Map<Long, Map<String, CalResultVO>> amountResultCoverMap;

    private Map<Long, Map<String, Map<String, CalResultVO>>> amountSectionResultCoverMap;

    /**
     * 汇率缓存
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap;

    /**
     * Leaves every field null, so on such an instance only deleteTaxDeductUseRecord is usable,
     * since it reads no fields.
     */
    public FetchTaxDeductDataService() {
    }

    /**
     * The maps are kept by reference, so values written later into slItemResultMap land directly
     * in the caller's map.
     */
    public FetchTaxDeductDataService(List<Long> calPersonIdList, CalParamVO calParam,
        Map<Long, Map<String, Object>> slItemResultMap, Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap,
        Map<Long, HashSet<Long>> fileItemMap) {
        this.calPersonIdList = calPersonIdList;
        this.calParam = calParam;
        this.slItemResultMap = slItemResultMap;
        this.slItemSectionResultMap = slItemSectionResultMap;
        this.fileItemMap = fileItemMap;

        this.amountResultCoverMap = new HashMap<>(16);
        this.amountSectionResultCoverMap = new HashMap<>(16);
        this.exrateCacheMap = new HashMap<>(16);
    }

    public Map<Long, Long> fetchTaxDeductData() {
        logger.info("fetchTaxDeductData begin,calBatchId = {}", calParam.getCalBatchId());

        // Termination calculations return an empty map, so nothing is written and no usage is
        // reported.
        if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
            // 离职核算跳过此步骤
            return new HashMap<>();
        }

        // When the task has a tax start date it is formatted as six digits, year then month, to
        // match belongperiod in getTaxDeductData.
        String taxPeriod = "";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskObj = helper.queryOriginalOne("taxstartdate,calrulev.id", new QFilter[] {new QFilter("id", "=", calParam.getCalTaskId())});
        Date taxStartDate = taskObj.getDate("taxstartdate");
        if (taxStartDate != null) {
            taxPeriod = SWCDateTimeUtils.format(taxStartDate, "yyyyMM");
        }

        // Order matters: the item list and person mapping both bound the deduction query, and the
        // person mapping is reused to spread results per person.
        List<Long> itemIdList = getTaxDeductItemIdList(taskObj);
        Map<Long, Map<String, Long>> personEmployeeMap = assemblePersonInfoMap();

        Map<Long, Map<Long, List<Map<String, Object>>>> taxDeductDataMap = getTaxDeductData(taxPeriod, itemIdList,
            personEmployeeMap);
        return assembleTaxDeductData(taxDeductDataMap, personEmployeeMap);
    }

    /**
     * Looks up each person's employee data under that person's own tax unit, so data entered for
     * the same employee under another tax unit is ignored. Accepted values are stored under the
     * item's unique code, replacing any value already there for that code.
     */
    private Map<Long, Long> assembleTaxDeductData(Map<Long, Map<Long, List<Map<String, Object>>>> taxDeductDataMap,
        Map<Long, Map<String, Long>> personEmployeeMap) {
        Map<Long, Long> personTaxDeductMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Long>> personEntry : personEmployeeMap.entrySet()) {
            Long personId = personEntry.getKey();
            Map<String, Long> personMap = personEntry.getValue();
            Long taxUnitId = personMap.get("taxUnitId");
            Long employeeId = personMap.get("employeeId");
            Long salaryFileId = personMap.get("salaryFileId");

            HashSet<Long> validItemSet = fileItemMap.get(salaryFileId);
            // Created before the empty checks, so every person gets a result map even when no
            // deduction data exists.
            Map<String, Object> itemResultMap = slItemResultMap.computeIfAbsent(personId, single -> new HashMap<>(16));
            Map<Long, List<Map<String, Object>>> employeeDataMap = taxDeductDataMap.get(employeeId);
            if (MapUtils.isEmpty(employeeDataMap)) {
                continue;
            }
            List<Map<String, Object>> itemDatas = employeeDataMap.get(taxUnitId);
            if (SWCListUtils.isEmpty(itemDatas)) {
                continue;
            }
            for (Map<String, Object> itemData : itemDatas) {
                String itemCode = itemData.get("itemCode") + "";
                Long itemId = (Long) itemData.get("itemId");
                // 排除没参与薪资核算的薪资档案对应的取值项目的值
                if (validItemSet.contains(itemId)) {
                    BigDecimal itemValue = (BigDecimal) itemData.get("itemValue");
                    itemResultMap.put(itemCode, itemValue);
                    // 记录人员与所用累计数据的对应关系
                    personTaxDeductMap.putIfAbsent(personId, (Long) itemData.get("taxDeductId"));
                }
            }
        }
        return personTaxDeductMap;
    }

    /**
     * Builds employee ID, then tax unit ID, then a list of item rows. Because entry fields are
     * selected, each returned row is one entry line; a record with three item lines gives three
     * rows sharing the same id.
     */
    private Map<Long, Map<Long, List<Map<String, Object>>>> getTaxDeductData(String taxPeriod, List<Long> itemIdList,
        Map<Long, Map<String, Long>> personEmployeeMap) {
        Map<Long, Map<Long, List<Map<String, Object>>>> taxDeductDataMap = new HashMap<>(16);
        // Several calculation persons can share one employee; the set queries each employee once.
        Set<Long> employeeIdSet = personEmployeeMap.values().stream().map(single -> single.get("employeeId")).collect(
            Collectors.toSet());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdeduct");
        QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
        filter.and("belongperiod", "=", taxPeriod);
        // 只读取按这些项目录入的数据
        filter.and("entryentity.salaryitem.id", "in", itemIdList);
        DynamicObjectCollection taxDeductObjs = helper.queryOriginalCollection(
            "id,employee.id,taxunit.id,entryentity.salaryitem.id,entryentity.salaryitem.uniquecode,entryentity.value",
            new QFilter[] {filter});
        for (DynamicObject taxDeductObj : taxDeductObjs) {
            Long employeeId = taxDeductObj.getLong("employee.id");
            Long taxUnitId = taxDeductObj.getLong("taxunit.id");
            String uniqueCode = taxDeductObj.getString("entryentity.salaryitem.uniquecode");
            BigDecimal value = taxDeductObj.getBigDecimal("entryentity.value");
            Long itemId = taxDeductObj.getLong("entryentity.salaryitem.id");
            Map<Long, List<Map<String, Object>>> singleDataMap = taxDeductDataMap.computeIfAbsent(employeeId,
                single -> new HashMap<>(16));
            List<Map<String, Object>> itemDataList = singleDataMap.computeIfAbsent(taxUnitId, single -> new ArrayList<>());
            Map<String, Object> singleItemMap = new HashMap<>(3);
            singleItemMap.put("itemCode", uniqueCode);
            singleItemMap.put("itemValue", value);
            // The record ID is carried on every item row so assembleTaxDeductData can report which
            // record a person used.
            singleItemMap.put("taxDeductId", taxDeductObj.getLong("id"));
            singleItemMap.put("itemId", itemId);
            itemDataList.add(singleItemMap);
        }
        return taxDeductDataMap;
    }

    /**
     * One map per calculation person, holding three IDs under the keys read by
     * assembleTaxDeductData; persons not returned by the query are absent and therefore get no
     * values.
     */
    private Map<Long, Map<String, Long>> assemblePersonInfoMap() {
        Map<Long, Map<String, Long>> personInfoMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id,employee.id,taxunit.id",
            new QFilter[] {new QFilter("id", "in", calPersonIdList)});
        for (DynamicObject personObj : personObjs) {
            Map<String, Long> personMap = personInfoMap.computeIfAbsent(personObj.getLong("id"), single -> new HashMap<>(0));
            personMap.put("employeeId", personObj.getLong("employee.id"));
            personMap.put("taxUnitId", personObj.getLong("taxunit.id"));
            personMap.put("salaryFileId", personObj.getLong("salaryfile.id"));
        }
        return personInfoMap;
    }

    /**
     * Loads the full rule by its version ID and keeps the salary item of each entry whose
     * datasource code equals "5"; if none match, the list is empty.
     */
    private List<Long> getTaxDeductItemIdList(DynamicObject taskObj) {
        Long calRuleVid = taskObj.getLong("calrulev.id");
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRuleObj = ruleHelper.queryOne(calRuleVid);
        DynamicObjectCollection itemEntry = calRuleObj.getDynamicObjectCollection("calruleitementry");
        List<Long> itemIdList = new ArrayList<>(10);
        for (DynamicObject entry : itemEntry) {
            if (SWCStringUtils.equals("5", entry.getString("datasource"))) {
                itemIdList.add(entry.getLong("salaryitem.id"));
            }
        }
        return itemIdList;
    }

    /**
     * Deletes the usage rows for the given persons and resets isused to "0" on deduction records
     * whose usage rows are all being deleted. For example, if record T is used by persons A and
     * B, deleting A's rows finds two usage rows for T, so T stays marked used.
     */
    public void deleteTaxDeductUseRecord(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdatauserecord");
        QFilter filter = new QFilter("calperson", "in", calPersonIdList);
        DynamicObjectCollection taxDeductUsRecordObjs = helper.queryOriginalCollection("id,taxdeductid,calperson",
            new QFilter[] {filter});
        // No usage rows means nothing to reset or delete.
        if (SWCListUtils.isEmpty(taxDeductUsRecordObjs)) {
            return;
        }
        List<Long> taxDeductUsRecordIdList = new ArrayList<>(taxDeductUsRecordObjs.size());
        List<Long> taxDeductIdList = new ArrayList<>(taxDeductUsRecordObjs.size());
        for (DynamicObject taxDeductUsRecord : taxDeductUsRecordObjs) {
            taxDeductUsRecordIdList.add(taxDeductUsRecord.getLong("id"));
            taxDeductIdList.add(taxDeductUsRecord.getLong("taxdeductid"));
        }
        // This second query counts usage rows of every person for those records, not only the
        // persons passed in.
        filter = new QFilter("taxdeductid", "in", taxDeductIdList);
        DynamicObjectCollection existRecordObjs = helper.queryOriginalCollection("id,taxdeductid", new QFilter[] {filter});
        Map<Long, List<DynamicObject>> taxDeductUsRecordMap =
            existRecordObjs.stream().collect(Collectors.groupingBy(taxDeductUsRecord -> taxDeductUsRecord.getLong("taxdeductid")));
        List<Long> needUpdateUsedList =
            taxDeductUsRecordMap.entrySet().stream()
                .filter(entry -> entry.getValue().stream()
                    .allMatch(row -> taxDeductUsRecordIdList.contains(row.getLong("id"))))
                .map(entry -> entry.getKey())
                .collect(Collectors.toList());
        if (!SWCListUtils.isEmpty(needUpdateUsedList)) {
            SWCDataServiceHelper taxDeductHelper = new SWCDataServiceHelper("hsas_taxdeduct");
            // Full objects are loaded so the flag, modifier and modify time are saved together.
            DynamicObject[] taxDeductObjs = taxDeductHelper.loadDynamicObjectArray(needUpdateUsedList.toArray(new Long[] {}));
            for (DynamicObject taxDeductObj : taxDeductObjs) {
                taxDeductObj.set("isused", "0");
                taxDeductObj.set("modifier", RequestContext.get().getCurrUserId());
                taxDeductObj.set("modifytime", new Date());
            }
            taxDeductHelper.update(taxDeductObjs);
        }

        // Usage rows are deleted only after the counts were taken, since the counts depend on them
        // still existing.
        helper.delete(taxDeductUsRecordIdList.toArray(new Long[] {}));
    }
}
