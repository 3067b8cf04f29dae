/*
 * Base of the attendance integration handlers for one summary log of a batch: loads the summary's
 * file logs and attendance rows, holds the file / person / item state maps that the subclass
 * fills while checking, groups rows by file, person and item row, checks values against the
 * attendance business item's scale and bounds, builds item logs, and saves the business data, the
 * logs and the updated file logs.
 */
package kd.swc.hscs.business.attintegrate.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.enums.IgnoredStateEnum;
import kd.swc.hsbp.common.enums.ProcessResultEnum;
import kd.swc.hscs.business.attintegrate.IntegrateState;

public abstract class AbstractIntegrateHandler {

    private static final String ITEM_KEY_TPL = "%d_%d_%d";

    protected DynamicObject summaryLog;
    protected Long operator;

    // Attendance rows of the summary: id, attfileid, tagnumber, empposorgrelid, employeeid,
    // assignmentid, attitemid (Long), value (BigDecimal), datastartdate / dataenddate (epoch ms).
    protected List<Map<String, Object>> rows = new ArrayList<>(0);
    protected DynamicObject[] fileLogs = new DynamicObject[0];
    protected List<Long> attFileIds = new ArrayList<>(0);

    protected Map<Long, IntegrateState> fileStateMap = new LinkedHashMap<>(16);
    protected Map<String, IntegrateState> fileEmpPosOrgRelStateMap = new HashMap<>(16);
    protected Map<String, IntegrateState> fileEmpPosOrgRelItemStateMap = new HashMap<>(16);

    protected List<DynamicObject> detailLogCollection = new ArrayList<>(16);
    protected List<DynamicObject> itemDetailLogCollection = new ArrayList<>(16);
    protected List<DynamicObject> bizDataList = new ArrayList<>(16);

    protected SWCDataServiceHelper bizDataService;
    protected SWCDataServiceHelper detailLogService = new SWCDataServiceHelper("hsas_attintegdetaillog");
    private final SWCDataServiceHelper itemDetailLogService = new SWCDataServiceHelper("hsas_attintegitemdetaillog");
    private final SWCDataServiceHelper fileLogService = new SWCDataServiceHelper("hsas_attintegfilelog");

    protected String batchVersionId;

    protected Date earliestAttStartDate;
    protected Date lastAttStartDate;
    protected Date earliestAttEndDate;
    protected Date lastAttEndDate;

    protected AbstractIntegrateHandler(DynamicObject summaryLog, DynamicObject batchLog, Long operator) {
        this.summaryLog = summaryLog;
        this.operator = operator;
        this.batchVersionId = batchLog.getString("batchnumber");
        // The entity key depends on the summary log, so the service is made after it is set.
        this.bizDataService = new SWCDataServiceHelper(getBizDataEntityKey());
    }

    public abstract boolean init();

    public abstract void handleData();

    public abstract String getBizDataEntityKey();

    /**
     * Loads the summary's file logs and the attendance rows of those files.
     */
    public void loadSourceData() {
        Long summaryLogId = summaryLog.getLong("id");
        fileLogs = fileLogService.query("id,attfileid,ignoredstate,processresult",
            new QFilter[] {new QFilter("attintegsumlog", "=", summaryLogId)}, "id");
        attFileIds = new ArrayList<>(fileLogs.length);
        for (DynamicObject fileLog : fileLogs) {
            attFileIds.add(fileLog.getLong("attfileid"));
        }
        QFilter filter = new QFilter("attintegsumlog", "=", summaryLogId);
        filter.and("attfileid", "in", attFileIds);
        rows = new ArrayList<>(16);
        for (DynamicObject data : new SWCDataServiceHelper("hsas_attintegdata").queryOriginalCollection(
            "id,attfileid,tagnumber,empposorgrelid,employeeid,assignmentid,attitemid,value,datastartdate,dataenddate",
            new QFilter[] {filter}, "id")) {
            Map<String, Object> row = new HashMap<>(16);
            for (String key : new String[] {"id", "attfileid", "empposorgrelid", "employeeid", "assignmentid", "attitemid"}) {
                row.put(key, data.getLong(key));
            }
            row.put("tagnumber", data.getString("tagnumber"));
            row.put("value", data.get("value") == null ? null : data.getBigDecimal("value"));
            row.put("datastartdate", epochMillis(data.getDate("datastartdate")));
            row.put("dataenddate", epochMillis(data.getDate("dataenddate")));
            rows.add(row);
        }
    }

