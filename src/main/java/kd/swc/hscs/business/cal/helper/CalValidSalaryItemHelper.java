/*
 * For each calculation person of a task, the unique codes of the salary items that may be
 * calculated for them: the items the person's salary file holds in the task's period (its item
 * qualification) that are also items of the task's calculation rule, restricted for pre-tax and
 * after-tax runs to the pre-tax ("0") or after-tax ("1") block. A person without any such item
 * gets an empty set, and the calculation then fails that person.
 */
package kd.swc.hscs.business.cal.helper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;

public class CalValidSalaryItemHelper {

    private static final Log log = LogFactory.getLog(CalValidSalaryItemHelper.class);

    private final List<Long> calPersonIds;

    /**
     * Kept as text and read with Long.valueOf when the task is loaded, so it must hold a numeric
     * id.
     */
    private final String calTaskId;

    /**
     * Picks the calculation block: after-tax types keep block "1", pre-tax types keep block "0",
     * and any other type keeps every rule item.
     */
    private final String calType;

    private final String traceId;

    public CalValidSalaryItemHelper(List<Long> calPersonIds, String calTaskId, String calType, String traceId) {
        this.calPersonIds = calPersonIds;
        this.calTaskId = calTaskId;
        this.calType = calType;
        this.traceId = traceId;
    }

    /**
     * Each call queries again. Duplicate person ids collapse into one key. A person id not found
     * in hsas_calperson has no file, so it gets an empty set.
     */
    public HashMap<Long, HashSet<String>> getCalPersonAndRelationSIUniqueCodeMap() {
        HashMap<Long, HashSet<String>> personItemMap = new HashMap<>(calPersonIds.size());
        if (calPersonIds.isEmpty()) {
            return personItemMap;
        }
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,startdate,enddate,calrulev.id",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(calTaskId))});
        // The rule's item map is built first because its ids become the item list that the file
        // lookup below is limited to.
        Map<Long, String> ruleItemCodeMap = getRuleItemCodeMap(task.getLong("calrulev.id"));
        Map<Long, Long> personFileMap = new HashMap<>(calPersonIds.size());
        DynamicObjectCollection persons = new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,salaryfile.id",
                new QFilter[]{new QFilter("id", "in", calPersonIds)});
        for (DynamicObject person : persons) {
            personFileMap.put(person.getLong("id"), person.getLong("salaryfile.id"));
        }
        CalParamCacheInfo period = new CalParamCacheInfo();
        period.setStartDate(task.getDate("startdate"));
        period.setEndDate(task.getDate("enddate"));
        List<String> ruleItemIds = new ArrayList<>(ruleItemCodeMap.size());
        // The period object takes the rule item ids as strings, so each Long id is converted.
        ruleItemCodeMap.keySet().forEach(id -> ruleItemIds.add(String.valueOf(id)));
        period.setCalRuleItemIdList(ruleItemIds);
        Map<Long, HashSet<Long>> fileItemMap;
        try {
            // Persons who share a salary file add its id only once, through the HashSet. A date
            // parse failure in the lookup becomes a KDBizException.
            fileItemMap = SalaryCalServiceHelper.getFileSalaryItemMap(period, new ArrayList<>(new HashSet<>(personFileMap.values())));
        } catch (ParseException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
        for (Long calPersonId : calPersonIds) {
            HashSet<String> codes = new HashSet<>(16);
            HashSet<Long> itemIds = fileItemMap.get(personFileMap.get(calPersonId));
            if (itemIds != null) {
                // Items the file holds that are not rule items of the chosen block map to null and
                // are dropped, as are empty codes. For example, file items {1, 2, 3} with a rule
                // map {1:"A", 3:""} give {"A"}.
                itemIds.stream().map(ruleItemCodeMap::get).filter(SWCStringUtils::isNotEmpty).forEach(codes::add);
            }
            personItemMap.put(calPersonId, codes);
        }
        log.info("getCalPersonAndRelationSIUniqueCodeMap end,traceId = {},calTaskId = {},persons = {}", traceId, calTaskId, personItemMap.size());
        return personItemMap;
    }

    /** Salary item id to unique code, for the rule's items of the blocks this calType computes. */
    private Map<Long, String> getRuleItemCodeMap(long calRuleVid) {
        QFilter filter = new QFilter("id", "=", calRuleVid);
        // The block filter works on the rule's item entries, so each returned row is one salary
        // item of the rule in the block that calType computes.
        if ("afterTaxCal".equals(calType) || "reAfterTaxCal".equals(calType)) {
            filter.and("calruleitementry.salaryitem.calblock", "=", "1");
        } else if ("preTaxCal".equals(calType) || "onlyPreTaxCal".equals(calType)) {
            filter.and("calruleitementry.salaryitem.calblock", "=", "0");
        }
        DynamicObjectCollection rows = new SWCDataServiceHelper("hsas_calrule").queryOriginalCollection(
                "calruleitementry.salaryitem.id,calruleitementry.salaryitem.uniquecode", new QFilter[]{filter});
        Map<Long, String> itemCodeMap = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // If the same item id comes back in more than one row, the last code read wins.
            itemCodeMap.put(row.getLong("calruleitementry.salaryitem.id"), row.getString("calruleitementry.salaryitem.uniquecode"));
        }
        return itemCodeMap;
    }
}
