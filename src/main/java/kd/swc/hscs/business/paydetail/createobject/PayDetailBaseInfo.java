/*
 * Builds the base hsas_paydetail record for one calculated person: it starts from an empty object
 * of that entity and copies ids from the person, its calculation task, salary file version and
 * employment details, derives the pay state from the calculation status, formats a localized
 * calculation period and sets fixed initial bank offer and agency pay values.
 */
package kd.swc.hscs.business.paydetail.createobject;

import java.text.MessageFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PayDetailBaseInfo implements PayDetailInterface {

    private static final String STORAGE_STATUS = "0";
    private static final String PREPARE_STATUS = "1";

    /**
     * Each instance holds its own helper for the hsas_paydetail entity, used only to create the
     * empty record.
     */
    private SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
    private DynamicObject payCalPerson;

    public PayDetailBaseInfo (DynamicObject payCalPerson) {

        this.payCalPerson = payCalPerson;

    }

    @Override
    public DynamicObject createInfo () {
        DynamicObject payDetail = helper.generateEmptyDynamicObject();
        // calTask and salaryfilev must be present; both are dereferenced without null checks.
        DynamicObject calTask = payCalPerson.getDynamicObject("caltask");
        // set 字段值
        // 算薪结果表
        payDetail.set("caltableid", payCalPerson.getLong("calresultid"));
        // 算薪结果id
        Long calPersonId = payCalPerson.getLong("id");
        payDetail.set("calpersonid", calPersonId);
        // 核算任务ID
        payDetail.set("caltask_id", calTask.getLong("id"));
        //是否存储中
        String calStatus = payCalPerson.getString("calstatus");
        String payState = null;
        // Approval and approved statuses give pay state 1; every other status, including null,
        // gives 0.
        if (CalStateEnum.APPROVAL.getCode().equals(calStatus)
                || CalStateEnum.APPROVALED.getCode().equals(calStatus)) {
            payState = PREPARE_STATUS;
        } else {
            payState = STORAGE_STATUS;
        }
        payDetail.set("paystate", payState);
        //是否停发
        String onHoldStatus = payCalPerson.getString("onholdstatus");
        payDetail.set("onholdstatus", onHoldStatus);
        // 人事组织ID
        DynamicObject salaryFilev = payCalPerson.getDynamicObject("salaryfilev");
        payDetail.set("empgroup_id", salaryFilev.getLong("empgroup.id"));
        //工号
        payDetail.set("number", salaryFilev.getString("employee.empnumber"));
        // 薪资组
        payDetail.set("payrollgroup_id",payCalPerson.getLong("caltask.payrollgroup.id"));
        // 人员所属组织
        long orgId = payCalPerson.getLong("org.id");
        payDetail.set("org_id", orgId);
        long adminOrgId = payCalPerson.getLong("adminorg.id");
        payDetail.set("adminorg_id", adminOrgId);
        long company=payCalPerson.getLong("empposorgrelsndet.company.id");
        payDetail.set("company_id",company);
        long department=payCalPerson.getLong("empposorgrelsndet.adminorg.id");
        payDetail.set("department_id",department);
        long position=payCalPerson.getLong("empposorgrelsndet.position.id");
        payDetail.set("position_id",position);
        long job=payCalPerson.getLong("empposorgrelsndet.job.id");
        payDetail.set("job_id",job);
        long laborRelStatus = payCalPerson.getLong("empentrelsndet.laborrelstatus.id");
        payDetail.set("laborrelstatus_id",laborRelStatus);
        long laborRelType = payCalPerson.getLong("empentrelsndet.laborreltype.id");
        payDetail.set("laborreltype_id",laborRelType);

        Date payRollDate = calTask.getDate("payrolldate");
        payDetail.set("payrolldate", calTask.getDate("payrolldate"));
        
        String calCount = calTask.getString("calcount");
        // calperiod is set only when a payroll date and a non-empty count both exist; otherwise it
        // keeps the empty record's default.
        if(null != payRollDate && SWCStringUtils.isNotEmpty(calCount)){
	        // Year, month and count fill {0}, {1} and {2} of the localized pattern; the year is
	        // passed as a string so MessageFormat does not insert a grouping separator into it.
	        String calPeriod = MessageFormat.format(ResManager.loadKDString("{0}年{1}月第{2}次", "PayDetailBaseInfo_0", "swc-hscs-business", new Object[0]),
	                String.valueOf(SWCDateTimeUtils.getYear(payRollDate)),SWCDateTimeUtils.getMonth(payRollDate),calCount);
	        payDetail.set("calperiod", calPeriod);
        }
        
        // New records start with bank offer status 1, zero offer attempts, not abandoned, and
        // agency pay state 0.
        payDetail.set("bankofferstatus", "1");
        payDetail.set("bankoffertimes", 0);
        payDetail.set("abandonedstatus", Boolean.FALSE);
        payDetail.set("agencypaystate", "0");
        //薪酬档案VID
        payDetail.set("salaryfilehis_id", payCalPerson.getLong("salaryfilev.id"));
        //薪资核算场景
        payDetail.set("payrollscene_id",calTask.getLong("payrollscene.id"));
        //薪资发放生成时间
        payDetail.set("createtime",new Date());
        return payDetail;
    }

}
