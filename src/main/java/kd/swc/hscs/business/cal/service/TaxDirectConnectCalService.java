/*
 * Decides which individual-tax interface task to create for a set of payroll calculation details,
 * then asks the hsas service to create it. The public entry loads the calculation task and the
 * calculation persons, then maps each person to this period's tax person record by employee and
 * tax unit. Special-deduction filing is checked first and pension filing second, so at most one
 * task is created per call. Each query helper feeds the next: the task supplies taxstartdate for
 * the period, and the persons supply the employee and tax-unit keys.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 个税直连 - 执行入口服务（路由）
 * <p>
 * 根据个税人员记录（hsas_taxpersonrecord）中专项扣除申报与养老申报的状态，决定创建哪种个税接口任务：
 * 1. 有人存在个税人员记录且专项未申报 → 创建 SPECIAL_DEDUCTION 任务
 * 2. 专项均已申报、有人存在个税人员记录且养老未申报 → 创建 PENSION_REPORT 任务
 * 3. 其余情况 → 创建 TAX_CALCULATE 任务
 * <p>
 * 任务通过 {@code IHSASService.createTaxApiTask} 创建。
 *
 * @see kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum
 */
public class TaxDirectConnectCalService {

    private static final Log logger = LogFactory.getLog(TaxDirectConnectCalService.class);

    private TaxDirectConnectCalService() {
        // 工具类，禁止实例化
    }

    /**
     * 路由判断入口：按申报状态创建对应的个税接口任务
     *
     * @param calTaskId 计算任务ID
     * @param calRecordId 计算记录ID
     * @param calBatchId 计算批次ID
     * @param calPersonIdList 计算明细ID列表
     * @param resultCheck 是否开启结果验算
     */
    public static void triggerTaxCloudCalculation(Long calTaskId, Long calRecordId, Long calBatchId,
                                                   List<Long> calPersonIdList, boolean resultCheck) {
        // The person count is logged null-safely because this log line runs before the null/empty
        // guard below.
        logger.info("triggerTaxCloudCalculation start, taskId={}, recordId={}, batchId={}, personCount={}",
                calTaskId, calRecordId, calBatchId, (calPersonIdList == null ? 0 : calPersonIdList.size()));
        // Nothing is queried and no task is created when the list is null or empty.
        if (calPersonIdList == null || calPersonIdList.isEmpty()) {
            logger.info("triggerTaxCloudCalculation: calPersonIdList is empty, skip");
            return;
        }

        // 查询计算任务
        DynamicObject calTask = queryCalTask(calTaskId);
        // A missing calculation task ends the call after logging, so no task of any type is
        // created.
        if (calTask == null) {
            logger.error("triggerTaxCloudCalculation: calTask is null, taskId={}", calTaskId);
            return;
        }

        // 查询计算人员数据
        List<DynamicObject> calPersonList = queryCalPersonList(calPersonIdList);
        if (calPersonList.isEmpty()) {
            logger.info("triggerTaxCloudCalculation: no calPerson data, taskId={}", calTaskId);
            return;
        }

        // 查询个税人员记录，判断专项和养老申报状态
        Map<Long, DynamicObject> taxPersonRecordMap = queryTaxPersonRecords(calPersonList, calTask);

        // 检查是否有人未提交专项申报
        List<DynamicObject> notDclSpecList = new ArrayList<>();
        // Persons with no tax person record this period are never put in this list, so they alone
        // cannot trigger a SPECIAL_DEDUCTION task.
        for (DynamicObject calPerson : calPersonList) {
            Long calPersonId = calPerson.getLong("id");
            DynamicObject record = taxPersonRecordMap.get(calPersonId);
            if (record != null && !record.getBoolean("hasdclspec")) {
                notDclSpecList.add(calPerson);
            }
        }

        // 组装任务参数（各任务类型共用）
        Map<String, Object> param = new HashMap<>(16);
        param.put("calTaskId", calTaskId);
        param.put("calRecordId", calRecordId);
        param.put("calBatchId", calBatchId);
        param.put("resultCheck", resultCheck);
        // The ids become one comma-separated string, e.g. [101, 102] gives "101,102". It always
        // holds every requested id, even when the task targets a subset or some ids returned no
        // row.
        param.put("calPersonIdList", calPersonIdList.stream()
                .map(String::valueOf).collect(Collectors.joining(",")));

        // Special deduction takes priority: if anyone is unfiled here, the method returns before
        // pension status is examined, so pension filing only counts once all special filings are
        // done.
        if (!notDclSpecList.isEmpty()) {
            // 有人未提交专项申报 → 创建 SPECIAL_DEDUCTION 任务
            logger.info("triggerTaxCloudCalculation: notDclSpecList is not empty, count={}, creating SPECIAL_DEDUCTION task",
                    notDclSpecList.size());
            // Only the persons still missing a special filing are passed as the target list; the
            // shared param map still carries the full id string.
            SWCMServiceUtils.invokeSWCService("hsas", "IHSASService", "createTaxApiTask",
                    new Object[]{TaxApiTaskTypeEnum.SPECIAL_DEDUCTION.getCode(), notDclSpecList, param});
            logger.info("triggerTaxCloudCalculation end (SPECIAL_DEDUCTION), taskId={}", calTaskId);
            return;
        }

        // 检查是否有人未提交养老申报
        List<DynamicObject> notDclPensionList = new ArrayList<>();
        // This runs only when every matched record already has hasdclspec set, so the list holds
        // only persons missing a pension filing.
        for (DynamicObject calPerson : calPersonList) {
            Long calPersonId = calPerson.getLong("id");
            DynamicObject record = taxPersonRecordMap.get(calPersonId);
            if (record != null && !record.getBoolean("hasdclpension")) {
                notDclPensionList.add(calPerson);
            }
        }

        if (!notDclPensionList.isEmpty()) {
            // 有人未提交养老申报 → 创建 PENSION_REPORT 任务
            logger.info("triggerTaxCloudCalculation: notDclPensionList is not empty, count={}, creating PENSION_REPORT task",
                    notDclPensionList.size());
            SWCMServiceUtils.invokeSWCService("hsas", "IHSASService", "createTaxApiTask",
                    new Object[]{TaxApiTaskTypeEnum.PENSION_REPORT.getCode(), notDclPensionList, param});
            logger.info("triggerTaxCloudCalculation end (PENSION_REPORT), taskId={}", calTaskId);
            return;
        }

        // 前置申报均已完成 → 创建 TAX_CALCULATE 任务
        logger.info("triggerTaxCloudCalculation: all pre-declarations done, creating TAX_CALCULATE task, count={}",
                calPersonList.size());
        // The whole person list is passed, including persons with no tax person record.
        SWCMServiceUtils.invokeSWCService("hsas", "IHSASService", "createTaxApiTask",
                new Object[]{TaxApiTaskTypeEnum.TAX_CALCULATE.getCode(), calPersonList, param});
        logger.info("triggerTaxCloudCalculation end (TAX_CALCULATE), taskId={}", calTaskId);
    }

