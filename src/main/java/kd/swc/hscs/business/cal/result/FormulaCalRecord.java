/*
 * Persists one calculation batch of payroll results. The batch result arrives either as JSON in an
 * app cache (saveCalResultData) or as an object (saveCalResultDataForSync). Both paths narrow the
 * person list to those still eligible, index the result lists by calculation person id into
 * instance maps, and save the persons chunk by chunk, each chunk in its own new transaction. A
 * chunk writes item values, person states, accumulator details and results, insurance and
 * special-deduction usage, messages, detail logs and retro results; if its save fails,
 * compensating writes undo business-data usage, retro tasks and third-party tax data. Per-chunk
 * counters roll up into cumulative counters, the shared progress cache and a final operation
 * record, after which tax push, tax resource release and the after-calculation extension event
 * run. An instance serves one batch: translateResultToMap must fill the shared maps before any
 * chunk is processed.
 */
package kd.swc.hscs.business.cal.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ISalaryCalExtPlugin;
import kd.sdk.swc.hscs.common.events.AfterSalaryCalEventArgs;
import kd.swc.hsbp.business.cal.helper.RetroCalHelper;
import kd.swc.hsbp.business.cntax.taxwithhold.GenTaxWithholdDclService;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxDirectServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.CalTipsTypeEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.bizdata.BizDataServiceHelper;
import kd.swc.hscs.business.cal.check.TaxWithHoldCheckService;
import kd.swc.hscs.business.cal.fetchdata.FetchTrdTaxItemDataService;
import kd.swc.hscs.business.cal.fetchdata.helper.DataReaderCalHelper;
import kd.swc.hscs.business.cal.helper.CalOperationHelper;
import kd.swc.hscs.business.cal.result.calitemhandle.SaveCalItemHelper;
import kd.swc.hscs.business.cal.result.calitemhandle.SaveCalItemService;
import kd.swc.hscs.business.cal.rollback.helper.RollBackCalFilterService;
import kd.swc.hscs.business.cal.service.CalDecAdjRelService;
import kd.swc.hscs.business.cal.service.RetroService;
import kd.swc.hscs.business.cal.service.TaxDirectConnectCalService;
import kd.swc.hscs.business.cal.tax.service.TaxDataPushService;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.business.thread.CalResultCheckTask;
import kd.swc.hscs.common.enums.OperationTypeEnum;
import kd.swc.hscs.common.vo.BatchCalResultParamVO;
import kd.swc.hscs.common.vo.CalMessage;
import kd.swc.hscs.common.vo.CalOperationVO;
import kd.swc.hscs.common.vo.CalRecordVO;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultItemRel;
import kd.swc.hscs.common.vo.CalResultVO;
import kd.swc.hscs.common.vo.CalTipMessage;
import kd.swc.hscs.common.vo.acc.AccDetailsVO;
import kd.swc.hscs.common.vo.acc.AccInfo;

import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds mutable per-batch state (counters, result maps, the push list and the rate cache) that its
 * methods change without synchronization, so each task, record and batch triple gets its own
 * instance, and its methods run one after another on one thread.
 */
public class FormulaCalRecord {

	private static final Log logger = LogFactory.getLog(FormulaCalRecord.class);

	private Long taskId;// 计算任务id

	private Long recordId;// 计算批次id

	private Long batchId;// 计算子任务id

	private Date startDate;// 开始时间

	/**
	 * Reset to zero at the start of every chunk in batchDealCalResult and adjusted by setCalState
	 * when a successful person turns out to have no saved result; after each chunk the value is
	 * added to sumSuccessCount.
	 */
	private int successCount;// 计算成功和推送成功的人员数量

	private int failCount;// 计算失败和推送失败的人员数量

	/**
	 * Running totals over all chunks of this instance, reported in the CalOperation record;
	 * handleNotFoundCalResult assigns them outright instead of adding to them.
	 */
	private int sumSuccessCount;// 每批保存后累计的计算成功的人员数量

	private int sumFailCount;// 每批保存后累计的计算失败的人员数量

	/**
	 * Captured once from the constructing thread's RequestContext and used in log lines and in the
	 * after-calculation event.
	 */
	private String traceId;// 链路跟踪id

	/**
	 * Grows across chunks with the ids whose save committed; a chunk whose save failed adds none,
	 * because its success list is emptied first. The whole list goes to the tax push after the
	 * last chunk.
	 */
	private List<Long> pushTaxCalPersonIdList; // 保存成功的计算人员

	/**
	 * Exchange rates keyed by "targetCurrencyId@sourceCurrencyId" and kept for the life of the
	 * instance, so each currency pair is fetched from ExchangeRateHelper at most once per batch; a
	 * pair with no rate throws instead of being cached.
	 */
	private Map<String, ExchangeRateInfo> exrateCacheMap;

	/**
	 * When true, each person's outcome is also collected into responseMap for a synchronous
	 * caller; asynchronous runs skip that work.
	 */
	private boolean isSyncCal = false;

	// 需重算税款记录
	private boolean regenTaxWihtHold;

	/**
	 * Map owned by the caller that receives per-person response entries in sync mode; it is also
	 * handed to TaxDataPushService for the tax push.
	 */
	private Map<Long, Map<String, Object>> responseMap;

	/**
	 * The maps below are filled by translateResultToMap from one BatchCalResultParamVO and read by
	 * batchDealCalResult for every chunk; apart from this one and accInfoMap, each groups several
	 * entries per calculation person id.
	 */
	private Map<Long, CalRecordVO> calRecordMap;

	private Map<Long, List<CalResultVO>> calResultMap;

	private Map<Long, List<CalResultItem>> calResultItemMap;

	private Map<Long, List<AccDetailsVO>> accDetailsMap;

	private Map<Long, List<CalMessage>> calMessageMap;

	private Map<Long, List<CalTipMessage>> calTipMessageMap;

	private Map<Long, List<CalResultItemRel>> calResultItemRelMap;

	/**
	 * Keyed by accumulator id, not by person; handleAccDetailsData looks up each detail's AccInfo
	 * here to get its precision, data type and rounding.
	 */
	private Map<Long, AccInfo> accInfoMap;

	/**
	 * Starts the clock for the CalOperation record and zeroes all counters. The trace id is read
	 * from RequestContext.get(), so the constructor needs a thread with a request context.
	 */
	public FormulaCalRecord(Long taskId, Long recordId, Long batchId, boolean isSyncCal,
			Map<Long, Map<String, Object>> responseMap) {
		super();
		this.taskId = taskId;
		this.recordId = recordId;
		this.batchId = batchId;
		this.startDate = new Date();
		this.successCount = 0;
		this.failCount = 0;
		this.sumFailCount = 0;
		this.sumSuccessCount = 0;
		this.traceId = RequestContext.get().getTraceId();
		this.pushTaxCalPersonIdList = new ArrayList<Long>();
		exrateCacheMap = new HashMap<>();
		this.isSyncCal = isSyncCal;
		this.responseMap = responseMap;
	}

	/**
	 * 批量保存计算结果
	 *
	 * @param cacheKey
	 * @param calType
	 * @param resultCheck
	 * @param calPersonIdList
	 * @param retroCal
	 */
	public void saveCalResultData(String cacheKey, String calType, boolean resultCheck, List<Long> calPersonIdList,
			boolean retroCal) {
		// Entry point for asynchronous batches. The result JSON lives under the sub-key
		// result_cache_key of the cache named by cacheKey. That sub-key is removed after
		// termination, when nothing is left to process, and after a normal save, so the same
		// cached result is not processed twice.
		logger.info("saveCalResultData begin,calBatchId={},traceId={},time={},calPersonIdList size={},calType = {}",
				batchId, traceId, System.currentTimeMillis(), calPersonIdList.size(), calType);
		// 1.从缓存中获取计算结果
		ISWCAppCache resultCache = SWCAppCache.get(cacheKey);
		// 2.如果当前是终止计算，则计算结果缓存中的数据不再进行业务处理
		if (CalUtils.isTerminationCal(recordId)) {
			resultCache.remove("result_cache_key");
			return;
		}
		// 3.过滤掉已经处理过的人员
		DynamicObject[] calPersonArray = getCalPersonList(calPersonIdList, calType);
		// The repeat count is the number of ids that getCalPersonList dropped; for example, 200
		// ids of which 190 are still eligible logs 10.
		logger.info("calBatchId={},total size is {},can deal data size is {},repeat data size is {}", batchId,
				calPersonIdList.size(), calPersonArray.length, calPersonIdList.size() - calPersonArray.length);
		// If every person was already handled there is nothing to save, and the cached result is
		// discarded.
		if (calPersonArray.length == 0) {
			resultCache.remove("result_cache_key");
			return;
		}
		// 4、根据key从缓存中获取数据json，初始重试次数为0
		String batchResultJson = getResultDataFromCache(resultCache, 0);

		logger.info("batchResultJson is {}", batchResultJson);
		// 是否从缓存获取到了结果
		if (SWCStringUtils.isEmpty(batchResultJson)) {
			logger.info("Get calResult is null from redis,traceId={},batchId={}", traceId, batchId);
			String failMsg = ResManager.loadKDString("缓存中间件出现异常，从缓存中没有获取到计算结果，请联系管理员。", "FormulaCalRecord_3",
					"swc-hscs-business");
			// 如果缓存获取不到结果数据，则记录异常
			handleNotFoundCalResult(calPersonArray, calType, failMsg);
			return;
		}
		// 5、从缓存中获取到了结果才会进行转换处理 将string转为对象
		BatchCalResultParamVO batchResult = SerializationUtils.fromJsonString(batchResultJson,
				BatchCalResultParamVO.class);

		// 6.循环处理每个人员的计算结果
		commonSaveCalResult(calType, resultCheck, calPersonIdList, retroCal, calPersonArray, batchResult);

		// 7、清除结果缓存
		resultCache.remove("result_cache_key");
		logger.info("saveCalResultData end,calBatchId={},traceId={},time={},calType = {}", batchId, traceId,
				System.currentTimeMillis(), calType);
	}

	/**
	 * 根据key从缓存中获取数据json，失败时重试
	 *
	 * @param resultCache
	 * @param size
	 * @return
	 */
	private String getResultDataFromCache(ISWCAppCache resultCache, int size) {
		// Retries by recursion: each failed read increments size and calls again, and the failure
		// that brings size to 4 is logged and rethrown, so at most four reads are made. A read
		// that returns null without throwing is not retried.
		String batchResultJson = null;
		try {
			batchResultJson = resultCache.get("result_cache_key", String.class);
		} catch (Exception ex) {
			size++;
			logger.info("getResultDataFromCache retry size : {}", size);
			// Trace: failures at size 0, 1 and 2 recurse with 1, 2 and 3; a failure at size 3
			// makes size 4 and the exception leaves the method.
			if (size >= 4) {
				logger.error("getResultDataFromCache error", ex);
				throw ex;
			}
			batchResultJson = getResultDataFromCache(resultCache, size);
		}
		return batchResultJson;
	}

	/**
	 * 同步计算 - 保存CalRecord、CalResult、AccDetails、CalMessage、CalTipMessage等数据
	 *
	 * @param calType
	 * @param resultCheck
	 * @param calPersonIdList
	 * @param retroCal
	 * @param batchResult
	 */
	public void saveCalResultDataForSync(String calType, boolean resultCheck, List<Long> calPersonIdList,
			boolean retroCal, BatchCalResultParamVO batchResult) {
		// 过滤掉已经处理过的人员
		DynamicObject[] calPersonArray = getCalPersonList(calPersonIdList, calType);
		// Synchronous path: the result object is passed in, so there is no cache to read or clear.
		// Persons no longer eligible are dropped the same way as in the cached path, and an empty
		// remainder saves nothing.
		if (calPersonArray.length == 0) {
			return;
		}

		commonSaveCalResult(calType, resultCheck, calPersonIdList, retroCal, calPersonArray, batchResult);
	}

	/**
	 * 保存计算结果
	 *
	 * @param calType
	 * @param resultCheck
	 * @param calPersonIdList
	 * @param retroCal
	 * @param calPersonArray
	 * @param batchResult
	 */
	private void commonSaveCalResult(String calType, boolean resultCheck, List<Long> calPersonIdList, boolean retroCal,
			DynamicObject[] calPersonArray, BatchCalResultParamVO batchResult) {
		// Order matters here: the task is read once, the maps are built, all chunks are saved, and
		// only then are the maps cleared, tax pushed, the tax resource released and the operation
		// record and event written.
		logger.info("commonSaveCalResult-begin,calBatchId={},calType = {}", batchId, calType);
		// 1、获取计算任务
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// Lists every task field read later by chunk saving, tax checks, accumulator rounding,
		// exchange conversion and result checks, so a new task.get call anywhere in this class
		// needs its field added here.
		String fields = "periodcategory,taxitemschemev.id,number,exratedate,payrollgroupv.exratetable.id,isretrotask,"
				+ "payrollgroup.id,calrule.id,periodtype.id,periodtype.calfrequency,period.id,startdate,enddate,"
				+ "calrulev.id,payrollgroupv.currency.amtprecision,payrollgroupv.currency.id,country.id,payrollscene.id,tasktype,"
				+ "calrulev.opentaxcal,payrolldate,payrollgroupv.currency.name,taxstartdate,taxenddate," + "calrulev."
						+ "trdtaxcalmethod,"
						+ "calrulev.istrdtaxcal";
		DynamicObject task = taskHelper.queryOne(fields, taskId);
		// 2、数据转换处理
		this.translateResultToMap(batchResult);
		// 3、 是否开启个税，
		boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTask(task);
		// Holds the progress flag of the chunk processed last, because each loop iteration
		// overwrites it; the last chunk therefore decides whether the record is reported as
		// finished.
		boolean isFinish = false;
		// 4、计算项较多时，需要分包处理当前批次的计算人员数据
		List<List<DynamicObject>> splitCalPersonList = splitCalPersonDataByItemCount(calPersonArray, batchResult);
		// Chunks run one after another on this thread, each in its own transaction. A chunk whose
		// save throws inside that transaction does not stop the later ones, because
		// batchDealCalResult catches the error and records the chunk as failed.
		for (List<DynamicObject> tempCalPersonList : splitCalPersonList) {
			isFinish = this.batchDealCalResult(batchResult, tempCalPersonList, task, calType, resultCheck, openTaxCal,
					retroCal);
		}

		// 5、如果终止计算，则后续操作不再进行。
		if (CalUtils.isTerminationCal(recordId)) {
			// Termination after the chunks skips clearing the maps, the tax push, the tax resource
			// release, the operation record and the after-calculation event.
			return;
		}

		// 6、人员计算结果保存完成后，释放缓存中的数据，减少内存占用
		clearResultDataMap();

		// 7、个税前计算时，将保存成功的人员推送个税
		if (SWCStringUtils.equals(calType, "preTaxCal") && pushTaxCalPersonIdList.size() > 0) {
			// 7.1、个税直连
			if (TaxDirectServiceHelper.isTaxDirectConnect(task)) {
				// Direct connection takes precedence: when the task is direct-connect, the
				// external push below is not used even if tax calculation is enabled. Both
				// branches receive only the persons whose save committed across all chunks.
				TaxDirectConnectCalService.triggerTaxCloudCalculation(taskId, recordId, batchId, pushTaxCalPersonIdList,
						resultCheck);
			} else if (openTaxCal) {
				// 7.2、外部云平台个税接口
				autoPushDataToTax(resultCheck);
			}
		}

		// 8、所有批次的计算人员都执行完了，释放个税资源
		if (openTaxCal && isFinish) {
			// Released only when tax calculation is on and the last chunk reported the whole
			// record finished, keyed by the record id and the task's country id.
			CalOperationHelper.invokeTaxReleaseOpResource(String.valueOf(recordId),
					String.valueOf(task.getLong("country.id")), "calculate");
		}

		// 9、生成CalOperation记录
		CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType,
				sumSuccessCount, sumFailCount);
		// The operation record carries the cumulative counts over all chunks, and startDate from
		// the constructor gives its start time.
		CalUtils.addCalOperation(recordId, batchId, OperationTypeEnum.SAVE.getCode(), startDate, operationVO);

