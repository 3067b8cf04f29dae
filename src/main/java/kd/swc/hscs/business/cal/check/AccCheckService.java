/*
 * Blocks calculation or rollback for payroll persons whose salary result was since calculated at a
 * higher count in another task. Both public entry points lead into checkAccIndexIsMax. It loads
 * the persons' details in the current task, the highest-count details of the same results in other
 * non-retro tasks, and the owning acc settings, then compares counts per result. calTaskId and
 * recordId are fixed for each instance. The rollback path also moves rejected persons into
 * calDetailList as failure details.
 */
package kd.swc.hscs.business.cal.check;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hscs.business.cal.rollback.helper.TaxPushHelper;

/**
 * @Description 薪资核算校验服务
 */
public class AccCheckService {

    private static final Log log = LogFactory.getLog(AccCheckService.class);

    /**
     * The task under check: current details are queried by it, and later counts are sought only in
     * other tasks.
     */
    private Long calTaskId;

    /**
     * Used only in log lines and in the failure details created for rejected persons.
     */
    private Long recordId;

    public AccCheckService(Long calTaskId, Long recordId) {
        this.calTaskId = calTaskId;
        this.recordId = recordId;
    }

    /**
     * 校验当前记录是否最大算薪次数(回算时)
     * 
     * @param allCalPersonArr
     * @param calDetailList
     */
    @Deprecated
    public DynamicObject[] checkAccForCancelCal(DynamicObject[] allCalPersonArr,
        DynamicObjectCollection calDetailList) {
        // Passes a throwaway tips map, so acc names tolerated as out-of-order are not returned to
        // the caller.
        return checkAccForCancelCal(allCalPersonArr, calDetailList, new HashMap<Long, Set<String>>(0));
    }

    /**
     * 校验当前记录是否最大算薪次数(回算时)
     * 
     * @param allCalPersonArr
     * @param calDetailList
     * @param accCheckTipsMap
     */
    public DynamicObject[] checkAccForCancelCal(DynamicObject[] allCalPersonArr,
        DynamicObjectCollection calDetailList, Map<Long, Set<String>> accCheckTipsMap) {
        log.info("checkAccForCancelCal start,recordId = {}", recordId);
        // Null or empty input yields an empty array rather than null, and calDetailList is left
        // untouched.
        if (allCalPersonArr == null || allCalPersonArr.length == 0) {
            return new DynamicObject[0];
        }
        // Keyed by person id; duplicate ids in the array would make Collectors.toMap throw
        // IllegalStateException.
        Map<Long, DynamicObject> calPersonMap = Arrays.asList(allCalPersonArr).stream()
            .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        List<Long> calPersonIdList = calPersonMap.keySet().stream().collect(Collectors.toList());
        Map<Long, String> errorMap = checkAccIndexIsMax(calPersonIdList, "cancelcal", accCheckTipsMap);
        // With no errors the original array itself is returned, not a copy.
        if (errorMap.size() == 0) {
            return allCalPersonArr;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        DynamicObject calPerson = null;
        // 将回算失败的算薪人员从结果集中删除，并用回算失败信息填充明细
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            // Every error key comes from a detail filtered by these same ids, so the removal finds
            // a person. It drops out of the returned array while a CHECK_FAIL/FAIL detail carries
            // its message.
            calPerson = calPersonMap.remove(entry.getKey());
            calDetailList.add(TaxPushHelper.createCalDetail(type, calPerson, entry.getValue(), recordId,
                FailureTypeEnum.CHECK_FAIL.getCode(), CalStatusEnum.FAIL.getCode()));
        }
        // The survivors' order follows the HashMap, not the input array.
        DynamicObject[] newCalPersonArray = new DynamicObject[calPersonMap.size()];
        calPersonMap.values().toArray(newCalPersonArray);
        log.info("checkAccForCancelCal end,recordId = {}", recordId);
        return newCalPersonArray;
    }

    /**
     * 校验当前记录是否最大算薪次数(算薪时)
     * 
     * @param calPersonIdList
     * @return
     */
    @Deprecated
    public Map<Long, String> checkAccForCal(List<Long> calPersonIdList) {
        return checkAccForCal(calPersonIdList, new HashMap<Long, Set<String>>(0));
    }

    /**
     * 校验当前记录是否最大算薪次数(算薪时)
     * 
     * @param calPersonIdList
     * @param accCheckTipsMap
     * @return
     */
    public Map<Long, String> checkAccForCal(List<Long> calPersonIdList, Map<Long, Set<String>> accCheckTipsMap) {
        // Returns person id to message, and persons absent from it passed. accCheckTipsMap is
        // filled as a side effect and must be mutable.
        return checkAccIndexIsMax(calPersonIdList, "cal", accCheckTipsMap);
    }

