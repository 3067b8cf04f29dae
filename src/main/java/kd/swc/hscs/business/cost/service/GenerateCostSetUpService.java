/*
 * Builds cost-collection results for a set of salary files in one calculation task and saves them.
 * calCostSetup splits the file ids into batches of 500 and hands each batch to a pool runnable.
 * generateCostSetUp works on one batch: initData loads every lookup map into instance fields, then
 * each salary file and salary item gets a pcs_costsetuprst header whose percentage entries come
 * from priority, fixed-cost and superposition-chain configs. Shortfalls are then topped up from
 * department defaults, uncovered items get zero-percent headers, and everything is saved in a new
 * transaction. Cost-dimension rows are matched by segment id value, first against stored rows and
 * then against an application cache per cost structure that holds new ones until save gives them
 * ids. All state sits in unsynchronized instance fields, so an instance must not be shared between
 * threads.
 */
package kd.swc.hscs.business.cost.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.log.HRLog;
import kd.hr.hbp.common.log.HRLogFactory;
import kd.sdk.swc.hscs.business.extpoint.ICostSetUpDeptCfgExtPlugin;
import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptEventArgs;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cost.calcostsetupchain.DepartmentCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.EmpCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.PostCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryItemCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryfileCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SalaryfileItemCostCfgNode;
import kd.swc.hscs.business.cost.calcostsetupchain.SuperpositionChain;
import kd.swc.hscs.business.cost.helper.CostSetUpDeptCfgExtPlugin;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpDefaultValueHelper;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.runnable.CostSetUpSaveRunnable;
import kd.swc.hscs.business.cost.runnable.GenerateCostSetUpRunnable;
import kd.swc.hscs.business.cost.util.CostLogUtils;
import kd.swc.hscs.business.cost.util.CostUtils;
import kd.swc.hscs.business.cost.vo.CostCfg;
import kd.swc.hscs.business.cost.vo.CostCfgEntry;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.common.constants.CostCfgConstants;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 计算归集
 */
public class GenerateCostSetUpService {
    /**
     * Business log for cost runs; messages reach it through CostLogUtils together with the cost
     * allocation record id, one block per salary file.
     */
    private final static HRLog HR_LOG = HRLogFactory.getLog("pcs_costlog", GenerateCostSetUpService.class);
    /**
     * Technical log used for timings and errors.
     */
    private final static Log LOGGER = LogFactory.getLog(GenerateCostSetUpService.class);

    // 归集计算时每个线程处理的薪资档案数量
    private static final int BATCH_SIZE = 500;
    // 保存归集结果时每个线程处理的数据数量
    private static final int SAVE_BATCH_SIZE = 1000;

    /***
     * 公共信息
     */
    private SetUpCommonInfo setUpCommonInfo;
    /***
     * 当前薪资档案 id list
     */
    private List<Long> salaryFileIdList;
    /***
     * 薪资档案 关联的部门
     * key:薪资档案 id
     * value:部门 id
     */
    private Map<String, Long> salaryFileDeptMap;
    /***
     * 薪资档案 关联的岗位
     * key:薪资档案 id
     * value:岗位 id
     */
    private Map<String, Long> salaryFilePosMap;
    /***
     * 薪资档案 关联的人员
     * key:薪资档案 id
     * value:人员id
     */
    private Map<String, Long> salaryFileEmpMap;
    /***
     * 行政组织id关联的行政组织longnumber
     * key:行政组织id
     * value:行政组织longnumber
     */
    private Map<String, String> adminOrgLongNumberMap;

    /***
     * 行政组织id关联的行政组织structnumber
     * key:行政组织id
     * value:行政组织structnumber
     */
    private Map<String, String> adminOrgStructNumberMap;

    /***
     * 归集配置明细ID RefCostSegStoreId Map
     * key ：归集配置明细 id
     * value: 核算要素 ID
     */
    private Map<Long, Long> costCfgEntryIdRefCostSegStoreIdMap;

    /***
     * 	key:costsourcetype
     *  value:
     *   	key:sourcetypeid_datasourceid
     *   	value:dyObj
     */
    private Map<Long, Map<String, CostCfg>> costSalaryFileCfgInfoMap;

    /**
     * 员工默认沉淀配置Map
     * key:归集来源类型
     * value: key:人员ID  value:配置
     */
    private Map<Long, Map<String, CostCfg>> costEmpCfgInfoMap;

    /**
     * 核算要素ID Map
     */
    private Map<Long, DynamicObject> costSegStoreIdRefObjMap;

    /**
     * 核算维度配置Map
     */
    private Map<String, Long> costSetupConstMap;

    /***
     *  部门默认沉淀配置Map
     *  key:部门structnumber(没有时为部门ID)
     *  value: 默认归集配置信息
     */
    private Map<String, Map<String, Object>> deptDefaultCostCfgMap;

    /***
     * 归集结果集合
     */
    private DynamicObjectCollection costSetupRstColl;

    /***
     *  当前核算维度配置中key集合
     */
    private List<String> newCostSetupKeyList;

    /**
     * Created in setCostTypeDeptInfo during initData; getDeptCostCfg uses it to ask an extension
     * whether an inherited department config may be used.
     */
    private HRPluginProxy<ICostSetUpDeptCfgExtPlugin> hrPluginProxy;

    /**
     * One shared event object; getDeptCostCfg resets its selected id and pass flag before every
     * check, so results never carry over between departments.
     */
    private CostCfgTypeDeptEventArgs costCfgTypeDeptArgs;

    /**
     * Trace lines for the current salary file; doGenerateCostSetUp writes them to HR_LOG after
     * each file and clears the list. Created in initData, so nothing may add to it before that.
     */
    private List<String> messageList;


    /**
     * Leaves every field null; generateCostSetUp cannot run on an instance built this way.
     */
    public GenerateCostSetUpService() {
    }

    /**
     * Receives lookup maps that are already built but creates neither the result collection nor
     * the entry-to-segment-store map, and leaves salaryFileIdList null. Only the two-argument
     * constructor prepares the state that generateCostSetUp and calCostSetup need.
     */
    public GenerateCostSetUpService(SetUpCommonInfo setUpCommonInfo, Map<Long, DynamicObject> costSegstoreIdRefObjeMap, Map<String, Long> costSetupConstMap,
                                    List<String> newCostSetupKeyList) {
        this.setUpCommonInfo = setUpCommonInfo;
        this.costSegStoreIdRefObjMap = costSegstoreIdRefObjeMap;
        this.costSetupConstMap = costSetupConstMap;
        this.newCostSetupKeyList = newCostSetupKeyList;
    }

    /**
     * The constructor for a real run: it creates the result collection, the entry-to-segment-store
     * map and the list of new dimension keys that save and rollback depend on.
     */
    public GenerateCostSetUpService(SetUpCommonInfo setUpCommonInfo, List<Long> salaryFileIdList) {
        this.setUpCommonInfo = setUpCommonInfo;
        this.salaryFileIdList = salaryFileIdList;
        this.costSetupRstColl = new DynamicObjectCollection();
        this.costCfgEntryIdRefCostSegStoreIdMap = new HashMap<>(16);
        this.newCostSetupKeyList = Lists.newArrayListWithCapacity(10);
    }

    /***
     * 提交归集线程到线程池
     */
    public void calCostSetup() {
        // Read on the caller's thread so every runnable receives the same request context,
        // including the user id later stamped on created rows.
        RequestContext requestContext = RequestContext.get();
        // Guava partition returns views of salaryFileIdList, so that list must stay unchanged
        // while the runnables read their slices. With 1,200 ids, for example, it yields slices of
        // 500, 500 and 200.
        List<List<Long>> batchSubLists = Lists.partition(salaryFileIdList, BATCH_SIZE);
        for (List<Long> subList : batchSubLists) {
            GenerateCostSetUpRunnable runnable = new GenerateCostSetUpRunnable(setUpCommonInfo, subList, requestContext);
            // Only submits the runnable; this method does not wait for completion or collect
            // results.
            SWCThreadPoolFactory.getCostsetupCalThreadpool().execute(runnable);
        }
    }

    /***
     *
     * 初始化数据
     * @param salaryFileArr
     */
    private void initData(DynamicObject[] salaryFileArr) {
        // Order matters: related-info maps feed the config queries, the basic configs must sit in
        // setUpCommonInfo before getDeptCostCfg and the segment-store mapping read them, and
        // initAdminOrgNumberMap must create adminOrgStructNumberMap before setDefaultCostCfgMap
        // adds to it.
        LOGGER.info("initialize data start...");
        long startTime = System.currentTimeMillis();
        // 设置核算维度Map
        setCostSetupConstMap();
        /***
         * 设置当前薪资档案相关信息(员工,岗位,部门)
         */
        setSalaryFileRelatedInfo(salaryFileArr);
        // Stores the business-unit-filtered basic configs (department, post and other source
        // types) on the shared setUpCommonInfo, from which later steps read them.
        setCostBasicCfgInfo();
        // 设置员工,薪资档案配置信息集合
        setCostCfgInfoMap();
        // 设置 行政组织关联的longNumber
        initAdminOrgNumberMap();
        // 设置部门默认沉淀配置
        setDefaultCostCfgMap();
        /***
         * 设置归集配置Id关联归集要素的Id集合
         */
        setCostCfgEntryIdRefCostSegStoreIdMap();
        // 设置归集要素对应的数据
        setCostSegStoreIdRefObjMap();
        // 核算对象是部门要做权限控制
        setCostTypeDeptInfo();
        // Created here, after all queries, and cleared after each salary file in
        // doGenerateCostSetUp.
        messageList = Lists.newArrayListWithCapacity(10);
        long endTime = System.currentTimeMillis();
        LOGGER.info("initialize data end,total time : {} ms", endTime - startTime);
    }

    /***
     *  获取经管部过滤后的基础归集配置
     */
    private void setCostBasicCfgInfo() {
        //归集账簿ID
        Long costAdapterId = setUpCommonInfo.getCostAdapterId();
        //核算截止日期
        Date calTaskEndDate = setUpCommonInfo.getCalTaskEndDate();
        //经管部ID
        Long payrollGroupVOrgId = setUpCommonInfo.getPayrollGroupVOrgId();
        // Filters by cost adapter, task end date and payroll group org; the result is keyed by
        // source type and then by source id as a string.
        Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = GenerateCostSetUpHelper.queryBasicCostCfgMapFilterBu(costAdapterId, calTaskEndDate, payrollGroupVOrgId);
        // Overwrites any earlier value, so every batch that shares this setUpCommonInfo replaces
        // it with an equal query result.
        setUpCommonInfo.setCostBasicCfgInfoMap(costBasicCfgInfoMap);
    }

    /****
     * 生成归集
     * @param generateStrategy
     * @return
     */
    public int generateCostSetUp(String generateStrategy) {
        // Any exception, including the KDBizException thrown by a failed save, is logged and
        // turned into -1; callers see only 0 for success or -1 for failure.
        try {
            long startTime = System.currentTimeMillis();
            LOGGER.info("generateCostSetUp start ....");
            doGenerateCostSetUp(generateStrategy);
            long endTime = System.currentTimeMillis();
            LOGGER.info("generateCostSetUp end ....total time : {} ms", endTime - startTime);
            return 0;
        } catch (Exception e) {
            LOGGER.error("GenerateCostSetUpRunnable generateCostSetUp error,errorMsg: ", e);
            return -1;
        }
    }

