/*
 * Callable that releases the salary slips of one chunk of calculation persons of a batch. It reads
 * the persons, their calculation results of the task (the total rows of hsas_caltableentry) and the
 * salary items that the slip view shows, and builds one new slip version per person: the view's
 * items with their values, rounded by the task currency's scale (amounts) or the item's data
 * precision (numbers), the total and net salary of the task's rule, and in a new-style view the
 * payroll group's summary views. The content is encrypted with the view's encryption service. A
 * person without calculation results is not given a slip and is marked release-failed; the others
 * are marked released. The outcome is cached as a record DTO under a random key, then saved at once
 * (sync constructor, filling the caller's response map) or announced by a save message (async).
 */
package kd.swc.hscs.business.thread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.encrypt.MultiEncryptNewService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.salaryslip.SaveCalSalarySlipRecord;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

public class CalSalaryReleaseThreadTask implements Callable<String> {
    private static final Log log = LogFactory.getLog(CalSalaryReleaseThreadTask.class);
    private static final String ENTRY = "hsas_caltableentry.";
    private RequestContext requestContext;
    private List<Long> calList;
    private CalSalarySlipViewDTO view;
    private MultiEncryptNewService encryptService;
    private String calBatchId;
    private String recordId;
    private String operationType;
    private CalTaskInfo taskInfo;
    private Map<Long, Integer> dataPrecisionMap;
    private Boolean isUseOldView;
    private Map<Long, Map<String, Object>> responseMap;
    private Boolean isSyn;

    /** Asynchronous constructor: the outcome is announced by a save message. */
    public CalSalaryReleaseThreadTask(RequestContext requestContext, List<Long> calList, CalSalarySlipViewDTO view,
        MultiEncryptNewService encryptService, String calBatchId, String recordId, String operationType,
        CalTaskInfo taskInfo, Map<Long, Integer> dataPrecisionMap, Boolean isUseOldView) {
        this(requestContext, calList, view, encryptService, calBatchId, recordId, operationType, taskInfo,
            dataPrecisionMap, isUseOldView, new HashMap<>());
        this.isSyn = Boolean.FALSE;
    }

    /** Synchronous constructor: the outcome is saved on this thread and written into responseMap. */
    public CalSalaryReleaseThreadTask(RequestContext requestContext, List<Long> calList, CalSalarySlipViewDTO view,
        MultiEncryptNewService encryptService, String calBatchId, String recordId, String operationType,
        CalTaskInfo taskInfo, Map<Long, Integer> dataPrecisionMap, Boolean isUseOldView,
        Map<Long, Map<String, Object>> responseMap) {
        this.requestContext = requestContext;
        this.calList = calList;
        this.view = view;
        this.encryptService = encryptService;
        this.calBatchId = calBatchId;
        this.recordId = recordId;
        this.operationType = operationType;
        this.taskInfo = taskInfo;
        this.dataPrecisionMap = dataPrecisionMap == null ? new HashMap<>() : dataPrecisionMap;
        this.isUseOldView = isUseOldView;
        this.responseMap = responseMap;
        this.isSyn = Boolean.TRUE;
    }

