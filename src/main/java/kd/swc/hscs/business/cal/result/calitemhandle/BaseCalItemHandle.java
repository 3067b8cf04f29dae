/*
 * Base for handlers that write one kind of item result into a calculation table. It holds the task
 * whose start and end dates give the period, the calculation type used for default blocks and
 * index resets, and the decimal places to keep. Subclasses do the work in addEntryData and read
 * the task there, so the task must be set first.
 */
package kd.swc.hscs.business.cal.result.calitemhandle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.enums.CalResultItemEnum;
import kd.swc.hscs.common.vo.CalResultItem;

public abstract class BaseCalItemHandle {
    public static final String EXRATETYPE_ZERO = "0";
    public static final String EXRATETYPE_ONE = "1";
    private CalResultItemEnum itemEnum;
    private String calType;

    private DynamicObject task;
    /**
     * 项目计算结果保留小数位数
     */
    private int saveScale;
    BaseCalItemHandle(CalResultItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }


    protected abstract void addEntryData(DynamicObject calTable, List<CalResultItem> ItemResultList);

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }

    public CalResultItemEnum getItemEnum() {
        return itemEnum;
    }

    public DynamicObject getTask() {
        return task;
    }

    public void setTask(DynamicObject task) {
        this.task = task;
    }

    public int getSaveScale() {
        return saveScale;
    }

    public void setSaveScale(int saveScale) {
        this.saveScale = saveScale;
    }
}
