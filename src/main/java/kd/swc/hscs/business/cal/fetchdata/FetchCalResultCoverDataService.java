/*
 * Gathers the values that users entered to override calculated salary results for a set of
 * calculation persons, and merges them into the caller's result maps before the core calculation
 * runs. fetchCalResultCoverData drives a fixed sequence. It reads plain overrides into
 * coverResultMap and proration overrides into coverSectionResultMap, then lets an extension plugin
 * edit them. It then copies them into slItemResultMap and slItemSectionResultMap, converting
 * amounts whose output currency differs from the calculation currency. For retro tax runs it also
 * pulls tax item results from the source task, and it raises tips for persons whose overrides were
 * dropped. The result maps passed to the constructor are changed in place, and the getters expose
 * the same instances.
 */
package kd.swc.hscs.business.cal.fetchdata;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.internal.spi.CalResultQueryService;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin;
import kd.sdk.swc.hscs.common.events.FetchResultCoverEventArgs;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.enums.CalTipsTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.result.SalaryCalExtPlugin;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.vo.CalParamCacheInfo;
import kd.swc.hscs.common.vo.CalParamVO;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.CalTipMessage;
import kd.swc.hscs.common.vo.SalaryItemVO;

import org.apache.commons.collections.MapUtils;

/**
 * @Title: FetchCalResultCoverDataService.java
 * @Description: 获取计算结果覆盖项目数据
 */
public class FetchCalResultCoverDataService {
	
	private static final Log logger = LogFactory.getLog(FetchCalResultCoverDataService.class);
	/**
	 * Key passed to SWCSalaryParameterServiceHelper.getSalaryParam; only the returned
	 * "enablecontrol" flag is read from that parameter.
	 */
	private static final Long ITEMGROUPCNTROLCFGID = 2195777943115132928L;
	/**
	 * Value of a rule entry's allowresultcover field that marks the item as open to overrides.
	 */
	private static final String ALLOWRESULTCOVER_TRUE = "1";
	
	// 计算人员
	private List<Long> calPersonIdList;
	// 核算参数
	private CalParamVO calParam;
	// 薪酬要素数据
	private Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap;
	/**
	 * Keyed by calculation person id, then item unique code; holds the per-person item values that
	 * override values and retro tax values are written into.
	 */
	private Map<Long, Map<String, Object>> slItemResultMap;

	// 薪酬要素数据-转本地货币
	private Map<Long, Map<String, CalResultVO>> amountResultCoverMap;
	/**
	 * Same shape as slItemSectionResultMap, with one extra level keyed by the date range string;
	 * one CalResultVO is recorded for each converted range value.
	 */
	private Map<Long, Map<String, Map<String, CalResultVO>>> amountSectionResultCoverMap;

	/**
	 * Proration overrides per person, then item unique code, then the date range string from
	 * CalUtils.getDataRange, mapped to the override value.
	 */
	private Map<Long, Map<String, Map<String, Object>>> coverSectionResultMap;
	/**
	 * Plain overrides per person and item unique code, holding the raw stored value before any
	 * currency conversion.
	 */
	private Map<Long, Map<String, Object>> coverResultMap;
	
	/**
	 * Salary file id mapped to the item ids that file may use; it is consulted only when item
	 * group control is on.
	 */
	private Map<Long, HashSet<Long>> fileItemMap;
	
	/**
	 * Exchange rate lookups cached for the life of this object under the key
	 * "calCurrencyId@outputCurrencyId", so each currency pair queries the rate table once. The
	 * same map is also handed to CalOperationHelper in the retro path.
	 */
	private Map<String, ExchangeRateInfo> exrateCacheMap;

	/**
	 * The two slItem maps are kept by reference, not copied, so every merge below shows up in the
	 * caller's maps.
	 */
	public FetchCalResultCoverDataService(List<Long> calPersonIdList, CalParamVO calParam,
			Map<Long, Map<String, Object>> slItemResultMap,
			Map<Long, Map<String, Map<String, Object>>> slItemSectionResultMap,
			Map<Long, HashSet<Long>> fileItemMap) {
		this.calPersonIdList = calPersonIdList;
		this.calParam = calParam;
		this.slItemResultMap = slItemResultMap;
		this.slItemSectionResultMap = slItemSectionResultMap;
		this.fileItemMap = fileItemMap;
		
		// The override and conversion maps always start empty. A setter call made after
		// fetchCalResultCoverData would discard the data gathered there.
		this.amountResultCoverMap = new HashMap<>(16);
		this.amountSectionResultCoverMap = new HashMap<>(16);
		this.coverResultMap = new HashMap<>(16);
		this.coverSectionResultMap = new HashMap<>(16);
		this.exrateCacheMap = new HashMap<>(16);
	}

