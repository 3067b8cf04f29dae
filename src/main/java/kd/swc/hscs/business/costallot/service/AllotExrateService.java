/*
 * Converts amounts between currencies and maps precision codes to decimal scales. getExratedAmount
 * asks getExrate for the rate, then divides or multiplies depending on the quote type. getExrate
 * keeps fetched rates in a per-instance HashMap, so one instance is meant for one thread and is
 * emptied by clearPageCache. exchangeDataround and getScaleFormatValue let callers round the
 * converted result to a currency scale.
 */
package kd.swc.hscs.business.costallot.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 汇率计算服务，算法同汇率计算功能
 *
 */
public class AllotExrateService {

	/**
	 * Public logger; no method in this class writes to it.
	 */
	public final Log logger = LogFactory.getLog(AllotExrateService.class);
	// 汇率MAP缓存（缓存应该限制在单工人线程内，否则可能线程不安全问题）
	private Map<String, ExchangeRateInfo> exrateMap = new HashMap<>();

	/**
	 * 获取汇率计算后的金额
	 * @param oriCurId 原币
	 * @param targetCurId 目标币
	 * @param exrateDate 汇率日期
	 * @param exrateTableId 汇率表
	 * @param oriAmount 原币金额
	 * @return
	 */
	public BigDecimal getExratedAmount(Long oriCurId, Long targetCurId, Date exrateDate, Long exrateTableId,
			BigDecimal oriAmount) {
		// Identical currencies short-circuit before any lookup, so the amount comes back unchanged
		// and no rate is fetched or cached.
		if (oriCurId.equals(targetCurId)) {
			return oriAmount;
		} else {
			ExchangeRateInfo exchangeRateInfo = getExrate(oriCurId, targetCurId, exrateDate, exrateTableId);
			if (exchangeRateInfo == null) {
				// No rate could be found, so callers must handle a null amount as well as a null
				// rate.
				return null;
			} else {
				BigDecimal exchangeRate = exchangeRateInfo.getExchangeRate();
				Boolean quoteType = exchangeRateInfo.getQuoteType();
				BigDecimal resultAmount;
				// A true quote type divides, truncating to 18 places: 100 / 7 gives
				// 14.285714285714285714. A false quote type multiplies exactly: 100 × 0.5 gives
				// 50.0.
				if (quoteType) {
					resultAmount = oriAmount.divide(exchangeRate, 18, BigDecimal.ROUND_DOWN);
				} else {
					resultAmount = oriAmount.multiply(exchangeRate);
				}
				return resultAmount;
			}
		}
	}

	/**
	 * 获取汇率信息
	 * @param oriCurId 原币
	 * @param targetCurId 目标币
	 * @param exrateDate 汇率日期
	 * @param exrateTableId  汇率表
	 * @return ExchangeRateInfo
	 */
	public ExchangeRateInfo getExrate(Long oriCurId, Long targetCurId, Date exrateDate, Long exrateTableId) {
		// 原币与目标币相同时汇率为1
		if (oriCurId.equals(targetCurId)) {
			// This synthetic rate of one is built fresh on each call and never stored in the
			// cache.
			ExchangeRateInfo exchangeRateInfo = new ExchangeRateInfo();
			exchangeRateInfo.setExchangeRate(BigDecimal.ONE);
			return exchangeRateInfo;
		}
		// 取MAP缓存key，key不含汇率表
		String exrateKey = String.format("exrate_%d_%d_%s", oriCurId, targetCurId,
				SWCDateTimeUtils.format(exrateDate, "yyyyMMdd"));
		// The key holds only the two currencies and the day, so any rate cached for them on that
		// date is reused whatever exrateTableId is passed.
		ExchangeRateInfo exchangeRateInfo = exrateMap.get(exrateKey);
		if (exchangeRateInfo == null) {
			exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(oriCurId, targetCurId, exrateTableId,
					exrateDate);
			// Misses and rows without a rate are not cached, so the next call with the same key
			// queries ExchangeRateHelper again.
			if (exchangeRateInfo == null || exchangeRateInfo.getExchangeRate() == null) {
				return null;
			} else {
				exrateMap.put(exrateKey, exchangeRateInfo);
			}
		}
		return exchangeRateInfo;
	}

	/**
	 * Empties the cache and drops the map; getExrate reads exrateMap directly, so this belongs
	 * after the last rate lookup on the instance.
	 */
	public void clearPageCache() {
		if (exrateMap != null) {
			exrateMap.clear();
			exrateMap = null;
		}
	}

	/**
	 * 币别精度对应小数点位数
	 * @param dataround 精度
	 * @return
	 */
	public int exchangeDataround(String dataround) {
		int scale = 0;
		// "1030_S" yields 2, "1020_S" yields 3 and "1010_S" yields 5; every other code yields
		// scale 0.
		switch (dataround) {
		case "1030_S":
			scale = 2;
			break;
		case "1020_S":
			scale = 3;
			break;
		case "1010_S":
			scale = 5;
			break;
		default:// 保留整数
			scale = 0;
			break;
		}

		return scale;
	}

	/**
	 * round is a BigDecimal rounding-mode constant: 1.2345 with scale 2 and ROUND_HALF_UP gives
	 * 1.23.
	 */
	public BigDecimal getScaleFormatValue(BigDecimal value, int scale, int round) {
		return value.setScale(scale, round);
	}


}
