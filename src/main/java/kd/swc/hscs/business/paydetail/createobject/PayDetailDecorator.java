/*
 * Base of the pay-detail decorators: creates the record through the wrapped builder, to which the
 * subclasses add their fields.
 */
package kd.swc.hscs.business.paydetail.createobject;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class PayDetailDecorator implements PayDetailInterface {

    private final PayDetailInterface payDetailInfo;

    protected PayDetailDecorator(PayDetailInterface payDetailInfo) {
        this.payDetailInfo = payDetailInfo;
    }

    @Override
    public DynamicObject createInfo() {
        return payDetailInfo.createInfo();
    }
}
