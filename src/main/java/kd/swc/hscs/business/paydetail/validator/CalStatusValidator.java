/*
 * Checks one calculated person's stop-pay status, calculation status and pay status before pay
 * details are generated. It forwards to the next validator in the chain only when all of these
 * pass, and each failure yields one localized message naming the salary file number.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 核算状态校验逻辑
 */
public class CalStatusValidator extends PayDetailBaseValidator{

    /**
     * Calculation status codes under which generation is allowed; any other code leads to the
     * not-audited message.
     */
    private static final Set<String> enablePayDetailCalStatusSet = ImmutableSetUtil.of(
            CalStateEnum.AUDIT.getCode(),
            CalStateEnum.WAIT_APPROVALED.getCode(),
            CalStateEnum.APPROVALING.getCode(),
            CalStateEnum.APPROVALED_NOT_PASS.getCode(),
            CalStateEnum.APPROVAL.getCode(),
            CalStateEnum.APPROVALED.getCode(), new String[0]);

    /**
     * At most one message is produced: the stop-pay case returns at once, and after that exactly
     * one status branch may add a message. For example, a person whose calStatus is the AUDIT code
     * and whose payStatus is anything but the UNCREATE code gets only the already-generated
     * message, and the chain stops there. With UNCREATE, the person moves on to the next
     * validator.
     */
    @Override
    List<String> validator(final CreatePayDetailDTO detailDTO) {
        List<String> errMsg = new ArrayList<>(10);
        DynamicObject calPerson = detailDTO.getCalPerson();
        // 停缓发状态为终止发放时不可生成
        String onHoldStatus = calPerson.getString("onholdstatus");
        // The enum code is turned into a string before comparing, because onholdstatus is read as
        // a string.
        if (String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)) {
            String salaryFileNumber = detailDTO.getCalPerson().getString("salaryfilev.number");
            String format = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：停缓发状态为“终止发放”，无法生成发放明细。","CalStatusValidator_0", "swc-hsas-business", new Object[0]), salaryFileNumber);
            errMsg.add(format);
            return errMsg;
        }
        /*
         *  核算状态为审核、待审批、审批中、审批未通过、审批、审批完成时，允许生成发放明细，
         *  其他核算状态不允许生成发放明细。
         */
        String calStatus = calPerson.getString("calStatus");
        if (enablePayDetailCalStatusSet.contains(calStatus)) {
            // 发放状态不为未生成时，不可重复生成
            String payStatus = calPerson.getString("payStatus");
            if (!SWCStringUtils.equals(payStatus, PayStateEnum.UNCREATE.getCode())) {
                String salaryFileNumber = calPerson.getString("salaryfilev.number");
                String format = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：已生成发放明细，无法重复生成。","CalStatusValidator_1", "swc-hsas-business", new Object[0]), salaryFileNumber);
                errMsg.add(format);
            }

        } else {
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            String format = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：核算状态不为“已审核”，无法生成发放明细。","CalStatusValidator_2", "swc-hsas-business", new Object[0]), salaryFileNumber);
            errMsg.add(format);
        }
        // Later validators run only for a person with no message here, so the caller sees only the
        // messages of the first failing check.
        if (errMsg.isEmpty() && getNextValidator() != null) {
            return getNextValidator().validator(detailDTO);
        }
        return errMsg;
    }

}