	/**
	 * 查询获取所有薪酬要素覆盖数据
	 * @throws Exception 
	 */
	public void fetchCalResultCoverData() throws Exception {
		
		logger.info("fetchCalResultCoverData begin,calBatchId = {}", calParam.getCalBatchId());
		
		// 已终止计算时直接返回
		if(CalUtils.isTerminationCal(Long.valueOf(calParam.getRecordId()))) {
			// A terminated calculation leaves every map exactly as the constructor set it up.
			return;
		}
		
		// 从缓存获取所有薪酬项目，某些薪酬项目不允许覆盖
		CalParamCacheInfo calParamCacheInfo = calParam.getCalParamMap();
		// Every item of the calculation rule; the plugin event and the retro tax lookup use this
		// full list, while the override queries use the filtered one.
		List<Long> salaryItemIdList = calParamCacheInfo.getCalRuleItemIdList().stream()
				.map(obj->Long.valueOf(obj)).collect(Collectors.toList());

		// 核算参数校验可能会移除某些薪酬项目的覆盖数据，查询覆盖数据时需要过滤
		List<Long> allowCoverItemIdList = filterAllowCoverItemIds(salaryItemIdList);

		// Read once and applied to both the plain and the proration override queries.
		boolean isItemGroupControl = isItemGroupControl();

		// 获取覆盖数据
		handleCoverData(allowCoverItemIdList, isItemGroupControl);

		// 处理按比例核算的分段覆盖数据
		handleProrationCoverData(allowCoverItemIdList, isItemGroupControl);
		
		// 主类调用用户实现的核心核算方法前，抛出事件，允许用户自定义该数据。
		invokeFetchCalResultCoverData(salaryItemIdList);
		
		// 转换币别
		convertCurrencyData();
		
		// 获取累计补扣补缴的扣税项目对应的本次计税项目最新的计税结果并填充到slItemResultMap
		handleRetroTaxResultItemData(calParam.getCalTaskId(), calParam.isRetroCal(), calParam.getCalType(),
				calParamCacheInfo.getNeedSaveSalaryItemList(), salaryItemIdList);
		
		// 检查核算结果覆盖数据中是否有被移除的薪酬项目，如果有则给对应人员添加提示
		Set<Long> removedCoverItemIds = calParam.getRemovedCoverItemIds();
		// Removed items were already kept out of the override queries by filterAllowCoverItemIds;
		// this step only tells the affected persons.
		if (removedCoverItemIds != null && !removedCoverItemIds.isEmpty()) {
			addCalTipForAffectedPersons(removedCoverItemIds);
		}
		
		logger.info("fetchCalResultCoverData end,calBatchId = {}", calParam.getCalBatchId());
	}
	
	/**
	 * 处理多币别取数转换
	 * @throws Exception 
	 */
	private void convertCurrencyData() throws Exception {

		// 无数据直接返回
		if(coverResultMap.isEmpty() && coverSectionResultMap.isEmpty()) {
			// Also skips when the plugin left both maps empty, even if the slItem maps already
			// hold data.
			return;
		}
		
		// Unique code to item settings; the show type, output currency, scale and rounding used
		// for conversion come from here.
		Map<String, SalaryItemVO> slItemInfoMap = calParam.getUniqueCodeMap();
		Map<String, Object> calTaskMap = calParam.getCalParamMap().getCalTaskMap();
		
		// 处理不分段 非期间项目跨币别取值，需要进行转换
		convertCoverResultData(slItemInfoMap, calTaskMap, coverResultMap);
		
		// 处理分段核算结果
		convertCoverSectionResultData(slItemInfoMap, calTaskMap, coverSectionResultMap);
	}
	
	/**
	 * 处理分段核算结果数据币别转换
	 * @param slItemInfoMap
	 * @param calTaskMap
	 * @param coverSectionResultMap
	 * @throws Exception 
	 */
	private void convertCoverSectionResultData(Map<String, SalaryItemVO> slItemInfoMap,Map<String, Object> calTaskMap, Map<Long, Map<String, Map<String, Object>>> coverSectionResultMap) throws Exception {
		
		// 检查分段结果数据，是否处理跨币别过滤
		if(coverSectionResultMap.isEmpty()) {
			return;
		}
		
		// Every value in calTaskMap describes the target currency and rate table for the whole
		// batch, so they are read once, outside the loops.
		Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
		String calCurrencyName = MapUtils.getString(calTaskMap, "calCurrencyName");
		Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
		Date exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"),"yyyy-MM-dd");
		
		// 获取薪酬要素期间数据的转换币别结果
		Map<String, Map<String, Object>> slItemSectionTempMap = null;
		Map<String, Object> dateRangeTempMap = null;
		
		Map<String, Map<String, CalResultVO>> tempCoverSectionMap = null;
		Map<String, CalResultVO> amountDateRangeMap = null;
		CalResultVO calResultVO = null;
		SalaryItemVO tempItem = null;
		
		for (Entry<Long, Map<String, Map<String, Object>>> entry : coverSectionResultMap.entrySet()) {
			
			// 薪酬要素结果数据人员核算结果
			slItemSectionTempMap = slItemSectionResultMap.getOrDefault(entry.getKey(), new HashMap<>(16));
			// Reuses the person's existing map when present; otherwise a new one is attached by
			// the put after the item loop.
			tempCoverSectionMap = amountSectionResultCoverMap.getOrDefault(entry.getKey(), new HashMap<>(16));
			
			for (Entry<String, Map<String, Object>> itemEntry : entry.getValue().entrySet()) {

				// An override whose unique code has no item settings is dropped and never reaches
				// slItemSectionResultMap.
				tempItem = slItemInfoMap.get(itemEntry.getKey());
				
				// 跳过无项目信息的结果；金额类型且输出币别与核算币别不同时进行汇率转换
				if(tempItem == null) {
					continue;
				}
				
				// Only amount items with an output currency other than the calculation currency
				// are converted; all other overrides are copied unchanged.
				if("amount".equals(tempItem.getShowType())
						&& tempItem.getOutputCurrencyId() != null
						&& !Objects.equals(calCurrencyId, tempItem.getOutputCurrencyId())) {
					
					// Merges into the item's existing range map, so ranges without an override
					// keep their earlier values.
					dateRangeTempMap = slItemSectionTempMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
					amountDateRangeMap = tempCoverSectionMap.getOrDefault(itemEntry.getKey(), new HashMap<>(16));
					
					for (Entry<String, Object> dateRangeEntry : itemEntry.getValue().entrySet()) {
						calResultVO = dealExchangeRate(tempItem, calCurrencyId, exratetableId, exratedate, calCurrencyName,
								(BigDecimal)dateRangeEntry.getValue());
						amountDateRangeMap.put(dateRangeEntry.getKey(), calResultVO);
						// The result map receives the converted amount, while the CalResultVO
						// keeps both amounts and the rate for later saving.
						dateRangeTempMap.put(dateRangeEntry.getKey(), calResultVO.getOriAmountValue());
					}
					slItemSectionTempMap.put(itemEntry.getKey(), dateRangeTempMap);
					tempCoverSectionMap.put(itemEntry.getKey(), amountDateRangeMap);
					continue;
				}
				
				// Unlike the converted branch, this replaces the item's whole range map with the
				// override map object. Ranges of that item that have no override are therefore
				// dropped.
				slItemSectionTempMap.put(itemEntry.getKey(), itemEntry.getValue());
			}
			
			// Writes the person's map back in case it was newly created by getOrDefault.
			slItemSectionResultMap.put(entry.getKey(), slItemSectionTempMap);

			// 记录币别转换结果
			if (!tempCoverSectionMap.isEmpty()) {
				// Only persons with at least one converted item get an entry in the conversion
				// map.
				amountSectionResultCoverMap.put(entry.getKey(), tempCoverSectionMap);
			}
			
		}
		
	}
	
