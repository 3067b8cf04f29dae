/*
 * Estimates how to split a year's pay between comprehensive income and the one-time annual bonus
 * so that the combined tax is lowest. The result can be the optimized bonus, the adjustment, the
 * new tax, or the tax saved. oneTimeBonusCalForYear validates its input, then taxes the original
 * split. It then tries each band lower limit from CalUtils.getTaxRateMap() as the new bonus amount
 * and keeps the split with the lowest tax. getOriginalTaxValue taxes both parts with the same band
 * table, using getRateInfoMap to pick each band; only the deduction field differs.
 */
package kd.swc.hscs.business.cal.custfunc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hscs.business.cal.utils.CalUtils;
import kd.swc.hscs.common.constants.TaxRateConstants;

/**
 * Description:全年一次性奖金税优测算
 */
public class OneTimeBonusCalForYearService {
    /**
     * 直接输出优测算后的全年一次性奖金
     */
    private static  final int OUTPUTRESULTTYPE_ZERO = 0;
    /**
     * 直接输出全年一次性奖金调整额
     */
    private static  final int OUTPUTRESULTTYPE_ONE = 1;
    /**
     * 直接输出优测算后的税额
     */
    private static  final int OUTPUTRESULTTYPE_TWO = 2;
    /**
     * 直接输出减税额（原始税额-优测算后的税额）
     */
    private static  final int OUTPUTRESULTTYPE_THREE = 3;

