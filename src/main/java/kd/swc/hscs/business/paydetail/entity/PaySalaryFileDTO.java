/*
 * The salary file of a calculated person, by id and number, for error messages about its pay
 * details.
 */
package kd.swc.hscs.business.paydetail.entity;

public class PaySalaryFileDTO {

    private final long salaryFileId;
    private final String salaryFileNumber;

    public PaySalaryFileDTO(long salaryFileId, String salaryFileNumber) {
        this.salaryFileId = salaryFileId;
        this.salaryFileNumber = salaryFileNumber;
    }

    public long getSalaryFileId() {
        return salaryFileId;
    }

    public String getSalaryFileNumber() {
        return salaryFileNumber;
    }
}
