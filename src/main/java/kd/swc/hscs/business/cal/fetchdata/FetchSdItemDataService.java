/*
 * Loads adjustment records from hcdm_decadjrecord that overlap the calculation period and turns
 * them into standard-item and adjustment-property results for each calculation person.
 * handleSdItemData is the entry point. It queries the records once, grouped by selected-level id
 * and standard-item unique code. It then fills each person's results for the whole period (prorate
 * type "0") and afterwards for any per-item sub-ranges (prorate type "1"). Amount values are
 * converted into the task currency through a shared rate cache and then rescaled by frequency
 * coefficients. Results land in maps owned by the caller, which are filled in place, and the
 * record relations are saved in one batch at the end.
 */
package kd.swc.hscs.business.cal.fetchdata;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.SdItemDataFetchEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.cal.service.CalDecAdjRelService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalResultItem;

import org.apache.commons.collections.MapUtils;

/**
 * 获取标准项目数据
 */
public class FetchSdItemDataService {

	/**
	 * 获取标准项目的模式
	 */
	private SdItemDataFetchEnum sdItemDataFetchEnum;
	
	private List<Long> calPersonIdList;
	
	private CalParamVO calParam;

	/** key=calPersonId,value={标准项目唯一编码=[yyyy-MM-dd@yyyy-MM-dd]} 按标准项目分摊的区间 */
	private Map<Long, Map<String, List<String>>> sdItemProrateRangeQueryMap;

	/**
	 * Cache of exchange rates keyed "calCurrencyId@orgCurrencyId", filled lazily by getExrateData.
	 * Because the caller owns it, rates looked up here stay available to whoever shares the map.
	 */
	private Map<String, ExchangeRateInfo> exrateCacheMap;
	
	/**
	 * Per calPersonId, maps an item unique code, or "itemCode_@_propertyCode", to the newest
	 * whole-period value produced by getNewestValue.
	 */
	private Map<Long, Map<String, Object>> itemResultParamMap;
	
	/**
	 * Per calPersonId, then per "start@end" range string, holds the same kind of item and property
	 * keys as itemResultParamMap, but for the item sub-ranges.
	 */
	private Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap;
	
	private boolean isOnlyCal;
	
	public FetchSdItemDataService(List<Long> calPersonIdList, CalParamVO calParam,
			Map<Long, Map<String, List<String>>> sdItemProrateRangeQueryMap, Map<String, ExchangeRateInfo> exrateCacheMap,
			Map<Long, Map<String, Object>> itemResultParamMap, Map<Long, Map<String, Map<String, Object>>> itemSectionResultParamMap, 
			boolean isOnlyCal) {
		this.calPersonIdList = calPersonIdList;
		this.calParam = calParam;
		this.sdItemProrateRangeQueryMap = sdItemProrateRangeQueryMap;
		this.exrateCacheMap = exrateCacheMap;
		this.itemResultParamMap = itemResultParamMap;
		this.itemSectionResultParamMap = itemSectionResultParamMap;
		this.isOnlyCal = isOnlyCal;
		
		// 获取所选核算组
		this.sdItemDataFetchEnum = SdItemDataFetchEnum.getEnumByCode(calParam.getCalParamMap().getSelectLevel());
		logger.info("selectLevel is :" + calParam.getCalParamMap().getSelectLevel());
	}
	
	private static final Log logger = LogFactory.getLog(FetchSdItemDataService.class);

