/*
 * Attaches a pay-out organisation entry to each computed pay amount. For every amount it looks up
 * the pay subject named by the amount's pay setting and builds an advanced-configuration filter
 * from the setting's salary item, pay type, currency and bank card purposes. It then walks the
 * subject's pay-org entries and picks the first that passes both that filter and a scope check
 * against the person's organisation names, falling back to the default entry. One range DTO and
 * one filter service are built per call and reused for all amounts.
 */
package kd.swc.hscs.business.paydetail.payinfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.util.GeneralFilterCompareService;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.CreatePayInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PaySubjectAdvancedDTO;
import kd.swc.hscs.business.paydetail.entity.PaySubjectRangeDTO;

public class CalPayDetailPayService {

    private final static Log logger = LogFactory.getLog(CalPayDetailPayService.class);


    /**
     * 获取工资发放金额集合中的每一条明细的工资项应用范围
     * @param createPayDetail 生成薪资明细参数实体
     * @param amountInfoList 工资发放金额数据集合
     * @param createPayInfo 构建转账信息实体
     * @return payInfoList 当前获取工资发放金额集合中的工资项应用范围信息
     */
    public List<PayInfoDTO> getPaySubjectPayInfo(CreatePayDetailDTO createPayDetail, List<PayAmountInfoDTO> amountInfoList, CreatePayInfoDTO createPayInfo){
        logger.info("Begin Get PaySubject Info :{}", amountInfoList.size());
        List<PayInfoDTO> payInfoList = new ArrayList<>(amountInfoList.size());
        GeneralFilterCompareService service = new GeneralFilterCompareService();
        // 获取工资项应用范围
        PaySubjectRangeDTO paySubjectRangeInfo = getPaySubjectRangeInfo(createPayDetail);
        // 获取工资项基础资料
        Map<Long, DynamicObject> paySubjectIdMap = createPayInfo.getPaySubjectIdMap();
        // 获取银行卡信息
        Map<Long, DynamicObject> perBankCardIdMap = createPayInfo.getPerBankCardIdMap();

        // The output keeps the input order and has exactly one PayInfoDTO per amount, whether or
        // not a subject or pay-org entry was found.
        for(PayAmountInfoDTO amountInfo : amountInfoList){
            // 薪资发放方案信息
            DynamicObject paySetting = amountInfo.getPaySetting();
            // 工资项基础资料Id
            Long paySubjectId = paySetting.getLong("paysubject.id");
            DynamicObject paySubject = paySubjectIdMap.get(paySubjectId);
            PayInfoDTO payInfoDTO = new PayInfoDTO(amountInfo);

            // With no matching pay subject, the amount gets no subject version and the info DTO
            // gets no pay-org entry or cash integration value.
            if(paySubject != null){
                amountInfo.setPaySubjectVid(paySubject.getLong("sourcevid"));

                DynamicObjectCollection payOrgEnt = paySubject.getDynamicObjectCollection("payorgent");
                // 获取出款归属单位
                if(payOrgEnt.isEmpty()){
                    // A subject with no pay-org entries still sets the subject version on the
                    // amount, but it skips matching and the cash integration value.
                    payInfoList.add(payInfoDTO);
                    continue;
                }

                // 获取高级配置需要的信息
                // 发放项相关信息
                Long salaryItemId = amountInfo.getSalaryItemId();
                // 获取薪资发放方案的币别
                long currencyId = paySetting.getLong("currency.id");
                // 获取薪资发放方案的薪资支付方式
                long payTypeId = paySetting.getLong("paytype.id");
                // 获取薪资发放方案银行卡的用途
                Long perBankCardId = paySetting.getLong("perbankcard.id");
                DynamicObject perBankCard = perBankCardIdMap.get(perBankCardId);
                Set<Long> cardPurposeIdSet = new HashSet<>(16);
                // Without a known bank card, the purpose set stays empty, and isMatchByAdvancedCfg
                // receives that empty set.
                if(perBankCard != null){
                    DynamicObjectCollection cardPurpose = perBankCard.getDynamicObjectCollection("cardpurpose");
                    cardPurposeIdSet = cardPurpose.stream().map(single -> single.getLong("fbasedataid_id")).collect(Collectors.toSet());
                }

                PaySubjectAdvancedDTO paySubjectAdvanced = new PaySubjectAdvancedDTO(salaryItemId, payTypeId, currencyId, cardPurposeIdSet);
                setPayInfoDTO(service, paySubjectRangeInfo, paySubjectAdvanced, payOrgEnt, payInfoDTO);
                // Cash integration is copied only for subjects that have pay-org entries, after
                // the pay-org entry has been chosen.
                payInfoDTO.setCashInterGration(paySubject.getString("cashintergration"));
            }
            payInfoList.add(payInfoDTO);
        }
        return payInfoList;
    }

