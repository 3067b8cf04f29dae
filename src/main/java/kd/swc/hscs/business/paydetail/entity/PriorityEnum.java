/*
 * Order in which pay-setting entries take their share of a salary item amount; the higher code is
 * served first: entries naming the item before catch-all entries (salary item mark "0" or "2"),
 * and within each, fixed amounts (payment way "1") before proportions (any other payment way).
 */
package kd.swc.hscs.business.paydetail.entity;

public enum PriorityEnum {

    ITEM_AMOUNT(4),
    ITEM_PROPORTION(3),
    COVER_AMOUNT(2),
    COVER_PROPORTION(1);

    /**
     * Payment way code of a fixed-amount entry.
     */
    public static final String PAYMENTWAY_AMOUNT = "1";

    private final int code;

    PriorityEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PriorityEnum getProportionEnumByPaymentWay(String salaryItemMark, String paymentWay) {
        boolean cover = "0".equals(salaryItemMark) || "2".equals(salaryItemMark);
        boolean amount = PAYMENTWAY_AMOUNT.equals(paymentWay);
        if (cover) {
            return amount ? COVER_AMOUNT : COVER_PROPORTION;
        }
        return amount ? ITEM_AMOUNT : ITEM_PROPORTION;
    }
}
