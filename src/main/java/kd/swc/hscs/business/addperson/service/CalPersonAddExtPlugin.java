/*
 * Implements ICalPersonAddExtPlugin with an empty body, so it overrides none of that interface's
 * methods.
 */
package kd.swc.hscs.business.addperson.service;

import kd.sdk.swc.hsas.business.extpoint.payroll.ICalPersonAddExtPlugin;

public class CalPersonAddExtPlugin implements ICalPersonAddExtPlugin {
}
