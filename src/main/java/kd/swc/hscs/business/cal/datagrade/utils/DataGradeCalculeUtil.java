/*
 * Value conversions for data-grade (lookup table) results: a matched result cell can arrive as a
 * BigDecimal, as another Number or as text, and formulas need a BigDecimal.
 */
package kd.swc.hscs.business.cal.datagrade.utils;

import java.math.BigDecimal;

import kd.swc.hsbp.common.util.SWCStringUtils;

public class DataGradeCalculeUtil {

    private DataGradeCalculeUtil() {
    }

    /**
     * Null and blank text give null; a BigDecimal is returned as is; any other Number or text is
     * read from its string form, so "12.50" gives 12.50.
     */
    public static BigDecimal getBigDecimalVal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = String.valueOf(value).trim();
        if (SWCStringUtils.isEmpty(text)) {
            return null;
        }
        return new BigDecimal(text);
    }
}
