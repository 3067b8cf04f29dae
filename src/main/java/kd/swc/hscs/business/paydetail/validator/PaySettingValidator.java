/*
 * Checks that a person has a pay setting and that its entries cover every pay-out item of the
 * current calculation rule. It forwards to the next validator in the chain when nothing failed.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

/**
 * 发放设置校验逻辑
 */
public class PaySettingValidator extends PayDetailBaseValidator{
    /**
     * 视为覆盖全部实发项目的项目标识
     */
    private static final Set<String> NOTTARGET = ImmutableSetUtil.of("0", "2");

    /**
     * Coverage works by subtraction: start from all pay-out item ids and remove each entry's
     * salary item id. For example, required items 101 and 102 with one entry for 101 leave 102,
     * which gives the message. An entry whose mark is in NOTTARGET ends the loop and passes the
     * person whatever remains. An empty entry collection passes only when no pay-out items are
     * required.
     */
    @Override
    List<String> validator(final CreatePayDetailDTO detailDTO) {
        List<String> errMsg = new ArrayList<>(10);
        final DynamicObject paySetting = detailDTO.getPaySetting();
        // 判断是否存在发放设置
        if (paySetting == null) {
            DynamicObject calPerson = detailDTO.getCalPerson();
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            String format = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：无可用发放设置，请前往薪资档案进行设置。","HSASPaydetailService_3", "swc-hsas-business", new Object[0]), salaryFileNumber);
            errMsg.add(format);
            return errMsg;
        }
        // Copied into a new HashSet so the removals below leave the map in the common DTO
        // untouched.
        final Set<Long> payOutItemIdList = new HashSet<>(detailDTO.getCommonDTO().getPayOutItemIdDataRoundIdMap().keySet());
        final DynamicObjectCollection collection = paySetting.getDynamicObjectCollection("entryentity");
        // 是否存在覆盖全部实发项目的分录
        boolean isHaveCover = false;
        // 其余分录逐个抵消已设置的实发项目
        for (final DynamicObject entity : collection) {
            final String salaryItemMark = entity.getString("salaryitemmark");
            if (NOTTARGET.contains(salaryItemMark)) {
                isHaveCover = true;
                break;
            }
            final long salaryItemId = entity.getLong("salaryitem.id");
            // The long is boxed to Long, so it matches the Long keys taken from the map.
            payOutItemIdList.remove(salaryItemId);
        }
        if (!isHaveCover && !payOutItemIdList.isEmpty()) {
            DynamicObject calPerson = detailDTO.getCalPerson();
            String salaryFileNumber = calPerson.getString("salaryfilev.number");
            String format = String.format(Locale.ROOT, ResManager.loadKDString("编号为%s的档案：未对当前计算规则下的所有实发项目进行发放设置，请前往薪资档案进行设置。","PaySettingValidator_0", "swc-hsas-business", new Object[0]), salaryFileNumber);
            errMsg.add(format);
        }

        if (errMsg.isEmpty() && getNextValidator() != null) {
            return getNextValidator().validator(detailDTO);
        }
        return errMsg;
    }
}
