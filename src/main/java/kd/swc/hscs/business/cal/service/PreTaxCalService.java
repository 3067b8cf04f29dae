/*
 * Runs a pre-tax payroll calculation for a list of persons in one calculation task and returns the
 * per-person results as plain maps. salaryCal loads cached calculation parameters, builds a
 * CalParamVO through getCalParamVO, creates three formula parsers and the proration settings, and
 * fetches the data the formulas need. It then calculates each person's salary items into one
 * shared BatchCalResultParamVO. Finally it joins those results with each person's salary file from
 * hsas_calperson and converts every item through getItemList, rounding numbers to the task's
 * scale. On success the parameter cache entry for the task and calType is removed.
 */
package kd.swc.hscs.business.cal.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.fetchdata.FormulaFecthData;
import kd.swc.hscs.business.cal.helper.CalValidSalaryItemHelper;
import kd.swc.hscs.business.cal.helper.HandleCalProrationHelper;
import kd.swc.hscs.business.cal.helper.SalaryCalServiceHelper;
import kd.swc.hscs.business.cal.result.calitemhandle.SaveCalItemHelper;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultVO;

import org.jetbrains.annotations.NotNull;

/**
 * @description 税前算薪
 **/
public class PreTaxCalService {
    private final static Log LOGGER = LogFactory.getLog(PreTaxCalService.class);

