/*
 * Splits a cost-allocation batch of employee ids into chunks and runs one CostAllotDetailRunnable
 * per chunk on the shared cost-detail thread pool. The constructor only stores the task, document,
 * organisation, record, strategy and cost-element context. generateCostAllotDetail passes that
 * context unchanged to every chunk's task, together with the caller's RequestContext.
 */
package kd.swc.hscs.business.costallot.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hscs.business.costallot.runnable.CostAllotDetailRunnable;

public class AllotService {
	/**薪酬核算任务*/
	private Long calTaskId;
	/**薪酬成本分配单ID*/
	private Long costAllotDyId;
	private Long hrOrgId;
	/**薪酬成本核算报表记录ID*/
	private Long recordId;
	/**薪酬核算任务关联薪资档案总人数*/
	private int total;
	/**成本分配口径*/
	private String strategy;
	/**任务唯一编号*/
	private String batchId;
	/**薪资档案列表*/
	private List<Long> salaryFileList;
	/**员工批次*/
	private List<Long> batchList;

	/**成本要素*/
	private DynamicObject costAdapterObj;

	/**批量处理批大小*/
	private static final int BATCH_SIZE = 500;

	public AllotService(Long calTaskId, Long costAllotDyId, Long hrOrgId, Long recordId, String strategy, DynamicObject costAdapterObj, List<Long> batchList, int total, List<Long> salaryFileList, String batchId) {
		this.calTaskId = calTaskId;
		this.costAllotDyId = costAllotDyId;
		this.hrOrgId = hrOrgId;
		this.recordId = recordId;
		this.strategy = strategy;
		this.costAdapterObj = costAdapterObj;
		this.batchList = batchList;
		this.total = total;
		this.salaryFileList = salaryFileList;
		this.batchId = batchId;
	}

	/**
	 * 按批次提交成本分配明细生成任务到线程池
	 */
	public void generateCostAllotDetail() {

		// The context is captured on the calling thread so pool threads run the work under the
		// same request.
		RequestContext requestContext = RequestContext.get();
		// 切批数据，批大小 500
		List<List<Long>> batchSubLists = Lists.partition(batchList, BATCH_SIZE);
		// Lists.partition returns views of batchList: 1201 ids become chunks of 500, 500 and 201,
		// so three tasks are submitted. Every task also receives the full salaryFileList and
		// total, not per-chunk values.
		for (List<Long> subList : batchSubLists) {
			CostAllotDetailRunnable task = new CostAllotDetailRunnable(requestContext, calTaskId, costAllotDyId, hrOrgId, recordId, strategy, costAdapterObj, subList, total, salaryFileList, batchId);
			SWCThreadPoolFactory.getCostdetailCalThreadpool().execute(task);
		}

	}

}
