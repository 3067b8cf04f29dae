/*
 * Saves calculation results for one batch once calculation finishes. It parses the record, batch
 * and task ids from string parameters, reads calType, the result cache key, the resultCheck flag
 * and the person ids, and passes them all to FormulaCalRecord.saveCalResultData. regenTaxWihtHold
 * is optional and defaults to false.
 */
package kd.swc.hscs.business.schedule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hscs.business.cal.result.FormulaCalRecord;

/**
 * 算薪计算完成后，保存计算结果数据异步线程任务
 **/
public class SaveCalDataAsyncTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(SaveCalDataAsyncTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 获取算薪参数
        Long recordId = Long.parseLong((String) params.get("calRecordId"));
        Long calBatchId = Long.parseLong((String) params.get("calBatchId"));
        Long calTaskId = Long.parseLong((String) params.get("calTaskId"));
        String calType = (String) params.get("calType");
        String cacheKey = (String) params.get("result_cache_key");
        // resultcheck must be present, because unboxing a null Boolean throws
        // NullPointerException.
        boolean resultCheck = (Boolean) params.get("resultcheck");
        //是否重新生成个税代扣数据
        Boolean isRegenTaxWihtHold = (Boolean) params.get("regenTaxWihtHold");
        if (isRegenTaxWihtHold == null) {
            isRegenTaxWihtHold = Boolean.FALSE;
        }
        List<Long> calPersonIdList = (List<Long>) params.get("calPersonIdList");

        log.info("SaveCalDataAsyncTask begin,calTaskId={},recordId={},calBatchId={}",
                new Object[] {calTaskId, recordId, calBatchId});


        FormulaCalRecord formulaCalRecord = new FormulaCalRecord(calTaskId, recordId, calBatchId, false, new HashMap<>(16));
        // Set before saveCalResultData so the save sees whether withholding data should be
        // regenerated.
        formulaCalRecord.setRegenTaxWihtHold(isRegenTaxWihtHold);
        formulaCalRecord.saveCalResultData( cacheKey, calType, resultCheck,calPersonIdList, false);

        log.info("SaveCalDataAsyncTask end,calTaskId={},recordId={},calBatchId={}",
                new Object[] {calTaskId, recordId, calBatchId});
    }
}
