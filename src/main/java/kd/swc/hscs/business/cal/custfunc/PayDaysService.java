/*
 * Counts the days between two dates whose working-plan day type (workday, rest day or holiday) is
 * selected by the caller. It looks up the plan by number, loads a map from formatted date to
 * day-type code through a remote calendar service, and walks each day in the range. Two entries in
 * the cache region for the calculation record avoid repeated work: the final count, keyed by every
 * argument, and the plan's day map, whose stored date range is widened when a later request goes
 * past it. funcType only decides which family of error codes is reported.
 */
package kd.swc.hscs.business.cal.custfunc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.FunctionErrorCodeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;

/**
 * @Description: 实发天数计算
 */
public class PayDaysService {
    /**
     * This is the entity queried by plan number to find the plan id.
     */
    public static final String ENTITY_WORKINGPLAN = "working_plan";

    /**
     * These codes are compared against the values of the day map from the calendar service.
     */
    public static final String DAYTYPE_WEEKDAY = "1"; //工作日
    public static final String DAYTYPE_RESTDAY = "2"; //休息日
    public static final String DAYTYPE_HOLIDAY = "3"; //节假日

    /**
     * 根据排班表获取实发天数
     */
    public BigDecimal getPayDaysByWorkingPlanNumber(Long calRecordId, String workingPlanNumber, Date date1, Date date2) throws Exception {
        //默认只排除休息日
        String funcType = "getPayDays";
        // The short form counts workdays and holidays but skips rest days, and uses the getPayDays
        // error codes.
        return getPayDaysByWorkingPlanNumber(calRecordId, workingPlanNumber, date1, date2,true,false,true,funcType);
    }

    /**
     * 根据排班表获取实发天数
     * @param countWeekday 是否包含工作日
     * @param countRestday 是否包含休息日
     * @param countHoliday 是否包含节假日
     */
    public BigDecimal getPayDaysByWorkingPlanNumber(Long calRecordId, String workingPlanNumber, Date date1, Date date2
            , Boolean countWeekday, Boolean countRestday, Boolean countHoliday, String funcType) throws Exception {
        //参数校验，会返回对应的语言信息
        if (StringUtils.isBlank(workingPlanNumber)) {
            String msg = "";
            // "getPayDays" selects one set of error descriptions, and any other funcType uses the
            // alternate set.
            if("getPayDays".equals(funcType)) {
                msg = FunctionErrorCodeEnum.FUNCTION_100051.getDesc();
            }else {
                msg = FunctionErrorCodeEnum.FUNCTION_100059.getDesc();
            }
            throw new Exception(msg);
        }
        if (date1 == null) {
            String msg = "";
            if("getPayDays".equals(funcType)) {
                msg = FunctionErrorCodeEnum.FUNCTION_100049.getDesc();
            }else {
                msg = FunctionErrorCodeEnum.FUNCTION_100057.getDesc();
            }
            throw new Exception(msg);
        }
        if (date2 == null) {
            String msg = "";
            if("getPayDays".equals(funcType)) {
                msg = FunctionErrorCodeEnum.FUNCTION_100050.getDesc();
            }else {
                msg = FunctionErrorCodeEnum.FUNCTION_100058.getDesc();
            }
            throw new Exception(msg);
        }
        //startDate 起始日期小于或等于结束日期
        date1 = SWCDateTimeUtils.getDateWithoutMinTs(date1);
        date2 = SWCDateTimeUtils.getDateWithoutMinTs(date2);

        // Arguments given in either order produce the same range; equal dates give a one-day
        // range.
        Date startDate = date1.compareTo(date2)<0?date1:date2;
        Date endDate = date1.compareTo(date2)<0?date2:date1;

        //取缓存，凡是命中缓存的，其他参数也完全一样，不需要再去累加了。
        String key = String.format(
            Locale.ROOT,
            "getPayDays_%d_%s_%s_%s_%s_%s_%s",
            calRecordId,
            workingPlanNumber,
            SWCDateTimeUtils.formatDate(startDate),
            SWCDateTimeUtils.formatDate(endDate),
            countWeekday,
            countRestday,
            countHoliday
        );
        // Both caches in this class live in a region keyed by calRecordId, so results are shared
        // only within one calculation record.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hscs_salarycalcache_%d", calRecordId));
        // The key is built from the ordered, formatted dates and all three flags. Swapped dates
        // therefore hit the same entry, while any change in the flags misses.
        BigDecimal payDaysCache = appCache.get(key, BigDecimal.class);
        if (payDaysCache != null) {
            return payDaysCache;
        }

        //根据排班表编码获取排班表ID
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_WORKINGPLAN);
        QFilter filter = new QFilter("number", "=", workingPlanNumber);
        // Only the id is queried. An unknown number raises an error before any calendar call is
        // made.
        DynamicObject workingPlan = helper.queryOne("id", new QFilter[]{filter});
        if (workingPlan == null) {
            String msg = "";
            if("getPayDays".equals(funcType)) {
                msg = FunctionErrorCodeEnum.FUNCTION_100052.getDesc();
            }else {
                msg = FunctionErrorCodeEnum.FUNCTION_100060.getDesc();
            }
            throw new Exception(msg);
        }
        Long workingPlanId = workingPlan.getLong("id");
        Map<String, String> workingPlanDataWithDay = getWorkingPlanDataWithDay(calRecordId, workingPlanId, startDate, endDate);

