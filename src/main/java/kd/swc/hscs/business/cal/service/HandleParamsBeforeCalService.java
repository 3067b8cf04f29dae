/*
 * Prepares the CalParamCacheInfo object that a payroll calculation reads before it starts: task
 * dates and currency, salary items, support items, business items, standard (定调薪) items and
 * properties, accumulators and fetch (取数) configurations. handleParamsBeforCal is the full path.
 * It first checks an app cache keyed by record and calculation type. On a miss it loads the task
 * and runs the handle* steps in a fixed order, because earlier steps append codes to lists that
 * later steps read, and then caches the result. analogFetchItemData builds a smaller, uncached
 * variant for a single formula, and matchAccumulator also rewrites the task–accumulator relation
 * rows in its own transaction. The only instance state is entityComboPropMap, which caches combo
 * field metadata while fetch configurations are assembled.
 */
package kd.swc.hscs.business.cal.service;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.adjfetch.AdjFetchHelper;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxDirectServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.ConditionValueTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.fetchdata.FetchTrdTaxItemDataService;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.helper.HandleCalParamsHelper;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.FormulaVO;
import kd.swc.hscs.common.vo.ItemInfo;
import kd.swc.hscs.common.vo.SalaryItemVO;
import kd.swc.hscs.common.vo.acc.AccInfo;
import kd.swc.hscs.common.vo.acc.AccMemberInfo;
import kd.swc.hscs.common.vo.fetch.CalFetchConfigInfo;
import kd.swc.hscs.common.vo.fetch.CalResultMatchItemInfo;
import kd.swc.hscs.common.vo.fetch.FetchConfigFilterInfo;
import kd.swc.hscs.common.vo.fetch.FetchFieldInfo;
import kd.swc.hscs.common.vo.fetch.FetchSortedInfo;
import kd.swc.hscs.common.vo.fetch.FilterEntryInfo;

public class HandleParamsBeforeCalService {
	private static final Log log = LogFactory.getLog(HandleParamsBeforeCalService.class);

	/**
	 * Combo property cache keyed by source entity number, then by field key. handleFTItemData
	 * creates it lazily, and getEntityComboItemValueMap fills it so each entity's combo metadata
	 * is loaded once per service instance. getEntityComboItemValueMap dereferences it without a
	 * null check, so it relies on handleFTItemData having created the map first.
	 */
	private Map<String, Map<String, ComboProp>> entityComboPropMap;
	
	/**
	 * 计算前准备参数
	 * 
	 * @param traceId    追踪id
	 * @param calTaskId  任务id
	 * @param recordId   记录id
	 * @param calType　　　计算类型
	 * @param isRetroCal　　是否是回溯计算　
	 * @return
	 * @throws Exception
	 */
	public CalParamCacheInfo handleParamsBeforCal(String traceId,Long calTaskId, Long recordId, String calType, boolean isRetroCal) throws Exception {
		log.info("handleParamsBeforCal  start, calTaskId = {},recordId = {},calType={}", calTaskId, recordId, calType);
		// The cache namespace decides which runs share prepared parameters: every normal run of a
		// record shares one namespace, while each retro run gets its own.
		ISWCAppCache appCache;
		
		if(isRetroCal) {
			// Retro runs add the trace id to the namespace. Record 100 with trace "t1" gives
			// "SWC_CAL_100#t1", while a normal run of record 100 uses "SWC_CAL_100", so retro runs
			// never reuse or overwrite each other's parameters.
			String singleRecordId = new StringBuilder(String.valueOf(recordId)).append("#").append(traceId).toString();
			log.info("handleParamsBeforCal  isRetroCal, singleRecordId = {}", singleRecordId);
			appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", singleRecordId));
		} else {
			appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
		}
		
		// Within the namespace, parameters are cached per record and calculation type, e.g.
		// "CALPARAM_100_afterTaxCal". A hit returns at once and skips every query below, so rule
		// or item changes are not seen until that cache entry is gone.
		String calParamCacheKey = String.format(Locale.ROOT, "CALPARAM_%s_%s", recordId, calType);
		CalParamCacheInfo calParamInfo = appCache.get(calParamCacheKey, CalParamCacheInfo.class);
		if (calParamInfo != null) {
			return calParamInfo;
		}

		// The tax withholding regeneration flag is read from the same namespace; a missing entry
		// counts as false.
		Boolean regenTaxWihtHold = appCache.get("regenTaxWihtHold", Boolean.class);
		if (regenTaxWihtHold == null) {
			regenTaxWihtHold = Boolean.FALSE;
		}

		calParamInfo = new CalParamCacheInfo();
		calParamInfo.setRegenTaxWihtHold(regenTaxWihtHold);
		calParamInfo.setCalType(calType);
		DynamicObject calTaskInfo = getCalTaskInfo(calTaskId);
		handleCalPayRollTask(calTaskInfo, calParamInfo);
		String calVersionNo = calTaskInfo.getString("calversionno");
		// The rule version, version number, country and org of the task are handed to the helper
		// before any item step runs, because cacheSalaryItemRelationMap next reads the salary item
		// list and the need-save list from calParamInfo with no null checks.
		HandleCalParamsHelper.dealCalRuleDataAndCacheCalParam(calParamInfo, calTaskInfo.getLong("calrulev.id"), 
				calVersionNo, calTaskInfo.getLong("country.id"), calTaskInfo.getLong("org.id"));
		// The currency precision of the payroll group version becomes the scale of every
		// amount-type salary item in getSalaryItemObj.
		int amtPrecision = calTaskInfo.getInt("payrollgroupv.currency.amtprecision");
		// The returned ids are only those of items in the need-save list. matchAccumulator uses
		// them to find accumulators whose members reference these salary items.
		List<Long> salaryItemIdList = cacheSalaryItemRelationMap(calParamInfo, amtPrecision);
		FetchTrdTaxItemDataService.validItemCurrency(calParamInfo);
		// matchAccumulator must run before handleBsItem, handleAccumulator and handleFTItemData.
		// It sets the accumulator list that handleAccumulator filters against, appends start-date
		// and dimension fetch item codes, and for after-tax runs appends salary item codes.
		matchAccumulator(calTaskInfo, salaryItemIdList, calParamInfo, calType);
		handleBsItem(calParamInfo);

		// 取数口径使用定调薪参数中的设置
		String selectLevel = appCache.get("selectLevel", String.class);
		// The fetch level is read from the salary parameters only on the first run in this
		// namespace and then stored, so later runs in the same namespace reuse the cached value
		// even if the parameter changes.
		if(SWCStringUtils.isEmpty(selectLevel)){
			selectLevel = (String)SWCSalaryParameterServiceHelper.getSalaryParam("adjfetch", "selectlevel");
			appCache.put("selectLevel",selectLevel);
		}
		log.info("cache selectLevel:"+selectLevel );
		calParamInfo.setSelectLevel(selectLevel);
		handleSdItemAdnAdjProperty(calParamInfo);
		handleSpItem(calParamInfo);
		// handleAccumulator has to come before handleFTItemData, because it appends the start-date
		// and re-accumulation dimension fetch items of formula-only accumulators to the fetch item
		// list that handleFTItemData resolves.
		handleAccumulator(calParamInfo);
		handleFTItemData(calParamInfo);
		setBizDataUsageCfg(calParamInfo);

		DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();
		// The scene scheme after calculation decides whether business data and attendance are
		// excluded from counting. Without a scheme both flags are set to false explicitly rather
		// than left at their defaults.
		DynamicObject schemeAfterCalObj = dataReaderCalHelper
				.getSceneSchemeAfterCalObj(calTaskInfo.getLong("payrollscenev.id"));
		if (schemeAfterCalObj != null) {
			calParamInfo.setNoCountBizData(schemeAfterCalObj.getBoolean("nocountbizdata"));
			calParamInfo.setNoCountAtt(schemeAfterCalObj.getBoolean("nocountatt"));
		} else {
			calParamInfo.setNoCountBizData(false);
			calParamInfo.setNoCountAtt(false);
		}

		// The result is cached only after every step succeeded; an exception anywhere above leaves
		// no entry, so the next call rebuilds everything.
		appCache.put(calParamCacheKey, calParamInfo);
		log.info("handleParamsBeforCal end, calTaskId = {},recordId = {},calType = {}", calTaskId, recordId, calType);
		return calParamInfo;
	}

	/**
	 * 计算前准备参数
	 *
	 * @param calTaskId  任务id
	 * @param formulaId   计算公式id
	 * @return
	 * @throws Exception
	 */
	public CalParamCacheInfo analogFetchItemData(Long calTaskId, Long formulaId) throws Exception {
		// Builds parameters for fetching data for one formula only, always with calculation type
		// "cal". Nothing is cached, accumulator matching is skipped, so no task–accumulator
		// relation rows are written, and the fetch level is read from the salary parameters on
		// every call.
		CalParamCacheInfo calParamInfo = new CalParamCacheInfo();
		calParamInfo.setCalType("cal");
		DynamicObject calTaskInfo = getCalTaskInfo(calTaskId);
		handleCalPayRollTask(calTaskInfo, calParamInfo);
		// 直接设置为空
		calParamInfo.setNeedSaveSalaryItemList(new ArrayList<>(0));
		calParamInfo.setInsuranceItemMap (new HashMap<>(0));
		int amtPrecision = calTaskInfo.getInt("payrollgroupv.currency.amtprecision");
		// handleFormulaData must run before cacheSalaryItemRelationMap because it sets the salary
		// item code list that the latter queries. If the formula is not found, the code lists keep
		// whatever a new CalParamCacheInfo holds.
		handleFormulaData(formulaId, calParamInfo);
		cacheSalaryItemRelationMap(calParamInfo, amtPrecision);
		Map<String, SalaryItemVO> itemUniqueCodeMap = calParamInfo.getItemUniqueCodeMap();
		List<String> calRuleItemIdList = null;
		// The rule item id list is built from the ids of the salary items actually found, as
		// strings. When no item map was set, it is an empty list rather than null.
		if (itemUniqueCodeMap != null) {
			calRuleItemIdList = itemUniqueCodeMap.values().stream().map(obj -> String.valueOf(obj.getId())).collect(Collectors.toList());
		} else {
			calRuleItemIdList = new ArrayList<>(0);
		}
		calParamInfo.setCalRuleItemIdList(calRuleItemIdList);
		handleBsItem(calParamInfo);

		// handleAccumulator runs before handleFTItemData here as well, so that fetch items
		// required by accumulators are resolved too.
		handleSpItem(calParamInfo);
		handleAccumulator(calParamInfo);
		handleFTItemData(calParamInfo);
		String selectLevel = (String)SWCSalaryParameterServiceHelper.getSalaryParam("adjfetch", "selectlevel");
		calParamInfo.setSelectLevel(selectLevel);
		handleSdItemAdnAdjProperty(calParamInfo);
		setBizDataUsageCfg(calParamInfo);

		DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();
		DynamicObject schemeAfterCalObj = dataReaderCalHelper
				.getSceneSchemeAfterCalObj(calTaskInfo.getLong("payrollscenev.id"));
		if (schemeAfterCalObj != null) {
			calParamInfo.setNoCountBizData(schemeAfterCalObj.getBoolean("nocountbizdata"));
			calParamInfo.setNoCountAtt(schemeAfterCalObj.getBoolean("nocountatt"));
		} else {
			calParamInfo.setNoCountBizData(false);
			calParamInfo.setNoCountAtt(false);
		}
		return calParamInfo;
	}

