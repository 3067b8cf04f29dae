/*
 * Runs a result check scheme (hsas_resultcheckscheme) against the saved results of calculation
 * persons and keeps the check data (hsas_resultcheckdata, one row per rule an item value breaks).
 * Each scheme entry names a salary item (SL) or business item (BS) and its thresholds: the value
 * itself (valueequals, valueless, valuebigger), and, when the scheme switches them on, the increase
 * and the growth in percent against the previous month (chain*) and the same month a year before
 * (year*). The compared value of an earlier period is the sum of the item over the person's salary
 * file in the tasks of the same payroll group that start in that month (proration index 0 only,
 * like the current value). A threshold applies only when the entry holds it. The task's
 * checkpersoncount is the number of its persons with check data still to be prompted.
 */
package kd.swc.hscs.business.cal.result;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.common.vo.CalResultVO;

import org.apache.commons.collections.MapUtils;

public class ResultCheckService {

    private static final Log logger = LogFactory.getLog(ResultCheckService.class);

    private static final String CHECK_VALUE = "1";

    private static final String CHECK_CHAIN_INCREASE = "2";

    private static final String CHECK_CHAIN_GROWTH = "3";

    private static final String CHECK_YEAR_INCREASE = "4";

    private static final String CHECK_YEAR_GROWTH = "5";

    private static final String CHECK_DATA = "hsas_resultcheckdata";

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public void saveResultCheckData(DynamicObject checkScheme, Map<Long, DynamicObject> successCalMap,
            List<CalResultVO> salaryResults, List<Map<String, Object>> bizResults, DynamicObject task) {
        Map<String, DynamicObject> ruleMap = new HashMap<>(16);
        for (DynamicObject rule : checkScheme.getDynamicObjectCollection("valueentry")) {
            ruleMap.put(rule.getString("itemtype") + "_" + rule.getLong("itemid"), rule);
        }
        // person id -> item key -> current value
        Map<Long, Map<String, BigDecimal>> valueMap = new HashMap<>(16);
        if (salaryResults != null) {
            for (CalResultVO result : salaryResults) {
                valueMap.computeIfAbsent(result.getCalPersonId(), k -> new HashMap<>(16))
                        .put("SL_" + result.getSalaryItemId(), result.getCalAmountValue());
            }
        }
        if (bizResults != null) {
            for (Map<String, Object> result : bizResults) {
                valueMap.computeIfAbsent(MapUtils.getLong(result, "calPersonId"), k -> new HashMap<>(16))
                        .put("BS_" + MapUtils.getLong(result, "itemId"), (BigDecimal) result.get("itemResult"));
            }
        }
        Map<Long, Long> personFileMap = new HashMap<>(successCalMap.size());
        successCalMap.forEach((personId, person) -> personFileMap.put(personId, person.getLong("salaryfile.id")));
        Set<Long> fileIds = new HashSet<>(personFileMap.values());
        boolean chain = checkScheme.getBoolean("chainincrease") || checkScheme.getBoolean("chaingrowth");
        boolean year = checkScheme.getBoolean("yearincrease") || checkScheme.getBoolean("yeargrowth");
        Map<Long, Map<String, BigDecimal>> chainMap = chain ? loadCompareValues(task, fileIds, 1) : new HashMap<>(0);
        Map<Long, Map<String, BigDecimal>> yearMap = year ? loadCompareValues(task, fileIds, 12) : new HashMap<>(0);

        SWCDataServiceHelper helper = new SWCDataServiceHelper(CHECK_DATA);
        List<DynamicObject> rows = new ArrayList<>(10);
        for (Map.Entry<Long, Map<String, BigDecimal>> personEntry : valueMap.entrySet()) {
            Long fileId = personFileMap.get(personEntry.getKey());
            for (Map.Entry<String, BigDecimal> itemEntry : personEntry.getValue().entrySet()) {
                DynamicObject rule = ruleMap.get(itemEntry.getKey());
                BigDecimal value = itemEntry.getValue();
                if (rule == null || value == null) {
                    continue;
                }
                List<Object[]> breaks = new ArrayList<>(2);
                if (isSet(rule, "valueequals") && value.compareTo(rule.getBigDecimal("valueequals")) == 0
                        || isOutside(value, rule, "valueless", "valuebigger")) {
                    breaks.add(new Object[]{CHECK_VALUE, null, value});
                }
                compare(breaks, checkScheme, rule, value, getValue(chainMap, fileId, itemEntry.getKey()), "chain",
                        CHECK_CHAIN_INCREASE, CHECK_CHAIN_GROWTH);
                compare(breaks, checkScheme, rule, value, getValue(yearMap, fileId, itemEntry.getKey()), "year",
                        CHECK_YEAR_INCREASE, CHECK_YEAR_GROWTH);
                for (Object[] checkBreak : breaks) {
                    rows.add(createCheckData(helper, task, personEntry.getKey(), fileId, rule, value, checkBreak));
                }
            }
        }
        logger.info("saveResultCheckData,taskId={},checkDataSize={}", task.getLong("id"), rows.size());
        if (!rows.isEmpty()) {
            helper.save(rows.toArray(new DynamicObject[0]));
        }
        reCount(task.getLong("id"));
    }