    /**
     * Description:全年一次性奖金税优测算
     * @param allSalary 综合所得应纳税所得额
     * @param oneTimeBonus 全年一次性奖金
     * @param adjustType 薪酬调整模式（取值 0 或 1）
     * @param adjustmentRange 工资可调范围（选填）
     * @param outPutResultType 输出结果（选填）
     * @return BigDecimal
     */
    public BigDecimal oneTimeBonusCalForYear(BigDecimal allSalary,BigDecimal oneTimeBonus,BigDecimal adjustType,BigDecimal adjustmentRange,BigDecimal outPutResultType){
        //输入参数校验
        checkParams(allSalary,oneTimeBonus,adjustType,adjustmentRange,outPutResultType);

        //初始结果变量
        BigDecimal result = null;
        //综合所得应纳税所得额 + 全年一次性奖金
        BigDecimal totalValue = allSalary.add(oneTimeBonus);
        //税率表
        Map<Integer, Map<String,BigDecimal>> taxRateMap = CalUtils.getTaxRateMap();
        //原始税额，没有经过优测算之前的算
        BigDecimal oriTaxValue = getOriginalTaxValue(allSalary,oneTimeBonus,taxRateMap);
        //初始化参数
        //adjustType为空时表示不调整工资，默认不调
        if (adjustType == null){
            // A null adjustType means the same as 0, so the bonus can only be lowered and never
            // raised.
            adjustType = BigDecimal.ZERO;
        }
        //为空时表示不限
        if (adjustmentRange != null && adjustmentRange.compareTo(BigDecimal.ZERO) == 0){
            // A range of zero is treated like null, meaning no cap, not "no adjustment allowed".
            adjustmentRange = null;
        }
        //默认输出OUTPUTRESULTTYPE_ZERO=0
        int resultType = OUTPUTRESULTTYPE_ZERO;
        if (outPutResultType != null){
            // checkParams has already limited this to 0 to 3, so intValue never truncates a
            // fraction here.
            resultType = outPutResultType.intValue();
        }
        //综合所得与一次性奖金合计为负，直接返回，不进行优测算
        if (totalValue.compareTo(BigDecimal.ZERO) < 0){
            if (resultType == OUTPUTRESULTTYPE_ZERO){
                result = BigDecimal.ZERO;
            }else if (resultType == OUTPUTRESULTTYPE_ONE){
                // With a negative total nothing is optimized; type 1 returns the whole bonus
                // rather than zero.
                result = oneTimeBonus;
            }else if (resultType == OUTPUTRESULTTYPE_TWO){
                result = BigDecimal.ZERO;
            }else if (resultType == OUTPUTRESULTTYPE_THREE){
                result = oriTaxValue;
            }
            return result;
        }
        //初始化结果变量
        //税档信息Map
        Map<String,BigDecimal> rateInfoMap = null;
        //最小税额对应的税档下限
        BigDecimal minAllSalary = null;
        //最小税额
        BigDecimal minTaxValue = null;
        //经优测算后的一次性奖金
        BigDecimal minResultBonus = null;
        //经优测算后的综合所得应纳税所得额
        BigDecimal minResultSalary = null;
        //经优测算后的调整额
        BigDecimal minAdjustSalary = null;

        // The loop reads table keys 0 to 7 in order, and each entry's taxBandValue is that band's
        // lower limit.
        for (int i = 0; i < 8; i++) {
            rateInfoMap = taxRateMap.get(i);
            //当前税档下限
            BigDecimal taxBandValue = rateInfoMap.get("taxBandValue");

            // Bands must be ascending: the first lower limit above the total stops the search,
            // since larger bonuses are impossible.
            if (totalValue.compareTo(taxBandValue) < 0) {
                break;
            }
            //每一档的最大可调额 = 每一档下限 - 已发一次性奖金
            BigDecimal singleAdjustmentRange = taxBandValue.subtract(oneTimeBonus);
            // A positive gap means the bonus would have to rise to reach this band. For example, a
            // band value of 40000 with a bonus of 30000 gives 10000, which is allowed only when
            // adjustType is 1 and is capped by adjustmentRange. A zero or negative gap moves the
            // bonus down to exactly the band value.
            if(singleAdjustmentRange.compareTo(BigDecimal.ZERO) > 0){
                if (adjustType.compareTo(BigDecimal.ONE) != 0){
                    //需要上调一次性奖金但不允许调整时，跳出循环
                    break;
                }
                if (adjustmentRange != null){
                    //超过了可调范围，取最小值
                    singleAdjustmentRange = singleAdjustmentRange.min(adjustmentRange);
                }
            }
            //经优测算后的一次性奖金
            BigDecimal otBonus = oneTimeBonus.add(singleAdjustmentRange);
            //经优测算后的综合所得应纳税所得额
            BigDecimal adjustAllSalary = totalValue.subtract(otBonus);
            //计算经过优测算后的税额
            BigDecimal taxValue = getOriginalTaxValue(adjustAllSalary,otBonus, taxRateMap);
            // The comparison is strict, so on equal tax the earlier, lower band is kept.
            if (minTaxValue==null || taxValue.compareTo(minTaxValue) < 0){
                minTaxValue = taxValue;
                minResultBonus = otBonus;
                minResultSalary = adjustAllSalary;
                minAdjustSalary = singleAdjustmentRange;
                minAllSalary = taxBandValue;
            }
        }

        // Reached only when some band gave a tax no higher than the original. If the loop broke on
        // its first pass, minTaxValue stays null and the else branch keeps the original split.
        if (minTaxValue!=null && oriTaxValue.compareTo(minTaxValue) >= 0){
            //最低税额小于等于原始税额
            //计算临界点来回推一次性奖金,为了解决临界点的问题
            //1.计算出最小税额临界点对应的应纳所得额
            if (minResultSalary == null){
                minResultSalary = BigDecimal.ZERO;
            }
            // Income is moved up to at least the winning band's lower limit, and the bonus is
            // recomputed as total minus that income. For example, with a total of 100000 and a
            // band value of 40000, if the loop's income was 60000 it stays 60000 and the bonus
            // becomes 40000.
            minResultSalary = minResultSalary.max(minAllSalary);
            //最小税额临界点对应的一次性奖金
            minResultBonus = totalValue.subtract(minResultSalary);
            //最小税额临界点对应的调整额
            minAdjustSalary = oneTimeBonus.subtract(minResultBonus);
            if (resultType == OUTPUTRESULTTYPE_ZERO){
                //优测算一次性奖金
                result = minResultBonus;
            }else if (resultType == OUTPUTRESULTTYPE_ONE){
                // The value here is the original bonus minus the optimized bonus, so it is
                // positive when the bonus was lowered.
                result = minAdjustSalary;
            }else if (resultType == OUTPUTRESULTTYPE_TWO){
                //单独计税应纳税额
                result = minTaxValue;
            }else if (resultType == OUTPUTRESULTTYPE_THREE){
                //减税金额
                result = oriTaxValue.subtract(minTaxValue);
            }
        }else{
            //说明没有下降点，不调整工资
            if (resultType == OUTPUTRESULTTYPE_ZERO){
                // No split beat the original tax, so the original bonus is kept, the adjustment is
                // zero and the saving is zero.
                result = oneTimeBonus;
            }else if (resultType == OUTPUTRESULTTYPE_ONE){
                result = BigDecimal.ZERO;
            }else if (resultType == OUTPUTRESULTTYPE_TWO){
                //单独计税应纳税额
                result = oriTaxValue;
            }else if (resultType == OUTPUTRESULTTYPE_THREE){
                //减税金额
                result = BigDecimal.ZERO;
            }
        }
        return result;
    }

