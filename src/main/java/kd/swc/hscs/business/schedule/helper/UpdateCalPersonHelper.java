/*
 * Checks the add, update and delete lists picked in a refresh of one payroll calculation task,
 * moves rejected entries into fail lists and returns the ids that remain. A new
 * CalPersonAddProgressInfo is stored in the refresh cache first; history ids are then mapped to
 * file boids by one of two screening methods chosen by task type. The histories the rules still
 * allow are looked up again, and any entry whose boid is not among them is dropped. The add and
 * update lists passed in are edited in place, and the same list objects are placed in the result
 * map and the fail map.
 */
package kd.swc.hscs.business.schedule.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileBaseRuleForRefresh;
import kd.swc.hsbp.business.addperson.filter.FilterSalaryFileByBaseRule;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;

/**
 * @Description 返回刷新结果id集合
 */
public class UpdateCalPersonHelper {
    /** 参数
     * @param calTaskId     薪酬核算任务id
     * @param addFileIds    进行添加的人员ids
     * @param updateFileIds 进行更新的人员ids
     * @param delFileIds    需要进行删除的人员ids
     * @return Map<String,Object> 综合信息
     */
    public static Map<String,Object> getRefreshIdMap(Long calTaskId,List<Long> addFileIds,List<Long> updateFileIds,List<Long> delFileIds){
        //删除人员中的异常件 boIds
        List<Long> delExceptionFileBoIds = new ArrayList<>(10);
        //错误件
        List<Long> addFileErrorIds = new ArrayList<>(10);
        //异常件
        List<Long> addExceptionFileBoIds = new ArrayList<>(10);
        //非异常件
        List<Long> addNotExceptionFileBoIds = new ArrayList<>(10);

        //错误件
        List<Long> updateFileErrorIds = new ArrayList<>(10);
        //异常件
        List<Long> updateExceptionFileBoIds = new ArrayList<>(10);
        //非异常件
        List<Long> updateNotExceptionFileBoIds = new ArrayList<>(10);

        //删除件
        List<Long> delFileErrorIds = new ArrayList<>(10);


        // The fail map holds the error lists themselves, so entries added during the checks end up
        // in it; the map is set again before the final cache write.
        CalPersonAddProgressInfo progress = new CalPersonAddProgressInfo();
        Map<String, List<Long>> failMap = new HashMap<>(16);
        failMap.put("addFailIds",addFileErrorIds);
        failMap.put("updateFailIds",updateFileErrorIds);
        failMap.put("delFailIds",delFileErrorIds);
        progress.setFailIds(failMap);
        //进度条
        progress.setTotal(addFileIds.size()+updateFileIds.size()+delFileIds.size());
        progress.setStartDate(new Date());
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);

        //得到异常件的信息
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calTaskFilter = new QFilter("caltask.id", "=", calTaskId);
        QFilter exceptionFilter = new QFilter("addfiletype","=","1");
        // Boids of addfiletype "1" rows; they decide which candidates are confirmed through
        // getExceptionForRefresh and are returned under exceptionFileBoIds.
        DynamicObject[] calPersons = calPersonHelper.query("salaryfilev.boid", new QFilter[]{calTaskFilter,exceptionFilter});
        List<Long> exceptionFileBoIds = new ArrayList<>(10);
        Arrays.stream(calPersons).forEach(calPerson -> exceptionFileBoIds.add(calPerson.getLong("salaryfilev.boid")));

        //得到需要更新人员的fileHis
        List<Long> addFileIdsConfirm = new ArrayList<>(10);
        List<Long> updateFileIdsConfirm = new ArrayList<>(10);
        List<Long> delFileIdsConfirm = new ArrayList<>(10);

        //得到核算任务的数据
        CalPayRollTaskVO calPayRollTaskVO = CalPersonHelper.queryCalPayRollTask(calTaskId);

        // The base-rule set screens adds in both branches and updates in the non-"0" branch; the
        // refresh variant screens updates only when the task type is "0".
        Set<Long> lastSalaryFileIdSet = FilterSalaryFileByBaseRule.createInstance().getSalaryFileInCalPersonIdSet(calPayRollTaskVO);

        Set<Long> lastSalaryFileIdSetForRefresh = FilterSalaryFileBaseRuleForRefresh.createInstance().getSalaryFileInCalPersonIdSet(calPayRollTaskVO);