    /**
     * Removes the check data of the persons in the task and recounts the task. The calculation type
     * does not narrow the removal, since every check covers the items of both calculation blocks.
     */
    public void deleteCheckDataAndReCount(List<Long> calPersonIds, String calType, long taskId) {
        logger.info("deleteCheckDataAndReCount,taskId={},calType={}", taskId, calType);
        if (SWCListUtils.isEmpty(calPersonIds)) {
            return;
        }
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("calpersonid", "in", calPersonIds);
        new SWCDataServiceHelper(CHECK_DATA).deleteByFilter(new QFilter[]{filter});
        reCount(taskId);
    }

    /**
     * Purges the task's check data that was marked not to be prompted again; such rows are not
     * counted, so the count stays as it is.
     */
    public void delCheckNotPromptData(Long taskId) {
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("isprompt", "=", false);
        new SWCDataServiceHelper(CHECK_DATA).deleteByFilter(new QFilter[]{filter});
    }

    private void compare(List<Object[]> breaks, DynamicObject checkScheme, DynamicObject rule, BigDecimal value,
            BigDecimal before, String kind, String increaseType, String growthType) {
        if (before == null) {
            return;
        }
        BigDecimal increase = value.subtract(before);
        if (checkScheme.getBoolean(kind + "increase")
                && isOutside(increase, rule, kind + "increaseless", kind + "increasebigger")) {
            breaks.add(new Object[]{increaseType, before, increase});
        }
        // A growth against zero has no percentage and is not checked.
        if (checkScheme.getBoolean(kind + "growth") && before.signum() != 0) {
            BigDecimal growth = increase.multiply(HUNDRED).divide(before.abs(), 2, RoundingMode.HALF_UP);
            if (isOutside(growth, rule, kind + "growthless", kind + "growthbigger")) {
                breaks.add(new Object[]{growthType, before, growth});
            }
        }
    }

    private boolean isSet(DynamicObject rule, String key) {
        return rule.get(key) != null;
    }

    private boolean isOutside(BigDecimal value, DynamicObject rule, String lessKey, String biggerKey) {
        return isSet(rule, lessKey) && value.compareTo(rule.getBigDecimal(lessKey)) < 0
                || isSet(rule, biggerKey) && value.compareTo(rule.getBigDecimal(biggerKey)) > 0;
    }

    private BigDecimal getValue(Map<Long, Map<String, BigDecimal>> map, Long fileId, String itemKey) {
        Map<String, BigDecimal> fileValues = map.get(fileId);
        return fileValues == null ? null : fileValues.get(itemKey);
    }

