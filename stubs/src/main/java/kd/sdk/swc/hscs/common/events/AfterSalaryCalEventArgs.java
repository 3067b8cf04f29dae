/*
 * Stand-in for the SDK's event after a calculation batch is saved.
 */
package kd.sdk.swc.hscs.common.events;

import java.util.List;

/**
 * Unlike the SDK event, this stub offers no getters, so hooks read nothing.
 */
public class AfterSalaryCalEventArgs {
    private final Long calTaskId;
    private final Long calRecordId;
    private final Long calBatchId;
    private final String calType;
    private final List<Long> calPersonIds;
    private final boolean finish;
    private final String traceId;

    public AfterSalaryCalEventArgs(Long calTaskId, Long calRecordId, Long calBatchId, String calType,
        List<Long> calPersonIds, boolean finish, String traceId) {
        this.calTaskId = calTaskId;
        this.calRecordId = calRecordId;
        this.calBatchId = calBatchId;
        this.calType = calType;
        this.calPersonIds = calPersonIds;
        this.finish = finish;
        this.traceId = traceId;
    }
}
