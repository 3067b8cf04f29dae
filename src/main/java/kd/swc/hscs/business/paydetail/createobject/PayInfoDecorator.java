/*
 * Adds agent payment organization, account and bank to a pay detail record built by the wrapped
 * builder, using the given pay organization entry.
 */
package kd.swc.hscs.business.paydetail.createobject;

import kd.bos.dataentity.entity.DynamicObject;

public class PayInfoDecorator extends PayDetailDecorator {

    private DynamicObject payOrgEnt;

    public PayInfoDecorator (PayDetailInterface payDetailInfo, DynamicObject payOrgEnt) {
        super(payDetailInfo);
        this.payOrgEnt = payOrgEnt;
    }

    @Override
    public DynamicObject createInfo () {
        DynamicObject payDetail = super.createInfo();

        // With no entry, the record is returned without any agent payment fields set here.
        if (payOrgEnt == null) {
            return payDetail;
        }

        // 代发机构
        payDetail.set("agentpayorg_id", payOrgEnt.getLong("agentpayorg.id"));
        payDetail.set("agentpayaccount", payOrgEnt.getString("agentpayaccount"));
        // 代发单位开户行
        payDetail.set("agentpaybank_id", payOrgEnt.getLong("agentpaybank.id"));
        return payDetail;

    }
}