    //计算综合所得与一次性奖金的合计税额
    private BigDecimal getOriginalTaxValue(BigDecimal allSalary, BigDecimal oneTimeBonus,Map<Integer, Map<String,BigDecimal>> taxRateMap){
        //计算原始综合所得应纳税额
        BigDecimal salaryTaxValue = salaryTaxCal(allSalary,taxRateMap);
        //计算原始一次性奖金所得应纳税额
        BigDecimal oneTimeBonusValue = oneTimeBonusCal(oneTimeBonus,taxRateMap);
        // Salary and bonus are taxed separately with the same band choice rules. The salary uses
        // salaryDeduct and the bonus uses bonusDeduct.
        return salaryTaxValue.add(oneTimeBonusValue);
    }

    /**
     * 计算一次性奖金的应纳税额
     */
    private BigDecimal oneTimeBonusCal(BigDecimal oneTimeBonus,Map<Integer, Map<String,BigDecimal>> taxRateMap){
        // The amount times taxRate minus bonusDeduct gives the bonus tax. An amount of zero or
        // less gets the all-zero map, so its tax is 0.
        Map<String,BigDecimal> rateInfoMap = getRateInfoMap(oneTimeBonus,taxRateMap);
        return oneTimeBonus.multiply(rateInfoMap.get("taxRate")).subtract(rateInfoMap.get("bonusDeduct"));
    }

    /**
     * 计算综合所得应纳税所得额的应纳税额
     */
    private BigDecimal salaryTaxCal(BigDecimal allSalary,Map<Integer, Map<String,BigDecimal>> taxRateMap){
        Map<String,BigDecimal> rateInfoMap = getRateInfoMap(allSalary,taxRateMap);
        // The amount times taxRate minus salaryDeduct gives the salary tax, and it is zero for
        // amounts at or below 0.
        return allSalary.multiply(rateInfoMap.get("taxRate")).subtract(rateInfoMap.get("salaryDeduct"));
    }