    /****
     * 正真处理各种策略
     * @param generateStrategy
     */
    private void doGenerateCostSetUp(String generateStrategy) {
        // Identifies the business log record that receives the per-file trace.
        Long costAllocationRecordId = setUpCommonInfo.getCostAllocationRecordId();
        long startTime = System.currentTimeMillis();
        String salaryFileFiled = setUpCommonInfo.getSalaryFileField();
        // Only the fields named by getSalaryFileField are loaded; these also feed the salary-item
        // quality-field matching further down.
        DynamicObject[] salaryFileArr = GenerateCostSetUpHelper.querySalaryfileArr(salaryFileIdList, salaryFileFiled);    //查询薪资档案
        LOGGER.info("this batch total salaryFile size is : {}", salaryFileArr.length);
        // Must run before the loop because every lookup map it fills is read on each iteration.
        initData(salaryFileArr);
        // Stays empty under strategy 1, so neither the skip test below nor
        // supplementSalaryItemInfo ever excludes anything. Under strategy 2 it maps
        // salaryFileId_salaryItemId to the id of an existing result.
        Map<String, Long> definedCostSetUpMap = new HashMap<>(16); //存放存在的归集
        Long calTaskId = setUpCommonInfo.getCalTaskId();
        // Under strategy 2, existing results are kept: their pairs are skipped here and excluded
        // from deletion in deleteSetUpByGenerateStrategy.
        if ("2".equals(generateStrategy)) {
            // 只生成新的归集
            definedCostSetUpMap = GenerateCostSetUpHelper.queryDefinedCostSetUp(calTaskId, salaryFileIdList);
        }
        Map<String, Map<String, List<Map<String, Object>>>> costSalaryItemAndQualityCfgMap = setUpCommonInfo.getCostSalaryItemAndQualityCfgMap();
        Map<Long, String> costCfgQualityFieldMap = setUpCommonInfo.getCostCfgQualityFieldMap();
        Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = setUpCommonInfo.getCostBasicCfgInfoMap();
        Map<Long, DynamicObject> salaryItemInfoMap = setUpCommonInfo.getSalaryItemInfoMap();
        // Passed down to the entry builders; one ORM instance serves the whole batch.
        ORM orm = ORM.create(); //用于获取主键集合

        // Each salary file and salary item either adds a header to costSetupRstColl directly or
        // does so through calCostSetUp. After the loop, the default top-up, the zero-percent
        // supplement and the save run once for the whole batch.
        for (DynamicObject salaryFile : salaryFileArr) {
            String salaryFileId = salaryFile.getString("id");
            messageList.add(String.format(Locale.ROOT, "########salaryfile id is : %s#############", salaryFileId));
            //获取员工信息
            Long empId = salaryFileEmpMap.get(salaryFileId);
            // empId is non-null only when salaryFileEmpMap has entries, and in that case
            // setCostCfgInfoMap has queried costEmpCfgInfoMap, so the map is present here.
            CostCfg empCostCfg = (empId == null) ? null : costEmpCfgInfoMap.get(SWCCostConstants.COST_TYPE_EMP).get(String.valueOf(empId));
            messageList.add(String.format(Locale.ROOT, "########empId id is : %s#############", empId));
            messageList.add(String.format(Locale.ROOT, "empCostCfg value is: %s", JSON.toJSONString(empCostCfg)));
            //获取岗位信息
            Long posId = salaryFilePosMap.get(salaryFileId);
            // Post configs come from the shared basic config map, keyed by post id as a string.
            CostCfg posCostCfg = (posId == null) ? null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_POST).get(String.valueOf(posId));
            messageList.add(String.format(Locale.ROOT, "########posId id is : %s#############", posId));
            messageList.add(String.format(Locale.ROOT, "posCostCfg value is: %s", JSON.toJSONString(posCostCfg)));
            //获取部门信息,带转化
            Long deptId = salaryFileDeptMap.get(salaryFileId);
            messageList.add(String.format(Locale.ROOT, "########deptId id is : %s#############", deptId));
            // May return an ancestor department's config; in that case the department used from
            // here on becomes that config's source id.
            CostCfg deptCostCfg = getDeptCostCfg(deptId);
            Map<String, Object> currentDefaultCostCfgMap = getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
            // After conversion, the department default is looked up again for the converted id, so
            // defaults and the later top-up follow the department whose config was chosen.
            if (null != deptCostCfg) {
                deptId = deptCostCfg.getSourceId();
                messageList.add(String.format(Locale.ROOT, "########convertdeptId id is : %s#############", deptId));
                currentDefaultCostCfgMap = (deptId == null) ? null : getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
            }
            messageList.add(String.format(Locale.ROOT, "deptCostCfg value is : %s", JSON.toJSONString(deptCostCfg)));
            // The eight-argument form also carries the raw ids; getSalaryFileInfo builds its
            // objects without them.
            SalaryfileInfo salaryfileInfo = new SalaryfileInfo(salaryFileId, empCostCfg, posCostCfg, deptCostCfg, currentDefaultCostCfgMap, empId, posId, deptId);

            // Every salary item in the task is considered for every salary file; a null key is
            // skipped because it cannot form a result key.
            for (Map.Entry<Long, DynamicObject> entry : salaryItemInfoMap.entrySet()) {
                Long salaryItemId = entry.getKey();
                if (salaryItemId == null) {
                    continue;
                }
                salaryfileInfo.setSalaryItemId(salaryItemId);
                //存在归集且为新建时跳过
                String key = String.join("_", salaryFileId, salaryItemId.toString());
                // Same key format as queryDefinedCostSetUp uses, salaryFileId_salaryItemId.
                if ("2".equals(generateStrategy) && definedCostSetUpMap.containsKey(key)) {
                    continue;
                }
                String salaryItemName = entry.getValue().getString("name");
                messageList.add(String.format(Locale.ROOT, "#####salaryItem is : %s#####", salaryItemName));
                //获取该薪资档案薪资项目对应的薪资类别与薪酬维度配置
                Map<String, List<Map<String, Object>>> salaryItemCostCfgInfo = GenerateCostSetUpHelper.getCostSalaryItemAndQualityCfgMap(costSalaryItemAndQualityCfgMap, costCfgQualityFieldMap, salaryFile, salaryItemId);
                // With no salary-item config at all, the superposition chain alone decides, over
                // the full 100 percent.
                if (salaryItemCostCfgInfo == null) {
                    messageList.add("salaryItemCostCfgInfo is null");
                    calCostSetUp(null, salaryfileInfo, salaryItemId, CostCfgConstants.HUNDRED, orm, null);
                    continue;
                }
                // PRIORITY entries take precedence over all other dimensions; only the first
                // entry's proportion decides whether the rest is still needed.
                List<Map<String, Object>> priorityCostSets = salaryItemCostCfgInfo.get("PRIORITY");
                // No priority part: the full 100 percent goes to calCostSetUp with the salary-item
                // config.
                if (priorityCostSets == null || priorityCostSets.isEmpty()) {
                    messageList.add("no priorityCostSets ...");
                    calCostSetUp(salaryItemCostCfgInfo, salaryfileInfo, salaryItemId, CostCfgConstants.HUNDRED, orm, null);
                    continue;
                }
                messageList.add(String.format(Locale.ROOT, "priorityCostSets is not empty,is : %s", JSON.toJSONString(priorityCostSets)));
                // Only index 0 is read for the proportion, although every entry in the list
                // becomes a detail line below.
                Map<String, Object> priorityCostSet = priorityCostSets.get(0);
                BigDecimal costProportion = (BigDecimal) priorityCostSet.get("costProportion");
                // Built with restPercentage 100, so the priority proportions stay unscaled. The
                // same header is passed on below so that the other dimensions append their lines
                // to it instead of creating a second one.
                DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryfileInfo, priorityCostSets, CostCfgConstants.HUNDRED, orm, null);
                // 说明优先级维度的没有百分百,需要其他维度去补齐
                if (costProportion.compareTo(CostCfgConstants.HUNDRED) < 0) {
                    // Example: a priority proportion of 40 leaves 100 minus 40, that is 60, which
                    // calCostSetUp spreads over the other dimensions and writes into the same
                    // header.
                    messageList.add(String.format(Locale.ROOT, "priorityCostSet is %s, Less than 100 ...", costProportion.toPlainString()));
                    calCostSetUp(salaryItemCostCfgInfo, salaryfileInfo, salaryItemId, CostCfgConstants.HUNDRED.subtract(costProportion), orm, costSetupRstObj);
                    continue;
                }
                // Nothing is left to share, so the header goes straight into the result
                // collection.
                messageList.add("priorityCostSet is 100% ...");
                // 优先级收集达到100%,不需要计算其他维度了,直接保存
                costSetupRstColl.add(costSetupRstObj);
            }
            // One business-log block per salary file; clearing the list afterwards keeps the next
            // file's trace separate.
            String messageStr = StringUtils.join(messageList.toArray(), "\n");
            CostLogUtils.info(HR_LOG, costAllocationRecordId, messageStr);
            messageList.clear();
        }
        // 补齐 默认维度
        Map<Long, Set<Long>> createdSalaryItemMap = supplementDefaultCostCfInfo();
        // 补齐其他薪资项目信息
        /***
         * 首先补齐已有薪资档案的薪资项目
         * 查找没有被使用的薪资项目
         */
        supplementSalaryItemInfo(orm, createdSalaryItemMap, definedCostSetUpMap);
        // 持久化归集结果集
        doSaveSetUpInfo(generateStrategy, definedCostSetUpMap);
        // The default top-up, the zero-percent supplement and the save have all run by this point.
        long endTime = System.currentTimeMillis();
        LOGGER.info("save success,total time: {} ms", endTime - startTime);
    }

    /**
     * Returns the department default config for a department id. A direct hit in
     * deptDefaultCostCfgMap wins; otherwise the department's long number is split on "!" and the
     * segments are tried from the last to the first. For every position except the last, the
     * search stops, returning the initial value, if the department given by deptId has a
     * department-type basic config. Example: "A!B!C" tries C first, then B, then A, and returns
     * the first non-empty map it finds.
     */
    private Map<String, Object> getDefaultCostCfgMapByDeptId(String deptId) {
        // deptDefaultCostCfgMap is keyed by structnumber, or by department id when no structnumber
        // is known, so a plain id matches only in the second case.
        Map<String, Object> currentDefaultCostCfgMap = deptDefaultCostCfgMap.get(deptId);
        if (!CollectionUtils.isEmpty(currentDefaultCostCfgMap)) {
            return currentDefaultCostCfgMap;
        }
        // Still null if initAdminOrgNumberMap has not run; the climb then cannot happen.
        if (adminOrgLongNumberMap == null) {
            return currentDefaultCostCfgMap;
        }
        String longNumber = adminOrgLongNumberMap.get(deptId);
        if (SWCStringUtils.isEmpty(longNumber)) {
            return currentDefaultCostCfgMap;
        }
        // Long-number segments use "!" as the separator, the same split that getDeptCostCfg uses.
        String[] split = longNumber.split("!");
        List<String> splitList = Arrays.asList(split);
        for (int i = splitList.size() - 1; i >= 0; i--) {
            if (i != splitList.size() - 1) {
                // Uses deptId, not the current segment, and reads the department-type map through
                // get, so a missing department-type entry would fail here.
                CostCfg deptCostCfg = (deptId == null) ? null : setUpCommonInfo.getCostBasicCfgInfoMap().get(SWCCostConstants.COST_TYPE_DEPT).get(deptId);
                if (deptCostCfg != null) {
                    return currentDefaultCostCfgMap;
                }
            }
            // Each segment is tried as a key of the default map; the first non-empty hit ends the
            // climb.
            Map<String, Object> defaultCostCfgMap = deptDefaultCostCfgMap.get(splitList.get(i));
            if (defaultCostCfgMap != null && !defaultCostCfgMap.isEmpty()) {
                currentDefaultCostCfgMap = defaultCostCfgMap;
                break;
            }
        }
        return currentDefaultCostCfgMap;
    }

    /***
     * 获取部门归集
     * @param deptId
     * @return
     */
    private CostCfg getDeptCostCfg(Long deptId) {
        // Department configs keyed both by department id and by long-number segment values, as the
        // lookups below show.
        Map<String, CostCfg> adminOrgStructNumberMap = setUpCommonInfo.getAdminOrgStructNumberMap();
        //如果行政组织归集账簿不存在沉淀配置时，归集到账簿的上级组织中
        if (CollectionUtils.isEmpty(adminOrgStructNumberMap)) {
            return null;
        }
        // An exact config for the department itself needs no permission check.
        CostCfg deptCostCfg = adminOrgStructNumberMap.get(String.valueOf(deptId));
        if (null != deptCostCfg) {
            return deptCostCfg;
        }
        //没有行政组织长编码时无法往上查找
        if (CollectionUtils.isEmpty(adminOrgLongNumberMap)) {
            // Without long numbers there is no path to the ancestors.
            return null;
        }
        // Logged so the trace shows the path used for the climb.
        String longNumber = adminOrgLongNumberMap.get(String.valueOf(deptId));
        messageList.add(String.format(Locale.ROOT, "########longNumber id is : %s#############", longNumber));
        if (SWCStringUtils.isEmpty(longNumber)) {
            return deptCostCfg;
        }
        //获得longnumber用！截开
        String[] split = longNumber.split("!");
        // Walked from the end of the path upward, so the nearest configured ancestor wins.
        List<String> splitList = Arrays.asList(split);
        for (int i = splitList.size() - 1; i >= 0; i--) {
            // A segment without a config is skipped and the climb continues to the next one up.
            CostCfg costCfg = adminOrgStructNumberMap.get(splitList.get(i));
            //行政组织找到沉淀配置
            if (null != costCfg) {
                //末尾的配置直接使用
                if (i == splitList.size() - 1) {
                    // The last segment stands for the department itself, so its config is used
                    // without the plugin check.
                    deptCostCfg = costCfg;
                    return deptCostCfg;
                }
                //有配置，交由权限校验插件判断，默认通过
                costCfgTypeDeptArgs.setSelectedId(costCfg.getId());
                costCfgTypeDeptArgs.setCheckPass(Boolean.TRUE);
                // Returns nothing; the extension reports its decision only through
                // costCfgTypeDeptArgs.
                hrPluginProxy.callReplaceIfPresent(plugin -> {
                    plugin.beforeCheckCostTypeDept(costCfgTypeDeptArgs);
                    return null;
                });
                /*
                 * 往上找的配置，需要校验权限</br>
                 * 如果没有实现权限校验插件的话，认为有权限；</br>
                 * 找到的沉淀配置未授权时，继续往上找</br>
                 */
                if (costCfgTypeDeptArgs.getCheckPass()) {
                    // A rejected ancestor lets the loop continue upward; if every one is rejected,
                    // null is returned.
                    deptCostCfg = costCfg;
                    return deptCostCfg;
                }
            }
        }
        // null when no segment yielded an accepted config.
        return deptCostCfg;
    }

    /***
     *  初始化行政组织longnumber key:行政组织id ；value：行政组织longnumber;
     */
    private void initAdminOrgNumberMap() {
        // Both maps are recreated on every call, so a second initData drops the previous batch's
        // numbers.
        adminOrgLongNumberMap = new HashMap<>(16);
        adminOrgStructNumberMap = new HashMap<>(16);
        Collection<Long> orgIdList = salaryFileDeptMap.values();
        // With no departments the maps stay empty, and the climbs in the dept lookups return
        // early.
        if (CollectionUtils.isEmpty(orgIdList)) {
            return;
        }
        // The set removes duplicate departments shared by several salary files before the query.
        Set<Long> orgIdSet = new HashSet<>(orgIdList);
        LOGGER.info("GenerateCostSetUpService initAdminOrgNumberMap getAdminOrgInfo begin");
        // Keyed by org id as a string; each value carries the longnumber and structnumber fields.
        Map<String, Map<String, Object>> adminOrgMap = GenerateCostSetUpHelper.getAdminOrgInfo(new ArrayList<>(orgIdSet));
        LOGGER.info("GenerateCostSetUpService initAdminOrgNumberMap getAdminOrgInfo end");
        for (Iterator<Map.Entry<String, Map<String, Object>>> iterator = adminOrgMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String orgId = next.getKey();
            Map<String, Object> value = next.getValue();
            Object longNumber = value.get("longnumber");
            Object structNumber = value.get("structnumber");
            // String.valueOf turns a missing value into the text "null", which then takes part in
            // the lookups like any other segment.
            adminOrgLongNumberMap.put(orgId, String.valueOf(longNumber));
            adminOrgStructNumberMap.put(orgId, String.valueOf(structNumber));
        }
    }

    /***
     * 按照调整方案决定是否删除已有归集数据,如果是在已有得基础上生成则不删除
     * 持久化归集结果集合
     * @param queryDefinedCostSetUpMap
     */
    private void doSaveSetUpInfo(String generateStrategy, Map<String, Long> queryDefinedCostSetUpMap) {
        // Reads the field into a local; the collection itself is shared with setCostSetupConstId,
        // which fills its entries in place.
        DynamicObjectCollection costSetupRstColl = this.costSetupRstColl;
        // Everything below runs in its own transaction, separate from any transaction the caller
        // holds.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The helper starts on the result entity for the delete and is switched to the
            // dimension entity further down.
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_costsetuprst");
            // Must run before new rows are saved, or the delete filter would also remove the
            // results created by this batch.
            deleteSetUpByGenerateStrategy(generateStrategy, queryDefinedCostSetUpMap, serviceHelper);
            // 核算维度持久化需要用到 costsetupconstidval
            Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
            /*
             *  持久化核算维度新增的数据,返回核算维度结果集
             *  由于此处使用的缓存的中数据,在新增时,也会设置一份内存数据用于归集的保存,缓存的数据需要放在新增后
             */
            DynamicObjectCollection costSetupConstColl = addCostSetupConstId(costSetupConstMapFromCache);
            // 设置 核算维度ID
            setCostSetupConstId(costSetupConstMapFromCache);
            // Switches the same helper to the dimension entity for the dimension save.
            serviceHelper.setEntityName("pcs_costsetupconst");
            if (!costSetupConstColl.isEmpty()) {
                // Saves only the dimension rows that got new ids in addCostSetupConstId.
                serviceHelper.save(costSetupConstColl);
                LOGGER.info("save costSetupConstColl success! costSetupConstColl size:{}", costSetupConstColl.size());
            }
            // 持久化归集表及归集明细
            if (!SWCListUtils.isEmpty(costSetupRstColl)) {
                // Headers are saved in groups of 1,000 by separate pool tasks; with 2,500 headers,
                // for example, three tasks hold 1,000, 1,000 and 500.
                LOGGER.info("CostSetUpSaveRunnable begin");
                List<List<DynamicObject>> batchSubLists = Lists.partition(costSetupRstColl, SAVE_BATCH_SIZE);
                for (List<DynamicObject> subList : batchSubLists) {
                    CostSetUpSaveRunnable costSetUpSaveRunnable = new CostSetUpSaveRunnable(subList);
                    // Submitted without waiting, so the log line below reports the collection
                    // size, not that the pool has finished.
                    SWCThreadPoolFactory.getCostsetupSaveThreadpool().execute(costSetUpSaveRunnable);
                }
            }
            LOGGER.info("save costSetupRstColl success! costSetupRstColl size:{}", costSetupRstColl.size());
        } catch (Exception e) {
            // Takes back the dimension keys this batch added to the shared cache, so other batches
            // do not reuse rows whose save was rolled back.
            clearCurrentCostSetupConstData();
            LOGGER.error("save error : ", e.getMessage());
            // Rolls back this transaction before the failure is rethrown.
            txHandle.markRollback();
            // Rethrown as a business exception; generateCostSetUp catches it and returns -1.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            // Closes the handle on both success and failure paths.
            txHandle.close();
        }

    }

    /***
     * 核算维度新增时,返回核算维度的数据集合,并且给缓存中的核算维度的ID 进行赋值
     * @param costSetupConstMapFromCache
     * @return
     */
    private DynamicObjectCollection addCostSetupConstId(Map<String, Map<String, Object>> costSetupConstMapFromCache) {
        // Values of the cache map, keyed by segment id value; entries that already have an id were
        // persisted earlier and are skipped below.
        Collection<Map<String, Object>> costSetupConstCollCache = costSetupConstMapFromCache.values();
        DynamicObjectCollection costSetupConstColl = new DynamicObjectCollection();
        // An empty cache needs no ids and leaves the cache untouched.
        if (costSetupConstCollCache.isEmpty()) {
            return costSetupConstColl;
        }
        ORM orm = ORM.create();
        DynamicObject costSetupConstObj = BusinessDataServiceHelper.newDynamicObject("pcs_costsetupconst");
        // Requests exactly as many ids as there are entries without one. Example: three cached
        // entries, one with an id, request two ids.
        long[] costSetupConstObjIds = orm.genLongIds(costSetupConstObj.getDataEntityType(), getCostSetupConstMapFromCacheIdIsNullSize(costSetupConstCollCache));
        int index = 0;
        for (Map<String, Object> costSetupConsInfoMap : costSetupConstCollCache) {
            // A fresh object per dimension carries the creation fields; the id reaches it through
            // the map copy below.
            DynamicObject costSetupConst = createObjAndSetDefaultVal("pcs_costsetupconst");
            // A null id marks a dimension created in memory by createSetUpEntryDynamicObj and not
            // yet saved.
            Long constId = (Long) costSetupConsInfoMap.get("id");
            if (constId == null) {
                // index advances only for entries without an id, so it never runs past the
                // generated array.
                long costSetupConstId = costSetupConstObjIds[index++];
                // Writes the id into the cached info map, so setCostSetupConstId can give it to
                // entries and later runs can reuse it.
                costSetupConstObj.set("id", costSetupConstId);
                costSetupConsInfoMap.put("id", costSetupConstId);
                // 遍历map赋值
                for (Map.Entry<String, Object> entry : costSetupConsInfoMap.entrySet()) {
                    // 设置核算维度字段
                    costSetupConst.set(entry.getKey(), entry.getValue());
                }
                // Only dimensions new to this run enter the collection that doSaveSetUpInfo saves.
                costSetupConstColl.add(costSetupConst);
            }
        }
        // This run's entries, ids included, are merged into a fresh read of the cache and written
        // back under the cost structure id.
        ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
        Map<String, Map<String, Object>> latestCostSetupConstCache = getCostSetupConstMapFromCache();
        latestCostSetupConstCache.putAll(costSetupConstMapFromCache);
        appCache.put(setUpCommonInfo.getCostStruId().toString(), latestCostSetupConstCache);
        return costSetupConstColl;
    }

    /***
     * 设置归集明细行核算维度ID
     * 核算维度持久化需要用到 costsetupconstidval
     * @param costSetupConstMapFromCache
     */
    private void setCostSetupConstId(Map<String, Map<String, Object>> costSetupConstMapFromCache) {
        // Runs after addCostSetupConstId, so every dimension created during this batch now has an
        // id in the cache.
        costSetupRstColl.forEach(costSetupRst -> {
            DynamicObjectCollection costSetupRstEnt = costSetupRst.getDynamicObjectCollection("entryentity");
            if (costSetupRstEnt == null || costSetupRstEnt.isEmpty()) {
                return;
            }

            costSetupRstEnt.forEach(costSetupEntryObj -> {
                // 0 here means createSetUpEntryDynamicObj found no id when it built the entry.
                long autoCostSetupConstId = costSetupEntryObj.getLong("aotucostsetupconst_id");
                // 如果为空,则说明需要设置值
                if (autoCostSetupConstId == 0) {
                    // The segment id value is the key that links an entry to its cached dimension.
                    String costSetUpConstSegmentIdVal = costSetupEntryObj.getString("costsetupconstidval");
                    // A key missing from the cache leaves the entry without a dimension id.
                    Map<String, Object> costSetupConsInfoMap = costSetupConstMapFromCache.get(costSetUpConstSegmentIdVal);
                    // 说明这个核算维度被加入到了当前缓存中,才能处理之后的逻辑
                    if (costSetupConsInfoMap != null) {
                        // The automatic and default dimension ids start out equal.
                        costSetupEntryObj.set("aotucostsetupconst_id", costSetupConsInfoMap.get("id"));
                        costSetupEntryObj.set("defcostsetupconst_id", costSetupConsInfoMap.get("id"));
                    }
                }
            });
        });
    }

    /**
     * Counts cached dimensions that still need an id; this decides how many ids
     * addCostSetupConstId requests.
     */
    private int getCostSetupConstMapFromCacheIdIsNullSize(Collection<Map<String, Object>> costSetupConstCollCache) {
        int index = 0;
        for (Map<String, Object> costSetupConsInfoMap : costSetupConstCollCache) {
            Long constId = (Long) costSetupConsInfoMap.get("id");
            if (constId == null) {
                index++;
            }
        }
        return index;
    }

    /***
     * 补齐头插入成功行项 没有使用的薪资项目信息
     * @param orm
     * @param createdSalaryItemMap
     * @param queryDefinedCostSetUpMap
     */
    private void supplementSalaryItemInfo(ORM orm, Map<Long, Set<Long>> createdSalaryItemMap, Map<String, Long> queryDefinedCostSetUpMap) {
        // All salary items of the task; each salary file that already has results must end up with
        // a header for each of them.
        Map<Long, DynamicObject> salaryItemInfoMap = setUpCommonInfo.getSalaryItemInfoMap();
        List<String> isRequiredFieldList = setUpCommonInfo.getIsRequiredFieldList();
        Set<Long> totalSalaryItemSet = salaryItemInfoMap.keySet();
        // Only salary files that received at least one result appear as keys, so a file with no
        // results at all gets no zero-percent headers.
        for (Map.Entry<Long, Set<Long>> entry : createdSalaryItemMap.entrySet()) {
            Long salaryFileId = entry.getKey();
            if (salaryFileId == null) {
                continue;
            }
            Set<Long> createdSalaryItemIdSet = entry.getValue();
            // Iterates keySet directly, so a null salary-item key would fail in the toString
            // below.
            for (Long salaryItemId : totalSalaryItemSet) {
                String key = String.join("_", salaryFileId.toString(), salaryItemId.toString());
                // Skips items that already have a header in this run or a preserved result under
                // strategy 2.
                if (!createdSalaryItemIdSet.contains(salaryItemId) && !queryDefinedCostSetUpMap.containsKey(key)) {
                    // Rebuilds the per-file info, including the department climb, because the
                    // loop's SalaryfileInfo objects are not kept.
                    SalaryfileInfo salaryfileInfo = getSalaryFileInfo(salaryFileId.toString());
                    salaryfileInfo.setSalaryItemId(salaryItemId);
                    // 百分比为 0
                    DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryfileInfo, new ArrayList<>(), BigDecimal.ZERO, orm, null);
                    // An empty source list produces a header with no entries;
                    // setCostSetUpObjBaseInfo always creates a header here.
                    if (costSetupRstObj == null) {
                        continue;
                    }
                    // 禁用状态
                    String dataStatus = SWCStringUtils.equals(costSetupRstObj.getString("enable"), "0") ? "0" : "10";
                    // When any required field is configured, zero-percent headers are always
                    // marked "0"; otherwise they get "10" unless the header is already "0".
                    if (isRequiredFieldList != null && !isRequiredFieldList.isEmpty()) {
                        dataStatus = "0";
                    }
                    // Written after creation so it replaces the "1" that setCostSetUpObjBaseInfo
                    // sets.
                    costSetupRstObj.set("enable", dataStatus);
                    this.costSetupRstColl.add(costSetupRstObj);
                }
            }
        }

    }

    /***
     * 设置当前薪资档案其他信息
     * @param salaryFileId
     * @return
     */
    private SalaryfileInfo getSalaryFileInfo(String salaryFileId) {
        // Same lookups as the main loop. Only the five-argument SalaryfileInfo is built, so no raw
        // emp, post or dept ids are carried.
        Map<Long, Map<String, CostCfg>> costBasicCfgInfoMap = setUpCommonInfo.getCostBasicCfgInfoMap();

        // 获取员工信息
        Long empId = salaryFileEmpMap.get(salaryFileId);
        // Same assumption as the main loop: a non-null empId implies costEmpCfgInfoMap was
        // queried.
        CostCfg empCostCfg = (empId == null) ? null : costEmpCfgInfoMap.get(SWCCostConstants.COST_TYPE_EMP).get(empId.toString());

        // 获取岗位信息
        Long posId = salaryFilePosMap.get(salaryFileId);
        CostCfg posCostCfg = (posId == null) ? null : costBasicCfgInfoMap.get(SWCCostConstants.COST_TYPE_POST).get(posId.toString());
        // 获取部门信息
        Long deptId = salaryFileDeptMap.get(salaryFileId);
        messageList.add(String.format(Locale.ROOT, "########deptId id is : %s#############", deptId));
        // Also writes trace lines into messageList; at this point the list is no longer flushed
        // per file, so these lines are not written to the business log by the code shown here.
        CostCfg deptCostCfg = getDeptCostCfg(deptId);
        Map<String, Object> currentDefaultCostCfgMap = getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
        if (null != deptCostCfg) {
            deptId = deptCostCfg.getSourceId();
            messageList.add(String.format(Locale.ROOT, "########convertdeptId id is : %s#############", deptId));
            currentDefaultCostCfgMap = (deptId == null) ? null : getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
        }
        messageList.add(String.format(Locale.ROOT, "deptCostCfg value is : %s", JSON.toJSONString(deptCostCfg)));
        // Returns an info object without a salary item id; the caller sets it before use.
        SalaryfileInfo salaryfileInfo = new SalaryfileInfo(salaryFileId, empCostCfg, posCostCfg, deptCostCfg, currentDefaultCostCfgMap);
        return salaryfileInfo;
    }

    /***
     * 1、获取是否有默认维度配置;
     * 2、计算剩余的百分比,如果为0则跳过;
     * 3、处理是否没有归集维度;
     * 如果归集维度集合为空,百分比不为0,则根据是否有默认维度配置来设置"是否完整"的标识;
     * 如果归集维度集合不为空,百分比不为0,则在集合中添加一条默认配置逻辑;
     * @return
     */
    private Map<Long, Set<Long>> supplementDefaultCostCfInfo() {
        // Runs after the main loop and before supplementSalaryItemInfo. It walks every header
        // once, records which salary items each file has, and tops up headers below 100 percent.
        ORM orm = ORM.create();
        // Sized from the header count, an upper bound on the number of distinct salary files.
        Map<Long, Set<Long>> createdSalaryItemMap = Maps.newHashMapWithExpectedSize(costSetupRstColl.size());
        for (DynamicObject costSetUpRst : costSetupRstColl) {
            // The key is the salary file id as stored on the header.
            long salaryFileId = costSetUpRst.getLong("salaryfile_id");
            Long salaryFileIdLong = salaryFileId;
            Set<Long> salaryItemIdSet = createdSalaryItemMap.get(salaryFileIdLong);
            if (salaryItemIdSet == null) {
                salaryItemIdSet = new HashSet<>(10);
                createdSalaryItemMap.put(salaryFileIdLong, salaryItemIdSet);
            }
            // Every header counts as covering its salary item, whatever its percentage.
            salaryItemIdSet.add(costSetUpRst.getLong("salaryitem_id"));
            Long deptId = salaryFileDeptMap.get(salaryFileIdLong.toString());
            // Uses the department's original id from salaryFileDeptMap, not the id converted in
            // the main loop.
            Map<String, Object> costDefaultSegStoreMap = deptId == null ? null : getDefaultCostCfgMapByDeptId(String.valueOf(deptId));
            // 获取剩余未归集的
            BigDecimal totalPercent = getTotalPercent(costSetUpRst);
            // Example: entries of 40 and 30 give a total of 70, so 30 remains and isHundred is
            // false.
            BigDecimal restPercent = CostCfgConstants.HUNDRED.subtract(totalPercent);
            // compareTo rather than equals, so 0 and 0.000000 both count as nothing left.
            boolean isHundred = restPercent.compareTo(BigDecimal.ZERO) == 0;
            //没有部门默认配置且百分比不足时，更新状态
            if (costDefaultSegStoreMap == null) {
                // Headers short of 100 with no default config get status "10" unless they are
                // already "0".
                if (!isHundred && !SWCStringUtils.equals("0", costSetUpRst.getString("enable"))) {
                    costSetUpRst.set("enable", "10");
                }
                continue;
            }
            // 获取分录上的数据,根据分录的大小确定 seq
            DynamicObjectCollection costSetUpRstEntColl = costSetUpRst.getDynamicObjectCollection("entryentity");
            // The new line continues the sequence after the existing entries.
            int seq = costSetUpRstEntColl.size() + 1;
            if (!isHundred) {
                // Writes into the map held in deptDefaultCostCfgMap, so this value stays on the
                // shared default and is seen by later readers of the same map.
                costDefaultSegStoreMap.put("costProportion", restPercent);
                // restPercentage 100 keeps the shortfall unscaled, so in the example above the
                // added line carries exactly 30. The true flag marks it with isrevealdetail "1".
                DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(costDefaultSegStoreMap, CostCfgConstants.HUNDRED, seq, true, orm);
                costSetUpRst.getDynamicObjectCollection("entryentity").add(costSetupEntryObj);
            }

        }
        return createdSalaryItemMap;
    }

    /**
     * 获取当前归集结果百分比总数
     * @param costSetUpRst
     * @return
     */
    private BigDecimal getTotalPercent(DynamicObject costSetUpRst) {
        // Sums percentage over all entries, without rounding or filtering.
        DynamicObjectCollection costSetUpRstEntColl = costSetUpRst.getDynamicObjectCollection("entryentity");
        // Starts at zero, so a header with no entries reports 0 and later shows a shortfall of
        // 100.
        BigDecimal bigDecimalHolder = BigDecimal.ZERO;
        for (DynamicObject costSetUpRstEnt : costSetUpRstEntColl) {
            bigDecimalHolder = bigDecimalHolder.add(costSetUpRstEnt.getBigDecimal("percentage"));
        }
        return bigDecimalHolder;
    }

    /***
     * 获取部门默认沉淀配置信息
     * @return
     */
    private Map<String, Map<String, Object>> getDefaultCostCfgMap() {
        // The departments of the current batch; only their default configs are queried.
        Collection<Long> deptIdColl = salaryFileDeptMap.values();
        Long costAdapterId = setUpCommonInfo.getCostAdapterId();
        Date calTaskEndDate = setUpCommonInfo.getCalTaskEndDate();
        Long payrollGroupVOrgId = setUpCommonInfo.getPayrollGroupVOrgId();
        //查启用的部门归集配置
        DynamicObject[] enableDeptDefaultCostCfArr = GenerateCostSetUpHelper.getEnableCostDeptCfgByAdapterId(costAdapterId);
        // Ids of enabled department configs, used below to limit the default-config query.
        List<Long> costDeptEnableIdList = GenerateCostSetUpHelper.getCostSalaryItemEnableIdList(enableDeptDefaultCostCfArr);
        //查部门默认归集配置
        DynamicObject[] deptDefaultCostCfArr = GenerateCostSetUpHelper.queryDeptDefalutCostCfgByBoId(deptIdColl, costAdapterId, calTaskEndDate,costDeptEnableIdList);
        //按经管部过滤
        DynamicObject[] filterDeptDefaultCostCfArr = CostHelper.filterCostCfgByBuCtrlByOrgId(payrollGroupVOrgId, deptDefaultCostCfArr);
        // Segment stores are loaded separately here because this runs before
        // setCostSegStoreIdRefObjMap fills the shared map.
        List<Long> costSegStoreIds = GenerateCostSetUpHelper.getCostSegstoreIds(filterDeptDefaultCostCfArr);
        // A local segment-store map used only for these defaults.
        Map<Long, DynamicObject> costSagStoreIdRefObjMap = GenerateCostSetUpHelper.queryCostSegstoreIdRefObjeMap(costSegStoreIds);
        //有配置才进行转化
        List<Long> deptIdList = new ArrayList<>(10);
        // Collects only departments whose config has at least one type entry; only those need
        // structnumbers.
        for (DynamicObject deptCostCfg : filterDeptDefaultCostCfArr) {
            //默认没有设置归集配置，就不用转化了
            DynamicObjectCollection costDefaultCfgEntryColl = deptCostCfg.getDynamicObjectCollection("costcfgtypeentryentity");
            if (!costDefaultCfgEntryColl.isEmpty()) {
                // The config's source is the department it belongs to.
                Long deptId = deptCostCfg.getLong("source.id");
                deptIdList.add(deptId);
            }
        }
        //查行政组织
        Map<String, Map<String, Object>> adminOrgInfo = GenerateCostSetUpHelper.getAdminOrgInfo(deptIdList);
        //组装行政组织数据
        for (Iterator<Map.Entry<String, Map<String, Object>>> iterator = adminOrgInfo.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Map<String, Object>> next = iterator.next();
            String key = next.getKey();
            Map<String, Object> value = next.getValue();
            Object structNumber = value.get("structnumber");
            // Adds to the map initAdminOrgNumberMap created and never overwrites a structnumber it
            // already holds; without that call this line would fail.
            if (!adminOrgStructNumberMap.containsKey(key)) {
                adminOrgStructNumberMap.put(key, String.valueOf(structNumber));
            }
        }
        //组装默认归集
        Map<String, Map<String, Object>> defaultCostCfgMap = new HashMap<>(filterDeptDefaultCostCfArr.length);
        // The storage segment numbers, used to build the segment id value string.
        int[] segmentArray = setUpCommonInfo.getStorageArr();
        for (DynamicObject deptCostCfg : filterDeptDefaultCostCfArr) {
            // Read as a string so it can serve as a key directly.
            String deptId = deptCostCfg.getString("source.id");
            //通过行政组织的id得到对应的structnumber
            String adminOrgStructNumber = adminOrgStructNumberMap.get(String.valueOf(deptId));
            //没有structnumber时使用部门id
            if (adminOrgStructNumber == null || adminOrgStructNumber.isEmpty()) {
                // Fallback so that a config is still reachable by department id when no
                // structnumber is known.
                adminOrgStructNumber = deptId;
            }
            DynamicObjectCollection costDefaultCfgEntryColl = deptCostCfg.getDynamicObjectCollection("costcfgtypeentryentity");
            if (!costDefaultCfgEntryColl.isEmpty()) {
                // Two configs that resolve to the same key share one map, and the later one
                // overwrites the earlier one's values.
                Map<String, Object> costDefaultSegstoreMap = defaultCostCfgMap.get(adminOrgStructNumber);
                if (costDefaultSegstoreMap == null) {
                    costDefaultSegstoreMap = new HashMap<>(16);
                    defaultCostCfgMap.put(adminOrgStructNumber, costDefaultSegstoreMap);
                }
                // Only the first type entry is used as the default.
                DynamicObject costPriorityCfgEntry = (DynamicObject) costDefaultCfgEntryColl.get(0);
                Long costSegStoreId = costPriorityCfgEntry.getLong("costtypesegstore.id");
                String costStruCfgValue = costPriorityCfgEntry.getString("coststrutypecfgvalue");
                DynamicObject costSegStoreObj = costSagStoreIdRefObjMap.get(costSegStoreId);
                // The segment id value that identifies the cost dimension of this default.
                String costSetUpConstSegmentIdVal = GenerateCostSetUpHelper.getSegmentIdValue(segmentArray, costSegStoreObj);
                costDefaultSegstoreMap.put("costStruCfgValue", costStruCfgValue);
                costDefaultSegstoreMap.put("costStruCfgIdValue", costSetUpConstSegmentIdVal);
                // Stored as 100 so a default can cover any shortfall; supplementDefaultCostCfInfo
                // later overwrites it with the actual remainder.
                costDefaultSegstoreMap.put("costProportion", CostCfgConstants.HUNDRED);
                // Copies the segment store's segment values into the map under the segment keys.
                CostUtils.setSegmentVal(costSegStoreObj, costDefaultSegstoreMap);
            }
        }
        return defaultCostCfgMap;
    }

    /***
     * 计算归集
     * @param costItemCfgInfo
     * @param salaryFileInfo
     * @param salaryItemId
     * @param restPercentage       ：剩余百分比
     */
    private void calCostSetUp(Map<String, List<Map<String, Object>>> costItemCfgInfo,
                              SalaryfileInfo salaryFileInfo, Long salaryItemId, BigDecimal restPercentage, ORM orm,
                              DynamicObject costSetupRst) {
        // Entry point for every case that is not fully covered by priority configs; restPercentage
        // is the share still to be assigned, and costSetupRst is the header started by the
        // priority part or null.
        LOGGER.info("calCostSetUp: {}", costItemCfgInfo);

        Map<Long, DynamicObject> salaryItemInfoMap = setUpCommonInfo.getSalaryItemInfoMap();
        DynamicObject salaryItemObj = salaryItemInfoMap.get(salaryItemId);
        // salaryItemId always comes from the keys of salaryItemInfoMap in the callers shown, so
        // the lookup finds an object.
        boolean isFixedCost = salaryItemObj.getBoolean("isfixedcost");
        //判断薪资类别是否启用定额核算
        if (isFixedCost) {
            // 处理定额核算逻辑
            messageList.add("isFixedCost is true...");
            // Fixed-cost items bypass the superposition chain and use the salary file item config
            // directly.
            dealFixedCost(costItemCfgInfo, salaryFileInfo, salaryItemId, restPercentage, orm, costSetupRst);
        } else {
            messageList.add("isFixedCost is false...");
            // Keyed by salaryItemId_salaryFileId, the reverse of the salaryFileId_salaryItemId key
            // used for existing results.
            Map<String, CostCfg> salaryFileItemCostCfgMap = costSalaryFileCfgInfoMap.get(SWCCostConstants.COST_TYPE_SALARYFILEITEM);
            String salaryFileId = salaryFileInfo.getSalaryfileId();
            // Example: item 7 on salary file 1001 gives the key "7_1001".
            String sourceIdKey = String.join("_", salaryItemId.toString(), salaryFileId);
            CostCfg salaryFileItemCostCfgObj = salaryFileItemCostCfgMap.get(sourceIdKey);
            Map<String, CostCfg> salaryFileCostCfgMap = costSalaryFileCfgInfoMap.get(SWCCostConstants.COST_TYPE_SALARYFILE);
            CostCfg salaryFileCostCfg = salaryFileCostCfgMap.get(salaryFileId);
            CostCfg posCostCfg = salaryFileInfo.getPosCostCfg();
            CostCfg deptCostCfg = salaryFileInfo.getDeptCostCfg();
            CostCfg empCostCfg = salaryFileInfo.getEmpCostCfg();
            // The chain receives the result collection and the existing header, so it can add the
            // finished result itself.
            SuperpositionChain superpositionChain = new SuperpositionChain(salaryFileInfo, salaryItemId, restPercentage, orm, costSetupRst, costSetupRstColl);
            // Nodes are tried in this order: salary file item, salary file, employee, post,
            // department, salary item.
            superpositionChain.add(new SalaryfileItemCostCfgNode(salaryFileItemCostCfgObj))
                    .add(new SalaryfileCostCfgNode(salaryFileCostCfg))
                    .add(new EmpCostCfgNode(empCostCfg))
                    .add(new PostCostCfgNode(posCostCfg))
                    .add(new DepartmentCostCfgNode(deptCostCfg))
                    .add(new SalaryItemCostCfgNode(costItemCfgInfo));
            //调用责任链，控制服务，进行叠加
            Map<String, Object> resultMap = superpositionChain.doSuperpositionNew(setUpCommonInfo, costSegStoreIdRefObjMap, costSetupConstMap, newCostSetupKeyList, salaryFileInfo);
            StringBuilder logString = superpositionChain.getLogString();
            messageList.add(String.valueOf(logString));
            //责任链已得到完整结果时直接结束
            if ((boolean) resultMap.get("isFull")) {
                // A full result has already been handled by the chain, so nothing more is created
                // here.
                return;
            }
            // The partial combination the chain produced; here it still needs a header.
            List<Map<String, Object>> superpositionRstList = (List<Map<String, Object>>) resultMap.get("superpositionRstList");
            // restPercentage scales these proportions, and costSetupRst lets them join the
            // priority header when there is one.
            if (!superpositionRstList.isEmpty()) {
                DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, superpositionRstList, restPercentage, orm, costSetupRst);
                costSetupRstColl.add(costSetupRstObj);
            } else {
                messageList.add("superpositionRstList value is null");
                // Nothing came out of the chain; the department default, if any, takes the whole
                // remaining share.
                Map<String, Object> currentDefaultCostCfgMap = salaryFileInfo.getDeptDefaultCostCfgMap();
                // 不为空,说明这个部门有默认沉淀配置
                if (!MapUtils.isEmpty(currentDefaultCostCfgMap)) {
                    messageList.add(String.format(Locale.ROOT, "deptDefaultCostCfgMap value is: %s", JSON.toJSONString(currentDefaultCostCfgMap)));
                    // Reuses the priority header when one is present, otherwise creates a new one.
                    DynamicObject costSetupRstObj = setCostSetUpObjBaseInfo(salaryItemId, salaryFileInfo, costSetupRst);
                    if (costSetupRstObj != null) {
                        DynamicObjectCollection costSetUpRstEntryColl = costSetupRstObj.getDynamicObjectCollection("entryentity");
                        // Always sequence 1, even when the reused header already has priority
                        // lines.
                        DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(currentDefaultCostCfgMap, restPercentage, 1, true, orm);
                        costSetUpRstEntryColl.add(costSetupEntryObj);
                        costSetupRstColl.add(costSetupRstObj);
                    }
                }
            }
        }
    }

    /***
     * 归集维度 与归集结果的叠加
     * 注:此处该出参入参,都会调用 CostCfgEntry2List 方法,由于该原方法对核算要素的字段进行了 解析,字段格式为 名称||id
     * 所以此处必须调用该方法
     * @param superpositionCostCfgRstList
     * 薪资类别与人员
     * @param costCfg
     * @return
     */
    public List<Map<String, Object>> superpositionRst(List<Map<String, Object>> superpositionCostCfgRstList, CostCfg costCfg) {
        // Superimposes a single config on the combination so far. With both present, the prior
        // result acts as the priority list in superpositionCostCfg; with only the config, its
        // entries are appended.
        if (!superpositionCostCfgRstList.isEmpty() && costCfg != null) {
            List<Map<String, Object>> posCostCfgEntryList = costCfgEntry2List(null, null, null, costCfg);
            List<Map<String, Object>> superpositionRstList = superpositionCostCfg(superpositionCostCfgRstList, posCostCfgEntryList);
            return superpositionRstList;
        } else if (costCfg != null) {
            // Appends to the list passed in and returns that same list.
            superpositionCostCfgRstList.addAll(costCfgEntry2List(null, null, null, costCfg));
            return superpositionCostCfgRstList;
        } else {
            // Returned unchanged when costCfg is null.
            return superpositionCostCfgRstList;
        }
    }

    /***
     * 归集维度 与归集结果的叠加
     * 注:此处该出参入参,都会调用 CostCfgEntry2List 方法,由于该原方法对核算要素的字段进行了 解析,字段格式为 名称||id
     * 所以此处必须调用该方法
     * @param superpositionCostCfgRstList
     * 薪资类别与人员
     * @param costCfg
     * @return
     */
    public List<Map<String, Object>> superpositionRstNew(List<Map<String, Object>> superpositionCostCfgRstList, CostCfg costCfg,
                                                         String entityNumber, Long costTypeId, Long sourceId) {
        // Like superpositionRst, but passes entity, type and source so costCfgEntry2List can fill
        // default segment values.
        if (!superpositionCostCfgRstList.isEmpty() && costCfg != null) {
            List<Map<String, Object>> posCostCfgEntryList = costCfgEntry2List(entityNumber, costTypeId, sourceId, costCfg);
            List<Map<String, Object>> superpositionRstList = superpositionCostCfg(superpositionCostCfgRstList, posCostCfgEntryList);
            return superpositionRstList;
        } else if (costCfg != null) {
            // Appends to the caller's list and returns it.
            superpositionCostCfgRstList.addAll(costCfgEntry2List(entityNumber, costTypeId, sourceId, costCfg));
            return superpositionCostCfgRstList;
        } else {
            /**
             * 如果此处没有生成归集信息,说明在此前所有归集信息(员工、职位、部门、）里尚没有生成归集信息;
             * 再次，才对薪资项目补充默认值
             */
            superpositionCostCfgRstList = GenerateCostSetUpDefaultValueHelper.superpositionRstCalDefaultValueBatch(entityNumber, costTypeId, sourceId, setUpCommonInfo,
                superpositionCostCfgRstList);
            // With no config at this step, the default-value helper works on the list that has
            // been built so far.
            return superpositionCostCfgRstList;
        }
    }

    /***
     * 优先级 中的 薪资项目 在 职位,员工,部门等 组合完毕后,没有百分的补充其对应的默认值
     * @param entityNumber
     * @param costTypeId
     * @param sourceId
     * @param superpositionCostCfgRstList
     * @return
     */
    public List<Map<String, Object>> superpositionSalaryItemDefaultValue(String entityNumber, Long costTypeId, Long sourceId, List<Map<String, Object>> superpositionCostCfgRstList) {
        /**
         * 如果此处没有生成归集信息,说明在此前所有归集信息(员工、职位、部门、）里尚没有生成归集信息;
         * 再次，才对薪资项目补充默认值
         */
        superpositionCostCfgRstList = GenerateCostSetUpDefaultValueHelper.superpositionRstCalDefaultValueBatch(entityNumber, costTypeId, sourceId, setUpCommonInfo,
            superpositionCostCfgRstList);
        // Same default fill as the last branch of superpositionRstNew, without any config to
        // superimpose.
        return superpositionCostCfgRstList;
    }

    /***
     * 处理定额核算 逻辑
     * @param costItemCfgInfo
     * @param salaryFileInfo
     * @param salaryItemId
     * @param restPercentage
     * @param orm
     * @param costSetupRst
     */
    private void dealFixedCost(Map<String, List<Map<String, Object>>> costItemCfgInfo, SalaryfileInfo salaryFileInfo,
                               Long salaryItemId, BigDecimal restPercentage, ORM orm, DynamicObject costSetupRst) {

        // A fixed-cost result needs a salary-file-item config; the lookup key matches
        // calCostSetUp's.
        Map<String, CostCfg> salaryFileItemCostCfgMap = costSalaryFileCfgInfoMap.get(SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        String salaryFileId = salaryFileInfo.getSalaryfileId();
        // Same key order as calCostSetUp, salary item id first.
        String sourceIdKey = String.join("_", salaryItemId.toString(), salaryFileId);
        CostCfg salaryFileItemCostCfgObj = salaryFileItemCostCfgMap.get(sourceIdKey);
        // 需要再判断一次定额核算配置是否存在
        if (salaryFileItemCostCfgObj == null) {
            // Without one, the salary item's own COST config is used; if that is absent too, no
            // new header is added.
            saveSetUpUseSalaryItemCfg(costItemCfgInfo, salaryFileInfo, salaryItemId, orm, costSetupRst, restPercentage);
            return;
        }
        // Converted as a salary-item source so that missing segments are filled with salary-item
        // defaults.
        List<Map<String, Object>> salaryItemCfgEntryList = costCfgEntry2List("hsbs_salaryitem", SWCCostConstants.COST_TYPE_ITEM, salaryItemId, salaryFileItemCostCfgObj);
        // With no salary-item config, the fixed-cost config alone forms the result.
        if (costItemCfgInfo == null) {
            //使用定额核算作为结果
            DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, salaryItemCfgEntryList, restPercentage, orm, costSetupRst);
            costSetupRstColl.add(costSetupRstObj);
            return;
        }
        List<Map<String, Object>> costItemCfgEntryList = costItemCfgInfo.get("COST");
        // Same as the branch above when the salary item has no COST entries.
        if (null == costItemCfgEntryList || costItemCfgEntryList.isEmpty()) {
            //使用定额核算配置作为结果
            DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, salaryItemCfgEntryList, restPercentage, orm, costSetupRst);
            costSetupRstColl.add(costSetupRstObj);
            return;
        }
        // 如果定额核算配置是完整的配置,则直接使用定额配置的百分比
        boolean isFull = validateSalaryFileCostCfgIsFull(salaryFileItemCostCfgObj);
        // A fixed config whose segment stores fill every storage segment needs nothing from the
        // salary item config.
        DynamicObject costSetupRstObj;
        // Full config: it decides every segment, so its proportions are used unchanged.
        if (isFull) {
            costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, salaryItemCfgEntryList, restPercentage, orm, costSetupRst);
        } else {
            // Partial config: it acts as the priority list, so its non-empty segments win and the
            // gaps are taken from the salary item's COST entries.
            List<Map<String, Object>> costItemCfgSuperpositionRstList = superpositionCostCfg(salaryItemCfgEntryList, costItemCfgEntryList);
            costSetupRstObj = createCostSetUpDynamicObj(salaryItemId, salaryFileInfo, costItemCfgSuperpositionRstList, restPercentage, orm, costSetupRst);
        }
        costSetupRstColl.add(costSetupRstObj);

    }

    /***
     * 归集维度; 员工 与归集结果的的叠加
     * 注:此处该出参入参,都会调用 CostCfgEntry2List 方法,由于该原方法对核算要素的字段进行了 解析,字段格式为 名称||id
     * 所以此处叠加结果,无需再进行解析字段;
     * @param priorityList
     * @param costCfgEntryList
     * @return
     */
    public List<Map<String, Object>> superpositionCostCfg(List<Map<String, Object>> priorityList, List<Map<String, Object>> costCfgEntryList) {
        //优先级为空直接返回
        if (priorityList.isEmpty()) {
            // Each argument is returned as it is when the other is empty, without copying.
            return costCfgEntryList;
        }
        //优先级不为空 归集信息为空返回优先级
        if (costCfgEntryList.isEmpty()) {
            // With priority entries but no cost entries, the priority entries are returned
            // unchanged.
            return priorityList;
        }
        // Only when the cost entries total exactly 100 is the last cell forced to close the sum.
        boolean isRevealFlag = isNeedRevealFlag(costCfgEntryList);
        // Running total over every cell built so far, across both loops.
        BigDecimal costProportionCalSum = BigDecimal.ZERO;
        List<Map<String, Object>> superpositionCfgRstList = new ArrayList<>(10);
        // Builds the full cross product: one result per cost entry and priority entry pair, so 2
        // by 3 entries give 6 results.
        for (int i = 0; i < costCfgEntryList.size(); i++) {
            Map<String, Object> costItemCfgEntry = costCfgEntryList.get(i);
            //取出归集比例
            BigDecimal costItemProportion = (BigDecimal) costItemCfgEntry.get("costProportion");
            BigDecimal priorityTotalProportion = BigDecimal.ZERO;
            for (int j = 0; j < priorityList.size(); j++) {
                Map<String, Object> priorityCfEntry = priorityList.get(j);
                Map<String, Object> calculateRstMap = new HashMap<>(16);
                StringBuilder idSb = new StringBuilder();
                // Fills the segment values of calculateRstMap and returns the name string; the id
                // string is built in idSb.
                StringBuilder builder = setSegment(costItemCfgEntry, priorityCfEntry, calculateRstMap, idSb);

                BigDecimal priorityProportion = (BigDecimal) priorityCfEntry.get("costProportion");
                BigDecimal cfgProportion;
                // The last cell takes 100 minus everything before it, so rounding in earlier cells
                // cannot leave the total off 100. Example: cost entries 60 and 40 with priority
                // entries 50 and 50 give 30, 30, 20, and then 100 minus 80, which is 20.
                if (isRevealFlag && i == costCfgEntryList.size() - 1 && j == priorityList.size() - 1) {
                    cfgProportion = CostCfgConstants.HUNDRED.subtract(costProportionCalSum);
                    LOGGER.info("pay attention to generatecostup use subtract only once,costProportionCalSum:{}", costProportionCalSum);
                } else {
                    // Dividing by 100 always gives a finite decimal, so this BigDecimal divide
                    // without a scale cannot throw for non-terminating results.
                    cfgProportion = costItemProportion.multiply(priorityProportion).divide(CostCfgConstants.HUNDRED);
                    LOGGER.info("pay attention to generatecostup use divide");
                }
                priorityTotalProportion = priorityTotalProportion.add(cfgProportion);
                // Adds every cell, including the last, though only cells before the last affect
                // the closing value.
                costProportionCalSum = costProportionCalSum.add(cfgProportion);
                //比例相乘
                calculateRstMap.put("costProportion", cfgProportion);
                // Drops the trailing "." that setSegment leaves, so "n1.n2." becomes "n1.n2"; an
                // empty builder gives "".
                calculateRstMap.put("costStruCfgValue", builder.length() > 0 ? builder.substring(0, builder.lastIndexOf(".")) : "");
                calculateRstMap.put("costStruCfgIdValue", idSb.length() > 0 ? idSb.substring(0, idSb.lastIndexOf(".")) : "");
                superpositionCfgRstList.add(calculateRstMap);
            }
        }
        return superpositionCfgRstList;
    }

    /***
     * 判断百分比之和是否为100
     *
     * @param costCfgEntryList
     * @return
     */
    private boolean isNeedRevealFlag(List<Map<String, Object>> costCfgEntryList) {
        // Only entries with a non-empty name value count toward the total.
        BigDecimal costProportionSum = getCostProPortionSum(costCfgEntryList);
        boolean isRevealFlag = false;
        // compareTo, so 100 and 100.00 both match.
        if (CostCfgConstants.HUNDRED.compareTo(costProportionSum) == 0) {
            isRevealFlag = true;
        }
        return isRevealFlag;
    }

    /**
     * Proportions are converted through their string form, so any numeric type in the map is
     * accepted.
     */
    private BigDecimal getCostProPortionSum(List<Map<String, Object>> costCfgEntryList) {
        BigDecimal costProportionSum = BigDecimal.ZERO;
        for (Map<String, Object> costCfgEntryMap : costCfgEntryList) {
            Object costProportionObj = costCfgEntryMap.get("costProportion");
            // String.valueOf means a null proportion becomes the text "null" and still passes the
            // emptiness test.
            String costProportionStr = String.valueOf(costProportionObj);
            if (SWCStringUtils.isNotEmpty(costProportionStr)) {
                BigDecimal costProportion = new BigDecimal(costProportionStr);
                Object costStruCfgValueObj = costCfgEntryMap.get("costStruCfgValue");
                String costStruCfgValueStr = String.valueOf(costStruCfgValueObj);
                // Entries whose name value is empty are left out of the sum.
                if (SWCStringUtils.isNotEmpty(costStruCfgValueStr)) {
                    costProportionSum = costProportionSum.add(costProportion);
                }
            }
        }
        return costProportionSum;
    }

    /**
     * Merges two entries segment by segment: a non-empty priority value wins, then the cost
     * entry's value, otherwise a blank. Names and ids are appended to their builders, each
     * followed by ".".
     */
    private StringBuilder setSegment(Map<String, Object> costItemCfgEntry, Map<String, Object> prorityCfgEntry,
                                     Map<String, Object> calculateRstMap, StringBuilder idSb) {
        StringBuilder builder = new StringBuilder();
        // Segments are visited in storage order, so both strings list the segments in that order.
        int[] storageArr = setUpCommonInfo.getStorageArr();
        int costStruDimensionLen = storageArr.length;
        // Example: storage [1, 3], priority with only segment1 and cost entry with only segment3
        // give names "p.c." and ids in the same order.
        for (int i = 0; i < costStruDimensionLen; i++) {
            String segmentKey = "segment" + storageArr[i];
            // Values are in the "name||id" form that CostUtils splits into its name and id parts.
            String proritySegmentVal = (String) prorityCfgEntry.get(segmentKey);
            //不为空取优先级
            if (!SWCStringUtils.isEmpty(proritySegmentVal)) {
                // Only segments that have a value are copied into the result map; blanks leave
                // their key absent.
                calculateRstMap.put(segmentKey, proritySegmentVal);
                builder.append(CostUtils.getNameVal(proritySegmentVal)).append('.');
                idSb.append(CostUtils.getIdVal(proritySegmentVal)).append('.');
            } else {
                String costCfgSegmentVal = (String) costItemCfgEntry.get(segmentKey);
                if (!SWCStringUtils.isEmpty(costCfgSegmentVal)) {
                    calculateRstMap.put(segmentKey, costCfgSegmentVal);
                    builder.append(CostUtils.getNameVal(costCfgSegmentVal)).append('.');
                    idSb.append(CostUtils.getIdVal(costCfgSegmentVal)).append('.');
                } else {
                    // A blank placeholder keeps the segment positions aligned in both strings.
                    builder.append(' ').append('.');
                    idSb.append(' ').append('.');
                }
            }
        }
        return builder;
    }

    /***
     * 使用薪资项目的默认归集配置保存结果
     * @param costItemCfgInfo
     * @param salaryFileInfo
     * @param salaryItemId
     * @param orm
     * @param costSetupRst
     * @param restPercentage
     */
    private void saveSetUpUseSalaryItemCfg(Map<String, List<Map<String, Object>>> costItemCfgInfo,
                                           SalaryfileInfo salaryFileInfo, Long salaryItemId, ORM orm, DynamicObject costSetupRst,
                                           BigDecimal restPercentage) {
        // With no salary item config, no header is produced for this salary item.
        if (costItemCfgInfo == null) {
            return;
        }
        List<Map<String, Object>> costItemCfgEntryList = costItemCfgInfo.get("COST");
        // Only the COST part is used; a PRIORITY part, if any, was handled earlier.
        if (costItemCfgEntryList == null) {
            if (costSetupRst != null) {
                this.costSetupRstColl.add(costSetupRst);
            }
            return;
        }
        // Entries are scaled by restPercentage and join the priority header when one is passed.
        DynamicObject costSetupRstObj = createCostSetUpDynamicObj(salaryItemId,
                salaryFileInfo, costItemCfgEntryList, restPercentage, orm, costSetupRst);
        this.costSetupRstColl.add(costSetupRstObj);
    }

    /***
     * 将归集配置转化为list，转化的时候更新百分数与归集比例
     * 因为计算归集中有需要单独计算默认值，所以此处需要使用核算要素-币种-核算要素集
     * @param entityNumber
     * @param costTypeId
     * @param sourceId
     * @param costCfg
     * @return
     */
    private List<Map<String, Object>> costCfgEntry2List(String entityNumber, Long costTypeId, Long sourceId, CostCfg costCfg) {
        // Turns a CostCfg into entry maps with costProportion, costStruCfgValue,
        // costStruCfgIdValue and segment values, and adds a filler entry for any share below 100.
        List<Map<String, Object>> costCfgEntryInfoList = new ArrayList<>(10);//归集配置转化list
        if (costCfg == null) {
            return costCfgEntryInfoList;
        }
        List<CostCfgEntry> costCfgEntryList = costCfg.getCostCfgEntryList();
        // Counts every entry's proportion, including entries dropped below for a missing segment
        // store.
        BigDecimal totalPercent = BigDecimal.ZERO;
        int[] segmentArray = setUpCommonInfo.getStorageArr();
        // Entries keep the list order of the config.
        for (CostCfgEntry costCfgEntry : costCfgEntryList) {
            BigDecimal costProportion = costCfgEntry.getCostProportion();
            Long costSegStoreId = costCfgEntry.getCostSegstore();
            String costStruCfgValue = costCfgEntry.getCostStruCfgValue();
            Map<String, Object> costCfgValMap = new HashMap<>(16);
            costCfgValMap.put("costProportion", costProportion);
            costCfgValMap.put("costStruCfgValue", costStruCfgValue);
            DynamicObject costSegStoreObj = costSegStoreIdRefObjMap.get(costSegStoreId);
            // Computed before the null check, so the id value is built even for entries that are
            // then dropped.
            String costSetUpConstSegmentIdVal = GenerateCostSetUpHelper.getSegmentIdValue(segmentArray, costSegStoreObj);
            costCfgValMap.put("costStruCfgIdValue", costSetUpConstSegmentIdVal);
            // Added before the skip, so a dropped entry's share is neither kept nor counted as a
            // shortfall.
            totalPercent = totalPercent.add(costProportion);
            // An entry whose segment store is not loaded is left out of the result.
            if (costSegStoreObj == null) {
                continue;
            }
            // Copies the segment store's segment values into the entry map.
            CostUtils.setSegmentVal(costSegStoreObj, costCfgValMap);
            costCfgEntryInfoList.add(costCfgValMap);
        }
        // Also fills defaults into segments that no kept entry has, and returns which segments
        // those were.
        Map<Integer, Boolean> segmentNumberAndCalDefaultMap = getSegmentNumberAndCalDefaultMap(entityNumber, costTypeId, sourceId, costCfgEntryInfoList);
        //如果百分比不足，进行补全
        if (totalPercent.compareTo(CostCfgConstants.HUNDRED) < 0) {
            // Example: entries of 70 and 20 leave 10, which becomes an entry with empty names and
            // ids and whatever defaults the helper supplies.
            Map<String, Object> costCfgValMap = new HashMap<>(1);
            costCfgValMap.put("costProportion", CostCfgConstants.HUNDRED.subtract(totalPercent));
            costCfgValMap.put("costStruCfgValue", "");
            costCfgValMap.put("costStruCfgIdValue", "");
            //如果当前核算要素,没有核算要素配置,则获取默认值
            for (int segmentNumber : segmentArray) {
                // Every storage segment has an entry in the flag map, so unboxing here does not
                // meet null.
                Boolean isCalDefaultFlag = segmentNumberAndCalDefaultMap.get(segmentNumber);
                if (isCalDefaultFlag) {
                    // 此处需要获取按 币种 区分的就会设置值,如果币种未找到值,则不予设置
                    GenerateCostSetUpDefaultValueHelper.superpositionRstCalDefaultValueOne(entityNumber, costTypeId, sourceId, setUpCommonInfo, costCfgValMap);
                }
            }
            // Appended last, after the configured entries.
            costCfgEntryInfoList.add(costCfgValMap);
        }
        return costCfgEntryInfoList;
    }

    /***
     * 1、计算出各个核算要素的取值情况
     * 2、对各个核算要素取默认值补充
     * 3、计算各个核算要素的默认值
     * @param entityNumber
     * @param costTypeId
     * @param sourceId
     * @param costCfgEntryInfoList
     * @return map(segment 与是否取默认值进行关联)
     */
    public Map<Integer, Boolean> getSegmentNumberAndCalDefaultMap(String entityNumber, Long costTypeId, Long sourceId,
                                                                  List<Map<String, Object>> costCfgEntryInfoList) {
        // Decides per storage segment whether defaults are needed, then applies them to every
        // entry.
        int[] segmentArray = setUpCommonInfo.getStorageArr();
        //核算要素与是否取默认值
        Map<Integer, Boolean> segmentNumberAndCalDefaultMap = new HashMap<>(16);
        // Example: storage [1, 2] where some entry has segment1 but none has segment2 gives {1
        // false, 2 true}.
        for (int segmentNumber : segmentArray) {
            // 先判断其整列数据是否仍没有记录值
            boolean isCalDefault = true;
            // An empty entry list leaves every flag true.
            for (Map<String, Object> costCfgEntryInfoMap : costCfgEntryInfoList) {
                Object valueObj = costCfgEntryInfoMap.get("segment" + segmentNumber);
                // A null or empty-text value does not count as configured.
                if (valueObj == null || String.valueOf(valueObj).isEmpty()) {
                    continue;
                }
                // One entry with a value is enough to mark the whole segment as configured.
                isCalDefault = false;
                break;
            }
            segmentNumberAndCalDefaultMap.put(segmentNumber, isCalDefault);
        }
        //进行补充
        for (Map<String, Object> costCfgEntryInfoMap : costCfgEntryInfoList) {
            // The helper runs once for each flagged segment, on the same entry map each time.
            for (int segmentNumber : segmentArray) {
                Boolean isCalDefaultFlag = segmentNumberAndCalDefaultMap.get(segmentNumber);
                // Segments that are configured in any entry are never given defaults.
                if (isCalDefaultFlag) {
                    // 此处需要获取按 币种 区分的就会设置值,如果币种未找到值,则不予设置
                    GenerateCostSetUpDefaultValueHelper.superpositionRstCalDefaultValueOne(entityNumber, costTypeId, sourceId, setUpCommonInfo, costCfgEntryInfoMap);
                }
            }
        }
        return segmentNumberAndCalDefaultMap;
    }

    /***
     * 判断 当前薪资档案配置是否是完整的
     * @param costCfgObj
     * @return
     */
    private boolean validateSalaryFileCostCfgIsFull(CostCfg costCfgObj) {
        // Full means every entry's segment store holds a value in every storage segment.
        List<CostCfgEntry> costCfgEntryList = costCfgObj.getCostCfgEntryList();
        int[] storageArr = setUpCommonInfo.getStorageArr();
        for (CostCfgEntry costcfgEntry : costCfgEntryList) {
            Long segStoreId = costcfgEntry.getCostSegstore();
            DynamicObject costSegStoreObj = costSegStoreIdRefObjMap.get(segStoreId);
            // Any empty segment on any entry makes the config partial.
            for (int i = 0; i < storageArr.length; i++) {
                String segStoreKey = "segment" + storageArr[i];
                // Assumes every entry's segment store was loaded; a missing store would fail here.
                if (SWCObjectUtils.isEmpty(costSegStoreObj.get(segStoreKey))) {
                    return false;
                }
            }
        }
        return true;
    }

    /***
     * 判断当前归集配置是否是完整的
     * @param costItemCfgSuperpositionRstList
     * @return
     */
    public boolean validateSetUpRstIsFull(List<Map<String, Object>> costItemCfgSuperpositionRstList) {
        // Sums proportions only of entries with every storage segment filled, and tags those
        // entries with isFull.
        BigDecimal totalPercent = BigDecimal.ZERO;
        int[] storageArr = setUpCommonInfo.getStorageArr();
        for (Map<String, Object> costCfgEntry : costItemCfgSuperpositionRstList) {
            // Reset per entry, so the flag never carries over between entries.
            boolean isFull = true;
            for (int i = 0; i < storageArr.length; i++) {
                String segStoreKey = "segment" + storageArr[i];
                //不为空进行百分比赋值 为空直接跳出
                if (SWCObjectUtils.isEmpty(costCfgEntry.get(segStoreKey))) {
                    // One empty segment excludes the entry from the total.
                    isFull = false;
                    break;
                }
            }
            if (isFull) {
                BigDecimal costProportion = (BigDecimal) costCfgEntry.get("costProportion");
                totalPercent = totalPercent.add(costProportion);
                // Tags the caller's map in place.
                costCfgEntry.put("isFull", Boolean.TRUE);
            }
        }
        // Example: full entries of 60 and 40 return true; 60 plus a partial 40 returns false.
        if (CostCfgConstants.HUNDRED.compareTo(totalPercent) == 0) {
            return true;
        }
        return false;
    }

    /***
     * 判断当前归集配置叠加结果 全为空为空
     * @param superpositionRst
     * @return
     */
    private boolean validateSuperpositionRstIsEmpty(Map<String, Object> superpositionRst) {
        // Tests for a null value only, so an entry with empty-text segments counts as not empty.
        int[] storageArr = setUpCommonInfo.getStorageArr();
        for (int i = 0; i < storageArr.length; i++) {
            String segStoreKey = "segment" + storageArr[i];
            // Any present segment key makes the result non-empty.
            if (superpositionRst.get(segStoreKey) != null) {
                return false;
            }
        }
        return true;
    }

    /***
     * 根据归集维度配置 与归集配置 生成归集数据
     *
     * @param salaryItemId
     * @param salaryFileInfo
     * @param costSetList
     * @param restPercentage
     * @param orm
     * @param costSetupRstObj
     * @return
     */
    public DynamicObject createCostSetUpDynamicObj(Long salaryItemId, SalaryfileInfo salaryFileInfo,
                                                   List<Map<String, Object>> costSetList, BigDecimal restPercentage, ORM orm,
                                                   DynamicObject costSetupRstObj) {

        // 初始化归集表信息
        costSetupRstObj = setCostSetUpObjBaseInfo(salaryItemId, salaryFileInfo, costSetupRstObj);
        // A header created by this class always has the entry collection; the null check is a
        // guard only.
        DynamicObjectCollection costSetUpRstEntryColl = costSetupRstObj.getDynamicObjectCollection("entryentity");
        if (costSetUpRstEntryColl == null) {
            return costSetupRstObj;
        }
        // Continues numbering after lines already on a reused header, such as priority lines.
        int seq = costSetUpRstEntryColl.size() + 1;
        // Required fields are checked on each merged entry before its line is created.
        List<String> isRequiredFieldList = setUpCommonInfo.getIsRequiredFieldList();
        /***
         * 对归集字段的和进行处理
         */
        Map<String, Map<String, Object>> mergedCostSetInfoMap = mergerCostSetInfo(costSetList);
        // Iterates HashMap values, so sequence numbers follow hash order, not the order of
        // costSetList.
        for (Map<String, Object> costSetInfo : mergedCostSetInfoMap.values()) {
            // 判断数据是否完整,如果必填字段中为null,则设置为不完整状态
            for (String isRequiredField : isRequiredFieldList) {
                // The first entry that lacks a required field sets the header to "0"; once set,
                // later checks no longer change it.
                if (costSetupRstObj.getBoolean("enable") && costSetInfo.get(isRequiredField) == null) {
                    costSetupRstObj.set("enable", "0");
                    break;
                }
            }
            // Each proportion is scaled by restPercentage when the line is created.
            DynamicObject costSetupEntryObj = createSetUpEntryDynamicObj(costSetInfo, restPercentage, seq++, orm);
            costSetUpRstEntryColl.add(costSetupEntryObj);
        }
        return costSetupRstObj;
    }

    /**
     * 合并核算维度ID值相同的归集数据，只保留一条并累加百分比
     * @param costSetList
     * @return
     */
    private Map<String, Map<String, Object>> mergerCostSetInfo(List<Map<String, Object>> costSetList) {
        // Groups entries by segment id value so that one dimension yields one line.
        int costSetListSize = costSetList.size();
        Map<String, Map<String, Object>> mergedCostSetInfoMap = Maps.newHashMapWithExpectedSize(costSetListSize);
        for (Map<String, Object> costSetInfo : costSetList) {
            // Entries without any segment value are dropped.
            if (validateSuperpositionRstIsEmpty(costSetInfo)) {
                continue;
            }
            String costStruCfgIdValue = (String) costSetInfo.get("costStruCfgIdValue");
            // Entries without an id value cannot be matched to a dimension and are dropped.
            if (SWCStringUtils.isEmpty(costStruCfgIdValue)) {
                continue;
            }
            Map<String, Object> mergedCostSetInfo = mergedCostSetInfoMap.get(costStruCfgIdValue);
            if (mergedCostSetInfo == null) {
                // Copies the first entry so that adding proportions never changes the caller's
                // map.
                mergedCostSetInfo = Maps.newHashMapWithExpectedSize(costSetListSize);
                mergedCostSetInfo.putAll(costSetInfo);
                mergedCostSetInfoMap.put(costStruCfgIdValue, mergedCostSetInfo);
                continue;
            }
            BigDecimal costProportion = (BigDecimal) mergedCostSetInfo.get("costProportion");
            // Example: two entries with the same id value and proportions 30 and 20 merge into one
            // with 50; other fields keep the first entry's values.
            mergedCostSetInfo.put("costProportion", costProportion.add((BigDecimal) costSetInfo.get("costProportion")));
        }
        return mergedCostSetInfoMap;
    }

    /***
     * 设置归集头一些基础参数信息
     * @param salaryItemId
     * @param salaryFileInfo
     * @param costSetupRstObj
     * @return
     */
    private DynamicObject setCostSetUpObjBaseInfo(Long salaryItemId, SalaryfileInfo salaryFileInfo, DynamicObject costSetupRstObj) {
        // Salary file ids are always numeric strings here; parsing fails on anything else.
        Long salaryFileId = Long.parseLong(salaryFileInfo.getSalaryfileId());
        // A header passed in is reused unchanged; only a new one gets the fields below.
        if (costSetupRstObj == null) {
            costSetupRstObj = createObjAndSetDefaultVal("pcs_costsetuprst");
            // Starts as "1"; a missing cost item or a missing required field later sets it to "0".
            costSetupRstObj.set("enable", "1");
            Long calTaskId = setUpCommonInfo.getCalTaskId();
            Long costAdapterId = setUpCommonInfo.getCostAdapterId();
            Map<Long, Long> salaryItemRefCostItemMap = setUpCommonInfo.getSalaryItemRefCostItemMap();
            costSetupRstObj.set("caltask_id", calTaskId);                        //核算任务ID
            costSetupRstObj.set("salaryfile_id", salaryFileId);                       //薪资档案ID
            costSetupRstObj.set("costadapter_id", costAdapterId);                 //归集账簿ID
            costSetupRstObj.set("salaryitem_id", salaryItemId);                       //薪资项目ID
            costSetupRstObj.set("belongperiod", setUpCommonInfo.getPayRollDate());    //核算期间
            costSetupRstObj.set("hrorg_id", setUpCommonInfo.getCreateOrgId());    //所属组织
            Long costItemId = salaryItemRefCostItemMap.get(salaryItemId);
            // A salary item that maps to no cost item, or to 0, is marked "0".
            if (costItemId == null || costItemId == 0) {
                costSetupRstObj.set("enable", "0");
            }
            costSetupRstObj.set("costitem_id", costItemId);
        }
        return costSetupRstObj;
    }

    /***
     * 创建一条归集dycob并设置默认值
     * @param costSetInfo
     * @param restPercentage
     * @param index
     * @param orm
     * @return
     */
    private DynamicObject createSetUpEntryDynamicObj(Map<String, Object> costSetInfo, BigDecimal restPercentage, int index, ORM orm) {
        // Regular lines are created with isrevealdetail "0"; only default top-ups use the
        // five-argument form with true.
        return createSetUpEntryDynamicObj(costSetInfo, restPercentage, index, false, orm);
    }

    /***
     * 创建一条归集dycob并设置默认值
     * @param costSetInfo
     * @param restPercentage
     * @param index
     * @param isDefault
     * @param orm
     * @return
     */
    private DynamicObject createSetUpEntryDynamicObj(Map<String, Object> costSetInfo, BigDecimal restPercentage, int index, boolean isDefault, ORM orm) {
        // Creates an instance of the result entity's entryentity sub-entity.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("pcs_costsetuprst");
        EntityType type = (EntityType) mainType.getAllEntities().get("entryentity");
        // The entry is only built here; the caller attaches it to a header.
        DynamicObject costSetupEntryObj = (DynamicObject) type.createInstance();
        // 明细中的百分比为 归集配置百分比 * 剩余百分比 / 100
        BigDecimal costProportion = (BigDecimal) costSetInfo.get("costProportion");
        String costStruCfgValue = (String) costSetInfo.get("costStruCfgValue");
        String costSetUpConstSegmentIdVal = (String) costSetInfo.get("costStruCfgIdValue");
        // 因为百分比乘积会出现循环小数 比如 33.333333333333333 因此对小数点后6 位四舍五入
        BigDecimal multiplyResult = costProportion.multiply(restPercentage.divide(CostCfgConstants.HUNDRED));
        // Example: proportion 33.333333333 with 60 remaining gives 19.9999999998, rounded half up
        // to 20.000000.
        BigDecimal percentage = multiplyResult.setScale(6, BigDecimal.ROUND_HALF_UP);
        costSetupEntryObj.set("percentage", percentage);                 //百分比
        costSetupEntryObj.set("aotucostsetupconstval", costStruCfgValue);                //实际沉淀核算维度
        costSetupEntryObj.set("defcostsetupconstval", costStruCfgValue);
        costSetupEntryObj.set("costsetupconstidval", costSetUpConstSegmentIdVal);
        costSetupEntryObj.set("seq", index);  //序号
        // "1" marks default top-up lines, "0" all other lines.
        costSetupEntryObj.set("isrevealdetail", isDefault ? "1" : "0");
        // 拿到核算维度设置ID
        String costStruCfgValueMd5 = SWCStringUtils.getMD5str(costSetUpConstSegmentIdVal);
        // Dimensions already stored for this cost structure are matched by segment id value.
        Long costSetupConstId = costSetupConstMap.get(costSetUpConstSegmentIdVal);
        // 说明该核算要素数据已经存在,则无需去缓存中拿数据
        if (costSetupConstId != null) {
            costSetupEntryObj.set("aotucostsetupconst_id", costSetupConstId);
            costSetupEntryObj.set("defcostsetupconst_id", costSetupConstId);
        } else {
            // Not stored yet: the dimension may already have been added by this or another batch
            // that shares the cost structure cache.
            Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
            // 从缓存中获取核算维度
            Map<String, Object> costSetupConstInfoCache = costSetupConstMapFromCache.get(costSetUpConstSegmentIdVal);
            // 说明缓存中未处理该核算维度数据,则需将信息放入缓存中
            if (costSetupConstInfoCache == null) {
                // First use of this dimension: its info is built and cached without an id, and
                // addCostSetupConstId assigns the id at save time.
                long startTime = System.currentTimeMillis();

                // 设置核算维度信息
                Map<String, Object> costSetupConstInfo = Maps.newHashMapWithExpectedSize(16);
                // Ties the new dimension to the current cost structure.
                Long costStruId = setUpCommonInfo.getCostStruId();
                costSetupConstInfo.put("coststru_id", costStruId);                                //核算维度所属核算体系
                costSetupConstInfo.put("segmentval", costStruCfgValue);                                //核算维度值
                costSetupConstInfo.put("segmentidval", costSetUpConstSegmentIdVal);  // 记录维度值ID,用于判断是否重复,和新建缓存里配置
                costSetupConstInfo.put("segmentvalmd5", costStruCfgValueMd5);
                for (Map.Entry<String, Object> costSetInfoEntry : costSetInfo.entrySet()) {
                    String propName = costSetInfoEntry.getKey();
                    // Only segment keys are copied into the dimension info.
                    if (propName.startsWith("segment")) {
                        String segStoreValue = (String) costSetInfoEntry.getValue();
                        // Keeps the text before "||", so a "name||id" value is stored as its name
                        // part only.
                        if (segStoreValue != null && segStoreValue.contains("||")) {
                            segStoreValue = segStoreValue.substring(0, segStoreValue.indexOf("||"));
                        }
                        costSetupConstInfo.put(propName, segStoreValue);
                    }
                }
                long endTime = System.currentTimeMillis();
                // 将新增的核算维度加入到缓存当中
                addCostConstMap2Cache(costSetUpConstSegmentIdVal, costSetupConstInfo);
                // 缓存key放入当前归集中新增的核算维度集合,在保存失败时,用于清除缓存中该核算维度数据
                this.newCostSetupKeyList.add(costSetUpConstSegmentIdVal);
                // The entry stays without a dimension id; setCostSetupConstId fills it after the
                // ids are assigned.
                LOGGER.info("no const info in cache,put new const in cache success,total time:{} ms", endTime - startTime);
            } else {
                // 设置核算维度ID(在批量保存方法持久化后有值)
                Long constId = (Long) costSetupConstInfoCache.get("id");
                // Cached without an id means not saved yet; the entry then waits for
                // setCostSetupConstId.
                if (constId != null) {
                    costSetupEntryObj.set("aotucostsetupconst_id", constId);
                    costSetupEntryObj.set("defcostsetupconst_id", constId);
                    // Adds the id to costSetupConstMap under the value's MD5 text.
                    this.costSetupConstMap.put(costStruCfgValueMd5, constId);
                }
            }
        }
        return costSetupEntryObj;
    }

    /***
     * 1、创建一条Dynamic
     * 2、设置增加的默认值
     * @param entityName
     * @return
     */
    private DynamicObject createObjAndSetDefaultVal(String entityName) {
        // Builds a blank object of the given entity with creation and modification fields filled.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
        DynamicObject dynamicObject = serviceHelper.generateEmptyDynamicObject();
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        // Taken from the current thread's request context, which each batch runnable receives from
        // calCostSetup.
        long userId = RequestContext.get().getCurrUserId();
        dynamicObject.set("creator_id", userId);
        dynamicObject.set("modifier_id", userId);
        return dynamicObject;
    }

    /***
     * 薪资档案关联岗位，关联员工，关联部门
     * @param salaryFileArr
     */
    private void setSalaryFileRelatedInfo(DynamicObject[] salaryFileArr) {
        // Rebuilds the three lookup maps for the current batch.
        int len = salaryFileArr.length;
        salaryFileDeptMap = new HashMap<>(len);
        salaryFilePosMap = new HashMap<>(len);
        salaryFileEmpMap = new HashMap<>(len);
        // Departments and posts come from this task's calculation person rows, not from the salary
        // file.
        Long calTaskId = setUpCommonInfo.getCalTaskId();
        // 获取薪资档案与岗位,部门的对应关系
        Map<Long, DynamicObject> salaryFileCalPersonMap = getSalaryFileIdAndCalPersonDyMap(calTaskId);
        // The three source types whose enabled configs are queried below.
        List<Long> sourceTypeList = Arrays.asList(new Long[]{SWCCostConstants.COST_TYPE_DEPT, SWCCostConstants.COST_TYPE_POST, SWCCostConstants.COST_TYPE_EMP});
        Long costAdapterId = setUpCommonInfo.getCostAdapterId();
        Long payrollGroupVOrgId = setUpCommonInfo.getPayrollGroupVOrgId();
        Map<Long, Set<String>> enableCostCfgMap = GenerateCostSetUpHelper.getEnableCostCfg(costAdapterId, sourceTypeList, payrollGroupVOrgId);
        Set<String> postEnableSet = enableCostCfgMap.get(SWCCostConstants.COST_TYPE_POST); //启用归集的岗位信息
        Set<String> empEnableSet = enableCostCfgMap.get(SWCCostConstants.COST_TYPE_EMP); //启用默认沉淀的人员信息
        for (DynamicObject salaryFileObj : salaryFileArr) {
            // Keys are salary file ids as strings, the form the lookups elsewhere use.
            long salaryFileId = salaryFileObj.getLong("id");
            String salaryFileIdStr = String.valueOf(salaryFileId);
            // Employee ids come straight from the salary file; 0 means none and is not stored.
            long empId = salaryFileObj.getLong("employee.id");
            if (empId != 0) {
                salaryFileEmpMap.put(salaryFileIdStr, empId);
            }
            // 获取关联岗位与部门
            DynamicObject calPersonDy = salaryFileCalPersonMap.get(salaryFileId);
            // A salary file without a calculation person row in this task gets no department or
            // post.
            if (calPersonDy != null) {
                // Reads the org and position held on the calculation person row.
                long deptId = calPersonDy.getLong("empposorgrelsndet.adminorg.id");
                long posId = calPersonDy.getLong("empposorgrelsndet.position.id");
                LOGGER.info(  "setSalaryFileRelatedInfo deptId = {}", deptId);
                LOGGER.info(  "setSalaryFileRelatedInfo posId = {}", posId);

                // Zero ids are left out, so later lookups return null instead of 0.
                if (deptId != 0) {
                    salaryFileDeptMap.put(salaryFileIdStr, deptId);
                }
                if (posId != 0) {
                    salaryFilePosMap.put(salaryFileIdStr, posId);
                }
            }
        }
    }

    /****
     * 获取薪资档案与核算人员岗位和部门的映射关系
     * @param calTaskId
     * @return
     */
    private Map<Long, DynamicObject> getSalaryFileIdAndCalPersonDyMap(Long calTaskId) {
        // Queries calculation person rows of this task for the batch's salary files.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_calperson");
        // Limited to the current batch's salary file ids.
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileIdList);
        salaryFileFilter.and(new QFilter("caltask.id", "=", calTaskId));
        // Only the fields that setSalaryFileRelatedInfo reads.
        String selectProperties = "id,salaryfile,empposorgrelsndet.position,empposorgrelsndet.adminorg";
        DynamicObject[] calPersonArr = serviceHelper.query(selectProperties, new QFilter[]{salaryFileFilter});
        Map<Long, DynamicObject> salaryFileCalPersonMap = new HashMap<>(16);
        // If a salary file has several rows, the last one read wins.
        for (DynamicObject calPersonDy : calPersonArr) {
            long salaryFileId = calPersonDy.getLong("salaryfile.id");
            // Keyed by salary file id as a long.
            salaryFileCalPersonMap.put(salaryFileId, calPersonDy);
        }
        return salaryFileCalPersonMap;
    }

    /***
     * 判断当前归集配置是不可用的
     * @param disableSet
     * @param id
     * @return
     */
    private boolean isDisable(Set<String> disableSet, long id) {
        // True when the set is empty or does not hold the id.
        return CollectionUtils.isEmpty(disableSet) || (!CollectionUtils.isEmpty(disableSet) && !disableSet.contains(String.valueOf(id)));
    }

    /***
     * 判断当前归集配置是可用的
     * @param enableSet
     * @param id
     * @return
     */
    private boolean isEnable(Set<String> enableSet, long id) {
        // True only when the set is non-empty and holds the id.
        return !CollectionUtils.isEmpty(enableSet) && enableSet.contains(String.valueOf(id));
    }

    /***
     * 将所有的薪资档案相关的归集配置信息进行分类
     */
    private void setCostCfgEntryIdRefCostSegStoreIdMap() {
        // Collects the segment store ids used by salary-file, employee and basic configs, so
        // setCostSegStoreIdRefObjMap loads them in one query.
        putCostCfgEntryIdRefCostSegStoreIdMap(costSalaryFileCfgInfoMap);
        putCostCfgEntryIdRefCostSegStoreIdMap(costEmpCfgInfoMap);
        putCostCfgEntryIdRefCostSegStoreIdMap(setUpCommonInfo.getCostBasicCfgInfoMap());
    }

    /**
     * Accepts a null map, which costEmpCfgInfoMap is when the batch has no employees.
     */
    private void putCostCfgEntryIdRefCostSegStoreIdMap(Map<Long, Map<String, CostCfg>> costCfgInfoMap) {
        // Nothing to add for a null or empty source.
        if (costCfgInfoMap == null || costCfgInfoMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, Map<String, CostCfg>> entry : costCfgInfoMap.entrySet()) {
            Map<String, CostCfg> value = entry.getValue();
            if (value.isEmpty()) {
                continue;
            }
            initCostSegStoreIdMap(value);
        }
    }

    /**
     * Maps each config entry id to its segment store id; a later config with the same entry id
     * overwrites the earlier one.
     */
    private void initCostSegStoreIdMap(Map<String, CostCfg> value) {
        for (Map.Entry<String, CostCfg> costEntry : value.entrySet()) {
            CostCfg costCfg = costEntry.getValue();
            // The entry list of each config; each entry contributes one mapping.
            List<CostCfgEntry> costCfgEntryEntity = costCfg.getCostCfgEntryList();
            for (CostCfgEntry costCfgDetail : costCfgEntryEntity) {
                costCfgEntryIdRefCostSegStoreIdMap.put(costCfgDetail.getEntryId(), costCfgDetail.getCostSegstore());
            }
        }
    }

    /***
     * 根据归集方案删除原归集数据
     * @param generateStrategy
     * @param queryDefinedCostSetUpMap
     * @param serviceHelper
     */
    private void deleteSetUpByGenerateStrategy(String generateStrategy,
                                               Map<String, Long> queryDefinedCostSetUpMap, SWCDataServiceHelper serviceHelper) {
        // Deletes only within this task and this batch's salary files.
        Long calTaskId = setUpCommonInfo.getCalTaskId();
        // Strategy 1 deletes every existing result for the batch.
        if ("1".equals(generateStrategy)) {
            serviceHelper.deleteByFilter(new QFilter[]{new QFilter("caltask.id", "=", calTaskId),
                    new QFilter("salaryfile.id", "in", salaryFileIdList)});
        } else if ("2".equals(generateStrategy)) {
            // Strategy 2 deletes only results whose ids are not in the kept map; those kept pairs
            // were skipped during generation.
            serviceHelper
                    .deleteByFilter(new QFilter[]{new QFilter("id", "not in", queryDefinedCostSetUpMap.values()),
                            new QFilter("caltask.id", "=", calTaskId),
                            new QFilter("salaryfile.id", "in", salaryFileIdList)});
        }

    }

    /***
     * 设置归集配置Map
     */
    private void setCostCfgInfoMap() {
        //归集账簿ID
        Long costAdapterId = setUpCommonInfo.getCostAdapterId();
        //核算截止日期
        Date calTaskEndDate = setUpCommonInfo.getCalTaskEndDate();
        //经管部ID
        Long payrollGroupVOrgId = setUpCommonInfo.getPayrollGroupVOrgId();
        //按经管部过滤查询薪资档案与员工的归集配置
        costSalaryFileCfgInfoMap = GenerateCostSetUpHelper.querySalaryfileCostCfgMapFilterBu(costAdapterId, calTaskEndDate, salaryFileIdList, payrollGroupVOrgId);
        // Depends on setSalaryFileRelatedInfo having filled salaryFileEmpMap.
        Collection<Long> empIdCollection = salaryFileEmpMap.values();
        List<Long> empIdList = new ArrayList<>(empIdCollection);
        // With no employees the map keeps its previous value, null on first use; the code that
        // reads it handles null.
        if (!CollectionUtils.isEmpty(empIdList)) {
            costEmpCfgInfoMap = GenerateCostSetUpHelper.queryEmpCostCfgMapFilterBu(costAdapterId, calTaskEndDate, payrollGroupVOrgId, empIdList);
        }
    }

    /***
     * 设置核算要素Map
     */
    private void setCostSegStoreIdRefObjMap() {
        // Loads each segment store referenced by any config entry; duplicate ids in the values are
        // passed as they are.
        costSegStoreIdRefObjMap = GenerateCostSetUpHelper.queryCostSegstoreIdRefObjeMap(costCfgEntryIdRefCostSegStoreIdMap.values());
    }

    /***
     * 设置部门默认归集配置Map
     */
    private void setDefaultCostCfgMap() {
        // Needs adminOrgStructNumberMap from initAdminOrgNumberMap.
        this.deptDefaultCostCfgMap = getDefaultCostCfgMap();
    }

    /***
     * 设置核算维度Map
     */
    private void setCostSetupConstMap() {
        // Stored dimensions of the cost structure, keyed by segment id value;
        // createSetUpEntryDynamicObj reads them.
        costSetupConstMap = GenerateCostSetUpHelper.queryCostSetupConstMap(setUpCommonInfo.getCostStruId());
    }

    /***
     * 获取当前核算体系的核算维度缓存;
     * key:核算维度ID值;
     * @return
     */
    private Map<String, Map<String, Object>> getCostSetupConstMapFromCache() {
        // The cache is shared across batches and keyed by cost structure id.
        Long costStruId = setUpCommonInfo.getCostStruId();
        ISWCAppCache appCache = SWCAppCache.get("generateCostSetUp_newConst_appCache");
        // Read as a plain Map, so the inner values are used as the maps they were stored as.
        Map<String, Map<String, Object>> costSetupConstCacheMap = appCache.get(costStruId.toString(), Map.class);
        // An absent entry yields a new empty map that is not written back until something is put
        // into it.
        if (costSetupConstCacheMap == null) {
            costSetupConstCacheMap = Maps.newHashMapWithExpectedSize(16);
        }
        return costSetupConstCacheMap;
    }

    /***
     * 将新增的核算维度添加到 核算维度缓存中
     * @param costSetUpConstSegmentIdVal
     * @param costSetupConstInfo
     */
    private void addCostConstMap2Cache(String costSetUpConstSegmentIdVal, Map<String, Object> costSetupConstInfo) {
        // Read-modify-write of the whole cache map; a concurrent batch could write its own copy in
        // between.
        Long costStruId = setUpCommonInfo.getCostStruId();
        ISWCAppCache appCache =
            SWCAppCache.get("generateCostSetUp_newConst_appCache");
        String costStruStr = costStruId.toString();
        // Fresh read, so entries added since this instance last read are kept.
        Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
        costSetupConstMapFromCache.put(costSetUpConstSegmentIdVal, costSetupConstInfo);
        // Stores the whole map back under the cost structure id.
        appCache.put(costStruStr, costSetupConstMapFromCache);
    }

    /***
     * 归集保存数据报错时,需清理掉已经放入缓存中的新增核算维度数据
     */
    private void clearCurrentCostSetupConstData() {
        // Read before the emptiness check; with no new keys the method returns without writing
        // back.
        Map<String, Map<String, Object>> costSetupConstMapFromCache = getCostSetupConstMapFromCache();
        // Nothing was added by this run, so the cache is left alone.
        if (newCostSetupKeyList == null || newCostSetupKeyList.isEmpty()) {
            return;
        }
        // Removes the keys recorded in newCostSetupKeyList, the segment id values this run added.
        newCostSetupKeyList.forEach(newCostSetupKey -> costSetupConstMapFromCache.remove(newCostSetupKey));
        ISWCAppCache appCache =
                SWCAppCache.get("generateCostSetUp_newConst_appCache");
        Long costStruId = setUpCommonInfo.getCostStruId();
        // Writes the reduced map back under the cost structure id.
        appCache.put(costStruId.toString(), costSetupConstMapFromCache);
    }

    /**
     * Prepares the department-permission extension used by getDeptCostCfg: the ids of all
     * department configs go into the shared event args, and the extension's onSetCostTypeDeptInfo
     * runs once per batch before any check.
     */
    private void setCostTypeDeptInfo() {
        Map<String, CostCfg> adminOrgStructNumberMap = setUpCommonInfo.getAdminOrgStructNumberMap();
        List<Long> costCfgIdList = new ArrayList<>(10);
        // With no department configs the id list stays empty.
        if (!CollectionUtils.isEmpty(adminOrgStructNumberMap)) {
            costCfgIdList = adminOrgStructNumberMap.entrySet()
                    .stream()
                    .map(item -> item.getValue().getId())
                    .collect(Collectors.toList());
        }
        // The built-in default implementation, passed to the factory as the fallback.
        ICostSetUpDeptCfgExtPlugin extService = new CostSetUpDeptCfgExtPlugin();
        costCfgTypeDeptArgs = new CostCfgTypeDeptEventArgs();
        costCfgTypeDeptArgs.setCostCfgIdList(costCfgIdList);
        // Binds the extension point by its interface name.
        hrPluginProxy = HRPlugInProxyFactory.create(extService, ICostSetUpDeptCfgExtPlugin.class,
                "kd.sdk.swc.hscs.business.extpoint.ICostSetUpDeptCfgExtPlugin", null);
        //初始化数据
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            // Lets the extension read the config ids and prepare before the per-department checks
            // begin.
            plugin.onSetCostTypeDeptInfo(costCfgTypeDeptArgs);
            return null;
        });
    }

}