        String taskType = calPayRollTaskVO.getTaskType();
        //选出错误件
        List<Long> addFileBoIds = null;
        List<Long> updateFileBoIds = null;
        List<Long> delFileBoIds = new ArrayList<>(delFileIds.size());
        // Type "0" rejects files whose boid is already in the set; any other type rejects files
        // missing from the set, and only when islimitadd is true.
        if (SWCStringUtils.equals(taskType, "0")) {
            addFileBoIds = getSalaryFileBoIdNotInHisIds(addFileIds, addExceptionFileBoIds, addNotExceptionFileBoIds,exceptionFileBoIds,addFileErrorIds, lastSalaryFileIdSet);
            updateFileBoIds = getSalaryFileBoIdNotInHisIds(updateFileIds, updateExceptionFileBoIds, updateNotExceptionFileBoIds, exceptionFileBoIds,updateFileErrorIds, lastSalaryFileIdSetForRefresh);
        } else {
            addFileBoIds = getSalaryFileBoIdInHisIds(addFileIds, addExceptionFileBoIds, addNotExceptionFileBoIds,exceptionFileBoIds,addFileErrorIds, lastSalaryFileIdSet, calPayRollTaskVO.isIslimitadd());
            updateFileBoIds = getSalaryFileBoIdInHisIds(updateFileIds, updateExceptionFileBoIds, updateNotExceptionFileBoIds, exceptionFileBoIds,updateFileErrorIds, lastSalaryFileIdSet, calPayRollTaskVO.isIslimitadd());
        }

