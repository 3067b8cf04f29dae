/*
 * Gathers every input value a payroll calculation batch needs for its calculation persons and
 * returns them together in one map keyed by name. getCalItemData loads the person rows once. It
 * then runs the tax item, insurance, tax deduction, result cover, business data, fetch
 * configuration, accumulator, support item and salary item steps in a fixed order; each step
 * writes into instance maps that later steps read, so the order is what carries data between them.
 * slItemResultMap and slItemSectionResultMap hold salary item values, itemResultParamMap and
 * itemSectionResultParamMap hold fetched item values, and calResultDataMap collects per-range
 * CalResultItem metadata. analogFetchItemData reuses most of these steps to build a simulated
 * value map for one person, and fetchConsumeTimeMap records how long each step took.
 */
package kd.swc.hscs.business.cal.fetchdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.SdItemDataFetchEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.insurance.InsuranceHelper;
import kd.swc.hscs.business.cal.service.AccService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.InsuranceItemMapping;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;

/**
 * 核算取数：汇总薪酬项、业务数据、取数配置、累积类及薪资项的取数结果
 */
public class FormulaFecthData {

    private final static Log logger = LogFactory.getLog(FormulaFecthData.class);
    /**
     * 类型为金额
     */
    public static final String AMOUNT = "amount";
    /**
     * 薪资核算人员id列表
     */
    private List<Long> calPersonIdList;

    /**
     * 薪资核算参数
     */
    private CalParamVO calParam;

    /**
     * 按期间取数薪酬项期间范围查询时使用
     */
    private Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap;

    /**
     * 业务数据薪酬项
     */
    private Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap;


    /**
     * 薪资项按期间取数的期间范围，key：核算人员id
     */
    private Map<Long, Map<String, List<String>>> sdItemProrateRangeQueryMap;
    /**
     * 用于打印日志
     */
    private String traceId;

    /**
     * 汇率信息缓存
     */
    private Map<String, ExchangeRateInfo> exrateCacheMap;

    /**
     * 薪酬项按期间的计算结果map
     */
    private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap;

    /**
     * 薪酬项结果
     */
    private Map<Long, Map<String, Object>> slItemResultMap;

    /**
     * 记录取数项的结果值
     */
    private Map<Long, Map<String, Object>> itemResultParamMap;

    /**
     * 记录取数项按期间的结果值
     */
    private Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap;

    /**
     * 计算结果map，key：核算人员id，value：期间范围对应的薪酬项结果信息
     */
    private Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap;

    /**
     * 保险福利取数返回的核算人员映射
     */
    private Map<Long, Long> insuranceCalpersonMap;

    /**
     * 是否仅核算
     */
    private boolean isOnlyCal;

    /**
     * 记录取数操作的耗时情况
     */
    private  Map<String, Object> fetchConsumeTimeMap;

    /**
     * 构造函数
     * @param calPersonIdList
     * @param calParam
     * @param ftItemProrateRangeQueryMap
     * @param bsItemProrateRangeQueryMap
     * @param sdItemProrateRangeQueryMap
     * @param isOnlyCal
     */
    public FormulaFecthData(List<Long> calPersonIdList, CalParamVO calParam, Map<Long, Map<String, List<String>>> ftItemProrateRangeQueryMap, Map<Long, Map<String, List<String>>> bsItemProrateRangeQueryMap, Map<Long, Map<String, List<String>>> sdItemProrateRangeQueryMap, boolean isOnlyCal){
        // The person list and the three range maps are kept by reference, not copied, so the
        // caller and this object share the same instances. The range maps are keyed by calculation
        // person id and are read later by the business data, fetch configuration and salary item
        // steps.
        this.calPersonIdList = calPersonIdList;
        this.calParam = calParam;
        // RequestContext must be available on the current thread when the object is built; the
        // trace id is only used in log lines.
        this.traceId = RequestContext.get().getTraceId();
        // The same rate map instance is handed to the business data, history result, accumulator
        // and salary item engines, so all of them work against one map for the lifetime of this
        // object.
        this.exrateCacheMap = new HashMap<>(16);
        this.bsItemProrateRangeQueryMap = bsItemProrateRangeQueryMap;
        this.ftItemProrateRangeQueryMap = ftItemProrateRangeQueryMap;
        this.sdItemProrateRangeQueryMap = sdItemProrateRangeQueryMap;
        // The result maps start empty and nothing in this class clears them. Calling
        // getCalItemData or analogFetchItemData twice on one instance therefore adds to whatever
        // the first call left behind.
        this.slItemSectionResultMap = new HashMap<>();
        this.slItemResultMap = new HashMap<>();
        this.itemResultParamMap = new HashMap<>();
        this.itemSectionResultParamMap = new HashMap<>();
        this.calResultDataMap = new HashMap<>();
        this.isOnlyCal = isOnlyCal;
        // Filled only by addConsumeTime and exposed as the live map through
        // getFetchConsumeTimeMap.
        this.fetchConsumeTimeMap = new HashMap<>();
    }


