/*
 * Builds one hsas_paydetail record; the decorators add their fields to the record of the builder
 * they wrap.
 */
package kd.swc.hscs.business.paydetail.createobject;

import kd.bos.dataentity.entity.DynamicObject;

public interface PayDetailInterface {

    DynamicObject createInfo();
}
