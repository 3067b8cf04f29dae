/*
 * Runs one stored formula for a single person outside a real payroll run, and fetches the input
 * data such a preview needs. analogCal builds a CalParamVO and a CalParamCacheInfo from the
 * request map, either from default values or from an existing payroll task. It loads the formula,
 * the functions, data grades and special items it depends on, and the one salary item it sets.
 * Request entries are routed into per-person input maps by key prefix. A FormulaParse instance is
 * then run through SalaryCalServiceHelper.analogCal. Batch and record ids come fresh from the
 * database id sequences, so no existing record is reused.
 */
package kd.swc.hscs.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.fetchdata.FormulaFecthData;
import kd.swc.hscs.business.cal.generateclass.FormulaAnalysis;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.helper.HandleCalProrationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.FormulaVO;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;

public class AnalogCalService {

    /**
     * Logs the request map at the start of analogCal and logs entry into fetchItemData.
     */
    private static final Log LOGGER = LogFactory.getLog(AnalogCalService.class);

    /**
     * Returns the helper's result map, or an empty map when formulaId is absent. A missing
     * calPersonId becomes 0, and the per-person maps below are keyed by that id.
     */
    public Map<String, Object> analogCal(Map<String, Object> requestMap) throws Exception {
        LOGGER.info("analogCal start,requestMap = {}", requestMap.toString());
        Long calPersonId = (Long) requestMap.get("calPersonId");
        if (calPersonId == null) {
            calPersonId = 0L;
        }

        CalParamVO calParamVO = new CalParamVO();
        CalParamCacheInfo calParamInfo = new CalParamCacheInfo();
        // This runs before the formulaId check, so new batch and record ids are drawn from the
        // sequences even when the method returns early with an empty map.
        setCalParamPropValue(requestMap, calParamVO, calParamInfo);

        Long formulaId = (Long) requestMap.get("formulaId");
        if (formulaId == null) {
            return new HashMap<>(0);
        }

        // A null amtPrecision is allowed. getSalaryItemMap then uses a precision of 18.
        Integer amtPrecision = (Integer) requestMap.get("amtPrecision");
        
        List<Long> calPersonIdList = new ArrayList<>(1);
        calPersonIdList.add(calPersonId);

        // step1.获取公式信息
        DynamicObject formulaData = this.getFormulaData(formulaId);

        // step2.获取公式解析类
        List<FormulaVO> formulaInfoList = getFormulaVOList(formulaData);

        Map<String, String> fcMap = getFcMap(formulaData);
        Map<String, Object> dmMap = getDmMap(formulaData, calParamInfo, calParamVO.getCalTaskId());

        // Special-item metadata goes into calParamInfo directly, so it must be set before
        // calParamInfo is attached to calParamVO and passed to the helpers below.
        setSpItemInfoMap(formulaData, calParamInfo);

        // 获取薪酬项目
        HashSet<String> validSLUniqueCodeSet = new HashSet<>(1);
        // validSLUniqueCodeSet is filled as a side effect with the formula's salary item unique
        // code. It is later passed to the calculation, so that is the only salary item the
        // calculation can output.
        Map<String, SalaryItemVO> itemUniqueCodeMap = this.getSalaryItemMap(formulaData, amtPrecision, validSLUniqueCodeSet);

        // Holds at most one entry, the formula's salary item. It is empty when that item cannot be
        // found.
        List<String> needSaveSalaryItemList = new ArrayList<>(10);
        needSaveSalaryItemList.addAll(itemUniqueCodeMap.keySet());
        calParamInfo.setNeedSaveSalaryItemList(needSaveSalaryItemList);

        calParamInfo.setDmMap(dmMap);
        calParamVO.setCalParamMap(calParamInfo);
        calParamVO.setUniqueCodeMap(itemUniqueCodeMap);

        // 入参数据处理
        List<String> spItemUniqueCodeList = new ArrayList<>(10);
        Map<String, Object> spItemDataMap = new HashMap<>(16);
        // Also fills spItemUniqueCodeList and spItemDataMap with the request's SP_ entries.
        Map<String, Object> calItemQueryDataMap = handleParamsDataAndReturn(requestMap, spItemUniqueCodeList, spItemDataMap, calPersonId);
        // handleParamsDataAndReturn never puts a resultCoverMap entry, so this value is null as
        // the code stands.
        @SuppressWarnings({"unchecked"})
        Map<Long, Map<String, Object>> sumResultCoverMap = (Map<Long, Map<String, Object>>) calItemQueryDataMap.get("resultCoverMap");

        // Builds an executable instance from the single FormulaVO, with the function map needed to
        // resolve any functions the formula calls.
        FormulaParse formulaCalClass = FormulaAnalysis.getFormulaExcuteInstance(formulaInfoList, fcMap);

        // Proration is worked out from calParamVO, which is fully built at this point. Its
        // prorationCal value was set to 0 in setCalParamPropValue.
        HandleCalProrationHelper calProrationHelper = new HandleCalProrationHelper(calParamVO, calPersonIdList);
        calProrationHelper.dealProration();

        // The true argument and the single-person list configure the helper for this one simulated
        // person. The proration helper and the routed input maps are attached through
        // setCalServiceHelperProp before analogCal is called.
        SalaryCalServiceHelper salaryCalServiceHelper = new SalaryCalServiceHelper(calParamVO, RequestContext.get().getTraceId(), calPersonIdList,
            true, sumResultCoverMap);
        CalculationService.setCalServiceHelperProp(new HashMap<>(0), salaryCalServiceHelper, calItemQueryDataMap, calProrationHelper);
        // 开始计算
        Map<String, Object> calResultMap = salaryCalServiceHelper.analogCal(formulaCalClass, calPersonId, spItemUniqueCodeList, spItemDataMap,
            validSLUniqueCodeSet, formulaData.getString("usetype"));
        LOGGER.info("analogCal end");
        return calResultMap;
    }