    /**
     * 检查算薪结果是否最大算薪次数
     * 
     * @param calPersonIdList
     * @param type
     *            cal/cancelcal 算薪/回算
     * @param accCheckTipsMap
     * @return
     */
    private Map<Long, String> checkAccIndexIsMax(List<Long> calPersonIdList, String type,
        Map<Long, Set<String>> accCheckTipsMap) {
        log.info("checkAccIndexIsMax start,recordId = {}", recordId);
        Map<Long, String> errorMap = new HashMap<>(16);
        log.info("getAccDetailsData start,recordId = {}", recordId);
        // 先根据核算人员id获取当前在该任务(calTaskId)中的算薪结果
        DynamicObjectCollection accDetailsList = getAccDetailsData(calPersonIdList);
        log.info("getAccDetailsData end,recordId = {}", recordId);
        // Persons with no result in this task cannot conflict, so everyone passes and no tips are
        // written.
        if (accDetailsList.isEmpty()) {
            return errorMap;
        }
        // 算薪失败信息
        String calErrorMsg = ResManager.loadKDString(
            "核算人员在多个核算任务中进行了薪资计算，只能重新计算最近一次进行计算的核算任务{0}，或者先回滚该核算任务后才能在当前核算任务中再计算。",
            "AccCheckService_1", "swc-hscs-business", new Object[0]);
        // 回算失败信息
        String cancelCalMsg = ResManager.loadKDString(
            "核算人员在多个核算任务中进行了薪资计算，请按计算的先后顺序倒序进行回滚，最近一次进行计算的核算任务为{0}。", "AccCheckService_0",
            "swc-hscs-business", new Object[0]);
        // 当前核算人员的算薪结果Id列表
        List<Long> accResultIdList = accDetailsList.stream().map(obj -> obj.getLong("accresult.id"))
            .collect(Collectors.toList());
        // Only details with index above 1 from other non-retro tasks reach this map, so a result
        // calculated just once elsewhere never blocks anyone.
        log.info("getMaxIndexAccMap start,recordId = {}", recordId);
        // 算薪结果Id -> 核算结果中算薪次数最大的核算结果
        Map<Long, DynamicObject> maxIndexAccMap = getMaxIndexAccMap(accResultIdList);
        log.info("getMaxIndexAccMap end,recordId = {}", recordId);
        // 核算人员id -> (算薪结果Id -> 这位核算人员在当前核算任务中核算结果的明细)
        Map<Long, Map<Long, DynamicObject>> accDetailMap = getAccDetailMap(accDetailsList);
        // 算薪结果Id -> 薪资核算信息/核算结果信息
        Map<Long, DynamicObject> accResultInfoMap = getAccInfoDataMapByAccResultId(accResultIdList);
        Set<String> tempAccNameSet = null;
        DynamicObject tempAccResultInfo = null;
        DynamicObject tempAcc = null;
        // 遍历每位核算人员的算薪结果
        for (Map.Entry<Long, Map<Long, DynamicObject>> entry : accDetailMap.entrySet()) {
            // A fresh set per person collects the names of accs whose conflict is tolerated.
            tempAccNameSet = new HashSet<>(16);
            for (Map.Entry<Long, DynamicObject> accEntry : entry.getValue().entrySet()) {
                // 核算结果中算薪次数最大的核算结果
                tempAcc = maxIndexAccMap.get(accEntry.getKey());
                // No later calculation of this result elsewhere, so there is nothing to compare.
                if (tempAcc == null) {
                    continue;
                }
                // 算薪次数比当前核算任务中的大，且不是当前核算任务
                if ((tempAcc.getInt("index") > accEntry.getValue().getInt("index"))
                    && tempAcc.getLong("caltask.id") != accEntry.getValue().getLong("caltask.id")) {
                    // 获取薪资核算信息
                    tempAccResultInfo = accResultInfoMap.get(tempAcc.getLong("accresult.id"));
                    // Example: this task holds result 100 at index 2 and another task holds it at
                    // index 3. Since 3 > 2 and the tasks differ, the person is flagged. If the acc
                    // has isacccalnoorder set, its name is kept as a tip and the next result is
                    // checked instead.
                    if (tempAccResultInfo != null && tempAccResultInfo.getBoolean("acc.isacccalnoorder")) {
                        tempAccNameSet.add(tempAccResultInfo.getString("acc.name"));
                        continue;
                    }
                    // Any type other than "cal" gets the rollback wording.
                    if ("cal".equals(type)) {
                        errorMap.put(entry.getKey(), MessageFormat.format(calErrorMsg, tempAcc.getString("caltask.name")));
                    } else {
                        errorMap.put(entry.getKey(),
                            MessageFormat.format(cancelCalMsg, tempAcc.getString("caltask.name")));
                    }
                    // The first blocking result decides the message and the person's remaining
                    // results are skipped, so the tips set may be partial.
                    break;
                }
            }
            // Written for every person with a current detail, flagged ones included, replacing any
            // set already stored under that id.
            accCheckTipsMap.put(entry.getKey(), tempAccNameSet);
        }
        log.info("checkAccIndexIsMax end,recordId = {}", recordId);
        return errorMap;
    }

