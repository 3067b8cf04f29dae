/*
 * Turns the salary files whose pay type needs a bank card but whose pay setting names none into
 * one message each.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class NotBankCardValidator {

    List<String> validator(Map<Long, String> salaryFileNotBankCardMap) {
        List<String> errMsg = new ArrayList<>(salaryFileNotBankCardMap.size());
        String text = ResManager.loadKDString("编号为%s的档案：支付方式须有银行卡，发放设置未指定银行卡，请前往薪资档案进行设置。",
                "NotBankCardValidator_0", "swc-hscs-business", new Object[0]);
        salaryFileNotBankCardMap.values().forEach(number -> errMsg.add(String.format(Locale.ROOT, text, number)));
        return errMsg;
    }
}
