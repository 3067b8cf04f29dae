/*
 * Stand-in for the SDK's extension point on adding calculation persons, with an empty default hook
 * (the module's implementation overrides none).
 */
package kd.sdk.swc.hsas.business.extpoint.payroll;

import kd.sdk.swc.hsas.common.events.calperson.AfterAddCalpersonEventArgs;

public interface ICalPersonAddExtPlugin {

    default void afterPackagePerson(AfterAddCalpersonEventArgs args) {
    }
}