    /**
     * 根据核算组和算薪人员信息构建应用范围实体
     *
     * @param createPayDetail 生成薪资明细参数实体
     * @return 应用范围实体
     */
    private PaySubjectRangeDTO getPaySubjectRangeInfo(CreatePayDetailDTO createPayDetail) {
        // The payroll group name comes from the group history record. Every other name comes from
        // the calculated person, using the same field paths that PaySubjectRangeDTO uses as map
        // keys.
        DynamicObject payrollGroupHis = createPayDetail.getCommonDTO().getPayrollGroupHis();
        // 算薪人员信息
        DynamicObject calPerson = createPayDetail.getCalPerson();
        String payrollGroupName = payrollGroupHis.getString("name");
        // 获取人力组织名称
        String adminOrg = calPerson.getString("adminorg.name");
        // 公司
        String companyName = calPerson.getString("empposorgrelsndet.company.name");
        // 部门
        String departmentName = calPerson.getString("empposorgrelsndet.adminorg.name");
        // 劳动关系类型
        String labTypeName = calPerson.getString("empentrelsndet.laborreltype.name");
        // 劳动关系状态
        String labStatusName = calPerson.getString("empentrelsndet.laborrelstatus.name");
        return new PaySubjectRangeDTO(payrollGroupName, adminOrg, companyName, departmentName, labTypeName, labStatusName);
    }

    /**
     * 设置payOrg与PayInfoDTO关联，未匹配到时使用默认项
     */
    private void setPayInfoDTO(GeneralFilterCompareService service, PaySubjectRangeDTO paySubjectRangeInfo, PaySubjectAdvancedDTO paySubjectAdvanced, DynamicObjectCollection payOrgEnt, PayInfoDTO payInfoDTO) {
        DynamicObject defaultEntity = null;
        Set<Long> salaryItemIds;
        Set<Long> payMethodIds ;
        Set<Long> currencyIds;
        Set<Long> bankPurposeIds;
        boolean isMatch = false;
        // Entries are scanned in collection order, and the first non-default entry whose advanced
        // config and scope both match is used. Later matches are ignored.
        for(DynamicObject entity : payOrgEnt){
            // 是否默认项
            boolean isDefault = entity.getBoolean("isdefault");
            // Default entries are never tested for a match. If several are flagged default, the
            // last one seen becomes the fallback.
            if(isDefault){
                defaultEntity = entity;
                continue;
            }
            // 获取应用范围
            String scope = entity.getString("applicationscope");
            // 获取高级配置的信息
            salaryItemIds = entity.getDynamicObjectCollection("salaryitemmul").stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
            payMethodIds = entity.getDynamicObjectCollection("paymethodmul").stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
            currencyIds = entity.getDynamicObjectCollection("currencymul").stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
            bankPurposeIds = entity.getDynamicObjectCollection("bankpurposemul").stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // Because && short-circuits, the scope check runs only when the advanced configuration
            // matches. It passes the applicationscope string and the field-path name map to
            // GeneralFilterCompareService.isMatch.
            isMatch = paySubjectAdvanced.isMatchByAdvancedCfg(salaryItemIds, payMethodIds, currencyIds, bankPurposeIds) && service.isMatch(scope, paySubjectRangeInfo.getDtoNameLangMap());
            if(isMatch){
                payInfoDTO.setPayOrgEnt(entity);
                break;
            }
        }
        // isMatch holds the last tested entry's result, so it is false here only when nothing
        // matched. If there is no default entry either, the pay-org entry is set to null.
        if(!isMatch){
            payInfoDTO.setPayOrgEnt(defaultEntity);
        }
    }


}
