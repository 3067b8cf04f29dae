/*
 * Callable that clears the salary slips of one calculation batch through the hspp service and
 * records the outcome. It looks up the slips of the given calculation persons and calls the remote
 * clearSalaryByIds. It then builds a record DTO marking the persons recovered on success or
 * released on failure. The DTO is stored in the application cache under a random key. The
 * constructor used fixes the mode: synchronous mode saves the DTO at once through
 * SaveCalSalarySlipRecord and fills the shared response map, while asynchronous mode sends a save
 * message carrying the key.
 */
package kd.swc.hscs.business.thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipRecordDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hscs.business.salaryslip.SaveCalSalarySlipRecord;
import kd.swc.hscs.business.salaryslip.utils.CalSalarySlipUtils;

/**
 *@description:算薪回退业务组件线程
 */
public class CalSalaryRecoverThreadTask implements Callable<String> {
	private static final Log log = LogFactory.getLog(CalSalaryRecoverThreadTask.class);
	private String recordId;
	private RequestContext requestContext;
	private String calBatchId;
	private Long calTaskId;
	private String operationType;
	private List<Long> calList;
	private Map<Long,Map<String,Object>> responseMap;
	private Boolean isSyn;


	/**
	 * Asynchronous constructor: the sync flag is false and the response map starts as a new empty
	 * map.
	 */
	public CalSalaryRecoverThreadTask(String recordId, RequestContext requestContext, String calBatchId, Long calTaskId, List<Long> calList, String operationType) {
		this.recordId = recordId;
		this.requestContext = requestContext;
		this.calBatchId = calBatchId;
		this.calTaskId = calTaskId;
		this.calList = calList;
		this.operationType = operationType;
		this.isSyn = Boolean.FALSE;
		this.responseMap = new HashMap<>();
	}

	/**
	 * Synchronous constructor: results are saved on this thread and written into the caller's
	 * response map.
	 */
	public CalSalaryRecoverThreadTask(String recordId, RequestContext requestContext, String calBatchId, Long calTaskId, List<Long> calList, String operationType, Map<Long, Map<String, Object>> responseMap) {
		this.recordId = recordId;
		this.requestContext = requestContext;
		this.calBatchId = calBatchId;
		this.calTaskId = calTaskId;
		this.calList = calList;
		this.operationType = operationType;
		this.isSyn = Boolean.TRUE;
		this.responseMap = responseMap;
	}

	@Override
	public String call() {
		// Must come first, because getSalarySlipIds reads the current user from the request
		// context.
		RequestContext.copyAndSet(requestContext);
		String threadName = Thread.currentThread().getName();
		log.info("begin recover call,calBatchId={},thread name = {}", calBatchId, threadName);
		List<Long> salarySlipList = null;
		// Created before the try, so the catch path can still report failure, with an empty list
		// if the lookup itself failed.
		List<CalSalarySlipDTO> calSalarySlipList = new ArrayList<>(calList.size());
		try {
			salarySlipList = getSalarySlipIds(calSalarySlipList);
			String resultString = (String) SWCMServiceUtils.invokeSWCService("hspp", "IHSPPService", "clearSalaryByIds", new Object[]{salarySlipList});
			log.error("hspp recover status:{}", resultString);
			// Only the exact reply "success" counts as success. Any other reply, including null,
			// sends the batch down the failure path.
			CalSalarySlipUtils.setCalSalarySlipList(resultString,calSalarySlipList,"3");
			if ("success".equals(resultString)){
				salarySlipSuccess(calSalarySlipList);
			}else {
				salarySlipFail(calSalarySlipList);
			}
		} catch (Exception e) {
			log.error("Recover call fail,calBatchId={}", calBatchId);
			salarySlipFail(calSalarySlipList);
		}
		return null;
	}

	/**
	 * 获取工资单Id 并存入算薪结果记录
	 * @param calSalarySlipList 算薪记录
	 * @return
	 */
	private List<Long> getSalarySlipIds(List<CalSalarySlipDTO> calSalarySlipList){
		SWCDataServiceHelper salarySlipHelper = new SWCDataServiceHelper("hsas_salaryslip");
		// Only slips of this batch's calculation persons whose issend is "1" or "0" are selected.
		QFilter idsReleasedFilter = new QFilter("calpersonid","in",calList);
		QFilter sendFilter = new QFilter("issend","in", Arrays.asList("1","0"));
		DynamicObject[] salarySlipDyObj = salarySlipHelper.query("id,issend", new QFilter[]{idsReleasedFilter,sendFilter});
		List<Long> salarySlipList = new ArrayList<>(salarySlipDyObj.length);
		for (DynamicObject dynamicObject : salarySlipDyObj) {
			Long id = dynamicObject.getLong("id");
			CalSalarySlipDTO dto = new CalSalarySlipDTO();
			dto.setPrimaryKey(id);
			dto.setUpdate(Boolean.TRUE);
			// Each found slip becomes an update DTO stamped with the current user as modifier, and
			// its id is returned for the clear call.
			dto.setModifier(RequestContext.get().getUserId());
			calSalarySlipList.add(dto);
			salarySlipList.add(id);
		}
		return salarySlipList;
	}

	private void salarySlipFail(List<CalSalarySlipDTO> calSalarySlipList){
		log.info("exception calSalary,calBatchId = {}", calBatchId);
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
		// On failure, the persons' state is set to the released code.
		List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RELEASED.getCode(), calList);
		CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId,calTaskId,calBatchId,operationType,list,calSalarySlipList);
		// A random key keeps results of concurrent batches of the same record from overwriting
		// each other in the shared cache.
		String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
		appCache.put(resultKey, recordDTO);
		recordDTO.setSyn(isSyn);
		if (isSyn){
			synSalarySlip(recordId, resultKey);
		}else {
			CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
		}
	}

	/**
	 * 更新算薪结果为 已回退
	 * @param calSalarySlipList 保存算薪记录
	 */
	private void salarySlipSuccess(List<CalSalarySlipDTO> calSalarySlipList){
		log.info("exception calSalary,calBatchId = {}", calBatchId);
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
		List<CalSalarySlipPersonRecordDTO> list = CalSalarySlipUtils.getCalTableRecordList(ReleaseStateEnum.RECOVERED.getCode(), calList);
		CalSalarySlipRecordDTO recordDTO = new CalSalarySlipRecordDTO(recordId,calTaskId,calBatchId,operationType,list,calSalarySlipList);
		String resultKey = String.format(Locale.ROOT, "calbatch_result_%s", UUID.randomUUID().toString());
		recordDTO.setSyn(isSyn);
		appCache.put(resultKey, recordDTO);
		if (isSyn){
			synSalarySlip(recordId, resultKey);
		}else {
			CalSalarySlipUtils.sendSaveMessage(recordId, resultKey);
		}
	}

	private void synSalarySlip(String recordId,String resultKey){
		SaveCalSalarySlipRecord salarySlipRecord = new SaveCalSalarySlipRecord();
		// The response map is handed to the saver before saving, so the save outcome for this
		// batch is written into it.
		salarySlipRecord.setResponseMap(responseMap);
		salarySlipRecord.saveCalResultData(recordId, resultKey);
	}
}
