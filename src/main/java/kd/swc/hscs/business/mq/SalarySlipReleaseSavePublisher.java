/*
 * Requests asynchronous saving of calculation results by publishing the given map to the
 * hscs_savesalaryslipdata_queue queue; if publishing throws, it instead dispatches a realtime
 * scheduled job running SaveCalSalaryDataAsyncTask with the same map, so the save is still started
 * and no exception reaches the caller.
 */
package kd.swc.hscs.business.mq;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * <p>
 *     保存算薪发放记录MQ
 * </p>
 *
 */
public class SalarySlipReleaseSavePublisher {

    private static final Log log = LogFactory.getLog(SalarySlipReleaseSavePublisher.class);

    /**
     * 异步保存算薪结果
     * @param mqMap
     */
    public static void publishSaveReleaseResultMsg(Map<String, String> mqMap) {

        log.info("publishSaveCalResultMsg start");
        try {
            // 异步保存
            HRProducerServiceHelper.publish("swc", "hscs_savesalaryslipdata_queue", mqMap);
        } catch (Exception e) {
            log.error("send mq error", e);
            // The exception is swallowed after logging; the job dispatch below is the fallback
            // path.
            calDataAsyncSave(mqMap);
        }

        log.info("publishSaveCalResultMsg end");
    }

    /**
     * 批量保存结果数据
     *
     * @param mqMap
     */
    private static void calDataAsyncSave(Map<String, String> mqMap) {
        log.info("calSalarySlipDataAsyncSave begin");

        Map<String, Object> param = new HashMap<>(16);
        // The whole message map, not just its cache key, is stored under resultCacheKey as the
        // job's parameter.
        param.put("resultCacheKey", mqMap);

        JobInfo job = new JobInfo();//创建定时任务实体
        job.setJobType(JobType.REALTIME);//实时任务
        job.setName("SaveCalDataAsyncTask");//名称
        job.setAppId("0B1N=ELCC71V");//application number
        // The job runs as the current request user, so this needs a request context on the calling
        // thread.
        job.setRunByUserId(RequestContext.get().getCurrUserId());//分配到的用户
        job.setRunByLang(Lang.get());//线程的语言种类，避免资源问题
        job.setTaskClassname("kd.swc.hscs.business.schedule.salaryslip.SaveCalSalaryDataAsyncTask");//处理任务类的名称
        job.setParams(param);//给任务类赋予参数

        String taskId = JobClient.dispatch(job);

        log.info("calSalarySlipAsyncSave end,taskid={}", taskId);
    }
}