        // Non-exception boids are confirmed through the general rule and exception boids through
        // getExceptionForRefresh; the two results are appended into one list.
        addFileIdsConfirm = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(addNotExceptionFileBoIds));
        addFileIdsConfirm.addAll(CalPersonHelper.getExceptionForRefresh(calTaskId, addExceptionFileBoIds));

        updateFileIdsConfirm = CalPersonHelper.getSalaryFileHisByRule(calTaskId, new HashSet<>(updateNotExceptionFileBoIds) );
        updateFileIdsConfirm.addAll(CalPersonHelper.getExceptionForRefresh(calTaskId, updateExceptionFileBoIds));

        delFileIdsConfirm.addAll(CalPersonHelper.getExceptionForRefresh(calTaskId,delExceptionFileBoIds));


        //再次验证人员是否符合规则
        checkBoId(addFileIds, addFileIdsConfirm, addFileBoIds, addFileErrorIds);
        checkBoId(updateFileIds, updateFileIdsConfirm, updateFileBoIds, updateFileErrorIds);

        //再次验证删除人员
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter =new QFilter("id","in",delFileIdsConfirm);
        DynamicObject[] salaryFiles = salaryFileHelper.query("id,boid", new QFilter[]{qFilter});
        List<Long> boids =new ArrayList<>(10);
        Arrays.stream(salaryFiles).forEach(salaryFile -> boids.add(salaryFile.getLong("boid")));
        for (Long boid : boids) {
            delFileErrorIds.add(delFileIds.get(delFileBoIds.indexOf(boid)));
            delFileIds.remove(delFileBoIds.indexOf(boid));
            delFileBoIds.remove(boid);
        }
        // addFileHisId and updateFileHisId are the caller's lists, already trimmed of rejected
        // entries.
        Map<String,Object> resultMap = new HashMap<>(16);
        resultMap.put("addFileHisId",addFileIds);
        resultMap.put("updateFileHisId",updateFileIds);
        resultMap.put("delCalPersonId",delFileIds);
        resultMap.put("updateFileBoId", updateFileBoIds);
        resultMap.put("exceptionFileBoIds", exceptionFileBoIds);

        // On any failure, finish is set to the failure count, e.g. 1 failed add and 2 failed
        // updates give 3 out of the total.
        int failCount =addFileErrorIds.size()+updateFileErrorIds.size()+delFileErrorIds.size();
        if(failCount>0){
            failMap.put("addFailIds",addFileErrorIds);
            failMap.put("updateFailIds",updateFileErrorIds);
            failMap.put("delFailIds",delFileErrorIds);
            progress.setFailIds(failMap);
            progress.setFinish(failCount);
        }
        // Written again under the same key so the cache holds the final fail lists and finish
        // count.
        SWCAppCache.get("cachekey_hsas_calperson_refresh").put(CalPersonHelper.getAddPersonProgresKey(calTaskId), progress);
        return resultMap;
    }
    /**
     * Loads the boid of each history; a boid already in existFile makes that history an error and
     * removes it from hisIds, while any other is sorted into exceptionFile or notExceptionFile by
     * allExceptionFile and appended to the result in query row order.
     */
    private static  List<Long> getSalaryFileBoIdNotInHisIds(List<Long> hisIds,List<Long> exceptionFile,List<Long> notExceptionFile,List<Long> allExceptionFile,List<Long> errorFile,Set<Long> existFile){
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "in", hisIds);
        DynamicObject[] salaryFiles = salaryFileHelper.query("boid",new QFilter[]{idFilter});
        List<Long> salaryFileBoId = new ArrayList<>(10);
        List<Long> toDel = new ArrayList<>(10);
        for (DynamicObject salaryFile : salaryFiles) {
            long boid = salaryFile.getLong("boid");
            // 档案已在本次核算中存在，记为错误件
            if (existFile.contains(boid)) {
                errorFile.add(salaryFile.getLong("id"));
                toDel.add(salaryFile.getLong("id"));
            } else {
                //区分异常件和非异常件
                if (allExceptionFile.contains(boid)) {
                    exceptionFile.add(boid);
                } else {
                    notExceptionFile.add(boid);
                }
                salaryFileBoId.add(boid);
            }
        }
        // removeAll drops every occurrence of each rejected id from the caller's list.
        hisIds.removeAll(toDel);
        return salaryFileBoId;
    }
    /**
     * Like the method above, but a history is rejected only when islimitadd is true and its boid
     * is missing from existFile; without the limit every history found passes.
     */
    private static  List<Long> getSalaryFileBoIdInHisIds(List<Long> hisIds,List<Long> exceptionFile,List<Long> notExceptionFile,List<Long> allExceptionFile,List<Long> errorFile,Set<Long> existFile,boolean islimitadd){
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "in", hisIds);
        DynamicObject[] salaryFiles = salaryFileHelper.query("boid",new QFilter[]{idFilter});
        List<Long> salaryFileBoId = new ArrayList<>(10);
        List<Long> toDel = new ArrayList<>(10);
        for (DynamicObject salaryFile : salaryFiles) {
            long boid = salaryFile.getLong("boid");
            //如果有限制条件并且不在里面 显示错误Id
            if(islimitadd && !existFile.contains(boid)){
                errorFile.add(salaryFile.getLong("id"));
                toDel.add(salaryFile.getLong("id"));
            }else{
                if (allExceptionFile.contains(boid)) {
                    exceptionFile.add(boid);
                } else {
                    notExceptionFile.add(boid);
                }
                salaryFileBoId.add(boid);
            }
        }
        hisIds.removeAll(toDel);
        return salaryFileBoId;
    }
    /**
     * Re-queries the boids of the confirmed histories and of the candidate histories in fileIds,
     * and rejects each candidate history whose boid is not among the confirmed ones; e.g.
     * candidates 1->10 and 2->20 with confirmed boid [10] send history 2 to errors.
     */
    private static void checkBoId(List<Long> fileIds,List<Long> fileIdsConfirm,List<Long> fileBoIds,List<Long> fileErrorIds){
        //再次验证人员是否符合规则
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter =new QFilter("id","in",fileIdsConfirm);
        DynamicObject[] salaryFiles = salaryFileHelper.query("id,boid", new QFilter[]{qFilter});
        List<Long> boids =new ArrayList<>(10);
        Arrays.stream(salaryFiles).forEach(salaryFile -> boids.add(salaryFile.getLong("boid")));
        List<Long> toDel = new ArrayList<>(10);
        List<Long> toDelBoId = new ArrayList<>(10);
        QFilter hisFilter = new QFilter("id","in",fileIds);
        DynamicObject[] hisFiles = salaryFileHelper.query("id,boid", new QFilter[]{hisFilter});
        for (DynamicObject hisFile : hisFiles) {
            long fileBoId = hisFile.getLong("boid");
            if(!boids.contains(fileBoId)){
                fileErrorIds.add(hisFile.getLong("id"));
                toDel.add(hisFile.getLong("id"));
                toDelBoId.add(fileBoId);
            }
        }
        //将校验不通过的人员减去
        fileIds.removeAll(toDel);
        fileBoIds.removeAll(toDelBoId);

    }


}
