/*
 * Checks that a calculated person has calculation results for pay-out items, then passes it on to
 * the next check.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

public class CalPayItemValidator extends PayDetailBaseValidator {

    @Override
    List<String> validator(final CreatePayDetailDTO detailDTO) {
        List<String> errMsg = new ArrayList<>(10);
        if (detailDTO.getCalTableList() == null || detailDTO.getCalTableList().isEmpty()) {
            // The salary file number comes from the person's salaryfilev reference and fills the
            // %s of the localized message; Locale.ROOT keeps the formatting independent of the
            // server locale.
            String salaryFileNumber = detailDTO.getCalPerson().getString("salaryfilev.number");
            errMsg.add(String.format(Locale.ROOT, ResManager.loadKDString(
                    "编号为%s的档案：无实发项目的核算结果，无法生成发放明细。", "CalPayItemValidator_0",
                    "swc-hscs-business", new Object[0]), salaryFileNumber));
            // A person without payable result rows stops the chain here, so later checks never run
            // and this single message is all that is returned.
            return errMsg;
        }
        if (getNextValidator() != null) {
            // Otherwise the next check's messages replace this empty list; at the chain's end the
            // empty list means the person passed.
            return getNextValidator().validator(detailDTO);
        }
        return errMsg;
    }
}
