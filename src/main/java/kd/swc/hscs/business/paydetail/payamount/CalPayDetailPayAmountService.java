/*
 * Turns one person's positive calculated pay-out amounts into prioritised queue entries, then
 * computes a pay amount for each entry in priority order. createPriorityQueue must run first. It
 * builds a salary-item-to-amount map from the calculation result rows, pairs each amount with the
 * pay-setting entries that name its salary item, and pairs every remaining amount with each
 * catch-all entry. payAmountFormQueue then drains the shared priority queue, choosing an amount or
 * proportion strategy for each entry. It stops at the first exchange-rate error, and that error
 * stays readable through getCurrencyIdsMapCurrencyNames.
 */
package kd.swc.hscs.business.paydetail.payamount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hscs.business.paydetail.entity.CreatePayDetailDTO;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateError;
import kd.swc.hscs.business.paydetail.entity.ExchangeRateObserver;
import kd.swc.hscs.business.paydetail.entity.PayAmountCommonDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountContext;
import kd.swc.hscs.business.paydetail.entity.PayAmountDTO;
import kd.swc.hscs.business.paydetail.entity.PayAmountInfoDTO;
import kd.swc.hscs.business.paydetail.entity.PayItemPriorityDTO;
import kd.swc.hscs.business.paydetail.entity.PaySalaryFileDTO;
import kd.swc.hscs.business.paydetail.entity.PriorityEnum;

/**
 * 生成薪资明细方案工资发放金额计算业务类
 */
public class CalPayDetailPayAmountService {

    /**
     * 日志记录类
     */
    private final static Log logger = LogFactory.getLog(CalPayDetailPayAmountService.class);

    /**
     * 工资发放金额计算优先队列
     */
    private Queue<PayItemPriorityDTO> priorityQueue = new PriorityQueue<>(new PayComparator());

    /**
     * 存放工资项匹配币别名错误信息
     */
    private Map<String, ExchangeRateError> currencyIdsMapCurrencyNames = new HashMap<>(16);

    /**
     * 不指定具体工资项的标识符，0,2，适用于所有剩余出款项
     */
    private static final Set<String> NOTTARGET = ImmutableSetUtil.of("0","2");

    /**
     * 创建优先队列
     *
     * @param detailDTO 生成薪资明细实体
     * @return map
     */
    public Map<Long, PayAmountDTO> createPriorityQueue(CreatePayDetailDTO detailDTO){
        // 获取出款项的相关信息
        Map<Long, PayAmountDTO> payAmountMap = createPayAmountMap(detailDTO);
        // The copy is taken before createPayItemPriority removes the matched salary items from
        // payAmountMap, so the returned map still holds every positive pay-out amount.
        Map<Long, PayAmountDTO> payAmountMapClone = new HashMap<>(payAmountMap.size());
        payAmountMapClone.putAll(payAmountMap);


        DynamicObject paySetting = detailDTO.getPaySetting();
        createPayItemPriority(paySetting, payAmountMap);
        return payAmountMapClone;
    }

    /**
     * Empties the queue built by createPriorityQueue, so a second call without rebuilding returns
     * an empty list. One observer is shared by every strategy in a run, so errors from any entry
     * are checked after each step.
     */
    public List<PayAmountInfoDTO> payAmountFormQueue() {
        logger.info("Begin Calculate PayDetail Amount :{}", priorityQueue.size());
        List<PayAmountInfoDTO> amountInfoDTOList = new ArrayList<>(priorityQueue.size());
        ExchangeRateObserver observer = new ExchangeRateObserver();
        while(!priorityQueue.isEmpty()){
            //实际薪资发放方案
            PayItemPriorityDTO payItemPriorityDTO = priorityQueue.poll();
            PayAmountContext context;
            // isAmount entries use the fixed-amount strategy and all others use the proportion
            // strategy. Both report exchange-rate problems to the same observer.
            if(payItemPriorityDTO.isAmount()){
                BasePayItemStrategy strategy = new SpecifyAmountStrategy(observer);
                context = new PayAmountContext(strategy);
            } else{
                BasePayItemStrategy strategy = new SpecifyProportionStrategy(observer);
                context = new PayAmountContext(strategy);
            }
            // 工资发放金额计算接口
            PayAmountInfoDTO payAmount = context.getPayAmount(payItemPriorityDTO);
            // On the first reported error, the results gathered so far are discarded and the
            // remaining entries stay in the queue. The caller then gets an empty list and must
            // check the error map. This class never clears that map, so errors build up across
            // runs on the same instance.
            if(!observer.getErrorMap().isEmpty()){
                amountInfoDTOList.clear();
                currencyIdsMapCurrencyNames.putAll(observer.getErrorMap());
                break;
            }
            // A null result from a strategy is skipped without error.
            if(payAmount != null){
                amountInfoDTOList.add(payAmount);
            }
        }
        return amountInfoDTOList;
    }

