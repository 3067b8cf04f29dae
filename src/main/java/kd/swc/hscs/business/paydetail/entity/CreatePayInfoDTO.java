/*
 * The pay subjects and personal bank cards named by the pay settings of one run, each by id, for
 * choosing the pay-out organisation of every detail.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CreatePayInfoDTO {

    private final Map<Long, DynamicObject> paySubjectIdMap;
    private final Map<Long, DynamicObject> perBankCardIdMap;

    public CreatePayInfoDTO(Map<Long, DynamicObject> paySubjectIdMap, Map<Long, DynamicObject> perBankCardIdMap) {
        this.paySubjectIdMap = paySubjectIdMap;
        this.perBankCardIdMap = perBankCardIdMap;
    }

    public Map<Long, DynamicObject> getPaySubjectIdMap() {
        return paySubjectIdMap;
    }

    public Map<Long, DynamicObject> getPerBankCardIdMap() {
        return perBankCardIdMap;
    }
}
