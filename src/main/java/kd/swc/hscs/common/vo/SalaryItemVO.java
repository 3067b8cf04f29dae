/*
 * Description of a salary item used in a calculation: display type (amount, num, text, date),
 * scale, length, rounding, calculation block and output currency.
 */
package kd.swc.hscs.common.vo;

/**
 * A plain holder whose setters store values unchecked; showType in particular is any String, and
 * nothing here limits it to the display types listed above.
 */
public class SalaryItemVO {

    private Long id;
    private String name;
    private String uniqueCode;
    private String showType;
    /**
     * The three int fields scale, dataLength and outputCurrencyScale default to 0 rather than
     * null, so an item never filled in reads as scale 0 and cannot be told apart from one set to
     * 0.
     */
    private int scale;
    private int dataLength;
    /**
     * Spelled dataroundId, so its bean property is dataroundId, while ProrationRuleVO and AccInfo
     * use dataRoundId; code that copies by property name must use each class's own spelling.
     */
    private Long dataroundId;
    private String calBlock;
    /**
     * The output currency is held three ways, as id, name and scale, and each is set separately,
     * so nothing here keeps them consistent with one another.
     */
    private Long outputCurrencyId;
    private String outputCurrencyName;
    private int outputCurrencyScale;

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

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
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

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }

    public Long getOutputCurrencyId() {
        return outputCurrencyId;
    }

    public void setOutputCurrencyId(Long outputCurrencyId) {
        this.outputCurrencyId = outputCurrencyId;
    }

    public String getOutputCurrencyName() {
        return outputCurrencyName;
    }

    public void setOutputCurrencyName(String outputCurrencyName) {
        this.outputCurrencyName = outputCurrencyName;
    }

    public int getOutputCurrencyScale() {
        return outputCurrencyScale;
    }

    public void setOutputCurrencyScale(int outputCurrencyScale) {
        this.outputCurrencyScale = outputCurrencyScale;
    }
}
