/*
 * Stand-in for the platform's job types.
 */
package kd.bos.schedule.api;

public final class JobType {
    public static final String REALTIME = "REALTIME";

    private JobType() {
    }
}
