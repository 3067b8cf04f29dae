/*
 * Serializes salary calculation and rollback per global person through the hsas_salarycalmutex
 * table. Callers first run checkRepeatAndBuildMap to collapse the detail rows to one per global
 * person, then call addSalaryCalMutexData. Under a cluster-wide lock, that method runs
 * checkPersonHrIsCaling, which removes every person already in the table from the map and routes
 * each one to existDataList (same type, task and salary file) or errorMap. It then inserts rows
 * for the persons still left. Both output collections, and the map itself, are changed in place.
 */
package kd.swc.hscs.business.cal.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryCalMutexUtils {

    private static final Log LOGGER = LogFactory.getLog(SalaryCalMutexUtils.class);

    /**
     * 
     * @Description 检查核算人员是否已在互斥表中，将冲突信息写入errorMap，可重新处理的数据写入existDataList
     * @param personIndexMap key:全局人员 value:核算明细数据，
     * @param errorMap 错误信息map
     * @param calType 核算类型：1、计算，2、回滚
     * @param calTaskId 核算任务ID
     * @param existDataList 已经存在的数据列表(互斥表中存在且类型、核算任务、薪资档案都相同的核算明细数据)
     */
    public static void checkPersonHrIsCaling(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap, String calType, Long calTaskId, List<DynamicObject> existDataList) {
        // An empty map returns before the query, so no IN filter is built from an empty set, and
        // errorMap and existDataList are left untouched.
        if (personIndexMap.size() == 0) {
            return;
        }
        // 查询互斥表的数据
        DynamicObjectCollection calMutexDataList = getSalaryCalMutexData(personIndexMap.keySet());

        DynamicObject calPerson = null;
        // 根据互斥表数据，从人员索引中移除已存在的人员，并记录可重新处理的数据或错误信息
        for (DynamicObject obj : calMutexDataList) {
            // Removing the entry is what leaves the map holding only persons absent from the
            // table, which the caller then saves. If two table rows share one global person, only
            // the first finds an entry; the second gets null and is skipped.
            calPerson = personIndexMap.remove(obj.getLong("globalperson"));
            if (calPerson == null) {
                continue;
            }
            // 核算互斥中的数据，类型、核算任务ID、薪资档案都相同的核算明细数据才可以重新处理
            if (SWCStringUtils.equals(calType, obj.getString("type")) && (obj.getLong("caltask.id") == calTaskId)
                && 
                (calPerson.getLong("salaryfile.id") == obj.getLong("salaryfile.id"))
                ) {
                existDataList.add(calPerson);
            } else {
                // errorMap is keyed by the detail row id, not by the global person id used as the
                // map key.
                errorMap.put(calPerson.getLong("id"), getMsgByType(obj, calType));
            }
        }
    }

    /**
     * The outer branch picks the wording for the current action (only "1" counts as calculation;
     * any other value is treated as rollback). The inner switch picks the wording for the blocking
     * row's type. Types other than "1" and "2" name the modifier's number and name instead of a
     * task number.
     */
    private static String getMsgByType(DynamicObject obj, String calType) {
        String msg = "";
        if ("1".equals(calType)) {
            switch (obj.getString("type")) {
                case "1":
                    // 核算人员已存在薪资档案在“{0}”核算任务中计算，请在其计算完成后，再在当前核算任务中进行计算。
                    msg = ResManager.loadKDString(
                            "核算人员已存在薪资档案在“{0}”核算任务中计算，请在其计算完成后，再在当前核算任务中进行计算。", 
                            "SalaryCalMutexUtils_0",
                            "swc-hscs-business",
                            new Object[] { obj.getString("caltask.number") });
                    break;
                case "2":
                    // 核算人员已存在薪资档案在“{0}”核算任务中计算回滚，请在其计算回滚完成后，再在当前核算任务中进行计算。
                    msg = ResManager.loadKDString(
                            "核算人员已存在薪资档案在“{0}”核算任务中计算回滚，请在其计算回滚完成后，再在当前核算任务中进行计算。", 
                            "SalaryCalMutexUtils_2",
                            "swc-hscs-business",
                            new Object[] { obj.getString("caltask.number") });
                    break;
                default:
                    // 核算人员的累加结果数据正在被“{0}{1}”用户操作，请等待其他用户操作完成后再进行计算。
                    msg = ResManager.loadKDString(
                            "核算人员的累加结果数据正在被“{0}{1}”用户操作，请等待其他用户操作完成后再进行计算。",
                            "SalaryCalMutexUtils_3",
                            "swc-hscs-business",
                            new Object[] { obj.getString("modifier.number"),
                                    obj.getString("modifier.name") });
                    break;
            }
        } else {
            switch (obj.getString("type")) {
                case "1":
                    // 核算人员已存在薪资档案在“{0}”核算任务中计算，请在其计算完成后，再在当前核算任务中进行计算回滚。
                    msg = ResManager.loadKDString(
                            "核算人员已存在薪资档案在“{0}”核算任务中计算，请在其计算完成后，再在当前核算任务中进行计算回滚。", 
                            "SalaryCalMutexUtils_4",
                            "swc-hscs-business",
                            new Object[] { obj.getString("caltask.number") });
                    break;
                case "2":
                    // 核算人员已存在薪资档案在“{0}”核算任务中计算回滚，请在其计算回滚完成后，再在当前核算任务中进行计算回滚。
                    msg = ResManager.loadKDString(
                            "核算人员已存在薪资档案在“{0}”核算任务中计算回滚，请在其计算回滚完成后，再在当前核算任务中进行计算回滚。",
                            "SalaryCalMutexUtils_1",
                            "swc-hscs-business",
                            new Object[] { obj.getString("caltask.number") });
                    break;
                default:
                    // 核算人员的累加结果数据正在被“{0}{1}”用户操作，请等待其他用户操作完成后再进行计算回滚。
                    msg = ResManager.loadKDString(
                            "核算人员的累加结果数据正在被“{0}{1}”用户操作，请等待其他用户操作完成后再进行计算回滚。",
                            "SalaryCalMutexUtils_5",
                            "swc-hscs-business",
                            new Object[] { obj.getString("modifier.number"), 
                                    obj.getString("modifier.name") });
                    break;
            }
        }
        return msg;
    }

    /**
     * 
     * @Description 添加核算人员的互斥信息
     * @param personIndexMap key:全局人员 value:核算明细数据，
     * @param errorMap 错误信息map
     * @param type 类型：1、计算，2、回滚
     * @param calTaskId 核算任务ID
     * @param existDataList 已经存在的数据列表(互斥表中存在且类型、核算任务、薪资档案都相同的核算明细数据)
     */
    public static void addSalaryCalMutexData(Map<Long, DynamicObject> personIndexMap, Map<Long, String> errorMap, String type,
            long calTaskId, List<DynamicObject> existDataList) {
        // Every caller uses the same fixed key, so all mutex checks and inserts run one at a time,
        // whatever the task.
        final String lockKey = "_swc_hscs_salarycal";
        // try-with-resources closes the lock on every path, including when the check or save
        // throws.
        try (DLock lock = DLock.create(lockKey);) {
            LOGGER.info("start try lock...");
            // 申请锁，超时等待时间30秒，如果获取不到锁，则返回false
            if (lock.tryLock(30000L)) {
                // 业务处理
                LOGGER.info(" get locked...");
                // 检查核算互斥表，已经存在的人员，
                checkPersonHrIsCaling(personIndexMap, errorMap, type, calTaskId, existDataList);

                // 将剩余数据加入到核算互斥表中
                if (!personIndexMap.isEmpty()) {
                    saveSalaryCalMutexData(personIndexMap, calTaskId, type);
                }

            } else {
                // When the lock is not obtained within 30 seconds, no check or save runs, and the
                // call fails so that the caller does not go on with unchecked persons.
                LOGGER.error("addSalaryCalmutex_tryLock fail");
                throw new KDBizException(ResManager.loadKDString(
                        "核算人员互斥校验获取锁超时，请稍后重试。",
                        "SalaryCalMutexUtils_6",
                        "swc-hscs-business"));
            }
        } catch (final Exception e) {
            // Any failure, including one from the query or the save, is logged and rethrown as
            // KDBizException, with an empty code and the original message.
            LOGGER.error("addSalaryCalMutex error.", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    /**
     * 
     * @Description 过滤重复数据，构造人员索引Map
     * @param calPersonArr 核算明细数据
     * @param errorMap 错误信息
     * @param type 类型：1、计算，2、回滚
     * @return Map<Long, DynamicObject> key:全局人员，value:明细数据
     */
    public static Map<Long, DynamicObject> checkRepeatAndBuildMap(DynamicObject[] calPersonArr, Map<Long, String> errorMap, String type) {
        LOGGER.info("checkRepeatAndBuildMap-start,errorMap size is {}", errorMap.size());
        Map<Long, DynamicObject> personIndexMap = new HashMap<>(16);
        // A null or empty array yields an empty map, which later makes checkPersonHrIsCaling
        // return at once.
        if (calPersonArr == null || calPersonArr.length == 0) {
            return personIndexMap;
        }
        for (DynamicObject obj : calPersonArr) {
            // The first detail seen for a global person wins, and later ones become errors.
            // Example: details id 1 and id 2, both for person 9, give map {9: detail 1} and
            // errorMap {2: repeat message}.
            if (personIndexMap.containsKey(obj.getLong("employee.globalperson.id"))) { // 重复数据直接放入errorMap，并且不在运行下面逻辑，跳过这条数据
                errorMap.put(obj.getLong("id"), getRepeatMsgByType(type, obj.getString("caltask.number")));
            } else { // 正常数据放入personIndexMap
                personIndexMap.put(obj.getLong("employee.globalperson.id"), obj);
            }
        }
        LOGGER.info("checkRepeatAndBuildMap-end,errorMap size is {}", errorMap.size());
        return personIndexMap;
    }

    /**
     * Unlike getMsgByType, the task number here comes from the duplicate detail itself, and only
     * the two action wordings exist.
     */
    private static String getRepeatMsgByType(String type, String calTaskName) {
        String msg = "";
        if ("1".equals(type)) {
            // 核算人员已存在薪资档案在“{0}”核算任务中计算，请在其计算完成后，再在当前核算任务中进行计算。
            msg = ResManager.loadKDString(
                    "核算人员已存在薪资档案在“{0}”核算任务中计算，请在其计算完成后，再在当前核算任务中进行计算。",
                    "SalaryCalMutexUtils_0",
                    "swc-hscs-business",
                    new Object[] { calTaskName });
        } else {
            // 核算人员已存在薪资档案在“{0}”核算任务中计算回滚，请在其计算回滚完成后，再在当前核算任务中进行计算回滚。
            msg = ResManager.loadKDString(
                    "核算人员已存在薪资档案在“{0}”核算任务中计算回滚，请在其计算回滚完成后，再在当前核算任务中进行计算回滚。", 
                    "SalaryCalMutexUtils_1",
                    "swc-hscs-business",
                    new Object[] { calTaskName });
        }
        return msg;
    }

    // 根据全局人员idSet查询互斥表数据
    private static DynamicObjectCollection getSalaryCalMutexData(Set<Long> globalPersonIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        // This selects every row for the given persons, whatever the task or type. The selected
        // fields are exactly those that checkPersonHrIsCaling and getMsgByType read.
        QFilter filter = new QFilter("globalperson", "in", globalPersonIdSet);
        return helper.queryOriginalCollection(
                "caltask.number,caltask.id,globalperson,type,salaryfile.id,modifier.number,modifier.name",
                new QFilter[] { filter });
    }

    // 保存核算人员互斥信息
    private static void saveSalaryCalMutexData(Map<Long, DynamicObject> personIndexMap, long calTaskId, String type) {
        LOGGER.info("saveSalaryCalMutexData start");
        DynamicObjectCollection calMutexCollection = new DynamicObjectCollection();
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType("hsas_salarycalmutex");
        DynamicObject calMutex = null;

        // One row per remaining person stores the task, salary file and type, so later checks can
        // decide between reuse and conflict by comparing them.
        for (Map.Entry<Long, DynamicObject> entry : personIndexMap.entrySet()) {
            calMutex = (DynamicObject) entityType.createInstance();
            calMutex.set("caltask", calTaskId);
            calMutex.set("globalperson", entry.getKey());
            calMutex.set("employee", entry.getValue().getLong("employee.id"));
            calMutex.set("salaryfile", entry.getValue().getLong("salaryfile.id"));
            calMutex.set("createtime", new Date());
            calMutex.set("modifytime", new Date());
            calMutex.set("type", type);
            // The current user becomes the creator and modifier; getMsgByType shows this modifier
            // to callers blocked by a row of another type.
            calMutex.set("creator", RequestContext.get().getCurrUserId());
            calMutex.set("modifier", RequestContext.get().getCurrUserId());
            calMutexCollection.add(calMutex);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarycalmutex");
        // All new rows are saved in one batch while the lock is still held.
        helper.save(calMutexCollection);
        LOGGER.info("saveSalaryCalMutexData end");
    }
}
