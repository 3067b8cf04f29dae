/*
 * Stand-in for the platform's job dispatch: runs the named AbstractTask on a stand-in worker.
 */
package kd.bos.schedule.executor;

import java.util.UUID;

import host.Workers;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.JobInfo;

public final class JobClient {
    private JobClient() {
    }

    public static String dispatch(JobInfo job) {
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDBizException("job class not found: " + job.getTaskClassname());
        }
        RequestContext ctx = new RequestContext(job.getRunByUserId(), RequestContext.get().getTraceId());
        Workers.QUEUE.execute(Workers.track(() -> task.execute(ctx, job.getParams())));
        return UUID.randomUUID().toString();
    }
}
