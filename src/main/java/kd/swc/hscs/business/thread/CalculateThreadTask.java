/*
 * Runs one batch of salary calculation on a worker thread. call installs the request context
 * captured by the submitter, then builds a CalculationService over this batch's person ids with
 * the given parsers, parameters and shared class map, and runs calculate. It always returns null,
 * so the caller's Future only signals completion or carries an exception.
 */
package kd.swc.hscs.business.thread;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.business.cal.service.CalculationService;
import kd.swc.hscs.common.vo.CalParamVO;

/**
 * 计算多线程task
 */

public class CalculateThreadTask implements Callable<String> {
    private List<Long> calPersonIdList;
    private FormulaParse formulaParse;
    private FormulaParse convertFormulaCal;
    /**
     * volatile only makes the field reference visible across threads; the map's contents get no
     * extra thread safety from it, and the map is passed unchanged to the service.
     */
    private volatile Map<String, FormulaParse> threadClassMap;
    private CalParamVO calParamVO;
    private RequestContext requestContext;
    private FormulaParse accPercentCal;

    /**
     * Leaves accPercentCal null, so call passes null for it to the service.
     */
    @Deprecated
    public CalculateThreadTask(List<Long> calPersonIdList, FormulaParse formulaParse,
                               Map<String, FormulaParse> threadClassMap, CalParamVO calParamVO,
                               RequestContext requestContext, FormulaParse convertFormulaCal) {
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = threadClassMap;
        this.calParamVO = calParamVO;
        this.requestContext = requestContext;
        this.convertFormulaCal = convertFormulaCal;
    }

    public CalculateThreadTask(List<Long> calPersonIdList, FormulaParse formulaParse,
                               Map<String, FormulaParse> threadClassMap, CalParamVO calParamVO,
                               RequestContext requestContext, FormulaParse convertFormulaCal,
                               FormulaParse accPercentCal) {
        this.calPersonIdList = calPersonIdList;
        this.formulaParse = formulaParse;
        this.threadClassMap = threadClassMap;
        this.calParamVO = calParamVO;
        this.requestContext = requestContext;
        this.convertFormulaCal = convertFormulaCal;
        this.accPercentCal = accPercentCal;
    }

    @Override
    public String call() {
        // Has to run first so the service works under the submitter's context on this pooled
        // thread.
        RequestContext.copyAndSet(requestContext);
        // The false flag and the empty map are the same fixed arguments for every batch.
        CalculationService calculationService =
                new CalculationService(calPersonIdList, formulaParse, calParamVO, convertFormulaCal, false, new
                        HashMap(0), accPercentCal, threadClassMap);
        calculationService.calculate();
        return null;
    }

}
