/*
 * Writes the links between salary items and the business items they used into the
 * hsas_calslbsrelentry collection of one calculation table: one new row per link, numbered after
 * the rows already there, with the salary item, the business item and the proration index.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.common.vo.CalResultItemRel;

public class CalSlAndBsRelHandle {

    public void addEntryData(DynamicObject calTable, List<CalResultItemRel> rels) {
        if (SWCListUtils.isEmpty(rels)) {
            return;
        }
        DynamicObjectCollection relEntryList = calTable.getDynamicObjectCollection("hsas_calslbsrelentry");
        int seq = relEntryList.size() + 1;
        for (CalResultItemRel rel : rels) {
            DynamicObject entry = relEntryList.addNew();
            entry.set("seq", seq++);
            entry.set("slitem", rel.getSalaryItemId());
            entry.set("bsitem", rel.getBizItemId());
            entry.set("relprorationindex", rel.getProrationIndex());
        }
        calTable.set("hsas_calslbsrelentry", relEntryList);
    }
}
