/*
 * Scheduled task that builds shared lookup data for a salary release run and then dispatches each
 * calculation batch of the record. It reads batch ids, task ids and flags from the application
 * cache keyed by the record id, loads enabled data precisions, loads the payroll tasks and builds
 * one CalTaskInfo per task. findSalaryItem must run after getCalTaskInfo, because it reads both
 * calTaskInfoMap and the rule-to-task map that getCalTaskInfo fills. Each batch then runs
 * synchronously through the service, or is sent as a message carrying the same maps.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalTaskInfo;
import kd.swc.hscs.business.salaryslip.CalSalarySlipHSCSService;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

/**
 *@description:算薪发放异步任务
 */
public class CalSalaryReleaseAsyncTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(CalSalaryReleaseAsyncTask.class);

	/**
	 * 数据精度map kv=数据精度Id，精度
	 */
	private Map<Long, Integer> dataprecisionMap;
	/**
	 * 算薪任务信息map kv=算薪任务Id，hsas_calpayrolltask表的对应信息
	 */
	private Map<Long, CalTaskInfo> calTaskInfoMap;

	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext context, Map<String, Object> params) throws KDException {
		String recordId = String.valueOf(params.get("recordId"));
		log.info("CalSalaryReleaseAsyncTask  start, recordId = {}", recordId);
		Map<Long,Map<String,Object>> responseMap = (Map<Long, Map<String, Object>>) params.get("responseMap");
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
		List<String> calBatchIdList = (List<String>) appCache.get("calBatchIdList",List.class);
		List<Long> calTaskIdList = (List<Long>) appCache.get("calTaskIdList",List.class);
		Boolean isUseOldView = (Boolean) appCache.get("calIsUseOldView",Boolean.class);
		Boolean isSyn = appCache.get("isSyn",Boolean.class);
		// A missing sync flag counts as false, so batches are sent as messages unless the cache
		// says otherwise.
		isSyn = (isSyn != null && isSyn);
		try {
			instanceDataPrecisionMap();
			DynamicObject[] objects = getTaskDataByTaskId(calTaskIdList);
			// Filled by getCalTaskInfo with rule version id to the ids of the tasks using that
			// rule, then read by findSalaryItem.
			Map<Long, List<Long>> calRulevIdMap = new HashMap<>(calTaskIdList.size());
			getCalTaskInfo(objects,calRulevIdMap);
			findSalaryItem(calRulevIdMap);
			Map<String, Object> calParams = null;
			for (String batchId : calBatchIdList) {
				calParams = getCalParamsMap(recordId,batchId,isUseOldView);
				if (isSyn){
					CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
					calService.calReleaseCanSyn(recordId,batchId,dataprecisionMap,calTaskInfoMap,isUseOldView,isSyn,responseMap);
				}else {
					CalSalarySlipUtils.sendBatchCalMessage(calParams);
				}
			}
			log.info("SalaryCalculateAsyncTask end,recordId = {}",recordId);
		} catch (Exception e) {
			log.error("get app parameter error", e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * 获取算薪所需参数
	 * @param recordId
	 * @param calBatchId
	 * @param isUseOldView
	 * @return
	 */
	private Map<String, Object> getCalParamsMap(String recordId,String calBatchId,Boolean isUseOldView){
		// The precision and task maps are put by reference, so every batch's parameters share the
		// instances built once in execute.
		Map<String, Object> params = new HashMap<>(5);
		params.put("calRecordId", recordId);
		params.put("calBatchId", calBatchId);
		params.put("calIsUseOldView", isUseOldView);
		params.put("data_precision",dataprecisionMap);
		params.put("caltask_relation",calTaskInfoMap);
		return params;
	}

	/**
	 * 实例化数据精度信息的Map
	 */
	private void instanceDataPrecisionMap(){
		// Loads only once per task instance, and later calls keep the map already built. Each
		// enabled precision row maps its id to its scale, so a row with id 10 and scale 2 gives 10
		// -> 2.
		if (dataprecisionMap == null){
			SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
			QFilter filter = new QFilter("enable","=", '1');
			DynamicObject[] objects = helper.query("id,scale",new QFilter[]{filter});
			dataprecisionMap = new HashMap<>(objects.length);
			for (DynamicObject dynamicObject : objects) {
				dataprecisionMap.put(dynamicObject.getLong("id"),dynamicObject.getInt("scale"));
			}
		}
	}

	/**
	 * 根据算薪任务Id获取算薪任务数据
	 * @param calTaskIdList
	 * @return
	 */
	private DynamicObject[] getTaskDataByTaskId(List<Long> calTaskIdList){
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter taskFilter = new QFilter("id", "in", calTaskIdList);
		// Selects the task fields that getCalTaskInfo copies into CalTaskInfo, including the rule
		// version id, the payroll group id, the group version id and the group version's currency.
		DynamicObject[] taskObjects = taskHelper.query("id,payrolldate,tasktype,paydate,calcount,STARTDATE,ENDDATE,calrulev.id,payrollgroupv.id,payrollgroupv.currency,payrollgroup.id", new QFilter[]{taskFilter});
		return taskObjects;
	}

	/**
	 * 根据薪资核算组获取工资条汇总视图
	 * @param tasks
	 * @return
	 */
	private Map<Long, List<Long>> getSumViewListMapByGroupId(DynamicObject[] tasks){
		// Collects distinct group ids so each payroll group is queried once, even when many tasks
		// share it.
		Set<Long> payGroupIdSet = new HashSet<>(16);
		for (DynamicObject task : tasks) {
			payGroupIdSet.add(task.getLong("payrollgroupv.id"));
		}
		SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_payrollgrp");
		QFilter filter = new QFilter("id", "in", payGroupIdSet);
		DynamicObject[] payGroupCol = taskHelper.query("id,payrollgrpmulsum",new QFilter[]{filter});
		Map<Long, List<Long>> map = new HashMap<>(16);
		// Maps each group id to the base data ids of its payrollgrpmulsum entries. A group with no
		// entries maps to an empty list.
		for (DynamicObject payGroup : payGroupCol) {
			List<Long> sumViewList = payGroup.getDynamicObjectCollection("payrollgrpmulsum")
					.stream()
					.map(data -> data.getLong("fbasedataid.id"))
					.collect(Collectors.toList());
			map.put(payGroup.getLong("id"), sumViewList);
		}
		return map;
	}

	/**
	 *  算薪任务数据放到calTaskInfoMap
	 *  任务关联算薪规则的map  key：算薪规则Id value：任务Id
	 * @param taskObjects
	 * @param calRulevIdMap
	 */
	private void getCalTaskInfo(DynamicObject[] taskObjects, Map<Long, List<Long>> calRulevIdMap){
		// Replaced on every call, so only the tasks passed to the latest call are kept.
		calTaskInfoMap= new HashMap<>(taskObjects.length);
		Map<Long, List<Long>> sumViewListMap = getSumViewListMapByGroupId(taskObjects);
		for (DynamicObject taskObject : taskObjects) {
			Long id = taskObject.getLong("id");
			Long calCurrencyId = taskObject.getLong("payrollgroupv.currency.id");
			int calCurrencyScale = taskObject.getInt("payrollgroupv.currency.amtprecision");
			Long calRulevId = taskObject.getLong("calrulev.id");
			Date payrolldate = taskObject.getDate("payrolldate");
			Long calcount = taskObject.getLong("calcount");
			Date startdate = taskObject.getDate("STARTDATE");
			Date enddate = taskObject.getDate("ENDDATE");
			CalTaskInfo taskInfo = new CalTaskInfo();
			taskInfo.setTaskId(id);
			taskInfo.setCalCurrencyId(calCurrencyId);
			taskInfo.setCalCurrencyScale(calCurrencyScale);
			taskInfo.setCalrulevId(calCurrencyId);
			taskInfo.setCalrulevId(calRulevId);
			taskInfo.setPayrollDate(payrolldate);
			taskInfo.setCalCount(calcount);
			taskInfo.setStartDate(startdate);
			taskInfo.setEndDate(enddate);
			taskInfo.setPayDate(taskObject.getDate("paydate"));
			taskInfo.setPayrollgroupId(taskObject.getLong("payrollgroup.id"));
			taskInfo.setTaskType(taskObject.getString("tasktype"));
			// A task whose group is absent from the summary view map gets an empty list rather
			// than null.
			taskInfo.setSalarySlipSumViewList(sumViewListMap.getOrDefault(taskObject.getLong("payrollgroupv.id"),new ArrayList<>()));
			calTaskInfoMap.put(id, taskInfo);
			// Groups task ids by rule version. An unseen rule id starts a new list, which is then
			// put back, so tasks 5 and 6 on rule 100 end as 100 -> [5, 6].
			List<Long> taskIdList = calRulevIdMap.getOrDefault(calRulevId, new ArrayList<>());
			taskIdList.add(id);
			calRulevIdMap.put(calRulevId,taskIdList);
		}
	}

	/**
	 * 获取总算薪项目，净算薪项目，发放项目
	 * @param calRulevIdMap
	 */
	private void findSalaryItem(Map<Long, List<Long>> calRulevIdMap){
		// Queries the rules named by the map's keys. Each rule's total and net salary item ids and
		// its payout item set are copied onto every task that uses it.
		SWCDataServiceHelper taskRuleHelper = new SWCDataServiceHelper("hsas_calrule");
		QFilter taskRuleFilter = new QFilter("id", "in", calRulevIdMap.keySet());
		DynamicObject[] calRuleDatas = taskRuleHelper.query("id,totalsalary,netsalary,calruleitementry.salaryitem,calruleitementry.ispayoutitem", new QFilter[]{taskRuleFilter});
		for (DynamicObject calRuleData : calRuleDatas) {
			Long id = calRuleData.getLong("id");
			DynamicObjectCollection itemCollection = calRuleData.getDynamicObjectCollection("calruleitementry");
			Set<Long> payItemIdSet = new HashSet<>(16);
			for (DynamicObject itemData : itemCollection) {
				long salaryItemId = itemData.getLong("salaryitem.id");
				// Only entries flagged "1" count as payout items. The set is built once per rule,
				// and the same Set instance is shared by all tasks of that rule.
				if (itemData.getString("ispayoutitem").equals("1")){
					payItemIdSet.add(salaryItemId);
				}
			}
			List<Long> taskIds = calRulevIdMap.get(id);
			// A rule row with no tasks in the map is skipped.
			if (taskIds != null){
				taskIds.forEach( taskId ->{
					CalTaskInfo taskInfo = calTaskInfoMap.get(taskId);
					taskInfo.setTotalSalaryItemId(calRuleData.getLong("totalsalary.id"));
					taskInfo.setNetSalaryItemId(calRuleData.getLong("netsalary.id"));
					taskInfo.setPayItemIdSet(payItemIdSet);
				});
			}
		}
	}
}
