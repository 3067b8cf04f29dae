/*
 * Dimension of an accumulator: the fetch item giving its value and the dimension item type.
 */
package kd.swc.hscs.common.vo.acc;

public class AccDimensionInfo {

    private String fetchItemCode;
    private String dimitemType;

    public String getFetchItemCode() {
        return fetchItemCode;
    }

    public void setFetchItemCode(String fetchItemCode) {
        this.fetchItemCode = fetchItemCode;
    }

    public String getDimitemType() {
        return dimitemType;
    }

    public void setDimitemType(String dimitemType) {
        this.dimitemType = dimitemType;
    }
}
