/*
 * Scheduled task that runs the recover step for every calculation batch of one record. It reads
 * the batch ids and the sync flag from the application cache keyed by the record id. It then
 * passes each batch to CalSalarySlipHSCSService, using the synchronous call that also fills the
 * caller's response map when the flag is set.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.salaryslip.CalSalarySlipHSCSService;

public class CalSalaryRecoverAsyncTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(CalSalaryRecoverAsyncTask.class);

	@SuppressWarnings("unchecked")
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		String recordId = String.valueOf(params.get("recordId"));
		Map<Long,Map<String,Object>> responseMap = (Map<Long, Map<String, Object>>) params.get("responseMap");
		log.info("CalSalaryReleaseAsyncTask  start, recordId = {}", recordId);
		ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_SALARY_%s", recordId));
		List<String> calBatchIdList = (List<String>) appCache.get("calBatchIdList",List.class);
		Boolean isSyn = appCache.get("isSyn",Boolean.class);
		// A missing flag counts as false, so the asynchronous recover call is the default for
		// every batch.
		isSyn = (isSyn != null && isSyn);
		CalSalarySlipHSCSService calService = new CalSalarySlipHSCSService();
		for (String batchId : calBatchIdList) {
			if (isSyn){
				calService.calRecoverSyn(recordId, batchId,isSyn,responseMap);
			}else {
				calService.calRecover(recordId, batchId);
			}
		}
	}
}