    public Map<String, ExchangeRateError> getCurrencyIdsMapCurrencyNames() {
        return currencyIdsMapCurrencyNames;
    }

    /**
     * 生成优先级队列
     *
     * @param paySetting 薪资发放方案
     * @param payAmountMap 工资项金额信息
     */
    private void createPayItemPriority(DynamicObject paySetting, Map<Long, PayAmountDTO> payAmountMap){
        // Drops entries left over from an earlier run, including those left unpolled when an error
        // stopped it.
        priorityQueue.clear();
        // 获取薪资发放方案分录
        DynamicObjectCollection settingCol = paySetting.getDynamicObjectCollection("entryentity");
        List<DynamicObject> coverPaySettingList = new ArrayList<>(10);
        //已经被为工资项使用过。
        Set<Long> salaryItemUsedSet = new HashSet<>(16);
       for (DynamicObject entity : settingCol){
            String salaryItemMark = entity.getString("salaryitemmark");
            // Entries marked "0" or "2" name no specific salary item. They are held back and later
            // applied to every amount not claimed by a specific entry.
            if(NOTTARGET.contains(salaryItemMark)){
                coverPaySettingList.add(entity);
                continue;
            }

            long salaryItemId = entity.getLong("salaryitem.id");
            PayAmountDTO amountDTO = payAmountMap.get(salaryItemId);
            // A pay-setting entry whose salary item has no positive amount for this person
            // produces no queue entry.
            if(amountDTO == null){
                logger.info("Not This SalaryItem :{}", salaryItemId);
                continue;
            }
            PayItemPriorityDTO priorityDTO = new PayItemPriorityDTO(amountDTO,entity);
            String paymentWay = entity.getString("paymentway");
            priorityDTO.setPriority(PriorityEnum.getProportionEnumByPaymentWay(salaryItemMark, paymentWay));
            priorityQueue.add(priorityDTO);
            // A salary item named by several entries gets one queue entry per entry, all sharing
            // the same PayAmountDTO. It is then excluded from the catch-all pass.
            salaryItemUsedSet.add(salaryItemId);
        }


       //把已使用的移除。
        payAmountMap.keySet().removeAll(salaryItemUsedSet);
    // 处理剩余的金额
        payAmountMap.forEach((k, val) ->
                coverPaySettingList.forEach(entity -> {
                    // This forms a cross product. With two leftover amounts and three catch-all
                    // entries, six queue entries are added, each taking its priority from that
                    // entry's mark and payment way.
                    String salaryItemMark = entity.getString("salaryitemmark");
                    PayItemPriorityDTO priorityDTO = new PayItemPriorityDTO(val,entity);
                    String paymentWay = entity.getString("paymentway");
                    priorityDTO.setPriority(PriorityEnum.getProportionEnumByPaymentWay(salaryItemMark, paymentWay));
                    priorityQueue.add(priorityDTO);
                })
        );
    }