	/**
	 * Reads the dependency columns of one formula. Each column is a comma-separated string of
	 * unique codes and becomes one code list on calParamInfo. A missing formula returns without
	 * changing any list.
	 */
	private void handleFormulaData(Long formulaId, CalParamCacheInfo calParamInfo) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
		String fields = "id,dependonsitem,dependonacc,dependonbsitem,dependonspitem,dependonftitem,"
				+ "salaryitem.id,salaryitem.uniquecode,bsitemprop,dependonsditem,dependonadjproperty";
		DynamicObject formulaObj = helper.queryOriginalOne(fields, formulaId);
		if(formulaObj == null) {
			return;
		}
		List<String> spUniqueCodeList = dealDependItemData(formulaObj.getString("dependonspitem"));
		List<String> slUniqueCodeList = dealDependItemData(formulaObj.getString("dependonsitem"));
		List<String> bsUniqueCodeList = dealDependItemData(formulaObj.getString("dependonbsitem"));
		List<String> bsPropUniqueCodeList = dealDependItemData(formulaObj.getString("bsitemprop"));
		List<String> fetchItemCodeList = dealDependItemData(formulaObj.getString("dependonftitem"));
		List<String> accUniqueCodeList = dealDependItemData(formulaObj.getString("dependonacc"));
		List<String> sdUniqueCodeList = dealDependItemData(formulaObj.getString("dependonsditem"));
		List<String> sdpUniqueCodeList = dealDependItemData(formulaObj.getString("dependonadjproperty"));
		calParamInfo.setSpUniqueCodeList(spUniqueCodeList);
		calParamInfo.setSlUniqueCodeList(slUniqueCodeList);
		calParamInfo.setBsUniqueCodeList(bsUniqueCodeList);
		calParamInfo.setBsPropUniqueCodeList(bsPropUniqueCodeList);
		calParamInfo.setFetchItemCodeList(fetchItemCodeList);
		calParamInfo.setAccUniqueCodeList(accUniqueCodeList);
		calParamInfo.setSdUniqueCodeList(sdUniqueCodeList);
		calParamInfo.setSdpUniqueCodeList(sdpUniqueCodeList);

	}

	/**
	 * Splits on commas with no trimming. "A,B" gives [A, B]. String.split drops trailing empty
	 * parts, so "A,B," also gives [A, B], but "A,,B" gives [A, "", B]. A null or empty string
	 * gives an empty list.
	 */
	private List<String> dealDependItemData(String itemCodeStr) {
		if(SWCStringUtils.isEmpty(itemCodeStr)) {
			return new ArrayList<String>(0);
		}
		String[] itemCodeArr = itemCodeStr.split(",");
		List<String> itemCodeList = new ArrayList<>(itemCodeArr.length);
		for(String itemCode : itemCodeArr) {
			itemCodeList.add(itemCode);
		}
		return itemCodeList;
	}

	/**
	 * 获取业务数据使用参数
	 * @param calParamInfo
	 */
	private void setBizDataUsageCfg(CalParamCacheInfo calParamInfo) {
		// Reads the "bizdatausage" salary parameter group. A missing or empty group turns both
		// record flags off, and within a group a missing key also counts as false.
		Map<String,Object> paramDataMap = SWCSalaryParameterServiceHelper.getSalaryParam("bizdatausage");
		if(paramDataMap==null||paramDataMap.size()==0){
			calParamInfo.setRecordBizData(false);
			calParamInfo.setRecordAttBizData(false);
			return;
		}
		Boolean isRecordAttbizdata = (Boolean)paramDataMap.get("isrecordattbizdata");
		if(isRecordAttbizdata==null){
			calParamInfo.setRecordAttBizData(false);
		}else{
			calParamInfo.setRecordAttBizData(isRecordAttbizdata);
		}

		Boolean isRecordBizData = (Boolean)paramDataMap.get("isrecordbizdata");
		if(isRecordBizData==null){
			calParamInfo.setRecordBizData(false);
		}else{
			calParamInfo.setRecordBizData(isRecordBizData);
		}
	}

	/**
	 * 处理公式中使用的累加器
	 * 
	 * @param calParamInfo
	 */
	private void handleAccumulator(CalParamCacheInfo calParamInfo) {
		// Handles accumulators named directly in formulas, as opposed to those matched through
		// salary or business items in matchAccumulator. They are marked onlyFormulaUse and get an
		// empty member list.
		log.info("handleAccumulator start");
		if (SWCListUtils.isEmpty(calParamInfo.getAccUniqueCodeList())) {
			return;
		}
		// 过滤
		List<String> accUniqueCodeList = filterAccData(calParamInfo);
		if (SWCListUtils.isEmpty(accUniqueCodeList)) {
			return;
		}
		DynamicObject[] accData = getAccInfoDataByUniqueCode(accUniqueCodeList);
		if (accData == null || accData.length == 0) {
			return;
		}
		List<String> fetchItemCodeList = calParamInfo.getFetchItemCodeList();
		// The fetch item list is created when absent, so the start-date and dimension items added
		// below are not lost. They are written back to calParamInfo at the end.
		if (fetchItemCodeList == null) {
			fetchItemCodeList = new ArrayList<>(10);
		}
		List<AccInfo> accList = new ArrayList<>(10);
		AccInfo accInfo = null;
        List<AccMemberInfo> accMemberList = null;
		for (DynamicObject obj : accData) {
            accMemberList = new ArrayList<>(10);
			accInfo = AccService.getAccInfoObj(obj);
			accInfo.setOnlyFormulaUse(true);
			// The start-date item and the re-accumulation dimension item are added only once each,
			// because handleFTItemData resolves every listed code and a repeat would only
			// duplicate work.
			if (SWCStringUtils.isNotEmpty(accInfo.getStartDateItemCode())
					&& (!fetchItemCodeList.contains(accInfo.getStartDateItemCode()))) {
				fetchItemCodeList.add(accInfo.getStartDateItemCode());
			}
			if (SWCStringUtils.isNotEmpty(accInfo.getReAccDimensionItemCode())
					&& (!fetchItemCodeList.contains(accInfo.getReAccDimensionItemCode()))) {
				fetchItemCodeList.add(accInfo.getReAccDimensionItemCode());
			}
            // The same fetch item list is passed on, so the dimension item codes set up by
            // AccService end up in calParamInfo when the list is written back below.
            AccService.setAccDimensionInfoList(accInfo, obj, fetchItemCodeList);
			accInfo.setMemberInfoList(accMemberList);
			accList.add(accInfo);
		}
		// Formula-only accumulators are appended to any list already set by matchAccumulator
		// instead of replacing it, so matched accumulators are kept.
		List<AccInfo> existList = calParamInfo.getAccInfoList();
		if (existList != null) {
			existList.addAll(accList);
		} else {
			existList = accList;
		}
		calParamInfo.setAccInfoList(existList);
		calParamInfo.setFetchItemCodeList(fetchItemCodeList);
		log.info("handleAccumulator end");
	}

	/**
	 * Loads full accumulator definitions, including dimension and member entries, by unique code.
	 * AccService builds AccInfo from these property paths.
	 */
	private DynamicObject[] getAccInfoDataByUniqueCode(List<String> accUniqueCodeList) {
		SWCDataServiceHelper accHelper = new SWCDataServiceHelper("hsas_accumulator");
		String fields = "id,updatestrategy,periodtype,startdatetype,startdate,uniquecode,datatype,dataprecision,dataround,reaccdimension,startdateitem,startmonth,startday,bsedstrategy,accdimension,accdimitementry.dimitemtype,accdimitementry.fetchitem,accmemberentry.membertype,accmemberentry.salaryitem,accmemberentry.bizitem,accmemberentry.accmemstartdate,accmemberentry.accmemenddate,accmemberentry.operator,accmemberentry.accpercenttype,accmemberentry.percentfixval";
		QFilter filter = new QFilter("uniquecode", "in", accUniqueCodeList);
		return accHelper.query(fields, new QFilter[] {filter});
	}

	/**
	 * 过滤已经缓存的累加器数据
	 * 
	 * @param calParamInfo
	 * @return
	 */
	private List<String> filterAccData
	(CalParamCacheInfo calParamInfo) {
		// 如果缓存中已经有此对象信息的，数据不再查询
		Set<String> matchAccInfoSet = new HashSet<>(16);
		// Example: formula codes [A, B, C], with A already in the accumulator list and C in the
		// pre-tax map, give [B]. The order of the formula list is kept and both sources may be
		// null.
		if (calParamInfo.getPreTaxAccMap() != null) {
			matchAccInfoSet.addAll(
					calParamInfo.getPreTaxAccMap().values().stream().map(AccInfo::getUniqueCode).collect(Collectors.toSet()));
		}
		if (calParamInfo.getAccInfoList() != null) {
			matchAccInfoSet.addAll(
					calParamInfo.getAccInfoList().stream().map(AccInfo::getUniqueCode).collect(Collectors.toSet()));
		}
		return calParamInfo.getAccUniqueCodeList().stream().filter(obj -> !matchAccInfoSet.contains(obj))
				.collect(Collectors.toList());
	}

	/**
	 * Copies the task fields used during calculation into calTaskMap. All dates are formatted as
	 * "yyyy-MM-dd" strings and ids are stored as read. It is static and public so that other
	 * callers can fill a CalParamCacheInfo from a task row the same way.
	 */
	public static void handleCalPayRollTask(DynamicObject calTaskInfo, CalParamCacheInfo calParamInfo) {
		Map<String, Object> calTaskMap = new HashMap<>(16);
		calTaskMap.put("number", calTaskInfo.get("number"));
		calTaskMap.put("periodtype", calTaskInfo.get("periodtype.id"));
		// 归属期间ID
		calTaskMap.put("period", calTaskInfo.get("period.id"));
		calTaskMap.put("periodstartdate", SWCDateTimeUtils.format(calTaskInfo.getDate("period.startdate"), "yyyy-MM-dd"));
		calTaskMap.put("periodenddate", SWCDateTimeUtils.format(calTaskInfo.getDate("period.enddate"), "yyyy-MM-dd"));
		calTaskMap.put("payrollgroupId", calTaskInfo.get("payrollgroup.id"));
		calTaskMap.put("payrollgroupVId", calTaskInfo.get("payrollgroupv.id"));
		calTaskMap.put("calCurrencyId", calTaskInfo.getLong("payrollgroupv.currency.id"));
		calTaskMap.put("calCurrencyName", calTaskInfo.getString("payrollgroupv.currency.name"));
		calTaskMap.put("exratetableId", calTaskInfo.getLong("payrollgroupv.exratetable.id"));
		calTaskMap.put("exratedate", SWCDateTimeUtils.format(calTaskInfo.getDate("exratedate"), "yyyy-MM-dd"));
		
		calTaskMap.put("startdate",SWCDateTimeUtils.format(calTaskInfo.getDate("startdate"),"yyyy-MM-dd"));
		calTaskMap.put("enddate",SWCDateTimeUtils.format(calTaskInfo.getDate("enddate"),"yyyy-MM-dd"));
		
		calTaskMap.put("payrollsceneId", calTaskInfo.getLong("payrollscene.id"));
		calTaskMap.put("calfrequencyId", calTaskInfo.getLong("calfrequency.id"));
		calTaskMap.put("coefficient", calTaskInfo.getLong("calfrequency.coefficient"));
		calTaskMap.put("payrollscenevId", calTaskInfo.getLong("payrollscenev.id"));
		calTaskMap.put("calRuleHisId", calTaskInfo.getLong("calrulev.id"));
		Date attstartdate = calTaskInfo.getDate("attstartdate");
		Date attenddate = calTaskInfo.getDate("attenddate");
		// Attendance dates are written only when both are present, so consumers see either both
		// keys or neither.
		if (!ObjectUtils.isEmpty(attstartdate) && !ObjectUtils.isEmpty(attenddate)) {
			calTaskMap.put("attstartdate", SWCDateTimeUtils.format(attstartdate, "yyyy-MM-dd"));
			calTaskMap.put("attenddate", SWCDateTimeUtils.format(attenddate, "yyyy-MM-dd"));
		}
		calParamInfo.setCalTaskMap(calTaskMap);
		calParamInfo.setStartDate(calTaskInfo.getDate("startdate"));
		calParamInfo.setEndDate(calTaskInfo.getDate("enddate"));
		calParamInfo.setPayDate(calTaskInfo.getDate("paydate"));
		calParamInfo.setPayrolldate(calTaskInfo.getDate("payrolldate"));
		calParamInfo.setProrationCal(calTaskInfo.getString("ishandleproration"));
		Date taxStartDate = calTaskInfo.getDate("taxstartdate");
		calParamInfo.setTaxStartDate(taxStartDate);
		calParamInfo.setTaxEndDate(calTaskInfo.getDate("taxenddate"));
		// The tax period is the tax start date formatted as a six-digit year and month ("yyyyMM");
		// without a tax start date it is an empty string, not null.
		calParamInfo.setTaxBelongPeriod((taxStartDate == null) ? "" : SWCDateTimeUtils.format(taxStartDate, "yyyyMM"));
		calParamInfo.setTrdLogo(getTrdLogoId(calTaskInfo));
	}

	/**
	 * When the task uses direct tax connection, the third-party logo is the hsbs_trdlogo record
	 * numbered "taxcloud", or 0 if no such record exists. Otherwise it is the logo on the
	 * calculation rule version.
	 */
	private static Long getTrdLogoId(DynamicObject calTaskInfo) {
		// 税务直连时使用税云标识
		if(TaxDirectServiceHelper.isTaxDirectConnect(calTaskInfo)) {
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_trdlogo");
			QFilter filter = new QFilter("number", "=", "taxcloud");
			DynamicObject trdLogo = helper.queryOriginalOne("id", new QFilter[]{filter});
			return trdLogo != null?trdLogo.getLong("id"):0L;
		}
		return calTaskInfo.getLong("calrulev.trdlogo.id");

	}

	/**
	 * Wraps the id in a set and returns the first row of the task query. Callers read the fields
	 * listed in getCalPayrollTaskList from this object.
	 */
	public static DynamicObject getCalTaskInfo(Long calTaskId) {
		Set<Long> calTaskIdSet = new HashSet<>(1);
		calTaskIdSet.add(calTaskId);
		DynamicObjectCollection calTaskList = getCalPayrollTaskList(calTaskIdSet);
		return (DynamicObject) calTaskList.get(0);
	}

	public static DynamicObjectCollection getCalPayrollTaskList(Set<Long> calTaskIdSet) {
		SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// Every property path read from the task object in this class, such as
		// payrollgroupv.currency.amtprecision, calrulev.trdlogo.id or payrollscenev.id, is listed
		// here, so a new read from the task needs a matching entry.
		String fields = "id,number,name,tasktype,calrulev.id,startdate,enddate,country.id,ishandleproration,paydate,"
				+ "periodtype.id,period.id,payrollgroup.id,payrollgroupv.id,payrollgroupv.currency.id,payrollgroupv.currency.name,"
				+ "payrollgroupv.exratetable.id,exratedate,payrollgroupv.currency.amtprecision,calfrequency.id,calfrequency.coefficient,"
				+ "payrollscene.id,calversionno,org.id,calrulev.opentaxcal,payrolldate, attstartdate, attenddate,"
				+ "period.startdate,period.enddate,payrollscenev.id,isretrotask,taxstartdate,taxenddate,"
				+ "calrulev.trdlogo.id,calrulev.istrdtaxcal,calrulev.trdtaxcalmethod,payrollscenev.preperiodcompare";
		QFilter taskFilter = new QFilter("id", "in", calTaskIdSet);
		return calPayrollHelper.queryOriginalCollection(fields, new QFilter[] { taskFilter });
	}

	/**
	 * 缓存 支持项目编码：值
	 * 
	 * @param calParamCacheInfo
	 */
	public static void handleSpItem(CalParamCacheInfo calParamCacheInfo) {
		// Loads the support items referenced by formulas and builds three maps keyed by unique
		// code: default values, result templates and item metadata. With no codes it returns
		// without setting any map.
		List<String> spUniqueCodeList = calParamCacheInfo.getSpUniqueCodeList();
		if (SWCListUtils.isEmpty(spUniqueCodeList)) {
			log.info("no spItem data");
			return;
		}
		SWCDataServiceHelper spHelper = new SWCDataServiceHelper("hsbs_supportitem");
		QFilter filter = new QFilter("uniquecode", "in", spUniqueCodeList);
		String selectFields = "id,uniquecode,name,datatype.id,defaultvalue,datatype.storagetype,dataprecision.id,dataprecision.scale,dataround.id,datalength";
		DynamicObjectCollection spData = spHelper.queryOriginalCollection(selectFields, new QFilter[] { filter });
		Map<String, Object> spDataMap = new HashMap<>(16);
		// 支持项目的结果对象
		Map<String, CalResultItem> spDataResultMap = new HashMap<>(16);
		Map<String, ItemInfo> spItemInfoMap = new HashMap<>(16);
		for (DynamicObject spItem : spData) {
			String uniquecode = spItem.getString("uniquecode");
			Object value = spItem.get("defaultvalue");
			long dataTypeId = spItem.getLong("datatype.id");
			// For numeric, amount and date items an empty default becomes null, so formulas see no
			// value instead of an empty string that cannot be parsed; text defaults are kept as
			// they are.
			if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId() || dataTypeId == DataTypeEnum.AMOUNT.getDbId()
					|| dataTypeId == DataTypeEnum.DATE.getDbId()) {
				value = "".equals(value) ? null : value;
			}
			spItemInfoMap.put(uniquecode, createItemInfoObj(spItem));
			spDataMap.put(uniquecode, value);
			// Each support item gets a result template of type SUPPORTITEM with prorate type "0"
			// and the storage type of the item's data type as its show type.
			CalResultItem param = new CalResultItem(CalResultItemEnum.SUPPORTITEM);
			param.setItemId(spItem.getLong("id"));
			param.setProrateType("0");
			param.setDataShowType(spItem.getString("datatype.storagetype"));
			spDataResultMap.put(uniquecode, param);
		}
		calParamCacheInfo.setSpMap(spDataMap);
		calParamCacheInfo.setSpResultMap(spDataResultMap);
		calParamCacheInfo.setSpItemInfoMap(spItemInfoMap);
	}

	/**
	 * Copies the support item's display, type, length and precision settings into an ItemInfo. The
	 * scale comes from dataprecision.scale and the rounding from the dataround id.
	 */
	private static ItemInfo createItemInfoObj(DynamicObject spItem) {
		ItemInfo itemInfo = new ItemInfo();
		itemInfo.setId(spItem.getLong("id"));
		itemInfo.setName(spItem.getString("name"));
		itemInfo.setUniqueCode(spItem.getString("uniquecode"));
		itemInfo.setDataTypeId(spItem.getLong("datatype.id"));
		itemInfo.setShowType(spItem.getString("datatype.storagetype"));
		itemInfo.setDataPrecisionId(spItem.getLong("dataprecision.id"));
		itemInfo.setScale(spItem.getInt("dataprecision.scale"));
		itemInfo.setDataLength(spItem.getInt("datalength"));
		itemInfo.setDataroundId(spItem.getLong("dataround.id"));
		return itemInfo;
	}

	// 取数
	// 根据取数项目获取取数配置
	public void handleFTItemData(CalParamCacheInfo calParam) throws Exception {
		// Resolves every requested fetch item to the fetch configuration that produces it,
		// following filter and date items recursively. It stores the non-calculation and
		// calculation configurations, a '#'-joined configuration path, code-to-id and
		// code-to-configuration maps, and the data type of each fetch item.
		log.info("handleDataReader_begin");
		List<String> fetchItemCodeList = calParam.getFetchItemCodeList();
		log.info("fetchItemCodeList:{}", fetchItemCodeList.toString());
		if (SWCListUtils.isEmpty(fetchItemCodeList)) {
			return;
		}
		// Created once per instance, so combo metadata loaded while assembling one configuration
		// is reused by later configurations that read the same entity.
		if (entityComboPropMap == null) {
			entityComboPropMap = new HashMap<>(16);
		}

		// A copy is used because the assembly steps append filter and date item codes. The ids of
		// those extra codes are resolved below, while the list stored on calParam is not changed
		// here.
		List<String> calFetchItemCodeList = new ArrayList<>(10);
		calFetchItemCodeList.addAll(fetchItemCodeList);
		// 非计算取数
		List<CalFetchConfigInfo> fetchConfigInfoList = new ArrayList<>(10);
		// 计算取数
		List<CalFetchConfigInfo> calingFetchConfigInfoList = new ArrayList<>(10);

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
		// Only enabled links between fetch items and configurations are considered. A fetch item
		// without one is skipped silently, and when none is found nothing is stored on calParam.
		QFilter filter = new QFilter("fetchitem.uniquecode", "in", fetchItemCodeList);
		filter.and("enable", "=", "1");
		String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,configtype,fetchconfig.issyspreset";
		DynamicObject[] objs = helper.query(fields, new QFilter[] { filter });

		if (objs == null || objs.length == 0) {
			log.info("取数配置关联取数项目数据为空");
			return;
		}
		log.info("fetchConfigItem_objs_size:{}", objs.length);
		Map<Long, CalFetchConfigInfo> configInfoMap = new HashMap<>(16);
		// 取数配置路径
		List<String> configIdList = new ArrayList<>(10);
		// 查询条件取数配置路径
		List<String> filterConfigIdList = new ArrayList<>(10);

		// 取数字段来源的取数项目
		Set<String> fieldFetchItem = new HashSet<>(16);
		Map<String, String> fetchItemDataTypeMap = new HashMap<>(16);
		// Top-level configurations are assembled with filterConfig false, so they go on the
		// calculation path. Configurations reached through filter conditions are assembled again
		// with true and moved to the filter list.
		assembleFetchConfig(false, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList, configInfoMap,
				objs, calFetchItemCodeList);

		// Configurations flagged calculationfetch go to the calculating list, and all others,
		// including result and custom configurations that have no such flag, go to the normal
		// list.
		for (Map.Entry<Long, CalFetchConfigInfo> entry : configInfoMap.entrySet()) {
			if (entry.getValue().getCalculationfetch() != null && entry.getValue().getCalculationfetch()) {
				calingFetchConfigInfoList.add(entry.getValue());
			} else {
				fetchConfigInfoList.add(entry.getValue());
			}

		}
		List<String> filterConfigList = removeRepeat(filterConfigIdList);
		log.info("calConfigPath:{},filterConfigPath:{}", configIdList, filterConfigList);

		String pathSb = assembleConfigPath(configIdList, filterConfigList);

		Map<String, CalFetchConfigInfo> fetchItemConfigMap = new HashMap<>(16);
		// Ids are looked up for the extended code list, so filter and date items added during
		// assembly also get an id.
		Map<String, Long> fetchItemCodeIdMap = assembleFetchItemCodeIdMap(calFetchItemCodeList);
		// 获取取数项目对应的取数配置
		assembleFetchItemConfigMap(fetchItemConfigMap, fetchConfigInfoList, calingFetchConfigInfoList);

		log.debug("fetchItemConfigMap:{}", SWCJSONUtils.toString(fetchItemConfigMap));
		calParam.setCalFetchConfigList(fetchConfigInfoList);
		calParam.setCalingFetchConfigList(calingFetchConfigInfoList);
		calParam.setCalConfigPath(pathSb);
		calParam.setFetchItemCodeIdMap(fetchItemCodeIdMap);
		calParam.setFetchItemConfigMap(fetchItemConfigMap);
		calParam.setFetchItemDataTypeMap(fetchItemDataTypeMap);
	}

	/**
	 * Keeps the last occurrence of each id and preserves the order of those occurrences. [a, b, a,
	 * c] is scanned backwards to [c, a, b] and reversed to [b, a, c]. Repeats come from
	 * addConfigToPathList, which appends filter ids without checking.
	 */
	private List<String> removeRepeat(List<String> filterConfigIdList) {
		List<String> list = new ArrayList<>(10);
		for (int i = filterConfigIdList.size() - 1; i >= 0; i--) {
			String id = filterConfigIdList.get(i);
			if (!list.contains(id)) {
				list.add(id);
			}
		}
		Collections.reverse(list);
		return list;
	}

	/**
	 * Joins calculation ids and then filter ids with '#'. Calculation [1, 2] with filter [3] gives
	 * "1#2#3". With no calculation ids and filter [3] the result is "#3", because every filter id
	 * gets a leading separator.
	 */
	private String assembleConfigPath(List<String> configIdList, List<String> filterConfigIdList) {
		StringBuilder pathSb = new StringBuilder();
		for (String configId : configIdList) {
			if (pathSb.length() > 0) {
				pathSb.append('#');
			}
			pathSb.append(configId);
		}

		if (filterConfigIdList.size() > 0) {
			for (String filterConfigId : filterConfigIdList) {
				pathSb.append('#').append(filterConfigId);
			}
		}

		return pathSb.toString();
	}

	/**
	 * 获取取数项目对应的取数配置
	 * 
	 * @param fetchItemConfigMap
	 * @param fetchConfigInfoList
	 * @param calingFetchConfigInfoList
	 */
	private void assembleFetchItemConfigMap(Map<String, CalFetchConfigInfo> fetchItemConfigMap,
			List<CalFetchConfigInfo> fetchConfigInfoList, List<CalFetchConfigInfo> calingFetchConfigInfoList) {
		// Result configurations (select type "1") are keyed by their match fetch item codes.
		// Normal ("0") and custom ("2") configurations are keyed by the fetch item code of each
		// output field.
		List<CalFetchConfigInfo> tempConfigList = new ArrayList<>(10);
		tempConfigList.addAll(fetchConfigInfoList);
		tempConfigList.addAll(calingFetchConfigInfoList);
		for (CalFetchConfigInfo config : tempConfigList) {
			String selectType = config.getSelectType();
			if (SWCStringUtils.equals("0", selectType) || SWCStringUtils.equals("2", selectType)) {
				if (!SWCListUtils.isEmpty(config.getFieldInfoList())) {
					List<FetchFieldInfo> fieldInfoList = config.getFieldInfoList();
					for (FetchFieldInfo field : fieldInfoList) {
						fetchItemConfigMap.put(field.getFetchItemCode(), config);
					}
				}
			}
			if (SWCStringUtils.equals("1", selectType)) {
				if (!SWCListUtils.isEmpty(config.getResultMatchItemInfo())) {
					List<CalResultMatchItemInfo> resultMatchItemInfo = config.getResultMatchItemInfo();
					for (CalResultMatchItemInfo matchItemInfo : resultMatchItemInfo) {
						fetchItemConfigMap.put(matchItemInfo.getMatchFetchItemCode(), config);
					}
				}
			}

		}
	}

	/**
	 * 获取取数项目ID
	 * 
	 * @param fetchItemCodeList
	 * @return
	 */
	private Map<String, Long> assembleFetchItemCodeIdMap(List<String> fetchItemCodeList) {
		// Unique code to fetch item id. Collectors.toMap has no merge function here, so a unique
		// code that appears on two fetch items throws IllegalStateException.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
		QFilter filter = new QFilter("uniquecode", "in", fetchItemCodeList);
		DynamicObjectCollection objs = helper.queryOriginalCollection("id,uniquecode", new QFilter[] { filter });
		if (objs == null || objs.size() == 0) {
			return new HashMap<>(0);
		}
		Map<String, Long> collect = objs.stream().collect(Collectors.toMap(sKey -> sKey.getString("uniquecode"), sValue -> sValue.getLong("id")));
		return collect;
	}

	/**
	 * 组装取数配置主方法
	 * 
	 * @param filterConfig
	 * @param fetchItemDataTypeMap
	 * @param fieldFetchItem
	 * @param configIdList
	 * @param filterConfigIdList
	 * @param configInfoMap
	 * @param objs
	 * @param fetchItemCodeList
	 */
	private void assembleFetchConfig(boolean filterConfig, Map<String, String> fetchItemDataTypeMap,
			Set<String> fieldFetchItem, List<String> configIdList, List<String> filterConfigIdList,
			Map<Long, CalFetchConfigInfo> configInfoMap, DynamicObject[] objs, List<String> fetchItemCodeList) {
		// key:取数配置ID value:取数配置类型
		Map<Long, String> configMap = new HashMap<>(16);
		// The first pass reduces the link rows to distinct configuration ids, keeping the type of
		// the first row seen. Two fetch items on the same configuration produce one entry and one
		// assembly.
		for (DynamicObject singleObj : objs) {
			long configId = getConfigIdByType(singleObj);
			String configType = singleObj.getString("configtype");
			if (!configMap.containsKey(configId)) {
				configMap.put(configId, configType);
			}
		}

		// Each configuration is registered on a path list before assembly, so that a recursive
		// assembly of a filter item reached from inside it already sees this id. The configuration
		// is assembled even when it is already listed, and configInfoMap.put then replaces the
		// earlier entry.
		for (Map.Entry<Long, String> entry : configMap.entrySet()) {
			Long configId = entry.getKey();
			String configType = entry.getValue();
			
			addConfigToPathList(filterConfig, configIdList, filterConfigIdList, configId + "");
			log.info("configList:{},filterConfigList:{}", configIdList, filterConfigIdList);
			assembleSingleConfig(filterConfig, fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList,
					filterConfigIdList, configId, configType, fetchItemCodeList);
		}
	}

	/**
	 * 如果配置id在计算路径中，从计算路径移除，把配置id放入查询条件集合中
	 * 
	 * @param filterConfig
	 * @param configIdList
	 * @param filterConfigIdList
	 */
	private boolean addConfigToPathList(boolean filterConfig, List<String> configIdList,
			List<String> filterConfigIdList, String configId) {
		// With filterConfig true, the id moves from the calculation path to the filter list and is
		// appended there even if present already. With false, it is added to the calculation path
		// only when it is in neither list, so an id used as a filter is never put back on the
		// calculation path.
		if (filterConfig) {
			if (configIdList.contains(configId)) {
				configIdList.remove(configId);
			}
			filterConfigIdList.add(configId);
			return true;
		} else {
			if (!configIdList.contains(configId) && !filterConfigIdList.contains(configId)) {
				configIdList.add(configId);
				return false;
			} else {
				return true;
			}

		}
	}

	/**
	 * The link row has a separate reference field for each configuration type: "0" fetch, "1"
	 * result, "2" custom. Any other type yields id 0.
	 */
	private long getConfigIdByType(DynamicObject config) {
		String configType = config.getString("configtype");

		if (SWCStringUtils.equals("0", configType)) {
			return config.getLong("fetchconfig.id");
		}
		if (SWCStringUtils.equals("1", configType)) {
			return config.getLong("resultfetchconfig.id");
		}
		if (SWCStringUtils.equals("2", configType)) {
			return config.getLong("custfetchconfig.id");
		}

		return 0L;
	}

	/**
	 * 分类型组装取数配置
	 * 
	 * @param filterConfig
	 * @param fetchItemDataTypeMap
	 * @param fieldFetchItem
	 * @param configInfoMap
	 * @param configIdList
	 * @param filterConfigIdList
	 * @param configId
	 * @param configType
	 * @param fetchItemCodeList
	 */
	private void assembleSingleConfig(boolean filterConfig, Map<String, String> fetchItemDataTypeMap,
			Set<String> fieldFetchItem, Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList,
			List<String> filterConfigIdList, Long configId, String configType, List<String> fetchItemCodeList) {
		// Dispatches on configuration type. An unknown type assembles nothing, although the id was
		// already put on a path list.
		log.info("assembleSingleConfig_configType:{},configId:{}", configType, configId);
		if (SWCStringUtils.equals("0", configType)) {
			assembleSingleFetchConfig(filterConfig, fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList,
					filterConfigIdList, configId, fetchItemCodeList);
		}
		if (SWCStringUtils.equals("1", configType)) {
			assembleSingleResultFetchConfig(filterConfig, fetchItemDataTypeMap, fieldFetchItem, configInfoMap,
					configIdList, filterConfigIdList, configId, fetchItemCodeList);
		}
		if (SWCStringUtils.equals("2", configType)) {
			assembleSingleCustFetchConfig(filterConfig, fetchItemDataTypeMap, fieldFetchItem, configInfoMap,
					configIdList, filterConfigIdList, configId, fetchItemCodeList);
		}
	}

	/**
	 * 组装取数配置
	 * 
	 * @param filterConfig
	 * @param fetchItemDataTypeMap
	 * @param fieldFetchItem
	 * @param configInfoMap
	 * @param configIdList
	 * @param filterConfigIdList
	 * @param configId
	 * @param fetchItemCodeList
	 */
	private void assembleSingleFetchConfig(boolean filterConfig, Map<String, String> fetchItemDataTypeMap,
			Set<String> fieldFetchItem, Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList,
			List<String> filterConfigIdList, Long configId, List<String> fetchItemCodeList) {
		// Loads the configuration only if it is enabled. A missing or disabled one adds nothing to
		// configInfoMap, and its id stays on the path list it was added to.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfig");
		QFilter filter = new QFilter("id", "=", configId);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		String queryFields = "sumfetch,name,number,masterid,dimensionality,fetchmethod,fetchsource.name,fetchsource.number,calculationfetch,fetchfieldentry.id,fetchfieldentry.field,fetchfieldentry.fieldname,fetchfieldentry.datatype,"
				+ "fetchfieldentry.sumtype,"
				+ "fetchfieldentry.srctype,fetchfieldentry.srcentity,fetchfieldentry.srcenum,fetchfieldentry.srcfield,"
				+ "relationentity.filterfield,relationentity.filterfieldname,relationentity.filterdatatype,"
				+ "relationentity.condition,relationentity.comparevalue,relationentity.valuetype,"
				+ "relationentity.conditionnumber,fetchsortentry.sortfield,fetchsortentry.sortfieldname,fetchsortentry.sorttype,conditionlogictype,conditionlogiccode,"
				+ "proration,prorationstartfield,prorationendfield";
		DynamicObject fetchConfig = helper.queryOne(queryFields, new QFilter[] { filter, enableFilter });
		if (fetchConfig == null) {
			log.info("fetchConfig is null");
			return;
		}
		// 取数配置实体
		CalFetchConfigInfo info = new CalFetchConfigInfo(fetchConfig.getLong("id"), fetchConfig.getString("number"),
				"0", fetchConfig.getString("fetchsource.number"), fetchConfig.getBoolean("calculationfetch"), fetchConfig.getString("dimensionality"),
				fetchConfig.getString("fetchmethod"));
		List<FetchFieldInfo> fieldInfoList = new ArrayList<>(10);
		List<FetchSortedInfo> sortedInfoList = new ArrayList<>(10);
		FetchConfigFilterInfo filterInfo = new FetchConfigFilterInfo();

		// Fields come first so that their fetch item codes are known before the filter conditions
		// are built. assembleFetchFilterEntryList stops when a condition compares against one of
		// these codes.
		assembleFieldList(filterConfig, fetchItemDataTypeMap, fieldInfoList, fetchConfig, fetchItemCodeList);
		List<String> fieldItemCode = fieldInfoList.stream().map(FetchFieldInfo::getFetchItemCode)
				.collect(Collectors.toList());
		fieldFetchItem.addAll(fieldItemCode);

		assembleSortedList(sortedInfoList, fetchConfig);
		// Building the filter info can recurse into assembleFetchConfig for items used in
		// conditions, adding more configurations to configInfoMap and the path lists before this
		// one is stored.
		assembleConfigFilterInfo(fieldItemCode, fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList,
				filterConfigIdList, fetchItemCodeList, "0", filterInfo, fetchConfig);
		info.setFieldInfoList(fieldInfoList);
		info.setSortedInfoList(sortedInfoList);
		info.setFilterInfo(filterInfo);
		info.setProration(fetchConfig.getBoolean("proration"));  
		info.setProrationStartField(fetchConfig.getString("prorationstartfield"));
		info.setProrationEndField(fetchConfig.getString("prorationendfield"));
		info.setSumFetch(fetchConfig.getBoolean("sumfetch"));
		configInfoMap.put(configId, info);
	}

	/**
	 * 组装结果取数配置
	 * 
	 * @param filterConfig
	 * @param fetchItemDataTypeMap
	 * @param fieldFetchItem
	 * @param configInfoMap
	 * @param configIdList
	 * @param filterConfigIdList
	 * @param configId
	 * @param fetchItemCodeList
	 */
	private void assembleSingleResultFetchConfig(boolean filterConfig, Map<String, String> fetchItemDataTypeMap,
			Set<String> fieldFetchItem, Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList,
			List<String> filterConfigIdList, Long configId, List<String> fetchItemCodeList) {
		// Matches either the configuration itself or a record whose masterid points to it, and
		// uses only the first enabled row returned. The result is stored under the requested id,
		// not the id of that row.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_resultfetchconfig");
		QFilter filter = new QFilter("id", "=", configId);
		filter.or("masterid", "=", configId);
		QFilter enableFilter = new QFilter("enable", "=", "1");
		String queryFields = "name,number,masterid,selectlevel,datematch,startitem,enditem,iscontainretroresult,iscontainretrovalue,"
				+ "calitemmatchentry.itemtype,scenelimit,calscene,calscene.basedata,datematchmethod,preperiodcount,calitemmatchentry.matchfetchitem.dataprecision,calitemmatchentry.matchfetchitem.dataround, calitemmatchentry.itemdatatype,calitemmatchentry.matchfetchitem,calitemmatchentry.handlestrategy,"
				+ "calitemmatchentry.currencytype,calitemmatchentry.fetchitementry,calitemmatchentry.salaryitementry,"
				+ "calitemmatchentry.supportitementry,calitemmatchentry.bizitementry";
		DynamicObject[] fetchConfigs = helper.query(queryFields, new QFilter[] { filter, enableFilter });

		if (fetchConfigs == null || fetchConfigs.length == 0) {
			return;
		}
		DynamicObject fetchConfig = fetchConfigs[0];
		// 取数配置实体
		CalFetchConfigInfo info = new CalFetchConfigInfo(fetchConfig.getLong("id"), fetchConfig.getString("number"),
				"1", false, "0");
		FetchConfigFilterInfo filterInfo = new FetchConfigFilterInfo();
		List<CalResultMatchItemInfo> resultMatchItemList = new ArrayList<>(10);
		assembleMatchItemList(fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList, filterConfigIdList,
				fetchItemCodeList, resultMatchItemList, fetchConfig);
		List<String> fieldItemCode = resultMatchItemList.stream().map(CalResultMatchItemInfo::getMatchFetchItemCode)
				.collect(Collectors.toList());
		fieldFetchItem.addAll(fieldItemCode);
		assembleConfigFilterInfo(fieldItemCode, fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList,
				filterConfigIdList, fetchItemCodeList, "1", filterInfo, fetchConfig);
		info.setProration(false);
		info.setFilterInfo(filterInfo);
		info.setResultMatchItemInfo(resultMatchItemList);
		configInfoMap.put(configId, info);
	}

	/**
	 * 组装结果取数中的匹配项目
	 * 
	 * @param fetchItemDataTypeMap
	 * @param fieldFetchItem
	 * @param configInfoMap
	 * @param configIdList
	 * @param filterConfigIdList
	 * @param fetchItemCodeList
	 * @param resultMatchItemList
	 * @param fetchSingle
	 */
	private void assembleMatchItemList(Map<String, String> fetchItemDataTypeMap, Set<String> fieldFetchItem,
			Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList, List<String> filterConfigIdList,
			List<String> fetchItemCodeList, List<CalResultMatchItemInfo> resultMatchItemList,
			DynamicObject fetchSingle) {

		// Keeps only match entries whose fetch item is in the requested list. Each kept entry
		// records the referenced item's id, code and data type together with the precision and
		// rounding of the match fetch item.
		DynamicObjectCollection objs = fetchSingle.getDynamicObjectCollection("calitemmatchentry");
		if (objs == null || objs.size() == 0) {
			return;
		}
		for (DynamicObject obj : objs) {
			if (!fetchItemCodeList.contains(obj.getString("matchfetchitem.uniquecode"))) {
				continue;
			}
			CalResultMatchItemInfo matchItemInfo = new CalResultMatchItemInfo();
			matchItemInfo.setItemType(obj.getString("itemtype"));
			matchItemInfo.setCurrencyType(obj.getString("currencytype"));
			matchItemInfo.setItemId(getResultEntryItemIdCodeType(obj, "1"));
			matchItemInfo.setItemCode(getResultEntryItemIdCodeType(obj, "2"));
			matchItemInfo.setDataType(getResultEntryItemIdCodeType(obj, "3"));
			matchItemInfo.setMatchFetchItemId(obj.getString("matchfetchitem.id"));
			matchItemInfo.setMatchFetchItemCode(obj.getString("matchfetchitem.uniquecode"));
			matchItemInfo.setHandleStrategy(obj.getString("handlestrategy"));
			matchItemInfo.setPrecision(ItemDataUtils.getScal(obj.getLong("matchfetchitem.dataprecision.id")));
			matchItemInfo.setDataRound(ItemDataUtils.getRoundingMode(obj.getLong("matchfetchitem.dataround.id")));
			resultMatchItemList.add(matchItemInfo);
			fetchItemDataTypeMap.put(obj.getString("matchfetchitem.uniquecode"),getItemDataTypeById(obj.getLong("matchfetchitem.datatype.id")));
			// Item type "4" means the matched item is itself a fetch item. Its own configuration
			// is assembled with filterConfig false, so it is fetched on the calculation path
			// before this result configuration uses it.
			if (SWCStringUtils.equals("4", obj.getString("itemtype"))) {
				DynamicObject itemObj = getFetchConfigItemByItemId(obj.getLong("fetchitementry.id"));
				if (itemObj != null) {
					assembleFetchConfig(false, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList,
							configInfoMap, new DynamicObject[] { itemObj }, fetchItemCodeList);
				}
			}

		}
	}

	/**
	 * 1050 maps to the DATE code of CalDataTypeEnum, 1010 to BIGDECIMAL, and any other id to
	 * STRING. A null id would fail on longValue().
	 */
	private String getItemDataTypeById(Long dataTypeId) {
		if (1050L == dataTypeId.longValue()) {
			return CalDataTypeEnum.DATE.getCode();
		}else if(1010L == dataTypeId.longValue()){ 
		        return CalDataTypeEnum.BIGDECIMAL.getCode();
		}
		return CalDataTypeEnum.STRING.getCode();
	}
	/**
	 * 根据结果取数类型组装对应的ID
	 * 
	 * @param fetchSingle
	 * @param type 1 项目ID；2 项目编码；3 项目类型；
	 * @return
	 */
	private String getResultEntryItemIdCodeType(DynamicObject fetchSingle, String type) {
		// The entry's itemtype chooses which reference to read ("1" salary, "2" support, "3"
		// business, "4" fetch item), and type chooses the value ("1" id, "2" code, "3" data type
		// id). For example, itemtype "2" with type "2" returns supportitementry.uniquecode. An
		// unknown itemtype or type gives "".
		String itemId;
		String itemCode;
		String itemType = fetchSingle.getString("itemtype");
		String dataType;
		
		switch (itemType) {
		case "1":
			itemId = fetchSingle.getString("salaryitementry.id");
			itemCode = fetchSingle.getString("salaryitementry.uniquecode");
			dataType = fetchSingle.getString("salaryitementry.datatype.id");
			break;
		case "2":
			itemId = fetchSingle.getString("supportitementry.id");
			itemCode = fetchSingle.getString("supportitementry.uniquecode");
			dataType = fetchSingle.getString("supportitementry.datatype.id");
			break;
		case "3":
			itemId = fetchSingle.getString("bizitementry.id");
			itemCode = fetchSingle.getString("bizitementry.uniquecode");
			dataType = fetchSingle.getString("bizitementry.datatype.id");
			break;
		case "4":
			itemId = fetchSingle.getString("fetchitementry.id");
			itemCode = fetchSingle.getString("fetchitementry.uniquecode");
			dataType = fetchSingle.getString("fetchitementry.datatype.id");
			break;
		default:
			itemId = "";
			itemCode = "";
			dataType = "";
			break;
		}
		
		if (SWCStringUtils.equals("1", type)) {
			return itemId;
		}
		if (SWCStringUtils.equals("2", type)) {
			return itemCode;
		}
		if (SWCStringUtils.equals("3", type)) {
			return dataType;
		}
		return "";
	}

	/**
	 * 组装条件取数信息
	 * 
	 * @param fieldItemCode
	 * @param fetchItemDataTypeMap
	 * @param fieldFetchItem
	 * @param configInfoMap
	 * @param configIdList
	 * @param filterConfigIdList
	 * @param fetchItemCodeList
	 * @param type
	 * @param filterInfo
	 * @param fetchSingle
	 */
	private void assembleConfigFilterInfo(List<String> fieldItemCode, Map<String, String> fetchItemDataTypeMap,
			Set<String> fieldFetchItem, Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList,
			List<String> filterConfigIdList, List<String> fetchItemCodeList, String type,
			FetchConfigFilterInfo filterInfo, DynamicObject fetchSingle) {
		// Type "0" uses the configuration's condition logic and relation entries. Type "1" uses
		// scene limits and period or date matching. Type "2" uses the custom fetch path and input
		// parameters. Only one branch runs per call.
		if (SWCStringUtils.equals("0", type)) {
			filterInfo.setConditionLogicType(fetchSingle.getString("conditionlogictype"));
			filterInfo.setConditionLogic(fetchSingle.getString("conditionlogiccode"));
			assembleFetchFilterEntryList(fieldItemCode, fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList,
					filterConfigIdList, fetchItemCodeList, filterInfo, fetchSingle);
		}
		if (SWCStringUtils.equals("1", type)) {
			List<Long> calSceneList = assembleCalSceneList(fetchSingle);
			assembleResultFetchConfigFilterCommonInfo(filterInfo, fetchSingle, calSceneList);
			// Date match method "1" only needs the count of previous periods. Any other method
			// matches on the start and end fetch items, whose configurations must then be
			// assembled as filter configurations.
			if (SWCStringUtils.equals("1", fetchSingle.getString("datematchmethod"))) {
				filterInfo.setPrePeriodCount(fetchSingle.getInt("preperiodcount"));
			} else {
				List<String> dateItemCodeList = Arrays.asList(fetchSingle.getString("startitem.uniquecode"),
						fetchSingle.getString("enditem.uniquecode"));
				log.info("薪酬结果取数配置关联条件取数项目:{}", dateItemCodeList);
				DynamicObject[] objs = getFetchConfigItemByCodeList(dateItemCodeList);
				// The start and end codes are added to the requested list only if at least one
				// enabled link row exists for them, and each is added once. This keeps the later
				// field filters from dropping them.
				if (objs != null && objs.length > 0) {
					for (String itemCode : dateItemCodeList) {
						if (!fetchItemCodeList.contains(itemCode)) {
							fetchItemCodeList.add(itemCode);
						}
					}
					log.info("fetchItemCodeList_addFilterItemCode:{}", fetchItemCodeList);
					assembleFetchConfig(true, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList,
							configInfoMap, objs, fetchItemCodeList);
				}
			}

		}
		if (SWCStringUtils.equals("2", type)) {
			filterInfo.setCustPath(fetchSingle.getString("fetchpath"));
			assembleCustFetchFilterEntryList(fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList,
					filterConfigIdList, fetchItemCodeList, filterInfo, fetchSingle);
		}
	}

	/**
	 * 结果取配置中条件取数的其他参数设置
	 * 
	 * @param filterInfo
	 * @param fetchSingle
	 * @param calSceneList
	 */
	private void assembleResultFetchConfigFilterCommonInfo(FetchConfigFilterInfo filterInfo, DynamicObject fetchSingle,
			List<Long> calSceneList) {
		// Copies the result configuration's level, date matching, scene limit and retro options
		// onto the filter info. The start and end item codes are stored even when matching by
		// previous period count.
		filterInfo.setSelectLevel(fetchSingle.getString("selectlevel"));
		filterInfo.setDateMatch(fetchSingle.getString("datematch"));
		filterInfo.setStartFetchItemCode(fetchSingle.getString("startitem.uniquecode"));
		filterInfo.setEndFetchItemCode(fetchSingle.getString("enditem.uniquecode"));
		filterInfo.setSceneLimit(fetchSingle.getString("scenelimit"));
		filterInfo.setCalScene(calSceneList);
		filterInfo.setDateMatchMethod(fetchSingle.getString("datematchmethod"));
		filterInfo.setContainRetroResult(fetchSingle.getBoolean("iscontainretroresult"));
		filterInfo.setContainRetroValue(fetchSingle.getBoolean("iscontainretrovalue"));

	}

	/**
	 * 根据uniqueCode获取取数项目
	 * 
	 * @param itemCode
	 * @return
	 */
	private DynamicObject getFetchItemByCode(String itemCode) {
		// Loads only the unique code of the fetch item, which is used to check whether a condition
		// refers to a field of the same configuration.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
		QFilter filter = new QFilter("uniquecode", "=", itemCode);
		return helper.queryOne("uniquecode", new QFilter[] { filter });
	}

	/**
	 * 根据项目编码获取支持项目定义
	 * @param itemCode
	 * @return
	 */
	private DynamicObject getSpItemByCode(String itemCode) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_supportitem");
		QFilter filter = new QFilter("uniquecode", "=", itemCode);
		return helper.queryOne("uniquecode,defaultvalue", new QFilter[] { filter });
	}

	/**
	 * 组装计算场景ID
	 * 
	 * @param fetchSingle
	 * @return
	 */
	private List<Long> assembleCalSceneList(DynamicObject fetchSingle) {
		// Each calscene row is a multi-basedata link; its fbasedataid primary key is cast to Long.
		// No rows give an empty list.
		List<Long> list = new ArrayList<>(10);
		DynamicObjectCollection calscene = fetchSingle.getDynamicObjectCollection("calscene");
		if (calscene == null || calscene.size() == 0) {
			return list;
		}
		for (DynamicObject obj : calscene) {
			list.add((Long) obj.getDynamicObject("fbasedataid").getPkValue());
		}
		return list;
	}

	/**
	 * 根据项目编码集合获取取数配置关联取数项目
	 * 
	 * @param dateItemCodeList
	 * @return
	 */
	private DynamicObject[] getFetchConfigItemByCodeList(List<String> dateItemCodeList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
		QFilter filter = new QFilter("fetchitem.uniquecode", "in", dateItemCodeList);
		filter.and("enable", "=", "1");
		String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,configtype";
		DynamicObject[] objs = helper.query(fields, new QFilter[] { filter });
		return objs;
	}

	private void assembleFetchFilterEntryList(List<String> fieldItemCode, Map<String, String> fetchItemDataTypeMap,
			Set<String> fieldFetchItem, Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList,
			List<String> filterConfigIdList, List<String> fetchItemCodeList, FetchConfigFilterInfo filterInfo,
			DynamicObject fetchSingle) {
		// Builds one FilterEntryInfo per relation entry that the condition logic uses. An entry is
		// kept when its conditionnumber occurs as a substring of conditionlogiccode.
		DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("relationentity");
		if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
			return;
		}
		String conditionLogic = filterInfo.getConditionLogic();
		// Entries are appended to an existing list on the filter info if it has any, otherwise to
		// a new list that is set at the end.
		List<FilterEntryInfo> filterEntryInfoList = filterInfo.getFilterEntryInfoList();
		if (SWCListUtils.isEmpty(filterEntryInfoList)) {
			filterEntryInfoList = new ArrayList<>(10);
		}
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			String conditionNumber = dynamicObject.getString("conditionnumber");
			if (!conditionLogic.contains(conditionNumber)) {
				continue;
			}
			String valueType = dynamicObject.getString("valuetype");
			String compareValue = dynamicObject.getString("comparevalue");
			// When a condition compares against a fetch item, that item's configuration must be
			// fetched first, so it is assembled as a filter configuration and its code is added to
			// the requested list without a duplicate check.
			if (SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_FTITEM.getCode(), valueType)) {
				DynamicObject fetchItemObj = getFetchItemByCode(compareValue);
				// If the compared item is one of this configuration's own output fields, the
				// method returns at once. The remaining conditions are skipped and
				// filterEntryInfoList is not set.
				if (!SWCListUtils.isEmpty(fieldItemCode)
						&& fieldItemCode.contains(fetchItemObj.getString("uniquecode"))) {
					log.info("取数项目引用有误，查询条件关联的取数项目必须关联取数配置");
					return;
				}
				DynamicObject itemObj = getFetchConfigItemByItemCode(compareValue);
				if (itemObj != null) {
					fetchItemCodeList.add(itemObj.getString("fetchitem.uniquecode"));
					assembleFetchConfig(true, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList,
							configInfoMap, new DynamicObject[] { itemObj }, fetchItemCodeList);
				}
			}
			// Support item comparisons carry the item's default value so the condition can be
			// evaluated without a support item result; other value types keep "".
			String spItemDefaultValue = "";
			if ( SWCStringUtils.equals(ConditionValueTypeEnum.TYPE_SPITEM.getCode(), valueType)){
			    DynamicObject spItemObj = getSpItemByCode(compareValue);
				if (spItemObj != null) {
					spItemDefaultValue = spItemObj.getString("defaultvalue");
				}
			}

			FilterEntryInfo filterEntryInfo = new FilterEntryInfo();
			assembleFetchConfigConditionEntryInfo(spItemDefaultValue,dynamicObject, valueType, compareValue, filterEntryInfo);
			

			filterEntryInfoList.add(filterEntryInfo);
		}
		filterInfo.setFilterEntryInfoList(filterEntryInfoList);
	}

	private void assembleFetchConfigConditionEntryInfo(String spItemDefaultValue,DynamicObject dynamicObject, String valueType, String compareValue,
			FilterEntryInfo filterEntryInfo) {
		// Copies the field, condition and value of the relation entry. The compare value is stored
		// as configured, i.e. a code for fetch and support item comparisons.
		filterEntryInfo.setFieldId(dynamicObject.getString("filterfield"));
		filterEntryInfo.setFieldName(dynamicObject.getString("filterfieldname"));
		filterEntryInfo.setFieldType(dynamicObject.getString("filterdatatype"));
		filterEntryInfo.setCondition(dynamicObject.getString("condition"));
		filterEntryInfo.setValueType(valueType);
		filterEntryInfo.setConditionNumber(dynamicObject.getString("conditionnumber"));
		filterEntryInfo.setValue(compareValue);
		filterEntryInfo.setSpItemDefaultValue(spItemDefaultValue);
	}

	/**
	 * 根据取数项目ID获取取数配置关联的取数项目
	 * 
	 * @param itemId
	 * @return
	 */
	private DynamicObject getFetchConfigItemByItemId(long itemId) {
		// Looks up the enabled link of a fetch item by id, as used for result match entries and
		// custom input parameters. A missing link yields null and no assembly.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
		QFilter filter = new QFilter("fetchitem.id", "=", itemId);
		filter.and("enable", "=", "1");
		String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,configtype";
		DynamicObject obj = helper.queryOne(fields, new QFilter[] { filter });
		return obj;
	}

	/**
	 * 根据取数项目编码获取取数配置关联取数项目
	 * 
	 * @param itemCode
	 * @return
	 */
	private DynamicObject getFetchConfigItemByItemCode(String itemCode) {
		// Same lookup by unique code for filter conditions; it also selects
		// fetchconfig.issyspreset.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
		QFilter filter = new QFilter("fetchitem.uniquecode", "=", itemCode);
		filter.and("enable", "=", "1");
		String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,configtype,fetchconfig.issyspreset";
		DynamicObject obj = helper.queryOne(fields, new QFilter[] { filter });
		return obj;
	}

	/**
	 * 获取取数配置对应的取数项目配置信息
	 * 
	 * @param entryIdList
	 * @return
	 */
	private DynamicObjectCollection getFetchConfigItemByEntryIds(List<Long> entryIdList) {
		// Link rows for a set of field entry ids. Besides the fetch item code it returns the data
		// type show type and the precision and rounding ids that assembleFieldList applies to each
		// field.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
		QFilter filter = new QFilter("fetchfieldentry", "in", entryIdList);
		filter.and("enable", "=", "1");
		String fields = "fetchfieldentry,fetchconfig,resultfetchconfig,custfetchconfig,fetchitem.uniquecode,fetchitem.datatype.showtype,configtype,fetchitem.dataprecision,fetchitem.dataround";
		DynamicObjectCollection obj = helper.queryOriginalCollection(fields, new QFilter[] { filter });
		return obj;
	}

	/**
	 * 组装取数配置的排序信息
	 * 
	 * @param sortedInfoList
	 * @param fetchSingle
	 */
	private void assembleSortedList(List<FetchSortedInfo> sortedInfoList, DynamicObject fetchSingle) {
		// Sort entries are added in the order they come back, so their position in the list sets
		// the sort priority.
		DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("fetchsortentry");
		if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
			return;
		}
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			FetchSortedInfo sortedInfo = new FetchSortedInfo();
			sortedInfo.setFieldId(dynamicObject.getString("sortfield"));
			sortedInfo.setFieldName(dynamicObject.getString("sortfieldname"));
			sortedInfo.setSortType(dynamicObject.getString("sorttype"));
			sortedInfoList.add(sortedInfo);
		}
	}

	/**
	 * 组装取数与匹配字段
	 * 
	 * @param filterConfig
	 * @param fieldInfoList
	 * @param fetchSingle
	 */
	private void assembleFieldList(boolean filterConfig, Map<String, String> fetchItemDataTypeMap,
			List<FetchFieldInfo> fieldInfoList, DynamicObject fetchSingle, List<String> fetchItemCodeList) {
		// Output fields are joined to fetch items through the link rows keyed by field entry id.
		// Only fields whose linked fetch item was requested are kept, so one configuration shared
		// by several fetch items yields only the fields actually needed.
		DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("fetchfieldentry");
		if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
			return;
		}
		List<Long> fieldEntryIdList = (List<Long>) dynamicObjectCollection.stream().map(value -> value.getLong("id"))
				.collect(Collectors.toList());
		DynamicObjectCollection fetchConfigItemByEntryIds = getFetchConfigItemByEntryIds(fieldEntryIdList);
		// itemObjMap has no merge function, so two link rows for one field entry throw
		// IllegalStateException. The code and data type maps below keep the last row instead.
		Map<Long, DynamicObject> itemObjMap = fetchConfigItemByEntryIds.stream()
				.collect(Collectors.toMap(itemObj1 -> itemObj1.getLong("fetchfieldentry"), Function.identity()));
		Map<Long, String> fetchfieldentryMap = ((Map<Long, String>) fetchConfigItemByEntryIds
				.stream()
				.collect(Collectors.toMap(kObj -> kObj.getLong("fetchfieldentry"),
						vObj -> vObj.getString("fetchitem.uniquecode"), (v1, v2) -> v2)));
		Map<Long, String> fetchItemDataType = ((Map<Long, String>) fetchConfigItemByEntryIds.stream()
				.collect(Collectors.toMap(kObj -> kObj.getLong("fetchfieldentry"),
						vObj -> vObj.getString("fetchitem.datatype.showtype"), (v1, v2) -> v2)));
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			long id = dynamicObject.getLong("id");
			if (fetchItemCodeList.contains(fetchfieldentryMap.get(id))) {
				FetchFieldInfo fieldInfo = new FetchFieldInfo();
				fieldInfo.setField(dynamicObject.getString("field"));
				fieldInfo.setFieldName(dynamicObject.getString("fieldname"));
				fieldInfo.setDataType(dynamicObject.getString("datatype"));
				fieldInfo.setFetchItemCode(fetchfieldentryMap.get(id));
				// filterField marks fields that belong to a configuration reached through a
				// filter, date or input item rather than a requested result.
				fieldInfo.setFilterField(filterConfig);
				fieldInfo.setSrcType(dynamicObject.getString("srctype"));
				fieldInfo.setComboItemValueMap(getComboItemValueMap(dynamicObject));
				fieldInfo.setSumType(dynamicObject.getString("sumtype"));
				DynamicObject itemObj = itemObjMap.get(id);
				// Precision and rounding are set only when the fetch item's precision id maps to a
				// scale; otherwise both stay unset on the field.
				Integer precision = ItemDataUtils.getScal(itemObj.getLong("fetchitem.dataprecision"));
				if (precision != null) {
					RoundingMode roundingMode = ItemDataUtils.getRoundingMode(itemObj.getLong("fetchitem.dataround"));
					fieldInfo.setPrecision(precision);
					fieldInfo.setDataRound(roundingMode);
				}

				fieldInfoList.add(fieldInfo);
				fetchItemDataTypeMap.put(fetchfieldentryMap.get(id), fetchItemDataType.get(id));
			}

		}
	}

	/**
	 * 获取字段值的枚举值集合，获取二开下拉数据集合
	 * 
	 * @param fieldEntry
	 * @return
	 */
	private Map<String, String> getComboItemValueMap(DynamicObject fieldEntry) {
		// Source type "3" reads the combo items of an entity field and "2" reads an enum
		// configuration; any other source gives an empty map, so the value is used as it is.
		String srcType = fieldEntry.getString("srctype");
		if ("3".equals(srcType)) {
			return getEntityComboItemValueMap(fieldEntry);
		} else if ("2".equals(srcType)) {
			return getEnumValueMap(fieldEntry.getLong("srcenum.id"));
		}
		return new HashMap<>(0);
	}

	/**
	 * 获取二开字段下拉
	 * 
	 * @param fieldEntry
	 * @return
	 */
	private Map<String, String> getEntityComboItemValueMap(DynamicObject fieldEntry) {
		// Combo metadata of all fields of the source entity is loaded once per instance and cached
		// in entityComboPropMap. A field that is not a combo gives an empty map. Duplicate values
		// keep the first name, and names are taken in the current locale.
		String srcEntityNumber = fieldEntry.getString("srcentity.number");
		String srcField = fieldEntry.getString("srcfield");
		Map<String, ComboProp> comboFieldMap = entityComboPropMap.get(srcEntityNumber);
		if (comboFieldMap == null) {
			// 获取所有下拉字段的属性对象
			comboFieldMap = CalItemHelper.getComboItemDataByEntityNumber(srcEntityNumber);
			entityComboPropMap.put(srcEntityNumber, comboFieldMap);
		}
		ComboProp comboProp = comboFieldMap.get(srcField);
		if (comboProp == null) {
			return new HashMap<>(0);
		}
		List<ValueMapItem> itemList = comboProp.getComboItems();
		return itemList.stream()
				.collect(Collectors.toMap(obj -> obj.getValue(), obj -> obj.getName().getLocaleValue(), (v1, v2) -> v1));
	}

	/**
	 * 获取枚举值 从枚举配置读取
	 *
	 * @param srceNumId
	 * @return
	 */
	private Map<String, String> getEnumValueMap(Long srceNumId) {
	    // All enum configurations, enabled or not, are loaded once per request trace and cached as
	    // enum config id (string) to value→name maps. An id missing from a filled cache returns
	    // null. When no configuration has entries, the empty map is cached and the next call loads
	    // them again.
	    String appKey = "SWC_HSCS_CAL_ENUMVALUE_" + RequestContext.get().getTraceId();
		ISWCAppCache appCache = SWCAppCache.get(appKey);
		Map<String, Map<String, String>> enumConfigValueMap = appCache.get("enumConfigData",Map.class);
		if(enumConfigValueMap != null && !enumConfigValueMap.isEmpty()) {
			return enumConfigValueMap.get(String.valueOf(srceNumId));
		}
		
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_enumconfig");
		String fields = "id,entryentity,entryentity.enumvalue,entryentity.enumname";
		QFilter filter = new QFilter("enable", "in", new String[] { "1", "0" });
		DynamicObject[] enumConfigArr = helper.load(fields, new QFilter[] { filter });
		if(enumConfigArr == null) {
			return new HashMap<>(0);
		}
		enumConfigValueMap = new HashMap<>(16);
		DynamicObjectCollection entryList = null;
		Map<String,String> valueMap = null;
		for(DynamicObject enumConfig : enumConfigArr) {
			entryList = enumConfig.getDynamicObjectCollection("entryentity");
			if(entryList != null) {
				valueMap = new HashMap<>(16);
				for(DynamicObject entry : entryList) {
					valueMap.put(entry.getString("enumvalue"), entry.getString("enumname"));
				}
				enumConfigValueMap.put(String.valueOf(enumConfig.getLong("id")), valueMap);
			}
		}
		
		appCache.put("enumConfigData", enumConfigValueMap);
		return enumConfigValueMap.get(String.valueOf(srceNumId));
	}

	/**
	 * Resolves the standard items and properties used by formulas into the three sdItem/sdProperty
	 * maps on calParamInfo. It runs only when standard items are referenced, and then requires the
	 * licence check below to pass.
	 */
	private void handleSdItemAdnAdjProperty(CalParamCacheInfo calParamInfo) {
		List<String> sdUniqueCodeList = calParamInfo.getSdUniqueCodeList();
		List<String> sdpUniqueCodeList = calParamInfo.getSdpUniqueCodeList();
		if(SWCListUtils.isEmpty(sdUniqueCodeList)) {
			log.info("no sdItem data");
			return;
		}
		boolean hasCert = SWCCertCommonHelper.checkHasCert("0VO5EV13=I9W", "hcdm_adjfileinfo");
		if(!hasCert) {
			// Without the licence the whole preparation fails with a message asking for renewal,
			// before any standard item is read.
			throw new KDBizException(ResManager.loadKDString("本次计算涉及的计算公式包含对定调薪项目、属性的使用，请先续费薪酬管理应用。", "HandleParamsBeforeCalService_2","swc-hscs-business", new Object[0]));
		}
		List<String> propertyUniqueCodeList = new ArrayList<>(sdpUniqueCodeList.size());
		Map<String, Set<String>> sdItemToPropertyMap = new HashMap<>(sdUniqueCodeList.size());
		// 拆分为定调薪项目编码和属性编码
		for(String sdpUniqueCode : sdpUniqueCodeList) {
			// Property codes combine item and property with "_@_": "S1_@_P2" registers property P2
			// under item S1. A code without the separator throws ArrayIndexOutOfBoundsException at
			// strs[1].
			String[] strs = sdpUniqueCode.split("_@_");
			propertyUniqueCodeList.add(strs[1]);
			sdItemToPropertyMap.computeIfAbsent(strs[0], key -> new HashSet<>(16)).add(strs[1]);
		}
		
		SWCDataServiceHelper sdItemHelper = new SWCDataServiceHelper("hsbs_standarditem");
		DynamicObjectCollection sdItems = sdItemHelper.queryOriginalCollection("id,datatype.id,datatype.showtype,uniquecode",
				new QFilter[]{new QFilter("uniquecode", "in", sdUniqueCodeList)});
		Map<Long, Map<String, Object>> sdItemMap = new HashMap<>(16);
		Map<String, Map<String, Object>> sdItemMapByUniqueCode = new HashMap<>(16);
		Map<String, Map<String, Object>> sdPropertyMap = new HashMap<>(16);
		// The empty maps are set on calParamInfo before they are filled. An exception further down
		// leaves them on the object partly filled, but it is not cached because the caller never
		// reaches the put.
		calParamInfo.setSdItemMap(sdItemMap);
		calParamInfo.setSdItemMapByUniqueCode(sdItemMapByUniqueCode);
		calParamInfo.setSdPropertyMap(sdPropertyMap);
		for(DynamicObject sdItem : sdItems) {
			Map<String, Object> sdItemInfo = new HashMap<>(5);
			Long id = sdItem.getLong("id");
			String uniqueCode = sdItem.getString("uniquecode");
			sdItemInfo.put("id", id);
			sdItemInfo.put("dataType", sdItem.getString("datatype.showtype"));
			sdItemInfo.put("uniqueCode", uniqueCode);
			// 取值时，如果未找到则使用空的
			sdItemInfo.put("propertyUniqueCodeSet", sdItemToPropertyMap.getOrDefault(uniqueCode, new HashSet<>(0)));
			sdItemMap.put(id, sdItemInfo);
			sdItemMapByUniqueCode.put(uniqueCode, sdItemInfo);
		}
		
		SWCDataServiceHelper adjPropertyHelper = new SWCDataServiceHelper("hsbs_adjproperty");
		DynamicObjectCollection adjPropreties = adjPropertyHelper.queryOriginalCollection("id,adjproperty,name,uniquecode",
				new QFilter[]{new QFilter("uniquecode", "in", propertyUniqueCodeList)});
		Map<String, IDataEntityProperty> fieldMap = new HashMap<>(16);
		// The helper returns the property key to data type map under "codeMap" and fills fieldMap
		// with the matching entity properties, which are used below for combo values.
		Map<String, String> datatTypeMap = (Map<String, String>) AdjFetchHelper.getPropertyClassMap(fieldMap).get("codeMap");
		for(DynamicObject adjProperty : adjPropreties) {
			Map<String, Object> adjPropertyInfo = new HashMap<>(5);
			String propertyKey = adjProperty.getString("adjproperty");
			String uniqueCode = adjProperty.getString("uniquecode");
			adjPropertyInfo.put("id", adjProperty.getLong("id"));
			adjPropertyInfo.put("uniqueCode", uniqueCode);
			adjPropertyInfo.put("adjProperty", propertyKey);
			
			String dataType = datatTypeMap.get(propertyKey);
			// A property whose key is not a known adjustment property fails the preparation and
			// names the property, instead of calculating with an unknown type.
			if(SWCStringUtils.isEmpty(dataType)) {
				throw new KDBizException(ResManager.loadKDString("定调薪属性“{0}({1})”不存在，请调整计算公式。", "HandleParamsBeforeCalService_0", "swc-hscs-business",
						                                         new Object[] {adjProperty.getString("name"), propertyKey}));
			}
			adjPropertyInfo.put("dataType", dataType);
			FieldProp fieldProp = (FieldProp) fieldMap.get(adjProperty.getString("adjproperty"));
			if(fieldProp instanceof ComboProp) {
				List<ValueMapItem> itemList = ((ComboProp)fieldProp).getComboItems();
				// 多语言
				Map<String, String> itemMap = itemList.stream().collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue()));
				adjPropertyInfo.put("comboItemMap", itemMap);
			}
			sdPropertyMap.put(uniqueCode, adjPropertyInfo);
		}
	}
	
	/**
	 * 处理业务项目
	 * 
	 * @param calParamInfo
	 */
	private void handleBsItem(CalParamCacheInfo calParamInfo) {
		// Loads the business items referenced by formulas into one bsMap. Item info appears twice,
		// keyed by id string and by unique code, and both keys point to the same inner map.
		List<String> bsUniqueCodeList = calParamInfo.getBsUniqueCodeList();
		List<Long> bsIdForFileList = new ArrayList<>(10);
		if (SWCListUtils.isEmpty(bsUniqueCodeList)) {
			log.info("no bsItem data");
			return;
		}
		// 计算中使用业务数据项目的属性项目
		List<String> bsPropUniqueCodeList = calParamInfo.getBsPropUniqueCodeList();

		QFilter filter = new QFilter("uniquecode", "in", bsUniqueCodeList);
		SWCDataServiceHelper bsHelper = new SWCDataServiceHelper("hsbs_bizitem");
		DynamicObject[] bsData = bsHelper.query(
				"id,name,datatype.showtype,uniquecode,cycle,multipleinput,consumemethod,oneoffconsume,bizitemprop,"
						+ "classification,attitemtype",
				new QFilter[] { filter });

		Map<String, List<String>> bsItemPropRelMap = new HashMap<>(16);
		Map<String, String> bsDataTypeMap = new HashMap<>(16);
		Map<String, Map<String, Object>> bizItemMap = new HashMap<>(16);
		// key为业务数据项目编码
		Map<String, Map<String, Object>> bizItemInfoMap = new HashMap<>(16);

		for (DynamicObject bs : bsData) {
			Map<String, Object> itemMap = new HashMap<>(16);
			bsIdForFileList.add(bs.getLong("id"));
			bsDataTypeMap.put(bs.getString("uniquecode"), bs.getString("datatype.showtype"));
			itemMap.put("multipleinput", bs.getBoolean("multipleinput"));
			itemMap.put("consumemethod", bs.get("consumemethod"));
			itemMap.put("oneoffconsume", bs.getBoolean("oneoffconsume"));
			itemMap.put("uniquecode", bs.getString("uniquecode"));
			itemMap.put("id", String.valueOf(bs.getLong("id")));
			itemMap.put("classification", bs.getString("classification"));
			itemMap.put("attitemtype", bs.getString("attitemtype"));
			itemMap.put("datatype", bs.getString("datatype.showtype"));
			itemMap.put("name", bs.getString("name"));
			bizItemMap.put(bs.getString("id"), itemMap);
			bizItemInfoMap.put(bs.getString("uniquecode"), itemMap);
			// Records which of the formula-referenced properties each business item has; it adds
			// nothing when formulas use no properties.
			addBsItemPropRelMapData(bsItemPropRelMap, bsPropUniqueCodeList, bs);
		}
		Map<String, String> bsItemPropDataTypeMap = getBsItemPropData(bsPropUniqueCodeList);
		Map<String, Object> bsDataMap = new HashMap<>(6);
		// Key "2" holds the business item ids; the other keys name their contents.
		bsDataMap.put("2", bsIdForFileList);
		bsDataMap.put("bsDataTypeKey", bsDataTypeMap);
		bsDataMap.put("bsItemMapKey", bizItemMap);
		bsDataMap.put("bsItemPropRelMap", bsItemPropRelMap);
		bsDataMap.put("bizItemInfoMap", bizItemInfoMap);
		bsDataMap.put("bsItemPropDataTypeMap", bsItemPropDataTypeMap);
		calParamInfo.setBsMap(bsDataMap);
	}

	/**
	 * 获取业务数据属性项目数据类型
	 * 
	 * @param bsPropUniqueCodeList
	 * @return
	 */
	private Map<String, String> getBsItemPropData(List<String> bsPropUniqueCodeList) {
		// Property code to data type id as a string. A property code that appears twice keeps the
		// first row.
		if (SWCListUtils.isEmpty(bsPropUniqueCodeList)) {
			return new HashMap<>(0);
		}
		QFilter filter = new QFilter("propuniquecode", "in", bsPropUniqueCodeList);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemprop");
		String fields = "id,propuniquecode,datatype.id";
		DynamicObjectCollection result = helper.queryOriginalCollection(fields,
				new QFilter[] { filter });

		return result.stream().collect(Collectors.toMap(obj -> obj.getString("propuniquecode"),
				obj -> String.valueOf(obj.getLong("datatype.id")), (key1, key2) -> key1));
	}

	/**
	 * Only properties that formulas reference are kept, each once. An item that ends up with none
	 * gets no map entry at all, rather than an empty list.
	 */
	private void addBsItemPropRelMapData(Map<String, List<String>> bsItemPropRelMap, List<String> bsPropUniqueCodeList,
			DynamicObject bs) {
		DynamicObjectCollection entryList = bs.getDynamicObjectCollection("bizitempropentry");
		if (entryList == null || entryList.size() == 0 || SWCListUtils.isEmpty(bsPropUniqueCodeList)) {
			return;
		}
		List<String> propList = bsItemPropRelMap.getOrDefault(bs.getString("uniquecode"), new ArrayList<>(10));
		for (DynamicObject obj : entryList) {
			String propuniquecode = obj.getString("bizitemprop.propuniquecode");
			if (bsPropUniqueCodeList.contains(propuniquecode) && !propList.contains(propuniquecode)) {
				propList.add(propuniquecode);
			}
		}
		if (propList.size() > 0) {
			bsItemPropRelMap.put(bs.getString("uniquecode"), propList);
		}
	}

	/**
	 * Loads the salary items from both the formula list and the need-save list in one query and
	 * keys them by unique code. Only the ids of need-save items are returned: formula list [A],
	 * save list [B] loads A and B but returns only B's id.
	 */
	private List<Long> cacheSalaryItemRelationMap(CalParamCacheInfo calParamCacheInfo, int amtPrecision) {
		List<Long> salaryItemIdList = new ArrayList<>(10);
		List<String> queryUniqueCodeList = new ArrayList<>(10);
		List<String> slUniqueCodeList = calParamCacheInfo.getSlUniqueCodeList();
		List<String> saveSlUniqueCodeList = calParamCacheInfo.getNeedSaveSalaryItemList();
		queryUniqueCodeList.addAll(slUniqueCodeList);
		queryUniqueCodeList.addAll(saveSlUniqueCodeList);
		DynamicObject[] collection = getSalaryItemCollection(queryUniqueCodeList);
		Map<String, SalaryItemVO> itemUniqueCodeMap = new HashMap<>(collection.length);
		for (DynamicObject item : collection) {
			String uniquecode = item.getString("uniquecode");
			itemUniqueCodeMap.put(uniquecode, getSalaryItemObj(item, amtPrecision));
			if (saveSlUniqueCodeList.contains(uniquecode)) {
				salaryItemIdList.add(item.getLong("id"));
			}
		}
		calParamCacheInfo.setItemUniqueCodeMap(itemUniqueCodeMap);
		return salaryItemIdList;
	}

	/**
	 * Amount items use the payroll currency precision as scale and carry their output currency's
	 * id, name and precision when set; all other items use the scale of their own data precision.
	 */
	public static SalaryItemVO getSalaryItemObj(DynamicObject item, int amtPrecision) {
		SalaryItemVO salaryItem = new SalaryItemVO();
		salaryItem.setUniqueCode(item.getString("uniquecode"));
		salaryItem.setName(item.getString("name"));
		salaryItem.setId(item.getLong("id"));
		salaryItem.setDataLength(item.getInt("datalength"));
		salaryItem.setDataroundId(item.getLong("dataround.id"));
		salaryItem.setShowType(item.getString("datatype.showtype"));
		salaryItem.setCalBlock(item.getString("calblock"));
		if (SWCStringUtils.equals("amount", salaryItem.getShowType())) {
			salaryItem.setScale(amtPrecision);
			DynamicObject outputCurrency = item.getDynamicObject("outputcurrency");
			if (outputCurrency != null) {
				salaryItem.setOutputCurrencyId(outputCurrency.getLong("id"));
				salaryItem.setOutputCurrencyName(outputCurrency.getString("name"));
				salaryItem.setOutputCurrencyScale(outputCurrency.getInt("amtprecision"));
			}
		} else {
			salaryItem.setScale(item.getInt("dataprecision.scale"));
		}
		return salaryItem;
	}

	private DynamicObject[] getSalaryItemCollection(List<String> uniqueCodeList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
		String selectProperties = "id,name,number,uniquecode,datatype.showtype,dataprecision.scale,dataround.id,datalength,outputcurrency,calblock";
		QFilter filter = new QFilter("uniquecode", "in", uniqueCodeList);
		DynamicObject[] collection = helper.query(selectProperties, new QFilter[] { filter });
		return collection;
	}

	/**
	 * 获取业务数据项目id
	 * 
	 * @param bizItemUniqueCodeList
	 * @return
	 */
	private List<Long> getBizItemIdList(List<String> bizItemUniqueCodeList) {
		// Ids of business items by unique code; codes with no item are simply absent.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
		DynamicObjectCollection dataList = helper.queryOriginalCollection("id",
				new QFilter[] { new QFilter("uniquecode", "in", bizItemUniqueCodeList) });
		return dataList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
	}

	/**
	 * 初始化累加器
	 * 
	 * @param calTaskInfo
	 * @param salaryItemIdList
	 * @param calParamCacheInfo
	 * @param calType
	 */
	private void matchAccumulator(DynamicObject calTaskInfo, List<Long> salaryItemIdList,
			CalParamCacheInfo calParamCacheInfo, String calType) {
		// Finds the accumulators whose members reference the need-save salary items or the formula
		// business items. It builds their AccInfo and member maps, and for after-tax runs pulls in
		// accumulators stored by the earlier run. It then replaces this task's relation rows.
		List<AccInfo> accList = new ArrayList<>(10);
		// With neither salary items nor business items there is nothing to match. Relation rows
		// are left unchanged and no accumulator list is set.
		if (SWCListUtils.isEmpty(salaryItemIdList) && SWCListUtils.isEmpty(calParamCacheInfo.getBsUniqueCodeList())) {
			return;
		}
		List<Long> bizItemIdList = null;
		if (!SWCListUtils.isEmpty(calParamCacheInfo.getBsUniqueCodeList())) {
			bizItemIdList = getBizItemIdList(calParamCacheInfo.getBsUniqueCodeList());
		} else {
			bizItemIdList = new ArrayList<>(0);
		}

		long calTaskId = calTaskInfo.getLong("id");
		Date startDate = calTaskInfo.getDate("startdate");
		Date endDate = calTaskInfo.getDate("enddate");
		long orgId = calTaskInfo.getLong("org.id");
		DynamicObjectCollection accData = getAccumulatorData(calTaskInfo.getLong("country.id"), salaryItemIdList,
				bizItemIdList, endDate, orgId);

		
		// No matching accumulators: an after-tax run still recovers formula accumulators saved for
		// the task, but relation rows are not rewritten in this case.
		if (accData.isEmpty()) {
			if (SWCStringUtils.equals("afterTaxCal", calType)) {
				getExistPreAccId(accList, calParamCacheInfo, calTaskId);
			}
			return;
		}

		// 累加器成员 key 薪酬项目uniquecode或者业务数据编码
		Map<String, List<AccMemberInfo>> accMemberMap = new HashMap<>(16);
		List<String> needSaveSalaryItemList = calParamCacheInfo.getNeedSaveSalaryItemList();
		List<String> ftItemCodeTemList = new ArrayList<>(10);
		// 税后计算时需补充的成员薪酬项目
		Set<String> slUniqueCodeSet = new HashSet<>(16);
        AccInfo accInfo = null;
        List<AccMemberInfo> accMemberList = null;

        SWCDataServiceHelper calTaskAccRelationHelper = new SWCDataServiceHelper("hsas_caltaskaccrel");
        List<Long> accIdList = new ArrayList<>(accData.size());
        Set<Long> formulaIdSet = new HashSet<>(16);
        Map<Long, List<AccMemberInfo>> accMemberRelMap = new HashMap<>(accData.size());
        Map<Long, String> accInfoMap = new HashMap<>(accData.size());
        List<AccMemberInfo> allAccMemberInfoList = new ArrayList<>(10);
        List<Long> hasParamAccIdList = new ArrayList<>(10);
		for (DynamicObject obj : accData) {
            accMemberList = new ArrayList<>(10);
			// checkAccMember fills the member list for the task's date range and returns false
			// when the accumulator does not apply; such accumulators are skipped completely.
			if (!AccService.checkAccMember(obj, salaryItemIdList, bizItemIdList, startDate, endDate, accMemberList)) {
				accMemberList.clear();
				continue;
			}
			allAccMemberInfoList.addAll(accMemberList);
			accInfoMap.put(obj.getLong("id"), obj.getString("name"));
			boolean hasParam = false;
            // Among used members, percent type "2" takes its percentage from a formula whose id is
            // collected, and type "3" marks the accumulator as using a parameter.
            for(AccMemberInfo temp : accMemberList){
                if(!temp.isUsed()){
                    continue;
                }
				if ("2".equals(temp.getAccPercentType())) {
					formulaIdSet.add(temp.getFormulaId());
					continue;
				}
				if("3".equals(temp.getAccPercentType())){
					hasParam = true;
				}
			}
			if (hasParam) {
				hasParamAccIdList.add(obj.getLong("id"));
			}
			// Any used member with a non-zero formula id also has its formula loaded, whatever its
			// percent type.
			formulaIdSet.addAll(accMemberList.stream()
										 .filter(memberInfo -> memberInfo.isUsed() && memberInfo.getFormulaId() != 0L)
										 .map(AccMemberInfo::getFormulaId).collect(Collectors.toSet()));
			accInfo = AccService.getAccInfoObj(obj);
			accInfo.setOnlyFormulaUse(false);
			if (SWCStringUtils.isNotEmpty(accInfo.getStartDateItemCode()) 
					&& (!ftItemCodeTemList.contains(accInfo.getStartDateItemCode()))) {
				ftItemCodeTemList.add(accInfo.getStartDateItemCode());
			}
			if (SWCStringUtils.isNotEmpty(accInfo.getReAccDimensionItemCode()) 
					&& (!ftItemCodeTemList.contains(accInfo.getReAccDimensionItemCode()))) {
				ftItemCodeTemList.add(accInfo.getReAccDimensionItemCode());
			}
            AccService.setAccDimensionInfoList(accInfo, obj, ftItemCodeTemList);
			accInfo.setMemberInfoList(accMemberList);
			accList.add(accInfo);
			accIdList.add(obj.getLong("id"));
			accMemberRelMap.put(obj.getLong("id"), accMemberList);
			// Update strategy "3" accumulators are not put in the member map. In after-tax runs
			// their member salary items that are not already saved are queued for the salary item
			// list instead.
			if (SWCStringUtils.equals("3", obj.getString("updatestrategy"))) {
				slUniqueCodeSet.addAll(getAccMemberForAfterTaxCal(calType, accMemberList, needSaveSalaryItemList));
			} else {
				putAccMemberToMap(accMemberMap, accMemberList);
			}

		}
		
		Map<Long, List<AccMemberInfo>> preCalAccRelMap = new HashMap<>(16);
		// Relation rows are deleted by this filter before saving. A normal run replaces all rows
		// of the task; an after-tax run narrows it to the matched accumulators, so rows of other
		// accumulators saved earlier remain.
		QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
		if (SWCStringUtils.equals("afterTaxCal", calType)) {
			qFilter.and("acc.id", "in", accIdList);
			// The members stored by the earlier run are read before the rows are deleted, so
			// setMemberProp can mark them used again in the rewritten rows.
			preCalAccRelMap = getPreCalAccMemberData(qFilter, calTaskAccRelationHelper);
			getExistPreAccId(accList, calParamCacheInfo, calTaskId);
		}
		// Fails the preparation if any collected formula id has no valid version, naming the
		// accumulator and member.
		handleAccFormulaData(formulaIdSet, calParamCacheInfo, accInfoMap, allAccMemberInfoList);
		
		DynamicObjectCollection calAccRelationList = getCalTaskAccRelationObj(calTaskId, calTaskAccRelationHelper, accMemberRelMap, preCalAccRelMap);
		// Rows are written in their own transaction and committed even if the calculation later
		// fails.
		saveCalAccRelationData(calAccRelationList, calTaskAccRelationHelper, qFilter);

		// 所有命中的累加器
		calParamCacheInfo.setAccInfoList(accList);
		calParamCacheInfo.setHasParamAccIdList(hasParamAccIdList);
		calParamCacheInfo.setAccMemberMap(accMemberMap);
		calParamCacheInfo.setFetchItemCodeList(
				HandleCalParamsHelper.filterRepeatDataAndAdd(calParamCacheInfo.getFetchItemCodeList(), ftItemCodeTemList));

		// Salary item codes needed by "3" accumulators in after-tax runs are appended to the
		// salary item list of calParamInfo.
		calParamCacheInfo.getSlUniqueCodeList().addAll(slUniqueCodeSet);
	}
	
	/**
	 * The helper loads the collected formulas into accCalPercent. Equal counts mean all were
	 * found, e.g. ids {10, 11} with two formulas returned. Otherwise the first id with no formula
	 * throws.
	 */
	private void handleAccFormulaData(Set<Long> formulaIdSet, CalParamCacheInfo calParamCacheInfo, Map<Long, String> accInfoMap, List<AccMemberInfo> allAccMemberInfoList) {
		if(formulaIdSet.isEmpty()) {
			return;
		}
		HandleCalParamsHelper.handleAccFormulaData(formulaIdSet, calParamCacheInfo);
		List<FormulaVO> formulaList = calParamCacheInfo.getAccCalPercent().getFormulaList();
		// 如果找到的公式数等于所要找的公式ID数，则认为全部匹配
		if(formulaIdSet.size() == formulaList.size()) {
			return;
		}
		
		// 此处仅用于查询可能存在异常的成员信息, 此处的key为公式ID
		Map<Long, AccMemberInfo> accMemberInfoMap = allAccMemberInfoList.stream().filter(AccMemberInfo::isUsed).collect(Collectors.toMap(AccMemberInfo::getFormulaId, obj -> obj, ( k1, k2 ) -> k1));
		String errorMsg = ResManager.loadKDString("累加器“{0}”运行时，累加成员“{1}”的累加百分比（计算公式）未匹配到有效版本，请联系管理员。","HandleParamsBeforeCalService_1", "swc-hscs-business", new Object[0]);
		Set<Long> existIdSet = formulaList.stream().map(FormulaVO::getBoId).collect(Collectors.toSet());
		AccMemberInfo tempAccMemberInfo = null;
		for(Long id : formulaIdSet) {
			if(!existIdSet.contains(id)) {
				tempAccMemberInfo = accMemberInfoMap.get(id);
				throw new KDBizException(MessageFormat.format(errorMsg, accInfoMap.get(tempAccMemberInfo.getId()), tempAccMemberInfo.getName()));
			}
		}
	}

	/**
	 * 未匹配到的累加器，按累加器编码查找计算任务中已保存的累加器关系
	 * @param accList
	 * @param calParamCacheInfo
	 * @param calTaskId
	 */
	private void getExistPreAccId(List<AccInfo> accList, CalParamCacheInfo calParamCacheInfo, Long calTaskId) {
		// Formula accumulators not matched in accList are looked up among this task's relation
		// rows with update strategy "3". They are rebuilt from their stored members into
		// preTaxAccMap, which filterAccData later excludes.
		List<String> accUniqueCodeList = calParamCacheInfo.getAccUniqueCodeList();
		if (SWCListUtils.isEmpty(accUniqueCodeList)) {
			return;
		}
		List<String> matchList = accList.stream().map(AccInfo::getUniqueCode).collect(Collectors.toList());
		List<String> preTaxAccList = new ArrayList<>(accUniqueCodeList.size());
		// Codes already matched are removed: formula codes [A, B] with A matched leave [B] to
		// search for.
		accUniqueCodeList.forEach(obj -> {
			if (!matchList.contains(obj)) {
				preTaxAccList.add(obj);
			}
		});
		if (preTaxAccList.size() == 0) {
			return;
		}
		QFilter relFilter = new QFilter("caltask.id", "=", calTaskId);
		relFilter.and(new QFilter("acc.uniquecode", "in", preTaxAccList));
		relFilter.and(new QFilter("acc.updatestrategy", "=", "3"));
		SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_caltaskaccrel");
		Map<Long, List<AccMemberInfo>> preCalAccRelMap = getPreCalAccMemberData(relFilter, relHelper);
		if (preCalAccRelMap == null || preCalAccRelMap.size() == 0) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
		QFilter filter2 = new QFilter("id", "in", preCalAccRelMap.keySet());
		String fields = "id,updatestrategy,periodtype,startdatetype,startdate,uniquecode,datatype.id,dataprecision.id,dataround.id,startdateitem.uniquecode,startmonth,startday,bsedstrategy,accdimension,reaccdimension.uniquecode";
		DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] { filter2 });
		Map<Long, AccInfo> preTaxAccMap = new HashMap<>(result.size());
		AccInfo accInfo = null;
		List<AccMemberInfo> memberInfoList = null;
		Set<String> slUniqueCodeSet = new HashSet<>(16);
		for (DynamicObject accObj : result) {
			accInfo = AccService.getAccInfoObj(accObj);
			memberInfoList = preCalAccRelMap.get(accObj.getLong("id"));
			accInfo.setMemberInfoList(memberInfoList);
			preTaxAccMap.put(accObj.getLong("id"), accInfo);
			// The stored members' salary items that are not in the need-save list are added to the
			// salary item list, so an after-tax run has the values these accumulators need.
			slUniqueCodeSet.addAll(getAccMemberForAfterTaxCal("afterTaxCal", memberInfoList, calParamCacheInfo.getNeedSaveSalaryItemList()));
		}
		if (slUniqueCodeSet.size() > 0) {
			calParamCacheInfo.getSlUniqueCodeList().addAll(slUniqueCodeSet);
		}
		calParamCacheInfo.setPreTaxAccMap(preTaxAccMap);
	}

	private Set<String> getAccMemberForAfterTaxCal(String calType, List<AccMemberInfo> accMemberList,
			List<String> needSaveSalaryItemList) {
		if (!"afterTaxCal".equals(calType)) {
			return new HashSet<>(0);
		}
		Set<String> slUniqueCodeSet = new HashSet<>(accMemberList.size());
		for (AccMemberInfo temp : accMemberList) {
			if (SWCStringUtils.isNotEmpty(temp.getSlUniqueCode())
					&& !needSaveSalaryItemList.contains(temp.getSlUniqueCode())) {
				slUniqueCodeSet.add(temp.getSlUniqueCode());
			}
		}
		return slUniqueCodeSet;
	}

	/**
	 * Parses the accmember JSON of each relation row and keeps only used members. Accumulators
	 * with no used member are left out of the map. A JSON parse failure fails the whole
	 * preparation.
	 */
	private Map<Long, List<AccMemberInfo>> getPreCalAccMemberData(QFilter qFilter,
			SWCDataServiceHelper calTaskAccRelationHelper) {
		String fields = "acc.id,accmember";
		DynamicObjectCollection data = calTaskAccRelationHelper.queryOriginalCollection(fields, new QFilter[] { qFilter });
		if (data.size() == 0) {
			return new HashMap<>(0);
		}
		Map<Long, List<AccMemberInfo>> accRelMap = new HashMap<>(data.size());
		List<AccMemberInfo> memberList = null;
		for (DynamicObject rel : data) {
			try {
				memberList = SWCJSONUtils.cast(rel.getString("accmember"), List.class, AccMemberInfo.class);
				memberList = memberList.stream().filter(obj -> obj.isUsed()).collect(Collectors.toList());
				if (!SWCListUtils.isEmpty(memberList)) {
					accRelMap.put(rel.getLong("acc.id"), memberList);
				}
			} catch (IOException e) {
				log.error("acc member json cast error,accid={}", rel.getLong("acc.id"));
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
		}
		return accRelMap;
	}

	/**
	 * Groups used members by salary item code, or by business item code when there is no salary
	 * code. Two accumulators both containing salary item A give a list of two members under A.
	 */
	public static void putAccMemberToMap(Map<String, List<AccMemberInfo>> accMemberMap,
			List<AccMemberInfo> accMemberList) {
		List<AccMemberInfo> tempList = null;
		String key = null;
		for(AccMemberInfo info : accMemberList) {
            if(!info.isUsed()){
                continue;
            }
			key = info.getSlUniqueCode() == null ? info.getBsUniqueCode() : info.getSlUniqueCode();
			tempList = accMemberMap.get(key);
			if(tempList == null) {
				tempList = new ArrayList<>(10);
				accMemberMap.put(key, tempList);
			}
			tempList.add(info);
		}
	}

	/**
	 * Delete and save run in a new transaction. On any failure it is rolled back, so the old rows
	 * remain, and the error is rethrown as KDBizException.
	 */
	private void saveCalAccRelationData(DynamicObjectCollection calAccRelationList,
			SWCDataServiceHelper calTaskAccRelationHelper, QFilter qFilter) {
		TXHandle txHandle = TX.requiresNew();
		try {
			calTaskAccRelationHelper.deleteByFilter(new QFilter[]{qFilter});
			calTaskAccRelationHelper.save(calAccRelationList);
		} catch (Exception e) {
			txHandle.markRollback();
			log.error("saveCalAccRelationData error",e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		} finally {
			txHandle.close();
		}
		
	}

	/**
	 * One relation row per matched accumulator, with the current user as creator and modifier and
	 * the member list stored as JSON.
	 */
	private DynamicObjectCollection getCalTaskAccRelationObj(long calTaskId,
			SWCDataServiceHelper calTaskAccRelationHelper, Map<Long, List<AccMemberInfo>> accMemberRelMap, Map<Long, List<AccMemberInfo>> preCalAccRelMap) {
		DynamicObjectCollection result = new DynamicObjectCollection();
		DynamicObject calTaskAccRelation = null;
		for (Map.Entry<Long, List<AccMemberInfo>> entry : accMemberRelMap.entrySet()) {
			calTaskAccRelation = calTaskAccRelationHelper.generateEmptyDynamicObject();
			calTaskAccRelation.set("acc", entry.getKey());
			calTaskAccRelation.set("caltask", calTaskId);
			calTaskAccRelation.set("creator", RequestContext.get().getCurrUserId());
			calTaskAccRelation.set("modifier", RequestContext.get().getCurrUserId());
			calTaskAccRelation.set("createtime", new Date());
			calTaskAccRelation.set("modifytime", new Date());
			try {
				calTaskAccRelation.set("accmember", SWCJSONUtils.toString(setMemberProp(entry.getValue(), preCalAccRelMap.get(entry.getKey()))));
			} catch (IOException e) {
				log.error("accMemberList json to string error",e);
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
			result.add(calTaskAccRelation);
		}
		return result;

	}
	
	/**
	 * Members that were recorded for the same accumulator in the earlier run are marked used
	 * again, matched by member key. Without an earlier list the members are kept as they are.
	 * toMap has no merge function, so two members with the same key throw IllegalStateException.
	 */
	private List<AccMemberInfo> setMemberProp(List<AccMemberInfo> memberList, List<AccMemberInfo> existList){
		if(SWCListUtils.isEmpty(existList)) {
			return memberList;
		}
		Map<String, AccMemberInfo> memberMap = memberList.stream().collect(Collectors.toMap(AccMemberInfo::getMemberKey, obj -> obj));
		AccMemberInfo accMember = null;
		for(AccMemberInfo temp : existList) {
			accMember = memberMap.get(temp.getMemberKey());
			if(accMember != null) {
				accMember.setUsed(true);
			}
		}
		return memberList;
	}
	

	/**
	 * 获取累加器数据
	 * 
	 * @param countryId
	 * @param salaryItemId
	 * @param bizItemIdList
	 * @param endDate
	 * @param orgId
	 * @return
	 */
	private DynamicObjectCollection getAccumulatorData(long countryId, List<Long> salaryItemId, List<Long> bizItemIdList,
			Date endDate, Long orgId) {
		// Accumulators for the task's country or country id 0, in status "C", enabled, with a
		// member starting no later than the task end date and a member salary or business item
		// from the given lists.
		DynamicObjectCollection accDataList = new DynamicObjectCollection();
		SWCDataServiceHelper accHelper = new SWCDataServiceHelper("hsas_accumulator");
		String fields = "id,name,updatestrategy,periodtype,startdatetype,startdate,uniquecode,datatype,dataprecision,dataround,reaccdimension,startdateitem,"
				+ "startmonth,startday,bsedstrategy,accdimension,accdimitementry.dimitemtype,"
				+ "accdimitementry.fetchitem,accmemberentry.membertype,"
				+ "accmemberentry.salaryitem,accmemberentry.bizitem,accmemberentry.accmemstartdate,accmemberentry.accmemenddate,"
				+ "accmemberentry.operator,accmemberentry.accpercenttype,accmemberentry.percentfixval,accmemberentry.formula,accmemberentry.fixparam";
		QFilter qFilter = new QFilter("country", "in", new Long[] { countryId, 0L });
		qFilter.and("status", "=", "C");
		qFilter.and("enable", "=", "1");
		qFilter.and("accmemberentry.accmemstartdate", "<=", endDate);
		QFilter salaryQFilter = new QFilter("accmemberentry.salaryitem", "in", salaryItemId);
		QFilter bizItemQFilter = new QFilter("accmemberentry.bizitem", "in", bizItemIdList);
		qFilter.and(salaryQFilter.or(bizItemQFilter));
		
		// Accumulators that are not org-controlled are read without a permission filter, and
		// org-controlled ones only through the base data permission filter for the task's org;
		// both results are combined.
		QFilter orgControlFilter = new QFilter("isorgcontrol", "=", Boolean.FALSE);
		DynamicObject[] noPermsDataArr = accHelper.query(fields, new QFilter[] { qFilter, orgControlFilter});
		if(noPermsDataArr != null && noPermsDataArr.length > 0) {
			accDataList.addAll(Arrays.asList(noPermsDataArr));
		}
		
		QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", orgId);
		if(null != useOrgQFilter){
			useOrgQFilter.and(new QFilter("isorgcontrol", "=", Boolean.TRUE));
		} else {
			useOrgQFilter = new QFilter("isorgcontrol", "=", Boolean.TRUE);
		}
		DynamicObject[] hasPermsDataArr = accHelper.query(fields, new QFilter[] { qFilter, useOrgQFilter});
		
		if(hasPermsDataArr != null && hasPermsDataArr.length > 0) {
			accDataList.addAll(Arrays.asList(hasPermsDataArr));
		}
		
		return accDataList;
	}

	/**
	 * 组装第三方取数配置
	 * 
	 * @param filterConfig
	 * @param fetchItemDataTypeMap
	 * @param fieldFetchItem
	 * @param configInfoMap
	 * @param configIdList
	 * @param filterConfigIdList
	 * @param configId
	 * @param fetchItemCodeList
	 */
	private void assembleSingleCustFetchConfig(boolean filterConfig, Map<String, String> fetchItemDataTypeMap,
			Set<String> fieldFetchItem, Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList,
			List<String> filterConfigIdList, Long configId, List<String> fetchItemCodeList) {
		// Custom fetch configuration (type "2"). It carries the fetch path in place of a source
		// and is never prorated.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_custfetchconfig");
		QFilter filter = new QFilter("id", "=", configId);
		filter.and(new QFilter("enable", "=", "1"));
		String queryFields = "id,number,name,enable,areatype,country,dimensionality,fetchtype,calculationfetch,description,fetchpath,fetchfieldentry.outputparam,fetchfieldentry.outputparamname,"
				+ "fetchfieldentry.srctype,fetchfieldentry.srcentity,fetchfieldentry.srcenum,fetchfieldentry.srcfield,"
				+ "inputfieldentry.inputparam,inputfieldentry.inputparamname,inputfieldentry.inputparamdatatype,"
				+ "inputfieldentry.inputparamitemtype,inputfieldentry.inputparamfixedvalue,inputfieldentry.inputparamfetchitem,"
				+ "inputfieldentry.inputdescription";
		DynamicObject fetchConfig = helper.queryOne(queryFields, new QFilter[] { filter, filter });
		if (fetchConfig == null) {
			log.info("fetchConfig is null");
			return;
		}
		// 取数配置实体
		CalFetchConfigInfo info = new CalFetchConfigInfo(fetchConfig.getLong("id"), fetchConfig.getString("number"),
				"2", false, fetchConfig.getString("dimensionality"), fetchConfig.getString("fetchpath"));
		List<FetchFieldInfo> fieldInfoList = new ArrayList<>(10);
		FetchConfigFilterInfo filterInfo = new FetchConfigFilterInfo();

		// Fields come first so their fetch item codes are known before input parameters are
		// processed.
		assembleCustFieldList(filterConfig, fetchItemDataTypeMap, fieldInfoList, fetchConfig, fetchItemCodeList);
		List<String> fieldItemCode = fieldInfoList.stream().map(FetchFieldInfo::getFetchItemCode)
				.collect(Collectors.toList());
		fieldFetchItem.addAll(fieldItemCode);
		log.info("fieldFetchItem:{}", fieldFetchItem.toString());
		assembleConfigFilterInfo(fieldItemCode, fetchItemDataTypeMap, fieldFetchItem, configInfoMap, configIdList,
				filterConfigIdList, fetchItemCodeList, "2", filterInfo, fetchConfig);
		info.setFieldInfoList(fieldInfoList);
		info.setProration(false);
		info.setFilterInfo(filterInfo);
		configInfoMap.put(configId, info);
	}

	/**
	 * 组装与第三方关联的取数字段
	 * 
	 * @param filterConfig
	 * @param fetchItemDataTypeMap
	 * @param fieldInfoList
	 * @param fetchSingle
	 * @param fetchItemCodeList
	 */
	private void assembleCustFieldList(boolean filterConfig, Map<String, String> fetchItemDataTypeMap,
			List<FetchFieldInfo> fieldInfoList, DynamicObject fetchSingle, List<String> fetchItemCodeList) {
		// Same field-to-item join as assembleFieldList, but the output parameter is the field.
		// Field entries without a link row are skipped, and for duplicate links the last row wins.
		DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("fetchfieldentry");
		if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
			return;
		}
		List<Long> fieldEntryIdList = (List<Long>) dynamicObjectCollection.stream()
				.map(param -> param.getLong("id"))
				.collect(Collectors.toList());
		DynamicObjectCollection fetchConfigItemByEntryIds = getFetchConfigItemByEntryIds(fieldEntryIdList);
		Map<Long, DynamicObject> fetchfieldentryMap = ((Map<Long, DynamicObject>) fetchConfigItemByEntryIds
				.stream()
				.collect(Collectors.toMap(key -> key.getLong("fetchfieldentry"), value -> value, (v1, v2) -> v2)));
		DynamicObject custEntryInfo = null;
		String uniqueCode = null;
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			custEntryInfo = fetchfieldentryMap.get(dynamicObject.getLong("id"));
			if (custEntryInfo == null) {
				continue;
			}
			uniqueCode = custEntryInfo.getString("fetchitem.uniquecode");
			if (fetchItemCodeList.contains(uniqueCode)) {
				FetchFieldInfo fieldInfo = new FetchFieldInfo();
				fieldInfo.setField(dynamicObject.getString("outputparam"));
				fieldInfo.setFieldName(dynamicObject.getString("outputparamname"));
				fieldInfo.setFetchItemCode(uniqueCode);
				fieldInfo.setFilterField(filterConfig);
				fieldInfo.setSrcType(dynamicObject.getString("srctype"));
				fieldInfo.setComboItemValueMap(getComboItemValueMap(dynamicObject));
				fieldInfoList.add(fieldInfo);
				fetchItemDataTypeMap.put(uniqueCode, custEntryInfo.getString("fetchitem.datatype.showtype"));
			}
		}
	}

	/**
	 * 组装第三方取数配置的入参条件
	 * 
	 * @param fetchItemDataTypeMap
	 * @param fieldFetchItem
	 * @param configInfoMap
	 * @param configIdList
	 * @param filterConfigIdList
	 * @param fetchItemCodeList
	 * @param filterInfo
	 * @param fetchSingle
	 */
	private void assembleCustFetchFilterEntryList(Map<String, String> fetchItemDataTypeMap, Set<String> fieldFetchItem,
			Map<Long, CalFetchConfigInfo> configInfoMap, List<String> configIdList, List<String> filterConfigIdList,
			List<String> fetchItemCodeList, FetchConfigFilterInfo filterInfo, DynamicObject fetchSingle) {
		// Input parameters become filter entries. Type "1" passes a fixed value, and type "2"
		// passes a fetch item code whose configuration is then assembled as a filter
		// configuration.
		DynamicObjectCollection dynamicObjectCollection = fetchSingle.getDynamicObjectCollection("inputfieldentry");
		if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
			return;
		}
		List<FilterEntryInfo> filterEntryInfoList = filterInfo.getFilterEntryInfoList();
		if (SWCListUtils.isEmpty(filterEntryInfoList)) {
			filterEntryInfoList = new ArrayList<>(10);
		}
		for (DynamicObject dynamicObject : dynamicObjectCollection) {
			FilterEntryInfo filterEntryInfo = new FilterEntryInfo();
			filterEntryInfo.setFieldId(dynamicObject.getString("inputparam"));
			filterEntryInfo.setFieldName(dynamicObject.getString("inputparamname"));
			filterEntryInfo.setFieldType(dynamicObject.getString("inputparamdatatype"));
			filterEntryInfo.setValueType(dynamicObject.getString("inputparamitemtype"));
			filterEntryInfo.setDescription(dynamicObject.getString("inputdescription"));
			if (SWCStringUtils.equals("1", dynamicObject.getString("inputparamitemtype"))) {
				filterEntryInfo.setValue(dynamicObject.getString("inputparamfixedvalue"));
			}
			if (SWCStringUtils.equals("2", dynamicObject.getString("inputparamitemtype"))) {
				filterEntryInfo.setValue(dynamicObject.getString("inputparamfetchitem.uniquecode"));
				DynamicObject itemObj = getFetchConfigItemByItemId(dynamicObject.getLong("inputparamfetchitem.id"));
				if (itemObj != null) {
					// The input item's code is added to the requested list without a duplicate
					// check, so assembleFetchConfig's field filters include it.
					fetchItemCodeList.add(dynamicObject.getString("inputparamfetchitem.uniquecode"));
					assembleFetchConfig(true, fetchItemDataTypeMap, fieldFetchItem, configIdList, filterConfigIdList,
							configInfoMap, new DynamicObject[] { itemObj }, fetchItemCodeList);
				}

			}
			filterEntryInfoList.add(filterEntryInfo);
		}
		filterInfo.setFilterEntryInfoList(filterEntryInfoList);
	}

}
