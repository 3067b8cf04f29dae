/*
 * Writes salary-item calculation results into the hsas_caltableentry collection of one calculation
 * table, adding one new row per result. addEntryData numbers each new row after the rows already
 * there and copies the period, proration, override and difference fields. It then hands the row to
 * setItemValue, which picks the value columns from the item's data show type. The save scale, task
 * and calculation type it reads are set on the handle by SaveCalItemService before any call.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hscs.common.vo.CalResultItem;
import kd.swc.hscs.common.vo.CalResultVO;

/**
 * @Description 算薪流程-核算结果项（薪酬项目）数据处理
 */
public class CalSLHandle extends BaseCalItemHandle {

	CalSLHandle(CalResultItemEnum itemEnum) {
		super(itemEnum);
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see
	 * kd.swc.hscs.business.cal.result.calitemhandle.BaseCalItemHandle#addEntryData(
	 * kd.bos.dataentity.entity.DynamicObject, java.util.List)
	 */
	@Override
	protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
		if (SWCListUtils.isEmpty(itemResultList)) {
			return;
		}
		// 核算表的核算结果项表体信息(薪酬项目)
		DynamicObjectCollection slEntryList = calTable.getDynamicObjectCollection("hsas_caltableentry");
		// A table without an entry collection gets a fresh one, which is attached to the table at
		// the end of the method so its rows are saved.
		if (slEntryList == null) {
			slEntryList = new DynamicObjectCollection();
		}
		DynamicObject entry = null;
		// Numbering continues after the existing rows: with 3 rows loaded, the first new row gets
		// seq 4. Rows are always appended and never matched against existing ones.
		int seq = slEntryList.size() + 1;
		CalResultVO calResult = null;
		for (CalResultItem item : itemResultList) {

			entry = slEntryList.addNew();
			// Every item must be a CalResultVO; any other CalResultItem fails this cast with a
			// ClassCastException.
			calResult = (CalResultVO) item;
			// The salary result save after the chunk keys the totals by this table id.
			calResult.setCalTableId(calTable.getLong("id"));
			entry.set("seq", seq);
			entry.set("salaryitem", calResult.getSalaryItemId());
			// A missing proration is stored as zero rather than null.
			entry.set("proportion", calResult.getProration() == null ? BigDecimal.ZERO : calResult.getProration());
			entry.set("slstartdate", calResult.getStartDate());
			entry.set("slenddate", calResult.getEndDate());
			entry.set("slprorationindex", calResult.getProrationIndex());
			// 是否结果覆盖
			entry.set("resultcover", calResult.isResultCover());
			// 结果差异值
			entry.set("diffvalue", calResult.getRetroDiffValue());
			setItemValue(calResult, entry);
			seq++;
		}
		calTable.set("hsas_caltableentry", slEntryList);
	}

	// 设置不同数据类型的核算结果值
	private void setItemValue(CalResultVO itemParam, DynamicObject entry) {
		// Only one group of value columns is filled per row; a type matching none of the cases
		// leaves every value column unset.
		SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
		switch (dataType) {
		// 单值
		case NUM:
			// Rounded half-up to the save scale, so 1.005 at scale 2 becomes 1.01; a null result
			// becomes zero.
			entry.set("numvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getCalResultValue(),
					getSaveScale()));
			break;
		// 日期
		case DATE:
			entry.set("datevalue", SaveCalItemHelper.getItemDateResult(itemParam.getCalResultValue()));
			break;
		// 文本
		case TEXT:
			entry.set("textvalue", SaveCalItemHelper.getItemStringResult(itemParam.getCalResultValue()));
			break;
		// Both amounts are rounded to the same save scale. exratetype is stored as the string 1
		// when getExRateType is true, otherwise 0.
		case AMOUNT:
			// 计算金钱值
			entry.set("calamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getCalAmountValue(),
					getSaveScale()));
			// 原始币种金额
			entry.set("oriamountvalue", SaveCalItemHelper.getItemBigDecimalResult(itemParam.getOriAmountValue(),
					getSaveScale()));

			// 折算汇率
			entry.set("exratevalue", itemParam.getExRateValue());
			// 汇率来源
			entry.set("exratetype", itemParam.getExRateType() ? "1" : "0");
			// 输出的币种
			entry.set("outputcurrency", itemParam.getOutputCurrencyId());
			break;
		default:
			break;
		}
	}
}
