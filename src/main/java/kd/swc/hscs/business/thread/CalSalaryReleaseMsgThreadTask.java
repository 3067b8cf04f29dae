/*
 * Sends mobile payslip notifications on a background thread. run first installs the captured
 * request context, then releaseSendMsg resolves every slip's employee id to a user id in one batch
 * lookup and writes it back onto the slip. initMessageInfo then builds one message-center message
 * per message DTO on that slip, and each message is sent in turn.
 */
package kd.swc.hscs.business.thread;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipMSGDTO;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * Description: 移动端工资条消息发送后台任务
 *
 */
public class CalSalaryReleaseMsgThreadTask implements Runnable {

    private static final Log log = LogFactory.getLog(CalSalaryReleaseMsgThreadTask.class);

    /**
     * Captured on the submitting thread; run copies it onto the worker thread so the user lookup
     * and message sending run under it.
     */
    private RequestContext requestContext;

    private List<CalSalarySlipDTO> calSalarySlipList;

    public CalSalaryReleaseMsgThreadTask(RequestContext requestContext, List<CalSalarySlipDTO> calSalarySlipList) {
        this.requestContext = requestContext;
        this.calSalarySlipList = calSalarySlipList;
    }

    @Override
    public void run() {
        // Must come before any helper call, since those calls read the current thread's context.
        RequestContext.copyAndSet(requestContext);
        this.releaseSendMsg(this.calSalarySlipList);
    }

    private void releaseSendMsg(List<CalSalarySlipDTO> calSalarySlipList) {
        // One batched lookup for all slips instead of one per slip; despite the variable name, the
        // map is keyed by employee id and its values are user ids.
        Map<Long, Long> employeeIdMapByUserIds = EmployeeHelper.getUserIdMapByEmployeeIds(calSalarySlipList.stream().map(CalSalarySlipDTO::getEmployeeId).collect(Collectors.toList()));
        // A slip whose employee has no entry in the map gets a null user id, and that null becomes
        // its only recipient in initMessageInfo.
        calSalarySlipList.forEach(calSalarySlipDTO -> calSalarySlipDTO.setUserId(employeeIdMapByUserIds.get(calSalarySlipDTO.getEmployeeId())));
        for (CalSalarySlipDTO salarySlipDTO : calSalarySlipList) {
            List<MessageInfo> infos = initMessageInfo(salarySlipDTO);
            // Messages go out one at a time; an exception from sendMessage ends the loops and
            // leaves run, so later slips are not sent.
            for (MessageInfo info : infos) {
                MessageCenterServiceHelper.sendMessage(info);
            }
        }
    }

    /**
     * 获取消息内容
     *
     * @param salarySlipDTO  salarySlipDTO
     * @return 消息列表
     */
    private List<MessageInfo> initMessageInfo(CalSalarySlipDTO salarySlipDTO) {
        List<CalSalarySlipMSGDTO> msgdtos = salarySlipDTO.getMsgdtos();
        // Sized to the slip's message DTOs; a slip with an empty list produces no messages and
        // nothing is sent for it.
        List<MessageInfo> infos = new ArrayList<>(msgdtos.size());
        for (CalSalarySlipMSGDTO msgdto : msgdtos) {
            MessageInfo info = new MessageInfo();
            info.setUserIds(Collections.singletonList(salarySlipDTO.getUserId()));
            info.setType("message");
            // Entity number plus the slip's primary key tie the message to that payslip record.
            info.setEntityNumber("hsas_salaryslip");
            info.setBizDataId(salarySlipDTO.getPrimaryKey()); // 单据id
            info.setTplScene(msgdto.getTplScenel()); // 模板标识
            info.setNotifyType(msgdto.getNotifyType()); // 通知类型
            info.setTag(ResManager.loadKDString("工资条查询通知", "CalSalaryReleaseMsgThreadTask_0",
                    "swc-hscs-business", new Object[0]));
            info.setTitle(ResManager.loadKDString("工资条查询通知", "CalSalaryReleaseMsgThreadTask_0",
                    "swc-hscs-business", new Object[0]));
            // A missing start or end date becomes an empty string, so the content still formats,
            // just with that side of the range blank.
            String startDate = salarySlipDTO.getStartdate() == null ? "" :
                    SWCDateTimeUtils.format(salarySlipDTO.getStartdate(), "yyyy-MM-dd");
            String endDate = salarySlipDTO.getEnddate() == null ? "" :
                    SWCDateTimeUtils.format(salarySlipDTO.getEnddate(), "yyyy-MM-dd");
            // MessageFormat puts the start date in {0} and the end date in {1}, both as
            // yyyy-MM-dd.
            info.setContent(MessageFormat.format(ResManager.loadKDString("{0}-{1}的薪资数据已发至移动端工资条应用中，可前往查询，谢谢。",
                            "CalSalaryReleaseMsgThreadTask_1", "swc-hscs-business", new Object[0]),
                    startDate, endDate));
            infos.add(info);

        }
        return infos;
    }

}
