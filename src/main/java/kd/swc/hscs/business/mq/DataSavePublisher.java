/*
 * Publishes calculated result data for saving to hscs_savecaldata_queue. If publishing throws, the
 * same parameter map is instead dispatched as a realtime background job running
 * SaveCalDataAsyncTask.
 */
package kd.swc.hscs.business.mq;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

public class DataSavePublisher {

    private static final Log log = LogFactory.getLog(DataSavePublisher.class);

    public static void publishSaveCalResultMsg(Map<String, Object> param) {
        log.info("publishSaveCalResultMsg start");
        try {
            HRProducerServiceHelper.publish("swc", "hscs_savecaldata_queue", param);
        } catch (Exception e) {
            log.error("send mq error", e);
            // Publish errors are not rethrown, unlike in the other publishers. The job dispatch
            // below takes the place of the message.
            calDataAsyncSave(param);
        }
        log.info("publishSaveCalResultMsg end");
    }

    private static void calDataAsyncSave(Map<String, Object> param) {
        log.info("calDataAsyncSave begin");

        JobInfo job = new JobInfo();
        job.setJobType(JobType.REALTIME);
        job.setName("SaveCalDataAsyncTask");
        job.setAppId("hscs");
        // The job runs as the current request's user and language, so a RequestContext must be
        // available on the calling thread.
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setRunByLang(Lang.get());
        job.setTaskClassname("kd.swc.hscs.business.schedule.SaveCalDataAsyncTask");
        job.setParams(param);
        // 开始调用任务分发方法，成功后则会后台实时执行job
        String taskId = JobClient.dispatch(job);

        log.info("calDataAsyncSave end,taskid={}", taskId);
    }

}
