/*
 * Converts raw calculation results into the forms that are stored: decimals either rounded half-up
 * to a scale or left unscaled, text, and dates. It also gives the default calculation block for a
 * calculation type. A null or empty input becomes zero for numbers, the empty string for text and
 * null for dates.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hscs.business.cal.utils.CalUtils;

/**
 * @Description 保存核算结果项辅助类
 */
public class SaveCalItemHelper {

    public static final Log logger = LogFactory.getLog(SaveCalItemHelper.class);

    @Deprecated
    public static BigDecimal getItemBigDecimalResult(Object itemResult) {
        // Falls back to the system default scale from CalUtils.
        return getItemBigDecimalResult(itemResult, CalUtils.getSystemDefaultScal());
    }

    // 按指定位数保留
    public static BigDecimal getItemBigDecimalResult(Object itemResult, int scale) {
        String value = String.valueOf(itemResult);
        // The null check comes first, so the string "null" from String.valueOf never reaches the
        // parser. A non-numeric string makes the BigDecimal constructor throw
        // NumberFormatException.
        if (itemResult == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        BigDecimal bigDecimal = new BigDecimal(value);
        return getItemBigDecimalResult(bigDecimal, scale);
    }

    // 按指定位数保留
    public static BigDecimal getItemBigDecimalResult(BigDecimal value, int scale) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // HALF_UP rounding: 12.345 at scale 2 gives 12.35 and 12.344 gives 12.34, while a scale
        // above the current one pads with zeros.
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    // 不做保留位数处理
    public static BigDecimal getNoDealItemBigDecimalResult(Object itemResult) {
        String value = String.valueOf(itemResult);
        if (itemResult == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value);
    }

    // 核算块
    public static String getCalBlock(String calType) {

        // Only afterTaxCal yields 1; every other type, including null, yields 0.
        if ("afterTaxCal".equals(calType)) {
            // 预算税以后
            return "1";

        }
        // 预算税/仅预算税
        if ("onlyPreTaxCal".equals(calType) || "preTaxCal".equals(calType)) {
            return "0";
        }
        return "0";
    }

    // 文本
    public static String getItemStringResult(Object itemResult) {
        if (itemResult == null) {
            return "";
        }
        return String.valueOf(itemResult);
    }

    /**
     * 获取日期
     */
    public static Date getItemDateResult(Object itemResult) {
        try {
            // 日期为null时直接返回，不做解析
            if (itemResult == null) {
                return null;
            }
            if (itemResult instanceof Date) {
                return (Date)itemResult;
            }
            // 毫秒数按系统时区转换
            if (itemResult instanceof Long) {
                Calendar cal = Calendar.getInstance(KDDateUtils.getSysTimeZone());
                cal.setTimeInMillis((Long)itemResult);
                return cal.getTime();
            }
            // Any other value, such as a string, goes through String.valueOf and is parsed with
            // the yyyy-MM-dd pattern in the system time zone.
            return SWCDateTimeUtils.parseDate(String.valueOf(itemResult),"yyyy-MM-dd", KDDateUtils.getSysTimeZone());
        } catch (ParseException e) {
            logger.info("parse date error :", e.getMessage());
            // A parse failure is logged and rethrown as a KDBizException, so callers get a
            // business error instead of the checked ParseException.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
