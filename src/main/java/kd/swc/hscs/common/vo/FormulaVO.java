/*
 * Compiled formula of a salary item: its code to execute, the item unique code, the business object
 * and the calculation block.
 */
package kd.swc.hscs.common.vo;

public class FormulaVO {

    private String name;
    private String executeCode;
    private String salaryItemUniuqeCode;
    private Long boId;
    private String calBlock;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public String getSalaryItemUniuqeCode() {
        return salaryItemUniuqeCode;
    }

    public void setSalaryItemUniuqeCode(String salaryItemUniuqeCode) {
        this.salaryItemUniuqeCode = salaryItemUniuqeCode;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public String getCalBlock() {
        return calBlock;
    }

    public void setCalBlock(String calBlock) {
        this.calBlock = calBlock;
    }
}
