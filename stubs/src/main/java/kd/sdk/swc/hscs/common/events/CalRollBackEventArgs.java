/*
 * Stand-in for the SDK's event after a calculation is cancelled.
 */
package kd.sdk.swc.hscs.common.events;

import java.util.List;

/**
 * Unlike the SDK event, this stub has no getters.
 */
public class CalRollBackEventArgs {
    private final Long calTaskId;
    private final List<Long> calPersonIds;
    private final Long calRecordId;
    private final String cancelType;

    public CalRollBackEventArgs(Long calTaskId, List<Long> calPersonIds, Long calRecordId, String cancelType) {
        this.calTaskId = calTaskId;
        this.calPersonIds = calPersonIds;
        this.calRecordId = calRecordId;
        this.cancelType = cancelType;
    }
}
