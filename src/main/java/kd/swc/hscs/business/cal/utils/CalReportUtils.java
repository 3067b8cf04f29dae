/*
 * The "error element" of a failed calculation detail row (hsas_caldetail.errorelement): which
 * part of the calculation failed. A formula failure with its engine at hand names the formula (or
 * else the salary item) the engine was working on; otherwise the failure type gives a short name
 * of the failed step, and "-" when there is none.
 */
package kd.swc.hscs.business.cal.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.base.FormulaParse;
import kd.swc.hscs.common.vo.SalaryItemVO;

public class CalReportUtils {

    private CalReportUtils() {
    }

    public static String getErrorElement(String failType, FormulaParse formulaCalImpl) {
        if (FailureTypeEnum.CAL_FAIL.getCode().equals(failType) && formulaCalImpl != null) {
            if (SWCStringUtils.isNotEmpty(formulaCalImpl.getFormulaName())) {
                return formulaCalImpl.getFormulaName();
            }
            String uniqueCode = formulaCalImpl.getSalaryItemUniqueCode();
            if (SWCStringUtils.isNotEmpty(uniqueCode)) {
                SalaryItemVO item = formulaCalImpl.getUniqueCodeMap() == null ? null : formulaCalImpl.getUniqueCodeMap().get(uniqueCode);
                return item == null ? uniqueCode : item.getName();
            }
        }
        if (FailureTypeEnum.FETCHDATA_FAIL.getCode().equals(failType)) {
            return ResManager.loadKDString("取数", "CalReportUtils_0", "swc-hscs-business", new Object[0]);
        } else if (FailureTypeEnum.ANALYSIS_FAIL.getCode().equals(failType)) {
            return ResManager.loadKDString("公式解析", "CalReportUtils_1", "swc-hscs-business", new Object[0]);
        } else if (FailureTypeEnum.CAL_FAIL.getCode().equals(failType)) {
            return ResManager.loadKDString("公式计算", "CalReportUtils_2", "swc-hscs-business", new Object[0]);
        } else if (FailureTypeEnum.CHECK_FAIL.getCode().equals(failType)) {
            return ResManager.loadKDString("计算前检查", "CalReportUtils_3", "swc-hscs-business", new Object[0]);
        } else if (FailureTypeEnum.RETROCAL_FAIL.getCode().equals(failType)) {
            return ResManager.loadKDString("回溯计算", "CalReportUtils_4", "swc-hscs-business", new Object[0]);
        }
        return "-";
    }
}
