/*
 * Stand-in for the platform's serverless job.
 */
package kd.bos.serverless.api;

public interface Job {
    void execute(String jobId, Object arg);
}
