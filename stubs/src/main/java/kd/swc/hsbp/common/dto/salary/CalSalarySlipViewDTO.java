// Stand-in for the payroll base module's salary-slip view settings: the encryption of the slips.
// It is kept in the app cache as JSON, hence the no-arg constructor and accessor pairs.
package kd.swc.hsbp.common.dto.salary;

public class CalSalarySlipViewDTO {
    private String encryptType;
    private String encryptLevel;

    public CalSalarySlipViewDTO() {
    }

    public String getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(String encryptType) {
        this.encryptType = encryptType;
    }

    public String getEncryptLevel() {
        return encryptLevel;
    }

    public void setEncryptLevel(String encryptLevel) {
        this.encryptLevel = encryptLevel;
    }
}
