/*
 * Proration rule of a salary item: numerator and denominator items, precision and rounding.
 */
package kd.swc.hscs.common.vo;

public class ProrationRuleVO {

    /**
     * All six fields are boxed Long or String with no initializer, so each reads null until its
     * setter runs; unboxing an unset id into a long throws NullPointerException.
     */
    private Long ruleId;
    /**
     * Links the rule to its item by the slUniqueCode string, while the numerator and denominator
     * are held as ids.
     */
    private String slUniqueCode;
    private Long numeratorId;
    private Long denominatorId;
    /**
     * Precision and rounding are kept as ids, not as a scale or RoundingMode, unlike
     * CalResultMatchItemInfo and FetchFieldInfo, which carry a resolved precision and
     * RoundingMode.
     */
    private Long dataPrecisionId;
    private Long dataRoundId;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getSlUniqueCode() {
        return slUniqueCode;
    }

    public void setSlUniqueCode(String slUniqueCode) {
        this.slUniqueCode = slUniqueCode;
    }

    public Long getNumeratorId() {
        return numeratorId;
    }

    public void setNumeratorId(Long numeratorId) {
        this.numeratorId = numeratorId;
    }

    public Long getDenominatorId() {
        return denominatorId;
    }

    public void setDenominatorId(Long denominatorId) {
        this.denominatorId = denominatorId;
    }

    public Long getDataPrecisionId() {
        return dataPrecisionId;
    }

    public void setDataPrecisionId(Long dataPrecisionId) {
        this.dataPrecisionId = dataPrecisionId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public void setDataRoundId(Long dataRoundId) {
        this.dataRoundId = dataRoundId;
    }
}
