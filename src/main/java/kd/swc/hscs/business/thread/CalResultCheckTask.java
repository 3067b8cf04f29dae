/*
 * Callable that runs result checking for one payroll task on whatever thread executes it. It keeps
 * the calculation results, the map of successful calculations, a temporary result list and the
 * check scheme object given at construction. After installing the caller's request context, it
 * passes all of them to ResultCheckService.saveResultCheckData.
 */
package kd.swc.hscs.business.thread;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hscs.business.cal.result.ResultCheckService;
import kd.swc.hscs.common.vo.CalResultVO;

public class CalResultCheckTask implements Callable<Object> {

    private static final Log log = LogFactory.getLog(CalResultCheckTask.class);

    private List<CalResultVO> calResultList;
    private DynamicObject task;
    private Map<Long, DynamicObject> successCalMap;
    private List<Map<String, Object>> tempResultList;
    private DynamicObject checkSchemeObj;
    private RequestContext requestContext;

    public CalResultCheckTask(List<CalResultVO> calResultList, DynamicObject task, Map<Long, DynamicObject> successCalMap, List<Map<String, Object>> tempResultList, RequestContext requestContext, DynamicObject checkSchemeObj) {
        this.calResultList = calResultList;
        this.task = task;
        this.successCalMap = successCalMap;
        this.tempResultList = tempResultList;
        this.requestContext = requestContext;
        this.checkSchemeObj = checkSchemeObj;
    }

    @Override
    public Object call() {
        // Copied before any service work so that the executing thread sees the submitting caller's
        // context.
        RequestContext.copyAndSet(requestContext);
        // A fresh random UUID per call, used only in the log line below, so it does not link this
        // check to any other log.
        String traceId = getTraceId();
        log.info("begin calResultCheck,traceId:{}",traceId);
        ResultCheckService resultCheckService = new ResultCheckService();
        resultCheckService.saveResultCheckData(checkSchemeObj, successCalMap, calResultList,tempResultList,task);
        // Always returns null, so a caller's future only tells that the check finished or threw.
        return null;
    }

    private String getTraceId() {
        return UUID.randomUUID().toString();
    }
}