		// 10、触发计算后事件
		AfterSalaryCalEventArgs event = new AfterSalaryCalEventArgs(taskId, recordId, batchId, calType,
				calPersonIdList, isFinish, traceId);
		// The event gets the full incoming id list, including ids that were filtered out as
		// already processed, plus whether this batch finished the record.
		invokeAfterSalaryCal(event);
		logger.info("commonSaveCalResult-end,calBatchId={},calType = {}", batchId, calType);
	}

	/**
	 * 计算项较多时，需要对当前批次的计算人员数据分包处理
	 *
	 * @param calPersonArray
	 * @param batchResult
	 * @return
	 */
	@NotNull
	private List<List<DynamicObject>> splitCalPersonDataByItemCount(DynamicObject[] calPersonArray,
			BatchCalResultParamVO batchResult) {
		// With more than 100 items per person the batch is saved in chunks of 250 persons, which
		// keeps each transaction smaller; otherwise the chunk size equals the whole array and
		// there is a single chunk. Example: 600 persons with 150 items give chunks of 250, 250 and
		// 100. Both callers return before this point when the array is empty.
		int splitCount = calPersonArray.length;
		if (batchResult.getItemCount() > 100) {
			splitCount = 250;
		}
		return SWCListUtils.split(Arrays.asList(calPersonArray), splitCount);
	}

	/**
	 * 数据转换处理
	 *
	 * @param batchResult
	 */
	private void translateResultToMap(BatchCalResultParamVO batchResult) {
		// Collectors.toMap without a merge function throws IllegalStateException if two records
		// share a calculation person id, so the batch result must hold one CalRecordVO per person.
		calRecordMap = batchResult.getCalRecordList().stream()
				.collect(Collectors.toMap(obj -> Long.valueOf(obj.getCalPersonId()), obj -> obj));
		// 构建计算结果
		calResultMap = batchResult.getCalResultList().stream()
				.collect(Collectors.groupingBy(CalResultItem::getCalPersonId));
		// 构建计算结果明细
		calResultItemMap = batchResult.getCalResultItemList().stream()
				.collect(Collectors.groupingBy(CalResultItem::getCalPersonId));
		// 构建累计信息
		accDetailsMap = batchResult.getAccDetailsList().stream()
				.collect(Collectors.groupingBy(AccDetailsVO::getCalPersonId));

		// Accumulator info can repeat across persons; the merge function keeps the first
		// occurrence.
		accInfoMap = batchResult.getAccInfoList().stream()
				.collect(Collectors.toMap(AccInfo::getId, obj -> obj, (key1, key2) -> key1));

		// 构建算法提示信息
		calMessageMap = batchResult.getCalMessageList().stream()
				.collect(Collectors.groupingBy(CalMessage::getCalPersonId));
		// 组装计算结果明细关系
		if (SWCListUtils.isEmpty(batchResult.getCalResultItemRelList())) {
			// An empty map replaces a missing relation list so batchDealCalResult can look up
			// relations without a null check.
			this.calResultItemRelMap = new HashMap<>(0);
		} else {
			this.calResultItemRelMap = batchResult.getCalResultItemRelList().stream()
					.collect(Collectors.groupingBy(CalResultItemRel::getCalPersonId));
		}

		// 构建计算提示信息
		calTipMessageMap = batchResult.getCalTipMessageList().stream()
				.collect(Collectors.groupingBy(CalTipMessage::getCalPersonId));
	}

	/**
	 * 清空计算结果
	 */
	private void clearResultDataMap() {
		// Called only after all chunks are done, because every chunk reads these maps; the
		// tip-message and item-relation maps are not cleared here.
		calRecordMap.clear();
		calResultMap.clear();
		calResultItemMap.clear();
		accDetailsMap.clear();
		accInfoMap.clear();
		calMessageMap.clear();
	}

	/**
	 * 触发计算后事件
	 *
	 * @param event
	 */
	private void invokeAfterSalaryCal(AfterSalaryCalEventArgs event) {
		logger.info("invokeAfterSalaryCal-begin");
		// SalaryCalExtPlugin is the default implementation handed to the HR plugin proxy for the
		// ISalaryCalExtPlugin extension point. afterSalaryCal is then invoked through
		// callReplaceIfPresent on that proxy, and the lambda returns null because no result is
		// used.
		ISalaryCalExtPlugin salaryCalExtPlugin = new SalaryCalExtPlugin();
		HRPluginProxy<ISalaryCalExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(salaryCalExtPlugin,
				ISalaryCalExtPlugin.class, ISalaryCalExtPlugin.class.getName(), null);
		hrPluginProxy.callReplaceIfPresent(proxy -> {
			proxy.afterSalaryCal(event);
			return null;
		});
		logger.info("invokeAfterSalaryCal-end");
	}

	/**
	 * 计算后结果自动推送个税处理
	 *
	 * @param resultCheck 是否开启结果检查
	 */
	private void autoPushDataToTax(boolean resultCheck) {
		logger.info("autoPushDataToTax start,calBatchId={},traceId={}", batchId, traceId);
		// Pushes every person whose save committed across all chunks in one call; in sync mode the
		// push service also writes into the shared responseMap.
		TaxDataPushService pushService = new TaxDataPushService(taskId, recordId, batchId, isSyncCal, responseMap);
		pushService.pushTax(pushTaxCalPersonIdList, resultCheck);
		logger.info("autoPushDataToTax end,calBatchId={},traceId={}", batchId, traceId);
	}

	/**
	 * 计算后生成税款申报数据
	 *
	 * @param calTask        计算任务
	 * @param calPersonList  计算人员列表
	 */
	private void generateTaxWithholdDclData(DynamicObject calTask, List<DynamicObject> calPersonList) {
		logger.info("generateTaxWithholdDclData start,taskId={},personCount={}", taskId, calPersonList.size());
		if (calPersonList.isEmpty()) {
			return;
		}

		long calRuleVid = calTask.getLong("calrulev.id");
		// 从核算规则的薪资项目获取个税类别
		Set<Long> taxCategoryIdSet = getTaxCategoryIdSet(calRuleVid);

		// The service is flagged for direct-connect mode; its only caller runs for pre-tax
		// calculation on direct-connect tasks.
		GenTaxWithholdDclService genTaxWithholdDclService = new GenTaxWithholdDclService();
		genTaxWithholdDclService.setTaxDirectConnect(true);

		// Runs in its own new transaction after the chunk's save has already committed. A failure
		// is logged and rolled back here and does not change the chunk's counts or states.
		TXHandle txHandle = TX.requiresNew();
		try {
			genTaxWithholdDclService.batchGenTaxWithholdData(calPersonList, taxCategoryIdSet, calTask, 0L);
		} catch (Exception exp) {
			logger.error("generateTaxWithholdDclData error, taskId={}", taskId, exp);
			txHandle.markRollback();
		} finally {
			txHandle.close();
		}
		logger.info("generateTaxWithholdDclData end,taskId={}", taskId);
	}

	/**
	 * 获取税款数据类别ID集合：优先取缓存，否则从核算规则的薪资项目获取个税类别
	 *
	 * @param calRuleVid 核算规则版本ID
	 * @return 税款数据类别ID集合
	 */
	private Set<Long> getTaxCategoryIdSet(long calRuleVid) {
		// Reads the record-scoped app cache first, under the sub-key CALRULE_CATEGERY_ plus the
		// rule version id; a hit is copied into a new set.
		String cacheKey = "SWC_HSCS_SALARYCAL_" + recordId;
		ISWCAppCache appCache = SWCAppCache.get(cacheKey);
		String subKey = "CALRULE_CATEGERY_" + calRuleVid;
		List<Long> categoryIdList = appCache.get(subKey, List.class);
		if (categoryIdList != null) {
			return new HashSet<>(categoryIdList);
		}
		// On a miss the rule version is loaded and the distinct tax category ids of its salary
		// items are collected. Entries whose item has no tax category are skipped, and a missing
		// rule yields an empty set.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
		DynamicObject calRule = helper.loadSingle(calRuleVid);
		if (calRule == null) {
			return new HashSet<>(0);
		}
		DynamicObjectCollection itemEntryEntities = calRule.getDynamicObjectCollection("calruleitementry");
		Set<Long> categoryIdSet = new HashSet<>(itemEntryEntities.size());
		for (DynamicObject entry : itemEntryEntities) {
			DynamicObject taxCategory = entry.getDynamicObject("salaryitem.taxcategory");
			if (taxCategory == null) {
				continue;
			}
			if (!categoryIdSet.contains(taxCategory.getLong("id"))) {
				categoryIdSet.add(taxCategory.getLong("id"));
			}
		}

		return categoryIdSet;
	}

	/**
	 * 查询计算任务信息
	 *
	 * @return
	 */
	private DynamicObject queryCalTaskForTaxCloud() {
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		String taskFields = "id,number,taxstartdate,taxenddate,startdate,enddate,country.id,calrulev.id,payrolldate";
		return taskHelper.queryOne(taskFields, taskId);
	}

	/**
	 * 查询计算人员信息
	 *
	 * @param calPersonIdList
	 * @return
	 */
	private List<DynamicObject> queryCalPersonListForTaxCloud(List<Long> calPersonIdList) {
		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
		QFilter calPersonFilter = new QFilter("id", "in", calPersonIdList);
		DynamicObject[] calPersonArray = calPersonHelper.query(
				"id,employee.id,taxunit.id,calstatus,empnumber,name,employeetaxcnsndet.id,"
						+ "employeetaxcnsndet.taxunit.id,employeetaxcnsndet.assignment.id",
				new QFilter[]{calPersonFilter});
		if (calPersonArray == null || calPersonArray.length == 0) {
			return new ArrayList<>(0);
		}
		return Arrays.asList(calPersonArray);
	}

	/**
	 * 查询申报档案
	 *
	 * @param calPersonList
	 * @param calTask
	 * @return
	 */
	private Map<Long, DynamicObject> queryTaxPersonRecordForTaxCloud(List<DynamicObject> calPersonList,
																	 DynamicObject calTask) {
		Set<Long> employeeIdSet = new HashSet<>(calPersonList.size());
		Set<Long> taxUnitIdSet = new HashSet<>(calPersonList.size());
		Map<String, Long> employeeTaxUnitToCalPersonMap = new HashMap<>(calPersonList.size());
		for (DynamicObject calPerson : calPersonList) {
			long employeeId = calPerson.getLong("employee.id");
			long taxUnitId = calPerson.getLong("taxunit.id");
			employeeIdSet.add(employeeId);
			taxUnitIdSet.add(taxUnitId);
			employeeTaxUnitToCalPersonMap.put(String.valueOf(employeeId) + "_" + taxUnitId,
					calPerson.getLong("id"));
		}

		String belongPeriod = SWCDateTimeUtils.format(calTask.getDate("taxstartdate"), "yyyy-MM");

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxpersonrecord");
		QFilter filter = new QFilter("employee.id", "in", employeeIdSet);
		filter.and("taxunit.id", "in", taxUnitIdSet);
		filter.and("belongperiod", "=", belongPeriod);

		DynamicObjectCollection records = helper.queryOriginalCollection(
				"id,employee.id,taxunit.id,hasdclspec,hasdclpension,sendstatus", new QFilter[]{filter});

		Map<Long, DynamicObject> resultMap = new HashMap<>(records.size());
		for (DynamicObject record : records) {
			String key = String.valueOf(record.getLong("employee.id")) + "_" + record.getLong("taxunit.id");
			Long calPersonId = employeeTaxUnitToCalPersonMap.get(key);
			if (calPersonId != null) {
				resultMap.put(calPersonId, record);
			}
		}

		return resultMap;
	}

	/**
	 * 判断并申报专项附加扣除
	 *
	 * @param taxPersonRecordMap
	 */
	private void checkAndDeclareSpecialDeduction(Map<Long, DynamicObject> taxPersonRecordMap) {
		List<Long> needDeclareSpecIds = new ArrayList<>();
		for (Map.Entry<Long, DynamicObject> entry : taxPersonRecordMap.entrySet()) {
			DynamicObject record = entry.getValue();
			if (!record.getBoolean("hasdclspec")) {
				needDeclareSpecIds.add(entry.getKey());
			}
		}

		if (needDeclareSpecIds.isEmpty()) {
			logger.info("checkAndDeclareSpecialDeduction: all persons have declared special deduction, skip");
			return;
		}

		logger.info("checkAndDeclareSpecialDeduction: needDeclareCount={}", needDeclareSpecIds.size());
	}

	/**
	 * 判断并申报养老金
	 *
	 * @param taxPersonRecordMap
	 */
	private void checkAndDeclarePension(Map<Long, DynamicObject> taxPersonRecordMap) {
		List<Long> needDeclarePensionIds = new ArrayList<>();
		for (Map.Entry<Long, DynamicObject> entry : taxPersonRecordMap.entrySet()) {
			DynamicObject record = entry.getValue();
			if (!record.getBoolean("hasdclpension")) {
				needDeclarePensionIds.add(entry.getKey());
			}
		}

		if (needDeclarePensionIds.isEmpty()) {
			logger.info("checkAndDeclarePension: all persons have declared pension, skip");
			return;
		}

		logger.info("checkAndDeclarePension: needDeclareCount={}", needDeclarePensionIds.size());
	}

	/**
	 * 批量处理计算结果
	 *
	 * @param batchResult     计算结果
	 * @param calPersonList   计算人员
	 * @param task            当前calTask
	 * @param calType         计算类型
	 * @param resultCheck     是否结果检查
	 * @param openTaxCal      是否开启个税接口
	 * @param isRetroCaltrue  是否是回溯计算
	 * @return 是否计算结束
	 */
	private boolean batchDealCalResult(BatchCalResultParamVO batchResult, List<DynamicObject> calPersonList,
			DynamicObject task, String calType, boolean resultCheck, boolean openTaxCal, boolean isRetroCaltrue) {

		// Counters are reset per chunk because setCalState and the finally block change them and
		// the finally block adds them to the cumulative totals; without the reset a later chunk
		// would count the earlier ones again.
		logger.info("batchDealCalResult begin,calBatchId={},traceId={},time={}", batchId, traceId,
				System.currentTimeMillis());
		// 初始化成功人数
		this.successCount = 0;
		// 初始化失败人数
		this.failCount = 0;
		boolean isFinish = false;

		List<Long> calPersonIdList = new ArrayList<>(calPersonList.size());
		// The lookup map and the id list come from the same chunk, so the loop below walks ids in
		// chunk order and always finds the person.
		Map<Long, DynamicObject> calPersonMap = new HashMap<>(calPersonList.size());
		for (DynamicObject tempCalPerson : calPersonList) {
			calPersonMap.put(Long.valueOf(tempCalPerson.getLong("id")), tempCalPerson);
			calPersonIdList.add(Long.valueOf(tempCalPerson.getLong("id")));
		}

		// 记录结果
		List<CalRecordVO> calDetailList = new ArrayList<>(calPersonIdList.size());
		// 计算结果
		List<CalResultVO> calResultList = new ArrayList<>(10);
		List<CalResultItem> calResultItemList = new ArrayList<>(10);
		// 计算结果明细关系
		List<CalResultItemRel> calResultItemRelList = new ArrayList<>(10);

		// 存储计算后的人员状态（成功,失败）
		Map<String, String> updateCalPersonStateMap = new HashMap<>(16);
		// The same chunk objects as an array. setCalState, the person update, the retro step and
		// the failure path all change and save these objects, so their fields build up across
		// those steps.
		DynamicObject[] updateCalPersonData = new DynamicObject[calPersonList.size()];
		calPersonList.toArray(updateCalPersonData);

		CalRecordVO tempCalRecord = null;
		List<CalResultVO> tempResultList = null;
		List<CalResultItem> tempCalResultItemList = null;
		List<CalResultItemRel> tempCalResultItemRelList = null;
		DynamicObject tempCalPerson;
		Map<Long, DynamicObject> successCalMap = new HashMap<>(calPersonIdList.size());
		Map<Long, DynamicObject> failureCaMap = new HashMap<>(calPersonIdList.size());
		Long calPersonId;
		List<AccDetailsVO> tempAccDetailsList = null;
		List<Long> sucessCalIdList = new ArrayList<>(10);
		List<Long> failureCalIdList = new ArrayList<>(10);
		List<AccDetailsVO> accDetailsList = new ArrayList<>(10);

		// 保存响应信息
		Map<Long, Map<String, Object>> tempResponseMap = new HashMap<>(calPersonIdList.size());
		// 1.循环处理每个人员的计算结果
		for (Iterator<Long> iterator = calPersonIdList.iterator(); iterator.hasNext();) {
			calPersonId = iterator.next();
			// 1.1、获取当前计算人员
			tempCalPerson = calPersonMap.get(calPersonId);
			if (tempCalPerson == null) {
				continue;
			}

			// 1.2、获取当前计算结果记录
			tempCalRecord = calRecordMap.get(calPersonId);
			// A person with no CalRecordVO in the batch result is not counted, gets no entry in
			// the state map and adds no result rows.
			if (null == tempCalRecord) {
				continue;
			}

			// 1.3、结果处理
			if (SWCStringUtils.equals(tempCalRecord.getCalStatus(), CalStatusEnum.SUCCESS.getCode())) {
				// The success state depends on the calculation type, on whether tax calculation is
				// on and on whether the task is direct-connect. The map is keyed by the id as a
				// string, which matches the lookups in setCalState and
				// checkAndSavePersonRetroResult.
				this.successCount++;
				sucessCalIdList.add(calPersonId);
				successCalMap.put(calPersonId, tempCalPerson);
				// 更新人员计算状态
				updateCalPersonStateMap.put(calPersonId.toString(), CalOperationHelper.getSuccessCalStateByCalType(
						calType, openTaxCal, TaxDirectServiceHelper.isTaxDirectConnect(task)));
			} else {
				// Failed persons get the type's failure state. Their item data is deleted in
				// saveFormulaItemValueData, and their business, attendance and
				// declaration-adjustment usage is rolled back after the item save.
				this.failCount++;
				failureCalIdList.add(calPersonId);
				failureCaMap.put(calPersonId, tempCalPerson);
				updateCalPersonStateMap.put(calPersonId.toString(), CalOperationHelper.getFailCalStateByCalType(calType));
			}

			// 1.4、记录计算结果
			calDetailList.add(tempCalRecord);
			// Salary results are collected both for the caltable save and for the asynchronous
			// salary result save that runs after the transaction.
			tempResultList = calResultMap.get(calPersonId);
			if (!SWCListUtils.isEmpty(tempResultList)) {
				calResultList.addAll(tempResultList);
			}
			tempAccDetailsList = accDetailsMap.get(calPersonId);
			if (!SWCListUtils.isEmpty(tempAccDetailsList)) {
				accDetailsList.addAll(tempAccDetailsList);
			}

			// 1.5、获取自定义计算项计算结果
			tempCalResultItemList = calResultItemMap.get(calPersonId);
			if (!SWCListUtils.isEmpty(tempCalResultItemList)) {
				calResultItemList.addAll(tempCalResultItemList);
			}
			tempCalResultItemRelList = calResultItemRelMap.get(calPersonId);
			if (!SWCListUtils.isEmpty(tempCalResultItemRelList)) {
				calResultItemRelList.addAll(tempCalResultItemRelList);
			}

			// 添加响应信息
			addCalResultToTempResponse(tempResponseMap, tempCalRecord, tempResultList);
		}
		// 2.将计算结果对象中，所有工资薪金数据添加至计算结果明细集合中。
		calResultList.forEach(obj -> obj.setItemEnum(CalResultItemEnum.SALARYITEM));
		calResultItemList.addAll(calResultList);

		// 3.是否不计数社保数据
		DataReaderCalHelper dataReaderCalHelper = new DataReaderCalHelper();
		// When the task does not count social insurance data, or the run is a retro calculation,
		// insurance records are not marked as used.
		boolean isNoCountSinsurData = dataReaderCalHelper.getIsNoCountSinsurData(task.getLong("id"));

		// 4.保存定基变动后社保信息
		SWCDataServiceHelper insuranceDataHelper = new SWCDataServiceHelper("hsas_insurancedata");
		DynamicObject[] insuranceDatas = new DynamicObject[0];
		// 是否回溯试算或者不计数，不更新被使用
		if (!isNoCountSinsurData && !isRetroCaltrue) {
			insuranceDatas = this.getUpdateInsuranceDateArr(calPersonMap, insuranceDataHelper, batchResult);
		}

		// 5. 组装专项附加扣除的使用记录，并标记扣除数据已使用
		SWCDataServiceHelper taxDataUseRecordHelper = new SWCDataServiceHelper("hsas_taxdatauserecord");
		SWCDataServiceHelper taxDeductHelper = new SWCDataServiceHelper("hsas_taxdeduct");
		// Maps calculation person id to special deduction id; only persons present here get use
		// records, and only their deductions are marked used.
		Map<Long, Long> personTaxDeductMap = batchResult.getPersonTaxDeductMap();
		List<DynamicObject> updateTaxDeducts = new ArrayList<>(10);
		List<DynamicObject> taxDataUseRecords = new ArrayList<>(10);
		if (MapUtils.isNotEmpty(personTaxDeductMap)) {
			assembleNeedUpdateTaxDeducts(task.getLong("id"), updateTaxDeducts, taxDataUseRecords, taxDataUseRecordHelper,
					taxDeductHelper, personTaxDeductMap);
		}

		// 6.组装算法提示信息
		DynamicObjectCollection calMessageList = handleCalMessage(successCalMap, calMessageMap);
		// 7.提示信息处理
		List<Long> delPersonIdList = new ArrayList<>(10);

		// Fills delPersonIdList with persons that have proration-cover tips; in after-tax runs
		// their older tips of type "1" are deleted before the new ones are saved.
		DynamicObjectCollection calTipMessageList = handleCalTipMessage(calPersonMap, delPersonIdList);

		// 8、如果终止计算，则此处不再进行数据保存
		if (CalUtils.isTerminationCal(recordId)) {
			// Everything above only queried and built objects in memory, so returning here on
			// termination leaves the database untouched for this chunk.
			return isFinish;
		}

		// Computed before the transaction from the success list. For pre-tax calculation it leaves
		// out successful persons, so their mutex entries survive the mutex deletion inside the
		// transaction.
		List<Long> globalPersonIdList = getGlobalPersonIdList(calType, sucessCalIdList, calPersonMap);

		// Progress cache shared by all batches of the record; it is handed to updateSaveProcess
		// together with this chunk's final counts.
		ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT,
				"CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
		boolean isSaveSuccess = true;
		String failTye = null;
		String failMsg = null;
		logger.info("salaryCalResult save begin,calBatchId={},traceId={},time={}", batchId, traceId,
				System.currentTimeMillis());
		// All writes from the accumulator data through the retro results share this new
		// transaction, so any exception rolls back the whole chunk and the finally block records
		// every person in it as a save failure.
		TXHandle txHandle = TX.requiresNew();
		try {
			// 9、处理累计数据
			logger.info("handleAccData begin,calBatchId = {}", batchId);

			DynamicObjectCollection accResultList = new DynamicObjectCollection();
			// Builds new accumulator details and adjusts the loaded accumulator results in memory.
			// accResultList is filled as a side effect and saved with the details below.
			DynamicObjectCollection accDetailObjList = this.handleAccData(accDetailsList, accResultList,
					sucessCalIdList, task, calType, accInfoMap);
			logger.info("handleAccData end,calBatchId = {}", batchId);

			// 10、保存计算项结果数据
			Map<Long, Long> calPersonMapCalTable = this.saveFormulaItemValueData(calResultItemList, successCalMap,
					failureCaMap, calType, task, calResultItemRelList);
			this.setCalState(updateCalPersonData, updateCalPersonStateMap, calPersonMapCalTable, calType);

			// 11、保存人员状态
			SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
			// Persists the states just set; the retro step later updates the same objects again
			// with their retrocal flag.
			calPersonHelper.update(updateCalPersonData);

			// 12、回退失败人员的业务数据、考勤数据使用情况
			if (!failureCalIdList.isEmpty()) {
				Date payRollDate = task.getDate("payrolldate");
				this.updateBizDataRelAndUsageCount(failureCalIdList, calType, batchResult, payRollDate, task);
				this.updateAttBizDataRelAndUsageCount(failureCalIdList, calType, batchResult);

				CalDecAdjRelService calDecAdjRelService = new CalDecAdjRelService();
				calDecAdjRelService.updateDecAdjRelAndUsageCount(failureCalIdList, calType, batchResult, taskId);
			}

			// 13、保存累计计算结果数据
			logger.info("begin save acc result");
			SWCDataServiceHelper accDetailsHelper = new SWCDataServiceHelper("hsas_accdetails");
			// Existing details of successful persons in this task are deleted and replaced by
			// accDetailObjList, which in after-tax runs also holds copies of old details that were
			// not recalculated this time.
			if (!sucessCalIdList.isEmpty()) {
				QFilter accDeleteFilter = new QFilter("calpersonid", "in", sucessCalIdList);
				accDeleteFilter.and("caltask", "=", taskId);
				accDetailsHelper.deleteByFilter(new QFilter[]{accDeleteFilter});
			}
			if (!accDetailObjList.isEmpty()) {
				accDetailsHelper.save(accDetailObjList);
			}
			// Accumulated totals are not saved in retro calculation, although their details are.
			if (!accResultList.isEmpty() && !isRetroCaltrue) {
				SWCDataServiceHelper accResultHelper = new SWCDataServiceHelper("hsas_accresult");
				accResultHelper.save(accResultList);
			}
			logger.info("end save acc result");

			// 14、保存定基变动后社保信息
			if (insuranceDatas != null && insuranceDatas.length > 0) {
				insuranceDataHelper.save(insuranceDatas);
			}

			// 15、保存专项附加扣除
			if (!SWCListUtils.isEmpty(taxDataUseRecords)) {
				taxDataUseRecordHelper
						.save(taxDataUseRecords.toArray(new DynamicObject[taxDataUseRecords.size()]));
			}
			if (!SWCListUtils.isEmpty(updateTaxDeducts)) {
				taxDeductHelper.update(updateTaxDeducts.toArray(new DynamicObject[updateTaxDeducts.size()]));
			}

			// 16、保存算法提示信息
			if (!calMessageList.isEmpty()) {
				SWCDataServiceHelper messageHelper = new SWCDataServiceHelper("hsas_calmessage");
				messageHelper.save(calMessageList);
			}

			// 17、保存计算提示信息
			if (!calTipMessageList.isEmpty()) {
				SWCDataServiceHelper tipMsgHelper = new SWCDataServiceHelper("hsas_caltipmessage");
				if ("afterTaxCal".equals(calType)) { // 个税后计算先删除相关人员已有的分段覆盖提示信息
					QFilter tipFilter = new QFilter("calpersonid", "in", delPersonIdList);
					tipFilter.and(new QFilter("type", "=", "1"));
					tipMsgHelper.deleteByFilter(new QFilter[]{tipFilter});
				}
				tipMsgHelper.save(calTipMessageList);
			}

			// 18、删除检查后的结果提示信息
			logger.info("begin delCheckNotPromptData");
			this.delCheckNotPromptData(taskId);
			logger.info("end delCheckNotPromptData");

			// 19、计算记录表,记录人员信息
			this.saveCalDetail(calDetailList, null, null, null, calType, calPersonIdList);

			// 20、删除互斥数据
			CalUtils.deleteSalaryCalMutexData(globalPersonIdList, taskId);

			// 21、非回溯的正常任务，检查并更新计算时间记录
			boolean isRetroTask = task.getBoolean("isretrotask");
			// Only a non-retro task of type "0" records the calculation time of its persons,
			// passing "1" to the retro service.
			String taskType = task.getString("tasktype");
			if (!isRetroTask && SWCStringUtils.equals("0", taskType)) {
				RetroService retroCalService = new RetroService();
				retroCalService.checkAndUpdateCalTimeRecord(calPersonIdList, taskId, "1");
			}

			// 22、保存薪资回溯结果
			List<Map<String, Object>> retroResultList = batchResult.getRetroResultList();
			// Retro results are filtered against the states that setCalState wrote into
			// updateCalPersonStateMap, so this has to run after the item save; entries of persons
			// that ended in failure are dropped.
			Map<Long, List<Map<String, Object>>> personItemEntryMap = batchResult.getPersonItemEntryMap();
			this.checkAndSavePersonRetroResult(updateCalPersonData, updateCalPersonStateMap, retroResultList,
					personItemEntryMap, calType);

			// A termination noticed at the end rolls back the whole chunk. The finally block still
			// runs with isSaveSuccess true, so progress and the cumulative counts are still
			// updated.
			if (CalUtils.isTerminationCal(recordId)) {
				txHandle.markRollback();
				return isFinish;
			}

		} catch (Exception ex) {
			// On any failure the whole chunk counts as failed: successCount becomes 0 and
			// failCount the chunk size. The success list is emptied so nothing is pushed to tax
			// and every person's mutex entry is removed.
			logger.error("salaryCalResult save error", ex);
			isSaveSuccess = false;
			this.successCount = 0;
			this.failCount = calPersonIdList.size();
			failTye = FailureTypeEnum.SAVE_FAIL.getCode();
			txHandle.markRollback();
			// An exception without a message falls back to a generic localized text, which goes
			// into the detail log and the sync response.
			if (ex.getMessage() == null) {
				failMsg = ResManager.loadKDString("保存失败，请联系管理员。", "FormulaCalRecord_0", "swc-hscs-business");
			} else {
				failMsg = ex.getMessage();
			}
			sucessCalIdList.clear();
		} finally {
			// Closing the handle first ends the committed or rolled-back transaction, so the
			// compensating writes below run outside it and are not undone with it.
			txHandle.close();
			RollBackCalFilterService rollBackCalFilterService = new RollBackCalFilterService();
			if (!isSaveSuccess) { // 保存失败
				this.updateCalPersonCalStatus(updateCalPersonData, calType);
				this.cleanCalTableData(calPersonIdList, calType);
				// Every person's detail row is overwritten with status "2", the save-failure type
				// and the message cut to 900 characters.
				this.saveCalDetail(calDetailList, "2", FailureTypeEnum.SAVE_FAIL.getCode(), failMsg, calType, calPersonIdList);
				Date payRollDate = task.getDate("payrolldate");
				this.updateBizDataRelAndUsageCount(calPersonIdList, calType, batchResult, payRollDate, task);
				CalDecAdjRelService calDecAdjRelService = new CalDecAdjRelService();
				calDecAdjRelService.updateDecAdjRelAndUsageCount(calPersonIdList, calType, batchResult, taskId);
				this.updateAttBizDataRelAndUsageCount(calPersonIdList, calType, batchResult);
				// sucessCalIdList is empty at this point, so every person's global person id is
				// collected for mutex deletion.
				List<Long> globalPersonIdList1 = getGlobalPersonIdList(calType, sucessCalIdList, calPersonMap);
				CalUtils.deleteSalaryCalMutexData(globalPersonIdList1, taskId);

				// 回溯任务保存失败则删回溯任务
				List<Long> salaryFileIdList = RetroCalHelper.querySalaryFileIdList(calPersonIdList);
				rollBackCalFilterService.rollbackRetroTask(recordId, taskId, calPersonIdList, salaryFileIdList);
				// 回滚三方个税项目数据
				FetchTrdTaxItemDataService.rollBackTrdTaxItemData(calPersonIdList);
			} else if (!SWCListUtils.isEmpty(failureCalIdList)) {
				// 保存成功，但存在计算失败的人员
				// 回溯任务保存失败则删回溯任务
				List<Long> salaryFileIdList = RetroCalHelper.querySalaryFileIdList(failureCalIdList);
				rollBackCalFilterService.rollbackRetroTask(recordId, taskId, failureCalIdList, salaryFileIdList);
				// 回滚三方个税项目数据
				FetchTrdTaxItemDataService.rollBackTrdTaxItemData(failureCalIdList);
			}

			// Runs after success and failure alike, so the shared progress always advances by this
			// chunk's final counts; isFinish reports whether all batches of the record are now
			// saved.
			isFinish = CalUtils.updateSaveProcess(successCount, failCount, calProgressAppCache, calType, taskId,
					recordId);
			// 全部批次计算完成，且不是回溯计算则释放计算缓存数据
			if (isFinish && !isRetroCaltrue) {
				// Cache data is released only after the last batch, and never for retro
				// calculation.
				CalUtils.releaseCalCacheData(recordId);
			}

			// Example: chunks of 250 and 100 persons with 240 and 95 successes end with
			// sumSuccessCount 335 and sumFailCount 15.
			this.sumSuccessCount += successCount;
			this.sumFailCount += failCount;
			pushTaxCalPersonIdList.addAll(sucessCalIdList);

			// The staged per-person responses are merged into the caller's map, together with the
			// failure message and type when the save failed.
			if (isSyncCal) {
				CalOperationHelper.putTempDataToResponse(tempResponseMap, responseMap, isSaveSuccess, failMsg,
						calPersonIdList, failTye);
			}
		}
		logger.info("salaryCalResult save end,calBatchId={},traceId={},time={}", batchId, traceId,
				System.currentTimeMillis());
		// Termination skips the follow-up work below; data this chunk already committed stays as
		// it is.
		if (CalUtils.isTerminationCal(recordId)) {
			return isFinish;
		}

		// 需要重算税款记录时，重新生成税款数据
		if (this.regenTaxWihtHold && isSaveSuccess
				&& SWCStringUtils.equals("2", task.getString("calrulev.opentaxcal"))
				&& !SWCListUtils.isEmpty(sucessCalIdList)) {
			// Rebuilds tax withholding only for successful persons of a committed chunk when the
			// rule's opentaxcal is "2".
			TaxWithHoldCheckService taxWithHoldCheckService = new TaxWithHoldCheckService(recordId);
			taxWithHoldCheckService.regenTaxWithHoldData(task, new ArrayList<DynamicObject>(successCalMap.values()));
		}

		// 个税直连下生成税款申报数据
		if (SWCStringUtils.equals(calType, "preTaxCal")
				&& TaxDirectServiceHelper.isTaxDirectConnect(task)) {
			// Direct-connect pre-tax runs generate declaration data per chunk, and only for
			// persons whose save committed; the tax cloud trigger comes later, once for the whole
			// batch, in commonSaveCalResult.
			if (isSaveSuccess && !SWCListUtils.isEmpty(sucessCalIdList)) {
				this.generateTaxWithholdDclData(task, new ArrayList<DynamicObject>(successCalMap.values()));
			}
		}

		// 异步保存薪资计算结果
		asynSaveSalaryResult(calPersonIdList, calResultList, task);
		// 结果校验
		if (resultCheck) {
			// The result check first deletes and recounts old check data for the chunk, then
			// queues the new check on a pool thread.
			logger.info("beginResultCheck,calType:{},batchId={}", calType, batchId);
			asynDeleteResultCheckData(calPersonIdList, calType, task);
			doResultCheck(task, calPersonMap, calPersonIdList);
			logger.info("endResultCheck,calType:{},batchId={}", calType, batchId);
		}
		logger.info("batchDealCalResult end,calBatchId={},traceId={},time={}", batchId, traceId,
				System.currentTimeMillis());
		return isFinish;
	}

	/**
	 * 组装专项附加扣除使用记录数据和更新扣除数据
	 *
	 * @param taskId                计算任务ID
	 * @param updateTaxDeducts      更新的扣除数据
	 * @param taxDataUseRecords     扣除使用记录数据
	 * @param taxDataUseRecordHelper taxDataUseRecordHelper
	 * @param taxDeductHelper       taxDeductHelper
	 * @param personTaxDeductMap    计算人员-专项附加扣除ID关系Map
	 */
	private void assembleNeedUpdateTaxDeducts(Long taskId, List<DynamicObject> updateTaxDeducts,
			List<DynamicObject> taxDataUseRecords, SWCDataServiceHelper taxDataUseRecordHelper,
			SWCDataServiceHelper taxDeductHelper, Map<Long, Long> personTaxDeductMap) {
		// Loads each person's salary file so the use record can reference it.
		SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
		QFilter personFilter = new QFilter("id", "in", personTaxDeductMap.keySet());
		DynamicObjectCollection personObjs = personHelper
				.queryOriginalCollection("id,salaryfile.id", new QFilter[]{personFilter});
		Map<Long, Long> personFileMap = personObjs.stream()
				.collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("salaryfile.id")));

		// Persons that already have a use record, for any task since the filter has no task
		// condition, get no new one, so saving the same chunk again creates no duplicates.
		QFilter taxDataUseRecordFilter = new QFilter("calperson", "in", personTaxDeductMap.keySet());
		DynamicObjectCollection existUseRecords = taxDataUseRecordHelper
				.queryOriginalCollection("calperson", new QFilter[]{taxDataUseRecordFilter});

		Set<Long> existPersonIdSet = existUseRecords.stream().map(v -> v.getLong("calperson"))
				.collect(Collectors.toSet());

		Set<Long> diffPersonIdSet = personTaxDeductMap.keySet().stream().filter(v -> !existPersonIdSet.contains(v))
				.collect(Collectors.toSet());
		Long curUserId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		// Each new use record ties together the task, the deduction id from the map, the person's
		// salary file and the person, with the current user and time as creator and modifier.
		for (Long personId : diffPersonIdSet) {
			DynamicObject taxDataUseRecord = taxDataUseRecordHelper.generateEmptyDynamicObject();
			taxDataUseRecord.set("caltask", taskId);
			taxDataUseRecord.set("taxdeductid", personTaxDeductMap.get(personId));
			taxDataUseRecord.set("salaryfile", personFileMap.get(personId));
			taxDataUseRecord.set("calperson", personId);
			taxDataUseRecord.set("creator", curUserId);
			taxDataUseRecord.set("modifier", curUserId);
			taxDataUseRecord.set("createtime", now);
			taxDataUseRecord.set("modifytime", now);
			taxDataUseRecords.add(taxDataUseRecord);
		}

		// Every deduction referenced in the map is marked used ("1"), whether or not its person
		// already had a use record.
		DynamicObject[] taxDeductObjs = taxDeductHelper.loadDynamicObjectArray(personTaxDeductMap.values().toArray());
		for (DynamicObject taxDeductObj : taxDeductObjs) {
			taxDeductObj.set("isused", "1");
			taxDeductObj.set("modifier", curUserId);
			taxDeductObj.set("modifytime", now);
			updateTaxDeducts.add(taxDeductObj);
		}
	}

	/**
	 * 回溯结果保存校验及赋值
	 *
	 */
	private void checkAndSavePersonRetroResult(DynamicObject[] updateCalPersonData, Map<String, String> personStateMap,
			List<Map<String, Object>> retroResultList, Map<Long, List<Map<String, Object>>> personItemEntryMap,
			String calType) {
		// 有效的已计算状态
		List<String> caledStateList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_CALED.getCode(),
				CalStateEnum.TAX_CALED.getCode());

		// Holds ids as strings so they match calPerson.getString("id") in the flag loop below.
		List<String> retroPersonIdList = new ArrayList<>(10);
		if (!SWCListUtils.isEmpty(retroResultList)) {
			Iterator<Map<String, Object>> iterator = retroResultList.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> retroResultMap = iterator.next();
				// curPersonId is turned into a string to match the string keys of the state map
				// built in batchDealCalResult.
				String curPersonId = retroResultMap.get("curPersonId") + "";
				String state = personStateMap.get(curPersonId);

				// 如果计算结果并不是有效计算结果（计算失败），也没有必要更新当前人员的回溯标记了
				if (!caledStateList.contains(state)) {
					iterator.remove();
					continue;
				}
				retroPersonIdList.add(curPersonId);
			}
		}

		// Only the filtered list is saved; entries removed above are neither saved nor cause
		// earlier retro results of their person to be deleted.
		if (!SWCListUtils.isEmpty(retroResultList) && personItemEntryMap.size() > 0) {
			this.saveRetroResult(retroResultList, personItemEntryMap);
		}

		// Flag rules: "1" when the person has a kept retro result, "2" otherwise. In after-tax
		// runs a person already flagged "1" keeps it even without a new result.
		for (DynamicObject calPerson : updateCalPersonData) {
			String personId = calPerson.getString("id");
			String retroCal = calPerson.getString("retrocal");
			// 个税后计算，已标记回溯的人员不再变更回溯标记
			if ("afterTaxCal".equals(calType)) {
				if (!"1".equals(retroCal)) {
					if (retroPersonIdList.contains(personId)) {
						calPerson.set("retrocal", "1");
					} else {
						calPerson.set("retrocal", "2");
					}
				}
			} else {
				if (retroPersonIdList.contains(personId)) {
					calPerson.set("retrocal", "1");
				} else {
					calPerson.set("retrocal", "2");
				}
			}
		}

		// Second update of the same calperson objects within the transaction, now carrying the
		// retrocal flags.
		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
		calPersonHelper.update(updateCalPersonData);
	}

	/**
	 * 拼装薪资回溯结果数据，进行保存
	 *
	 * @param retroResultList      回溯结果列表
	 * @param personItemEntryMap   人员-回溯项目结果映射
	 */
	private void saveRetroResult(List<Map<String, Object>> retroResultList,
			Map<Long, List<Map<String, Object>>> personItemEntryMap) {

		// Builds one hsas_retroresult per retro result map, with retroresultent entries taken from
		// personItemEntryMap by retro person id. The ids are cast to Long, so a map value of
		// another type throws ClassCastException and fails the chunk.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroresult");
		Long userId = RequestContext.get().getCurrUserId();
		Date now = new Date();
		List<DynamicObject> dataList = new ArrayList<>(10);
		Map<Long, List<Long>> delTaskPersonMap = new HashMap<>(16);
		for (Map<String, Object> result : retroResultList) {
			DynamicObject resultObj = helper.generateEmptyDynamicObject();
			dataList.add(resultObj);

			Long retroPersonId = (Long) result.get("retroPersonId");
			Long curTaskId = (Long) result.get("curTaskId");
			resultObj.set("curtask", curTaskId);
			Long curPersonId = (Long) result.get("curPersonId");
			// Groups current person ids by current task so that earlier results of exactly these
			// task and person pairs can be deleted before the save.
			List<Long> delPersonIdList = delTaskPersonMap.computeIfAbsent(curTaskId,
					single -> new ArrayList<>(10));
			delPersonIdList.add(curPersonId);

			resultObj.set("curpersonid", curPersonId);
			resultObj.set("srcpersonid", result.get("srcPersonId"));
			resultObj.set("retropersonid", retroPersonId);
			resultObj.set("creator", userId);
			resultObj.set("modifier", userId);
			resultObj.set("createtime", now);
			resultObj.set("modifytime", now);

			// 回溯项目分录
			List<Map<String, Object>> itemEntry = personItemEntryMap.get(retroPersonId);
			DynamicObjectCollection itemEntryObjs = resultObj.getDynamicObjectCollection("retroresultent");
			if (!SWCListUtils.isEmpty(itemEntry)) {
				for (Map<String, Object> item : itemEntry) {
					DynamicObject itemEntryObj = helper.generateEmptyEntryDynamicObject(resultObj, "retroresultent");
					itemEntryObjs.add(itemEntryObj);
					itemEntryObj.set("item", item.get("itemId"));
					itemEntryObj.set("srcitem", item.get("srcItemId"));
					itemEntryObj.set("srccalvalue", item.get("srcCalValue"));
					itemEntryObj.set("retrocalvalue", item.get("retroCalValue"));
					itemEntryObj.set("diffvalue", item.get("diffValue"));
					itemEntryObj.set("retroreason", item.get("retroReasonId"));
				}
			}
		}

		// Deleting first makes a recalculation replace a person's retro result instead of adding a
		// second one.
		deleteRetroResult(delTaskPersonMap);

		// The save goes through the platform save operation with the option variables ishasright,
		// skipCheckDataPermission and skipCheckSpecialDataPermission set to true. Only the count
		// of saved ids is logged; the operation result is not otherwise checked.
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		option.setVariableValue("skipCheckDataPermission", "true");
		option.setVariableValue("skipCheckSpecialDataPermission", "true");
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperationResult result = opImpl.localInvokeOperation("save", dataList.toArray(new DynamicObject[0]), option);
		if (result != null) {
			logger.info("successObjs.size:{}", result.getSuccessPkIds().size());
		}
	}

	/**
	 * 按计算任务和计算人员删除上一次的回溯结果
	 *
	 * @param delTaskPersonMap 结构：任务-计算人员 map
	 */
	public void deleteRetroResult(Map<Long, List<Long>> delTaskPersonMap) {
		// Issues one delete per current task, matching curpersonid against that task's person ids;
		// an empty map deletes nothing.
		SWCDataServiceHelper retroResultHelper = new SWCDataServiceHelper("hsas_retroresult");

		for(Map.Entry<Long, List<Long>> entry : delTaskPersonMap.entrySet()) {
			Long taskId = entry.getKey();
			List<Long> personIdList = entry.getValue();

			QFilter retroResultFilter = new QFilter("curtask.id", "=", taskId);
			retroResultFilter.and("curpersonid", "in", personIdList);
			retroResultHelper.deleteByFilter(new QFilter[] {retroResultFilter});
		}
	}

	/**
	 * 更新考勤数据使用情况
	 *
	 * @param calPersonIdList
	 *            计算人员id集合
	 * @param calType
	 * @param batchResult
	 */
	private void updateAttBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType,
			BatchCalResultParamVO batchResult) {

		// Four passes cover summary and detail attendance data. Each kind goes through its used
		// relation, which lowers usagecount, and its no-count relation, which lowers nocounttimes,
		// and all passes share the task's attendance dates.
		Set<Long> attBizDataSummaryIdSet = batchResult.getAttBizDataSummaryIdSet();
		Set<Long> attBizDataDetailIdSet = batchResult.getAttBizDataDetailIdSet();

		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		// The task is read again for its attendance range; if it is not found, the date filters
		// are left out.
		DynamicObject calPayRollTask = helper.queryOne("id,attstartdate, attenddate",
				new QFilter[]{new QFilter("id", "=", taskId)});

		// 考勤数据汇总表
		SWCDataServiceHelper attBizDataHelper = new SWCDataServiceHelper("hsas_attbizdatasummary");

		SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calattbizdatarel");
		this.updateAttBizDataRelAndUsageCount(calPersonIdList, calType, attBizDataSummaryIdSet, relHelper,
				attBizDataHelper, calPayRollTask, "usagecount");

		// 不计数关系表
		SWCDataServiceHelper noCntRelHelper = new SWCDataServiceHelper("hsas_calattnocntrel");
		this.updateAttBizDataRelAndUsageCount(calPersonIdList, calType, attBizDataSummaryIdSet, noCntRelHelper,
				attBizDataHelper, calPayRollTask, "nocounttimes");

		// 考勤数据明细表
		SWCDataServiceHelper attBizDetailDataHelper = new SWCDataServiceHelper("hsas_attbizdatadetail");

		SWCDataServiceHelper detailRelHelper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
		this.updateAttBizDataRelAndUsageCount(calPersonIdList, calType, attBizDataDetailIdSet, detailRelHelper,
				attBizDetailDataHelper, calPayRollTask, "usagecount");

		// 明细不计数关系表
		SWCDataServiceHelper noCntDetailRelHelper = new SWCDataServiceHelper("hsas_calattdetnocntrel");
		this.updateAttBizDataRelAndUsageCount(calPersonIdList, calType, attBizDataDetailIdSet, noCntDetailRelHelper,
				attBizDetailDataHelper, calPayRollTask, "nocounttimes");
	}

	private void updateAttBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType, Set<Long> attBizDataIdSet,
			SWCDataServiceHelper relHelper, SWCDataServiceHelper attBizDataHelper, DynamicObject calPayRollTask,
			String updateField) {
		// Selects this task's relations for the given persons; after-tax runs narrow further to
		// the batch's attendance data ids when there are any.
		QFilter filter = new QFilter("caltask.id", "=", taskId);
		filter.and("calpersonid", "in", calPersonIdList);

		// 按计算任务考勤日期范围过滤
		if (!SWCObjectUtils.isEmpty(calPayRollTask)) {
			Date taskAttStartDate = calPayRollTask.getDate("attstartdate");
			Date taskAttEndDate = calPayRollTask.getDate("attenddate");
			filter.and("attstartdate", ">=", taskAttStartDate);
			filter.and("attstartdate", "<=", taskAttEndDate);
			filter.and("attenddate", ">=", taskAttStartDate);
			filter.and("attenddate", "<=", taskAttEndDate);
		}

		if ("afterTaxCal".equals(calType) && attBizDataIdSet != null && !attBizDataIdSet.isEmpty()) {
			filter.and("attbizdataid", "in", attBizDataIdSet);
		}

		// Relations are read before they are deleted so the attendance data they pointed to can
		// still be found.
		DynamicObjectCollection attBizDataRelColl = relHelper.queryOriginalCollection("id, attbizdataid",
				new QFilter[]{filter});
		// 删除关系
		relHelper.deleteByFilter(new QFilter[]{filter});

		Set<Long> attBizDataSet = attBizDataRelColl.stream().map(attBizData -> attBizData.getLong("attbizdataid"))
				.collect(Collectors.toSet());

		DynamicObject[] attBizDataColl = attBizDataHelper.query("id, usagecount, nocounttimes ,modifytime",
				new QFilter[]{new QFilter("id", "in", attBizDataSet)});

		// 检查数据存在性
		if (SWCObjectUtils.isEmpty(attBizDataColl)) {
			return;
		}

		// Each attendance record is lowered once, however many deleted relations pointed to it,
		// because the ids were collected into a set; a value already at zero stays zero.
		for (DynamicObject obj : attBizDataColl) {
			int updateFieldValue = obj.getInt(updateField);
			if (updateFieldValue > 0) {
				obj.set(updateField, updateFieldValue - 1);
			}
		}

		attBizDataHelper.update(attBizDataColl);
	}

	/**
	 * 添加计算结果到临时响应
	 */
	private void addCalResultToTempResponse(Map<Long, Map<String, Object>> tempResponseMap, CalRecordVO tempCalRecord,
			List<CalResultVO> tempResultList) {
		// Only synchronous runs build responses.
		if (!isSyncCal) {
			return;
		}
		Map<String, Object> tempMap = new HashMap<>(6);
		Long calPersonId = Long.valueOf(tempCalRecord.getCalPersonId());
		// 1 处理失败的情况
		if (CalStatusEnum.FAIL.getCode().equals(tempCalRecord.getCalStatus())) {
			// A failed person gets status 400 with the record's failure message and type and no
			// item list.
			tempMap.put("success", false);
			tempMap.put("status", 400);
			tempMap.put("message", tempCalRecord.getFailMsg());
			tempMap.put("calPersonId", calPersonId);
			tempMap.put("failType", tempCalRecord.getFailType());
			tempResponseMap.put(calPersonId, tempMap);
			return;
		}

		// 2 处理成功的情况
		tempMap.put("success", true);
		// A successful person gets status 200 and one item entry per salary result, or an empty
		// item list when it has none.
		tempMap.put("status", 200);
		tempMap.put("message", null);
		tempMap.put("failType", null);
		tempMap.put("calPersonId", calPersonId);

		List<Map<String, Object>> itemList = new ArrayList<>(10);
		// 当计算结果明细集合为空时，初始化明细集合为一个空集合
		if (tempResultList == null) {
			tempResultList = new ArrayList<>(0);
		}

		// 3 获取保存的小数位
		int saveScale = CalUtils.getSystemParamSetScalValue(recordId);

		Map<String, Object> itemMap = null;
		// 处理对应计算项明细结果
		for (CalResultVO obj : tempResultList) {
			// Each item carries the salary item id, its start and end dates and the typed value
			// that dealCalResultValue adds.
			itemMap = new HashMap<>(5);
			itemMap.put("salaryItemId", obj.getSalaryItemId());
			itemMap.put("startDate", obj.getStartDate());
			itemMap.put("endDate", obj.getEndDate());

			this.dealCalResultValue(obj, itemMap, saveScale);
			itemList.add(itemMap);
		}
		tempMap.put("itemList", itemList);
		tempResponseMap.put(calPersonId, tempMap);
	}

	private void dealCalResultValue(CalResultVO obj, Map<String, Object> itemMap, int saveScale) {
		// Maps the result's show type to a stored data type. Numbers and amounts are rounded to
		// saveScale, amounts use calAmountValue and the output currency, and dates and text are
		// converted by SaveCalItemHelper; any other type leaves dataType 0 and value and currency
		// null.
		SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(obj.getDataShowType());
		Object value = null;
		Long dataTypeId = 0L;
		Long currencyId = null;
		switch (dataType) {

		case NUM:
			value = SaveCalItemHelper.getItemBigDecimalResult((Object) obj.getCalResultValue(), saveScale);
			dataTypeId = DataTypeEnum.NUMBERIC.getDbId();
			break;
		case DATE:
			value = SaveCalItemHelper.getItemDateResult(obj.getCalResultValue());
			dataTypeId = DataTypeEnum.DATE.getDbId();
			break;
		case TEXT:
			value = SaveCalItemHelper.getItemStringResult(obj.getCalResultValue());
			dataTypeId = DataTypeEnum.STRING.getDbId();
			break;
		case AMOUNT:
			value = SaveCalItemHelper.getItemBigDecimalResult(obj.getCalAmountValue(), saveScale);
			dataTypeId = DataTypeEnum.AMOUNT.getDbId();
			currencyId = obj.getOutputCurrencyId();
			break;
		default:
			break;
		}
		itemMap.put("dataType", dataTypeId);
		itemMap.put("itemValue", value);
		itemMap.put("currency", currencyId);
	}

	/**
	 * 处理计算提示信息
	 *
	 * @param calPersonMap
	 *            所有的计算人员
	 * @param delPersonIdList
	 *            需要删除数据的人员id集合
	 * @return
	 */
	private DynamicObjectCollection handleCalTipMessage(Map<Long, DynamicObject> calPersonMap,
			List<Long> delPersonIdList) {
		// With no tips in the batch an empty collection is returned; otherwise tips are built only
		// for persons of this chunk.
		if (null == calTipMessageMap || calTipMessageMap.size() == 0) {
			return new DynamicObjectCollection();
		}
		String tipMsg = ResManager.loadKDString(
				"计算时引用了最新的人员分段事件触发新的分段计算，原有的分段结果覆盖数据不可再使用，请检查计算结果覆盖数据并进行相应调整。", "FormulaCalRecord_1",
				"swc-hscs-business");
		DynamicObjectCollection calTipMessageList = new DynamicObjectCollection();
		List<CalTipMessage> tempList = null;
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caltipmessage");
		DynamicObject calTipMessageObj = null;
		for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
			tempList = calTipMessageMap.get(entry.getKey());
			if (SWCListUtils.isEmpty(tempList)) {
				continue;
			}

			for (CalTipMessage message : tempList) {

				calTipMessageObj = (DynamicObject) type.createInstance();

				calTipMessageObj.set("caltask", taskId);
				calTipMessageObj.set("record", recordId);
				calTipMessageObj.set("type", message.getType());
				calTipMessageObj.set("calpersonid", message.getCalPersonId());
				// A proration-cover tip is stored with a fixed localized text and the need-handle
				// type instead of its own, and its person is added once to delPersonIdList.
				if (CalTipsTypeEnum.PRORATIONCOVER.getCode().equals(message.getType())) {
					calTipMessageObj.set("message", tipMsg);
					calTipMessageObj.set("type", CalTipsTypeEnum.PRORATIONCOVER_NEED_HANDLE.getCode());
					if (!delPersonIdList.contains(message.getCalPersonId())) {
						delPersonIdList.add(message.getCalPersonId());
					}
				} else {
					String msg = message.getMessage();

					// Longer texts keep their first 499 characters: a 620-character message is
					// stored as 499 characters, while one of exactly 500 is kept whole.
					if (message.getMessage().length() > 500) {
						msg = msg.substring(0, 499);
					}
					calTipMessageObj.set("message", msg);
				}
				calTipMessageObj.set("salaryfile", entry.getValue().getLong("salaryfile.id"));
				calTipMessageObj.set("creator", RequestContext.get().getCurrUserId());
				calTipMessageObj.set("createtime", new Date());
				calTipMessageObj.set("modifier", RequestContext.get().getCurrUserId());
				calTipMessageObj.set("modifytime", new Date());
				calTipMessageList.add(calTipMessageObj);
			}

		}

		return calTipMessageList;
	}

	/**
	 * 组装算法提示信息
	 *
	 * @param successCalMap
	 *            成功计算人员
	 * @param calMessageMap
	 *            算法提示信息
	 */
	private DynamicObjectCollection handleCalMessage(Map<Long, DynamicObject> successCalMap,
			Map<Long, List<CalMessage>> calMessageMap) {

		// Only successful persons get formula messages; with no messages or no successes an empty
		// collection is returned.
		if (null == calMessageMap || calMessageMap.size() == 0 || successCalMap.size() == 0) {
			return new DynamicObjectCollection();
		}
		// 算法提示信息
		DynamicObjectCollection calMessageList = new DynamicObjectCollection();
		DynamicObject calPerson = null;
		List<CalMessage> tempList = null;
		DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calmessage");
		DynamicObject calMessageObj = null;
		for (Map.Entry<Long, DynamicObject> entry : successCalMap.entrySet()) {
			calPerson = entry.getValue();
			tempList = calMessageMap.get(entry.getKey());
			if (SWCListUtils.isEmpty(tempList)) {
				continue;
			}

			// index numbers each person's messages from 1 in list order and restarts for every
			// person.
			int index = 1;
			for (CalMessage message : tempList) {

				calMessageObj = (DynamicObject) type.createInstance();
				calMessageObj.set("caltask", taskId);
				calMessageObj.set("record", recordId);
				calMessageObj.set("calpersonid", entry.getKey());
				calMessageObj.set("formula", message.getFormulaId());
				calMessageObj.set("message", message.getMessage());
				calMessageObj.set("salaryfile", calPerson.getLong("salaryfile.id"));
				calMessageObj.set("level", "1");
				calMessageObj.set("index", index);
				calMessageObj.set("creator", RequestContext.get().getCurrUserId());
				calMessageObj.set("createtime", new Date());
				calMessageObj.set("modifier", RequestContext.get().getCurrUserId());
				calMessageObj.set("modifytime", new Date());
				calMessageList.add(calMessageObj);
				index++;

			}

		}

		return calMessageList;

	}

	/**
	 * 获取互斥用的人员id集合
	 *
	 * @param calType
	 *            计算类型
	 * @param sucessCalIdList
	 *            成功计算人员
	 * @param calPersonMap
	 *            所有的计算人员
	 * @return
	 */
	private List<Long> getGlobalPersonIdList(String calType, List<Long> sucessCalIdList,
			Map<Long, DynamicObject> calPersonMap) {
		List<Long> globalPersonIdList;
		// For pre-tax calculation successful persons are skipped; for other types the success list
		// is replaced by an empty one, so every person in the chunk is returned. Example: 10
		// persons with 8 successes give 2 ids for preTaxCal and 10 otherwise.
		if (!"preTaxCal".equals(calType)) {
			sucessCalIdList = new ArrayList<>(0);
		}
		globalPersonIdList = new ArrayList<>(calPersonMap.size());
		for (Map.Entry<Long, DynamicObject> entry : calPersonMap.entrySet()) {
			if (sucessCalIdList.contains(entry.getKey())) {
				continue;
			}
			// Mutex data is keyed by the global person id, not by the calculation person id.
			globalPersonIdList.add(entry.getValue().getLong("employee.globalperson.id"));
		}
		return globalPersonIdList;
	}

	private void doResultCheck(DynamicObject task, Map<Long, DynamicObject> calPersonMap, List<Long> calPersonIdList) {
		String taskType = task.getString("tasktype");
		// Tasks of type "1" never run result checks.
		if (SWCStringUtils.equals("1", taskType)) {
			logger.info("task_type_add no need result check");
			return;
		}

		// 1、查询计算结果检查方案表
		long payRollScene = task.getLong("payrollscene.id");
		long payRollGroupId = task.getLong("payrollgroup.id");
		// Only the first enabled scheme matching both the payroll scene and the payroll group is
		// used; no scheme means no check.
		DynamicObject checkSchemeObj = this.assembleCheckScheme(payRollScene, payRollGroupId);
		if (checkSchemeObj == null) {
			logger.info("checkSchemeObj is null");
			return;
		}

		// 2、获取检查方案中的薪资项目和业务项目
		List<Long> bizItemList = new ArrayList<>(10);
		Map<String, List<Long>> calItemMap = assembleCalItemIdList(checkSchemeObj, bizItemList);
		// An empty salary item map only logs and carries on, because business items alone can
		// still be checked.
		if (calItemMap.size() == 0) {
			logger.info("calItemMap is empty");
		}
		logger.info("calItemMap:{}", calItemMap.toString());
		List<Map<String, Object>> bizResultList = new ArrayList<>(10);
		List<CalResultVO> calResultDataList = new ArrayList<>(10);
		this.assembleCalResultDataList(calItemMap, calPersonIdList, bizItemList, bizResultList, calResultDataList);
		// Nothing is queued when neither salary nor business results were found.
		if (SWCListUtils.isEmpty(calResultDataList) && SWCListUtils.isEmpty(bizResultList)) {
			logger.info("calResultDataList and tempResultList is empty");
			return;
		}
		// 3、将计算结果发送至异步线程进行计算结果校验
		CalResultCheckTask resultCheckTask = new CalResultCheckTask(calResultDataList, task, calPersonMap, bizResultList,
				RequestContext.get(), checkSchemeObj);
		// The check runs on the after-calculation pool with the current RequestContext handed to
		// the task, so it does not hold up this save.
		SWCThreadPoolFactory.getAftercalAsyncThreadpool().submit(resultCheckTask);
		logger.info("asynSaveResultCheckData end,traceId={},time={}", traceId, System.currentTimeMillis());
	}

	/**
	 * 查询出计算结果对应的数据，用作计算结果检查的参数
	 *
	 * @param calItemMap
	 * @param calPersonIdList
	 * @param bizItemList
	 * @param bizResultList
	 * @param resultDataList
	 */
	private void assembleCalResultDataList(Map<String, List<Long>> calItemMap, List<Long> calPersonIdList,
			List<Long> bizItemList, List<Map<String, Object>> bizResultList, List<CalResultVO> resultDataList) {
		// 组装计算结果表id与计算人员id关系map
		Map<Long, Long> calResultPersonMap = assembleCalResultPersonMap(calPersonIdList);
		// Persons without a positive calresultid have no saved caltable and are left out of the
		// check.
		if (calResultPersonMap.size() == 0) {
			return;
		}
		List<Long> itemIdList = new ArrayList<>(10);
		// Only salary items of calculation blocks "0" and "1" are checked; items in other blocks
		// are ignored.
		if (!SWCListUtils.isEmpty(calItemMap.get("0"))) {
			itemIdList.addAll(calItemMap.get("0"));
		}
		if (!SWCListUtils.isEmpty(calItemMap.get("1"))) {
			itemIdList.addAll(calItemMap.get("1"));
		}

		this.assembleCalResultData(resultDataList, itemIdList, calResultPersonMap, bizItemList, bizResultList);
	}

	private void assembleCalResultData(List<CalResultVO> resultDataList, List<Long> itemIdList,
			Map<Long, Long> calResultPersonMap, List<Long> bizItemList, List<Map<String, Object>> bizResultList) {
		List<Long> resultIdList = new ArrayList<>(calResultPersonMap.keySet());
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
		QFilter filter = new QFilter("id", "in", resultIdList);
		// Loads the caltable rows with both their salary item entries and their business item
		// entries in one query.
		DynamicObject[] caltableObjs = helper.query(
				"id,calpersonid,hsas_caltableentry,hsas_caltableentry.salaryitem,hsas_caltableentry.slprorationindex,hsas_caltableentry."
						+ "calamountvalue,hsas_caltableentry.oriamountvalue,hsas_calbsentry,hsas_calbsentry.bizitem,"
						+
						"hsas_calbsentry.bscalamountvalue",
				new QFilter[]{filter});
		if (caltableObjs == null || caltableObjs.length == 0) {
			return;
		}
		for (DynamicObject caltable : caltableObjs) {
			long calPersonId = caltable.getLong("calpersonid");
			DynamicObjectCollection caltableentry = caltable.getDynamicObjectCollection("hsas_caltableentry");
			DynamicObjectCollection calbsentry = caltable.getDynamicObjectCollection("hsas_calbsentry");
			if (!SWCListUtils.isEmpty(caltableentry) && !SWCListUtils.isEmpty(itemIdList)) {
				for (DynamicObject tableEntry : caltableentry) {
					long salaryItemId = tableEntry.getLong("salaryitem.id");
					int slprorationindex = tableEntry.getInt("slprorationindex");
					// Only entries whose slprorationindex is 0 are taken; other proration segments
					// are not checked.
					if (itemIdList.contains(salaryItemId) && slprorationindex == 0) {
						BigDecimal value = tableEntry.getBigDecimal("calamountvalue");
						CalResultVO resultVO = new CalResultVO();
						resultVO.setCalPersonId(calPersonId);
						resultVO.setCalAmountValue(value);
						resultVO.setSalaryItemId(salaryItemId);
						resultVO.setDataShowType(SWCShowType.AMOUNT.getCode());
						resultDataList.add(resultVO);
					}
				}
			}
			if (!SWCListUtils.isEmpty(calbsentry) && !SWCListUtils.isEmpty(bizItemList)) {
				for (DynamicObject bsEntry : calbsentry) {
					long bizItemId = bsEntry.getLong("bizitem.id");
					if (bizItemList.contains(bizItemId)) {
						// Business items are passed as plain maps tagged BIZITEM with the amount
						// show type.
						Map<String, Object> resultMap = new HashMap<>(16);
						resultMap.put("calPersonId", calPersonId);
						resultMap.put("itemEnum", "BIZITEM");
						resultMap.put("dataShowType", SWCShowType.AMOUNT.getCode());
						resultMap.put("itemId", bizItemId);
						resultMap.put("itemResult", bsEntry.getBigDecimal("bscalamountvalue"));
						bizResultList.add(resultMap);
					}
				}
			}
		}
	}

	/**
	 * 组装计算结果表id与计算人员id关系map
	 *
	 * @param calPersonIdList
	 * @return
	 */
	private Map<Long, Long> assembleCalResultPersonMap(List<Long> calPersonIdList) {
		Map<Long, Long> calResultPersonMap = new HashMap<>(16);
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("id", "in", calPersonIdList);
		DynamicObjectCollection objs = helper.queryOriginalCollection("id,calresultid", new QFilter[]{filter});
		if (SWCListUtils.isEmpty(objs)) {
			return calResultPersonMap;
		}
		for (DynamicObject obj : objs) {
			long resultId = obj.getLong("calresultid");
			// A zero calresultid marks a person without a saved result and is skipped. The map is
			// keyed by result id because the caltable query filters by id and returns calpersonid
			// alongside.
			if (resultId > 0) {
				calResultPersonMap.put(resultId, obj.getLong("id"));
			}
		}

		return calResultPersonMap;
	}

	/**
	 * 获取检查方案中的薪资项目id（按计算块分组）及业务项目id
	 *
	 * @param checkSchemeObj
	 * @param bizItemList
	 * @return
	 */
	private Map<String, List<Long>> assembleCalItemIdList(DynamicObject checkSchemeObj, List<Long> bizItemList) {

		Map<String, List<Long>> calItemMap = new HashMap<>(16);
		List<Long> itemIdList = new ArrayList<>(10);
		DynamicObjectCollection itemEntryObjs = checkSchemeObj.getDynamicObjectCollection("valueentry");
		if (SWCListUtils.isEmpty(itemEntryObjs)) {
			return calItemMap;
		}
		for (DynamicObject obj : itemEntryObjs) {
			// Scheme entries of type SL are salary items and BS business items; other types are
			// ignored.
			if (SWCStringUtils.equals("SL", obj.getString("itemtype"))) {
				itemIdList.add(obj.getLong("itemid"));
			}
			if (SWCStringUtils.equals("BS", obj.getString("itemtype"))) {
				bizItemList.add(obj.getLong("itemid"));
			}
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
		QFilter filter = new QFilter("id", "in", itemIdList);
		DynamicObjectCollection objs = helper.queryOriginalCollection("id,calblock", new QFilter[]{filter});
		// Salary items are grouped by their calblock value, which assembleCalResultDataList reads
		// as "0" and "1".
		for (DynamicObject obj : objs) {
			String calBlock = obj.getString("calblock");
			List<Long> itemIds = calItemMap.computeIfAbsent(calBlock, value -> new ArrayList<>(10));
			itemIds.add(obj.getLong("id"));
		}

		return calItemMap;
	}

	/**
	 * 组装需要更新为已使用的社保数据
	 *
	 * @param calPersonMap
	 * @param insuranceDataHelper
	 * @return DynamicObject数组
	 */
	private DynamicObject[] getUpdateInsuranceDateArr(Map<Long, DynamicObject> calPersonMap,
			SWCDataServiceHelper insuranceDataHelper, BatchCalResultParamVO batchResult) {
		Map<Long, Long> insuranceCalpersonMap = batchResult.getInsuranceCalpersonMap();
		// No insurance mapping yields null, which the caller's null check handles.
		if (insuranceCalpersonMap == null) {
			return null;
		}
		List<Long> insuranceDataIds = new ArrayList<>(insuranceCalpersonMap.keySet());
		QFilter idFilter = new QFilter("id", "in", insuranceDataIds);
		DynamicObject[] insuranceDatas = insuranceDataHelper.query(
				"id,calperson,salaryfile,caltask,usestatus,withholddate",
				idFilter.toArray());
		// Each referenced insurance record is marked used ("1") by this task and linked to its
		// person and, when that person is in the chunk, to the person's salary file.
		for (DynamicObject insuranceData : insuranceDatas) {
			insuranceData.set("usestatus", "1");
			insuranceData.set("caltask", taskId);
			Long calpersonId = insuranceCalpersonMap.get(insuranceData.getLong("id"));
			insuranceData.set("calperson", calpersonId);
			DynamicObject calperson = calPersonMap.get(calpersonId);
			if (calperson != null) {
				insuranceData.set("salaryfile", calperson.getLong("salaryfile.id"));
			}
		}
		return insuranceDatas;
	}

	/**
	 * 删除检查后的结果
	 *
	 * @param taskId
	 */
	private void delCheckNotPromptData(Long taskId) {
		ResultCheckService resultCheckService = new ResultCheckService();
		resultCheckService.delCheckNotPromptData(taskId);
	}

	/**
	 * 根据发薪场景、薪资核算组，查询结果检查方案
	 *
	 * @param payRollScene
	 * @param payRollGroupId
	 * @return
	 */
	private DynamicObject assembleCheckScheme(long payRollScene, long payRollGroupId) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcheckscheme");
		QFilter filter = new QFilter("enable", "=", "1");
		filter.and("payrollscene", "=", payRollScene);
		filter.and("payrollgroup", "=", payRollGroupId);
		String fields = "id,org,payrollgroup,payrollscene,chainincrease,chaingrowth,yearincrease,yeargrowth,valueentry,"
				+ "valueentry.itemid,valueentry.itemtype,valueentry.itemnumber,valueentry.itemname,valueentry.workbenchshow,"
				+ "valueentry.valueequals,valueentry.valueless,valueentry.valuebigger,valueentry.chainincreaseless,"
				+ "valueentry.chainincreasebigger,valueentry.chaingrowthless,valueentry.chaingrowthbigger,valueentry."
				+ "yearincreaseless,valueentry.yearincreasebigger,valueentry.yeargrowthless,valueentry.yeargrowthbigger";
		DynamicObject[] checkScheme = helper.query(fields, new QFilter[]{filter});
		return checkScheme.length == 0 ? null : checkScheme[0];
	}

	/**
	 * 删除结果检查数据并重新统计
	 *
	 * @param calPersonIdList
	 * @param calType
	 * @param task
	 */
	private void asynDeleteResultCheckData(List<Long> calPersonIdList, String calType, DynamicObject task) {
		logger.info("deleteResultCheckData");
		ResultCheckService resultCheckService = new ResultCheckService();
		resultCheckService.deleteCheckDataAndReCount(calPersonIdList, calType, task.getLong("id"));
	}

	/**
	 * 删除业务数据关系并回退使用次数。
	 *
	 * @param calPersonIdList 计算人员id
	 * @param calType         计算类型
	 * @param batchResult     计算结果
	 * @param payRollDate     发薪日期
	 * @param task            当前计算任务
	 */
	private void updateBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType,
			BatchCalResultParamVO batchResult, Date payRollDate, DynamicObject task) {
		// 周期性业务数据
		this.updateRecurBizDataRelAndUsageCount(calPersonIdList, calType, batchResult);

		// 非周期性业务数据
		this.updateNonRecurBizDataRelAndUsageCount(calPersonIdList, calType, batchResult, payRollDate, task);
	}

	/**
	 * 周期性业务数据
	 *
	 * @param calPersonIdList 计算人员id
	 * @param calType         计算类型
	 * @param batchResult     计算结果
	 */
	private void updateRecurBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType,
			BatchCalResultParamVO batchResult) {
		logger.info("updateRecurBizDataRelAndUsageCount begin");
		SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calbizdatarel");

		// Relations of these persons in this task; after-tax runs narrow to the recurring data ids
		// the batch reported, using an empty set when none were reported.
		QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
		filter.and("caltask.id", "=", taskId);
		if ("afterTaxCal".equals(calType)) {
			// 周期性业务数据集合
			Set<Long> allBizDataIdSet = new HashSet<>(16);
			Set<Long> recurBizDataIdSet = batchResult.getRecurBizDataIdSet();
			if (recurBizDataIdSet != null) {
				allBizDataIdSet.addAll(recurBizDataIdSet);
			}

			filter.and("bizdataid", "in", allBizDataIdSet);
		}

		DynamicObjectCollection calBizDataRelObjs = relHelper.queryOriginalCollection("id,bizdataid",
				new QFilter[]{filter});

		// 业务数据不计数表关联
		SWCDataServiceHelper noCntRelHelper = new SWCDataServiceHelper("hsas_calbsnocntrel");
		// The no-count relation table is read with the same filter.
		DynamicObjectCollection calBizDatanNoCntRelObjs = noCntRelHelper.queryOriginalCollection("id,bizdataid",
				new QFilter[]{filter});

		// With no relation of either kind there is nothing to release.
		if (calBizDataRelObjs.size() == 0 && calBizDatanNoCntRelObjs.size() == 0) {
			return;
		}
		Set<Long> delBizDataRelSet = new HashSet<>(calBizDataRelObjs.size());
		Set<Long> recurBizDataSet = new HashSet<>(16);
		// Relation ids are collected for deletion and data ids for lowering, kept apart for used
		// and no-count relations so that each counter is lowered only for data linked by its own
		// relation.
		for (DynamicObject calBizDataRelObj : calBizDataRelObjs) {
			delBizDataRelSet.add(calBizDataRelObj.getLong("id"));
			recurBizDataSet.add(calBizDataRelObj.getLong("bizdataid"));
		}

		// 不计数表的id查出来
		Set<Long> delBizDataNoCntRelSet = new HashSet<>(calBizDataRelObjs.size());
		Set<Long> recurBizDataNoCntSet = new HashSet<>(16);
		for (DynamicObject calBizDataRelObj : calBizDatanNoCntRelObjs) {
			delBizDataNoCntRelSet.add(calBizDataRelObj.getLong("id"));
			recurBizDataNoCntSet.add(calBizDataRelObj.getLong("bizdataid"));
		}

		if (delBizDataRelSet.size() > 0) {
			// 删除关系
			relHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delBizDataRelSet)});
		}
		if (delBizDataNoCntRelSet.size() > 0) {
			// 删除不计数
			noCntRelHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delBizDataNoCntRelSet)});
		}


		Set<Long> allBizDataIdSet = new HashSet<>(16);
		// 周期性的更新次数
		allBizDataIdSet.addAll(recurBizDataSet);
		allBizDataIdSet.addAll(recurBizDataNoCntSet);
		if (allBizDataIdSet.size() > 0) {
			// 周期性业务数据明细
			relHelper.setEntityName("hsas_recurbizdata");
			// relHelper now points at hsas_recurbizdata, so from here on it no longer addresses
			// the relation entity.
			DynamicObject[] recurBizDataObjs = relHelper
					.query("id, usagecount,nocounttimes,identifynumber,bizitem.id,datasources",
							new QFilter[]{new QFilter("id", "in", allBizDataIdSet)});

			List<Map<String, Object>> updateHPDIBizDataList = new ArrayList<>(allBizDataIdSet.size());
			Map<String, Object> updateHPDIBizDataMap;
			for (DynamicObject recurBizDataObj : recurBizDataObjs) {
				// Each counter drops by at most one and never below zero. Example: usagecount 2
				// linked by a used relation becomes 1, while nocounttimes 0 stays 0.
				if (recurBizDataObj.getInt("usagecount") > 0
						&& recurBizDataSet.contains(recurBizDataObj.getLong("id"))) {
					recurBizDataObj.set("usagecount", recurBizDataObj.getInt("usagecount") - 1);
				}
				if (recurBizDataObj.getInt("nocounttimes") > 0
						&& recurBizDataNoCntSet.contains(recurBizDataObj.getLong("id"))) {
					recurBizDataObj.set("nocounttimes", recurBizDataObj.getInt("nocounttimes") - 1);
				}

				// Data from source "3" also has its new counters sent to
				// BizDataServiceHelper.updateHPDIBizDataCount, as model type "1" with iscycle
				// true.
				if ("3".equals(recurBizDataObj.getString("datasources"))) {
					updateHPDIBizDataMap = new HashMap<>(16);

					updateHPDIBizDataMap.put("bizdatacode", recurBizDataObj.getString("identifynumber"));
					updateHPDIBizDataMap.put("bizitemid", recurBizDataObj.getLong("bizitem.id"));
					updateHPDIBizDataMap.put("modeltype", "1");
					updateHPDIBizDataMap.put("iscycle", true);
					updateHPDIBizDataMap.put("usagecount", recurBizDataObj.getInt("usagecount"));
					updateHPDIBizDataMap.put("nocounttimes", recurBizDataObj.getInt("nocounttimes"));
					updateHPDIBizDataList.add(updateHPDIBizDataMap);
				}
			}

			relHelper.update(recurBizDataObjs);

			if (updateHPDIBizDataList.size() > 0) {
				logger.info("FormulaCalRecord updateRecurBizDataRelAndUsageCount updateHPDIBizDataList is:{}",
						updateHPDIBizDataList);
				BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();
				bizDataServiceHelper.updateHPDIBizDataCount(updateHPDIBizDataList);
			}

		}

		logger.info("updateRecurBizDataRelAndUsageCount end");
	}

	/**
	 * 非周期性业务数据
	 *
	 * @param calPersonIdList 计算人员id
	 * @param calType         计算类型
	 * @param batchResult     计算结果
	 * @param payRollDate     发薪日期
	 * @param task            当前计算任务
	 */
	private void updateNonRecurBizDataRelAndUsageCount(List<Long> calPersonIdList, String calType,
			BatchCalResultParamVO batchResult, Date payRollDate, DynamicObject task) {
		logger.info("updateNonRecurBizDataRelAndUsageCount begin");
		SWCDataServiceHelper relHelper = new SWCDataServiceHelper("hsas_calnonbizdatarel");

		// Unlike recurring data, these relations are also filtered by the task's payroll date.
		QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
		filter.and("caltask.id", "=", taskId);
		filter.and("payrolldate", "=", payRollDate);
		if ("afterTaxCal".equals(calType)) {
			// 非周期性业务数据集合
			Set<Long> allBizDataIdSet = new HashSet<>(16);
			Set<Long> nonRecurBizDataIdSet = batchResult.getNonRecurBizDataIdSet();
			if (nonRecurBizDataIdSet != null) {
				allBizDataIdSet.addAll(nonRecurBizDataIdSet);
			}
			filter.and("bizdataid", "in", allBizDataIdSet);
		}

		// 分表查询，使用hint指定分表
		DynamicObjectCollection calBizDataRelObjs;
		// The relation table is sharded by fpayrolldate, so the query carries a hint pinning it to
		// the payroll date; try-with-resources closes the hint context afterwards.
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel",
				new HintCondition[]{new HintCondition("fpayrolldate", FilterType.eq, payRollDate)})
		) {
			// 业务数据关联表
			calBizDataRelObjs = relHelper.queryOriginalCollection("id, bizdataid", new QFilter[]{filter});
		}

		// 业务数据不计数表关联
		SWCDataServiceHelper noCntRelHelper = new SWCDataServiceHelper("hsas_noncalbsnocntrel");
		// The no-count relation query runs without a sharding hint.
		DynamicObjectCollection calBizDataNoCntRelObjs = noCntRelHelper.queryOriginalCollection("id, bizdataid",
				new QFilter[]{filter});

		if (calBizDataRelObjs.size() == 0 && calBizDataNoCntRelObjs.size() == 0) {
			return;
		}
		Set<Long> delBizDataRelSet = new HashSet<>(calBizDataRelObjs.size());
		Set<Long> nonRecurBizDataSet = new HashSet<>(16);
		for (DynamicObject calBizDataRelObj : calBizDataRelObjs) {
			delBizDataRelSet.add(calBizDataRelObj.getLong("id"));
			nonRecurBizDataSet.add(calBizDataRelObj.getLong("bizdataid"));
		}

		// 不计数表的id查出来
		Set<Long> delBizDataNoCntRelSet = new HashSet<>(calBizDataRelObjs.size());
		Set<Long> nonRecurBizDataNoCntSet = new HashSet<>(16);
		for (DynamicObject calBizDataRelObj : calBizDataNoCntRelObjs) {
			delBizDataNoCntRelSet.add(calBizDataRelObj.getLong("id"));
			nonRecurBizDataNoCntSet.add(calBizDataRelObj.getLong("bizdataid"));
		}

		if (delBizDataRelSet.size() > 0) {
			// 删除关系
			// 分表删除需要显式指定分表
			try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_calnonbizdatarel",
					new HintCondition[]{
							new HintCondition("fpayrolldate", FilterType.eq, payRollDate)})
			) {
				// Deleting sharded relation rows uses the same payroll-date hint as the query.
				relHelper.deleteByFilter(new QFilter[] {new QFilter("id", "in", delBizDataRelSet)});
			}

		}
		if (delBizDataNoCntRelSet.size() > 0) {
			// 删除不计数
			noCntRelHelper.deleteByFilter(new QFilter[]{new QFilter("id", "in", delBizDataNoCntRelSet)});
		}

		Set<Long> allNonBizDataIdSet = new HashSet<>(16);
		allNonBizDataIdSet.addAll(nonRecurBizDataSet);
		allNonBizDataIdSet.addAll(nonRecurBizDataNoCntSet);
		if (allNonBizDataIdSet.size() > 0) {

			// 业务数据记录对应的回退次数
			Map<Long, Map<String, Integer>> bizDataRecordUseCountMap = new HashMap<>(16);
			Map<String, Integer> recordCountMap = null;

			// 非周期性业务数据明细
			relHelper.setEntityName("hsas_nonrecurbizdata");

			QFilter bizDataFilter = new QFilter("id", "in", allNonBizDataIdSet);
			DynamicObject[] nonRecurBizDataObjs = null;
			// Non-recurring data is sharded by fstartdate; the hint bounds fstartdate by the
			// task's start and end dates for this query.
			try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
					new HintCondition[]{
							new HintCondition("fstartdate", FilterType.ge, task.getDate("startdate")),
							new HintCondition("fstartdate", FilterType.le, task.getDate("enddate"))})) {
				nonRecurBizDataObjs = relHelper.query(
						"id, usagecount,nocounttimes,bizdatarecord,identifynumber,bizitem.id,datasources,startdate",
						new QFilter[]{bizDataFilter});
			}

			List<Map<String, Object>> updateHPDIBizDataList = new ArrayList<>(allNonBizDataIdSet.size());
			Map<String, Object> updateHPDIBizDataMap;
			for (DynamicObject nonRecurBizDataObj : nonRecurBizDataObjs) {

				// useCount and noCount record whether this row was lowered, so the owning
				// bizdatarecord can be lowered by the same amount.
				int useCount = 0;
				int noCount = 0;
				if (nonRecurBizDataObj.getInt("usagecount") > 0
						&& nonRecurBizDataSet.contains(nonRecurBizDataObj.getLong("id"))) {
					nonRecurBizDataObj.set("usagecount", nonRecurBizDataObj.getInt("usagecount") - 1);
					useCount = 1;
				}
				if (nonRecurBizDataObj.getInt("nocounttimes") > 0
						&& nonRecurBizDataNoCntSet.contains(nonRecurBizDataObj.getLong("id"))) {
					nonRecurBizDataObj.set("nocounttimes", nonRecurBizDataObj.getInt("nocounttimes") - 1);
					noCount = 1;
				}
				// 按业务数据记录汇总回退次数
				long bizDataRecordId = nonRecurBizDataObj.getLong("bizdatarecord");
				// Decrements are summed per bizdatarecord. Example: three rows of one record, two
				// lowered in usagecount and one in nocounttimes, give that record 2 and 1.
				recordCountMap = bizDataRecordUseCountMap.get(bizDataRecordId);
				if (recordCountMap == null) {
					recordCountMap = new HashMap<>(2);
					bizDataRecordUseCountMap.put(bizDataRecordId, recordCountMap);

				}
				Integer existUseCount = recordCountMap.get("usagecount");
				Integer existNoCount = recordCountMap.get("nocounttimes");
				if (existNoCount == null) {
					existNoCount = Integer.valueOf(0);
				}
				if (existUseCount == null) {
					existUseCount = Integer.valueOf(0);
				}
				recordCountMap.put("usagecount", Integer.valueOf(existUseCount.intValue() + useCount));
				recordCountMap.put("nocounttimes", Integer.valueOf(existNoCount.intValue() + noCount));

				if ("3".equals(nonRecurBizDataObj.getString("datasources"))) {
					updateHPDIBizDataMap = new HashMap<>(16);

					updateHPDIBizDataMap.put("bizdatacode", nonRecurBizDataObj.getString("identifynumber"));
					updateHPDIBizDataMap.put("bizitemid", nonRecurBizDataObj.getLong("bizitem.id"));
					updateHPDIBizDataMap.put("modeltype", "1");
					updateHPDIBizDataMap.put("iscycle", false);
					updateHPDIBizDataMap.put("usagecount", nonRecurBizDataObj.getInt("usagecount"));
					updateHPDIBizDataMap.put("nocounttimes", nonRecurBizDataObj.getInt("nocounttimes"));
					updateHPDIBizDataList.add(updateHPDIBizDataMap);
				}
			}

			// The update carries the same fstartdate hint as the query, so it reaches the same
			// shards.
			try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hsas_nonrecurbizdata",
					new HintCondition[]{
							new HintCondition("fstartdate", FilterType.ge, task.getDate("startdate")),
							new HintCondition("fstartdate", FilterType.le, task.getDate("enddate"))})) {
				// 非周期性业务数据的更新次数
				relHelper.update(nonRecurBizDataObjs);
			}

			// 业务数据记录的使用次数更新
			if (bizDataRecordUseCountMap.size() > 0) {
				int tempUseCount;
				int tempNoCount;
				SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
				QFilter recordFilter = new QFilter("id", "in", bizDataRecordUseCountMap.keySet());
				DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query(
						"id,usagecount,nocounttimes,identifynumber,datasources", new QFilter[]{recordFilter});
				if (bizDataRecordArray != null && bizDataRecordArray.length > 0) {
					for (DynamicObject recordObj : bizDataRecordArray) {
						recordCountMap = bizDataRecordUseCountMap.get(recordObj.getLong("id"));
						// Each record is lowered by its summed decrements and floored at zero.
						// Example: usagecount 1 minus 2 gives -1, which is stored as 0.
						tempUseCount = recordObj.getInt("usagecount") - recordCountMap.get("usagecount").intValue();
						if (tempUseCount < 0) {
							tempUseCount = 0;
						}
						tempNoCount = recordObj.getInt("nocounttimes") - recordCountMap.get("nocounttimes").intValue();
						if (tempNoCount < 0) {
							tempNoCount = 0;
						}
						recordObj.set("usagecount", tempUseCount);
						recordObj.set("nocounttimes", tempNoCount);

						// Records from source "3" are also synced, as model type "2" and without a
						// bizitem id.
						if ("3".equals(recordObj.getString("datasources"))) {
							updateHPDIBizDataMap = new HashMap<>(16);

							updateHPDIBizDataMap.put("bizdatacode", recordObj.getString("identifynumber"));
							updateHPDIBizDataMap.put("modeltype", "2");
							updateHPDIBizDataMap.put("iscycle", false);
							updateHPDIBizDataMap.put("usagecount", recordObj.getInt("usagecount"));
							updateHPDIBizDataMap.put("nocounttimes", recordObj.getInt("nocounttimes"));
							updateHPDIBizDataList.add(updateHPDIBizDataMap);
						}
					}
					bizDataRecordHelper.update(bizDataRecordArray);
				}

			}

			if (updateHPDIBizDataList.size() > 0) {
				logger.info("FormulaCalRecord updateNonRecurBizDataRelAndUsageCount updateHPDIBizDataList is:{}",
						updateHPDIBizDataList);
				BizDataServiceHelper bizDataServiceHelper = new BizDataServiceHelper();
				bizDataServiceHelper.updateHPDIBizDataCount(updateHPDIBizDataList);
			}

		}

		logger.info("updateNonRecurBizDataRelAndUsageCount end");
	}

	/**
	 * 异步保存薪资结果
	 *
	 * @param calPersonIdList
	 *            计算人员id集合
	 * @param calResultList
	 *            计算结果
	 * @param task
	 *            当前计算任务
	 */
	private void asynSaveSalaryResult(List<Long> calPersonIdList, List<CalResultVO> calResultList,
			DynamicObject task) {

		// The caller's RequestContext is captured here and copied into the pool thread before the
		// save; the same context is also passed to execute.
		RequestContext ctx = RequestContext.get();
		SWCThreadPoolFactory.getAftercalAsyncThreadpool().execute(() -> {
			try {
				logger.info("asynSaveSalaryResult,traceId={}", ctx.getTraceId());
				RequestContext.copyAndSet(ctx);
				SalaryResultService salaryResultService = new SalaryResultService();
				salaryResultService.saveSalaryResultList(calPersonIdList, calResultList, task);
			} catch (Exception e) {
				// Errors are only logged at info level; they never reach the caller or change the
				// chunk's saved state.
				logger.info("asynSaveSalaryResult,error : ", e);
			}
		}, RequestContext.get());
	}

	/**
	 * 清除算薪表中数据
	 *
	 * @param calPersonIdList
	 *            计算人员id集合
	 * @param calType
	 *            计算类型
	 */
	private void cleanCalTableData(List<Long> calPersonIdList, String calType) {

		// After-tax runs keep caltable rows on failure; other types delete this task's rows for
		// the given persons.
		if ("afterTaxCal".equals(calType)) {
			return;
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
		QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
		filter.and("caltask", "=", taskId);
		helper.deleteByFilter(new QFilter[]{filter});
	}

	/**
	 * 处理累计计算结果数据
	 *
	 * @param accDetailsList
	 *            累计明细
	 * @param accResultList
	 *            累计结果集合
	 * @param sucessCalIdList
	 *            成功计算人员
	 * @param task
	 *            当前执行任务
	 * @param calType
	 *            计算类型
	 * @param accInfoMap
	 *            累计项信息
	 */
	private DynamicObjectCollection handleAccData(List<AccDetailsVO> accDetailsList,
			DynamicObjectCollection accResultList, List<Long> sucessCalIdList, DynamicObject task, String calType,
			Map<Long, AccInfo> accInfoMap) {

		// 已保存的累计明细
		logger.info("getExistAccDetailData begin,batchId = {}", batchId);
		// Existing details are loaded only for successful persons of this task, since only their
		// details are replaced in the accumulator save.
		DynamicObject[] existAccDetailData = getExistAccDetailData(sucessCalIdList);
		logger.info("getExistAccDetailData end,batchId = {}", batchId);
		List<Long> accResultIdList = new ArrayList<>(10);
		// accResultIdList gets the result ids of the new details, and then each existing detail's
		// result id not yet present, so results touched only by an old detail are loaded too.
		accResultIdList.addAll(accDetailsList.stream().map(AccDetailsVO::getAccResultId).collect(Collectors.toList()));
		Map<String, DynamicObject> existAccDetailMap = new HashMap<>(16);
		String key = null;
		for (DynamicObject accDetail : existAccDetailData) {
			long accResultId = accDetail.getLong("accresult.id");
			if (!accResultIdList.contains(accResultId)) {
				accResultIdList.add(accResultId);
			}
			// Key format is calPersonId@;@accResultId, the same as in handleAccDetailsData; person
			// 101 and result 7 give 101@;@7.
			key = accDetail.getLong("calpersonid") + "@;@" + accResultId;
			existAccDetailMap.put(key, accDetail);
		}

		// 得到所有累计结果集合
		logger.info("getAccResultDataMap begin,batchId = {}", batchId);
		Map<Long, DynamicObject> accResultMap = getAccResultDataMap(accResultIdList, calType);
		logger.info("getAccResultDataMap end,batchId = {}", batchId);

		// 组装累计明细，并给累计结果赋值
		return this.handleAccDetailsData(accDetailsList, accResultMap, task, accResultList, existAccDetailMap, calType,
				accInfoMap);

	}

	/**
	 * 组装累计明细，并给累计结果赋值
	 *
	 * @param accDetailsList
	 *            累计明细集合
	 * @param accResultMap
	 *            累计结果集合
	 * @param task
	 *            当前计算任务
	 * @param accResultList
	 *            累计结果更新赋值集合
	 * @param existAccDetailMap
	 *            已经存在的累计明细Map
	 * @param calType
	 *            计算类型
	 * @param accInfoMap
	 *            累计项信息
	 * @return
	 */
	private DynamicObjectCollection handleAccDetailsData(List<AccDetailsVO> accDetailsList,
			Map<Long, DynamicObject> accResultMap, DynamicObject task, DynamicObjectCollection accResultList,
			Map<String, DynamicObject> existAccDetailMap, String calType, Map<Long, AccInfo> accInfoMap) {

		DynamicObjectCollection accDetailObjList = new DynamicObjectCollection();
		DynamicObject accResult = null;
		String key = null;
		SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
		DynamicObject accDetailObj = null;
		AccInfo accInfo = null;
		for (AccDetailsVO accDetail : accDetailsList) {
			key = accDetail.getCalPersonId() + "@;@" + accDetail.getAccResultId();
			// accInfo comes from the batch's accumulator info by accumulator id and supplies
			// precision, data type and rounding for the detail value.
			accInfo = accInfoMap.get(accDetail.getAccId());
			// 保存累计计算明细
			accDetailObj = accDetailHelper.generateEmptyDynamicObject();
			accDetailObj.set("caltask", taskId);
			accDetailObj.set("accresult", accDetail.getAccResultId());
			accDetailObj.set("calpersonid", accDetail.getCalPersonId());
			accDetailObj.set("currency", accDetail.getCurrencyId());
			accDetailObj.set("creator", RequestContext.get().getCurrUserId());
			accDetailObj.set("createtime", new Date());
			// 计算结果小数处理
			accDetailObj.set("currentvalue", dealResultValueScal(accDetail.getCurrentValue(),
					accInfo.getDataPrecisionId(), accInfo.getDataTypeId(), accInfo.getDataRoundId(),
					task.getInt("payrollgroupv.currency.amtprecision")));
			// Member info and member percentages are stored as JSON strings.
			accDetailObj.set("memberinfo", SerializationUtils.toJsonString(accDetail.getMemberInfo()));
			accDetailObj.set("memberpercent", SerializationUtils.toJsonString(accDetail.getMemberPercentMap()));
			accDetailObj.set("initvalue", accDetail.getInitValue());
			accDetailObj.set("index", accDetail.getIndex());
			accDetailObj.set("modifier", RequestContext.get().getCurrUserId());
			accDetailObj.set("modifytime", new Date());
			accDetailObjList.add(accDetailObj);

			// 处理累计结果数据
			accResult = accResultMap.get(accDetail.getAccResultId());
			// 累计结果存在时，累加明细值
			if (accResult != null) {

				// When the result is loaded, it is adjusted by this detail and queued for saving,
				// and the detail is marked updatestatus "2"; pre-tax types load no results, so
				// their details are always marked "1".
				this.sumAccDetailValue(accDetail, accResult, task, existAccDetailMap.get(key), accInfo);
				// 累计结果加入数据更新集合中
				accResultList.add(accResult);
				accDetailObj.set("updatestatus", "2");
			} else {
				accDetailObj.set("updatestatus", "1");
			}

			// 处理完后累计明细移除
			existAccDetailMap.remove(key);
		}
		// 个税后计算，处理本次未重新产生的已有累计明细数据
		dealCalPreAccDetailData(existAccDetailMap, accResultMap, accResultList, accDetailObjList, calType, task);
		// Each matched key was removed from existAccDetailMap in the loop, so before the
		// carry-forward it held only old details that this run did not reproduce.
		return accDetailObjList;
	}

	/**
	 * 个税后计算，处理本次未重新产生的已有累计明细数据
	 *
	 * @param existAccDetailMap
	 *            已经存在累计明细Map
	 * @param accResultList
	 *            更新累计结果集合
	 * @param calType
	 *            计算类型
	 */
	private void dealCalPreAccDetailData(Map<String, DynamicObject> existAccDetailMap,
			Map<Long, DynamicObject> accResultMap, DynamicObjectCollection accResultList,
			DynamicObjectCollection accDetailObjList, String calType, DynamicObject task) {

		// Only after-tax runs carry old details forward; for other types they are lost when the
		// accumulator save deletes the persons' existing details.
		if (!SWCStringUtils.equals(calType, "afterTaxCal") || existAccDetailMap.size() == 0) {
			return;
		}

		SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
		DynamicObject accDetail = null;
		DynamicObject accResult = null;
		DynamicObject accDetailObj = null;
		BigDecimal resultValue = null;
		for (Map.Entry<String, DynamicObject> entry : existAccDetailMap.entrySet()) {
			accDetail = entry.getValue();
			// Details already marked "2" were applied to their result earlier and are not carried
			// forward here.
			if (SWCStringUtils.equals(accDetail.getString("updatestatus"), "2")) {
				continue;
			}

			accResult = accResultMap.get(accDetail.getLong("accresult.id"));
			if (accResult == null) {
				continue;
			}

			// 组装累计明细
			accDetailObj = accDetailHelper.generateEmptyDynamicObject();
			accDetailObj.set("caltask", taskId);
			accDetailObj.set("accresult", accDetail.getLong("accresult.id"));
			accDetailObj.set("calpersonid", accDetail.getLong("calpersonid"));
			// For accumulator data type 1010 the copied detail gets currency 0; otherwise it keeps
			// the old detail's currency.
			if (accResult.getLong("acc.datatype.id") == 1010L) {
				accDetailObj.set("currency", 0l);
			} else {
				accDetailObj.set("currency", accDetail.getLong("currency.id"));
			}
			accDetailObj.set("creator", RequestContext.get().getCurrUserId());
			accDetailObj.set("createtime", new Date());
			accDetailObj.set("currentvalue", accDetail.getBigDecimal("currentvalue"));
			accDetailObj.set("memberinfo", accDetail.getString("memberinfo"));
			accDetailObj.set("memberpercent", accDetail.getString("memberpercent"));
			accDetailObj.set("initvalue", accDetail.getBigDecimal("initvalue"));
			accDetailObj.set("index", accDetail.getBigDecimal("index"));
			accDetailObj.set("modifier", RequestContext.get().getCurrUserId());
			accDetailObj.set("modifytime", new Date());
			accDetailObj.set("updatestatus", "2");
			accDetailObjList.add(accDetailObj);
			// Where currencies differ and the type is not 1010, the stored result is converted
			// into the detail's currency, the old value is added, and the result takes the
			// detail's currency. Example: result 700 at a dividing rate of 7 becomes 100, plus 50
			// gives 150.
			if (accDetail.getLong("currency.id") != accResult.getLong("currency.id")
					&& accResult.getLong("acc.datatype.id") != 1010L) {
				BigDecimal result = this.translateExchangeRate(accDetail.getLong("currency.id"), accResult, task);
				resultValue = result.add(accDetail.getBigDecimal("currentvalue"));
				// 小数处理
				accResult.set("resultvalue",
						dealResultValueScal(resultValue, accResult.getLong("acc.dataprecision.id"),
								accResult.getLong("acc.datatype.id"), accResult.getLong("acc.dataround.id"),
								task.getInt("payrollgroupv.currency.amtprecision")));
				accResult.set("currency", accDetail.getLong("currency.id"));
			} else {
				// Same currency, or type 1010: the old value is added directly, then rounded with
				// the accumulator's own precision and rounding.
				resultValue = accResult.getBigDecimal("resultvalue").add(accDetail.getBigDecimal("currentvalue"));
				accResult.set("resultvalue",
						dealResultValueScal(resultValue, accResult.getLong("acc.dataprecision.id"),
								accResult.getLong("acc.datatype.id"), accResult.getLong("acc.dataround.id"),
								task.getInt("payrollgroupv.currency.amtprecision")));
			}

			accResultList.add(accResult);
		}

	}

	/**
	 * 结果数据根据配置精度取值小数点位数，并且按照舍入规则进行处理
	 *
	 * @param resultValue
	 * @param dataPrecisionId
	 * @param dataTypeId
	 * @param dataRoundId
	 * @param amtPrecision
	 * @return
	 */
	private BigDecimal dealResultValueScal(BigDecimal resultValue, long dataPrecisionId, long dataTypeId,
			long dataRoundId, int amtPrecision) {
		// Example: resultValue 12.3456 of type 1020 with amtPrecision 2 is set to scale 2 using
		// the rounding mode that ItemDataUtils maps from dataRoundId; other types take their scale
		// from dataPrecisionId.
		int newScale;
		if (1020L == dataTypeId) {
			// 如果累计结果类型为金额类型时，取工资组的金额精度
			newScale = amtPrecision;
		} else {
			// 其他类型时，取累计项设置中的精度
			newScale = ItemDataUtils.getScal(dataPrecisionId);
		}
		return resultValue.setScale(newScale, ItemDataUtils.getRoundingMode(dataRoundId));
	}

	/**
	 * 获取已保存的累计明细
	 *
	 * @param calPersonIdList
	 *            计算人员id集合
	 * @return 已保存的累计明细
	 */
	private DynamicObject[] getExistAccDetailData(List<Long> calPersonIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accdetails");
		String fields = "calpersonid,accresult.id,index,currency.id,currentvalue,initvalue,updatestatus,memberinfo,memberpercent";
		// Filters by persons and this task; updatestatus and currentvalue are needed to tell
		// whether an old detail was already applied to its result.
		QFilter qFilter = new QFilter("calpersonid", "in", calPersonIdList);
		qFilter.and("caltask", "=", taskId);
		return helper.query(fields, new QFilter[]{qFilter});
	}

	/**
	 * 累计结果数据赋值
	 *
	 * @param accDetail
	 *            累计明细
	 * @param accResult
	 */
	private void sumAccDetailValue(AccDetailsVO accDetail, DynamicObject accResult, DynamicObject task,
			DynamicObject accDetailObj, AccInfo accInfo) {
		// 当已有累计明细不存在或未更新过累计结果时，历史计算结果取0
		BigDecimal existValue = BigDecimal.ZERO;
		// existValue is what this detail added to the result in an earlier save, known only when
		// that detail was marked "2"; subtracting it keeps a recalculation from counting the
		// person twice.
		if (null != accDetailObj && SWCStringUtils.equals(accDetailObj.getString("updatestatus"), "2")) {
			existValue = accDetailObj.getBigDecimal("currentvalue") == null ? BigDecimal.ZERO
					: accDetailObj.getBigDecimal("currentvalue");
		}
		BigDecimal accValue;
		// 币种不同、累计结果非0且不是数值型累计时，需要进行汇率转换
		if (accDetail.getCurrencyId() != accResult.getLong("currency.id")
				&& BigDecimal.ZERO.compareTo(accResult.getBigDecimal("resultvalue")) != 0
				&& accInfo.getDataTypeId() != 1010L) {
			// Conversion applies only when currencies differ, the stored result is not zero and
			// the type is not 1010; the stored result is converted into the detail's currency
			// before adding.
			BigDecimal result = translateExchangeRate(accDetail.getCurrencyId(), accResult, task);

			// 先转换最新的币种，再进行结果相加
			accValue = accDetail.getCurrentValue().add(result).subtract(existValue);

			accResult.set("resultvalue",
					dealResultValueScal(accValue, accInfo.getDataPrecisionId(), accInfo.getDataTypeId(),
							accInfo.getDataRoundId(), task.getInt("payrollgroupv.currency.amtprecision")));
			accResult.set("currency", accDetail.getCurrencyId());
			return;
		}
		// Example: stored result 1000, earlier detail value 200 marked "2" and new value 250 give
		// 1000 + 250 - 200 = 1050, then rounded per accInfo.
		accValue = accDetail.getCurrentValue().add(accResult.getBigDecimal("resultvalue")).subtract(existValue);
		accResult.set("resultvalue", dealResultValueScal(accValue, accInfo.getDataPrecisionId(), accInfo.getDataTypeId(),
				accInfo.getDataRoundId(), task.getInt("payrollgroupv.currency.amtprecision")));
		// The result always ends in the detail's currency, also when a zero result skipped
		// conversion.
		accResult.set("currency", accDetail.getCurrencyId());
	}

	private BigDecimal translateExchangeRate(long targetCurrencyId, DynamicObject accResult, DynamicObject task) {
		// Cache key is target@source currency; a miss looks up the rate from the result's currency
		// to the target on the task's exchange rate table and date.
		String key = targetCurrencyId + "@" + accResult.getLong("currency.id");
		ExchangeRateInfo rateInfo = exrateCacheMap.get(key);
		// 获取汇率
		if (rateInfo == null) {
			rateInfo = ExchangeRateHelper.getExchangeRateInfo(accResult.getLong("currency.id"), targetCurrencyId,
					task.getLong("payrollgroupv.exratetable.id"), task.getDate("exratedate"));
		}
		if (rateInfo == null) {
			// A missing rate throws KDBizException; inside the chunk transaction this turns the
			// whole chunk into a save failure carrying this message.
			throw new KDBizException(ResManager.loadKDString("币种“{0}”与核算币种“{1}”未维护汇率值，请检查汇率数据。",
					"FormulaCalRecord_4", "swc-hscs-business", accResult.getString("currency.name"),
					task.getString("payrollgroupv.currency.name")));
		}
		BigDecimal result = null;
		exrateCacheMap.put(key, rateInfo);
		// 按报价方式换算
		if (rateInfo.getQuoteType()) {
			// A true quote type divides, rounding down at CalUtils.getMaxScale() digits, and false
			// multiplies. Example: 700 at rate 7 gives 100 when dividing and 4900 when
			// multiplying.
			result = accResult.getBigDecimal("resultvalue").divide(rateInfo.getExchangeRate(),
					CalUtils.getMaxScale(), BigDecimal.ROUND_DOWN);
		} else {
			result = accResult.getBigDecimal("resultvalue").multiply(rateInfo.getExchangeRate());
		}
		return result;
	}

	/**
	 * 获取所有累计结果集合
	 *
	 * @param accResultIdList
	 *            累计结果id集合
	 * @param calType
	 *            计算类型
	 * @return 所有累计结果集合
	 */
	private Map<Long, DynamicObject> getAccResultDataMap(List<Long> accResultIdList, String calType) {
		// 个税前和仅个税前计算不需要查询累计结果数据
		if (SWCStringUtils.equals(calType, "preTaxCal")
				|| SWCStringUtils.equals(calType, "onlyPreTaxCal")) {
			// Pre-tax types return an empty map, so no accumulated result is changed during
			// pre-tax saves.
			return new HashMap<Long, DynamicObject>(0);
		}

		DynamicObject[] accResultData = getAccResultData(accResultIdList);
		return Arrays.asList(accResultData).stream()
				.collect(Collectors.toMap(accResult -> accResult.getLong("id"), accResult -> accResult));
	}

	/**
	 * 获取累计结果集合
	 *
	 * @param accResultIdList
	 *            累计结果id集合
	 * @return
	 */
	private DynamicObject[] getAccResultData(List<Long> accResultIdList) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accresult");
		String fields = "id,currency,resultvalue,acc.datatype.id,acc.dataprecision.id,acc.dataround.id";
		return helper.query(fields, new QFilter[]{new QFilter("id", "in", accResultIdList)});
	}

	/**
	 * 保存计算项结果数据
	 *
	 * @param calResultItems
	 *            计算结果封装集合
	 * @param successCalMap
	 *            成功计算人员集合
	 * @param failureCalMap
	 *            失败的计算人员
	 * @param calType
	 *            计算类型
	 * @param task
	 *            当前任务
	 * @param calResultItemRelList
	 *            计算结果明细关系集合
	 */
	private Map<Long, Long> saveFormulaItemValueData(List<CalResultItem> calResultItems,
			Map<Long, DynamicObject> successCalMap, Map<Long, DynamicObject> failureCalMap, String calType,
			DynamicObject task, List<CalResultItemRel> calResultItemRelList) {
		logger.info("begin saveFormulaItemValueData");
		Map<Long, Long> calPersonMapCalTable = null;
		// 获取保存的小数位
		int saveScale = CalUtils.getSystemParamSetScalValue(recordId);
		// 成功的需要保存结果
		if (successCalMap != null && !successCalMap.isEmpty()) {
			// Successful persons' items and relations are saved and the person-to-caltable-id map
			// is returned; it stays null when the chunk has no successes.
			SaveCalItemService service = new SaveCalItemService(successCalMap, calType, taskId, task, saveScale);
			service.saveCalItemData(calResultItems, calResultItemRelList);
			calPersonMapCalTable = service.getCalPersonMapCalTable();
		}
		// 失败的人员需要删除结果
		if (failureCalMap != null && !failureCalMap.isEmpty()) {
			// Failed persons' stored item data is deleted through a separate service instance
			// built on the failure map.
			SaveCalItemService service = new SaveCalItemService(failureCalMap, calType, taskId, task, saveScale);
			service.deleteCalItemData();
		}
		logger.info("end saveFormulaItemValueData");
		return calPersonMapCalTable;
	}

	/**
	 * 保存计算日志明细记录
	 *
	 * @param calDetailList
	 *            需要更新的数据
	 *
	 * @param calStatus
	 *            人员状态
	 * @param failType
	 *            失败类型
	 * @param failMsg
	 *            失败原因
	 * @param calType
	 *            计算类型
	 * @param calPersonIdList
	 *            计算人员id
	 */
	private void saveCalDetail(List<CalRecordVO> calDetailList, String calStatus, String failType, String failMsg,
			String calType, List<Long> calPersonIdList) {

		SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
		// Loads this task, record and batch's detail rows for the chunk and updates only those
		// found; a CalRecordVO without a row is skipped.
		DynamicObject[] calDetails = this.getCalDetailData(calPersonIdList);
		Map<Long, DynamicObject> calDetailMap = new HashMap<>(16);
		for (DynamicObject obj : calDetails) {
			calDetailMap.put(obj.getLong("calpersonid"), obj);
		}
		DynamicObject tempCalDetail;
		for (CalRecordVO calDetail : calDetailList) {
			// 个税前计算且未指定状态时，计算成功的人员不在此更新记录
			if (SWCStringUtils.equals(calType, "preTaxCal") && SWCStringUtils.isEmpty(calStatus)
					&& SWCStringUtils.equals(calDetail.getCalStatus(), "1")) {
				continue;
			}

			tempCalDetail = calDetailMap.get(Long.valueOf(calDetail.getCalPersonId()));

			if (tempCalDetail == null) {
				continue;
			}
			// 当前时间
			tempCalDetail.set("modifytime", new Date());

			// 是否为保存失败
			if (SWCStringUtils.equals(calStatus, "2")) {
				// A save failure overrides each row's own status with "2", the given failure type
				// and message, and "-" as the error element.
				tempCalDetail.set("failtype", failType);
				tempCalDetail.set("errorelement", "-");

				// 当错误信息超过900字符，则截取前900错误信息保存
				if (null != failMsg && failMsg.length() > 900) {
					// Example: a 1200-character message is stored as its first 900; the shortened
					// text is then reused for later rows.
					failMsg = failMsg.substring(0, 900);
				}
				tempCalDetail.set("failmsg", failMsg);
				tempCalDetail.set("calstatus", calStatus);
				continue;
			}

			// 原始的计算状态
			tempCalDetail.set("calstatus", calDetail.getCalStatus());
			tempCalDetail.set("failtype", calDetail.getFailType());
			tempCalDetail.set("errorelement", calDetail.getErrorElement());

			// The record's own message is likewise limited to 900 characters.
			if (null != calDetail.getFailMsg() && calDetail.getFailMsg().length() > 900) {
				tempCalDetail.set("failmsg", calDetail.getFailMsg().substring(0, 900));
				continue;
			}
			tempCalDetail.set("failmsg", calDetail.getFailMsg());
		}
		// All loaded rows are written back; rows skipped in the loop are written unchanged.
		calDetailHelper.update(calDetailMap.values().toArray(new DynamicObject[calDetailMap.size()]));
	}

	/**
	 * 获取计算日志明细记录
	 *
	 * @param calPersonIdList
	 * @return
	 */
	private DynamicObject[] getCalDetailData(List<Long> calPersonIdList) {
		SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
		// Rows are matched by task, record, batch and person, so detail rows of other batches of
		// the same record are not touched.
		QFilter qFilter = new QFilter("caltask.id", "=", taskId);
		qFilter.and("record.id", "=", recordId);
		qFilter.and("batch.id", "=", batchId);
		qFilter.and("calpersonid", "in", calPersonIdList);
		return calDetailHelper.query("id,failtype,calpersonid,record,failmsg,errorelement,calstatus,modifytime",
				new QFilter[]{qFilter});
	}

	/**
	 * 获取计算人员数据
	 *
	 * @param calPersonIdList
	 * @return
	 */
	public DynamicObject[] getCalPersonList(List<Long> calPersonIdList, String calType) {

		SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
		// Includes every field later set on these objects (states, tax status, result id,
		// retrocal, modifier) and every field read from them (salary file, employee, global
		// person), because the same objects are updated back to the database.
		String selectProperties = "id,calstatus,bizdatagenstatus,taxstatus,salaryfile.id,employee.id,employeev.id,modifier,"
				+ "employeetaxcnsnapid,employeetaxcnsndet.id,employeetaxcnsndet.taxstatus,modifytime,calresultid,caltask," +
				"org,belongperiod,calmainid,adminorg,iscalresult,employee.globalperson.id,retrocal,taxunit.id," +
				"employeetaxcnsndet.taxunit.id,employeetaxcnsndet.adminorg.id,employeetaxcnsndet.assignment.id";
		// 使用计算人员和计算任务同时过滤
		QFilter calTaskFilter = new QFilter("caltask", "=", taskId);
		QFilter filter = new QFilter("id", "in", calPersonIdList);
		// CalUtils.getFilterByCalType narrows the persons to those this calculation type still has
		// to handle, which is how persons already processed drop out.
		filter.and(CalUtils.getFilterByCalType(calType));
		return calTableHelper.query(selectProperties, new QFilter[]{calTaskFilter, filter});
	}

	/**
	 * 保存数据失败后，更改人员状态为计算失败
	 *
	 * @param objs
	 *            更新的数据
	 * @param calType
	 *            计算类型
	 */
	private void updateCalPersonCalStatus(DynamicObject[] objs, String calType) {
		SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_calperson");
		String calState = null;
		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		for (DynamicObject obj : objs) {
			// Every person in the chunk gets the type's failure state, whatever its calculation
			// outcome.
			calState = CalOperationHelper.getFailCalStateByCalType(calType);
			obj.set("calstatus", calState);
			obj.set("modifytime", date);
			obj.set("modifier", userId);
		}
		calTableHelper.update(objs);
	}

	/**
	 * 设置状态
	 *
	 * @param objs
	 *            更新的数据
	 * @param calStateMap
	 *            计算人员id对应的计算状态map
	 * @param calPersonMapCalTable
	 *            计算人员id与结果id关系
	 * @param calType
	 *            计算类型
	 */
	private void setCalState(DynamicObject[] objs, Map<String, String> calStateMap, Map<Long, Long> calPersonMapCalTable,
			String calType) {
		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		String calState = null;
		Long calResultId;
		for (DynamicObject calPerson : objs) {
			Long personId = calPerson.getLong("id");
			String id = String.valueOf(personId);
			calState = calStateMap.get(id);
			calPerson.set("modifytime", date);
			calPerson.set("modifier", userId);
			calPerson.set("calstatus", calState);
			calPerson.set("bizdatagenstatus", "1");
			calPerson.set("iscalresult", "1");
			// After-tax runs keep the tax status; other types reset it to unpushed.
			if (!SWCStringUtils.equals(calType, "afterTaxCal")) {
				calPerson.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
			}
			// 没有保存成功人员的结果时
			if (calPersonMapCalTable == null) {
				this.setFailCalResultIdByCalType(calType, calPerson);
			} else {
				calResultId = calPersonMapCalTable.get(personId);
				// A success without a saved caltable becomes a failure, and the state map is
				// updated too, so the retro step drops that person's retro result.
				if (calResultId == null) {
					calPerson.set("calstatus", CalOperationHelper.getFailCalStateByCalType(calType));
					// 设置计算结果id
					this.setFailCalResultIdByCalType(calType, calPerson);
					// 更新人员状态map
					calStateMap.put(id, CalOperationHelper.getFailCalStateByCalType(calType));
				} else if (calResultId == 0L) {
					// A zero result id also becomes a failure and moves one count from success to
					// failure; 8 successes and 2 failures become 7 and 3.
					calPerson.set("calstatus", CalOperationHelper.getFailCalStateByCalType(calType));
					this.setFailCalResultIdByCalType(calType, calPerson);
					calStateMap.put(id, CalOperationHelper.getFailCalStateByCalType(calType));
					// 更新成功、失败人数
					failCount++;
					successCount--;
				} else {
					calPerson.set("calresultid", calResultId);
				}
			}
		}
	}

	/**
	 * 非个税后计算时，将计算人员的计算结果id置为0
	 *
	 * @param calType
	 * @param calPerson
	 */
	private void setFailCalResultIdByCalType(String calType, DynamicObject calPerson) {
		// After-tax runs keep the stored result id; other types set it to 0, the value that
		// assembleCalResultPersonMap treats as no result.
		if (!"afterTaxCal".equals(calType)) {
			calPerson.set("calresultid", 0l);
		}

	}

	/**
	 * 缓存中获取不到结果数据时，直接保存失败
	 *
	 * @param calPersonArray
	 *            计算人员数据
	 * @param calType
	 *            计算类型
	 * @param errorMsg
	 *            错误信息
	 */
	public void handleNotFoundCalResult(DynamicObject[] calPersonArray, String calType, String errorMsg) {
		List<Long> calPersonIdList = new ArrayList<>(calPersonArray.length);
		// 互斥数据的人员id
		List<Long> globalPersonIdList = new ArrayList<>(calPersonArray.length);
		for (DynamicObject obj : calPersonArray) {
			calPersonIdList.add(obj.getLong("id"));
			// Every person is marked failed; types other than after-tax also reset the tax status
			// to unpushed and the result id to 0.
			obj.set("calstatus", CalOperationHelper.getFailCalStateByCalType(calType));
			obj.set("modifytime", new Date());
			obj.set("modifier", RequestContext.get().getCurrUserId());
			obj.set("iscalresult", "1");
			if (!SWCStringUtils.equals(calType, "afterTaxCal")) {
				obj.set("taxstatus", TaxStateEnum.UNPUSH.getCode());
				obj.set("calresultid", 0l);
			}
			// Global person ids are collected so all these persons' mutex data can be deleted.
			globalPersonIdList.add(obj.getLong("employee.globalperson.id"));
		}

		// 批量更新算薪结果记录表中数据
		DynamicObject[] calDetails = this.getCalDetailData(calPersonIdList);
		// 当错误信息超过1000字符，则截取前999错误信息保存
		if (null != errorMsg && errorMsg.length() > 1000) {
			// Example: a 1500-character message is stored as its first 999 characters, while one
			// of 1000 or fewer is kept whole.
			errorMsg = errorMsg.substring(0, 999);
		}
		for (DynamicObject calDetail : calDetails) {
			calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
			calDetail.set("errorelement", "-");
			calDetail.set("failtype", FailureTypeEnum.SAVE_FAIL.getCode());
			calDetail.set("failmsg", errorMsg);
			calDetail.set("modifytime", new Date());
		}

		// Person states, detail rows, caltable deletion and mutex removal commit together; on
		// error they roll back and the error is only logged.
		TXHandle tx = TX.requiresNew();
		try {
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
			helper.update(calPersonArray);
			helper.setEntityName("hsas_caldetail");
			helper.update(calDetails);

			if (!"afterTaxCal".equals(calType)) {
				// 如果不是个税后计算，则需要删除算薪表中的相关的计算后数据
				helper.setEntityName("hsas_caltable");
				QFilter filter = new QFilter("calpersonid", "in", calPersonIdList);
				filter.and("caltask", "=", taskId);
				helper.deleteByFilter(new QFilter[]{filter});
			}
			// 将失败人员更新至失败人员集合中
			this.sumFailCount = calPersonIdList.size();
			// The cumulative counts are assigned, not added: every person of the batch counts as
			// failed.
			this.sumSuccessCount = 0;

			// 互斥删除
			CalUtils.deleteSalaryCalMutexData(globalPersonIdList, taskId);

		} catch (Exception e) {
			tx.markRollback();
			logger.error("handleNotFoundCalResult", e);
		} finally {
			tx.close();
			// 更新计算进度的状态
			ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT,
					"CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
			// Progress is updated even after a rollback, so the record can still finish; when it
			// does, the record's SWC_PUSH_<recordId> cache entry is removed.
			boolean isFinish = CalUtils.updateSaveProcess(sumSuccessCount, sumFailCount, calProgressAppCache, calType,
					taskId, recordId);
			if (isFinish) {
				ISWCAppCache pushAppCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
				pushAppCache.remove(String.format(Locale.ROOT, "SWC_PUSH_%s", recordId));
			}
		}

		CalOperationVO operationVO = CalUtils.genCalOperationObj(RequestContext.get().getTraceId(), calType,
				sumSuccessCount, sumFailCount);
		// An operation record is written with the same cumulative counts and start time as a
		// normal save.
		CalUtils.addCalOperation(recordId, batchId, OperationTypeEnum.SAVE.getCode(), startDate, operationVO);
	}

	/**
	 * Affects only chunks saved after this call, since batchDealCalResult reads the flag after
	 * each chunk's save.
	 */
	public void setRegenTaxWihtHold(boolean regenTaxWihtHold) {
		this.regenTaxWihtHold = regenTaxWihtHold;
	}

}
