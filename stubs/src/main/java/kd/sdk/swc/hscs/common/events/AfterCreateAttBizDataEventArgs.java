/*
 * Stand-in for the SDK's event after one attendance business record is created: the source
 * handler, the file id, the raw item row, the detail flag and the record, which a plug-in may
 * replace.
 */
package kd.sdk.swc.hscs.common.events;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterCreateAttBizDataEventArgs {
    private final Object source;
    private Long attFileId;
    private Map<String, Object> itemData;
    private boolean detailData;
    private DynamicObject attBizData;

    public AfterCreateAttBizDataEventArgs(Object source) {
        this.source = source;
    }

    public void setAttFileId(Long attFileId) {
        this.attFileId = attFileId;
    }

    public void setItemData(Map<String, Object> itemData) {
        this.itemData = itemData;
    }

    public void setDetailData(boolean detailData) {
        this.detailData = detailData;
    }

    public DynamicObject getAttBizData() {
        return attBizData;
    }

    public void setAttBizData(DynamicObject attBizData) {
        this.attBizData = attBizData;
    }
}
