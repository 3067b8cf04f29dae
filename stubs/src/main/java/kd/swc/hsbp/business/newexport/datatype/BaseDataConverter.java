/*
 * Stand-in for the payroll base module's text-to-value converter: a text as BigDecimal, Date (the
 * date forms SWCDateTimeUtils.parseDate reads) or String. Blank text gives null.
 */
package kd.swc.hsbp.business.newexport.datatype;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class BaseDataConverter {
    private BaseDataConverter() {
    }

    public static <T> T convert(String value, Class<T> target) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            if (target == BigDecimal.class) {
                return target.cast(new BigDecimal(value.trim()));
            }
            if (target == Date.class) {
                return target.cast(SWCDateTimeUtils.parseDate(value));
            }
        } catch (NumberFormatException | ParseException e) {
            throw new KDBizException(ResManager.loadKDString("值“{0}”无法转换为{1}。", "BaseDataConverter_0",
                "swc-hscs-business", new Object[] {value, target.getSimpleName()}));
        }
        return target.cast(value);
    }
}
