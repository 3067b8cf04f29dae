/*
 * Stand-in for the cost app (PCS) that starts the module's two cost jobs. It does what that app
 * does before the message is sent: records the allocation and the run record, seeds the progress
 * total in the "pcs" cache and prepares the message (the set-up common info, the cost adapter),
 * which the launcher cannot give as JSON. examples/costsetup.json and costallot.json call it.
 */
package host.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hscs.business.cost.helper.GenerateCostSetUpHelper;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;
import kd.swc.hscs.business.costallot.helper.CostCreateAllotDetailHelper;
import kd.swc.hscs.business.costallot.util.CostAllotUtils;
import kd.swc.hscs.business.mq.BatchCostSetUpPublisher;

public final class PcsCostApp {

    private PcsCostApp() {
    }

    /** Starts the cost set-up job for every salary file of the task. */
    public static void generateCostSetUp(Long calTaskId, Long costAdapterId, String strategy) {
        List<Long> fileIds = Arrays.stream(GenerateCostSetUpHelper.queryCalPersonIdsByCalTaskId(calTaskId, null, "0"))
            .map(person -> person.getLong("salaryfile.id")).distinct().collect(Collectors.toList());
        long allocationId = GenerateCostSetUpHelper.saveCostAllocationInfo(calTaskId.toString(),
            costAdapterId.toString(), fileIds.size());
        long recordId = CostCreateAllotDetailHelper.saveCostRecordInfo(fileIds.size(), calTaskId.toString(), "0");
        seedTotal("cache_costallocation_key_%s", calTaskId, fileIds.size());
        SetUpCommonInfo info =
            GenerateCostSetUpHelper.getSetUpCommonInfo(allocationId, recordId, costAdapterId, calTaskId, strategy);
        Map<String, Object> message = new HashMap<>(4);
        message.put("costbatchlist", fileIds);
        message.put("setupcommoninfo", info);
        BatchCostSetUpPublisher.publishBatchCostSetUpMsg(message);
    }

    /** Starts the cost allocation details job for every calculation person of the task. */
    public static void generateCostAllotDetail(Long calTaskId, String strategy) {
        DynamicObject costAdapter = CostCreateAllotDetailHelper.queryCostAdapterIdByCalTaskId(calTaskId);
        List<Long> personIds =
            Arrays.stream(CostCreateAllotDetailHelper.queryCalPersonIdsByCalTaskId(calTaskId, null, strategy, "0", null))
                .map(person -> person.getLong("id")).collect(Collectors.toList());
        Long allotTaskId = CostCreateAllotDetailHelper.saveCostAllocationInfo(calTaskId, costAdapter.getLong("id"));
        long recordId = CostCreateAllotDetailHelper.saveCostRecordInfo(personIds.size(), calTaskId.toString(), "1");
        seedTotal("cache_costallotdetail_key_%s", calTaskId, personIds.size());
        CostAllotUtils.sendBatchCostAllotMessage(calTaskId, allotTaskId,
            CostCreateAllotDetailHelper.getAdaptionOrgId(costAdapter.getLong("id")), recordId, strategy, costAdapter,
            personIds, personIds.size(), null, null);
    }

    private static void seedTotal(String keyFormat, Long calTaskId, int total) {
        CostAllocationProgressInfo progress = new CostAllocationProgressInfo();
        progress.setTotal(total);
        SWCAppCache.get("pcs").put(String.format(Locale.ROOT, keyFormat, calTaskId), progress);
    }
}
