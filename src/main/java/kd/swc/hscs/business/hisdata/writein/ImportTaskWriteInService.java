/*
 * Moves imported payroll rows with status 4 out of temporary data and into their calculation
 * tasks, grouping the work by calculation task and giving fixed-size slices to a thread pool.
 * writeIn first reads the distinct task parameters once, sizes batches from the migration
 * template's entry count, and works out which base data each type 3 business item comes from. For
 * each task it then pages through the temporary rows in id order and checks every salary file
 * number against the task itself, against rows already seen for that task and against other
 * regular tasks of the same period. It passes the resulting failure reasons with each slice to
 * ImportTaskWriteInAsyncTask. The main thread waits on a CountDownLatch before fetching the next
 * page, so pages of one task never run at the same time.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬数据导入 写入实现类
 */
public class ImportTaskWriteInService {

    private static final Log logger = LogFactory.getLog(ImportTaskWriteInService.class);
    /**
     * These bounds clamp the slice size computed from IDEAL_DATA_COUNT divided by the template
     * entry count, so one slice holds roughly that many item values.
     */
    private static final int MAX_BATCH_SIZE = 500;
    private static final int MIN_BATCH_SIZE = 100;
    private static final int IDEAL_DATA_COUNT = 50000;
    public static final String KEY_ITEM_ID = "itemid";
    public static final String KEY_ITEM_TYPE = "itemtype";
    /**
     * Template entries whose itemtype equals this value are the only ones looked up in
     * hsbs_bizitem by getBizItemTypeMap.
     */
    public static final String FIELD_ITEM_TYPE_BS = "3";

    /**
     * 通过启用且需写入的固定属性，将临时数据中的值填充至计算人员
     *
     * @param calPerson     计算人员
     * @param preCalPerson  临时数据
     * @deprecated 已废弃
     */
    @Deprecated
    public static void copyFixedFieldsToCalPerson(DynamicObject calPerson, DynamicObject preCalPerson) {
        //查询所有启用的固定属性
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fixedfield");
        // Only fixed fields that are enabled and flagged for write-in are copied; with none found
        // the method returns without touching calPerson.
        QFilter qFilter = new QFilter("iswritein", "=", true);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection queryResult = helper.queryOriginalCollection("id,number", new QFilter[]{qFilter});
        if (queryResult == null || queryResult.isEmpty()) {
            return;
        }
        //将临时数据中的值填充至计算人员
        for (DynamicObject fixedField : queryResult) {
            String fixedFieldNumber = fixedField.getString("number");
            if (SWCStringUtils.isEmpty(fixedFieldNumber)) {
                continue; // 如果标识为空，跳过
            }
            // 不能包含.,否则找不到导航字段
            String numberWhithoutDot = fixedFieldNumber;
            // Only the part before the first dot is kept, so a number like adminorg.number is read
            // and written as adminorg.
            if (fixedFieldNumber.contains(".")) {
                int index = fixedFieldNumber.indexOf('.');
                numberWhithoutDot = fixedFieldNumber.substring(0, index);
            }
            try {
                // A field missing on either object makes get or set throw; the catch logs it and
                // moves on to the next field, and null values are never copied.
                Object valueObject = preCalPerson.get(numberWhithoutDot);
                if (valueObject != null) {
                    calPerson.set(numberWhithoutDot, valueObject);
                }
            } catch (Exception e) {
                // 字段不存在时跳过
                logger.info("copyFixedFieldsToCalPerson: field {} not found on calPerson, skip.", numberWhithoutDot);
            }
        }
    }

