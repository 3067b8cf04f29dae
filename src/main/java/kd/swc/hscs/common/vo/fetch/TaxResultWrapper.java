/*
 * One third-party tax result (hsas_taxresult) with its entry rows indexed by third-party tax field
 * id, plus the salary item values taken from it for the current person. Writing a use value marks
 * how much of a field this calculation has used.
 */
package kd.swc.hscs.common.vo.fetch;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxResultWrapper {

    private final DynamicObject taxResultDyn;

    private final Map<Long, DynamicObject> trdFieldIdToEntry;

    private Map<Long, Object> salItemValMap;

    public TaxResultWrapper(DynamicObject taxResultDyn, Map<Long, DynamicObject> trdFieldIdToEntry) {
        this.taxResultDyn = taxResultDyn;
        this.trdFieldIdToEntry = trdFieldIdToEntry;
    }

    public DynamicObject getTaxResultDyn() {
        return taxResultDyn;
    }

    public DynamicObject getTrdItemDyn(long trdFieldId) {
        return trdFieldIdToEntry.get(trdFieldId);
    }

    public Map<Long, Object> getSalItemValMap() {
        return salItemValMap;
    }

    public void setSalItemValMap(Map<Long, Object> salItemValMap) {
        this.salItemValMap = salItemValMap;
    }

    /**
     * Writes the use value of the field's entry: for an accrual field the part still unused (the
     * newest value less the use values of earlier used results, as computed by the caller), for
     * any other field its whole value.
     */
    public void setTrdItemUseValue(long trdFieldId, boolean isAccItem, BigDecimal accValue) {
        DynamicObject entry = getTrdItemDyn(trdFieldId);
        if (entry == null) {
            return;
        }
        if (isAccItem) {
            entry.set("usevalue", accValue == null ? "" : accValue.toPlainString());
        } else {
            entry.set("usevalue", entry.getString("value"));
        }
    }
}
