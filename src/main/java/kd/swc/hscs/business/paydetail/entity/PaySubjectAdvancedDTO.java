/*
 * What a payment offers to the advanced configuration of a pay-out organisation entry: its salary
 * item, pay type, currency and the purposes of its bank card.
 */
package kd.swc.hscs.business.paydetail.entity;

import java.util.Collections;
import java.util.Set;

public class PaySubjectAdvancedDTO {

    private final Long salaryItemId;
    private final long payTypeId;
    private final long currencyId;
    private final Set<Long> cardPurposeIds;

    public PaySubjectAdvancedDTO(Long salaryItemId, long payTypeId, long currencyId, Set<Long> cardPurposeIds) {
        this.salaryItemId = salaryItemId;
        this.payTypeId = payTypeId;
        this.currencyId = currencyId;
        this.cardPurposeIds = cardPurposeIds;
    }

    /**
     * True when every configured set is empty (no restriction) or holds this payment's value; for
     * bank card purposes one shared purpose is enough.
     */
    public boolean isMatchByAdvancedCfg(Set<Long> salaryItemIds, Set<Long> payMethodIds, Set<Long> currencyIds,
                                        Set<Long> bankPurposeIds) {
        return (salaryItemIds.isEmpty() || salaryItemIds.contains(salaryItemId))
                && (payMethodIds.isEmpty() || payMethodIds.contains(payTypeId))
                && (currencyIds.isEmpty() || currencyIds.contains(currencyId))
                && (bankPurposeIds.isEmpty() || !Collections.disjoint(bankPurposeIds, cardPurposeIds));
    }
}
