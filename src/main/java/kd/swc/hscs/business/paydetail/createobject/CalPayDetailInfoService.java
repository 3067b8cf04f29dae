/*
 * Builds the hsas_paydetail records of one person, one per payment: the person's base data, the
 * amounts, currencies, pay type and card of the payment, the pay-out organisation and the pay
 * subject's cash-integration flag. Salary files whose pay type needs a missing bank card are
 * collected over all persons of the service.
 */
package kd.swc.hscs.business.paydetail.createobject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hscs.business.paydetail.entity.BankCardObserver;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;

public class CalPayDetailInfoService {

    private final BankCardObserver bankCardObserver = new BankCardObserver();

    public void createPayDetailInfo(DynamicObject calPerson, List<PayInfoDTO> payInfos,
                                    DynamicObjectCollection saveDetails) {
        for (PayInfoDTO info : payInfos) {
            PayDetailInterface builder = new PayInfoDecorator(new PayAmountInfoDecorator(
                    new PayDetailBaseInfo(calPerson), info.getAmountInfo(), bankCardObserver), info.getPayOrgEnt());
            DynamicObject payDetail = builder.createInfo();
            payDetail.set("cashintergration", info.getCashInterGration());
            saveDetails.add(payDetail);
        }
    }

    public Map<Long, String> getSalaryFileNotBankCardMap() {
        return bankCardObserver.getErrorMap();
    }
}