	/**
     * 处理标准项目数据
	 * @throws ParseException 
     */
	public void handleSdItemData(Map<Long, Long> calPersonToSelectLevelMap, 
			Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap) throws ParseException {
		logger.info("handleSdItemData begin,calBatchid={}", calParam.getCalBatchId());
		// 终止核算时不处理
		if (CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
			return;
		}
		// 获取业务数据
		CalParamCacheInfo calParamMap = calParam.getCalParamMap();

		Map<Long, Map<String, Object>> sdItemMap = calParamMap.getSdItemMap();
		// With no standard items configured, the method returns early, so
		// updateDecAdjRelAndUsageCount is skipped too.
		if (sdItemMap == null || sdItemMap.size() == 0) {
			return;
		}

		// 取定调薪记录
		Map<Long, Map<String, List<DynamicObject>>> standardItemDataRecordMap = getStandardItemDataRecordMap(
				calParamMap, calPersonToSelectLevelMap.values());

		CalDecAdjRelService calDecAdjRelService = new CalDecAdjRelService();
		// Relations from every person collect here and are written once, after the loop.
		Map<String, DynamicObject> decAdjDataRelMap = new HashMap<>();
		
		Long calTaskId = Long.valueOf(calParam.getCalTaskId());
		Long periodId = MapUtils.getLong(calParamMap.getCalTaskMap(), "period");
		// A single parameter object serves every person. Only calPersonId changes per iteration,
		// so it must be set before each generateDecAdjDataRel call.
		CalDecAdjRelService.DecAdjRelParamVO decAdjRelParamVO = new CalDecAdjRelService.DecAdjRelParamVO();
		decAdjRelParamVO.setType(EntityMetadataCache.getDataEntityType("hsas_caldecadjrel"));
		decAdjRelParamVO.setCalTaskId(calTaskId);
		decAdjRelParamVO.setPeriodId(periodId);
		decAdjRelParamVO.setCurrentDate(new Date());
		decAdjRelParamVO.setUserId(RequestContext.get().getCurrUserId());

		// 根据人员查询条件去缓存中获取值
		if (!standardItemDataRecordMap.isEmpty()) {
			for (Map.Entry<Long, Long> entry : calPersonToSelectLevelMap.entrySet()) {
				Long calPersonId = entry.getKey();
				Long selectLevelId = entry.getValue();

				// Persons on the same level get the same record lists. A person whose level
				// matched no records gets no results and no relation rows, but is still passed to
				// the final update.
				Map<String, List<DynamicObject>> decAdjRecordMap = standardItemDataRecordMap.get(selectLevelId);

				if (decAdjRecordMap == null) {
					continue;
				}

				handlePeriodProration(calPersonId, decAdjRecordMap, calResultDataMap);

				// 保存核算单与变动记录的关系
				decAdjRelParamVO.setCalPersonId(calPersonId);
				calDecAdjRelService.generateDecAdjDataRel(decAdjDataRelMap, decAdjRelParamVO, decAdjRecordMap);
			}
		}

		// Runs even when no records matched, and is given every person id and every standard-item
		// id.
		calDecAdjRelService.updateDecAdjRelAndUsageCount(decAdjDataRelMap, calTaskId, periodId, new ArrayList<Long>(calPersonToSelectLevelMap.keySet()), new ArrayList<Long>(sdItemMap.keySet()));

	}