    private DynamicObject createCheckData(SWCDataServiceHelper helper, DynamicObject task, Long calPersonId,
            Long fileId, DynamicObject rule, BigDecimal value, Object[] checkBreak) {
        DynamicObject row = helper.generateEmptyDynamicObject();
        row.set("caltask", task.getLong("id"));
        row.set("calpersonid", calPersonId);
        row.set("salaryfile", fileId);
        row.set("itemtype", rule.getString("itemtype"));
        row.set("itemid", rule.getLong("itemid"));
        row.set("itemnumber", rule.getString("itemnumber"));
        row.set("itemname", rule.getString("itemname"));
        row.set("workbenchshow", rule.getBoolean("workbenchshow"));
        row.set("checktype", checkBreak[0]);
        row.set("itemvalue", value);
        row.set("comparevalue", checkBreak[1]);
        row.set("checkvalue", checkBreak[2]);
        row.set("isprompt", true);
        row.set("creator", RequestContext.get().getCurrUserId());
        row.set("createtime", new Date());
        return row;
    }

    /**
     * Salary file id -> item key -> summed value of the month that lies monthsBack before the
     * task's start, over the other tasks of the task's payroll group starting in that month.
     */
    private Map<Long, Map<String, BigDecimal>> loadCompareValues(DynamicObject task, Set<Long> fileIds,
            int monthsBack) {
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>(16);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(task.getDate("startdate"));
        calendar.add(Calendar.MONTH, -monthsBack);
        Date from = SWCDateTimeUtils.firstDayOfMonth(calendar.getTime());
        Date to = SWCDateTimeUtils.lastDayOfMonth(calendar.getTime());
        QFilter taskFilter = new QFilter("payrollgroup.id", "=", task.getLong("payrollgroup.id"));
        taskFilter.and("startdate", ">=", from);
        taskFilter.and("startdate", "<=", to);
        taskFilter.and("id", "!=", task.getLong("id"));
        Set<Long> taskIds = new HashSet<>(4);
        new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalCollection("id", new QFilter[]{taskFilter})
                .forEach(row -> taskIds.add(row.getLong("id")));
        if (taskIds.isEmpty() || fileIds.isEmpty()) {
            return result;
        }
        QFilter personFilter = new QFilter("caltask.id", "in", taskIds);
        personFilter.and("salaryfile.id", "in", fileIds);
        personFilter.and("calresultid", ">", 0L);
        Map<Long, Long> tableFileMap = new HashMap<>(16);
        new SWCDataServiceHelper("hsas_calperson")
                .queryOriginalCollection("id,salaryfile.id,calresultid", new QFilter[]{personFilter})
                .forEach(row -> tableFileMap.put(row.getLong("calresultid"), row.getLong("salaryfile.id")));
        if (tableFileMap.isEmpty()) {
            return result;
        }
        DynamicObject[] calTables = new SWCDataServiceHelper("hsas_caltable").query(
                "id,hsas_caltableentry,hsas_calbsentry", new QFilter[]{new QFilter("id", "in", tableFileMap.keySet())});
        for (DynamicObject calTable : calTables) {
            Map<String, BigDecimal> fileValues = result.computeIfAbsent(tableFileMap.get(calTable.getLong("id")),
                    k -> new HashMap<>(16));
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                if (entry.getInt("slprorationindex") == 0) {
                    fileValues.merge("SL_" + entry.getLong("salaryitem.id"), entry.getBigDecimal("calamountvalue"),
                            BigDecimal::add);
                }
            }
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_calbsentry")) {
                fileValues.merge("BS_" + entry.getLong("bizitem.id"), entry.getBigDecimal("bscalamountvalue"),
                        BigDecimal::add);
            }
        }
        return result;
    }

    /** Counts and writes under a lock per task, so that the last count written is the latest. */
    private void reCount(long taskId) {
        try (DLock lock = DLock.create("_swcResultCheckReCount_" + taskId)) {
            if (lock.tryLock(30000L)) {
                countAndWrite(taskId);
            } else {
                logger.error("reCount lock timeout,taskId={}", taskId);
            }
        }
    }

    private void countAndWrite(long taskId) {
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("isprompt", "=", true);
        Set<Long> personIds = new HashSet<>(16);
        new SWCDataServiceHelper(CHECK_DATA).queryOriginalCollection("calpersonid", new QFilter[]{filter})
                .forEach(row -> personIds.add(row.getLong("calpersonid")));
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject calTask = taskHelper.queryOne("id,checkpersoncount", taskId);
        if (calTask == null) {
            return;
        }
        calTask.set("checkpersoncount", personIds.size());
        taskHelper.updateOne(calTask);
    }
}