    private Map<Long, DynamicObject> getAccInfoDataMapByAccResultId(List<Long> accResultIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
        // Maps each result id to its acc's no-order flag and name, read in the loop above.
        QFilter filter = new QFilter("id", "in", accResultIdList);
        DynamicObjectCollection accResultList = helper.queryOriginalCollection("id,acc.isacccalnoorder,acc.name",
            new QFilter[] {filter});
        return accResultList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
    }

    private Map<Long, Map<Long, DynamicObject>> getAccDetailMap(DynamicObjectCollection accDetailsList) {
        Map<Long, Map<Long, DynamicObject>> accDetailMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        // 核算人员id -> (算薪结果Id -> 这位核算人员在当前核算任务中核算结果的明细)
        for (DynamicObject obj : accDetailsList) {
            // getOrDefault does not store the new inner map, hence the put after it. Two details
            // of one person with the same result id keep only the last.
            tempMap = accDetailMap.getOrDefault(obj.getLong("calpersonid"), new HashMap<>(16));
            tempMap.put(obj.getLong("accresult.id"), obj);
            accDetailMap.put(obj.getLong("calpersonid"), tempMap);
        }
        return accDetailMap;
    }

    private Map<Long, DynamicObject> getMaxIndexAccMap(List<Long> accResultIdList) {
        DynamicObjectCollection list = getMaxIndexAccDetailsData(accResultIdList);
        Map<Long, DynamicObject> maxIndexAccMap = new HashMap<>(16);
        // 由于上一步是根据accResultId 、 index 排序的，因此这里可以直接去重
        for (DynamicObject obj : list) {
            // The query sorts by result id ascending, then index descending, so the first row per
            // result has its highest count and later rows are ignored.
            if (!maxIndexAccMap.containsKey(obj.getLong("accresult.id"))) {
                maxIndexAccMap.put(obj.getLong("accresult.id"), obj);
            }
        }
        return maxIndexAccMap;
    }

    /**
     * 获取这些核算人员的薪资核算结果中次数最大的核算结果
     * 
     * @param accResultIdList
     *            核算结果id列表
     * @return
     */
    private DynamicObjectCollection getMaxIndexAccDetailsData(List<Long> accResultIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        // The conditions added below narrow this to other tasks, index above 1 and non-retro tasks
        // only.
        QFilter qFilter = new QFilter("accresult", "in", accResultIdList);
        // 非当前算薪任务
        qFilter.and("caltask", "!=", calTaskId);
        // 算薪次数大于1
        qFilter.and("index", ">", Integer.valueOf(1));
        // 非回溯核算任务
        qFilter.and(new QFilter("caltask.isretrotask", "=", Boolean.FALSE));
        // 按算薪结果Id排序，同一算薪结果下按算薪次数倒序排序
        String fields = "id,caltask.id,caltask.name,accresult.id,index";
        // getMaxIndexAccMap relies on this sort order to pick the highest count per result.
        return helper.queryOriginalCollection(fields, new QFilter[] {qFilter}, "accresult.id asc,index desc");
    }

    /**
     * 根据Id获取这些核算人员的薪资核算结果(当前算薪任务)
     * 
     * @param calPersonIdList
     *            核算人员id列表
     * @return
     */
    private DynamicObjectCollection getAccDetailsData(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        // Current-task details for the given persons; each row links a person to a result and its
        // count here.
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        qFilter.and("calpersonid", "in", calPersonIdList);
        String fields = "id,caltask.id,caltask.name,accresult.id,calpersonid,index";
        return helper.queryOriginalCollection(fields, new QFilter[] {qFilter});
    }
}