    /**
     * 输入参数校验
     * @param allSalary  综合所得应纳税所得额
     * @param oneTimeBonus  全年一次性奖金
     * @param adjustType  薪酬调整模式（取值 0 或 1）
     * @param adjustmentRange  工资可调范围（选填）
     * @param outPutResultType  输出结果（选填）
     */
    private void checkParams(BigDecimal allSalary,BigDecimal oneTimeBonus,BigDecimal adjustType,BigDecimal adjustmentRange,BigDecimal outPutResultType){
        // Only the two amounts are required. allSalary may be negative, while a negative bonus is
        // rejected below.
        if (allSalary == null){
            throw new KDBizException(ResManager.loadKDString("函数“全年一次性奖金税优测算”计算失败：入参“综合所得应纳税所得额”值为空。", "OneTimeBonusCalForYearService_0", "swc-hscs-business"));
        }
        if (oneTimeBonus == null){
            throw new KDBizException(ResManager.loadKDString("函数“全年一次性奖金税优测算”计算失败：入参“全年一次性奖金”值为空。", "OneTimeBonusCalForYearService_5", "swc-hscs-business"));
        }
        if(BigDecimal.ZERO.compareTo(oneTimeBonus) > 0){
            throw new KDBizException(ResManager.loadKDString("函数“全年一次性奖金税优测算”计算失败：入参“全年一次性奖金”值为负。", "OneTimeBonusCalForYearService_1", "swc-hscs-business"));
        }
        // compareTo ignores scale, so values like 1.0 pass as 1. Any other value is rejected
        // before the main method picks a default.
        if(adjustType != null && adjustType.compareTo(BigDecimal.ZERO) != 0 && adjustType.compareTo(BigDecimal.ONE) != 0){
            throw new KDBizException(ResManager.loadKDString("函数“全年一次性奖金税优测算”计算失败：入参“税优调整模式”值不匹配。", "OneTimeBonusCalForYearService_2", "swc-hscs-business"));
        }
        if(adjustmentRange != null && adjustmentRange.compareTo(BigDecimal.ZERO) < 0){
            throw new KDBizException(ResManager.loadKDString("函数“全年一次性奖金税优测算”计算失败：入参“工资可调范围”值为负。", "OneTimeBonusCalForYearService_3", "swc-hscs-business"));
        }
        // Only 0, 1, 2 and 3 are accepted, which keeps the if/else chains in the main method from
        // leaving result as null.
        if(outPutResultType != null && outPutResultType.compareTo(BigDecimal.ZERO) != 0 && outPutResultType.compareTo(BigDecimal.ONE) != 0 && outPutResultType.compareTo(new BigDecimal("2")) != 0 && outPutResultType.compareTo(new BigDecimal("3")) != 0){
            throw new KDBizException(ResManager.loadKDString("函数“全年一次性奖金税优测算”计算失败：入参“输出结果”值不匹配。", "OneTimeBonusCalForYearService_4", "swc-hscs-business"));
        }
    }

    private Map<String, BigDecimal> getRateInfoMap(BigDecimal value, Map<Integer, Map<String,BigDecimal>> taxRateMap) {
        Map<String,BigDecimal> rateInfoMap = new HashMap<>(3);
        // Upper bounds are inclusive. For example, 36000 maps to TAX_BAND_ONE and 36000.01 maps to
        // TAX_BAND_TWO. Anything above 960000 uses TAX_BAND_SEVEN.
        if(value.compareTo(BigDecimal.ZERO) > 0 && value.compareTo(new BigDecimal("36000")) <= 0){
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_ONE);
        }else if(value.compareTo(new BigDecimal("36000")) > 0 && value.compareTo(new BigDecimal("144000")) <= 0){
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_TWO);
        }else if(value.compareTo(new BigDecimal("144000")) > 0 && value.compareTo(new BigDecimal("300000")) <= 0){
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_THREE);
        }else if(value.compareTo(new BigDecimal("300000")) > 0 && value.compareTo(new BigDecimal("420000")) <= 0){
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_FOUR);
        }else if(value.compareTo(new BigDecimal("420000")) > 0 && value.compareTo(new BigDecimal("660000")) <= 0){
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_FIVE);
        }else if(value.compareTo(new BigDecimal("660000")) > 0 && value.compareTo(new BigDecimal("960000")) <= 0){
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_SIX);
        }else if(value.compareTo(new BigDecimal("960000")) > 0){
            rateInfoMap = taxRateMap.get(TaxRateConstants.TAX_BAND_SEVEN);
        }else{
            // Zero and negative amounts fall through to this map, which has no rate and no
            // deductions, so they produce zero tax.
            rateInfoMap = new HashMap<>(4);
            rateInfoMap.put("taxRate",BigDecimal.ZERO);
            rateInfoMap.put("salaryDeduct",BigDecimal.ZERO);
            rateInfoMap.put("bonusDeduct",BigDecimal.ZERO);
        }
        return rateInfoMap;
    }
}
