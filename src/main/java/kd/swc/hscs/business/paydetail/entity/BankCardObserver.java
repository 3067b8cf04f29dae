/*
 * Collects the salary files (id to number) whose pay type needs a bank card while their pay
 * setting names none.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.HashMap;
import java.util.Map;

public class BankCardObserver {

    private final Map<Long, String> errorMap = new HashMap<>(16);

    public void setErrorMap(PaySalaryFileDTO salaryFile) {
        errorMap.put(salaryFile.getSalaryFileId(), salaryFile.getSalaryFileNumber());
    }

    public Map<Long, String> getErrorMap() {
        return errorMap;
    }
}