    /**
     * 查询计算任务
     */
    private static DynamicObject queryCalTask(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // taxstartdate must be among these fields, because queryTaxPersonRecords derives the
        // filing period from it.
        String taskFields = "id,number,taxstartdate,taxenddate,startdate,enddate,country.id,calrulev.id,payrolldate";
        return taskHelper.queryOne(taskFields, calTaskId);
    }

    /**
     * 根据计算明细ID列表查询计算人员数据
     */
    private static List<DynamicObject> queryCalPersonList(List<Long> calPersonIdList) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersonArray = calPersonHelper.query(
                "id,employee.id,taxunit.id,calstatus,empnumber,name",
                new QFilter[]{calPersonFilter});
        // An empty mutable list is returned instead of null, so the caller can test isEmpty
        // directly.
        if (calPersonArray == null || calPersonArray.length == 0) {
            return new ArrayList<>(0);
        }
        // Arrays.asList is fixed-size; callers here only read it.
        return Arrays.asList(calPersonArray);
    }

    /**
     * 查询个税人员记录（hsas_taxpersonrecord）
     *
     * @param calPersonList 计算人员列表
     * @param calTask       计算任务（用于取 taxstartdate）
     * @return calPersonId -> taxpersonrecord 的映射
     */
    private static Map<Long, DynamicObject> queryTaxPersonRecords(List<DynamicObject> calPersonList,
                                                                   DynamicObject calTask) {
        // 收集所有 employeeId 和 taxUnitId
        Set<Long> employeeIdSet = new HashSet<>(calPersonList.size());
        Set<Long> taxUnitIdSet = new HashSet<>(calPersonList.size());
        // The key is "employeeId_taxUnitId", e.g. employee 5 in tax unit 9 gives "5_9". Two
        // persons with the same pair would collide, and the later one's id is kept.
        Map<String, Long> employeeTaxUnitToCalPersonMap = new HashMap<>(calPersonList.size());

        for (DynamicObject calPerson : calPersonList) {
            long employeeId = calPerson.getLong("employee.id");
            long taxUnitId = calPerson.getLong("taxunit.id");
            employeeIdSet.add(employeeId);
            taxUnitIdSet.add(taxUnitId);
            employeeTaxUnitToCalPersonMap.put(employeeId + "_" + taxUnitId, calPerson.getLong("id"));
        }

        // 用 taxstartdate 取申报所属期
        String belongPeriod = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyy-MM");

        // 查询 taxpersonrecord
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        // The two IN sets match any employee/tax-unit combination. For example, A in unit 1 and B
        // in unit 2 also match a record (A,2). Such cross pairs are dropped later because their
        // key is missing from the map.
        QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
        filter.and("taxunit.id", "in", taxUnitIdSet);
        filter.and("belongperiod", "=", belongPeriod);

        DynamicObjectCollection records = helper.queryOriginalCollection(
                "id,employee.id,taxunit.id,hasdclspec,hasdclpension,sendstatus",
                new QFilter[]{filter});

        // 按 empId_taxUnitId 建映射，再转成按 calPersonId 的映射
        Map<Long, DynamicObject> resultMap = new HashMap<>(records.size());
        // If several records share one key, the last one returned overwrites the earlier ones for
        // that calculation person.
        for (DynamicObject record : records) {
            String key = record.getLong("employee.id") + "_" + record.getLong("taxunit.id");
            Long calPersonId = employeeTaxUnitToCalPersonMap.get(key);
            if (calPersonId != null) {
                resultMap.put(calPersonId, record);
            }
        }

        // Calculation persons without a matching record are absent from the map, and callers treat
        // that as "no filing needed".
        return resultMap;
    }
}
