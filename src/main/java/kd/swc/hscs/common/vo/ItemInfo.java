/*
 * Description of a support item: data type, display type, precision, length and rounding.
 */
package kd.swc.hscs.common.vo;

/**
 * Instances are kept by String key in CalParamCacheInfo.spItemInfoMap.
 */
public class ItemInfo {

    private Long id;
    private String name;
    private String uniqueCode;
    /**
     * The Long reference ids here read null when unset, while scale and dataLength below are ints
     * that read 0.
     */
    private Long dataTypeId;
    private String showType;
    private Long dataPrecisionId;
    /**
     * scale is kept apart from dataPrecisionId. Setting one does not derive or change the other.
     */
    private int scale;
    /**
     * Primitive int, so 0 here can mean either no length was set or a length of 0.
     */
    private int dataLength;
    private Long dataroundId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public Long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(Long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public Long getDataroundId() {
        return dataroundId;
    }

    public void setDataroundId(Long dataroundId) {
        this.dataroundId = dataroundId;
    }
}
