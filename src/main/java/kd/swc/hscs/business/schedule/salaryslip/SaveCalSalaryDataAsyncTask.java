/*
 * Job twin of SalarySlipReleaseSaveConsumer, dispatched by SalarySlipReleaseSavePublisher when the
 * save message can't be published. Its "resultCacheKey" parameter holds the whole message map, from
 * which it reads the record id and the result cache key and saves that release or recover result
 * through SaveCalSalarySlipRecord.
 */
package kd.swc.hscs.business.schedule.salaryslip;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hscs.business.salaryslip.SaveCalSalarySlipRecord;

public class SaveCalSalaryDataAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(SaveCalSalaryDataAsyncTask.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, String> mqMap = (Map<String, String>) params.get("resultCacheKey");
        String recordId = mqMap.get("calRecordId");
        String cacheKey = mqMap.get("result_cache_key");
        log.info("SaveCalSalaryDataAsyncTask begin,recordId={},cacheKey={}", recordId, cacheKey);
        new SaveCalSalarySlipRecord().saveCalResultData(recordId, cacheKey);
        log.info("SaveCalSalaryDataAsyncTask end,recordId={}", recordId);
    }
}
