/*
 * Starts a calculation-person refresh for a payroll task, optionally seeding the refresh-progress
 * cache entry with status 1, a start time and a visible progress bar. It then asks
 * GetRefreshListHelper for the refresh parameters. An empty parameter map means nothing to
 * refresh, so CalTaskExcService saves the change summary straight from the cache. Otherwise the
 * parameters, with refreshType and calTaskId added, go to GetRefreshListTask.execute.
 */
package kd.swc.hscs.business.addperson.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.refreshperson.entity.CalPersonRefreshProgressInfo;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.schedule.GetRefreshListTask;
import kd.swc.hscs.business.schedule.helper.GetRefreshListHelper;

/**
 * 刷新结算人员
 *
 */
public class RefreshCalPersonService {

    private static final Log LOGGER = LogFactory.getLog(RefreshCalPersonService.class);

    public void getCalRefreshList(Long calTaskId,
                                  List<Long> selectIds,
                                  String refreshType,
                                  boolean isNeedInitCache) throws Exception {
        LOGGER.info("getCalRefreshList.start,calTaskId = {},refreshType = {}", calTaskId, refreshType);

        // With isNeedInitCache false and no existing entry, an empty parameter map leads
        // saveCalTaskExcData to find no cache entry and write nothing.
        if (isNeedInitCache) {
            // 设置缓存参数值，初始化数据
            ISWCAppCache cache = SWCAppCache.get("cachekey_hsas_calperson_refresh");
            CalPersonRefreshProgressInfo calPersonRefreshProgressInfo = new CalPersonRefreshProgressInfo();
            // 设置状态
            calPersonRefreshProgressInfo.setStatus(1);
            // 开始时间
            calPersonRefreshProgressInfo.setStartDate(new Date());
            // 显示进度条
            calPersonRefreshProgressInfo.setShowInProgress(true);
            // This is the key saveCalTaskExcData reads, so the seeded entry is where the refresh's
            // add, delete and update IDs end up being looked for.
            cache.put(CalPersonHelper.getRefreshPersonProgresKey(calTaskId), calPersonRefreshProgressInfo);
        }
        Map<String, Object> getRefreshListParams = GetRefreshListHelper.getRefreshIdMap(calTaskId, selectIds);

        if (getRefreshListParams.isEmpty()) {
            // 无需刷新时，直接保存算薪任务的人员变动信息
            CalTaskExcService excService = new CalTaskExcService();
            excService.saveCalTaskExcData(calTaskId);
            LOGGER.info("getRefreshListParams is empty");
            return;
        }

        // Both keys are added only after the emptiness check, so they never make an empty map look
        // non-empty.
        getRefreshListParams.put("refreshType", refreshType);
        getRefreshListParams.put("calTaskId", calTaskId);
        GetRefreshListTask asyncService = new GetRefreshListTask();
        asyncService.execute(getRefreshListParams);
        LOGGER.info("getCalRefreshList.end,calTaskId = {},refreshType = {}", calTaskId, refreshType);
    }
}
