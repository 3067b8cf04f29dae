/*
 * Writes one slice of staged payroll history rows into a payroll task as calculation persons and
 * calculation result tables, running as a Runnable. run loads the task and separates rows that
 * carry a salary file number from rows that do not. Cal persons for the first kind come from
 * salary file versions; for the second kind they are built from employee, assignment and snapshot
 * data. Ids are then assigned, one result table is built per successful row from its item entries,
 * and cal persons, tables and the staged rows are saved in one required transaction that is rolled
 * back on error or cancellation. The result counters, verifyDetailList and the two without-file
 * collections are filled by the private methods in a fixed order, and each of run's three return
 * paths counts the latch down once.
 */
package kd.swc.hscs.business.hisdata.writein;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.CachedLoadReferenceObjectManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.MigrationFailTypeEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.addperson.service.CalAddPersonService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.hisdata.helper.ImportTaskHelper;
import kd.swc.hscs.business.hisdata.utils.DataCheckUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 薪酬历史数据迁移-数据导入 任务写入类 异步任务
 */
public class ImportTaskWriteInAsyncTask implements Runnable {

    private static final Log logger = LogFactory.getLog(ImportTaskWriteInAsyncTask.class);

    /**
     * Id of the payroll task being written. It loads calPayRollTask, filters existing cal persons,
     * and becomes the caltask of every cal person built without a salary file.
     */
    private Long calPayRollTaskId;

    // 发薪任务
    private DynamicObject calPayRollTask;

    /**
     * Starts as true and is replaced in run from PayrollTaskHelper.isPublishPaySlip before any cal
     * person is built. setSalaryStatus reads it, so it must be set before
     * createCalPersonWithoutSalaryFile runs.
     */
    private boolean isPublishSalSlip = true;

    /**
     * Passed unchanged to ImportTaskHelper.updateWriteInProgress on every path that reports
     * progress.
     */
    private Long importTaskId;

    // 临时表数据列表 分片
    private List<DynamicObject> temporaryDataList;

    /**
     * Stamped on every verify detail created here. It is also the suffix of the cancel key
     * dataWriteIn_progress_{id} that run checks before and after writing.
     */
    private Long verifyRecordId;

    /**
     * Read from the task's tasktype in queryCalPayRolltask. The value "2" changes how salary files
     * are looked up, which cal status is written, and whether rows without a file number use
     * withoutFileCalPersonMap.
     */
    private String taskType;

    /**
     * Task start date, set by queryCalPayRolltask. With endDate it bounds every version and
     * snapshot query, which keep only records overlapping this period.
     */
    private Date startDate;

    private Date endDate;

    /**
     * Pre-check failures keyed by temporary data id. Such rows are left out of deletion and salary
     * file lookup, and checkAndCreateCalTable records the stored reason for them.
     */
    private Map<Long, ImportTaskFailMsgEnum> failMsgEnumMap;

    // 不存在档案的中间表集合
    private Set<DynamicObject> withoutFileTemporaryDataSet;

    // 不存在档案的核算名单
    private Map<Long, DynamicObject> withoutFileCalPersonMap;

    // 校验结果
    List<DynamicObject> verifyDetailList;

    // 写入结果
    private Map<String, Integer> result;

    /**
     * Released by run on each of its return paths, so a caller awaiting all slices is not blocked
     * by this one.
     */
    CountDownLatch countDownLatch;

    /**
     * Item id to biz item type. createNewEntry copies the value onto type "3" entries, and an id
     * missing from the map gives null.
     */
    private Map<Long, String> bizItemTypeMap;

    /**
     * Loaded on the first copyFixedFieldsToCalPerson call and reused for every later row of this
     * instance, so the fixed field query runs at most once while it returns a non-null collection.
     */
    private DynamicObjectCollection fixedFieldCache;

    public ImportTaskWriteInAsyncTask(Long importTaskId,
                                      List<DynamicObject> temporaryDataList,
                                      Long calPayRollTaskId,
                                      Long verifyRecordId,
                                      Map<Long, ImportTaskFailMsgEnum> failMsgEnumMap,
                                      CountDownLatch countDownLatch,
                                      Map<Long, String> bizItemTypeMap) {
        this.importTaskId = importTaskId;
        this.temporaryDataList = temporaryDataList;
        this.calPayRollTaskId = calPayRollTaskId;
        this.verifyRecordId = verifyRecordId;
        this.countDownLatch = countDownLatch;
        this.failMsgEnumMap = failMsgEnumMap;
        // Counters start at zero. checkAndCreateCalTable overwrites them, saveCalPerson then
        // adjusts them for save errors, and run reads them back for the progress update.
        result = new HashMap<>(3);
        result.put("successCount", 0);
        result.put("failCount", 0);
        result.put("changeCount",0);
        verifyDetailList = new ArrayList<>(10);
        // Rows with an empty filenumber are kept apart here. run keeps their numbers out of the
        // salary file queries, and createCalPersonWithoutSalaryFile builds their cal persons from
        // employee data instead.
        withoutFileTemporaryDataSet = new HashSet<>(temporaryDataList.size());
        // 存在薪资档案和不存在薪资档案的项目数据进行分离
        for (DynamicObject temporaryData : temporaryDataList) {
            String salaryFileNumber = temporaryData.getString("filenumber");
            if (SWCStringUtils.isEmpty(salaryFileNumber)) {
                withoutFileTemporaryDataSet.add(temporaryData);
            }
        }

        // Filled by createCalPersonWithoutSalaryFile and keyed by temporary data id, so each
        // staged row maps to at most one new cal person.
        withoutFileCalPersonMap = new HashMap<>(withoutFileTemporaryDataSet.size());
        this.bizItemTypeMap = bizItemTypeMap;
    }

    /**
     * 复制写入字段到核算名单
     * 读取所有isWritein=true且enable=1的字段，从中间表复制到核算名单
     */
    private void copyFixedFieldsToCalPerson(DynamicObject calPerson, DynamicObject temporaryData) {
        // The fixed field query runs only while the cache is null. An empty result is kept as
        // well, so a task with no write-in fields does not query again for later rows.
        if (fixedFieldCache == null) {
            SWCDataServiceHelper fixedFieldHelper = new SWCDataServiceHelper("hsbs_fixedfield");
            QFilter filter = new QFilter("iswritein", "=", true);
            filter.and(new QFilter("enable", "=", "1"));
            fixedFieldCache = fixedFieldHelper.queryOriginalCollection("id,number", new QFilter[]{filter});
        }
        // With no enabled write-in fields, nothing is copied and the cal person keeps the values
        // already set on it.
        if (fixedFieldCache == null || fixedFieldCache.isEmpty()) {
            return;
        }
        for (DynamicObject fixedField : fixedFieldCache) {
            String number = fixedField.getString("number");
            if (SWCStringUtils.isEmpty(number)) {
                continue;
            }
            // number可能是"xxx.id"形式，取"."之前的部分
            String fieldKey = number.contains(".") ? number.substring(0, number.indexOf('.')) : number;
            // A key missing on either object throws from get or set. The exception is caught and
            // logged so the remaining fields are still copied. Null values are skipped, so a value
            // already on the cal person is not cleared.
            try {
                Object value = temporaryData.get(fieldKey);
                if (value != null) {
                    calPerson.set(fieldKey, value);
                }
            } catch (Exception e) {
                logger.info("copyFixedFieldsToCalPerson: field {} not found on calPerson, skip.", fieldKey);
            }
        }
    }

