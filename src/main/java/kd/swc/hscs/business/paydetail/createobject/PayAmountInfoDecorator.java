/*
 * Decorates a pay detail record with amount and payment data: the wrapped builder creates the
 * record first, then salary item, currencies, amounts, pay setting, pay type and bank card fields
 * are filled from the DTO and its pay setting, and a required but missing bank card is reported to
 * the observer.
 */
package kd.swc.hscs.business.paydetail.createobject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hscs.business.paydetail.entity.BankCardObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;

public class PayAmountInfoDecorator extends PayDetailDecorator {

    /**
     * Payment category ids in this set make a pay type require a bank card.
     */
    private static final Set<Long> NEEDBANKCARDIDS = ImmutableSetUtil.of(1010L, 1020L);
    private PayAmountInfoDTO payAmountInfo;
    private BankCardObserver observer;

    public PayAmountInfoDecorator (PayDetailInterface payDetailInfo, PayAmountInfoDTO payAmountInfo,
        BankCardObserver observer) {
        super(payDetailInfo);
        this.payAmountInfo = payAmountInfo;
        this.observer = observer;
    }

    @Override
    public DynamicObject createInfo () {
        DynamicObject payDetail = super.createInfo();
        DynamicObject paySetting = payAmountInfo.getPaySetting();
        payDetail.set("salaryitem_id", payAmountInfo.getSalaryItemId());
        payDetail.set("calcurrency_id", payAmountInfo.getCalCurrency().getLong("id"));
        payDetail.set("paycurrency_id", paySetting.getLong("currency_id"));
        payDetail.set("paysubjecthis_id", payAmountInfo.getPaySubjectVid());
        payDetail.set("calamount", payAmountInfo.getCalAmount());
        payDetail.set("payamount", payAmountInfo.getPayAmount());
        payDetail.set("paysettinghis_id", payAmountInfo.getSalaryFilePaySettingVId());

        DynamicObject payType = paySetting.getDynamicObject("paytype");
        long payTypeId = payType.getLong("id");
        // For example, a pay type whose category id is 1020 gives true, and any id outside the set
        // gives false.
        boolean isMustBankCard = NEEDBANKCARDIDS.contains(payType.getLong("paycategory.id"));
        payDetail.set("paytype", payTypeId);
        payDetail.set("ismustbankcard", isMustBankCard);
        payDetail.set("perbankcard_id", paySetting.getLong("perbankcard.id"));
        // 开户行
        payDetail.set("bank_id", paySetting.getLong("perbankcard.bankdeposit.id"));
        //增加引用薪资档案薪酬支付的ID
        payDetail.set("paysettingentryid", paySetting.getLong("id"));

        // A card id of 0 counts as no card; the error goes to the observer but the record is still
        // returned, so the caller must check the observer.
        if (isMustBankCard
            && paySetting.getLong("perbankcard.id") == 0L) {
            observer.setErrorMap(payAmountInfo.getSalaryFileDTO());
        }
        return payDetail;
    }
}