	/**
	 * 处理一段区间分摊
	 * @param calPersonId
	 * @param decAdjRecordMap
	 * @param calResultDataMap
	 * @throws ParseException
	 */
	private void handlePeriodProration(Long calPersonId, Map<String, List<DynamicObject>> decAdjRecordMap,
			Map<Long, Map<String, Map<String, CalResultItem>>> calResultDataMap) throws ParseException {

		// The "start@end" string serves both as the result-map key and, once split, as the period
		// bounds. Both halves must be in yyyy-MM-dd form for the parsing below to work.
		String dateRangeStr = CalUtils.getDataRange(calParam.getCalParamMap().getStartDate(), 
				calParam.getCalParamMap().getEndDate());
		String[] dateRange = dateRangeStr.split("@");
		// computeIfAbsent keeps results already stored for this person. If an item sub-range
		// string equals this whole-period string, handleItemProration writes into the same inner
		// map and replaces that item's prorate-type "0" entries.
		Map<String, Map<String, CalResultItem>> resultDateDataMap = calResultDataMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16));
		Map<String, CalResultItem> calResultItemMap = resultDateDataMap.computeIfAbsent(dateRangeStr, key -> new HashMap<>(16));
		Map<String, Object> itemResultParam = itemResultParamMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16));
		
		for (Map.Entry<String, List<DynamicObject>> entry : decAdjRecordMap.entrySet()) {
			String sdItemUniqueCode = entry.getKey();
			List<DynamicObject> recordList = entry.getValue();
			
			Date startDate = SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd");
			Date endDate = SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd");

			// The kept records remain in query order (startdate descending), so the first one is
			// the newest record overlapping the period.
			List<DynamicObject> passRecordList = getPassRecordList(startDate, endDate, recordList);
			
			Map<String, Object> sdItemInfo = (Map<String, Object>) calParam.getCalParamMap().getSdItemMapByUniqueCode().get(sdItemUniqueCode);
			// 标准属性
			Map<String, Map<String, Object>> sdPropertyMap = calParam.getCalParamMap().getSdPropertyMap();

			handleData(passRecordList, itemResultParam, sdItemInfo, sdPropertyMap, calResultItemMap,
					startDate, endDate, "0",calPersonId);
		}
		// Sub-range proration runs after the whole-period pass. Its results go under their own
		// range keys in resultDateDataMap.
		handleItemProration(calPersonId, decAdjRecordMap, resultDateDataMap);
	}
	
	/**
	 * Builds a result with a zero original amount, currency 0, quote type false and rate zero.
	 * getNewestValue overwrites the amount and currency for amount-type data, and the rate fields
	 * only when a currency conversion happens.
	 */
	private CalResultItem createCalResultItem(Long calPersonId, CalResultItemEnum itemEnum, Long itemId, String prorateType, String dataType, 
			Date startDate, Date endDate){
		// 创建结果对象
		CalResultItem param = new CalResultItem(itemEnum);
		param.setItemId(itemId);
		param.setProrateType(prorateType);
		param.setDataShowType(dataType);
		param.setStartDate(startDate);
		param.setEndDate(endDate);
		param.setOriAmountValue(BigDecimal.ZERO);
		param.setOriCurrencyId(0L);
		param.setExRateType(Boolean.FALSE);
		param.setExRateValue(BigDecimal.ZERO);
		param.setCalPersonId(calPersonId);
		
		return param;
	}

	private void handleItemProration(Long calPersonId, Map<String, List<DynamicObject>> decAdjRecordMap,
			Map<String, Map<String, CalResultItem>> resultDateDataMap) throws ParseException {
		// Holds unique code → list of "yyyy-MM-dd@yyyy-MM-dd" ranges for this person. If the
		// person has no entry, no sub-range results are produced.
		Map<String, List<String>> dateRangeMap = sdItemProrateRangeQueryMap.get(calPersonId);
		if (dateRangeMap == null || dateRangeMap.size() == 0) {
			return;
		}

		Map<String, Map<String, Object>> itemSectionResultParam = itemSectionResultParamMap.computeIfAbsent(calPersonId, key -> new HashMap<>(16));
		
		for (Map.Entry<String, List<String>> entry : dateRangeMap.entrySet()) {
			String sdUniqueCode = entry.getKey();
			List<String> dateRangeStrList = entry.getValue();
			for (String dateRangeStr : dateRangeStrList) {
				String[] dateRange = dateRangeStr.split("@");

				// This is null when the level has no records for that item. getPassRecordList then
				// returns an empty list, and handleData still creates result items, with null
				// values.
				List<DynamicObject> recordList = decAdjRecordMap.get(sdUniqueCode);

				Date startDate = SWCDateTimeUtils.parseDate(dateRange[0], "yyyy-MM-dd");
				Date endDate = SWCDateTimeUtils.parseDate(dateRange[1], "yyyy-MM-dd");

				List<DynamicObject> passRecordList = getPassRecordList(startDate, endDate, recordList);

				// The parameter map is keyed by range string, so all items prorated over the same
				// range share one map.
				Map<String, Object> itemResultParam = itemSectionResultParam.computeIfAbsent(dateRangeStr, key -> new HashMap<>(16));

				Map<String, Object> sdItemInfo = (Map<String, Object>) calParam.getCalParamMap().getSdItemMapByUniqueCode().get(sdUniqueCode);
				// 标准属性
				Map<String, Map<String, Object>> sdPropertyMap = calParam.getCalParamMap().getSdPropertyMap();

				Map<String, CalResultItem> calResultItemMap = resultDateDataMap.computeIfAbsent(dateRangeStr, key -> new HashMap<>(16));

				handleData(passRecordList, itemResultParam, sdItemInfo, sdPropertyMap, calResultItemMap, startDate,
						endDate, "1",calPersonId);
			}
		}
	}

	/**
	 * Keeps records overlapping [startDate, endDate] with inclusive bounds, matching the query
	 * filter. For example, a record ending exactly on startDate is kept. A null or empty list
	 * yields a new empty list.
	 */
	private List<DynamicObject> getPassRecordList(Date startDate, Date endDate, List<DynamicObject> recordList) {
		if (CollectionUtils.isEmpty(recordList)) {
			return new ArrayList<DynamicObject>(0);
		}
		List<DynamicObject> passRecordList = new ArrayList<DynamicObject>(recordList.size());

		Date recordStartDate;
		Date recordEndDate;
		for (DynamicObject record : recordList) {
			recordStartDate = record.getDate("startdate");
			recordEndDate = record.getDate("enddate");
			if (recordStartDate.after(endDate)) {
				continue;
			}
			if (recordEndDate.before(startDate)) {
				continue;
			}
			passRecordList.add(record);
		}
		return passRecordList;
	}

	private void handleData(List<DynamicObject> passRecordList, Map<String, Object> itemResultParam,
			Map<String, Object> sdItemInfo, Map<String, Map<String, Object>> sdPropertyMap,
			Map<String, CalResultItem> calResultItemMap, Date startDate,
			Date endDate, String prorationType,Long calPersonId) throws ParseException {
		
		// Each property of the item gets its own result and parameter entry under
		// "itemCode_@_propertyCode".
		Collection<String> propertyUniqueCodeList = (Collection<String>) sdItemInfo.get("propertyUniqueCodeSet");
		// 结果初始化
		String itemUniqueCode = (String) sdItemInfo.get("uniqueCode");
		
		// The item result is stored under the item's unique code, with its prorate type set to the
		// passed prorationType. Property results below also carry the standard-item id, and the
		// property id is set on them separately.
		CalResultItem calResultItem = createCalResultItem(calPersonId, CalResultItemEnum.STANDARDITEM,
				(Long)sdItemInfo.get("id"), "0", (String)sdItemInfo.get("dataType"), startDate, endDate);
		calResultItem.setProrateType(prorationType);
		calResultItem.setItemType("hsbs_standarditem");
		
		calResultItemMap.put(itemUniqueCode, calResultItem);
		
		// getNewestValue also sets itemResult on the result object. When no record overlaps the
		// range, the stored value is null.
		itemResultParam.put(itemUniqueCode, getNewestValue(passRecordList, "amount", sdItemInfo, calResultItem));

		for (String propertyUniqueCode : propertyUniqueCodeList) {

			Map<String, Object> sdPropertyInfo = sdPropertyMap.get(propertyUniqueCode);
			String key;

			CalResultItem propertyCalResultItem = createCalResultItem(calPersonId, CalResultItemEnum.SDPROPERTY,
					(Long)sdItemInfo.get("id"), "0", (String)sdPropertyInfo.get("dataType"), startDate, endDate);
			propertyCalResultItem.setPropertyId((Long)sdPropertyInfo.get("id"));
			key = itemUniqueCode + "_@_" + propertyUniqueCode;
			calResultItemMap.put(key, propertyCalResultItem);
			
			propertyCalResultItem.setProrateType(prorationType);
			propertyCalResultItem.setItemType("hsbs_adjproperty");
			
			// The value is read from the record field named by the property's adjProperty. That
			// field was added to the query's field list by getStandardItemDataRecordMap.
			itemResultParam.put(key, getNewestValue(passRecordList, (String) sdPropertyInfo.get("adjProperty"),
					sdPropertyInfo, propertyCalResultItem));

		}
	}
	
	private Object getNewestValue(List<DynamicObject> passRecordList, String fieldKey, Map<String, Object> info, 
			CalResultItem calResultItem) throws ParseException {
		// With no records the result's itemResult is left unset and null is returned.
		if (passRecordList.size() == 0L) {
			return null;
		}
			
		String datatType = (String) info.get("dataType");
		DataTypeEnum dataTypeEnum = DataTypeEnum.getDataType(datatType);

		// Only the first record is used. The query sorts by startdate descending, then
		// assignment.isprimary descending, so among records with the same start date the
		// primary-assignment order decides which one wins.
		DynamicObject lastData = passRecordList.get(0);
		Object value = null;
		if (dataTypeEnum == DataTypeEnum.STRING) {
			value = lastData.getString(fieldKey);

			// For an "enum" data type, the stored code is replaced by its entry in comboItemMap. A
			// code missing from the map, or a missing map, yields null.
			if ("enum".equalsIgnoreCase(datatType)) {
				@SuppressWarnings("unchecked")
				Map<String, String> comboItemMap = (Map<String, String>) info.getOrDefault("comboItemMap",
						new HashMap<String, String>(0));
				value = comboItemMap.get(value);
			}
		} else if (dataTypeEnum == DataTypeEnum.NUMBERIC) {
			value = lastData.getBigDecimal(fieldKey);
			if ("amount".equalsIgnoreCase(datatType)) {
				// The unconverted amount, currency and frequency are recorded before conversion.
				// Example: 100 in another currency with quote type true and rate 2 becomes 50;
				// with a record coefficient of 12 and a task coefficient of 1,
				// handleTransFrequency then returns 600.
				calResultItem.setOriAmountValue((BigDecimal)value);
				calResultItem.setOriCurrencyId(lastData.getLong("currency.id"));
				calResultItem.setOrgFrequencyId(lastData.getLong("frequency.id"));
				// 换汇处理
				value = getExrateData((BigDecimal) value, lastData.getLong("currency.id"), 
						calResultItem, lastData.getString("currency.name"));
				// 核算频率换算逻辑
				value = handleTransFrequency((BigDecimal) value, lastData.getLong("frequency.id"),
						lastData.getBigDecimal("frequency.coefficient"));
			}
		} else if(dataTypeEnum == DataTypeEnum.INTEGER) {// 整数类型按小数位为0的数值处理
			// The int is turned into a BigDecimal with scale 0, so integer items yield the same
			// value type as numeric ones.
			value = lastData.getInt(fieldKey);
			value = new BigDecimal(String.valueOf(value));
		} else if (dataTypeEnum == DataTypeEnum.DATE) {
			value = lastData.getDate(fieldKey);
		}
		
		// Data types outside the four handled branches leave value null, and null is stored as the
		// result.
		calResultItem.setItemResult(value);

		return value;
	}

	/**
	 * 取定调薪记录(hcdm_decadjrecord)中对应核算时间范围的数据，按核算组和标准项目唯一编码分组
	 * @param calParamMap
	 * @return
	 */
	private Map<Long, Map<String, List<DynamicObject>>> getStandardItemDataRecordMap(CalParamCacheInfo calParamMap,
			Collection<Long> selectLevelIdSet) {

		// Base fields must match getDefaultFieldSet. An adjProperty already in that set, such as
		// "amount", is not appended a second time, and an adjProperty shared by several properties
		// is appended only once.
		StringBuilder fieldsBuilder = new StringBuilder();
		fieldsBuilder.append(
				"id,standarditem.id,standarditem.uniquecode,startdate,enddate,amount,currency.id,currency.name,");
		fieldsBuilder.append("frequency.id,frequency.coefficient,employee.id,assignment.id,assignment.isprimary");

		Map<Long, Map<String, Object>> sdItemMap = calParamMap.getSdItemMap();
		Map<String, Map<String, Object>> sdPropertyMap = calParamMap.getSdPropertyMap();

		Set<String> usedFieldSet = getDefaultFieldSet();

		for (Map<String, Object> spProperty : sdPropertyMap.values()) {
			if (usedFieldSet.add((String) spProperty.get("adjProperty"))) {
				fieldsBuilder.append(',').append(spProperty.get("adjProperty"));
			}
		}

		SWCDataServiceHelper decAdjRecordHelper = new SWCDataServiceHelper("hcdm_decadjrecord");
		// 过滤条件：标准项目，且与核算区间有交集
		QFilter filter = new QFilter("standarditem", "in", sdItemMap.keySet());
		filter.and(new QFilter("startdate", "<=", calParamMap.getEndDate()));
		filter.and(new QFilter("enddate", ">=", calParamMap.getStartDate()));
		// 核算组过滤
		filter.and(sdItemDataFetchEnum.getPersonField(), "in", selectLevelIdSet);
		// Payroll-group mode also restricts records to the task's payrollgroupId, on top of the
		// level-id filter.
		if (SdItemDataFetchEnum.BY_PAYROLL_GROUP.equals(sdItemDataFetchEnum)) {
			filter.and(SdItemDataFetchEnum.BY_PAYROLL_GROUP.getFetchField(), "=", calParamMap.getCalTaskMap().get("payrollgroupId"));
		}
		// 已删除为false
		filter.and(new QFilter("isdeleted", "=", Boolean.FALSE));

		// The sort order is relied on by getNewestValue, which takes the first record of each list
		// as the newest.
		DynamicObjectCollection records = decAdjRecordHelper.queryOriginalCollection(fieldsBuilder.toString(), new QFilter[]{filter}, "startdate desc,assignment.isprimary desc");

		Map<Long, Map<String, List<DynamicObject>>> standardItemDataRecordMap = new HashMap<>(16);
		for (DynamicObject record : records) {
			// Grouping reads personField + ".id", the same field used in the level filter, so keys
			// match the values of calPersonToSelectLevelMap.
			Long selectKey = record.getLong(sdItemDataFetchEnum.getPersonField() + ".id");
			Map<String, List<DynamicObject>> recordMap = standardItemDataRecordMap.computeIfAbsent(selectKey, key -> new HashMap<>(16));

			// Lists keep the query's sort order, because records are only ever appended.
			List<DynamicObject> recordList = recordMap.computeIfAbsent(record.getString("standarditem.uniquecode"), key-> new ArrayList<DynamicObject>(10));
			recordList.add(record);
		}

		return standardItemDataRecordMap;
	}

	private Set<String> getDefaultFieldSet() {
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("standarditem.id");
		fieldSet.add("standarditem.uniquecode");
		fieldSet.add("startdate");
		fieldSet.add("enddate");
		fieldSet.add("amount");
		fieldSet.add("currency.id");
		fieldSet.add("currency.name");
		fieldSet.add("frequency.id");
		fieldSet.add("frequency.coefficient");
		fieldSet.add("employee.id");
		fieldSet.add("assignment.id");
		fieldSet.add("assignment.isprimary");
		return fieldSet;
	}

	/**
	 * 汇率处理，由原始币别转换成核算任务指定的核算币别
	 * 
	 * @param value
	 * @param orgCurrencyId
	 * @return
	 */
	private BigDecimal getExrateData(BigDecimal value, Long orgCurrencyId, CalResultItem calResultItem, String orgCurrencyName) throws ParseException {
		// A null amount passes through unconverted.
		if (value == null) {
			return value;
		}
		Map<String, Object> calTaskMap = calParam.getCalParamMap().getCalTaskMap();
		// 获取核算币别和汇率表信息
		Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
		Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
		String calCurrencyName = MapUtils.getString(calTaskMap, "calCurrencyName");

		// 原币别 & 核算币别 不等时处理
		if (orgCurrencyId != null && !orgCurrencyId.equals(calCurrencyId)) {
			Date exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"), "yyyy-MM-dd");

			// 按“核算币别"+@+“原币别”作为key分组
			String key = calCurrencyId + "@" + orgCurrencyId;
			ExchangeRateInfo info = exrateCacheMap.get(key);

			if (null == info) {
				// 取得汇率
				info = ExchangeRateHelper.getExchangeRateInfo(orgCurrencyId, calCurrencyId, exratetableId, exratedate);
				if (null == info) {
					logger.error("getExrate null,orgCurrencyId={},calCurrencyId={}", orgCurrencyId, calCurrencyId);
					// A missing rate aborts the calculation with a message naming both currencies.
					throw new KDBizException(ResManager.loadKDString("汇率表中未找到“{0}”>>“{1}”的汇率，请检查汇率数据。",
							"FetchSdItemDataService_0", "swc-hscs-business", new Object[] {orgCurrencyName,
									calCurrencyName}));
				}
				exrateCacheMap.put(key, info);
			}

			calResultItem.setExRateType(info.getQuoteType());
			calResultItem.setExRateValue(info.getExchangeRate());

			// 按标价方式换算
			if (info.getQuoteType()) {
				value = value.divide(info.getExchangeRate(), CalUtils.getSystemDefaultScal(), 4);
			} else {
				value = value.multiply(info.getExchangeRate());
			}
		}
		return value;
	}

	/**
	 * 核算频率处理 <br/>
	 * 【金额】 * 【业务数据的频率系数】 / 【核算任务的频率系数】
	 * 
	 * @param value
	 * @param frequencyId
	 *            业务数据中的核算频率
	 * @return
	 */
	private BigDecimal handleTransFrequency(BigDecimal value, final Long frequencyId,
			final BigDecimal bizDataCoefficient) {
		if (value == null) {
			return value;
		}
		Map<String, Object> calTaskMap = calParam.getCalParamMap().getCalTaskMap();
		// 核算任务中的核算频率id
		final long calTaskCalfrequencyId = MapUtils.getLong(calTaskMap, "calfrequencyId");
		// Identical frequency ids skip rescaling, so the coefficients are not read.
		if (calTaskCalfrequencyId == frequencyId) {
			return value;
		}
		// 核算任务中的核算频率系数
		final int calTaskCoefficient = MapUtils.getInteger(calTaskMap, "coefficient");
		return value.multiply(bizDataCoefficient).divide(new BigDecimal(calTaskCoefficient),
				CalUtils.getSystemDefaultScal(), 4);
	}
}