    /**
     * Exchange rates cached per "outputCurrency@taskCurrency" key for this instance. The rate
     * table and rate date always come from the one task, so they are not part of the key.
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap = new HashMap<>(16);

    @Override
    public void run() {
        logger.info("start writeInTask");
        // 1.任务是否已取消
        if (ImportTaskHelper.checkIsCancel(MessageFormat.format("dataWriteIn_progress_{0}", String.valueOf(verifyRecordId)))) {
            countDownLatch.countDown();
            logger.info("cancel writeInTask");
            return;
        }
        // 2.查询发放任务
        queryCalPayRolltask();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        // 3.发放任务不存在 回写进度 所有数据校验都失败 返回失败原因 结束任务
        if (calPayRollTask == null) {
            // handleDataWhenAllFaill records a detail for every row and writes the progress
            // itself, so this path returns before any transaction is opened.
            handleDataWhenAllFaill(type);
            logger.info("end writeInTask, all fail");
            countDownLatch.countDown();
            return;
        }
        int successCount = 0;
        int failCount = 0;
        // 核算名单id列表
        int size = temporaryDataList.size();
        // Old cal person ids to delete and file numbers to resolve are collected only from rows
        // that passed pre-check. A calpersonid of 0 means the row has no earlier cal person, so
        // nothing is deleted for it.
        Set<Long> calPersonIdSet = new HashSet<>(size);
        Set<String> salaryFileNumberSet = new HashSet<>(temporaryDataList.size());
        for (DynamicObject temporaryData : temporaryDataList) {
            // 过滤校验失败的数据
            if (failMsgEnumMap.containsKey(temporaryData.getLong("id"))) {
                continue;
            }
            // 取得核算人员id
            Long calPersonId = temporaryData.getLong("calpersonid");
            if (calPersonId != 0) {
                calPersonIdSet.add(calPersonId);
            }
            // Rows without a file number are excluded so no empty number reaches the salary file
            // queries.
            if (!withoutFileTemporaryDataSet.contains(temporaryData)) {
                salaryFileNumberSet.add(temporaryData.getString("filenumber"));
            }
        }
        // One required transaction covers deletion, the cal person and result table saves, and the
        // staged row save. Calling markRollback on the handle before close discards all of them
        // together.
        TXHandle required = TX.required();
        try {
            // 去除已存在的核算名单
            if (CollectionUtils.isNotEmpty(salaryFileNumberSet)) {
                // File numbers that already have a cal person in this task are dropped. No file
                // version is fetched for them and no new cal person is generated, so their rows
                // later miss salaryFileVidMap and fail with SALARYFILE_NOT_EXIST.
                salaryFileNumberSet.removeAll(getExistSalaryFile());
            }
            // 判断发薪任务是否发布薪资条
            isPublishSalSlip = PayrollTaskHelper.isPublishPaySlip(calPayRollTask);
            // 查询档案编码map
            Map<String, Long> salaryFileVidMap = getSalaryFileVidList(salaryFileNumberSet);
            // Only the file version ids go to CalAddPersonService. The number-keyed map is kept
            // for resolving each row back to its generated cal person.
            List<Long> salaryFileVidList = new ArrayList<>(salaryFileVidMap.values());
            logger.info("start create CalPerson");
            // 生成拷贝的核算名单数据
            DynamicObjectCollection calPersons = new CalAddPersonService(calPayRollTask, salaryFileVidList, new HashMap<>(0), isPublishSalSlip).createWriteInCalPersonList();
            // Must run after isPublishSalSlip is set, because it calls setSalaryStatus. It must
            // also run before setCalPersonParamAndGetCalTableIds, which gives ids to the cal
            // persons it places in withoutFileCalPersonMap.
            createCalPersonWithoutSalaryFile();
            logger.info("end create CalPerson and start writeIn");
            // 核算结果id
            long[] calTableIds = setCalPersonParamAndGetCalTableIds(calPersons);
            // 连接创建数据与删除数据
            handleWriteIn(calPersonIdSet, salaryFileVidMap, calPersons, calTableIds);
            logger.info("start update process");
            // Read after handleWriteIn, so the counts already include saveCalPerson's adjustments
            // for rows whose save failed.
            successCount = result.get("successCount");
            failCount = result.get("failCount");
            // 更新变更人数
            int changeCount = result.get("changeCount");
            // changeCount is rows written minus old cal persons deleted, which is the net change
            // in the task's cal person count. For example, 10 written and 7 deleted give 3.
            ImportTaskHelper.updateCalPersonCount(calPayRollTaskId, changeCount);
            // 已取消 回滚
            if (ImportTaskHelper.checkIsCancel(MessageFormat.format("dataWriteIn_progress_{0}", String.valueOf(verifyRecordId)))) {
                logger.info("rollback for cancel");
                required.markRollback();
            }
        } catch (Exception exception) {
            logger.error("写入失败：", exception);
            // Any exception rolls back the whole slice, including rows that had been built
            // successfully.
            required.markRollback();
            // 异常导致部分临时表数据不拥有校验结果
            replenishUnKnownErrorDetail();
            successCount = 0;
            failCount = temporaryDataList.size();
        } finally {
            // The transaction handle is closed before updateWriteInProgress and the latch release,
            // which happen on both the success and the error path.
            required.close();
            //写入结果  、更新中间表状态、保存校验表
            ImportTaskHelper.updateWriteInProgress(successCount, failCount, importTaskId, calPayRollTaskId, false, verifyRecordId, verifyDetailList);
            countDownLatch.countDown();
        }
        logger.info("end writeInTask");
    }

    /**
     * Marks every row of the slice with CALTASK_NOT_EXIST, including rows that already failed
     * pre-check, and reports 0 successes and the full slice size as failures.
     */
    private void handleDataWhenAllFaill(DynamicObjectType type) {
        for (DynamicObject temporaryData : temporaryDataList) {
            // 发薪任务不存在，全部记为失败
            verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData,
                    MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.CALTASK_NOT_EXIST, verifyRecordId));
        }
        ImportTaskHelper.updateWriteInProgress(0, temporaryDataList.size(), importTaskId, calPayRollTaskId, false, verifyRecordId, verifyDetailList);
    }

    private void replenishUnKnownErrorDetail() {
        // Ids of rows that already have a verify detail. Set.add returning true below means the
        // row had none, so each row receives at most one added detail here.
        Set<Long> errorTemporaryDataIdSet = verifyDetailList.stream().map(verifyDetail -> verifyDetail.getLong("temporarydata")).collect(Collectors.toSet());
        DynamicObjectType verifyType = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        for (DynamicObject temporaryData : temporaryDataList) {
            Long temporaryDataId = temporaryData.getLong("id");
            // 若不存在对象，则补充未知异常校验结果
            if (errorTemporaryDataIdSet.add(temporaryDataId)) {
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_NULL.getCode(), ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
            }
        }
    }

    /**
     * 获取已存在核算名单的员工档案编码
     *
     * @return 员工档案编码
     */
    private Set<String> getExistSalaryFile() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // The reference base data cache is turned off just for this query and turned back on right
        // after it.
        CachedLoadReferenceObjectManager.disableRefBasedataCache(true);
        DynamicObject[] calPersons = helper.query("salaryfile.number", new QFilter[]{new QFilter("caltask.id", "=", calPayRollTaskId)});
        CachedLoadReferenceObjectManager.disableRefBasedataCache(false);
        // Numbers are collected into a set, so several cal persons on one file count once.
        return Arrays.stream(calPersons).map(calPerson -> calPerson.getString("salaryfile.number")).collect(Collectors.toSet());
    }

    /**
     * 查询档案编码map
     *
     * @param salaryFileNumberSet 员工档案编码set
     * @return key:员工档案编码, value:员工档案id
     */
    private Map<String, Long> getSalaryFileVidList(Set<String> salaryFileNumberSet) {
        // An empty set returns an empty map without querying, which also covers slices where every
        // number was removed as already existing.
        if (CollectionUtils.isEmpty(salaryFileNumberSet)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper salaryFileHelper;
        salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        Map<String, Long> salaryFileVidMap;
        // For tasks whose type is not "2", files come only from
        // CalPersonHelper.getCouldAddPersonList for this task. Type "2" instead searches file
        // versions overlapping the task period.
        if (!SWCStringUtils.equals("2", taskType)) {
            //查询薪资档案 获取有效的薪资档案
            List<Long> effectiveFileIdList = CalPersonHelper.getCouldAddPersonList(calPayRollTask.getLong("id"));
            QFilter filter = new QFilter("id", "in", effectiveFileIdList);
            filter.and(new QFilter("number", "in", salaryFileNumberSet));
            filter.and(new QFilter("salaryfile.status", "=", "C"));
            DynamicObjectCollection salaryFiles = salaryFileHelper.queryOriginalCollection("id,number", new QFilter[]{filter});
            // Collectors.toMap has no merge function here, so two returned rows with the same
            // number would throw IllegalStateException, which run's catch turns into a rolled-back
            // slice.
            salaryFileVidMap = salaryFiles.stream().collect(Collectors.toMap(salaryFile -> salaryFile.getString("number"), salaryFile -> salaryFile.getLong("id")));
        } else {
            QFilter filter = new QFilter("number", "in", salaryFileNumberSet);
            filter.and(new QFilter("paystatus", "=", "1"));
            // The version must begin no later than the task end and end no earlier than the task
            // start, that is, overlap the task period.
            filter.and(new QFilter("bsed", "<=", this.endDate));
            filter.and(new QFilter("bsled", ">=", this.startDate));
            filter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
            filter.and(new QFilter("salaryfile.status", "=", "C"));
            BaseDataHisHelper.addHisVerFilter(filter);
            // Ordered by bsed descending so the dedupe loop below meets the newest version of each
            // number first.
            DynamicObjectCollection salaryFiles = salaryFileHelper.queryOriginalCollection("id,number", new QFilter[]{filter}, "bsed desc");
            logger.info("salaryFiles size:{}", salaryFiles.size());
            Set<String> existNumberSet = new HashSet<>(salaryFileNumberSet.size());
            List<DynamicObject> salaryFileList = new ArrayList<>(salaryFileNumberSet.size());
            // Keeps the first row per number. Of two overlapping versions of one file, the one
            // with the later bsed is used.
            for (DynamicObject salaryFile : salaryFiles) {
                if (!existNumberSet.contains(salaryFile.getString("number"))) {
                    salaryFileList.add(salaryFile);
                    existNumberSet.add(salaryFile.getString("number"));
                }
            }
            salaryFileVidMap = salaryFileList.stream().collect(Collectors.toMap(salaryFile -> salaryFile.getString("number"), salaryFile -> salaryFile.getLong("id")));
        }
        logger.info("salaryFileVidMap size : {}", salaryFileVidMap.size());
        return salaryFileVidMap;
    }

    /**
     * 删除旧核算名单，写入新的核算名单与核算结果，并回写临时表
     *
     * @param calPersonIdSet   待删除的核算名单id
     * @param salaryFileVidMap 档案map
     * @param calPersons       生成的核算名单
     * @param calTableIds      核算结果id
     */
    private void handleWriteIn(Set<Long> calPersonIdSet, Map<String, Long> salaryFileVidMap, DynamicObjectCollection calPersons, long[] calTableIds) {
        // Both containers start empty and are handed to ImportTaskHelper.deleteCalPerson. The fail
        // map is then read by old cal person id, and the success set's size is used as the deleted
        // count.
        Set<Long> successCalPersonIdSet = new HashSet<>(temporaryDataList.size());
        Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap = new HashMap<>(temporaryDataList.size());
        // 连接删除核算名单
        ImportTaskHelper.deleteCalPerson(calPersonIdSet, false, successCalPersonIdSet, failCalPersonMsgMap);

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        // Generated cal persons keyed by salaryfilev.id, which are the same ids held in
        // salaryFileVidMap, so a row's file number leads to its cal person in two lookups.
        Map<Long, DynamicObject> calPersonMap = calPersons.stream().collect(Collectors.toMap(calPerson -> calPerson.getLong("salaryfilev.id"), calPerson -> calPerson));
        // 存放与核算名单相关的
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // 只存放核算结果
        DynamicObjectCollection calTables = new DynamicObjectCollection();

        //要保存的核算名单集合
        List<DynamicObject> calPersonList = new ArrayList<>(calPersons.size());
        // 构建写入数据:校验成功的核算名单，需要更新的核算结果  、已存在核算名单的重复数据 、校验失败数据
        checkAndCreateCalTable(failCalPersonMsgMap, salaryFileVidMap, calPersonMap, calPersonList, calTableIds, calTables, successCalPersonIdSet.size());
        // Cal persons go through the save operation so its validation applies, while result tables
        // are saved directly afterwards.
        if (CollectionUtils.isNotEmpty(calPersonList)) {
            // 保存数据
            saveCalPerson(calPersonList, calTables);
        }
        if (CollectionUtils.isNotEmpty(calTables)) {
            calTableHelper.save(calTables);
        }
        // 更新临时表下入结果
        saveTemporaryData();
    }

    /**
     * 批量保存核算名单
     */
    private void saveCalPerson(List<DynamicObject> calPersonList, DynamicObjectCollection calTables) {
        //1.设置操作参数
        OperateOption operateOption = OperateOption.create();
        // Operation variables that make the save skip permission and data-permission checks for
        // this batch.
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("skipCheckDataPermission", "true");
        operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
        OperationServiceImpl opImpl = new OperationServiceImpl();
        //2.调用保存操作
        OperationResult operationResult = opImpl.localInvokeOperation("save", calPersonList.toArray(new DynamicObject[0]), operateOption);
        //3.处理保存错误信息
        List<IOperateInfo> allErrorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
        Map<Long, String> failMap = new HashMap<>(16);
        // Every error or validation message is keyed by the failing object's primary key, which is
        // the new cal person id assigned in setCalPersonParamAndGetCalTableIds.
        for (IOperateInfo operateInfo : allErrorOrValidateInfos) {
            String message = operateInfo.getMessage();
            Long pkId = (Long) operateInfo.getPkValue();
            failMap.put(pkId, message);
        }
        // When every cal person saves cleanly, the rows and counters are left as
        // checkAndCreateCalTable set them.
        if (failMap.isEmpty()) {
            return;
        }

        Set<Long> calResultIdSet = new HashSet<>(16);
        calPersonList.forEach(calPerson -> {
            Long calPersonId = calPerson.getLong("id");
            if (failMap.containsKey(calPersonId)) {
                calResultIdSet.add(calPerson.getLong("calresultid"));
            }
        });
        calTables.removeIf(calTable -> calResultIdSet.contains(calTable.getLong("id")));
        // Rows are matched through calpersonid, which checkAndCreateCalTable set to the new cal
        // person id. A failed row gets CALPERSON_REPEAT, datastatus "4", and calpersonid reset to
        // 0, so the saved staged row points at no cal person.
        int failCount = 0;
        DynamicObjectType verifyType = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        for (DynamicObject temporaryData : temporaryDataList) {
            Long calPersonId = temporaryData.getLong("calpersonid");
            String msg = failMap.get(calPersonId);
            if (SWCStringUtils.isNotEmpty(msg)) {
                failCount++;
                DynamicObject verifyDetailObj = DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData, MigrationFailTypeEnum.FAIL_TYPE_REPEAT.getCode(), ImportTaskFailMsgEnum.CALPERSON_REPEAT, verifyRecordId);
                verifyDetailList.add(verifyDetailObj);
                temporaryData.set("datastatus", "4");
                temporaryData.set("calpersonid", 0L);
            }
        }

        // Moves each save failure from success to failure. Counters of 10, 2 and 3 with 2 failed
        // saves become 8, 4 and 1.
        int successCount = MapUtils.getInteger(result, "successCount", 0);
        int failTotalCount = MapUtils.getInteger(result, "failCount", 0);
        int changeCount = MapUtils.getInteger(result, "changeCount", 0);
        result.put("successCount", successCount - failCount);
        result.put("failCount", failTotalCount + failCount);
        result.put("changeCount", changeCount - failCount);
    }


    /**
     * 构建写入数据:校验成功的核算名单，需要更新的核算结果  、已存在核算名单的重复数据 、校验失败数据
     *
     * @param failCalPersonMsgMap    删除失败的核算名单及原因
     * @param salaryFileVidMap       档案map
     * @param calPersonMap           核算名单map，key:档案id
     * @param calPersonList          赋值核算名单
     * @param calTableIds            核算结果id
     * @param calTables              赋值核算结果
     * @param successDeleteCalPerson 删除成功的核算名单数量
     */
    private void checkAndCreateCalTable(Map<Long, ImportTaskFailMsgEnum> failCalPersonMsgMap,
                                        Map<String, Long> salaryFileVidMap, Map<Long, DynamicObject> calPersonMap,
                                        List<DynamicObject> calPersonList, long[] calTableIds, DynamicObjectCollection calTables, int successDeleteCalPerson) {
        int successCount = 0;
        int failCount = 0;
        int calTableIdIndex = 0;
        // One formatter per call parses item date strings as yyyy-MM-dd in createNewEntry.
        // SimpleDateFormat keeps parse state, so it is not held in a shared field.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectType verifyType = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        DynamicObjectType calTableType = EntityMetadataCache.getDataEntityType("hsas_caltable");
        // Entry types of the result table: item type "1" rows go to hsas_caltableentry, "4" to
        // hsas_calbcentry, "2" to hsas_calspentry and "3" to hsas_calbsentry.
        DynamicObjectType calTableEntryType = (DynamicObjectType) ((MainEntityType) calTableType).getAllEntities().get("hsas_caltableentry");
        DynamicObjectType calTableBCEntryType = (DynamicObjectType) ((MainEntityType) calTableType).getAllEntities().get("hsas_calbcentry");
        DynamicObjectType calTableSPEntryType = (DynamicObjectType) ((MainEntityType) calTableType).getAllEntities().get("hsas_calspentry");
        DynamicObjectType calTableBSEntryType = (DynamicObjectType) ((MainEntityType) calTableType).getAllEntities().get("hsas_calbsentry");
        Set<Long> salaryItemIdSet = new HashSet<>(16);
        // First pass: gathers the item ids of type "1" across all rows so their output currencies
        // are loaded in one query instead of one per row.
        for (DynamicObject temporaryData : temporaryDataList) {
            DynamicObjectCollection itemEntry = temporaryData.getDynamicObjectCollection("itementry");
            Set<Long> itemIdSet = itemEntry.stream()
                    .filter(single -> SWCStringUtils.equals(single.getString("itemtype"), "1"))
                    .map(single -> single.getLong("itemid")).collect(Collectors.toSet());
            salaryItemIdSet.addAll(itemIdSet);
        }
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObjectCollection salaryItemOutputCurrency = salaryItemHelper.queryOriginalCollection(
                "id,outputcurrency.id", new QFilter[]{new QFilter("id", "in", salaryItemIdSet.toArray(new Long[0]))});
        // Item ids are unique in the query result, so toMap meets no duplicate key. Items without
        // an output currency map to the value getLong returns for it.
        Map<Long, Long> itemCurrencyMap = salaryItemOutputCurrency.stream().collect(Collectors.
                toMap(v1 -> v1.getLong("id"), v2 -> v2.getLong("outputcurrency.id")));
        // Second pass, in slice order: every row either becomes a cal person and a result table or
        // is counted as failed.
        for (DynamicObject temporaryData : temporaryDataList) {
            String salaryFileNumber = temporaryData.getString("filenumber");
            Long temporaryDataId = temporaryData.getLong("id");
            DynamicObject newCalPerson;
            // For type "2" tasks, a row without a file number takes the cal person built for it by
            // createCalPersonWithoutSalaryFile. Other task types send such a row down the
            // file-number branch.
            if (SWCStringUtils.equals("2", taskType) && SWCStringUtils.isEmpty(salaryFileNumber)) {
                // 不存在档案编码的核算名单
                newCalPerson = withoutFileCalPersonMap.get(temporaryDataId);
                // A missing entry means the row was skipped while building, and a verify detail
                // was already added there, so only the counter moves here.
                if (newCalPerson == null) {
                    failCount++;
                    continue;
                }
                // Organisation and employee group come from the staged row, because these cal
                // persons have no salary file version to supply them.
                newCalPerson.set("adminorg", temporaryData.getLong("adminorg.id"));
                newCalPerson.set("empgroup", temporaryData.getLong("empgroup.id"));
            } else {
                // 过滤校验不成功的数据
                ImportTaskFailMsgEnum msgEnum = failMsgEnumMap.get(temporaryDataId);
                if (msgEnum != null) {
                    verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                            MigrationFailTypeEnum.FAIL_TYPE_REPEAT.getCode(), msgEnum, verifyRecordId));
                    logger.info("中间表{}预校验失败", temporaryDataId);
                    failCount++;
                    continue;
                }
                Long oldCalPersonId = temporaryData.getLong("calpersonid");
                // A row whose earlier cal person could not be deleted is rejected with the reason
                // deleteCalPerson gave, so the old and new cal persons never both exist for it.
                msgEnum = failCalPersonMsgMap.get(oldCalPersonId);
                if (msgEnum != null) {
                    verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                            MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), msgEnum, verifyRecordId));
                    logger.info("核算名单删除{}失败", oldCalPersonId);
                    failCount++;
                    continue;
                }
                // null or 0 when the number was dropped as already existing in run, or had no
                // valid file version in getSalaryFileVidList.
                Long salaryFileId = salaryFileVidMap.get(salaryFileNumber);
                if (salaryFileId == null || salaryFileId == 0) {
                    verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                            MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.SALARYFILE_NOT_EXIST, verifyRecordId));
                    failCount++;
                    logger.error("档案编码{}不存在有效版本的档案", salaryFileNumber);
                    continue;
                }
                // Each generated cal person is handed out once: its entry is replaced with null,
                // so a second row with the same file number gets null and falls into the
                // UNDEFINE_EXCEPTION branch below.
                newCalPerson = calPersonMap.get(salaryFileId);
                calPersonMap.put(salaryFileId, null);
            }
            if (newCalPerson == null) {
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(verifyType, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_NULL.getCode(), ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
                failCount++;
                logger.info("中间表{}创建核算名单失败", temporaryDataId);
                continue;
            }
            calPersonList.add(newCalPerson);
            // 复制写入字段到核算名单
            copyFixedFieldsToCalPerson(newCalPerson, temporaryData);
            Long newCalPersonId = newCalPerson.getLong("id");
            // 回写中间表字段需要核算名单id
            temporaryData.set("calpersonid", newCalPersonId);
            DynamicObjectCollection itemEntry = temporaryData.getDynamicObjectCollection("itementry");
            DynamicObject newCalTable = (DynamicObject) calTableType.createInstance();
            // Table ids are taken in order only for successful rows. Each success uses a distinct
            // generated cal person, and calTableIds has one id per generated cal person, so the
            // index stays inside the array. With 5 generated and 3 successes, positions 0 to 2 are
            // used.
            newCalTable.set("id", calTableIds[calTableIdIndex]);
            // The cal person records its result table id and the table records the cal person id,
            // linking the two both ways before either is saved.
            newCalPerson.set("calresultid", calTableIds[calTableIdIndex]);
            calTableIdIndex++;
            newCalTable.set("calpersonid", newCalPersonId);
            // Organisation, period, task and modify time are copied from the cal person, so table
            // and cal person always agree on them.
            newCalTable.set("org", newCalPerson.getLong("org"));
            newCalTable.set("belongperiod", newCalPerson.getDate("belongperiod"));
            newCalTable.set("caltask", newCalPerson.getLong("caltask"));
            newCalTable.set("calperiod", newCalPerson.getLong("calperiod"));
            newCalTable.set("modifytime", newCalPerson.getDate("modifytime"));
            DynamicObjectCollection sLEntry = new DynamicObjectCollection();
            DynamicObjectCollection fTEntry = new DynamicObjectCollection();
            DynamicObjectCollection sPEntry = new DynamicObjectCollection();
            DynamicObjectCollection bSEntry = new DynamicObjectCollection();
            // All four entries are attached even when empty, so a row with no items still gets a
            // table with empty collections.
            newCalTable.set("hsas_caltableentry", sLEntry);
            newCalTable.set("hsas_calbcentry", fTEntry);
            newCalTable.set("hsas_calspentry", sPEntry);
            newCalTable.set("hsas_calbsentry", bSEntry);
            DynamicObjectCollection targetEntry;
            DynamicObject newEntry;
            for (DynamicObject entry : itemEntry) {
                String itemType = entry.getString("itemtype");
                Long dataTypeId = entry.getLong("datatype.id");
                String itemValueStr = entry.getString("itemvalue");
                Long itemId = entry.getLong("itemid");
                // Item type picks the target entry and entry type. Only type "1" gets currency
                // data, through fillSlOutCurrencyData.
                if (SWCStringUtils.equals(itemType, "1")) {
                    targetEntry = sLEntry;
                    newEntry = createNewEntry(itemId, dataTypeId, itemValueStr, itemType, simpleDateFormat, (DynamicObject) calTableEntryType.createInstance());
                    fillSlOutCurrencyData(dataTypeId, itemValueStr, itemCurrencyMap.get(itemId), newEntry);
                } else if (SWCStringUtils.equals(itemType, "4")) {
                    targetEntry = fTEntry;
                    newEntry = createNewEntry(itemId, dataTypeId, itemValueStr, itemType, simpleDateFormat, (DynamicObject) calTableBCEntryType.createInstance());

                } else if (SWCStringUtils.equals(itemType, "2")) {
                    targetEntry = sPEntry;
                    newEntry = createNewEntry(itemId, dataTypeId, itemValueStr, itemType, simpleDateFormat, (DynamicObject) calTableSPEntryType.createInstance());
                } else if (SWCStringUtils.equals(itemType, "3")) {
                    targetEntry = bSEntry;
                    newEntry = createNewEntry(itemId, dataTypeId, itemValueStr, itemType, simpleDateFormat, (DynamicObject) calTableBSEntryType.createInstance());
                } else {
                    // Item types other than "1" to "4" are skipped without making the row fail.
                    continue;
                }
                // createNewEntry returns null for a null value or an unsupported data type, and
                // such items are dropped.
                if (newEntry == null) {
                    continue;
                }
                // seq is the position within its own entry. The third salary item of a row gets
                // seq 2, whatever other item types came between.
                newEntry.set("seq", targetEntry.size());
                targetEntry.add(newEntry);
            }
            successCount++;
            calTables.add(newCalTable);
            // A row is counted as a success even if some of its items were dropped above.
            temporaryData.set("datastatus", "5");
        }
        // The counters are overwritten, not added to, so this method must run once per slice and
        // before saveCalPerson adjusts them.
        result.put("successCount", successCount);
        result.put("failCount", failCount);
        result.put("changeCount",successCount - successDeleteCalPerson);
    }

    /**
     * 给核算名单数据赋值
     *
     * @param calPersons 校验通过的核算清单
     * @return 核算结果id
     */
    private long[] setCalPersonParamAndGetCalTableIds(List<DynamicObject> calPersons) {
        // Generated and without-file cal persons are combined so both kinds get ids from the same
        // batch.
        List<DynamicObject> calPersonList = new ArrayList<>(calPersons.size() + withoutFileCalPersonMap.size());
        calPersonList.addAll(calPersons);
        if (withoutFileCalPersonMap.size() > 0) {
            calPersonList.addAll(withoutFileCalPersonMap.values());
        }
        long[] calTableIds;
        if (CollectionUtils.isNotEmpty(calPersonList)) {
            // Two equal-sized id batches. Cal person ids are assigned by position here, while
            // table ids are used later only for rows that succeed.
            long[] calPersonIds = ORM.create().genLongIds("hsas_calperson", calPersonList.size());
            calTableIds = ORM.create().genLongIds("hsas_caltable", calPersonList.size());
            int index = 0;
            for (DynamicObject calPerson : calPersonList) {
                String calStatus;
                // taskType "2" gets APPROVAL and every other type ALL_CALED.
                if (SWCStringUtils.equals(taskType, "2")) {
                    // 核算状态默认审批完成
                    calStatus = CalStateEnum.APPROVAL.getCode();
                } else {
                    // 核算状态核算完成
                    calStatus = CalStateEnum.ALL_CALED.getCode();
                }
                // Status values are the same for both kinds of cal person. Values set earlier by
                // CalAddPersonService or createCalPersonWithoutSalaryFile for these keys are
                // replaced.
                calPerson.set("calstatus", calStatus);
                // 个税状态默认已拉取
                calPerson.set("taxstatus", TaxStateEnum.PULLED.getCode());
                // 根据是否发布薪资条设置薪资状态
                setSalaryStatus(calPerson);
                calPerson.set("paystatus", "0");
                calPerson.set("allotstatus", "A");
                // 记录id
                calPerson.set("id", calPersonIds[index]);
                calPerson.set("iscalresult", "0");
                calPerson.set("addfiletype", "2");
                index++;
            }
        } else {
            // With no cal persons, an empty array is returned and no ids are generated.
            calTableIds = new long[0];
        }
        return calTableIds;
    }

    private DynamicObject createNewEntry(Long itemId, Long dataTypeId, String itemValueStr, String itemType, SimpleDateFormat simpleDateFormat, DynamicObject newEntry) {
        // A null value string yields no entry, so the item is left out of the table.
        if (itemValueStr == null) {
            return null;
        }
        Object itemValue;
        // Numeric and amount strings become BigDecimal. A non-numeric string throws
        // NumberFormatException, which reaches run's catch and fails the whole slice.
        if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            itemValue = new BigDecimal(itemValueStr);
        } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
            itemValue = new BigDecimal(itemValueStr);
        } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
            itemValue = itemValueStr;
        } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
            // A date that fails to parse is logged, and the entry is still created with a null
            // value.
            try {
                itemValue = simpleDateFormat.parse(itemValueStr);
            } catch (Exception exception) {
                logger.error("日期解析失败：", exception);
                itemValue = null;
            }
        } else {
            // Data types other than the four handled ones yield no entry.
            return null;
        }
        // The field name depends on both item type and data type, so one value goes to different
        // fields per entry kind.
        String itemValueKey = getItemValueKey(dataTypeId, itemType);
        newEntry.set(itemValueKey, itemValue);
        if (SWCStringUtils.equals(itemType, "1")) {
            newEntry.set("salaryitem", itemId);
        } else if (SWCStringUtils.equals(itemType, "4")) {
            newEntry.set("fetchitem", itemId);
            // Non-salary entries take their validity range from the task's start and end dates.
            newEntry.set("bcstartdate", this.startDate);
            newEntry.set("bcenddate", this.endDate);
        } else if (SWCStringUtils.equals(itemType, "2")) {
            newEntry.set("supportitem", itemId);
            newEntry.set("spstartdate", this.startDate);
            newEntry.set("spenddate", this.endDate);
        } else if (SWCStringUtils.equals(itemType, "3")) {
            newEntry.set("bizitem", itemId);
            newEntry.set("bsstartdate", this.startDate);
            newEntry.set("bsenddate", this.endDate);
            // The biz item type comes from the map given to the constructor, keyed by item id.
            newEntry.set("bizitemtype", bizItemTypeMap.get(itemId));
        } else {
            return null;
        }
        return newEntry;
    }

    private void fillSlOutCurrencyData(Long dataTypeId, String itemValueStr, Long outCurrencyId, DynamicObject newEntry) {
        // Only amount items with a value get currency data. Other salary items keep only the value
        // set by createNewEntry.
        if (newEntry == null) {
            return;
        }
        if (itemValueStr == null) {
            return;
        }
        if (dataTypeId != DataTypeEnum.AMOUNT.getDbId()) {
            return;
        }
        BigDecimal itemValue = new BigDecimal(itemValueStr);
        // Task currency, rate table and rate date all come from the payroll task loaded in
        // queryCalPayRolltask.
        Long taskCurrencyId = calPayRollTask.getLong("payrollgroupv.currency.id");
        Long exratetableId = calPayRollTask.getLong("payrollgroupv.exratetable.id");
        Date exratedate = calPayRollTask.getDate("exratedate");
        // calamountvalue is always the staged amount, in the task currency. oriamountvalue holds
        // the amount in the item's output currency.
        newEntry.set("calamountvalue", itemValue);
        BigDecimal oriValue;
        // 如果没有币种默认和原始币种一样
        if (outCurrencyId == null || outCurrencyId == 0L || outCurrencyId.equals(taskCurrencyId)) {
            oriValue = itemValue;
            newEntry.set("oriamountvalue", oriValue);
            newEntry.set("exratetype", "0");
            newEntry.set("exratevalue", BigDecimal.ONE);
            newEntry.set("outputcurrency", taskCurrencyId);
        } else {
            // The key joins both currency ids with "@", so a rate is looked up at most once per
            // currency pair while lookups succeed.
            String key = outCurrencyId + "@" + taskCurrencyId;
            ExchangeRateInfo info = exrateCacheMap.get(key);
            if (info == null) {
                info = ExchangeRateHelper.getExchangeRateInfo(outCurrencyId, taskCurrencyId, exratetableId, exratedate);
                // A missing rate returns early. The entry then keeps only calamountvalue, and
                // nothing is cached, so later rows query the same pair again.
                if (null == info) {
                    return;
                } else {
                    exrateCacheMap.put(key, info);
                }
            }
            // When getQuoteType is true, the amount is divided by the rate at CalUtils.getMaxScale
            // with half-up rounding; otherwise it is multiplied. With rate 4, 800 becomes 200 when
            // dividing and 3200 when multiplying.
            if (info.getQuoteType()) {
                oriValue = itemValue.divide(info.getExchangeRate(), CalUtils.getMaxScale(), BigDecimal.ROUND_HALF_UP);
            } else {
                oriValue = itemValue.multiply(info.getExchangeRate());
            }
            newEntry.set("exratetype", info.getQuoteType() ? "1" : "0");
            newEntry.set("oriamountvalue", oriValue);
            newEntry.set("exratevalue", info.getExchangeRate());
            newEntry.set("outputcurrency", outCurrencyId);
        }
    }

    /**
     * Combinations not listed give null; for example, type "4" and type "2" have no amount field.
     */
    private String getItemValueKey(Long dataTypeId, String itemType) {
        String itemValueKey = null;
        if (SWCStringUtils.equals(itemType, "1")) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                itemValueKey = "numvalue";
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                itemValueKey = "calamountvalue";
            } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                itemValueKey = "textvalue";
            } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                itemValueKey = "datevalue";
            }
        } else if (SWCStringUtils.equals(itemType, "4")) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                itemValueKey = "bcnumvalue";
            } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                itemValueKey = "bctextvalue";
            } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                itemValueKey = "bcdatevalue";
            }
        } else if (SWCStringUtils.equals(itemType, "2")) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                itemValueKey = "spnumvalue";
            } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                itemValueKey = "sptextvalue";
            } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                itemValueKey = "spdatevalue";
            }
        } else if (SWCStringUtils.equals(itemType, "3")) {
            if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                itemValueKey = "bsnumvalue";
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                itemValueKey = "bscalamountvalue";
            } else if (dataTypeId == DataTypeEnum.STRING.getDbId()) {
                itemValueKey = "bstextvalue";
            } else if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                itemValueKey = "bsdatevalue";
            }
        }
        return itemValueKey;
    }

    /**
     * Loads the task with every field later read from it. A task whose taskstatus is "6" is
     * treated as not found, and run then takes the all-fail path.
     */
    private void queryCalPayRolltask() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", this.calPayRollTaskId);
        filter.and(new QFilter("taskstatus", "!=", "6"));
        DynamicObject calPayrollTask = helper.queryOriginalOne(
                "id,startdate,enddate,calrulev.id,calrulev.opentaxcal,payrolldate,period,period.id,period.name,period.startdate,period.enddate,paydate,exratedate,calfrequency.id,calcount,"
                        + "payrollgroup.id,"
                        + "payrollgroupv.id,"
                        + "payrollgroupv.islssuepayslip,"
                        + "ishandleproration,payrollscene.id,"
                        + "payrollscenev.id,tasktype,"
                        + "payrollgroupv.currency.id,"
                        + "payrollgroupv.exratetable.id,"
                        + "taxstartdate,"
                        + "taxenddate", new QFilter[]{filter});
        this.calPayRollTask = calPayrollTask;
        // taskType and the period dates are set only when the task exists; on the all-fail path
        // they stay null.
        if (calPayrollTask != null) {
            this.taskType = calPayRollTask.getString("tasktype");
            this.startDate = calPayRollTask.getDate("startdate");
            this.endDate = calPayRollTask.getDate("enddate");
        }
    }

    /**
     * 更新临时表下入结果
     */
    private void saveTemporaryData() {
        // Saves every row of the slice, failed or not, so datastatus and calpersonid changes made
        // in checkAndCreateCalTable and saveCalPerson are stored.
        SWCDataServiceHelper temporaryDataHelper = new SWCDataServiceHelper("hsas_temporarydata");
        DynamicObject[] temporaryDatas = new DynamicObject[temporaryDataList.size()];
        temporaryDatas = temporaryDataList.toArray(temporaryDatas);
        temporaryDataHelper.save(temporaryDatas);
    }

    /**
     * 批量创建不存在档案的核算名单
     */
    private void createCalPersonWithoutSalaryFile() {
        // With no rows lacking a file number, the employee and snapshot queries are skipped.
        if (CollectionUtils.isEmpty(withoutFileTemporaryDataSet)) {
            return;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calperson");
        List<String> empNumberList = withoutFileTemporaryDataSet.stream().map(temporaryData -> temporaryData.getString("empnumber")).collect(Collectors.toList());
        Date payrolldate = calPayRollTask.getDate("payrolldate");
        Long calPeriodId = calPayRollTask.getLong("period.id");
        // 过滤校验成功的临时表数据
        List<DynamicObject> checkPassDataList = new ArrayList<>(withoutFileTemporaryDataSet.size());
        // 获取有效员工版本数据
        Map<String, DynamicObject> employeeMap = checkAndgetEmpoyeeVersionDataMap(empNumberList, checkPassDataList);
        // boid values of the chosen versions. They drive the assignment and contract queries,
        // while the version id becomes employeev.
        List<Long> employeeIdList = new ArrayList<>(employeeMap.size());
        for (DynamicObject employee : employeeMap.values()) {
            employeeIdList.add(employee.getLong("boid"));
        }
        // 获取主任职
        Map<Long, Long> employeeAssignmentMap = getMainAssignment(employeeIdList);
        List<Long> assignmentIdList = new ArrayList<>(employeeAssignmentMap.values());
        // Filled by getEmpPosOrgRel with empstage ids and then used as a filter by getEmpjobrel,
        // so those two calls must keep their order.
        List<Long> empstageIds = new ArrayList<>();
        // 获取人员合同关系
        Map<Long, List<DynamicObject>> empentrelMap = getEmpentrel(employeeIdList);
        // 获取工龄
        Map<Long, List<DynamicObject>> perserlenMap = getPerserlen(assignmentIdList);
        // 获取试用期
        Map<Long, List<DynamicObject>> trialperiodMap = getTrialperiod(assignmentIdList);
        // 获取任职汇报关系
        Map<Long, List<DynamicObject>> empPosOrgRelMap = getEmpPosOrgRel(assignmentIdList, empstageIds);
        // 获取任职信息
        Map<String, List<DynamicObject>> empjobrelMap = getEmpjobrel(assignmentIdList, empstageIds);
        // Only rows that matched an employee are built. The others already got a verify detail in
        // checkAndgetEmpoyeeVersionDataMap.
        for (DynamicObject temporaryData : checkPassDataList) {
            DynamicObject newCalPerson = (DynamicObject) type.createInstance();
            // The owning organisation comes from the staged row's payroll group.
            newCalPerson.set("org", temporaryData.getLong("payrollgroup.org.id"));
            newCalPerson.set("onholdstatus", " ");
            String empNumber = temporaryData.getString("empnumber");
            DynamicObject employee = employeeMap.get(empNumber);
            // A row can match an employee yet have no valid version in the task period; it then
            // gets CAPPERIOD_NOT_EFFECTIVE_EMPLOYEEVERSION and no cal person.
            if (employee == null) {
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(EntityMetadataCache.getDataEntityType("hsas_verifydetail"),
                        temporaryData, MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.CAPPERIOD_NOT_EFFECTIVE_EMPLOYEEVERSION, verifyRecordId));
                continue;
            }
            Long employeeVId = employee.getLong("id");
            Long employeeId = employee.getLong("boid");
            newCalPerson.set("empnumber", employee.getString("empnumber"));
            newCalPerson.set("employeev", employeeVId);
            newCalPerson.set("employee", employeeId);
            newCalPerson.set("name", employee.getString("name"));
            newCalPerson.set("caltask", calPayRollTaskId);
            newCalPerson.set("belongperiod", payrolldate);
            newCalPerson.set("calperiod", calPeriodId);
            // Snapshot ids default to 0 and stay 0 when no matching snapshot exists.
            Long empentrelsndetId = 0L;
            Long empentrelsnapId = 0L;
            Long trialperiodsndetId = 0L;
            Long trialperiodsnapId = 0L;
            Long perserlensndetId = 0L;
            Long perserlensnapId = 0L;
            Long empposorgrelsndetId = 0L;
            Long empposorgrelsnapId = 0L;
            Long empjobrelsndetId = 0L;
            Long empjobrelsnapidId = 0L;
            // Without a primary assignment the id is 0, so the assignment-keyed snapshot lookups
            // below find nothing.
            Long assignmentId = employeeAssignmentMap.get(employeeId);
            if (assignmentId == null) {
                assignmentId = 0L;
            }
            newCalPerson.set("assignment", assignmentId);
            // 人员合同关系
            DynamicObject empentrel = getLastDy(empentrelMap.get(employeeId));
            if (empentrel != null) {
                empentrelsndetId = empentrel.getLong("snapdet.id");
                empentrelsnapId = empentrel.getLong("snapid");
            }
            newCalPerson.set("empentrelsndet", empentrelsndetId);
            newCalPerson.set("empentrelsnapid", empentrelsnapId);
            // 工龄
            DynamicObject perserlenv = getLastDy(perserlenMap.get(assignmentId));
            if (perserlenv != null) {
                perserlensndetId = perserlenv.getLong("snapdet.id");
                perserlensnapId = perserlenv.getLong("snapid");
            }
            newCalPerson.set("perserlensndet", perserlensndetId);
            newCalPerson.set("perserlensnapid", perserlensnapId);
            // 试用期
            DynamicObject trialperiod = getLastDy(trialperiodMap.get(assignmentId));
            if (trialperiod != null) {
                trialperiodsndetId = trialperiod.getLong("snapdet.id");
                trialperiodsnapId = trialperiod.getLong("snapid");
            }
            List<DynamicObject> empPosOrgRelList = empPosOrgRelMap.get(assignmentId);
            int orgrelSeq = 0;
            Long empstageId = 0L;
            // Position-org relations are ordered primary first, then latest start, so the first
            // element is the preferred one. Its orgrelseq and stage select the matching job
            // relation.
            if (CollectionUtils.isNotEmpty(empPosOrgRelList)) {
                DynamicObject empPosOrgRel = empPosOrgRelList.get(0);
                empposorgrelsndetId = empPosOrgRel.getLong("snapdet.id");
                empposorgrelsnapId = empPosOrgRel.getLong("snapid");
                orgrelSeq = empPosOrgRel.getInt("snapdet.orgrelseq");
                empstageId = empPosOrgRel.getLong("snapdet.empstage.id");
            }
            // A job relation is looked up only when a stage is known. It is found under the key
            // assignment_stage and then matched on orgrelseq.
            if (empstageId != 0) {
                DynamicObject empjobrel = getLastEmpJobRelData(empjobrelMap.get(assignmentId + "_" + empstageId), orgrelSeq);
                if (empjobrel != null) {
                    empjobrelsndetId = empjobrel.getLong("snapdet.id");
                    empjobrelsnapidId = empjobrel.getLong("snapid");
                }
            }
            newCalPerson.set("trialperiodsndet", trialperiodsndetId);
            newCalPerson.set("trialperiodsnapid", trialperiodsnapId);
            newCalPerson.set("paystatus", PayStateEnum.UNCREATE.getCode());
            newCalPerson.set("allotstatus", "A");
            // This "1" is replaced by setSalaryStatus a few lines below, which decides from
            // isPublishSalSlip.
            newCalPerson.set("salarystatus", "1");
            newCalPerson.set("empposorgrelsndet", empposorgrelsndetId);
            newCalPerson.set("empposorgrelsnapid", empposorgrelsnapId);
            newCalPerson.set("empjobrelsndet", empjobrelsndetId);
            newCalPerson.set("empjobrelsnapid", empjobrelsnapidId);
            setSalaryStatus(newCalPerson);
            // 复制写入字段到核算名单
            copyFixedFieldsToCalPerson(newCalPerson, temporaryData);
            // Only cal persons built completely reach the map that checkAndCreateCalTable reads.
            withoutFileCalPersonMap.put(temporaryData.getLong("id"), newCalPerson);
        }
    }

    /**
     * Lists arrive ordered by start date ascending, so scanning from the end returns the
     * latest-starting relation with the given orgrelseq, or null if none matches.
     */
    private DynamicObject getLastEmpJobRelData(List<DynamicObject> dataList, int orgrelSeq) {
        if (SWCListUtils.isEmpty(dataList)) {
            return null;
        }
        DynamicObject obj = null;
        for (int index = dataList.size() - 1; index >= 0; index--) {
            obj = dataList.get(index);
            if (obj.getInt("snapdet.orgrelseq") == orgrelSeq) {
                return obj;
            }
        }
        return null;
    }

    private Map<Long, List<DynamicObject>> getEmpPosOrgRel(List<Long> assignmentIds, List<Long> empstageIds) {
        // Primary relations sort first and, within them, the latest start, which is what the
        // caller takes as element 0.
        String orderBy = "snapdet.isprimary desc,snapdet.startdate desc,snapdet.enddate desc";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empposorgrelsnrel");
        QFilter qFilter = new QFilter("snapdet.assignment", "in", assignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", false);
        qFilter.and("snapdet.isdeleted", "=", "0");
        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        QFilter endDateFilter = new QFilter("snapdet.enddate", ">=", this.startDate);
        // An open end date also counts as overlapping the task period.
        endDateFilter.or(QFilter.isNull("snapdet.enddate"));
        qFilter.and(endDateFilter);
        String selectProperties = "id,snapid,snapdet.sourceid,snapdet.id,snapdet.orgrelseq,snapdet.empstage.id,snapdet.assignment.id,snapdet.startdate,snapdet.enddate";
        DynamicObjectCollection empPosOrgRels = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter}, orderBy);
        // Stage ids are collected for every returned relation and passed on to getEmpjobrel as a
        // filter.
        empstageIds.addAll(empPosOrgRels.stream().map(empPosRogRel -> empPosRogRel.getLong("snapdet.empstage.id")).collect(Collectors.toList()));
        // groupingBy keeps query order inside each list, so each assignment's list keeps the sort
        // above.
        return empPosOrgRels.stream().collect(Collectors.groupingBy(empPosOrgRel -> empPosOrgRel.getLong("snapdet.assignment.id")));
    }

    public Map<String, List<DynamicObject>> getEmpjobrel(List<Long> assignmentIds, List<Long> empstageIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empjobrelsnrel");
        QFilter qFilter = new QFilter("snapdet.assignment", "in", assignmentIds);
        qFilter.and("snapdet.issnapdelete", "=", false);
        qFilter.and("snapdet.empstage.id", "in", empstageIds);
        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        qFilter.and(new QFilter("snapdet.enddate", ">=", this.startDate));
        String selectProperties = "id,snapid,snapdet.id,snapdet.startdate,snapdet.enddate,snapdet.assignment.id,snapdet.orgrelseq,snapdet.empstage.id";
        DynamicObjectCollection empjobrels = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter}, "snapdet.assignment.id,snapdet.startdate");
        if (CollectionUtils.isEmpty(empjobrels)) {
            return new HashMap<>(0);
        }
        // The key joins assignment and stage ids; assignment 11 with stage 7 gives "11_7",
        // matching the key built in createCalPersonWithoutSalaryFile.
        return empjobrels.stream().collect(Collectors.groupingBy(o -> {
            return o.getLong("snapdet.assignment.id") + "_" + o.getLong("snapdet.empstage.id");
        }));
    }

    /*取列表最后一条数据*/
    public DynamicObject getLastDy(List<DynamicObject> dys) {
        // A null or empty list gives null.
        if (dys == null) {
            return null;
        }
        return dys.size() > 0 ? dys.get(dys.size() - 1) : null;
    }

    /**
     * Maps each employee to its primary assignment. If an employee has several primary rows, the
     * merge function keeps the later row in query order.
     */
    public Map<Long, Long> getMainAssignment(List<Long> employeeIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_assignment");
        QFilter qFilter = new QFilter("employee", "in", employeeIdList);
        qFilter.and(new QFilter("isprimary", "=", Boolean.TRUE));
        String selectProperties = "id,employee.id";
        DynamicObjectCollection assignment = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter});
        Map<Long, Long> employeeAssignmentMap;
        if (assignment != null && assignment.size() != 0) {
            employeeAssignmentMap = assignment.stream().collect(Collectors.toMap((o) -> {
                return o.getLong("employee.id");
            }, (o) -> {
                return o.getLong("id");
            }, (x, y) -> {
                return y;
            }));
        } else {
            employeeAssignmentMap = new HashMap<>(0);
        }
        return employeeAssignmentMap;
    }

    /*获取工龄*/
    public Map<Long, List<DynamicObject>> getPerserlen(List<Long> assignmentIdList) {
        // An empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(assignmentIdList)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_perserlensnrel");
        QFilter qFilter = new QFilter("snapdet.assignment.id", "in", assignmentIdList);
        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        // Unlike the position-org query, a null end date does not count as overlapping here.
        qFilter.and(new QFilter("snapdet.enddate", ">=", this.startDate));

        String selectProperties = "snapdet.id,snapid,snapdet.startdate,snapdet.enddate,snapdet.assignment.id";
        DynamicObjectCollection perserlen = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter}, "snapdet.assignment.id,snapdet.startdate");
        Map<Long, List<DynamicObject>> perserlenMap = null;
        if (perserlen != null && perserlen.size() != 0) {
            perserlenMap = perserlen.stream().collect(Collectors.groupingBy(o -> {
                return o.getLong("snapdet.assignment.id");
            }));
        } else {
            perserlenMap = new HashMap<>(0);
        }
        return perserlenMap;
    }

    /*获取试用期*/
    public Map<Long, List<DynamicObject>> getTrialperiod(List<Long> assignmentIdList) {
        // An empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(assignmentIdList)) {
            return new HashMap<>(0);
        }
        Map<Long, List<DynamicObject>> trialperiodMap = null;

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trialperiodsnrel");
        QFilter qFilter = new QFilter("snapdet.assignment", "in", assignmentIdList);

        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        qFilter.and(new QFilter("snapdet.enddate", ">=", this.startDate));

        String selectProperties = "snapdet.id,snapid,snapdet.startdate,snapdet.enddate,snapdet.assignment.id";
        DynamicObjectCollection trialperiods = helper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter}, "snapdet.assignment.id,snapdet.startdate");
        if (CollectionUtils.isEmpty(trialperiods)) {
            trialperiodMap = new HashMap<>(0);
        } else {
            trialperiodMap = trialperiods.stream().collect(Collectors.groupingBy(o -> {
                return o.getLong("snapdet.assignment.id");
            }));
        }
        return trialperiodMap;
    }

    /*获取人员合同关系*/
    public Map<Long, List<DynamicObject>> getEmpentrel(List<Long> employeeIdList) {
        // An empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(employeeIdList)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_empentrelsnrel");
        QFilter qFilter = new QFilter("snapdet.employee", "in", employeeIdList);
        qFilter.and("latest", "=", "1");
        qFilter.and(new QFilter("snapdet.startdate", "<=", this.endDate));
        qFilter.and(new QFilter("snapdet.enddate", ">=", this.startDate));

        String selectProperties = "snapdet.id,snapid,snapdet.employee.id,snapdet.startdate,snapdet.enddate";
        DynamicObjectCollection empenttrel = helper.queryOriginalCollection(selectProperties
                , new QFilter[]{qFilter}
                , "snapdet.employee.id,snapdet.startdate");
        Map<Long, List<DynamicObject>> empentrelMap;
        if (empenttrel != null && empenttrel.size() != 0) {
            // Groups by employee id, with each list ordered by start date ascending.
            empentrelMap = empenttrel.stream().collect(Collectors.groupingBy((o) ->
                    new Long[]{o.getLong("snapdet.employee.id")}[0]));
        } else {
            empentrelMap = new HashMap<>(0);
        }
        return empentrelMap;
    }

    /**
     * 校验无档案的临时表数据并获取匹配的员工版本数据
     * @param empNumberList     工号列表
     * @param checkPassDataList 赋值校验通过的临时表数据
     * @return key:工号, value:员工版本
     */
    private Map<String, DynamicObject> checkAndgetEmpoyeeVersionDataMap(List<String> empNumberList, List<DynamicObject> checkPassDataList) {
        // Finds current employee records for the given numbers, newest createtime first. Their ids
        // feed DataCheckUtils.getEmpentrelData.
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsbs_employee");
        String selectProperties = "id,empnumber";
        QFilter qFilter = new QFilter("empnumber", "in", empNumberList);
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        DynamicObjectCollection employeeList = personHelper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter},"createtime desc");
        Set<Long> queryEmployeeIdSet = employeeList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());

        // Looked up below by each row's empnumber. A number with no entry fails with
        // PERSON_NOT_EXIST.
        Map<String, List<DynamicObject>> employeeInfoMap = DataCheckUtils.getEmpentrelData(queryEmployeeIdSet);
        List<DynamicObject> tempList = null;
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        Date workStartDate = null;
        Set<Long> employeeIdSet = new HashSet<>(withoutFileTemporaryDataSet.size());
        // 保留全部的员工id
        Map<Long, String> boIdNumberRelMap = new HashMap<>(withoutFileTemporaryDataSet.size());
        DynamicObject matchEmployeeObj = null;
        for (DynamicObject temporaryData : withoutFileTemporaryDataSet) {
            tempList = employeeInfoMap.get(temporaryData.getString("empnumber"));
            if (tempList == null) {
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_IS_EXIST.getCode(), ImportTaskFailMsgEnum.PERSON_NOT_EXIST, verifyRecordId));
                continue;
            }
            workStartDate = temporaryData.getDate("workstartdate");
            // Without a work start date the first listed candidate is taken; otherwise the
            // candidate whose startdate equals it.
            if (workStartDate == null) {
                matchEmployeeObj = tempList.get(0);
            } else {
                matchEmployeeObj = matchEmployee(workStartDate, tempList);
            }
            if (matchEmployeeObj == null) {
                verifyDetailList.add(DataCheckUtils.getVerifyDetailObj(type, temporaryData,
                        MigrationFailTypeEnum.FAIL_TYPE_RELATION.getCode(), ImportTaskFailMsgEnum.EMPNUMBER_NAME_AND_WORKSTARTDATE_NOT_MATCH,
                        verifyRecordId));
                continue;
            }
            // Several rows matching the same employee keep the last empnumber seen in the relation
            // map.
            employeeIdSet.add(matchEmployeeObj.getLong("employee.id"));
            boIdNumberRelMap.put(matchEmployeeObj.getLong("employee.id"), temporaryData.getString("empnumber"));
            checkPassDataList.add(temporaryData);
        }

        // Loads every valid version of the matched employees, newest bsed first, for
        // collectEmployeeData to pick from.
        selectProperties = "id,boid,empnumber,bsed,bsled,name";
        qFilter = new QFilter("boid", "in", employeeIdSet);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and(new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus()));
        DynamicObjectCollection employees = personHelper.queryOriginalCollection(selectProperties, new QFilter[]{qFilter},"bsed desc");
        Map<String, DynamicObject> employeeMap = new HashMap<>(employees.size());
        Map<Long, DynamicObject> tempMap = collectEmployeeData(employees);
        // Result keys are changed from boid back to empnumber so createCalPersonWithoutSalaryFile
        // can look employees up by row.
        for (Map.Entry<Long, DynamicObject> entry : tempMap.entrySet()) {
            employeeMap.put(boIdNumberRelMap.get(entry.getKey()), entry.getValue());
        }
        return employeeMap;
    }

    /**
     * Picks one version per boid from versions sorted by bsed descending: the first whose effective
     * period overlaps the pay period, else the group's last (oldest) version. A boid with a single
     * version always gets that version.
     */
    private Map<Long, DynamicObject> collectEmployeeData(DynamicObjectCollection employees) {
        Map<Long, DynamicObject> employeeMap = new HashMap<>(employees.size());
        Map<Long, List<DynamicObject>> employeeListMap = employees.stream().collect(Collectors.groupingBy(employee -> employee.getLong("boid")));
        Long boid;
        List<DynamicObject> employeeList;
        DynamicObject matchEmployeeVersion;
        Iterator<DynamicObject> iterator;
        for (Map.Entry<Long, List<DynamicObject>> entry : employeeListMap.entrySet()) {
            boid = entry.getKey();
            employeeList = entry.getValue();
            iterator = employeeList.iterator();
            matchEmployeeVersion = null;
            DynamicObject employee;
            Date bsed;
            Date bsled;
            while (iterator.hasNext()) {
                employee = iterator.next();
                // When the walk reaches the group's final element with no earlier match, that
                // element is assigned as the fallback and the walk stops.
                if (!iterator.hasNext()) {
                    matchEmployeeVersion = employee; // 赋值最后一个单据
                    break;
                }
                bsed = employee.getDate("bsed");
                if (bsed == null) {
                    continue;
                }
                bsled = employee.getDate("bsled");
                // 生效期间与发薪期间有交集的版本
                if (!bsed.after(this.endDate) && (bsled == null || (!bsled.before(this.startDate)))) {
                    matchEmployeeVersion = employee;
                    break;
                }
            }
            employeeMap.put(boid, matchEmployeeVersion);
        }
        return employeeMap;
    }

    /**
     * Returns the first candidate whose startdate equals workStartDate by SWCDateUtils.isEqual, or
     * null when none does.
     */
    private DynamicObject matchEmployee(Date workStartDate, List<DynamicObject> tempList) {
        DynamicObject result = null;
        for (DynamicObject obj : tempList) {
            if (SWCDateUtils.isEqual(workStartDate, obj.getDate("startdate"))) {
                result = obj;
                break;
            }
        }
        return result;
    }

    private static QFilter getDateFilter(Date startDate, Date endDate) {
        QFilter filter = new QFilter("bsed", "<=", endDate);
        QFilter brledFilter = new QFilter("bsled", ">=", startDate);
        brledFilter.or(QFilter.isNull("bsled"));
        filter.and(brledFilter);
        return filter;
    }

    /**
     * salarystatus is "2" when the task publishes salary slips and "1" otherwise, for both kinds
     * of cal person.
     */
    private void setSalaryStatus(DynamicObject calPerson) {
        if (isPublishSalSlip) {
            calPerson.set("salarystatus", "2");
        } else {
            calPerson.set("salarystatus", "1");
        }
    }


}
