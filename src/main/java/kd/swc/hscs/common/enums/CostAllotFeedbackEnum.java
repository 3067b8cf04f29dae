/*
 * Feedback kinds of a cost allocation for one calculation person: the code goes to the feedback
 * type, the localized text to the feedback detail. NOAUDIT and AMT_FORMAT_ERROR texts hold one %s
 * (the calculation state, the salary item). Codes and texts contain no "#".
 */
package kd.swc.hscs.common.enums;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum CostAllotFeedbackEnum {

    NORMAL("0", new MultiLangEnumBridge("正常", "CostAllotFeedbackEnum_0", "swc-hscs-business")),
    ALLOTCREATED("1", new MultiLangEnumBridge("已生成成本分摊明细，不能重复分摊。", "CostAllotFeedbackEnum_1",
        "swc-hscs-business")),
    NOAUDIT("2", new MultiLangEnumBridge("核算状态为%s，不能分摊。", "CostAllotFeedbackEnum_2", "swc-hscs-business")),
    NOCOSTSETUP("3", new MultiLangEnumBridge("未找到成本设置，不能分摊。", "CostAllotFeedbackEnum_3", "swc-hscs-business")),
    AMT_FORMAT_ERROR("4", new MultiLangEnumBridge("薪酬项目%s的金额格式不正确。", "CostAllotFeedbackEnum_4",
        "swc-hscs-business"));

    private final String code;

    private final MultiLangEnumBridge desc;

    CostAllotFeedbackEnum(String code, MultiLangEnumBridge desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }
}
