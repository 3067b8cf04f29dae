/*
 * Stand-in for the SDK's event after calculation persons are built: the new person rows and the
 * task window.
 */
package kd.sdk.swc.hsas.common.events.calperson;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class AfterAddCalpersonEventArgs {
    private final DynamicObjectCollection calPersons;
    private Date startDate;
    private Date endDate;

    public AfterAddCalpersonEventArgs(DynamicObjectCollection calPersons) {
        this.calPersons = calPersons;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