    /**
     * Sets fixed flags for a simulated run: calculation type cal, no retro, no proration reset, no
     * result check, and fresh batch and record ids. The task-level settings come from the request
     * when no calTaskId is given, or from the stored payroll task otherwise.
     */
    private void setCalParamPropValue(Map<String, Object> requestMap, CalParamVO calParamVO, CalParamCacheInfo calParamInfo) {
        calParamVO.setAccMemberMap(new HashMap<>(0));
        calParamVO.setCalType("cal");
        calParamVO.setRetroCal(false);
        calParamVO.setResetProration(false);
        calParamVO.setReloadUsedProration(false);
        calParamVO.setResultCheck(false);
        calParamVO.setCalBatchId(String.valueOf(DB.genLongId("t_hsas_calbatch")));
        calParamVO.setRecordId(String.valueOf(DB.genLongId("t_hsas_calrecord")));
        calParamInfo.setSlItemRelMap(new HashMap<>(0));

        // Without a task, calTaskId becomes 0. getDmMap relies on that 0 to skip its date filter.
        Long calTaskId = (Long) requestMap.get("calTaskId");
        if (calTaskId == null) {
            calTaskId = 0L;
            Map<String, Object> calTaskMap = new HashMap<>(16);

            // Exchange-rate date, table and currency entries are added only when the request
            // supplies them. The task map then holds only those keys plus today's start and end
            // dates.
            Date exrateDate = (Date) requestMap.get("exrateDate");
            if (exrateDate != null) {
                calTaskMap.put("exratedate", SWCDateTimeUtils.format(exrateDate, "yyyy-MM-dd"));
            }
            Long exrateTableId = (Long) requestMap.get("exrateTableId");
            if (exrateTableId != null) {
                calTaskMap.put("exratetableId", exrateTableId);
            }
            Long currencyId = (Long) requestMap.get("currencyId");
            if (currencyId != null) {
                calTaskMap.put("calCurrencyId", currencyId);
            }
            String currencyName = (String) requestMap.get("currencyName");
            if (SWCStringUtils.isNotEmpty(currencyName)) {
                calTaskMap.put("calCurrencyName", currencyName);
            }
            calTaskMap.put("startdate", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd"));
            calTaskMap.put("enddate", SWCDateTimeUtils.format(new Date(), "yyyy-MM-dd"));
            calParamInfo.setCalTaskMap(calTaskMap);
            calParamInfo.setStartDate(new Date());
            calParamInfo.setEndDate(new Date());
        } else {
            // For a real task, its stored settings are loaded and summarized into calParamInfo in
            // place of the request-supplied values.
            DynamicObject calTask = HandleParamsBeforeCalService.getCalTaskInfo(calTaskId);
            // 计薪参数汇总
            HandleParamsBeforeCalService.handleCalPayRollTask(calTask, calParamInfo);
        }
        // This is set after both branches, so every simulated run ends with prorationCal set to 0.
        calParamInfo.setProrationCal("0");
        calParamVO.setCalTaskId(String.valueOf(calTaskId));
    }

    /**
     * Reads the comma-separated unique codes of the formula's special items. With none, an empty
     * info map is set and handleSpItem is not called.
     */
    private void setSpItemInfoMap(DynamicObject formulaData, CalParamCacheInfo calParamInfo) {
        String spItemStr = formulaData.getString("dependonspitem");
        if (SWCStringUtils.isEmpty(spItemStr)) {
            calParamInfo.setSpItemInfoMap(new HashMap<>(0));
            return;
        }
        String[] itemArr = spItemStr.split(",");
        // handleSpItem receives only calParamInfo, so the code list must be stored on it first.
        calParamInfo.setSpUniqueCodeList(Arrays.asList(itemArr));
        HandleParamsBeforeCalService.handleSpItem(calParamInfo);
    }

    /**
     * Routes each request entry by key prefix. SL_ entries go to salary-item results and FT_, BS_
     * and SD_ entries to item parameters. SP_ entries go to the out-parameters, and AC_ entries
     * become accumulator details. Keys with any other prefix, such as calPersonId or formulaId,
     * are ignored. Each group is wrapped in a map keyed by calPersonId, and every other section is
     * an empty map.
     */
    private Map<String, Object> handleParamsDataAndReturn(Map<String, Object> requestMap, List<String> spItemUniqueCodeList,
        Map<String, Object> spItemDataMap, Long calPersonId) {
        Map<String, Object> slItemMap = new HashMap<>(16);
        Map<String, Object> itemParamMap = new HashMap<>(16);
        Map<String, AccDetailsVO> accDetailsMap = new HashMap<>(16);
        AccDetailsVO accDetail = null;
        for (Map.Entry<String, Object> entry : requestMap.entrySet()) {
            if (entry.getKey().startsWith("SL_")) {
                slItemMap.put(entry.getKey(), entry.getValue());
            } else if (entry.getKey().startsWith("FT_") || entry.getKey().startsWith("BS_")
                || entry.getKey().startsWith("SD_")) {
                itemParamMap.put(entry.getKey(), entry.getValue());
            } else if (entry.getKey().startsWith("SP_")) {
                spItemUniqueCodeList.add(entry.getKey());
                spItemDataMap.put(entry.getKey(), entry.getValue());
            } else if (entry.getKey().startsWith("AC_")) {
                accDetail = new AccDetailsVO();
                accDetail.setCalPersonId(calPersonId);
                accDetail.setInitValue((BigDecimal) entry.getValue());
                accDetail.setCurrentValue(BigDecimal.ZERO);
                accDetail.setOnlyFormulaUse(true);
                accDetailsMap.put(entry.getKey(), accDetail);
            }
        }
        Map<String, Object> calItemQueryDataMap = new HashMap<String, Object>(16);
        
        Map<Long, Map<String, Object>> itemResultParamMap = new HashMap<>(1);
        itemResultParamMap.put(calPersonId, itemParamMap);
        
        Map<Long, Map<String, Object>> slItemResultMap = new HashMap<>(1);
        slItemResultMap.put(calPersonId, slItemMap);
        
        Map<Long, Map<String, AccDetailsVO>> allAccDetailsMap = new HashMap<>(1);
        allAccDetailsMap.put(calPersonId, accDetailsMap);
        calItemQueryDataMap.put("slItemResultMap", slItemResultMap);
        calItemQueryDataMap.put("slItemSectionResultMap", new HashMap<String, Object>(0));
        calItemQueryDataMap.put("itemResultParamMap", itemResultParamMap);
        calItemQueryDataMap.put("itemSectionResultParamMap", new HashMap<String, Object>(0));
        calItemQueryDataMap.put("allAccDetailsDataMap", allAccDetailsMap);
        calItemQueryDataMap.put("fetchItemDataMap", new HashMap<String, Object>(0));
        calItemQueryDataMap.put("spItemCalResultMap", new HashMap<String, Object>(0));
        calItemQueryDataMap.put("insurancedataCalpersonMap", new HashMap<String, Object>(0));
        return calItemQueryDataMap;
    }

    /**
     * Loads the salary item set by the formula and returns a one-entry map from its unique code to
     * the built SalaryItemVO. It returns an empty map, and leaves the set unchanged, when no item
     * is found.
     */
    private Map<String, SalaryItemVO> getSalaryItemMap(DynamicObject formulaData, Integer amtPrecision, HashSet<String> validSLUniqueCodeSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String selectProperties = "id,name,number,uniquecode,datatype,dataprecision,dataround,datalength,outputcurrency,calblock";
        DynamicObject salaryItem = helper.queryOne(selectProperties, formulaData.getLong("salaryitem.id"));
        if (salaryItem == null) {
            return new HashMap<>(0);
        }

        String uniquecode = salaryItem.getString("uniquecode");

        Map<String, SalaryItemVO> itemUniqueCodeMap = new HashMap<>(1);
        if (amtPrecision == null) {
            amtPrecision = 18;
        }

        validSLUniqueCodeSet.add(uniquecode);
        itemUniqueCodeMap.put(uniquecode, HandleParamsBeforeCalService.getSalaryItemObj(salaryItem, amtPrecision));
        return itemUniqueCodeMap;
    }

    /**
     * Returns the data-grade map for the formula's comma-separated data-grade codes, or an empty
     * map when there are none. Only valid history versions are read.
     */
    private Map<String, Object> getDmMap(DynamicObject formulaData, CalParamCacheInfo calParamInfo, String calTaskId) {
        String dmCodeStr = formulaData.getString("dependondatagrade");
        if (SWCStringUtils.isEmpty(dmCodeStr)) {
            return new HashMap<>(0);
        }
        String[] dmCodeArr = dmCodeStr.split(",");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        QFilter filter = new QFilter("uniquecode", "in", dmCodeArr);
        BaseDataHisHelper.addHisVerFilter(filter);

        // The effective-date overlap filter applies only for a real task. A version is kept when
        // its start is on or before the task end and its end is on or after the task start.
        if (!"0".equals(calTaskId)) {
            filter.and("bsed", "<=", calParamInfo.getEndDate());
            filter.and("bsled", ">=", calParamInfo.getStartDate());
        }
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        // Rows are ordered by boid and then by newest effective start first, so the first row met
        // for each boid is its latest version.
        DynamicObjectCollection dataGradeList = helper.queryOriginalCollection("id,boid", new QFilter[] {filter}, "boid asc,bsed desc");

        // 每个boid只取生效日期最新的一条
        List<Long> dataGradeIdList = new ArrayList<>(10);
        Set<Long> boidList = new HashSet<>(16);
        // Set.add returns false for a boid already seen. For example, with rows for boid 5 with id
        // 11 (newer) and then id 12, only id 11 is kept.
        for (DynamicObject obj : dataGradeList) {
            if (boidList.add(obj.getLong("boid"))) {
                dataGradeIdList.add(obj.getLong("id"));
            }
        }
        return CalOperationHelper.getDataGradeMap(dataGradeIdList);
    }

    /**
     * Maps the formula's comma-separated function unique codes through CalOperationHelper. It
     * returns an empty map when the formula depends on no functions.
     */
    private Map<String, String> getFcMap(DynamicObject formulaData) {
        String fcUniqueCodeStr = formulaData.getString("dependonfunc");
        if (SWCStringUtils.isEmpty(fcUniqueCodeStr)) {
            return new HashMap<>(0);
        }
        String[] fcArr = fcUniqueCodeStr.split(",");
        List<String> fcUniqueCodeList = Arrays.asList(fcArr);
        return CalOperationHelper.getFuncMap(fcUniqueCodeList);
    }

    /**
     * Wraps the formula's name and executable expression in a single FormulaVO, since only one
     * formula is run.
     */
    private List<FormulaVO> getFormulaVOList(DynamicObject formulaData) {
        List<FormulaVO> formulaInfoList = new ArrayList<>(1);
        FormulaVO formulaVO = new FormulaVO();
        formulaVO.setName(formulaData.getString("name"));
        formulaVO.setExecuteCode(formulaData.getString("executeexp"));
        formulaInfoList.add(formulaVO);
        return formulaInfoList;
    }

    /**
     * Reads only the fields analogCal needs: the salary item id, the expression, the three
     * dependency lists and the use type.
     */
    private DynamicObject getFormulaData(Long formulaId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        String fields = "id,name,salaryitem.id,executeexp,dependonfunc,dependondatagrade,dependonspitem,usetype";
        return helper.queryOriginalOne(fields, formulaId);
    }

    /**
     * 预览模式取数
     */
    public Map<String, Object> fetchItemData(long calTaskId, Long calPersonId, Long formulaId, Map<String, Object> spItemDataMap)
        throws Exception {
        LOGGER.info("fetchItemData start");
        // A fresh record id is drawn for each preview call. The batch id is fixed at 0.
        long calRecordId = DB.genLongId("t_hsas_calrecord");

        HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
        CalParamCacheInfo calParamInfo = handleParamsBeforeCalService.analogFetchItemData(calTaskId, formulaId);

        List<Long> calPersonIdList = new ArrayList<>(1);
        calPersonIdList.add(calPersonId);
        CalParamVO calParamVO = new CalParamVO();
        calParamVO.setCalBatchId("0");
        calParamVO.setRecordId(String.valueOf(calRecordId));
        calParamVO.setCalTaskId(String.valueOf(calTaskId));
        calParamVO.setCalParamMap(calParamInfo);

        // The fetch runs for just the one person, with empty maps for the other inputs and its
        // trailing flag set to true. The result covers that person's fetched item data, using the
        // supplied special-item values.
        FormulaFecthData fecthData = new FormulaFecthData(calPersonIdList, calParamVO, new HashMap<>(0), new HashMap<>(0), new HashMap<>(0), true);
        return fecthData.analogFetchItemData(spItemDataMap, calPersonId);
    }


}