    /**
     * 写入薪酬数据<br/>
     * 按核算任务分组，分批写入
     *
     * @param importTaskId     导入任务id
     * @param verifyReportId   校验报告表id
     */
    public void writeIn(Long importTaskId, Long verifyReportId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter qFilter = new QFilter("importtask.id", "=", importTaskId);
        // The same filter is rebuilt per page later; here it is used only to collect the distinct
        // task parameters, sorted by task type.
        qFilter.and(new QFilter("datastatus", "=", "4"));
        // 先查询出只需要用到某些字段的 dataSet，遍历出薪酬核算任务 business key
        DataSet dataSet = helper.queryDataSet("caltask.id,caltask.tasktype,caltask.payrollgroup.id,caltask.payrollscene.id,caltask.period.id,caltask.islimitadd",
            new QFilter[]{qFilter}, "caltask.tasktype asc", WithDistinctable.get());

        // 查询任务需要的参数，避免大量重复查询
        Map<Long, Map<String, Object>> calTaskMap = new HashMap<>(16);
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Map<String, Object> paramMap = new HashMap<>(5);
                paramMap.put("taskType", row.getString("caltask.tasktype"));
                paramMap.put("payRollGroupId", row.getLong("caltask.payrollgroup.id"));
                paramMap.put("payRollSceneId", row.getLong("caltask.payrollscene.id"));
                paramMap.put("periodId", row.getLong("caltask.period.id"));
                paramMap.put("isLimitAdd", row.getBoolean("caltask.islimitadd"));
                // Keyed by task id, so each task's parameters are stored once even when many rows
                // share it.
                calTaskMap.put(row.getLong("caltask.id"), paramMap);
            }
        } finally {
            // Closing in finally releases the DataSet even if reading a row throws.
            dataSet.close();
        }
        // 根据迁移模板分录数设置批量大小
        // 1次写入的数据量约等于：50000
        SWCDataServiceHelper importTaskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject importTask = importTaskHelper.queryOne("migrationtpl.id,migrationtpl.hsas_migrationtplent,migrationtpl.hsas_migrationtplent.itemid,migrationtpl.hsas_migrationtplent.itemtype",
            new QFilter[]{new QFilter("id", "=", importTaskId)});
        DynamicObjectCollection entry = importTask.getDynamicObjectCollection("migrationtpl.hsas_migrationtplent");
        // Example: 40 entries give 50000 / 40 = 1250, capped to 500; 200 entries give 250, left as
        // is; 1000 entries give 50, raised to 100.
        int batchSize = IDEAL_DATA_COUNT / entry.size();
        if (batchSize > MAX_BATCH_SIZE) {
            batchSize = MAX_BATCH_SIZE;
        } else if (batchSize < MIN_BATCH_SIZE) {
            batchSize = MIN_BATCH_SIZE;
        }

        // 1. [性能优化]在循环外一次性查询hsbs_bizitem分类字段，一次性构建业务项目ID->对应基础资料
        Map<Long, String> bizItemTypeMap = getBizItemTypeMap(entry);
        // 2. 迭代遍历任务参数，每次都按过滤条件查询一次，防止重复写入
        for (Map.Entry<Long, Map<String, Object>> calTaskParam : calTaskMap.entrySet()) {
            Long calTaskId = calTaskParam.getKey();
            Map<String, Object> paramMap = calTaskParam.getValue();
            String taskType = (String)paramMap.get("taskType");
            Boolean isLimitAdd = (Boolean)paramMap.get("isLimitAdd");
            Long payRollGroupId = (Long)paramMap.get("payRollGroupId");
            Long payRollSceneId = (Long)paramMap.get("payRollSceneId");
            Long periodId = (Long)paramMap.get("periodId");
            // 记录该任务下已处理过的工资档案编号，用于判断重复
            Set<String> usedSalaryFileNumberSet = new HashSet<>(3 * batchSize);
            QFilter filter = null;
            // 3. 循环分批次取出数据状态为4的数据，进行写入
            while (true) {
                // 每次都重新查询一次，filter筛选条件中过滤掉在前一个循环已处理的数据
                QFilter taskDataFilter = new QFilter("importtask.id", "=", importTaskId);
                taskDataFilter.and(new QFilter("datastatus", "=", "4"));
                // Rows without a usable task id are picked up by excluding every task id collected
                // in calTaskMap.
                if (calTaskId == null || calTaskId == 0L) {
                    taskDataFilter.and(new QFilter("caltask.id", "not in", calTaskMap.keySet()));
                } else {
                    taskDataFilter.and(new QFilter("caltask.id", "=", calTaskId));
                }
                if (filter != null) {
                    taskDataFilter.and(filter);
                }
                // begin临时数据表性能调优
                CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
                // Each page fetches up to three slices, ordered by id so the last id can serve as
                // the next page's lower bound.
                DynamicObject[] temporaryDatas = helper.query(
                        "id,caltask.id,calpersonid,filenumber,datastatus,empnumber,empname,filenumber,workstartdate,caltask,adminorg.id,empgroup.id,payrollgroup.org.id,itementry.itemtype,itementry.datatype,itementry.itemid,itementry.itemvalue",
                    new QFilter[]{taskDataFilter}, "id asc", 3 * batchSize);
                // end临时数据表性能调优
                CachedLoadReferenceObjectManager.disableRefBasedataCache(false);

                if (temporaryDatas == null || temporaryDatas.length == 0) {
                    break;
                }
                Set<String> salaryFileNumberSet = new HashSet<>(temporaryDatas.length);
                for (DynamicObject temporaryData : temporaryDatas) {
                    String fileNumber = temporaryData.getString("filenumber");
                    if (SWCStringUtils.isNotEmpty(fileNumber)) {
                        salaryFileNumberSet.add(fileNumber);
                    }
                }
                // 查询同期间其他常规核算任务中已存在的工资档案编号
                Set<String> existSalaryFileNumberSet = getExistSalaryFileNumber(taskType, payRollGroupId, payRollSceneId,
                    periodId, salaryFileNumberSet, calTaskId);

                // Holds the file numbers already present as calculation persons in this very task;
                // it is empty when the task id is null or 0.
                Set<String> calTaskFileNumberSet = getCalTaskFileNumberSet(calTaskId, salaryFileNumberSet);
                int size = temporaryDatas.length;
                // Example: with batchSize 250, 600 rows give 3 slices (0 to 250, 250 to 500, 500
                // to 600); 750 rows give 4, and the fourth starts at 750, so it counts the latch
                // down and stops the loop.
                int batchCount = size / batchSize + 1;
                List<DynamicObject> temporaryDataList = Arrays.asList(temporaryDatas);
                // 主任务利用线程创建子任务分批次执行，使用CountDownLatch进行任务结束阻塞
                CountDownLatch countDownLatch = new CountDownLatch(batchCount);
                for (int i = 0; i < batchCount; i++) {
                    int startIndex = i * batchSize;
                    if (startIndex >= size) {
                        // The latch was sized for batchCount, so the unused trailing slot must be
                        // released here or await would never return.
                        countDownLatch.countDown();
                        break;
                    }
                    int endIndex = startIndex + batchSize;
                    if (endIndex > size) {
                        endIndex = size;
                    }
                    List<DynamicObject> partTemporaryDataList = temporaryDataList.subList(startIndex, endIndex);
                    // Failure reasons are worked out on the main thread before submission, so the
                    // async task gets a finished map; rows not in it carry no reason.
                    Map<Long, ImportTaskFailMsgEnum> failMsgMap = new HashMap<>(partTemporaryDataList.size());
                    // 按工资档案编号校验每条数据，记录失败原因
                    for (DynamicObject temporaryData : partTemporaryDataList) {
                        String fileNumber = temporaryData.getString("filenumber");
                        Long temporaryDataId = temporaryData.getLong("id");
                        // 工资档案已在该任务中存在或本次写入中已出现时，写入失败
                        if (calTaskFileNumberSet.contains(fileNumber) || usedSalaryFileNumberSet.contains(fileNumber)) {
                            failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST);
                        } else if (SWCStringUtils.equals(taskType, "0")) {
                            // 在该周期其他常规核算任务中已存在时，写入失败
                            if (existSalaryFileNumberSet.contains(fileNumber)) {
                                failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_HAS_EXIST_IN_CALTASK);
                            }
                        }
                        // 任务类型为1且限制新增时，工资档案不在该周期常规核算任务中则写入失败
                        else if (SWCStringUtils.equals(taskType, "1") && !existSalaryFileNumberSet.contains(fileNumber) && isLimitAdd) {
                            failMsgMap.put(temporaryDataId, ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST_IN_CALTASK);
                        }
                        // Added after the checks, so the first row with a number is judged on its
                        // own and every later row with the same number fails as a duplicate.
                        usedSalaryFileNumberSet.add(fileNumber);
                    }
                    SWCThreadPoolFactory.getHisdataIntegrateThreadpool().execute(
                        new ImportTaskWriteInAsyncTask(importTaskId, partTemporaryDataList,
                            calTaskId, verifyReportId, failMsgMap, countDownLatch, bizItemTypeMap));
                }
                try {
                    // Blocks until the latch reaches zero, so the next page query only runs after
                    // every slice of this page is done.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    logger.error("写入等待线程计数失败", e);
                    Thread.currentThread().interrupt();
                    return;
                }
                // 不足一页说明数据已全部取出
                if (temporaryDatas.length < 3 * batchSize) {
                    break;
                }
                // Keyset paging on id skips every row already fetched, whatever status the slices
                // gave it.
                filter = new QFilter("id", ">", temporaryDatas[temporaryDatas.length - 1].getLong("id"));
            }
        }
    }

    /**
     * Maps each type 3 business item id in the template to hsbs_attbizitem when its classification
     * is 1 and to hsbs_bizitem otherwise; it returns an empty map when the template has no such
     * item.
     */
    private Map<Long, String> getBizItemTypeMap(DynamicObjectCollection entry) {
        // 确定类型为3的模板项目来自哪个基础资料
        Set<Long> bizItemIdSet = new HashSet<>(entry.size());
        for (DynamicObject row : entry) {
            if (FIELD_ITEM_TYPE_BS.equals(row.getString(KEY_ITEM_TYPE))) {
                bizItemIdSet.add(row.getLong(KEY_ITEM_ID));
            }
        }
        if (CollectionUtils.isEmpty(bizItemIdSet)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        DynamicObjectCollection bizItems = bizItemHelper
                .queryOriginalCollection("id,classification", new QFilter[] {new QFilter("id", "in", bizItemIdSet)});
        // 分类为1时对应hsbs_attbizitem，否则对应hsbs_bizitem
        return bizItems.stream()
                .collect(Collectors.toMap(bizItem -> bizItem.getLong("id"), bizItem -> "1".equals(bizItem.getString("classification"))
                        ? "hsbs_attbizitem" : "hsbs_bizitem"));
    }

    /**
     * Returns the given file numbers that already appear as calculation persons in other regular,
     * non-retro tasks sharing the payroll group, scene and period; task type 2 or an empty input
     * gives an empty set without querying.
     */
    private Set<String> getExistSalaryFileNumber(String taskType, Long payRollGroupId, Long payRollSceneId,
                                                 Long periodId, Set<String> salaryFileNumberSet, Long calTaskId) {
        if (SWCStringUtils.equals(taskType, "2") || CollectionUtils.isEmpty(salaryFileNumberSet)) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("tasktype", "=", "0");
        filter.and(new QFilter("payrollgroup", "=", payRollGroupId));
        filter.and(new QFilter("payrollscene", "=", payRollSceneId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and("isretrotask", "=", Boolean.FALSE);
        // Excluding the current task keeps its own persons out, since those are checked separately
        // by getCalTaskFileNumberSet.
        filter.and(new QFilter("id", "!=", calTaskId));
        DynamicObjectCollection calTasks = helper.queryOriginalCollection("id", new QFilter[] {filter});
        if (CollectionUtils.isEmpty(calTasks)) {
            return new HashSet<>(0);
        }
        List<Long> calTaskIdList = calTasks.stream().map(calTask -> calTask.getLong("id")).collect(Collectors.toList());
        // 查询 hsas_calperson 表
        helper.setEntityName("hsas_calperson");
        filter = new QFilter("caltask", "in", calTaskIdList);
        filter.and(new QFilter("salaryfile.number", "in", salaryFileNumberSet));
        // 查询去重后的工资档案编号
        DataSet dataSet = helper.queryDataSet("salaryfile.number", new QFilter[] {filter}, "", WithDistinctable.get());
        Set<String> existSalaryFileNumber = new HashSet<>(salaryFileNumberSet.size());
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                existSalaryFileNumber.add(row.getString("salaryfile.number"));
            }
        } finally {
            dataSet.close();
        }
        return existSalaryFileNumber;
    }

    /**
     * Returns which of the given file numbers already belong to persons of this task; a null or 0
     * task id or an empty set gives an empty result without querying.
     */
    private Set<String> getCalTaskFileNumberSet(Long calTaskId, Set<String> fileNumberSet) {
        if (calTaskId == null || calTaskId == 0L || CollectionUtils.isEmpty(fileNumberSet)) {
            return new HashSet<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("salaryfile.number", "in", fileNumberSet));
        DynamicObjectCollection calPersons = helper.queryOriginalCollection("salaryfile.number", new QFilter[] {filter});
        return calPersons.stream().map(calPerson -> calPerson.getString("salaryfile.number")).collect(Collectors.toSet());
    }
}
