/*
 * Member of an accumulator: the salary or business item it adds or subtracts, its validity, its
 * percentage rule and whether it applies to the current calculation. The member key tells the
 * members of one accumulator apart.
 */
package kd.swc.hscs.common.vo.acc;

import java.math.BigDecimal;
import java.util.Date;

public class AccMemberInfo {

    private Long id;
    private String uniqueCode;
    private String name;
    private String memberType;
    private Long salaryItemId;
    private String slUniqueCode;
    private Long bizItemId;
    private String bsUniqueCode;
    private Date startDate;
    private Date endDate;
    private String operator;
    private String accPercentType;
    private BigDecimal percentFixVal;
    private Long formulaId;
    private String fixParam;
    private boolean used;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getSlUniqueCode() {
        return slUniqueCode;
    }

    public void setSlUniqueCode(String slUniqueCode) {
        this.slUniqueCode = slUniqueCode;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public String getBsUniqueCode() {
        return bsUniqueCode;
    }

    public void setBsUniqueCode(String bsUniqueCode) {
        this.bsUniqueCode = bsUniqueCode;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getAccPercentType() {
        return accPercentType;
    }

    public void setAccPercentType(String accPercentType) {
        this.accPercentType = accPercentType;
    }

    public BigDecimal getPercentFixVal() {
        return percentFixVal;
    }

    public void setPercentFixVal(BigDecimal percentFixVal) {
        this.percentFixVal = percentFixVal;
    }

    public Long getFormulaId() {
        return formulaId;
    }

    public void setFormulaId(Long formulaId) {
        this.formulaId = formulaId;
    }

    public String getFixParam() {
        return fixParam;
    }

    public void setFixParam(String fixParam) {
        this.fixParam = fixParam;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    /**
     * Member type and item id ("1_1001" for salary item 1001, "2_2002" for business item 2002). An
     * item is expected only once among the members of an accumulator, and ids do not change, so
     * stored keys stay valid. Derived, so it has no setter and JSON reading skips it.
     */
    public String getMemberKey() {
        return memberType + "_" + ("1".equals(memberType) ? salaryItemId : bizItemId);
    }
}
