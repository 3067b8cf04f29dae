/*
 * Writes support-item calculation results into the hsas_calspentry collection of one calculation
 * table, merging them with the rows already there. addEntryData indexes the existing rows by
 * supportitem.id and proration index. An item that matches a row only has its block switched to
 * 2 and its value rewritten. A new item gets an appended row stamped with the task's start and
 * end dates.
 * setItemValue stores the value by data type and, depending on the calculation type, fills
 * pretaxvalue either from the item or from the value just stored.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.common.vo.CalResultItem;

/**
 * @Description 算薪流程-核算结果项（辅助项目）数据处理
 */
public class CalSPHandle extends BaseCalItemHandle {

	public CalSPHandle(CalResultItemEnum itemEnum) {
		super(itemEnum);
	}

	/**
	 * 将核算结果项信息插入到核算表中
	 * 
	 * @param calTable
	 *            核算表
	 * @param itemResultList
	 *            核算结果
	 */
	@Override
	protected void addEntryData(DynamicObject calTable, List<CalResultItem> itemResultList) {
		if (SWCListUtils.isEmpty(itemResultList)) {
			return;
		}
		// 核算表的核算结果项表体信息
		DynamicObjectCollection spEntryList = calTable.getDynamicObjectCollection("hsas_calspentry");
		if (spEntryList == null) {
			spEntryList = new DynamicObjectCollection();
		}
		// 辅助项目映射
		Map<String, DynamicObject> spEntryMap = spEntryList.stream()
				.collect(Collectors.toMap(obj -> obj.getLong("supportitem.id") + "_" + obj.getInt("spprorationindex"),
						obj -> obj));
		DynamicObject entry = null;
		DynamicObject task = getTask();
		Date startDate = task.getDate("startdate");
		Date endDate = task.getDate("enddate");
		// New rows are numbered after the existing ones, while updated rows keep their seq and
		// dates.
		int seq = spEntryList.size() + 1;
		for (CalResultItem item : itemResultList) {
			entry = spEntryMap.get(item.getItemId() + "_" + item.getProrationIndex());
			if (entry != null) {
				// 业务核算后面的插入数据，都修改成 任务结果
				entry.set("spcalblock", "2");
				setItemValue(item, entry);
			} else {
				entry = spEntryList.addNew();
				entry.set("seq", seq);
				entry.set("supportitem", item.getItemId());
				// 核算块
				if (SWCStringUtils.isEmpty(item.getCalBlock())) {
					// 没有核算块时按核算类型给默认值
					entry.set("spcalblock", SaveCalItemHelper.getCalBlock(getCalType()));
				} else {
					entry.set("spcalblock", item.getCalBlock());
				}
				// 对应核算任务的开始时间
				entry.set("spstartdate", startDate);
				// 对应核算任务的结束时间
				entry.set("spenddate", endDate);
				entry.set("spprorationindex", item.getProrationIndex());
				setItemValue(item, entry);
				seq++;
			}
		}
		calTable.set("hsas_calspentry", spEntryList);
	}

	// 设置不同数据类型的核算结果值
	private void setItemValue(CalResultItem itemParam, DynamicObject entry) {
		SaveDataTypeEnum dataType = SaveDataTypeEnum.getDataType(itemParam.getDataShowType());
		// Holds the string form of the stored value for the pre-tax column; it stays null for a
		// type that matches no case.
		String preTaxValue = null;
		switch (dataType) {
		// 单值
		case NUM:
			// 不做保留位数处理
			BigDecimal numValue = SaveCalItemHelper.getNoDealItemBigDecimalResult(itemParam.getItemResult());
			// Unlike salary items, the number keeps its full scale. toPlainString avoids exponent
			// notation, so 1E+3 is recorded as 1000.
			preTaxValue = numValue.toPlainString();
			entry.set("spnumvalue", numValue);
			break;
		// 日期
		case DATE:
			Date dateValue = SaveCalItemHelper.getItemDateResult(itemParam.getItemResult());
			preTaxValue = SWCDateTimeUtils.format(dateValue);
			entry.set("spdatevalue", dateValue);
			break;
		// 文本
		case TEXT:
			String textValue = SaveCalItemHelper.getItemStringResult(itemParam.getItemResult());
			preTaxValue = textValue;
			entry.set("sptextvalue", textValue);
			break;
		default:
			break;
		}
		// 核算
		if ("cal".equals(getCalType())) {
			// In a plain cal run, pretaxvalue is overwritten only when the item carries a
			// non-empty pre-tax value; otherwise the value already in the row is kept.
			if (SWCStringUtils.isNotEmpty(itemParam.getPreTaxValue())) {
				entry.set("pretaxvalue", itemParam.getPreTaxValue());
			}
		}
		// 预算税/仅预算税
		if ("preTaxCal".equals(getCalType()) || "onlyPreTaxCal".equals(getCalType())) {
			// In preTaxCal and onlyPreTaxCal the stored value itself becomes the pre-tax value,
			// even when it is null.
			entry.set("pretaxvalue", preTaxValue);
		}
	}
}
