/*
 * Stand-in for the payroll base module's exchange-rate lookup: reads the rate rows of an
 * exchange-rate table ("bd_exchangerate") in the platform stand-in's store.
 */
package kd.swc.hsbp.business.exchangerate.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class ExchangeRateHelper {
    /** Rate rows: exratetable, srccurrency, tgtcurrency, exrate, effectdate, expirydate, quotetype. */
    private static final String ENTITY = "bd_exchangerate";

    private ExchangeRateHelper() {
    }

    /**
     * The rate for converting srcCurrencyId amounts into targetCurrencyId on exRateDate (today when
     * null) from the given table (any table when 0). A row kept for the reverse pair serves with
     * the opposite quote type. Null when no row applies.
     */
    public static ExchangeRateInfo getExchangeRateInfo(Long srcCurrencyId, Long targetCurrencyId, Long exRateTableId,
        Date exRateDate) {
        if (srcCurrencyId != null && srcCurrencyId.equals(targetCurrencyId)) {
            return info(BigDecimal.ONE, false);
        }
        Date date = exRateDate == null ? new Date() : exRateDate;
        DynamicObject row = findRow(srcCurrencyId, targetCurrencyId, exRateTableId, date);
        if (row != null) {
            return info(row.getBigDecimal("exrate"), row.getBoolean("quotetype"));
        }
        row = findRow(targetCurrencyId, srcCurrencyId, exRateTableId, date);
        return row == null ? null : info(row.getBigDecimal("exrate"), !row.getBoolean("quotetype"));
    }

    private static DynamicObject findRow(Long src, Long target, Long tableId, Date date) {
        QFilter filter = new QFilter("srccurrency", "=", src);
        filter.and("tgtcurrency", "=", target);
        if (tableId != null && tableId != 0L) {
            filter.and("exratetable", "=", tableId);
        }
        filter.and("effectdate", "<=", date);
        filter.and(new QFilter("expirydate", ">=", date).or(QFilter.isNull("expirydate")));
        return new SWCDataServiceHelper(ENTITY).queryOriginalOne("exrate,quotetype,effectdate", filter.toArray(),
            "effectdate desc");
    }

    private static ExchangeRateInfo info(BigDecimal rate, boolean indirect) {
        ExchangeRateInfo info = new ExchangeRateInfo();
        info.setExchangeRate(rate);
        info.setQuoteType(indirect);
        return info;
    }
}