    @Override
    public String call() {
        RequestContext.copyAndSet(requestContext);
        log.info("begin release call,calBatchId={},thread name = {}", calBatchId, Thread.currentThread().getName());
        List<CalSalarySlipDTO> slipList = new ArrayList<>(calList.size());
        List<CalSalarySlipPersonRecordDTO> personList = new ArrayList<>(calList.size());
        try {
            Map<Long, DynamicObject> personMap = queryCalPersons();
            Map<Long, Map<Long, DynamicObject>> resultMap = queryCalResults();
            Map<Long, DynamicObject> itemMap = querySalaryItems();
            for (Long calPersonId : calList) {
                DynamicObject person = personMap.get(calPersonId);
                Map<Long, DynamicObject> results = resultMap.get(calPersonId);
                CalSalarySlipPersonRecordDTO personRecord;
                if (person == null || results == null) {
                    log.error("{} calPersonId={}", ResManager.loadKDString("核算名单没有核算结果，不发布工资条。",
                        "CalSalaryReleaseThreadTask_0", "swc-hscs-business", new Object[0]), calPersonId);
                    personRecord = new CalSalarySlipPersonRecordDTO(ReleaseStateEnum.RELEASEFAILED.getCode(), calPersonId);
                } else {
                    slipList.add(buildSlip(calPersonId, person, results, itemMap));
                    personRecord = new CalSalarySlipPersonRecordDTO(ReleaseStateEnum.RELEASED.getCode(), calPersonId);
                }
                // The stored flag is carried over, since the saver writes it back onto the person.
                personRecord.setNeedPayDetail(person == null ? null : person.getBoolean("isneedpaydetail"));
                personList.add(personRecord);
            }
            CalSalarySlipUtils.setCalSalarySlipList("success", slipList, "1");
        } catch (Exception e) {
            log.error("Release call fail,calBatchId={}", calBatchId, e);
            personList = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASEFAILED.getCode(), calList);
            slipList = null;
        }
        saveResult(personList, slipList);
        return null;
    }

    private Map<Long, DynamicObject> queryCalPersons() {
        QFilter filter = new QFilter("id", "in", calList);
        Map<Long, DynamicObject> personMap = new HashMap<>(calList.size());
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(
            "id,employee.id,salaryfile.id,salaryfilev.id,isneedpaydetail", filter.toArray())) {
            personMap.put(person.getLong("id"), person);
        }
        return personMap;
    }

    /** Person id to salary item id to its total result row (proration index 0) of this task. */
    private Map<Long, Map<Long, DynamicObject>> queryCalResults() {
        QFilter filter = new QFilter("calpersonid", "in", calList);
        filter.and("caltask.id", "=", taskInfo.getTaskId());
        filter.and(ENTRY + "slprorationindex", "=", 0);
        String fields = "calpersonid," + ENTRY + "salaryitem.id," + ENTRY + "calamountvalue," + ENTRY + "numvalue,"
            + ENTRY + "textvalue," + ENTRY + "datevalue";
        Map<Long, Map<Long, DynamicObject>> resultMap = new HashMap<>(calList.size());
        for (DynamicObject row : new SWCDataServiceHelper("hsas_caltable").queryOriginalCollection(fields, filter.toArray())) {
            resultMap.computeIfAbsent(row.getLong("calpersonid"), k -> new HashMap<>(16))
                .put(row.getLong(ENTRY + "salaryitem.id"), row);
        }
        return resultMap;
    }

    /** The items that the view shows, and the total and net salary items of the task's rule. */
    private Map<Long, DynamicObject> querySalaryItems() {
        Set<Long> itemIds = new LinkedHashSet<>(view.getItemIdList());
        itemIds.add(taskInfo.getTotalSalaryItemId());
        itemIds.add(taskInfo.getNetSalaryItemId());
        QFilter filter = new QFilter("id", "in", itemIds);
        Map<Long, DynamicObject> itemMap = new HashMap<>(itemIds.size());
        for (DynamicObject item : new SWCDataServiceHelper("hsbs_salaryitem").queryOriginalCollection(
            "id,name,datatype.id,dataprecision.id", filter.toArray())) {
            itemMap.put(item.getLong("id"), item);
        }
        return itemMap;
    }

    private CalSalarySlipDTO buildSlip(Long calPersonId, DynamicObject person, Map<Long, DynamicObject> results,
        Map<Long, DynamicObject> itemMap) {
        Map<String, Object> content = new LinkedHashMap<>(16);
        content.put("caption", view.getCaption());
        content.put("remark", view.getRemark());
        content.put("payrolldate", formatDate(taskInfo.getPayrollDate()));
        content.put("startdate", formatDate(taskInfo.getStartDate()));
        content.put("enddate", formatDate(taskInfo.getEndDate()));
        List<Map<String, Object>> items = new ArrayList<>(view.getItemIdList().size());
        for (Long itemId : view.getItemIdList()) {
            DynamicObject result = results.get(itemId);
            DynamicObject item = itemMap.get(itemId);
            // An item of the view that the person has no result for is left off the slip.
            if (result == null || item == null) {
                continue;
            }
            Map<String, Object> itemContent = new LinkedHashMap<>(4);
            itemContent.put("id", itemId);
            itemContent.put("name", item.getString("name"));
            itemContent.put("value", itemValue(result, item));
            itemContent.put("payout", taskInfo.getPayItemIdSet().contains(itemId));
            items.add(itemContent);
        }
        content.put("items", items);
        content.put("total", itemValue(results.get(taskInfo.getTotalSalaryItemId()), itemMap.get(taskInfo.getTotalSalaryItemId())));
        content.put("net", itemValue(results.get(taskInfo.getNetSalaryItemId()), itemMap.get(taskInfo.getNetSalaryItemId())));
        // Summary views belong to new-style views only.
        if (!Boolean.TRUE.equals(isUseOldView)) {
            content.put("sumviews", taskInfo.getSalarySlipSumViewList());
        }

        CalSalarySlipDTO slip = new CalSalarySlipDTO();
        slip.setPrimaryKey(DB.genLongId("hsas_salaryslip"));
        slip.setUpdate(Boolean.FALSE);
        slip.setCalpersonId(calPersonId);
        slip.setEmployeeId(person.getLong("employee.id"));
        slip.setSalaryfileId(person.getLong("salaryfile.id"));
        slip.setSalaryfilevId(person.getLong("salaryfilev.id"));
        slip.setPayrolldate(taskInfo.getPayrollDate());
        slip.setCalcount(taskInfo.getCalCount());
        slip.setStartdate(taskInfo.getStartDate());
        slip.setEnddate(taskInfo.getEndDate());
        slip.setCaption(view.getCaption());
        slip.setRemark(view.getRemark());
        slip.setSalaryviewId(view.getSalaryViewId());
        slip.setSalaryviewvId(view.getSalaryViewVId());
        slip.setEncryptType(view.getEncryptType());
        slip.setEncryptLevel(view.getEncryptLevel());
        slip.setLastVersion("1");
        slip.setMsgdtos(view.getMsgdtos());
        slip.setStructureJsonString(encryptService.encrypt(JSON.toJSONString(content)));
        return slip;
    }

    /** The shown value of a result: text, date, or a number rounded half up; null without a result. */
    private String itemValue(DynamicObject result, DynamicObject item) {
        if (result == null || item == null) {
            return null;
        }
        long dataType = item.getLong("datatype.id");
        if (dataType == DataTypeEnum.STRING.getDbId()) {
            return result.getString(ENTRY + "textvalue");
        }
        if (dataType == DataTypeEnum.DATE.getDbId()) {
            return formatDate(result.getDate(ENTRY + "datevalue"));
        }
        boolean amount = dataType == DataTypeEnum.AMOUNT.getDbId();
        BigDecimal value = result.getBigDecimal(ENTRY + (amount ? "calamountvalue" : "numvalue"));
        if (value == null) {
            return null;
        }
        Integer scale = dataType == DataTypeEnum.INTEGER.getDbId() ? Integer.valueOf(0)
            : amount ? taskInfo.getCalCurrencyScale() : dataPrecisionMap.get(item.getLong("dataprecision.id"));
        return (scale == null ? value : value.setScale(scale, RoundingMode.HALF_UP)).toPlainString();
    }

    private static String formatDate(Date date) {
        return SWCDateTimeUtils.format(date, "yyyy-MM-dd");
    }

    private void saveResult(List<CalSalarySlipPersonRecordDTO> personList, List<CalSalarySlipDTO> slipList) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
        Long calTaskId = taskInfo == null ? null : taskInfo.getTaskId();
        CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId, calTaskId, calBatchId, operationType, personList, slipList);
        recordDTO.setSyn(isSyn);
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