    /**
     * 进行薪酬项取数操作
     * @return 取数结果
     * @throws Exception
     */
    public Map<String, Object> getCalItemData() throws Exception {
        logger.info("getCalItemData begin,calBatchId={},traceId={}", calParam.getCalBatchId(), traceId);
        //如果正在终止，则直接返回
        if(CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))){
            // A batch being terminated yields an empty map rather than null, so callers get no
            // keys at all, not even successCalPersonList, and must handle lookups that return
            // null.
            return new HashMap<>(0);
        }

        //获取核算参数
        CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
        // slUniqueCodeList is only used by the after-tax reload inside fetchSalaryItemResultValue;
        // other calculation types ignore it.
        List<String> slUniqueCodeList = calParamInfo.getSlUniqueCodeList();

        //获取人员详细数据
        DynamicObjectCollection calPersonData = getCalPersonRelationData(calPersonIdList,Long.valueOf(calParam.getCalTaskId()));
        //核算人员中含有的薪资档案
        Map<Long, Long> salaryFileMap = calPersonData.stream().collect(Collectors.toMap(obj->obj.getLong("salaryfile.id"),obj->obj.getLong("id")));

        // Maps assignment id back to calculation person id for the business data step. If two
        // persons share an assignment, the later row wins.
        Map<Long,Long> assignmentMap = new HashMap<>(calPersonData.size());
        //记录核算人员对应的选择层级id
        Map<Long,Long> calPersonToSelectLevelMap = new HashMap<>(calPersonData.size());
        //选择层级对应的字段
        String selectPersonField = SdItemDataFetchEnum.getEnumByCode(calParam.getCalParamMap().getSelectLevel()).getPersonField();
        // Person rows keyed by calculation person id, needed by the tax item step, which works per
        // person rather than on the raw collection.
        Map<Long,DynamicObject> calPersonDynMap = Maps.newHashMapWithExpectedSize(calPersonData.size());
        for(DynamicObject calPerson : calPersonData){
            Long calPersonId = calPerson.getLong("id");
            // Reads the id under the person field named by the select level enum; a field f is
            // read as f.id. That field must therefore be among the properties selected in
            // getCalPersonRelationData. The salary item step later looks up data by this id.
            calPersonToSelectLevelMap.put(calPersonId, calPerson.getLong(selectPersonField + ".id"));
            assignmentMap.put(calPerson.getLong("assignment.id"), calPersonId);
            calPersonDynMap.put(calPersonId, calPerson);
        }

        // The salary file ids come from salaryFileMap, which is built with Collectors.toMap and no
        // merge function. That map throws IllegalStateException if two persons share a salary file
        // id, so each person must carry a distinct salary file. fileItemMap is then handed to the
        // tax, insurance, deduction, cover and accumulator steps.
        long stepOneTime = System.currentTimeMillis();
        //获取核算人员对应薪资档案存在的薪酬项信息
        Map<Long, HashSet<Long>> fileItemMap = SalaryCalServiceHelper
                .getFileSalaryItemMap(calParam.getCalParamMap(),
                        new ArrayList<>(salaryFileMap.keySet()));

        //获取个税项数据
        logger.info("[cal]fetchTaxItemResultValue start");
        // Runs before insurance fetching and writes into slItemResultMap. The insurance, deduction
        // and result cover steps all receive that same map afterwards.
        FetchTrdTaxItemDataService.fetchTrdTaxItemDataValue(
                Long.parseLong(calParam.getCalTaskId()), calPersonDynMap,
                fileItemMap, calParamInfo, slItemResultMap);
        logger.info("[cal]fetchTaxItemResultValue end");

        //取数社保福利
        fetchSalaryItemResultValue(slUniqueCodeList, calPersonData, fileItemMap);
        long stepTwoTime = System.currentTimeMillis();
        // Timestamps are taken between stages and passed to addConsumeTime in pairs, so each
        // stage's time runs from the previous stage's end to its own end. The insuranceItem window
        // therefore also covers the file item lookup and the tax item fetch.
        addConsumeTime("insuranceItem",stepOneTime,stepTwoTime,null);
        //初始化纳税引擎取专项附加扣除
        FetchTaxDeductDataService taxDeductDataService = new FetchTaxDeductDataService(calPersonIdList, calParam,
                slItemResultMap, slItemSectionResultMap, fileItemMap);
        // The deduction and cover services receive the same slItemResultMap and
        // slItemSectionResultMap instances. Anything they add is visible in the returned map under
        // slItemResultMap and slItemSectionResultMap.
        Map<Long, Long> calpersonTaxDecuctMap = taxDeductDataService.fetchTaxDeductData();

        //初始化核算结果回填引擎
        logger.info("fetchCalResultCoverData start");
        FetchCalResultCoverDataService coverDataService = new FetchCalResultCoverDataService(calPersonIdList, calParam,
                slItemResultMap, slItemSectionResultMap, fileItemMap);
        //进行取数
        coverDataService.fetchCalResultCoverData();
        //取数结果
        Map<Long, Map<String, CalResultVO>> amountResultCoverMap = coverDataService.getAmountResultCoverMap();
        //取数按期间结果
        Map<Long, Map<String, Map<String, CalResultVO>>> amountSectionResultCoverMap = coverDataService.getAmountSectionResultCoverMap();
        logger.info("fetchCalResultCoverData end");
        long stepThreeTime = System.currentTimeMillis();
        // The resultCover window includes both the tax deduction fetch and the result cover fetch.
        addConsumeTime("resultCover",stepTwoTime,stepThreeTime,null);
        //初始化业务数据取数引擎
        FetchBizItemDataService bizItemDataService = new FetchBizItemDataService(calPersonIdList, calParam,
                this.bsItemProrateRangeQueryMap, exrateCacheMap, itemResultParamMap, itemSectionResultParamMap, isOnlyCal);
        logger.info("handleBsItemData start");
        //记录业务数据取数失败的记录
        List<CalRecordVO> fetchBsDataFailList = new ArrayList<>(10);
        //记录取数失败的核算人员
        Set<Long> failCalPersonSet = new HashSet<>(16);
        //进行业务类数据取数
        bizItemDataService.handleBsItemData(assignmentMap, calResultDataMap, calPersonData, fetchBsDataFailList, failCalPersonSet);
        long stepFourTime = System.currentTimeMillis();
        addConsumeTime("bsItem",stepThreeTime,stepFourTime,null);

        // Persons the business data step put in failCalPersonSet are left out of
        // successCalPersonList. They still take part in every later step, because those steps use
        // the full calPersonIdList.
        List<Long> successCalPersonList = new ArrayList<>(calPersonIdList.size());
        calPersonIdList.forEach(obj ->{
            //取数失败的排除
            if (!failCalPersonSet.contains(obj)){
                successCalPersonList.add(obj);
            }
        });
        logger.info("handleBsItemData end");
        // allFetchItemDataMap is filled by handleFtItemData and returned as fetchItemDataMap.
        // taskFetchItemDataMap is only shared among the fetch configurations of this run and is
        // not returned.
        Map<Long, Map<String, Object>> allFetchItemDataMap = new HashMap<>(16);
        Map<String, Object> taskFetchItemDataMap = new HashMap<>(16);
        //进行取数配置取数
        handleFtItemData(allFetchItemDataMap,taskFetchItemDataMap);
        long stepFiveTime = System.currentTimeMillis();
        addConsumeTime("ftItem",stepFourTime,stepFiveTime,null);

        //初始化累积或计税金额类引擎
        AccService accService = new AccService(traceId, exrateCacheMap, isOnlyCal, calParam.isRetroCal(), fileItemMap);
        // Runs after business data and fetch configuration fetching, so the accumulator step sees
        // the values those steps put into itemResultParamMap.
        logger.info("instanceAcc start");
        //获得累积类或计税结果
        Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap = accService.instanceAcc(calParamInfo, calPersonData, itemResultParamMap,
                Long.valueOf(calParam.getCalTaskId()), Long.valueOf(calParam.getRecordId()));
        logger.info("instanceAcc end");
        // No timing is recorded for the support item and salary item steps that follow.
        long stepSixTime = System.currentTimeMillis();
        addConsumeTime("acc",stepFiveTime,stepSixTime,null);
        //获得支持项核算结果
        Map<Long, Map<String, Object>> spItemCalResultMap = handleSpItemResult(calPersonData);

        // The salary item step runs last. It receives calResultDataMap already holding business
        // data entries and the FT_ entries added by dealFetchItemResult.
        logger.info("handleSdItemData start");
        //初始化薪资项取数引擎
        FetchSdItemDataService sdItemDataService = new FetchSdItemDataService(calPersonIdList, calParam,
                sdItemProrateRangeQueryMap, exrateCacheMap,itemResultParamMap, itemSectionResultParamMap, isOnlyCal);
        //进行薪资项取数
        sdItemDataService.handleSdItemData(calPersonToSelectLevelMap, calResultDataMap);
        logger.info("handleSdItemData end");
        // The returned map shares the instance maps rather than copies of them.
        // insurancedataCalpersonMap is null whenever the insurance fetch did not run, which
        // happens for after-tax calculation or when no insurance items are configured.
        Map<String, Object> itemData = new HashMap<>(16);
        itemData.put("slItemResultMap",slItemResultMap);
        itemData.put("slItemSectionResultMap",slItemSectionResultMap);
        itemData.put("itemResultParamMap",itemResultParamMap);
        itemData.put("itemSectionResultParamMap",itemSectionResultParamMap);
        itemData.put("allAccDetailsDataMap", allAccDetailsMap);
        itemData.put("fetchItemDataMap",allFetchItemDataMap);
        itemData.put("spItemCalResultMap",spItemCalResultMap);
        itemData.put("calResultDataMap",calResultDataMap);
        // These id sets are read from the same service instance that ran handleBsItemData, after
        // every other step has finished.
        itemData.put("recurBizDataIdSet",bizItemDataService.getRecurBizDataIdSet());
        itemData.put("nonRecurBizDataIdSet",bizItemDataService.getNonRecurBizDataIdSet());
        itemData.put("attBizDataSummaryIdSet",bizItemDataService.getAttBizDataSummaryIdSet());
        itemData.put("attBizDataDetailIdSet",bizItemDataService.getAttBizDataDetailIdSet());
        // Holds the business data failures collected by handleBsItemData, stored under this key
        // name.
        itemData.put("fetchAttBizDataFailList",fetchBsDataFailList);
        itemData.put("successCalPersonList",successCalPersonList);
        itemData.put("amountResultCoverMap",amountResultCoverMap);
        itemData.put("amountSectionResultCoverMap",amountSectionResultCoverMap);
        itemData.put("insurancedataCalpersonMap",insuranceCalpersonMap);
        itemData.put("resultCoverMap",coverDataService.getCoverResultMap());
        itemData.put("calpersonTaxDeductMap",calpersonTaxDecuctMap);
        logger.info("getCalItemData end,calBatchId={},traceId= {}", calParam.getCalBatchId(), traceId);
        return itemData;
    }


    /**
     * Stores elapsed milliseconds under the stage name, so repeating a stage name overwrites its
     * earlier time. For ftItemConfig the value is instead a nested map from fetch config number to
     * time. For example, start 1000 and end 1350 for config C store C -> 350 inside the
     * ftItemConfig map. fetchConfigNumber is only read for ftItemConfig, which is why other
     * callers pass null.
     */
    private void addConsumeTime(String fetchType,long startTime,long endTime,String fetchConfigNumber){
        long resultTime = endTime - startTime;
        if ("ftItemConfig".equals(fetchType)) {
            Map<String, Long> fetchConfigMap =
                    (Map<String, Long>) this.fetchConsumeTimeMap.get(fetchType);
            // The nested map is created on the first config and reused for every later config of
            // the run.
            if (fetchConfigMap == null) {
                fetchConfigMap = new HashMap<>(16);
                this.fetchConsumeTimeMap.put(fetchType, fetchConfigMap);
            }
            fetchConfigMap.put(fetchConfigNumber,resultTime);
        }else{
            this.fetchConsumeTimeMap.put(fetchType,resultTime);
        }
    }

    /**
     * 进行取数配置取数操作
     * @param allFetchItemDataMap 所有间接取数薪酬项结果
     * @param taskFetchItemDataMap 全部间接取数薪酬项结果
     * @throws ParseException
     */
    @SuppressWarnings("unchecked")
    private void handleFtItemData(Map<Long, Map<String, Object>> allFetchItemDataMap, Map<String, Object> taskFetchItemDataMap) throws ParseException {
        logger.info("handleFtItemData begin,calBatchId={},traceId={},time={}",calParam.getCalBatchId(),traceId, System.currentTimeMillis());
        // Returns without touching any map when the batch is terminating, so dealFetchItemResult
        // is skipped as well.
        if(CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))){
            return;
        }
        CalParamCacheInfo calParamInfo = calParam.getCalParamMap();
        //薪酬项类型记录
        Map<String, String> fetchItemDataTypeMap = calParamInfo.getFetchItemDataTypeMap();
        List<CalFetchConfigInfo> calFetchConfigList = calParamInfo.getCalFetchConfigList();
        Map<String, Long> fetchItemCodeIdMap = calParamInfo.getFetchItemCodeIdMap();
        List<String> fetchItemCodeList = calParamInfo.getFetchItemCodeList();
        // An empty code-to-id map or an empty config list ends the step before
        // dealFetchItemResult, so no FT_ entries reach calResultDataMap.
        if(fetchItemCodeIdMap ==null || fetchItemCodeIdMap .size() == 0){
            logger.info("fetchItemCodeIdMap is empty");
            return;
        }
        // HashSet's copy constructor rejects null, so getFetchItemCodeList must return a list
        // whenever the code id map is non-empty.
        Set<String> fetchItemCodeSet = new HashSet<>(fetchItemCodeList);
        if(SWCListUtils.isEmpty(calFetchConfigList)){
            logger.info("calFetchConfigList is empty");
            return;
        }
        Map<String, Object> extParamMap = null;

        // Range key for the whole task period, passed to the fetch config reader for non-prorated
        // values.
        String calTaskDateRange = CalUtils.getDataRange(calParamInfo.getStartDate(),calParamInfo.getEndDate());
        // If two configs share an id, the later one in the list is kept.
        Map<Long,CalFetchConfigInfo> fetchConfigMap = calFetchConfigList.stream().collect(Collectors.toMap(CalFetchConfigInfo::getConfigId,single -> single, (o11, o2) -> o2));
        String calConfigPath = calParamInfo.getCalConfigPath();
        logger.info("calConfigPath:{}",calConfigPath);
        //calConfigPath的格式是以#分隔的取数配置id，按倒序执行
        List<String> fetchConfigIdList = Arrays.asList(calConfigPath.split("#"));
        // One helper instance serves every config in the loop.
        DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();
        for(int i = 0 ; i< fetchConfigIdList.size() ; i++) {
            String configId = fetchConfigIdList.get(fetchConfigIdList.size()-1-i);
            CalFetchConfigInfo fetchConfigInfo = fetchConfigMap.get(Long.valueOf(configId));
            if (fetchConfigInfo == null) {
                logger.info("fetchConfigInfo is null,id:{}",  configId);
                continue;
            }
            logger.info("ftItemFetchData start, configId:{},fetchConfigNumber:{},type:{}",configId,fetchConfigInfo.getFetchNumber(),fetchConfigInfo.getSelectType());
            long startTime = System.currentTimeMillis();
            String selectType = fetchConfigInfo.getSelectType();
            // A select type other than 0, 1 or 2 fetches nothing, but the config still goes
            // through putDataToSectionResultMap and gets its timing recorded.
            if (SWCStringUtils.equals(selectType, "0")) {
                //从取数配置取数
                dataReaderCalHelper.selectFetchConfigData(fetchItemCodeSet, fetchConfigInfo, calPersonIdList,
                        Long.valueOf(calParam.getCalTaskId()),
                        allFetchItemDataMap,
                        null,
                        taskFetchItemDataMap,
                        itemResultParamMap, itemSectionResultParamMap,
                        false, calTaskDateRange, ftItemProrateRangeQueryMap);
            }

            if (SWCStringUtils.equals(selectType, "1")) {
                //从历史核算结果取数
                Map<String, Object> calTaskMap = calParamInfo.getCalTaskMap();
                // Unlike the other two branches, the history branch also receives the task map and
                // the shared rate map.
                dataReaderCalHelper.selectHisResultFetchData(fetchItemCodeSet, taskFetchItemDataMap,
                        Long.valueOf(calParam.getCalTaskId()), fetchConfigInfo,
                        calTaskMap, exrateCacheMap, allFetchItemDataMap, calPersonIdList, itemResultParamMap, itemSectionResultParamMap);
            }

            if(SWCStringUtils.equals(selectType, "2")){
                //从自定义表取数
                extParamMap = new HashMap<>(16);
                extParamMap.put("isOnlyCal",isOnlyCal);
                extParamMap.put("fetchConfigId", Long.valueOf(configId));
                dataReaderCalHelper.selectCustFetchConfigData(fetchItemCodeSet,fetchConfigInfo,calPersonIdList,Long.valueOf(calParam.getCalTaskId()),
                        allFetchItemDataMap,taskFetchItemDataMap,itemResultParamMap,extParamMap);
            }
            //如果是非按期间取，则将全部取数值填入
            putDataToSectionResultMap(fetchConfigInfo);
            logger.info("ftItemFetchData end, configId:{},fetchConfigNumber:{},type:{}",configId,fetchConfigInfo.getFetchNumber(),fetchConfigInfo.getSelectType());
            long endTime = System.currentTimeMillis();
            // Times are keyed by fetch number, so two configs with the same number leave only the
            // later time.
            addConsumeTime("ftItemConfig",startTime,endTime,fetchConfigInfo.getFetchNumber());
        }

        // Runs once after all configs, so every FT_ code fetched by any config gets its metadata
        // entry in calResultDataMap.
        dealFetchItemResult(fetchItemDataTypeMap, fetchItemCodeIdMap);
        logger.info("handleFtItemData end,calBatchId={},traceId={},time={}",calParam.getCalBatchId(),traceId, System.currentTimeMillis());
    }


    /**
     * 将取数结果填入按期间取数map，拼平按期间取数的取数薪酬项，便于进行按期间取数薪酬项的期间分析
     * @param fetchConfigInfo
     */
    private void putDataToSectionResultMap(CalFetchConfigInfo fetchConfigInfo) {
        //如果是按期间取，则无需处理
        if(fetchConfigInfo.isProration()){
            return;
        }
        // Only non-prorated configs reach this point. For each person, every whole-period value
        // this config fetched is copied into each date range that person needs for that item.
        logger.info("putDataToSectionResultMap start,fetchNumber = {}",fetchConfigInfo.getFetchNumber());
        Map<String,List<String>> ftItemProrationMap = null;
        Map<String, Map<String,Object>> itemSectionResultMap = null;
        Map<String,Object> itemResultMap = null;
        for(Long calPersonId : calPersonIdList){
            //如果记录按期间取数薪酬项为空，则不需要处理
            ftItemProrationMap = ftItemProrateRangeQueryMap.get(calPersonId);
            // Persons with no prorated fetch items need no section values.
            if(ftItemProrationMap == null || ftItemProrationMap.size() == 0){
                continue;
            }

            //如果薪酬项结果为空，则不需要处理
            itemResultMap = itemResultParamMap.get(calPersonId);
            // Persons with no fetched values have nothing to copy.
            if(itemResultMap == null || itemResultMap.size() == 0){
                continue;
            }
            // getOrDefault does not store the default map, which is why the loop puts it back at
            // the end.
            itemSectionResultMap = itemSectionResultParamMap.getOrDefault(calPersonId,new HashMap<>(16));
            // History result configs list their items through result match items; the others list
            // them through field infos. Both paths copy values the same way.
            if(SWCStringUtils.equals(fetchConfigInfo.getSelectType(),"1")){
                addItemSectionResultForHisResult(fetchConfigInfo, ftItemProrationMap, itemSectionResultMap, itemResultMap);
            }else{
                addItemSectionResultForFetchConfig(fetchConfigInfo, ftItemProrationMap, itemSectionResultMap, itemResultMap);
            }
            itemSectionResultParamMap.put(calPersonId,itemSectionResultMap);
        }
        logger.info("putDataToSectionResultMap end,fetchNumber = {}",fetchConfigInfo.getFetchNumber());
    }

    /**
     * 针对历史核算结果取数配置，进行薪酬项期间结果填充
     * @param fetchConfigInfo
     * @param ftItemProrationMap
     * @param itemSectionResultMap
     * @param itemResultMap
     */
    private void addItemSectionResultForHisResult(CalFetchConfigInfo fetchConfigInfo, Map<String, List<String>> ftItemProrationMap, Map<String, Map<String, Object>> itemSectionResultMap, Map<String, Object> itemResultMap) {
        List<String> dateRangeList = null;
        //历史核算结果取数配置
        for(CalResultMatchItemInfo field : fetchConfigInfo.getResultMatchItemInfo()){
            String fetchItemCode = field.getMatchFetchItemCode();
            //拼平薪酬项对应的日期范围，跳过无日期范围的薪酬项
            dateRangeList = ftItemProrationMap.get(fetchItemCode);
            // Items without ranges keep only their whole-period value.
            if(SWCListUtils.isEmpty(dateRangeList)){
                continue;
            }
            //如果按期间取数薪酬项的结果为空，则不需进行处理
            Object value = itemResultMap.get(fetchItemCode);
            // A null value is skipped, so this copy never puts a null into a range.
            if(value == null){
                continue;
            }
            Map<String,Object> tempItemMap = null;
            // Sections nest range key first, then item code. For item FT_X with ranges r1 and r2
            // and value 500, both r1 and r2 end up holding FT_X -> 500 for this person, and other
            // items already stored for those ranges are kept.
            for(String dateRange : dateRangeList){
                tempItemMap = itemSectionResultMap.getOrDefault(dateRange,new HashMap<>(16));
                tempItemMap.put(fetchItemCode,value);
                itemSectionResultMap.put(dateRange,tempItemMap);
            }
        }
    }

    /**
     * 针对非历史核算结果取数配置，进行薪酬项期间结果填充
     * @param fetchConfigInfo
     * @param ftItemProrationMap
     * @param itemSectionResultMap
     * @param itemResultMap
     */
    private void addItemSectionResultForFetchConfig(CalFetchConfigInfo fetchConfigInfo, Map<String, List<String>> ftItemProrationMap, Map<String, Map<String, Object>> itemSectionResultMap, Map<String, Object> itemResultMap) {
        List<String> dateRangeList = null;
        // Performs the same copy as the history variant, but the items come from getFieldInfoList
        // and getFetchItemCode.
        for(FetchFieldInfo field : fetchConfigInfo.getFieldInfoList()){
            String fetchItemCode = field.getFetchItemCode();
            dateRangeList = ftItemProrationMap.get(fetchItemCode);
            if(SWCListUtils.isEmpty(dateRangeList)){
                continue;
            }
            //如果按期间取数薪酬项的结果为空，则不需进行处理
            Object value = itemResultMap.get(fetchItemCode);
            if(value == null){
                continue;
            }
            Map<String,Object> tempItemMap = null;
            for(String dateRange : dateRangeList){
                tempItemMap = itemSectionResultMap.getOrDefault(dateRange,new HashMap<>(16));
                tempItemMap.put(fetchItemCode,value);
                itemSectionResultMap.put(dateRange,tempItemMap);
            }
        }
    }

    /**
     * 处理间接取数薪酬项计算结果，将取数的薪酬项值放入calResultDataMap
     * @param fetchItemDataTypeMap
     * @param fetchItemCodeIdMap
     * @throws ParseException
     */
    private void dealFetchItemResult(Map<String, String> fetchItemDataTypeMap, Map<String, Long> fetchItemCodeIdMap) throws ParseException {
        // Makes two passes into calResultDataMap. The first stores whole-period FT_ items under
        // the task range key, with prorate type 0 and the task dates. The second stores each
        // section under its own range key, with prorate type 1 and dates parsed from that key.
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        Date startDate = calParamCacheInfo.getStartDate();
        Date endDate = calParamCacheInfo.getEndDate();
        CalResultItem param;
        Map<String, Map<String, CalResultItem>> ftItemDateRangeDataMap = null;
        Map<String, CalResultItem> ftItemDataMap = null;
        String[] dateRangeArr;
        String fieldType;
        String dateRange = CalUtils.getDataRange(calParamCacheInfo.getStartDate(),calParamCacheInfo.getEndDate());
        for(Entry<Long, Map<String, Object>> entry : itemResultParamMap.entrySet()){
            // getOrDefault leaves new maps unstored, so both levels are put back after the inner
            // loop.
            ftItemDateRangeDataMap = calResultDataMap.getOrDefault(entry.getKey(),new HashMap<>(16));
            ftItemDataMap = ftItemDateRangeDataMap.getOrDefault(dateRange,new HashMap<>(16));
            for(String ftUniqueCode : entry.getValue().keySet()){
                // Only keys with the FT_ prefix are fetch items; other keys in the same maps are
                // left out.
                if(!ftUniqueCode.startsWith("FT_")){
                    continue;
                }
                fieldType = fetchItemDataTypeMap.get(ftUniqueCode);
                //LONG类型不进行计算
                if(SaveDataTypeEnum.LONG == SaveDataTypeEnum.getDataType(fieldType)){
                    continue;
                }
                // Only metadata is stored; the value itself stays in itemResultParamMap. A code
                // missing from fetchItemCodeIdMap gives a null item id.
                param = getFormulaItemParamVO(CalResultItemEnum.SYSITEM,fetchItemCodeIdMap.get(ftUniqueCode),"0",fieldType,startDate,endDate);
                ftItemDataMap.put(ftUniqueCode,param);
            }
            ftItemDateRangeDataMap.put(dateRange,ftItemDataMap);
            calResultDataMap.put(entry.getKey(),ftItemDateRangeDataMap);
        }

        for(Entry<Long, Map<String, Map<String, Object>>> entry : itemSectionResultParamMap.entrySet()){
            ftItemDateRangeDataMap = calResultDataMap.getOrDefault(entry.getKey(),new HashMap<>(16));
            for(Entry<String, Map<String, Object>> dateRangeEntry : entry.getValue().entrySet()){
                ftItemDataMap = ftItemDateRangeDataMap.getOrDefault(dateRangeEntry.getKey(),new HashMap<>(16));
                // Section keys must have the form start@end, with both parts in yyyy-MM-dd. A key
                // without @ has no second part, and any other date format fails to parse with
                // ParseException.
                dateRangeArr = dateRangeEntry.getKey().split("@");
                // startDate and endDate are reused from the first pass and reassigned for each
                // range.
                startDate = SWCDateTimeUtils.parseDate(dateRangeArr[0],"yyyy-MM-dd");
                endDate = SWCDateTimeUtils.parseDate(dateRangeArr[1],"yyyy-MM-dd");
                for(Entry<String, Object> itemEntry : dateRangeEntry.getValue().entrySet()){
                    if(!itemEntry.getKey().startsWith("FT_")){
                        continue;
                    }
                    fieldType = fetchItemDataTypeMap.get(itemEntry.getKey());
                    //LONG类型不进行计算
                    if(SaveDataTypeEnum.LONG == SaveDataTypeEnum.getDataType(fieldType)){
                        continue;
                    }
                    param = getFormulaItemParamVO(CalResultItemEnum.SYSITEM,fetchItemCodeIdMap.get(itemEntry.getKey()),"1",fieldType,startDate,endDate);
                    ftItemDataMap.put(itemEntry.getKey(),param);
                }
                ftItemDateRangeDataMap.put(dateRangeEntry.getKey(),ftItemDataMap);
            }
            calResultDataMap.put(entry.getKey(),ftItemDateRangeDataMap);
        }
    }

    private CalResultItem getFormulaItemParamVO(CalResultItemEnum itemEnum, Long itemId, String prorateType, String dataShowType, Date startDate, Date endDate) {
        // Original amount, currency id, exchange rate flag and rate are fixed at zero or false.
        // Only the item id, prorate type, data type and dates vary between entries.
        CalResultItem param = new CalResultItem(itemEnum);
        param.setItemId(itemId);
        param.setProrateType(prorateType);
        param.setDataShowType(dataShowType);
        param.setStartDate(startDate);
        param.setEndDate(endDate);
        param.setOriAmountValue(BigDecimal.ZERO);
        param.setOriCurrencyId(0L);
        param.setExRateType(Boolean.FALSE);
        param.setExRateValue(BigDecimal.ZERO);
        return param;
    }

    /**
     * 获取核算人员数据
     * @param calPersonIds
     * @param calTaskId
     * @return
     */
    private DynamicObjectCollection getCalPersonRelationData(List<Long> calPersonIds,Long calTaskId){
        // Only hsas_calperson rows belonging to this calculation task are returned, so ids from
        // another task drop out silently.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(new QFilter("caltask","=",calTaskId));
        // Callers read only these properties, such as salaryfile.id, assignment.id and
        // calresultid, so any new field a step needs must be added here.
        String selectProperties = "id,caltask.id,salaryfile.id,employee.id,calresultid,employee.globalperson.id,assignment.id,employeetaxcnsndet.taxunit.id";
        return calTableHelper.queryOriginalCollection(selectProperties,new QFilter[]{filter});
    }

    /**
     * 将薪酬项结果重新set到map的格式中，并处理社保福利结果
     * @param slUniqueCodeList
     * @param calPersonList
     */
    private void fetchSalaryItemResultValue(List<String> slUniqueCodeList, DynamicObjectCollection calPersonList,Map<Long,HashSet<Long>> fileItemMap) {
        logger.info("fetchSalaryItemResultValue begin,calBatchId={},traceId={}",calParam.getCalBatchId(),traceId);
        if(CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))){
            return;
        }

        Long calTaskId = Long.valueOf(calParam.getCalTaskId());
        Map<String, InsuranceItemMapping> insuranceItemMap = calParam.getCalParamMap().getInsuranceItemMap();
        // For every calculation type except afterTaxCal, insurance data already saved for these
        // persons and this payroll date is rolled back first. The rollback runs even when no
        // insurance items are configured.
        if (!"afterTaxCal".equals(calParam.getCalType())) {
            Date payrolldate = calParam.getCalParamMap().getPayrolldate();
            // The task row supplies the payroll group's currency and rate table for the insurance
            // fetch.
            DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,payrolldate,exratedate,"
                            + "payrollgroup.id,payrollgroupv.exratetable.id,payrollgroupv.currency.id,payrollgroupv.currency.name",
                    calTaskId);
            InsuranceHelper.rollbackInsuranceData(calPersonIdList, payrolldate);
            logger.debug("insuranceItemMap:{}", JSONObject.toJSONString(insuranceItemMap));
            //如果存在福利薪酬项
            if(insuranceItemMap.size()>0){
                Map<String, SalaryItemVO> uniqueCodeMap = calParam.getUniqueCodeMap();
                // insuranceCalpersonMap is only assigned here; when this line is not reached it
                // stays null.
                insuranceCalpersonMap = InsuranceHelper.fetchInsuranceData(calParam.isRetroCal(), calPersonList,
                        insuranceItemMap, slItemResultMap, payrolldate, task, uniqueCodeMap, fileItemMap);
            }
        }
        //税后核算时，读取已有的薪酬项结果
        if(!"afterTaxCal".equals(calParam.getCalType())){
            // Only the afterTaxCal branch continues past this point, and only that branch reaches
            // the end log line.
            return;
        }

        // Each person row's calresultid selects the stored result to reload.
        List<Long> calResultIdList = calPersonList.stream()
                .map(person -> person.getLong("calresultid"))
                .collect(Collectors.toList());
        assemblePreTaxPersonResult(slUniqueCodeList, calResultIdList, calTaskId);
        logger.info("fetchSalaryItemResultValue end,calBatchId={},traceId={}",calParam.getCalBatchId(),traceId);
    }



    /**
     * Reloads salary item results already stored for this task so an after-tax run can reuse them.
     * An empty code list means there is nothing to read.
     */
    private void assemblePreTaxPersonResult(List<String> slUniqueCodeList, List<Long> calResultIdList, Long calTaskId) {
        //读取核算结果中的薪酬项结果
        if(SWCListUtils.isEmpty(slUniqueCodeList)){
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id","in", calResultIdList);
        filter.and("hsas_caltableentry.salaryitem.uniquecode","in",slUniqueCodeList);
        filter.and("caltask.id","=",calTaskId);
        String calTableFields = "id,calpersonid,"
                + "hsas_caltableentry.salaryitem.uniquecode,"
                + "hsas_caltableentry.salaryitem.datatype.id,"
                + "hsas_caltableentry.calamountvalue,"
                + "hsas_caltableentry.oriamountvalue,"
                + "hsas_caltableentry.textvalue,"
                + "hsas_caltableentry.numvalue,"
                + "hsas_caltableentry.datevalue,"
                + "hsas_caltableentry.slprorationindex,"
                + "hsas_caltableentry.slstartdate,"
                + "hsas_caltableentry.slenddate";
        // Each returned row carries one entry's values along with its owning result's id and
        // calpersonid.
        DynamicObjectCollection calTableList = helper.queryOriginalCollection(calTableFields, new QFilter[]{filter});

        Map<String,Object> itemResultMap = null;
        Map<String, Map<String,Object>> itemSectionMap = null;
        Map<String,Object> dataRangeMap = null;
        String dataRange;
        for(DynamicObject calTable : calTableList){
            // A proration index of 0 marks a whole-period entry; any other index is a section
            // entry.
            if(0 == calTable.getInt("hsas_caltableentry.slprorationindex")){
                //非按期间核算的处理
                itemResultMap = this.slItemResultMap.getOrDefault(calTable.getLong("calpersonid"),new HashMap<>(16));
                itemResultMap.put(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"),getSalaryItemValue(calTable));
                this.slItemResultMap.put(calTable.getLong("calpersonid"),itemResultMap);
            }else{
                // Section values nest as person, then item code, then range key, then value. This
                // is the reverse of itemSectionResultParamMap, which nests range before code.
                itemSectionMap = this.slItemSectionResultMap.getOrDefault(calTable.getLong("calpersonid"),new HashMap<>(16));
                dataRangeMap = itemSectionMap.getOrDefault(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"),new HashMap<>(16));
                // The range key is built from the entry's own start and end dates, so it matches
                // keys built elsewhere with getDataRange.
                dataRange = CalUtils.getDataRange(calTable.getDate("hsas_caltableentry.slstartdate"),calTable.getDate("hsas_caltableentry.slenddate"));
                dataRangeMap.put(dataRange,getSalaryItemValue(calTable));
                itemSectionMap.put(calTable.getString("hsas_caltableentry.salaryitem.uniquecode"),dataRangeMap);
                this.slItemSectionResultMap.put(calTable.getLong("calpersonid"),itemSectionMap);
            }
        }
    }

    /**
     * Picks the entry column from the item's data type id. Ids not matched below give null, and
     * that null is still put into the result map.
     */
    private Object getSalaryItemValue(DynamicObject obj) {
        Object value;
        long dataType = obj.getLong("hsas_caltableentry.salaryitem.datatype.id");
        if(1010L == dataType){
            value = obj.getBigDecimal("hsas_caltableentry.numvalue");
        }else if(1020L == dataType){
            value = obj.getBigDecimal("hsas_caltableentry.oriamountvalue");
        }else if(1030L == dataType){
            value = obj.getString("hsas_caltableentry.textvalue");
        }else if(1050L == dataType){
            value = obj.getDate("hsas_caltableentry.datevalue");
        }else{
            value = null;
        }
        return  value;
    }

    /**
     * 处理支持项计算结果
     * @param calPersonData
     * @return
     */
    private Map<Long,Map<String,Object>> handleSpItemResult(DynamicObjectCollection calPersonData){
        // Support item values are only read for afterTaxCal with a non-empty support code list. In
        // every other case an empty map is returned, never null.
        logger.info("handleSpItemResult start");
        //支持项核算结果
        Map<Long, Map<String, Object>> spItemCalResultMap = new HashMap<>(16);
        CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
        List<String> spUniqueCodeList = calParamCacheInfo.getSpUniqueCodeList();
        if ("afterTaxCal".equals(calParam.getCalType()) && !SWCListUtils.isEmpty(spUniqueCodeList)) {
            //核算结果id与核算人员id的对应关系
            Map<Long, Long> calResultRelMap = calPersonData.stream()
                    .collect(Collectors.toMap(obj1 -> obj1.getLong("calresultid"), obj1 -> obj1.getLong("id"), (k1, k2) -> k1));

            // calResultRelMap turns each stored result row back into a calculation person id,
            // keeping the first person when two share a calresultid. Rows it cannot map are
            // skipped.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
            QFilter filter = new QFilter("id", "in", calResultRelMap.keySet());
            filter.and("caltask.id", "=", Long.parseLong(calParam.getCalTaskId()));
            filter.and("hsas_calspentry.supportitem.uniquecode", "in", spUniqueCodeList);
            String fields = "id,"
                    + "hsas_calspentry.supportitem.uniquecode,"
                    + "hsas_calspentry.supportitem.datatype.id,"
                    + "hsas_calspentry.sptextvalue,"
                    + "hsas_calspentry.spnumvalue,"
                    + "hsas_calspentry.spdatevalue";
            DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[]{filter});

            Map<String,Object> tempMap = null;
            Long calPersonId;
            for(DynamicObject obj : result){
                calPersonId = calResultRelMap.get(obj.getLong("id"));
                if(calPersonId == null){
                    continue;
                }
                // Each person's inner map is created on that person's first row.
                tempMap = spItemCalResultMap.get(calPersonId);
                if(tempMap == null){
                    tempMap = new HashMap<>(16);
                    spItemCalResultMap.put(calPersonId,tempMap);
                }
                tempMap.put(obj.getString("hsas_calspentry.supportitem.uniquecode"),getItemValue(obj));
            }
            logger.info("handleSpItemResult end");
            return spItemCalResultMap;
        }
        return spItemCalResultMap;

    }

    private Object getItemValue(DynamicObject obj) {
        //支持项数据类型ID
        long dataTypeId = obj.getLong("hsas_calspentry.supportitem.datatype.id");
        // Numeric and date types read their own columns and every other type falls back to text.
        // Unlike salary items, a support item never resolves to null because of an unknown type.
        if(DataTypeEnum.NUMBERIC.getDbId() == dataTypeId){
            return obj.getBigDecimal("hsas_calspentry.spnumvalue");
        }else if(DataTypeEnum.DATE.getDbId() == dataTypeId){
            return obj.getDate("hsas_calspentry.spdatevalue");
        }else{
            return obj.getString("hsas_calspentry.sptextvalue");
        }
    }


    public Map<String, Object> getFetchConsumeTimeMap() {
        // Returns the live map, so later runs on this instance keep changing what the caller
        // holds.
        return this.fetchConsumeTimeMap;
    }


    /**
     * Simulates fetching for calPersonId, yet the business data, fetch configuration, accumulator
     * and salary item steps still run over the whole calPersonIdList. The tax, insurance,
     * deduction, result cover and support item steps are not run, and the only termination check
     * is the one inside handleFtItemData.
     */
    public Map<String, Object> analogFetchItemData(Map<String, Object> spItemDataMap, Long calPersonId) throws Exception {
        logger.info("analogFetchItemData start,calPersonId = {}", calPersonId);
        Map<String, Object> resultMap = new HashMap<>(16);
        //此处提供模拟取数
        //获取人员详细数据
        DynamicObjectCollection calPersonData = getCalPersonRelationData(calPersonIdList,Long.valueOf(calParam.getCalTaskId()));
        //核算人员中含有的薪资档案
        Map<Long, Long> salaryFileMap = calPersonData.stream().collect(Collectors.toMap(obj->obj.getLong("salaryfile.id"),obj->obj.getLong("id")));

        // Built the same way as in getCalItemData, so the later assignment for a shared assignment
        // id wins here too.
        Map<Long,Long> assignmentMap = new HashMap<>(calPersonData.size());
        //获取核算人员对应薪资档案存在的薪酬项信息
        Map<Long, HashSet<Long>> fileItemMap = SalaryCalServiceHelper
                .getFileSalaryItemMap(calParam.getCalParamMap(),
                        new ArrayList<>(salaryFileMap.keySet()));

        Map<Long,Long> calPersonToSelectLevelMap = new HashMap<>(calPersonData.size());
        // Chooses employee.id when the select level is 1 and assignment.id otherwise, rather than
        // the enum lookup used by getCalItemData.
        String selectLevelIdKey = SWCStringUtils.equals(calParam.getCalParamMap().getSelectLevel(),"1") ? "employee.id" : "assignment.id";
        for(DynamicObject calPerson : calPersonData){
            calPersonToSelectLevelMap.put(calPerson.getLong("id"), calPerson.getLong(selectLevelIdKey));
            assignmentMap.put(calPerson.getLong("assignment.id"), calPerson.getLong("id"));
        }

        //初始化业务数据取数引擎
        FetchBizItemDataService bizItemDataService = new FetchBizItemDataService(calPersonIdList, calParam,
                this.bsItemProrateRangeQueryMap, exrateCacheMap, itemResultParamMap, itemSectionResultParamMap, isOnlyCal);
        // Failures collected here are not returned by this method.
        List<CalRecordVO> fetchBsDataFailList = new ArrayList<>(10);
        Set<Long> failCalPersonSet = new HashSet<>(16);
        //进行业务类数据取数
        bizItemDataService.handleBsItemData(assignmentMap, calResultDataMap, calPersonData, fetchBsDataFailList, failCalPersonSet);
        Map<Long, Map<String, Object>> allFetchItemDataMap = new HashMap<>(16);
        Map<String, Object> taskFetchItemDataMap = new HashMap<>(16);
        //进行取数配置取数
        handleFtItemData(allFetchItemDataMap,taskFetchItemDataMap);

        //初始化累积或计税金额类引擎
        AccService accService = new AccService(traceId, exrateCacheMap, isOnlyCal, calParam.isRetroCal(), fileItemMap);
        Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap = accService.instanceAcc(calParam.getCalParamMap(), calPersonData,
                itemResultParamMap, Long.valueOf(calParam.getCalTaskId()), Long.valueOf(calParam.getRecordId()));
        // Runs the calculation-time fetch configs for this one person, using the values gathered
        // by the steps above.
        Map<String, Object> ftItemDataMap = invokeCalingFetchConfig(spItemDataMap, calPersonId, itemResultParamMap.get(calPersonId), allFetchItemDataMap.get(calPersonId));

        logger.info("handleSdItemData start");
        //初始化薪资项取数引擎
        FetchSdItemDataService sdItemDataService = new FetchSdItemDataService(calPersonIdList, calParam,
                sdItemProrateRangeQueryMap, exrateCacheMap,itemResultParamMap, itemSectionResultParamMap, isOnlyCal);
        //进行薪资项取数
        sdItemDataService.handleSdItemData(calPersonToSelectLevelMap, calResultDataMap);
        logger.info("handleSdItemData end");

        // Stored accumulator details for this person, keyed by accumulator result id.
        Map<Long, DynamicObject> calAccDetailsMap = getAccDetailMap(calPersonId);

        // The order of putAll calls sets precedence: item results go in first, calculation-time
        // fetch results override them on equal keys, and accumulator keys override both.
        // itemResultParamMap is read after the salary item step, so whatever that step stored for
        // this person is included.
        if(itemResultParamMap != null && itemResultParamMap.get(calPersonId) != null){
            resultMap.putAll(itemResultParamMap.get(calPersonId));
        }
        resultMap.putAll(ftItemDataMap);
        if(allAccDetailsMap != null && allAccDetailsMap.get(calPersonId) != null){
            AccDetailsVO tempDetails = null;
            DynamicObject accObj = null;
            for(Entry<String, AccDetailsVO> entry : allAccDetailsMap.get(calPersonId).entrySet()){
                tempDetails = entry.getValue();
                // Prefers the stored initvalue from hsas_accdetails when a row matches the
                // accumulator's result id; otherwise it uses the init value AccService computed.
                accObj = calAccDetailsMap.get(tempDetails.getAccResultId());
                if(accObj != null) {
                    resultMap.put(entry.getKey(), accObj.getBigDecimal("initvalue"));
                } else {
                    resultMap.put(entry.getKey(), tempDetails.getInitValue());
                }
            }
        }

        logger.info("analogFetchItemData end,calPersonId = {}", calPersonId);
        return resultMap;
    }

    private Map<Long, DynamicObject> getAccDetailMap(Long calPersonId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
        QFilter filter = new QFilter("calpersonid","=",calPersonId);
        String fields = "calpersonid,accresult.id,index,initvalue,currentvalue";
        DynamicObjectCollection result = helper.queryOriginalCollection(fields,new QFilter[]{filter});
        // If two rows share an accumulator result id, the first one is kept.
        return result.stream().collect(Collectors.toMap(obj-> obj.getLong("accresult.id"), obj->obj, (k1,k2) -> k1));
    }

    /**
     * 模拟取数执行
     * @param spItemDataMap
     * @param calPersonId
     * @param paramMap
     * @param allFetchItemDataMap
     * @return
     * @throws Exception
     */
    private Map<String, Object> invokeCalingFetchConfig(Map<String, Object> spItemDataMap, Long calPersonId, Map<String, Object> paramMap, Map<String, Object> allFetchItemDataMap) throws Exception {
        Map<String,Object> ftItemDataMap =new HashMap<>(16);
        CalParamCacheInfo calParamCacheInfo = this.calParam.getCalParamMap();

        Map<String,CalFetchConfigInfo> fetchItemConfigMap = calParamCacheInfo.getFetchItemConfigMap();
        // With no fetch item configs there is nothing to simulate, so an empty map is returned.
        if(fetchItemConfigMap == null || fetchItemConfigMap.isEmpty()){
            return ftItemDataMap;
        }
        // A null paramMap or allFetchItemDataMap is replaced by a fresh local map. In that case
        // fetched values reach the caller only through the returned map.
        if(paramMap == null) {
            paramMap = new HashMap<>(0);
        }
        if(allFetchItemDataMap == null) {
            allFetchItemDataMap = new HashMap<>(0);
        }
        String dataRange = CalUtils.getDataRange(calParamCacheInfo.getStartDate(),calParamCacheInfo.getEndDate());
        Long calTaskId = Long.valueOf(calParam.getCalTaskId());
        for(Entry<String,CalFetchConfigInfo> entry : fetchItemConfigMap.entrySet()){
            //跳过非核算中取数的配置
            if(!entry.getValue().getCalculationfetch()){
                // Only configs marked for calculation-time fetching run.
                continue;
            }
            // Each config gets its own copy of the configured fetch item codes.
            Set<String> fetchItemCodeSet = new HashSet<>(16);
            if(!SWCListUtils.isEmpty(calParamCacheInfo.getFetchItemCodeList())){
                fetchItemCodeSet.addAll(calParamCacheInfo.getFetchItemCodeList());
            }

            //合并取数结果和薪酬项结果作为取数数据
            Map<String,Object> dataMap = new HashMap<>(16);
            // paramMap is added after allFetchItemDataMap, so an item result overrides a fetched
            // value with the same key. For example, if both hold FT_A, dataMap keeps paramMap's
            // value.
            dataMap.putAll(allFetchItemDataMap);
            dataMap.putAll(paramMap);
            // The same range string goes into both range arguments. The config map's key names the
            // item whose value is then read back from paramMap.
            DataReaderCalHelper.invokeDataFetch(dataMap,
                    fetchItemCodeSet, entry.getKey(), entry.getValue(),
                    paramMap,spItemDataMap,calPersonId,
                    calTaskId, allFetchItemDataMap, dataRange,
                    new HashMap<>(), false, dataRange);
            //取数结果放入返回结果中
            Object val = paramMap.get(entry.getKey());
            // Null results are left out, so a config that produced nothing leaves no key in the
            // returned map.
            if(val != null){
                ftItemDataMap.put(entry.getKey(),val);
            }
        }
        return ftItemDataMap;
    }
}
