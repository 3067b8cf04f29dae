/*
 * Base of the per-person pay-detail checks, linked into a chain: each check returns its messages
 * and passes the person on to the next check only when it found none.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.List;

import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;

public abstract class PayDetailBaseValidator {

    private PayDetailBaseValidator nextValidator;

    public void setNextValidator(PayDetailBaseValidator nextValidator) {
        this.nextValidator = nextValidator;
    }

    public PayDetailBaseValidator getNextValidator() {
        return nextValidator;
    }

    abstract List<String> validator(CreatePayDetailDTO detailDTO);
}
