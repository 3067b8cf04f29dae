/*
 * Static helpers for payslip calculation. They turn calculation-person ids into new record DTOs,
 * stamp creator or modifier and send fields on payslip DTOs from the current request user, build
 * the fixed AppParam used to reach the payslip design app, and hand batch and archive-save
 * payloads to message publishers. The methods share no state beyond two constants and can be
 * called in any order.
 */
package kd.swc.hscs.business.salaryslip.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.param.AppParam;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipPersonRecordDTO;
import kd.swc.hscs.business.mq.SalarySlipBatchPublisher;
import kd.swc.hscs.business.mq.SalarySlipReleaseSavePublisher;

public class CalSalarySlipUtils {


    /**
     * View type set on every AppParam built by getAppParam.
     */
    private final static String VIEWTYPE = "15";
    /**
     * Returned unchanged by getThreadCalCount; the field is a mutable static, but nothing shown
     * writes to it.
     */
    private static int UNIT = 100;

    /**
     * 按核算人员构建工资条记录
     *
     * @param salaryStatus   工资条状态
     * @param calPersonList  核算人员id
     * @return List
     */
    public static List<CalSalarySlipPersonRecordDTO> getCalTableRecordList(String salaryStatus, List<Long> calPersonList){
        // Presized to the input; one DTO is built per id in input order, so duplicate ids give
        // duplicate records and an empty list gives an empty result.
        List<CalSalarySlipPersonRecordDTO> list = new ArrayList<>(calPersonList.size());
        // 初始化record
        for (Long calPersonId : calPersonList) {
            CalSalarySlipPersonRecordDTO recordDTO = new CalSalarySlipPersonRecordDTO(salaryStatus,calPersonId);
            list.add(recordDTO);
        }
        return list;

    }




    /**
     *  设置工资条创建/更新人及发送状态
     * @param status 状态
     * @param calSalarySlipList calSalarySlipList
     * @param sendStatus sendStatus
     */
    public static void setCalSalarySlipList(String status, List<CalSalarySlipDTO> calSalarySlipList,String sendStatus) {
        for (CalSalarySlipDTO calSalarySlipDTO : calSalarySlipList) {
            // Read from the current thread's RequestContext, so this must run on a thread where
            // that context has been set.
            String userId = RequestContext.get().getUserId();
            // A null update flag counts as a new slip, so it gets creator and create time rather
            // than modifier.
            Boolean isUpdate = calSalarySlipDTO.getUpdate() == null ? Boolean.FALSE : calSalarySlipDTO.getUpdate();
            if (isUpdate) {
                // 设置工资条更新人
                calSalarySlipDTO.setModifier(userId);
            } else {
                // 设置工资条创建人和创建日期
                calSalarySlipDTO.setCreator(userId);
                calSalarySlipDTO.setCreatetime(new Date());
            }
            // For any status other than "success", issend and sendtime are left untouched and
            // sendStatus is ignored.
            if ("success".equals(status)) {
                calSalarySlipDTO.setIssend(sendStatus);
                Boolean isInvalidNotEdit = calSalarySlipDTO.getInvalidNotEdit() == null ? Boolean.FALSE
                        : calSalarySlipDTO.getInvalidNotEdit();
                // 发送状态为"1"且invalidNotEdit为否时才设置发送时间
                if ("1".equals(sendStatus) && !isInvalidNotEdit) {
                    calSalarySlipDTO.setSendtime(new Date());
                }
            }
        }
    }


    /**
     * 获取appparam 工资条设计页面appid
     * @return AppParam
     */
    public static AppParam getAppParam() {
        AppParam appParam = new AppParam();
        appParam.setAppId("/UHLXNRR9KPZ");
        // The HR root org id is looked up again on every call rather than cached.
        appParam.setOrgId(OrgServiceUtil.getHRRootOrgId());
        appParam.setViewType(VIEWTYPE);
        return appParam;
    }
    public static int getThreadCalCount(){
        return UNIT;
    }

    /**
     * The params map is passed to the batch publisher unchanged.
     */
    public static void sendBatchCalMessage(Map<String, Object> params){
        SalarySlipBatchPublisher.publishSalarySlipBatchMsg(params);
    }
    /**
     * 推送消息 留档
     * @param recordId 工资条核算记录id
     * @param resultCacheKey 结果缓存key
     */
    public static void  sendSaveMessage(String recordId, String resultCacheKey){
        // Capacity 2 matches the payload, which carries exactly these two keys under these names.
        Map<String, String> mqMap = new HashMap<>(2);
        mqMap.put("calRecordId", recordId);
        mqMap.put("result_cache_key", resultCacheKey);
        SalarySlipReleaseSavePublisher.publishSaveReleaseResultMsg(mqMap);
    }
}
