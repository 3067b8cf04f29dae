/*
 * Builds and runs the per-person checks that decide whether pay details can be generated, with a
 * different set of checks for each CreatePayDetailType. init links the checks into a chain through
 * setNextValidator. validator hands a CreatePayDetailDTO to the head of the chain and returns that
 * chain's messages. The exchange-rate and bank-card checks are not in the chain and run on their
 * own maps through validatorExchange and validatorBankCard. init must run once before any of the
 * three run methods, because only init assigns the validator fields.
 */
package kd.swc.hscs.business.paydetail.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.swc.hsbp.common.enums.CreatePayDetailType;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;

/**
 * 生成发放明细校验逻辑
 */
public class CalPayDetailValidatorService {
    private CreatePayDetailType type;
    private PayDetailBaseValidator calStatusValidator;
    private PayDetailBaseValidator calPayItemValidator;
    private PayDetailBaseValidator paySettingValidator;
    private ExchangeRateValidator exchangeRateValidator;
    private NotBankCardValidator notBankCardValidator;

    public CalPayDetailValidatorService(CreatePayDetailType type) {
        this.type = type;
    }

    /**
     * NORMAL builds all five validators and RESEND builds the same set except the status check.
     * Any other type leaves every validator field null.
     */
    public void init(){
        switch (type){
            case NORMAL:
                calStatusValidator = new CalStatusValidator();
                calPayItemValidator = new CalPayItemValidator();
                paySettingValidator = new PaySettingValidator();
                exchangeRateValidator = new ExchangeRateValidator();
                notBankCardValidator = new NotBankCardValidator();
                setValidatorALG();
                break;
            case RESEND:
                calPayItemValidator = new CalPayItemValidator();
                paySettingValidator = new PaySettingValidator();
                exchangeRateValidator = new ExchangeRateValidator();
                notBankCardValidator = new NotBankCardValidator();
                setValidatorResendALG();
                break;
            default:break;
        }
    }
    private void setValidatorALG(){
        calStatusValidator.setNextValidator(calPayItemValidator);
        calPayItemValidator.setNextValidator(paySettingValidator);
    }

    /**
     * The resend chain starts at the pay item check, so the checks in CalStatusValidator are
     * skipped on resend.
     */
    private void setValidatorResendALG(){
        calPayItemValidator.setNextValidator(paySettingValidator);
    }

    public List<String> validator(CreatePayDetailDTO calPerson){
        // This empty list is what types other than NORMAL and RESEND return, so such types always
        // pass.
        List<String> validator = new ArrayList<>(10);
        switch (type){
            case NORMAL:
                validator = calStatusValidator.validator(calPerson);
                break;
            case RESEND:
                validator = calPayItemValidator.validator(calPerson);
                break;
            default:break;
        }
        return validator;
    }

    public List<String> validatorExchange(Map<String, ExchangeRateError> currencyIdsMapCurrencyNames) {
        return exchangeRateValidator.validator(currencyIdsMapCurrencyNames);
    }

    public List<String> validatorBankCard(Map<Long, String> salaryFileNotBankCardMap) {
        return notBankCardValidator.validator(salaryFileNotBankCardMap);
    }
}