        //遍历日历天数，计算实发天数
        BigDecimal payDays = getPayDays(startDate, endDate, workingPlanDataWithDay, countWeekday, countRestday, countHoliday, funcType);

        //写缓存
        appCache.put(key, payDays);
        // A count is cached only after it is fully computed, so a run that throws leaves no entry.
        return payDays;

    }

    /**
     * Both ends of the range are inclusive. The flags are unboxed Booleans, so a null flag throws
     * NullPointerException on a day whose type reaches that check.
     */
    @NotNull
    private BigDecimal getPayDays(Date startDate, Date endDate, Map<String, String> workingPlanDataWithDay
            , Boolean countWeekday, Boolean countRestday, Boolean countHoliday, String funcType) throws Exception {
        //遍历日历天数，计算实发天数
        BigDecimal payDays = BigDecimal.ZERO;
        // Each calendar day is visited once. For example, the first through the tenth of a month
        // gives ten iterations.
        for (Date tDate = startDate; tDate.compareTo(endDate)<=0; tDate = SWCDateTimeUtils.addDay(tDate, 1L)) {
            //获取类型
            String type = workingPlanDataWithDay.get(SWCDateTimeUtils.formatDate(tDate));
            // A day missing from the plan's map fails the whole count instead of being skipped.
            if (type == null) {
                String msg = "";
                if("getPayDays".equals(funcType)) {
                   msg = FunctionErrorCodeEnum.FUNCTION_100053.getDesc();
                }else {
                   msg = FunctionErrorCodeEnum.FUNCTION_100061.getDesc();
                }
                throw new Exception(msg);
            } else {
                //countWeekday=true且工作日，天数+1
                //countRestday=true且休息日，天数+1
                //其他，countHoliday=true且节假日，天数+1
                if (countWeekday && DAYTYPE_WEEKDAY.equals(type)) {
                    // The else-if chain means each day adds at most one, even if its type matched
                    // more than one flag.
                    payDays = payDays.add(BigDecimal.ONE);
                } else if (countRestday && DAYTYPE_RESTDAY.equals(type)) {
                    payDays = payDays.add(BigDecimal.ONE);
                } else if (countHoliday && DAYTYPE_HOLIDAY.equals(type)) {
                    payDays = payDays.add(BigDecimal.ONE);
                }
            }
        }
        return payDays;
    }

    /**
     * 获取排班表有效项，并且基于天的map对象
     */
    private Map<String, String> getWorkingPlanDataWithDay(Long calRecordId, Long workingPlanId, Date startDate, Date endDate) throws ParseException {
        // The dates are not in the key, so one entry per record and plan is kept, and its covered
        // range is stored alongside the map.
        String key = String.format(Locale.ROOT, "workingPlanDataWithDay_%d_%d", calRecordId, workingPlanId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hscs_salarycalcache_%d", calRecordId));
        // The entry is read back as a map with the keys startDate, endDate and data, which are the
        // property names of the WorkingPlan stored below.
        Map<String, Object> workingPlanCache = appCache.get(key, Map.class);
        if(workingPlanCache != null) {
            Date startDateCache = SWCDateTimeUtils.parseDate(MapUtils.getString(workingPlanCache,"startDate"));
            Date endDateCache = SWCDateTimeUtils.parseDate(MapUtils.getString(workingPlanCache,"endDate"));
            // The cached map is reused when its range covers the request. For example, cached days
            // 1–31 serve a request for days 5–10.
            if (startDateCache.compareTo(startDate) <= 0 && endDateCache.compareTo(endDate) >= 0) {
                return MapUtils.getMap(workingPlanCache,"data");
            }
            //如果起始日期或结束日期，大于已经查询过的范围，重新加载更长的日期范围
            startDate = startDateCache.compareTo(startDate) < 0 ? startDateCache : startDate;
            endDate = endDateCache.compareTo(endDate) > 0 ? endDateCache : endDate;
        }
        Object workingPlanDataWithDay = SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSCalendarService", "getCalendarDataWithDay", new Object[]{workingPlanId, startDate, endDate});
        Map<String, String> workingPlanData = (Map<String, String>) workingPlanDataWithDay;
        WorkingPlan workingPlan = new WorkingPlan();
        workingPlan.setStartDate(SWCDateTimeUtils.formatDate(startDate));
        workingPlan.setEndDate(SWCDateTimeUtils.formatDate(endDate));
        workingPlan.setData(workingPlanData);
        // This overwrites the previous entry with the wider range and its data.
        appCache.put(key, workingPlan);
        return workingPlanData;
    }

    /**
     * Holds the loaded day map together with the formatted date range it covers, and is stored as
     * the plan cache entry.
     */
    static class WorkingPlan {
        private String startDate;
        private String endDate;
        private Map<String, String> data;

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public Map<String, String> getData() {
            return data;
        }

        public void setData(Map<String, String> data) {
            this.data = data;
        }
    }
}