    private static Long epochMillis(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Saves the business data of passing files, the person and item logs and the file logs, and
     * writes the file counts and the attendance date range onto the summary log (not saved here).
     * Returns true when no file failed.
     */
    public boolean saveResult() {
        save(bizDataService, bizDataList);
        save(detailLogService, detailLogCollection);
        save(itemDetailLogService, itemDetailLogCollection);
        if (fileLogs.length > 0) {
            fileLogService.save(fileLogs);
        }
        int failCount = 0;
        int ignoredCount = 0;
        for (IntegrateState fileState : fileStateMap.values()) {
            failCount += fileState.isCheckPass() ? 0 : 1;
            ignoredCount += fileState.isIgnored() ? 1 : 0;
        }
        summaryLog.set("successcount", fileStateMap.size() - failCount);
        summaryLog.set("failcount", failCount);
        summaryLog.set("ignoredcount", ignoredCount);
        summaryLog.set("earliestattstartdate", earliestAttStartDate);
        summaryLog.set("lastattstartdate", lastAttStartDate);
        summaryLog.set("earliestattenddate", earliestAttEndDate);
        summaryLog.set("lastattenddate", lastAttEndDate);
        return failCount == 0;
    }

    private static void save(SWCDataServiceHelper service, List<DynamicObject> objs) {
        if (!objs.isEmpty()) {
            service.save(objs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Groups rows: attendance file id -> employment record id -> item row id -> row.
     */
    protected Map<Long, Map<Long, Map<Long, Map<String, Object>>>> groupByFileIdEmpPosOrgRelIdAndSumItemId(
        List<Map<String, Object>> rows) {
        Map<Long, Map<Long, Map<Long, Map<String, Object>>>> dataMap = new LinkedHashMap<>(16);
        for (Map<String, Object> row : rows) {
            dataMap.computeIfAbsent((Long) row.get("attfileid"), key -> new LinkedHashMap<>(16))
                .computeIfAbsent((Long) row.get("empposorgrelid"), key -> new LinkedHashMap<>(16))
                .put((Long) row.get("id"), row);
        }
        return dataMap;
    }

    /**
     * Sets the pass flag, and the reason when given, on the state of every item of one person.
     */
    protected void setItemState(Map<String, IntegrateState> itemStateMap, Long fileId, Long empPosOrgRelId,
        Map<Long, Map<String, Object>> items, BizDataFailStatusEnum reason, boolean checkPass) {
        for (Long itemId : items.keySet()) {
            IntegrateState state = itemStateMap.computeIfAbsent(String.format(ITEM_KEY_TPL, fileId, empPosOrgRelId, itemId),
                key -> new IntegrateState());
            state.setCheckPass(checkPass);
            if (reason != null) {
                state.setReasonCode(reason.getCode());
            }
        }
    }

    /**
     * Fails the items of a failed person that still pass (ignored ones keep their reason) with
     * the person-level reason.
     */
    protected void setReasonToItemOfCheckPass(Map<String, IntegrateState> itemStateMap, Long fileId,
        Long empPosOrgRelId, Map<Long, Map<String, Object>> items, String reasonCode) {
        for (Long itemId : items.keySet()) {
            IntegrateState state = itemStateMap.get(String.format(ITEM_KEY_TPL, fileId, empPosOrgRelId, itemId));
            if (state != null && state.isCheckPass() && !state.isIgnored()) {
                state.setCheckPass(false);
                state.setReasonCode(reasonCode);
            }
        }
    }

    /**
     * Checks a value against the attendance business item: a value must be present, have no more
     * decimals than scalelimit and lie within minvalue / maxvalue where those bounds are set.
     */
    protected boolean checkBigDecimalValue(IntegrateState itemState, DynamicObject attBizItem, BigDecimal value) {
        BizDataFailStatusEnum reason = null;
        if (value == null) {
            reason = BizDataFailStatusEnum.FAILSTATUS_6003;
        } else if (value.stripTrailingZeros().scale() > attBizItem.getInt("scalelimit")) {
            reason = BizDataFailStatusEnum.FAILSTATUS_6007;
        } else if (hasBound(attBizItem, "minvalue", "isminvalnull")
            && value.compareTo(attBizItem.getBigDecimal("minvalue")) < 0) {
            reason = BizDataFailStatusEnum.FAILSTATUS_6008;
        } else if (hasBound(attBizItem, "maxvalue", "ismaxvalnull")
            && value.compareTo(attBizItem.getBigDecimal("maxvalue")) > 0) {
            reason = BizDataFailStatusEnum.FAILSTATUS_6009;
        }
        if (reason == null) {
            return true;
        }
        itemState.setCheckPass(false);
        itemState.setReasonCode(reason.getCode());
        return false;
    }

    private static boolean hasBound(DynamicObject attBizItem, String valueKey, String nullFlagKey) {
        return !attBizItem.getBoolean(nullFlagKey) && attBizItem.get(valueKey) != null;
    }

    /**
     * Builds the item-level log of one attendance row under its person-level detail log.
     */
    protected DynamicObject createItemDetailLog(long detailLogId, Map<String, Object> itemData, IntegrateState itemState,
        long summaryLogId) {
        DynamicObject itemLog = itemDetailLogService.generateEmptyDynamicObject();
        itemLog.set("attintegdetaillog", detailLogId);
        itemLog.set("attintegsumlog", summaryLogId);
        itemLog.set("attfileid", itemData.get("attfileid"));
        itemLog.set("empposorgrel", itemData.get("empposorgrelid"));
        itemLog.set("attitem", itemData.get("attitemid"));
        itemLog.set("tagnumber", itemData.get("tagnumber"));
        itemLog.set("value", itemData.get("value"));
        itemLog.set("ignoredstate", itemState.isIgnored() ? IgnoredStateEnum.YES.getCode() : IgnoredStateEnum.NO.getCode());
        itemLog.set("processresult",
            itemState.isCheckPass() ? ProcessResultEnum.SUCCESS.getCode() : ProcessResultEnum.FAILURE.getCode());
        itemLog.set("reasoncode", itemState.getReasonCode());
        return itemLog;
    }
}
