/*
 * One entry of a cost configuration: its percentage, the cost segment store that holds its
 * dimension values and the text of those values.
 */
package kd.swc.hscs.business.cost.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class CostCfgEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long entryId;

    private final BigDecimal costProportion;

    private final Long costSegstore;

    private final String costStruCfgValue;

    public CostCfgEntry(Long entryId, BigDecimal costProportion, Long costSegstore, String costStruCfgValue) {
        this.entryId = entryId;
        this.costProportion = costProportion;
        this.costSegstore = costSegstore;
        this.costStruCfgValue = costStruCfgValue;
    }

    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getCostProportion() {
        return costProportion;
    }

    public Long getCostSegstore() {
        return costSegstore;
    }

    public String getCostStruCfgValue() {
        return costStruCfgValue;
    }
}
