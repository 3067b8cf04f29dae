/*
 * One cost configuration read from the configuration tables for a source (salary file, salary
 * file item, employee, post or department): its id, the object that created it, the source id and
 * its percentage entries. Kept inside the Serializable SetUpCommonInfo and logged as JSON.
 */
package kd.swc.hscs.business.cost.vo;

import java.io.Serializable;
import java.util.List;

public class CostCfg implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;

    private final Long creatorObjId;

    private Long sourceId;

    private List<CostCfgEntry> costCfgEntryList;

    public CostCfg(Long id, Long creatorObjId) {
        this.id = id;
        this.creatorObjId = creatorObjId;
    }

    public Long getId() {
        return id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public List<CostCfgEntry> getCostCfgEntryList() {
        return costCfgEntryList;
    }

    public void setCostCfgEntryList(List<CostCfgEntry> costCfgEntryList) {
        this.costCfgEntryList = costCfgEntryList;
    }
}