    /**
     * 创建出款项ID与工资项金额数据的映射
     *
     * @param detailDTO 生成薪资明细实体
     * @return map
     */
    private Map<Long, PayAmountDTO> createPayAmountMap(CreatePayDetailDTO detailDTO){
        Map<Long, PayAmountDTO> map = new HashMap<>(16);
        // 出款项ID与滚算轮次ID的关系
        Map<Long, Long> payOutItemIdDataRoundIdMap = detailDTO.getCommonDTO().getPayOutItemIdDataRoundIdMap();
        // Only salary items present as keys of the round map count as pay-out items.
        Set<Long> payOutItemIdList = payOutItemIdDataRoundIdMap.keySet();
        // 薪资发放方案
        DynamicObject paySetting = detailDTO.getPaySetting();
        // 算薪人员信息
        DynamicObject calPerson = detailDTO.getCalPerson();
        // 薪资算薪结果表
        List<DynamicObject> calTableEntry = detailDTO.getCalTableList();
        // 薪资核算组历史版本
        DynamicObject payrollGroupHis = detailDTO.getCommonDTO().getPayrollGroupHis();
        // 核算币别
        DynamicObject calCurrency = payrollGroupHis.getDynamicObject("currency");
        // 汇率表
        DynamicObject exrateTable = payrollGroupHis.getDynamicObject("exratetable");
        // 汇率项日期
        Date exrateDate = calPerson.getDate("caltask.exratedate");
        // 薪资发放方案ID
        long paySettingVId = paySetting.getLong("id");
        // 薪资档案编号
        PaySalaryFileDTO salaryFileDTO = new PaySalaryFileDTO(detailDTO.getCalPerson().getLong("salaryfile.id"), detailDTO.getCalPerson().getString("salaryfile.number"));
        // 创建生成工资项金额所需要的公用DTO
        PayAmountCommonDTO amountCommon = new PayAmountCommonDTO(calCurrency, exrateTable, exrateDate, paySettingVId, salaryFileDTO);
        logger.info("PayOutItemIds :{}", payOutItemIdList.size());
        // All kept rows share one PayAmountCommonDTO carrying the accounting currency,
        // exchange-rate table and date, pay setting id and salary file.
        calTableEntry.forEach(obj ->{
            // 只要发放金额部分 slprorationindex = 0
            if(obj.getInt("hsas_caltableentry.slprorationindex") == 0){
                Long salaryItemId = obj.getLong("hsas_caltableentry.salaryitem.id");
                // 获取滚算轮次
                Long dataRoundId = payOutItemIdDataRoundIdMap.get(salaryItemId);
                logger.info("salaryItemId :{}",salaryItemId);
                if(payOutItemIdList.contains(salaryItemId)){
                    BigDecimal calAmountValue = obj.getBigDecimal("hsas_caltableentry.calamountvalue");
                    // Only strictly positive amounts are kept, so zero and negative values are
                    // skipped. The same value is passed as both amount arguments of the DTO. A
                    // later row with the same salary item id replaces an earlier one.
                    if(BigDecimal.ZERO.compareTo(calAmountValue) < 0){
                        PayAmountDTO amountDTO = new PayAmountDTO(salaryItemId, dataRoundId, calAmountValue, calAmountValue, amountCommon);
                        map.put(salaryItemId, amountDTO);
                    }
                }
            }

        });
        logger.info("PayOutItemIdMap Size :{}", map.size());
        return map;
    }

    /**
     * 排序比较器
     */
     static class PayComparator implements Comparator<PayItemPriorityDTO> {
        @Override
        public int compare(PayItemPriorityDTO o1, PayItemPriorityDTO o2) {
            PriorityEnum priority1 = o1.getPriority();
            PriorityEnum priority2 = o2.getPriority();
            // The higher priority code is polled first: codes 3 and 1 give 1 - 3 = -2, so the
            // code-3 entry wins. Equal codes fall back to ascending pay-setting seq: seq 2 against
            // seq 5 gives -3, so seq 2 comes first.
            return priority2.getCode() == priority1.getCode() ? o1.getPaySetting().getInt("seq") - o2.getPaySetting().getInt("seq") : priority2.getCode() - priority1.getCode();
        }
    }
}
