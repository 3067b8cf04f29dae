/*
 * Stand-in for the payroll base module's entity data helper: the HR layer's helper, bound to one
 * entity, over the platform stand-in's in-memory store.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {
    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }
}
