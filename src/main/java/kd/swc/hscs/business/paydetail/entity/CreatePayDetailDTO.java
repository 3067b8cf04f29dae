/*
 * One calculated person on the way to pay details: the person, its payable calculation result
 * rows (null when it has none), its current pay setting (null when it has none) and the data
 * shared by the whole run.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CreatePayDetailDTO {

    private final DynamicObject calPerson;
    private final List<DynamicObject> calTableList;
    private final DynamicObject paySetting;
    private CreatePayDetailCommonDTO commonDTO;

    public CreatePayDetailDTO(DynamicObject calPerson, List<DynamicObject> calTableList, DynamicObject paySetting) {
        this.calPerson = calPerson;
        this.calTableList = calTableList;
        this.paySetting = paySetting;
    }

    public DynamicObject getCalPerson() {
        return calPerson;
    }

    public List<DynamicObject> getCalTableList() {
        return calTableList;
    }

    public DynamicObject getPaySetting() {
        return paySetting;
    }

    public CreatePayDetailCommonDTO getCommonDTO() {
        return commonDTO;
    }

    public void setCommonDTO(CreatePayDetailCommonDTO commonDTO) {
        this.commonDTO = commonDTO;
    }
}