	/**
	 * 处理结果
	 * @param slItemInfoMap
	 * @param calTaskMap
	 * @param coverResultMap
	 * @throws Exception
	 */
	private void convertCoverResultData(Map<String, SalaryItemVO> slItemInfoMap, Map<String, Object> calTaskMap,
			Map<Long, Map<String, Object>> coverResultMap) throws Exception {

		if(coverResultMap.isEmpty()) {
			return;
		}
		
		Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
		String calCurrencyName = MapUtils.getString(calTaskMap, "calCurrencyName");
		Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
		Date exratedate = SWCDateTimeUtils.parseDate((String)calTaskMap.get("exratedate"),"yyyy-MM-dd");
		
		// 获取薪酬要素的转换币别结果
		Map<String, Object> slItemTempMap = null;
		Map<String, CalResultVO> tempCoverMap = null;
		SalaryItemVO tempItem = null;
		
		CalResultVO calResultVO = null;
		
		for (Entry<Long, Map<String, Object>> entry : coverResultMap.entrySet()) {
			
			// The person's existing value map is reused when present, so overrides replace values
			// item by item and leave other items in place.
			slItemTempMap = slItemResultMap.getOrDefault(entry.getKey(), new HashMap<>(16));
			tempCoverMap = amountResultCoverMap.getOrDefault(entry.getKey(), new HashMap<>(16));
			
			for (Entry<String, Object> itemEntry : entry.getValue().entrySet()) {

				// Overrides for codes unknown to the rule settings are skipped entirely.
				tempItem = slItemInfoMap.get(itemEntry.getKey());
				
				// 跳过无项目信息的结果；金额类型且输出币别与核算币别不同时进行汇率转换
				if(tempItem == null) {
					continue;
				}
				
				// Example: with calculation currency 1 and an item whose output currency is 2, the
				// value is converted; if the output currency is null or also 1, the override is
				// stored as is.
				if("amount".equals(tempItem.getShowType())
						&& tempItem.getOutputCurrencyId() != null
						&& !Objects.equals(calCurrencyId, tempItem.getOutputCurrencyId())) {
					
					calResultVO = dealExchangeRate(tempItem, calCurrencyId, exratetableId, exratedate, calCurrencyName,
							(BigDecimal)itemEntry.getValue());
					// The converted amount replaces the item's value. tempCoverMap keeps the
					// calculation-currency amount and the rate alongside it.
					slItemTempMap.put(itemEntry.getKey(), calResultVO.getOriAmountValue());
					tempCoverMap.put(itemEntry.getKey(), calResultVO);
					continue;
				}
				// Non-amount and same-currency overrides are stored as read, e.g. a text or date
				// override.
				slItemTempMap.put(itemEntry.getKey(), itemEntry.getValue());
			}
			slItemResultMap.put(entry.getKey(), slItemTempMap);

			// 记录币别转换结果
			if (!tempCoverMap.isEmpty()) {
				// Persons whose overrides needed no conversion leave amountResultCoverMap
				// untouched.
				amountResultCoverMap.put(entry.getKey(), tempCoverMap);
			}
			
		}
	}
	
	private CalResultVO dealExchangeRate(SalaryItemVO item, Long calCurrencyId, Long exratetableId, Date exratedate,
			String calCurrencyName, BigDecimal value) {
		
		// Example key "1@2" for calculation currency 1 and output currency 2; the reverse pair is
		// cached separately.
		String key = calCurrencyId +"@"+ item.getOutputCurrencyId();
		
		ExchangeRateInfo info = exrateCacheMap.get(key);

		// 根据币别获取汇率
		if (info == null) {
			// Queries the rate for the item's output currency against the calculation currency on
			// the exchange date and rate table from the task.
			info = ExchangeRateHelper.getExchangeRateInfo(item.getOutputCurrencyId(), calCurrencyId, exratetableId,
					exratedate);
			if (null == info) {
				// A missing rate stops the whole fetch with a business error naming both
				// currencies. Nothing is cached in that case, so the next call queries again.
				throw new KDBizException(ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请检查汇率数据。" ,
						"FetchCalResultCoverDataService_0", "swc-hscs-business",
						new Object[] { item.getOutputCurrencyName(), calCurrencyName }));
			}

			exrateCacheMap.put(key, info);
		}
		
		BigDecimal itemValue;

		// The quote type decides the direction of conversion: true divides the calculated amount
		// by the rate, false multiplies by it.
		if(info.getQuoteType()) {
			// Division is done at CalUtils.getMaxScale with half-up rounding so it terminates.
			// Example: 700 at rate 7 gives 100.
			itemValue = value.divide(info.getExchangeRate(),CalUtils.getMaxScale(),BigDecimal.ROUND_HALF_UP);
		}else {
			// Example: 100 at rate 7 gives 700; multiplication is exact, so no scale is applied
			// here.
			itemValue = value.multiply(info.getExchangeRate());
		}
		
		// Both branches end at the item's own scale, using the rounding mode mapped from its
		// dataroundId.
		itemValue = itemValue.setScale(item.getScale(), ItemDataUtils.getRoundingMode(item.getDataroundId()));

