/*
 * Runs an ordered list of cost nodes over one salary file and salary item, each node merging its
 * configuration into a shared running list. After every node the list is checked for completeness.
 * The first complete list is turned into a cost setup object, which is appended to the collection
 * passed to the constructor, and the loop stops there. Later nodes are skipped, so their logs get
 * no result entry. The caller reads "isFull" and "superpositionRstList" from the returned map.
 */
package kd.swc.hscs.business.cost.calcostsetupchain;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.swc.hscs.business.cost.service.GenerateCostSetUpService;
import kd.swc.hscs.business.cost.vo.SalaryfileInfo;
import kd.swc.hscs.business.cost.vo.SetUpCommonInfo;

/**
 * 维度分摊计算-责任链模式
 *
 */
public class SuperpositionChain {

    /**
     * Nodes run in the order add was called; that order decides which configuration is merged
     * first and where the chain can stop early.
     */
    private List<Superposition> superpositionNodeList = new ArrayList<>(10);
    /**
     * Used only when building the result object. It is separate from the salaryFileInfo parameter
     * of doSuperpositionNew, which selects the node path.
     */
    private SalaryfileInfo salaryfileInfo;
    private Long salaryItemId;
    private BigDecimal restPercentage;
    private ORM orm;
    private DynamicObject costSetupRst;
    /**
     * Owned by the caller and mutated here: each complete result adds exactly one object to it.
     */
    private DynamicObjectCollection costSetupRstColl;

    public SuperpositionChain(SalaryfileInfo salaryfileInfo, Long salaryItemId, BigDecimal restPercentage, ORM orm, DynamicObject costSetupRst,
        DynamicObjectCollection costSetupRstColl) {
        this.costSetupRst = costSetupRst;
        this.salaryfileInfo = salaryfileInfo;
        this.restPercentage = restPercentage;
        this.orm = orm;
        this.costSetupRstColl = costSetupRstColl;
        this.salaryItemId = salaryItemId;
    }

    public SuperpositionChain add(Superposition superposition) {
        superpositionNodeList.add(superposition);
        return this;
    }

    /**
     * Passing null as salaryFileInfo makes every node take its plain superpositionRst path.
     */
    public Map<String, Object> doSuperposition(SetUpCommonInfo setUpCommonInfo, Map<Long, DynamicObject> costSegstoreIdRefObjeMap,
            Map<String, Long> costSetupConstMap, List<String> newCostSetupKeyList) {
        return doSuperpositionNew(setUpCommonInfo, costSegstoreIdRefObjeMap, costSetupConstMap, newCostSetupKeyList, null);
    }

    public Map<String, Object> doSuperpositionNew(SetUpCommonInfo setUpCommonInfo, Map<Long, DynamicObject> costSegStoreIdRefObjMap,
        Map<String, Long> costSetupConstMap, List<String> newCostSetupKeyList, SalaryfileInfo salaryFileInfo) {
        // A new service is built for every run from the shared lookup maps and key list given by
        // the caller.
        GenerateCostSetUpService generateCostSetUpService =
            new GenerateCostSetUpService(setUpCommonInfo, costSegStoreIdRefObjMap, costSetupConstMap, newCostSetupKeyList);
        Map<String, Object> resultMap = new HashMap<>(2);
        List<Map<String, Object>> superpositionRstList = new ArrayList<>(10);
        for (Superposition superposition : superpositionNodeList) {
            // A non-null salaryFileInfo switches all nodes to their default-value variants, which
            // read ids from it.
            if (salaryFileInfo == null) {
                superpositionRstList = superposition.superpositionRst(generateCostSetUpService, superpositionRstList);
            } else {
                superpositionRstList = superposition.superpositionRstDefaultValue(generateCostSetUpService, superpositionRstList, salaryFileInfo);
            }
            // For example, if the second of three nodes yields a complete list, one object is
            // created from it, the third node never runs, and "isFull" is TRUE.
            if (generateCostSetUpService.validateSetUpRstIsFull(superpositionRstList)) {
                DynamicObject costSetupRstObj =
                    generateCostSetUpService.createCostSetUpDynamicObj(salaryItemId, salaryfileInfo, superpositionRstList, restPercentage, orm,
                        costSetupRst);
                costSetupRstColl.add(costSetupRstObj);
                resultMap.put("isFull", Boolean.TRUE);
                resultMap.put("superpositionRstList", superpositionRstList);
                return resultMap;
            }
        }
        // Reached when no node produced a complete list, including when no nodes were added, which
        // returns FALSE with an empty list.
        resultMap.put("isFull", Boolean.FALSE);
        resultMap.put("superpositionRstList", superpositionRstList);
        return resultMap;
    }

    /**
     * Joins the logs of all nodes in add order. Because node logs are never cleared, repeated runs
     * show every earlier entry as well.
     */
    public StringBuilder getLogString() {
        StringBuilder builder = new StringBuilder();
        for (Superposition superposition : superpositionNodeList) {
            StringBuilder logBuilder = superposition.getLogBuilder();
            if (logBuilder.length() > 0) {
                builder.append(logBuilder);
            }
        }
        return builder;
    }
}