    /**
     * Returns one map per input person, in input order, with keys calPersonId, salaryFileId,
     * success, message and itemList; any exception inside the body is logged and rethrown as a
     * KDBizException carrying the original message.
     */
    public List<Map<String, Object>> salaryCal(Long calTaskId, List<Long> calPersonIdList, String calType) {
        // A null or zero task id, or a null or empty person list, is rejected before any work is
        // done.
        if (calTaskId == null || calTaskId == 0L || SWCListUtils.isEmpty(calPersonIdList)) {
            LOGGER.error("calTaskId or calPersonIdList is empty.");
            throw new KDBizException(ResManager.loadKDString("入参不能为空。", "PreTaxCalService_0", "swc-hscs-business", new Object[0]));
        }
        LOGGER.info("salaryCalPreTax start,calTaskId = {}", calTaskId);
        List<Map<String, Object>> result = new ArrayList<>(calPersonIdList.size());
        try {
            // Number of decimal places applied to NUM and AMOUNT values in getItemList.
            int scale = CalUtils.getSystemParamSetScalValue(calTaskId);
            //初始化准备计算参数
            HandleParamsBeforeCalService handleParamsBeforeCalService = new HandleParamsBeforeCalService();
            // The cache info returned here feeds getCalParamVO and all three formula parsers
            // below, so it must be built first.
            CalParamCacheInfo calParamCacheInfo = handleParamsBeforeCalService.handleParamsBeforCal(RequestContext.get().getTraceId(), calTaskId, calTaskId, calType, false);
            //计算参数VO
            CalParamVO calParamVO = getCalParamVO(calTaskId, calParamCacheInfo, calType);

            //创建公式解析类
            FormulaParse formulaCalImpl = CalService.createAndGetCalClass(calParamCacheInfo);
            FormulaParse convertFormulaCalImpl = CalService.createConvertCalClass(calParamCacheInfo);
            FormulaParse accPercentFormulaCalImpl = CalService.createAccPercentCalClass(calParamCacheInfo);

            //处理计算过程中工资项的按比例计算配置
            HandleCalProrationHelper calProrationHelper = new HandleCalProrationHelper(calParamVO, calPersonIdList);
            // dealProration must run before FormulaFecthData is built, because the three range
            // query maps are read from this helper.
            calProrationHelper.dealProration();

            //获取计算时需要查询的数据
            FormulaFecthData fecthData = new FormulaFecthData(calPersonIdList, calParamVO, calProrationHelper.getFtItemProrateRangeQueryMap(), calProrationHelper.getBsItemProrateRangeQueryMap(), calProrationHelper.getSdItemProrateRangeQueryMap(), true);
            // Besides item data, the map carries resultCoverMap, which is cast below and handed to
            // SalaryCalServiceHelper.
            Map<String, Object> calItemQueryDataMap = fecthData.getCalItemData();
            //获得公共计算服务
            String traceId = RequestContext.get().getTraceId();
            Map<Long, Map<String, Object>> sumResultCoverMap = (Map<Long, Map<String, Object>>) calItemQueryDataMap.get("resultCoverMap");
            SalaryCalServiceHelper calServiceHelper = new SalaryCalServiceHelper(calParamVO, traceId, calPersonIdList, true, sumResultCoverMap);
            // Sets the fetched data and proration settings on calServiceHelper; this has to happen
            // before any person is calculated.
            CalculationService.setCalServiceHelperProp(new HashMap<>(0), calServiceHelper, calItemQueryDataMap, calProrationHelper);

            //获取薪资项目公式计算的唯一标识
            CalValidSalaryItemHelper calValidSalaryItemHelper = new CalValidSalaryItemHelper(calPersonIdList, calParamVO.getCalTaskId(), calType, traceId);

            //逐个算薪人员计算薪资项目
            BatchCalResultParamVO batchResultVO =  new BatchCalResultParamVO();
            // For each person, the unique codes of the salary items to calculate; it is built once
            // and shared by every salaryItemCal call.
            HashMap<Long, HashSet<String>> calPersonSLItemRelMap = calValidSalaryItemHelper.getCalPersonAndRelationSIUniqueCodeMap();
            for (Long calPersonId:calPersonIdList) {
                //公式计算
                calServiceHelper.salaryItemCal(formulaCalImpl, calPersonId, calPersonSLItemRelMap, calType, convertFormulaCalImpl, batchResultVO, accPercentFormulaCalImpl);
            }

            // 构建返回数据
            // 查算薪人员与薪资档案关系
            DynamicObjectCollection calPersonList = getCalPersonRelationData(calPersonIdList, calTaskId);
            // 组装算薪人员-薪资档案数据
            Map<Long, Long> calPersonMap = calPersonList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("salaryfile.id")));
            List<CalRecordVO> calRecordVOList = batchResultVO.getCalRecordList();
            List<CalResultVO> calResultVOList = batchResultVO.getCalResultList();
            // CalRecordVO holds the person id as a string, so it is parsed to Long; if a person
            // has two records, the first one wins.
            Map<Long, CalRecordVO> calRecordMap = calRecordVOList.stream().collect(
                    Collectors.toMap(calRecord -> Long.parseLong(calRecord.getCalPersonId()), calRecord -> calRecord, (k1, k2) -> k1));
            // A person with no results gets null from this map and therefore an empty itemList
            // below.
            Map<Long, List<CalResultVO>> calResultMap = calResultVOList.stream().collect(Collectors.groupingBy(CalResultVO::getCalPersonId));
            Map<String, Object> dataMap = null;
            CalRecordVO tempRecord = null;
            List<CalResultVO> calResultList = null;
            // Looping over the input list rather than the results keeps the output in input order,
            // with one entry per person id.
            for (Long calPersonId : calPersonIdList) {
                dataMap = new HashMap<>(8);
                tempRecord = calRecordMap.get(calPersonId);
                dataMap.put("calPersonId",calPersonId);
                dataMap.put("salaryFileId",calPersonMap.get(calPersonId));
                // 算薪人员未通过，返回错误信息
                if (CalStatusEnum.FAIL.getCode().equals(tempRecord.getCalStatus())) {
                    dataMap.put("success", Boolean.FALSE);
                    dataMap.put("message",tempRecord.getFailMsg());
                    dataMap.put("itemList",new ArrayList<>(0));
                    result.add(dataMap);
                } else {
                    // 算薪人员通过
                    dataMap.put("success", Boolean.TRUE);
                    dataMap.put("message",null);
                    calResultList = calResultMap.get(calPersonId);
                    if (!SWCListUtils.isEmpty(calResultList)) {
                        dataMap.put("itemList",getItemList(calResultList,scale));
                    } else {
                        dataMap.put("itemList",new ArrayList<>(0));
                    }
                    result.add(dataMap);
                }
            }
            // 清理算薪缓存
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT,"SWC_CAL_%s",calTaskId));
            String calParamCacheKey = String.format(Locale.ROOT,"CALPARAM_%s_%s", calTaskId, calType);
            appCache.remove(calParamCacheKey);
        }catch (Exception ex) {
            LOGGER.error("salaryCalPreTax error", ex);
            throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("计算过程中出现异常：{0}。", "PreTaxCalService_1", "swc-hscs-business",
                    new Object[]{ex.getMessage()})));
        }
        LOGGER.info("salaryCalPreTax end,calTaskId = {}", calTaskId);
        return result;
    }

    /**
     * 查询算薪人员与薪资档案的数据
     *
     * @param calPersonIds 算薪人员id列表
     * @param calTaskId    核算任务id
     * @return 算薪人员id与薪资档案id
     */
    private DynamicObjectCollection getCalPersonRelationData(List<Long> calPersonIds, Long calTaskId) {
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonIds);
        filter.and(new QFilter("caltask", "=", calTaskId));
        String selectProperties = "id,salaryfile.id";
        return calTableHelper.queryOriginalCollection(selectProperties, new QFilter[]{filter});
    }

    /**
     * 组装单个算薪人员，附带的计算项目数据
     *
     * @param calResultList
     * @param scale
     * @return
     */
    private List<Map<String, Object>> getItemList(List<CalResultVO> calResultList, int scale) {
        // Builds one map per result that has a value, holding salaryItemId, startDate and endDate
        // as yyyy-MM-dd, itemValue and dataType by show type, and currency.
        List<Map<String, Object>> itemList = new ArrayList<>(calResultList.size());
        Map<String, Object> itemMap = null;
        for (CalResultVO calResult : calResultList) {
            // Results without a value are dropped, so itemList can be shorter than calResultList.
            if (calResult.getCalResultValue() == null) {
                continue;
            }
            itemMap = new HashMap<>(6);
            itemMap.put("salaryItemId",calResult.getSalaryItemId());
            itemMap.put("startDate", SWCDateTimeUtils.format(calResult.getStartDate(),"yyyy-MM-dd"));
            itemMap.put("endDate",SWCDateTimeUtils.format(calResult.getEndDate(),"yyyy-MM-dd"));
            // The show type decides both how the value is converted and which DataTypeEnum id is
            // reported.
            SaveDataTypeEnum dataType= SaveDataTypeEnum.getDataType(calResult.getDataShowType());
            Long currencyId = null;
            switch (dataType) {
                case TEXT:
                    itemMap.put("itemValue", SaveCalItemHelper.getItemStringResult(calResult.getCalResultValue()));
                    itemMap.put("dataType",DataTypeEnum.STRING.getDbId());
                    break;
                case NUM:
                    itemMap.put("itemValue", SaveCalItemHelper.getItemBigDecimalResult(calResult.getCalResultValue(),scale));
                    itemMap.put("dataType",DataTypeEnum.NUMBERIC.getDbId());
                    break;
                case AMOUNT:
                    // AMOUNT reads calAmountValue rather than calResultValue and is the only case
                    // that sets a currency; every other type reports currency null.
                    itemMap.put("itemValue", SaveCalItemHelper.getItemBigDecimalResult(calResult.getCalAmountValue(),scale));
                    itemMap.put("dataType",DataTypeEnum.AMOUNT.getDbId());
                    currencyId=calResult.getOutputCurrencyId();
                    break;
                case DATE:
                    Date itemValue = null;
                    // Date results may arrive as epoch milliseconds or as a Date; milliseconds go
                    // through the system time zone, so 0 formats as 1970-01-01 in UTC but
                    // 1969-12-31 in UTC-5.
                    if (calResult.getCalResultValue() instanceof Long) {
                        Calendar cal = Calendar.getInstance(KDDateUtils.getSysTimeZone());
                        cal.setTimeInMillis((Long) calResult.getCalResultValue());
                        itemValue = cal.getTime();
                    } else {
                        itemValue = (Date) calResult.getCalResultValue();
                    }
                    String value = SWCDateTimeUtils.format(itemValue,"yyyy-MM-dd");
                    itemMap.put("itemValue",value);
                    itemMap.put("dataType",DataTypeEnum.DATE.getDbId());
                    break;
                // Any other show type still adds an entry, but without itemValue or dataType.
                default:
                    break;
            }
            itemMap.put("currency",currencyId);
            itemList.add(itemMap);
        }
        return itemList;
    }

    /**
     * Wraps the cached parameters into a CalParamVO for one task; the same task id string fills
     * all three id fields, and the accumulator members and item unique codes are copied from the
     * cache info.
     */
    @NotNull
    public static CalParamVO getCalParamVO(Long calTaskId, CalParamCacheInfo calParamCacheInfo, String calType) {
        CalParamVO calParamVO = new CalParamVO();
        calParamVO.setCalBatchId(calTaskId.toString());// 算薪批id
        calParamVO.setRecordId(calTaskId.toString());// 对应任务ID
        calParamVO.setCalTaskId(calTaskId.toString());// 核算任务ID
        calParamVO.setCalParamMap(calParamCacheInfo);
        calParamVO.setAccMemberMap(calParamCacheInfo.getAccMemberMap());
        calParamVO.setCalType(calType);
        calParamVO.setUniqueCodeMap(calParamCacheInfo.getItemUniqueCodeMap());
        calParamVO.setResultCheck(false);// 不校验结果
        calParamVO.setRetroCal(false);// 非回溯计算
        return calParamVO;
    }
}