		// Carries the unconverted input as the calculation amount and the converted figure as the
		// original amount, plus the rate and quote type used.
		CalResultVO calResultVO = new CalResultVO();
		calResultVO.setOutputCurrencyId(item.getOutputCurrencyId());
		calResultVO.setCalAmountValue(value);
		calResultVO.setOriAmountValue(itemValue);
		calResultVO.setExRateType(info.getQuoteType());
		calResultVO.setExRateValue(info.getExchangeRate());
		
		return calResultVO;
	}

	/**
	 * 累计补扣补缴识别取重核算任务对应各期间的扣税项目结果
	 * @param calTaskId
	 * @param retroCal
	 * @param calType
	 * @param needSaveSalaryItemList 
	 * @param salaryItemIdList 
	 */
	private void handleRetroTaxResultItemData(String calTaskId, boolean retroCal, String calType, List<String> needSaveSalaryItemList, List<Long> salaryItemIdList) {
		logger.info("handleRetroTaxResultItemData calType:{},retroCal:{}",calType,retroCal);
		// Runs only for retro calculations of calType "cal"; any other run leaves slItemResultMap
		// as the override steps left it.
		if (!retroCal || !SWCStringUtils.equals("cal", calType)) {
			return;
		}
		
		// 获取累计补扣补缴的源任务id
		Long srcTaskId = querySrcTaskByRetroTask(calTaskId);
		logger.info("srcTaskId:{}",srcTaskId);
		// 0 is the sentinel from querySrcTaskByRetroTask for a task with no source task link.
		if (srcTaskId == 0L) {
			return;
		}

		// 获取要填充到slItemResultMap中的薪酬项目id及其编码
		Map<Long, String> taxResultItemMap = assembleTaxResultItemMap(salaryItemIdList);
		logger.info("taxResultItemMap:{}",taxResultItemMap.toString());
		// Only rule items whose taxtag is "2" are refilled from the source task.
		if (taxResultItemMap.size() == 0) {
			return;
		}
		
		Set<String> hasDataItemCodeset = new HashSet<>(16);

		// 从源任务中查人员对应的，要填充的薪酬项目的薪酬要素结果值
		Map<Long, Map<String, Object>> srcTaxResultItemDataMap = assembleSrcTaxResultItemDataMap(srcTaskId, taxResultItemMap.keySet());
		logger.info("srcTaxResultItemDataMap:{}",srcTaxResultItemDataMap.toString());
		// No source results means nothing is added and needSaveSalaryItemList is left unchanged.
		if (srcTaxResultItemDataMap.size() == 0) {
			return;
		}
		
		Map<String, Object> itemResultMap = null;
		for (Map.Entry<Long, Map<String, Object>> personItemDataEntry : srcTaxResultItemDataMap.entrySet()) {
			Long personId = personItemDataEntry.getKey();
			Map<String, Object> itemDataMap = personItemDataEntry.getValue();
			// Runs after currency conversion, so source task values replace any override already
			// stored under the same item code.
			itemResultMap = slItemResultMap.computeIfAbsent(personId, single -> new HashMap<>(16));
			itemResultMap.putAll(itemDataMap);
			hasDataItemCodeset.addAll(itemDataMap.keySet());
		}
		// 重新写入的薪酬项目结果也需要保存
		needSaveSalaryItemList.addAll(hasDataItemCodeset);
		logger.info("slItemResultMap:{}",slItemResultMap.toString());
		logger.info("needSaveSalaryItemList:{}",needSaveSalaryItemList);
	}
	
	/**
	 * 从源任务中查人员对应的，要填充的薪酬项目的薪酬要素结果值
	 * @param srcTaskId
	 * @param itemIds
	 * @return
	 */
	private Map<Long, Map<String, Object>> assembleSrcTaxResultItemDataMap(Long srcTaskId, Set<Long> itemIds) {
		Map<Long, Map<String, Object>> personItemResultMap = new HashMap<>(16);
		// Results are looked up by the source task's person ids, then mapped back to this task's
		// persons through the shared salary file id.
		CalResultQueryService calResultQueryService = CalResultQueryService.get();

		// 查累计补扣补缴涉及到的人员
		SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
		// Loads this task's persons together with their salary file ids.
		QFilter filter = new QFilter("id", QCP.in, calPersonIdList);
		DynamicObjectCollection retroPersonFileObjs = personHelper.queryOriginalCollection("id,salaryfile.id",
				filter.toArray());
		// No persons means an empty map. Below, toMap keys persons by salary file id, and two
		// persons with the same file would make it throw IllegalStateException.
		if (SWCListUtils.isEmpty(retroPersonFileObjs)) {
			return personItemResultMap;
		}

		// 建立retro任务人员与薪酬档案id的映射关系
		Map<Long, Long> retroFilePersonMap = retroPersonFileObjs.stream()
				.collect(Collectors
						.toMap(personFile -> personFile.getLong("salaryfile.id"), personFile -> personFile.getLong("id")));

		// 查源任务下的人员
		QFilter personFilter = new QFilter("caltask.id", QCP.equals, srcTaskId);
		// Limits source task persons to the salary files present in this retro task.
		personFilter.and("salaryfile.id", "in", retroFilePersonMap.keySet());
		DynamicObjectCollection personFileObjs = personHelper.queryOriginalCollection("id,salaryfile.id",
				personFilter.toArray());
		if (SWCListUtils.isEmpty(personFileObjs)) {
			return personItemResultMap;
		}

		// 建立源任务的calperson与薪酬档案的映射关系
		Map<Long, Long> srcPersonFileMap = personFileObjs.stream().collect(
				Collectors.toMap(personFile -> personFile.getLong("id"), personFile -> personFile.getLong("salaryfile.id")));

		// 查最新的所有薪酬项目信息
		Map<Long, Map<String, Object>> calItemMap = calResultQueryService
				.getCalItemMap(SalaryItemTypeEnum.ITEMSL.getCode(), new ArrayList<>(itemIds));
		// Item metadata supplies each item's unique code and output currency; without it nothing
		// can be mapped.
		if (calItemMap == null || calItemMap.size() == 0) {
			return personItemResultMap;
		}

		// 查源任务下人员的所有薪酬项目的薪酬要素结果值
		Map<Long, Map<Long, Object>> salaryResultMap = calResultQueryService
				.getSalaryResult(new ArrayList<>(srcPersonFileMap.keySet()), new ArrayList<>(itemIds));
		// Keyed by source person id, then item id.
		if (salaryResultMap == null || salaryResultMap.size() == 0) {
			return personItemResultMap;
		}

		// 需要转换汇率，目标币别取本规则的保存任务信息
		Map<String, Object> calTaskMap = calParam.getCalParamMap().getCalTaskMap();
		// The target currency and rate table come from this task, not the source task.
		Long calCurrencyId = MapUtils.getLong(calTaskMap, "calCurrencyId");
		Long exratetableId = MapUtils.getLong(calTaskMap, "exratetableId");
		String exrateDateStr = (String) calTaskMap.get("exratedate");
		Date exratedate = null;
		// An empty date string leaves exratedate null and is passed on as such.
		if (SWCStringUtils.isNotEmpty(exrateDateStr)) {
			try {
				exratedate = SWCDateTimeUtils.parseDate(exrateDateStr, "yyyy-MM-dd");
			} catch (ParseException e) {
				logger.error("assembleSrcTaxResultItemDataMap exratedate formate error!", e);
				// A badly formatted date aborts the fetch with a business error that wraps the
				// parse failure.
				throw new KDBizException(e, new ErrorCode("", e.getMessage()));
			}
		}

		// 遍历整理
		Map<String, Object> itemInfoMap = null;
		for (Entry<Long, Map<Long, Object>> resultEntry : salaryResultMap.entrySet()) {
			Long srcPersonId = resultEntry.getKey();
			Map<Long, Object> itemResultMap = resultEntry.getValue();
			// 获取源人员对应的薪酬档案
			Long fileId = srcPersonFileMap.get(srcPersonId);
			// Skips source persons whose salary file has no counterpart person in this task, and
			// persons with no results.
			if (fileId == null || retroFilePersonMap.get(fileId) == null || itemResultMap.size() == 0) {
				continue;
			}
			// 通过薪酬档案找到新任务的retro任务人员
			Long retroPersonId = retroFilePersonMap.get(fileId);
			// 处理人员的薪酬项目结果值
			Map<String, Object> itemDataMap = personItemResultMap.computeIfAbsent(retroPersonId,
					single -> new HashMap<>(16));
			for (Entry<Long, Object> itemEntry : itemResultMap.entrySet()) {
				Long itemId = itemEntry.getKey();
				// 获取薪酬要素详情
				itemInfoMap = calItemMap.get(itemId);
				// Items without metadata and null values are skipped, so a null never overwrites
				// an existing value.
				if (itemInfoMap == null || itemEntry.getValue() == null) {
					continue;
				}
				// 有输出币别时按汇率转换结果值
				String itemCode = (String) itemInfoMap.get("uniqueCode");
				Long outputCurrencyId = (Long) itemInfoMap.get("outputCurrencyId");
				// A null or 0 output currency means the value is copied as is, keyed by unique
				// code.
				if (outputCurrencyId == null || outputCurrencyId == 0L) {
					itemDataMap.put(itemCode, itemEntry.getValue());
				} else {
					BigDecimal value = (BigDecimal) itemEntry.getValue();
					// The conversion returns a plain string that is turned back into a BigDecimal.
					// It shares exrateCacheMap with the override conversion.
					String itemVal = CalOperationHelper.dealExrateItemValue(outputCurrencyId, calCurrencyId,
							exratetableId, exratedate, value.toPlainString(), exrateCacheMap, null, null);
					// Example: source person 11 and retro person 21 share salary file 500, so
					// person 11's values are stored under 21.
					itemDataMap.put(itemCode, new BigDecimal(itemVal));
				}
			}
		}
		// Keyed by this task's person ids, matching the keys of slItemResultMap.
		return personItemResultMap;
	}

	/**
	 * 获取要填充到slItemResultMap中的薪酬项目id及其编码
	 * @param salaryItemIdList
	 * @return
	 */
	private Map<Long, String> assembleTaxResultItemMap(List<Long> salaryItemIdList) {
		// Reads the item master for the rule's items to find those tagged for the retro tax
		// refill.
		SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
		QFilter filter = new QFilter("id", QCP.in, salaryItemIdList);
		// Combined with the id filter, so only rule items with this tag are returned.
		filter.and("taxtag", QCP.equals, "2");

		DynamicObjectCollection itemObjs = itemHelper.queryOriginalCollection("id,uniquecode", new QFilter[] {filter});
		if (SWCListUtils.isEmpty(itemObjs)) {
			return new HashMap<>(0);
		}
		// Item id to unique code; ids are unique in the item table, so toMap meets no duplicate
		// keys here.
		return itemObjs.stream()
				.collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("uniquecode")));
	}
	
	/**
	 * 查询重核算任务对应的源任务id，查不到时返回0，说明当前不是累计补扣补缴
	 * @param calTaskId
	 * @return
	 */
	private Long querySrcTaskByRetroTask(String calTaskId) {
		SWCDataServiceHelper retroTaskRefHelper = new SWCDataServiceHelper("hsas_retrotaskref");
		// The task id arrives as a string and must be numeric; Long.valueOf throws otherwise.
		QFilter filter = new QFilter("retrotask.id",QCP.equals,Long.valueOf(calTaskId));
		DynamicObject retroTaskRefObj =retroTaskRefHelper.queryOriginalOne("srctask.id",new QFilter[] {filter});
		if (retroTaskRefObj == null) {
			// No link row means this task has no source task.
			return 0L;
		}
		return retroTaskRefObj.getLong("srctask.id");
	}

	private void invokeFetchCalResultCoverData(List<Long> salaryItemIdList) {
		logger.info("invokeFetchCalResultCoverData start");
		// The event holds the live override maps, so any changes the plugin makes flow into the
		// currency conversion that follows.
		FetchResultCoverEventArgs event =
				new FetchResultCoverEventArgs(Long.parseLong(calParam.getCalTaskId()),calPersonIdList,
						salaryItemIdList,coverResultMap,coverSectionResultMap);

		// 调用plugin扩展
		ISalaryCalExtPlugin salaryCalExtPlugin = new SalaryCalExtPlugin();
		// SalaryCalExtPlugin is the default implementation handed to the proxy for the extension
		// point interface.
		HRPluginProxy<ISalaryCalExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(salaryCalExtPlugin, ISalaryCalExtPlugin.class,
				"kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin", null);
		// The lambda returns null because the call has no result to pass back.
		hrPluginProxy.callReplaceIfPresent(plugin -> {
			plugin.onFetchCalResultCoverData(event);
			return null;
		});
		logger.info("invokeFetchCalResultCoverData end");
	}
	
	/**
	 * 检查核算结果覆盖数据中是否有被移除的薪酬项目，如果有则给对应人员添加提示
	 * @param removedCoverItemIds 被移除的薪酬项目ID集合
	 */
	private void addCalTipForAffectedPersons(Set<Long> removedCoverItemIds) {
		logger.info("addCalTipForAffectedPersons begin, calBatchId={}, removedCoverItemIds size={}",
				calParam.getCalBatchId(), removedCoverItemIds.size());
		
		// 找出受影响的人员ID
		Set<Long> affectedPersonIds = new HashSet<>();
		
		// 1. 检查 hsas_calresultcoverdata 表
		SWCDataServiceHelper coverHelper = new SWCDataServiceHelper("hsas_calresultcoverdata");
		// Both override tables are checked with the same filter, and item group control is
		// ignored, so any stored row for a removed item counts.
		QFilter coverFilter = new QFilter("calperson", QCP.in, calPersonIdList);
		coverFilter.and("salaryitem.id", QCP.in, new ArrayList<>(removedCoverItemIds));
		DynamicObjectCollection coverData = coverHelper.queryOriginalCollection("calperson", 
				new QFilter[] {coverFilter});
		for (DynamicObject obj : coverData) {
			affectedPersonIds.add(obj.getLong("calperson"));
		}
		
		// 2. 检查 hsas_proratecoverdata 表（按比例核算数据）
		SWCDataServiceHelper prorationHelper = new SWCDataServiceHelper("hsas_proratecoverdata");
		// Proration overrides count too; a person found in both tables is kept once by the set.
		QFilter prorationFilter = new QFilter("calperson", QCP.in, calPersonIdList);
		prorationFilter.and("salaryitem.id", QCP.in, new ArrayList<>(removedCoverItemIds));
		DynamicObjectCollection prorationData = prorationHelper.queryOriginalCollection("calperson",
				new QFilter[] {prorationFilter});
		for (DynamicObject obj : prorationData) {
			affectedPersonIds.add(obj.getLong("calperson"));
		}
		
		logger.info("addCalTipForAffectedPersons: affected persons count={}", affectedPersonIds.size());
		
		// Removed items with no stored overrides for these persons add no tips.
		if (affectedPersonIds.isEmpty()) {
			return;
		}
		
		// 添加提示信息
		String msg = ResManager.loadKDString(
				"计算时使用了新版本的计算规则，原有的计算结果覆盖数据不可再使用，请检查计算结果覆盖数据并进行相应调整。",
				"CalCalPersonFormPlugin_11", "swc-hsas-formplugin");
		
		// The tip map belongs to calParam, so tips added here travel with the calculation
		// parameters.
		Map<Long, List<CalTipMessage>> calTipMessageMap = calParam.getCalTipMessageMap();
		for (Long calPersonId : affectedPersonIds) {
			// Appends rather than replaces, so tips from earlier steps stay; one tip is added per
			// affected person.
			List<CalTipMessage> tempList = calTipMessageMap.computeIfAbsent(calPersonId, k -> new ArrayList<>(10));
			CalTipMessage tempObj = new CalTipMessage();
			tempObj.setMessage(msg);
			tempObj.setCalPersonId(calPersonId);
			tempObj.setType(CalTipsTypeEnum.CALRESULTCOVER_NEED_HANDLE.getCode());
			tempList.add(tempObj);
		}
		
		logger.info("addCalTipForAffectedPersons end, calBatchId={}", calParam.getCalBatchId());
	}

	/**
	 * 处理按比例核算的覆盖值
	 * @param salaryItemIdList
	 * @param isItemGroupControl
	 */
	private void handleProrationCoverData(List<Long> salaryItemIdList, boolean isItemGroupControl) {

		// Proration overrides are read only when the parameter cache marks proration calculation
		// with "1".
		if(!"1".equals(calParam.getCalParamMap().getProrationCal())) {
			return;
		}
		
		logger.info("handleProrationCoverData begin,calBatchId = {}", calParam.getCalBatchId());
		
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
		// Uses the same allowed item list as handleCoverData.
		QFilter filter = new QFilter("calperson", QCP.in, calPersonIdList);
		filter.and("salaryitem.id", QCP.in, salaryItemIdList);

		String fields = "calperson,salaryfile.id,salaryitem.id,salaryitem.uniquecode,salaryitem.datatype.id,covervalue,startdate,enddate";
		// covervalue is stored as a BigDecimal for every row, whatever the item's data type.
		DynamicObjectCollection data = helper.queryOriginalCollection(fields, new QFilter[] {filter});
		if (data.size() == 0) {
			return;
		}
		
		Map<String, Map<String, Object>> itemSectionMap = null;
		Map<String, Object> dataRangeMap = null;
		Set<Long> itemIdSet = null;
		for (DynamicObject obj : data) {
			// A salary file missing from fileItemMap gets an empty set, so under group control all
			// of its rows are skipped.
			itemIdSet = fileItemMap.get(obj.getLong("salaryfile.id"));
			if(itemIdSet == null) {
				itemIdSet = new HashSet<>(0);
			}

			// With group control off, every row of an allowed item is kept.
			if(isItemGroupControl && !itemIdSet.contains(obj.getLong("salaryitem.id"))) {
				continue;
			}

			// Person and item maps are reused when present and written back below, so new ones get
			// attached.
			itemSectionMap = coverSectionResultMap.getOrDefault(obj.getLong("calperson"), new HashMap<>(16));
			dataRangeMap = itemSectionMap.getOrDefault(obj.getString("salaryitem.uniquecode"), new HashMap<>(16));
			// The start and end dates form the range key, which must match the keys used in
			// slItemSectionResultMap for the merge to line up.
			String dataRange = CalUtils.getDataRange(obj.getDate("startdate"), obj.getDate("enddate"));
			
			// Two rows for the same person, item and range leave the later row's value.
			dataRangeMap.put(dataRange,obj.getBigDecimal("covervalue"));
			
			itemSectionMap.put(obj.getString("salaryitem.uniquecode"), dataRangeMap);
			coverSectionResultMap.put(obj.getLong("calperson"), itemSectionMap);
		}

		logger.info("handleProrationCoverData end,calBatchId = {}", calParam.getCalBatchId());
	}

	/**
	 * 过滤允许覆盖的薪酬项目ID列表
	 * @param salaryItemIdList 规则中的所有项目ID
	 * @return 允许覆盖的项目ID列表
	 */
	private List<Long> filterAllowCoverItemIds(List<Long> salaryItemIdList) {
		// 从计算规则中获取允许覆盖的项目ID列表
		List<Long> allowCoverItemIdList = queryAllowCoverItemIdListFromRule();
		
		// An empty list, such as a rule where no entry is flagged, is treated like a missing one
		// and goes to the fallback below.
		if (allowCoverItemIdList != null && !allowCoverItemIdList.isEmpty()) {
			// 再过滤掉被移除的项目
			Set<Long> removedCoverItemIds = calParam.getRemovedCoverItemIds();
			if (removedCoverItemIds != null && !removedCoverItemIds.isEmpty()) {
				// Removed items win over the rule's allow flag. Example: allowed {1,2,3} with
				// removed {2} gives [1,3].
				allowCoverItemIdList = allowCoverItemIdList.stream()
						.filter(id -> !removedCoverItemIds.contains(id))
						.collect(Collectors.toList());
			}
			return allowCoverItemIdList;
		}
		
		// 兜底：如果规则中没有allowresultcover信息，使用calParam中的removedCoverItemIds过滤
		Set<Long> removedCoverItemIds = calParam.getRemovedCoverItemIds();
		// Fallback: the rule's whole item list minus removed items, so every remaining item may be
		// overridden.
		if (removedCoverItemIds != null && !removedCoverItemIds.isEmpty()) {
			logger.info("filterAllowCoverItemIds fallback: use removedCoverItemIds to filter, calBatchId={}", 
					calParam.getCalBatchId());
			return salaryItemIdList.stream()
					.filter(id -> !removedCoverItemIds.contains(id))
					.collect(Collectors.toList());
		}
		
		// With no rule flags and nothing removed, every rule item is queried for overrides.
		return salaryItemIdList;
	}
	
	/**
	 * 从计算规则中获取允许覆盖的项目ID列表
	 * @return 允许覆盖的项目ID列表，如果获取失败返回null
	 */
	private List<Long> queryAllowCoverItemIdListFromRule() {
		Map<String, Object> calTaskMap = calParam.getCalParamMap().getCalTaskMap();
		// Each null return below sends filterAllowCoverItemIds to its fallback.
		if (calTaskMap == null) {
			return null;
		}
		Object calRuleHisVidObj = calTaskMap.get("calRuleHisId");
		// The calRuleHisId value is cast to Long below, so it must be stored as a Long.
		if (calRuleHisVidObj == null) {
			logger.info("queryAllowCoverItemIdListFromRule: calRuleHisVid not found in calTaskMap, calBatchId={}", calParam.getCalBatchId());
			return null;
		}
		Long calRuleHisVid = (Long) calRuleHisVidObj;
		// 0 is treated like a missing rule version.
		if (calRuleHisVid == null || calRuleHisVid == 0) {
			return null;
		}
		try {
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
			// Loads the rule version by id, including its item entries.
			DynamicObject calRulev = helper.queryOne(calRuleHisVid);
			if (calRulev == null) {
				logger.info("queryAllowCoverItemIdListFromRule: calRulev is null for vid={}, calBatchId={}", calRuleHisVid, calParam.getCalBatchId());
				return null;
			}
			DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
			if (SWCListUtils.isEmpty(calRuleItemEntry)) {
				return null;
			}
			List<Long> allowCoverItemIdList = new ArrayList<>(10);
			for (DynamicObject item : calRuleItemEntry) {
				// Only entries whose flag equals "1" are taken; any other value, null included,
				// means not allowed.
				if (SWCStringUtils.equals(ALLOWRESULTCOVER_TRUE, item.getString("allowresultcover"))) {
					long itemId = item.getLong("salaryitem.id");
					// Entries without a linked item read as id 0 and are ignored.
					if (itemId != 0) {
						allowCoverItemIdList.add(itemId);
					}
				}
			}
			logger.info("queryAllowCoverItemIdListFromRule: allowCoverItemIdList size={}, calRuleHisVid={}, calBatchId={}",
					allowCoverItemIdList.size(), calRuleHisVid, calParam.getCalBatchId());
			return allowCoverItemIdList;
		} catch (Exception e) {
			// Any failure while loading the rule is logged and turned into null, so the fallback
			// filter is used instead of failing the calculation.
			logger.error("queryAllowCoverItemIdListFromRule error, calRuleHisVid={}, calBatchId={}", 
					calRuleHisVid, calParam.getCalBatchId(), e);
			return null;
		}
	}

	private boolean isItemGroupControl() {
		// Group control is off when the parameter is missing or empty.
		Map<String, Object> paramDataMap = SWCSalaryParameterServiceHelper.getSalaryParam(ITEMGROUPCNTROLCFGID);
		if (paramDataMap == null || paramDataMap.size() == 0) {
			return false;
		}
		// A missing flag also counts as off.
		Boolean enableControl = (Boolean) paramDataMap.get("enablecontrol");
		if (enableControl == null) {
			return false;
		}
		return enableControl;
	}

	/**
	 * 处理覆盖值
	 * @param salaryItemIdList
	 * @param isItemGroupControl
	 */
	private void handleCoverData(List<Long> salaryItemIdList, boolean isItemGroupControl) {
		logger.info("handleCoverData begin,calBatchId = {}", calParam.getCalBatchId());
		
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
		// Persons and allowed items are combined in one query; each row is a single override for
		// one person and item.
		QFilter filter = new QFilter("calperson", QCP.in, calPersonIdList);
		filter.and("salaryitem.id", QCP.in, salaryItemIdList);

		String fields = "calperson,salaryfile.id,salaryitem.id,salaryitem.uniquecode,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
		DynamicObjectCollection coverDataList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
		if(coverDataList.size() == 0) {
			return;
		}
		
		Set<Long> itemIdSet = null;
		Map<String, Object> itemResultMap = null;
		for (DynamicObject coverData : coverDataList) {
			// A file missing from fileItemMap gets an empty set, so under group control all of its
			// overrides are dropped.
			itemIdSet = fileItemMap.get(coverData.getLong("salaryfile.id"));
			if(itemIdSet == null) {
				itemIdSet = new HashSet<>(0);
			}

			// Drops overrides for items outside the salary file's allowed set when group control
			// is on.
			if(isItemGroupControl && !itemIdSet.contains(coverData.getLong("salaryitem.id"))) {
				continue;
			}

			// Keyed by the item's unique code, the same key the rule settings and slItemResultMap
			// use; a later row for the same person and item replaces an earlier one.
			itemResultMap = coverResultMap.getOrDefault(coverData.getLong("calperson"), new HashMap<>(16));
			// The value type follows the item's data type, so one map mixes BigDecimal, String,
			// Date and null.
			itemResultMap.put(coverData.getString("salaryitem.uniquecode"), getItemValueByDataType(coverData));
			coverResultMap.put(coverData.getLong("calperson"), itemResultMap);
		}

		logger.info("handleCoverData end,calBatchId = {}", calParam.getCalBatchId());
	}

	/**
	 * 根据数据类型抽取相应数值
	 * @param obj
	 * @return
	 */
	private Object getItemValueByDataType(DynamicObject obj) {
		// Picks the column that matches the item's data type.
		long dataType = obj.getLong("salaryitem.datatype.id");
		Object value;
		if(DataTypeEnum.NUMBERIC.getDbId() == dataType) {
			value = obj.getBigDecimal("numvalue");
		}else if (DataTypeEnum.AMOUNT.getDbId() == dataType) {
			// Amount overrides use the calculation-currency amount column, which
			// convertCoverResultData later treats as the amount to convert.
			value = obj.getBigDecimal("calamountvalue");
		}else if (DataTypeEnum.STRING.getDbId() == dataType) {
			value = obj.getString("textvalue");
		}else if (DataTypeEnum.DATE.getDbId() == dataType) {
			value = obj.getDate("datevalue");
		}else {
			// An unrecognized data type yields null, and that null is still stored as the override
			// value.
			value = null;
		}
		return value;
	}
	
	/**
	 * Returns the caller's map, which now holds the merged and converted proration values.
	 */
	public Map<Long, Map<String, Map<String, Object>>> getSlItemSectionResultMap() {
		return slItemSectionResultMap;
	}

	/**
	 * Returns the caller's map, which now holds overrides and any retro tax values.
	 */
	public Map<Long, Map<String, Object>> getSlItemResultMap() {
		return slItemResultMap;
	}

	/**
	 * Only persons with at least one converted amount appear here.
	 */
	public Map<Long, Map<String, CalResultVO>> getAmountResultCoverMap() {
		return amountResultCoverMap;
	}

	/**
	 * Filled only by proration overrides that needed currency conversion.
	 */
	public Map<Long, Map<String, Map<String, CalResultVO>>> getAmountSectionResultCoverMap() {
		return amountSectionResultCoverMap;
	}

	/**
	 * Live map of raw proration overrides, after any plugin changes.
	 */
	public Map<Long, Map<String, Map<String, Object>>> getCoverSectionResultMap() {
		return coverSectionResultMap;
	}

	/**
	 * Replaces the proration override map; fetchCalResultCoverData fills and reads this field, so
	 * a replacement takes effect only if set before that call.
	 */
	public void setCoverSectionResultMap(Map<Long, Map<String, Map<String, Object>>> coverSectionResultMap) {
		this.coverSectionResultMap = coverSectionResultMap;
	}

	/**
	 * Live map of raw plain overrides, before currency conversion.
	 */
	public Map<Long, Map<String, Object>> getCoverResultMap() {
		return coverResultMap;
	}

	/**
	 * Same rule as the other setter: it must be set before fetchCalResultCoverData for the
	 * replacement to be used.
	 */
	public void setCoverResultMap(Map<Long, Map<String, Object>> coverResultMap) {
		this.coverResultMap = coverResultMap;
	}

}
