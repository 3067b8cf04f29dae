/*
 * Submits queued personal income tax API tasks (rows of hsas_taxcalapitask in create status) to
 * the remote tax service and records how each one ends. At most one worker runs per tax unit and
 * at most eight tax units run at once. dispatch starts one background loop per JVM. That loop
 * takes a semaphore permit, picks an unlocked tax unit from the task table, locks it through
 * TaxApiTaskMutexLock and hands it to a fixed pool, where consumeTaxUnit drains that unit's tasks
 * oldest first. Each task is encrypted with the AES key from getAesSecretKey, posted to the create
 * endpoint by handle, then polled in the database until its status reaches 50 or a timeout causes
 * resubmission. Credentials, access token and AES key are cached in the application cache behind
 * distributed locks, and failures go through handleFailData, which in its own transaction marks
 * the task failed, writes a task record and flags the affected persons by task type.
 */
package kd.swc.hscs.business.cal.tax;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.sdk.bos.util.http.HttpClient;
import kd.sdk.swc.hsas.common.enums.TaxApiTaskTypeEnum;
import kd.swc.hsbp.business.cntax.entity.TaxDirectTaskRecordEntity;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDirectTaskRecordHelper;
import kd.swc.hsbp.business.encrypt.util.AESGCMUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxDirectServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.TaxCalApiTaskStatusEnum;
import kd.swc.hsbp.common.enums.TaxDirectTaskStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hscs.business.cal.service.CalService;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 个税调用任务执行者
 *
 */
public class TaxApiTaskDispatcher {

    private static final Log logger = LogFactory.getLog(TaxApiTaskDispatcher.class);
    /**
     * Entity holding one row per locked tax unit; getLockedTaxUnitIds reads its bizkey column so
     * that tryAcquireTaxUnit can skip units that are already being consumed.
     */
    private static final String ENTITY_MUTEX = "hsas_taxapitaskmutex";

    /**
     * 最大并发纳税单位数
     */
    private static final int DEFAULT_MAX_CONCURRENT_UNITS = 8;

    /**
     * 缓存Key：加密密钥，按 service_id 缓存，有效期5天（5*24*60*60 = 432000秒）
     */
    private static final String CACHE_KEY_SECRETKEY = "SWC_TAX_DIRECT_API_SECRETKEY";
    /**
     * 加密密钥缓存过期时间（秒）：5天
     */
    private static final int SECRETKEY_EXPIRE_SECONDS = 5 * 24 * 60 * 60;

    /**
     * 应用ID（个税云基础服务）
     */
    private static final String APP_ID = "AIHR";

    /**
     * Worker pool sized like the semaphore, so the number of consumers handed to it by the
     * dispatch loop never exceeds its thread count.
     */
    private static final ThreadPool EXECUTOR =
            ThreadPools.getOrCreateFixedThreadPool("tax-api-task-pool", DEFAULT_MAX_CONCURRENT_UNITS);

    /**
     * 成功编码
     */
    public static final String SUCCESS_CODE = "0000";

    /**
     * 密钥失效编码，收到后需重新获取密钥
     */
    public static final String FAILCODE_NOPERMS = "9000";

    /**
     * 单例实例（线程安全的双检锁）
     */
    private static volatile TaxApiTaskDispatcher instance;

    /**
     * Counts free consumer slots: the loop takes a permit before searching for work, and a
     * consumer gives it back only in its finally block, so availablePermits equal to
     * maxConcurrentUnits means no consumer is running.
     */
    private final Semaphore semaphore;
    /**
     * Upper bound on tax units processed in parallel; it is also the value compared with
     * availablePermits to decide whether the dispatch loop may exit.
     */
    private final int maxConcurrentUnits;
    /**
     * 分发循环的线程间通信锁
     */
    private final Object dispatchLock = new Object();
    /**
     * 分发循环运行状态标记
     */
    private volatile boolean dispatching;
    /**
     * 分发循环运行期间收到新的分发请求时置位，由 dispatchLock 保护
     */
    private boolean redispatch;
    /**
     * 分发循环正常退出的次数，由 dispatchLock 保护
     */
    private int loopExits;

    /**
     * Cross-node lock on tax units; dispatch asks it whether a unit is busy, and the loop locks
     * and unlocks units through it with a per-run UUID.
     */
    private final TaxApiTaskMutexLock mutexLock;

    /**
     * Only called from getInstance, so one semaphore and one dispatchLock exist per JVM, which is
     * what gives the single-loop flag in dispatch its meaning.
     */
    private TaxApiTaskDispatcher(int maxConcurrentUnits) {
        this.maxConcurrentUnits = maxConcurrentUnits;
        this.semaphore = new Semaphore(maxConcurrentUnits);
        this.mutexLock = TaxApiTaskMutexLock.getInstance();
    }

    // ==================== 个税服务token管理===============

    /**
     * 缓存Key：个税服务token，按 service_id 缓存
     */
    private static final String CACHE_KEY_TOKEN = "SWC_TAX_DIRECT_API_TOKEN";

    /**
     * Token缓存过期时间（秒）：601200秒
     */
    private static final int TOKEN_EXPIRE_SECONDS = 601200;

    /**
     * 获取个税服务 token（优先从缓存获取，过期或不存在则重新请求）
     *
     * @return access_token
     */
    private String getOrRefreshToken() {
        // 1. 获取 service_id，用于缓存key
        Map<String, String> serviceIdAndKeyMap = getServiceIdAndKey();
        // An empty map means no connection record exists at all; a record with blank fields still
        // yields a non-empty map, hence the second check below.
        if (serviceIdAndKeyMap.isEmpty()) {
            logger.error("getOrRefreshToken: serviceIdAndKey is empty, cannot get token");
            return "";
        }
        String serviceId = serviceIdAndKeyMap.get("service_id");
        String serviceKey = serviceIdAndKeyMap.get("service_key");
        if (SWCStringUtils.isEmpty(serviceId) || SWCStringUtils.isEmpty(serviceKey)) {
            logger.error("getOrRefreshToken: service_id or service_key is empty, serviceId={}", serviceId);
            return "";
        }

        // 2. 先尝试从 appCache 缓存获取未过期的 token
        ISWCAppCache cache = SWCAppCache.get(CACHE_KEY_TOKEN);
        // Tokens are keyed by service_id, so different credentials in hsbs_taxcloudconnect lead to
        // separate cache entries.
        String token = cache.get(serviceId, String.class);
        if (SWCStringUtils.isNotEmpty(token)) {
            // 缓存命中直接返回
            logger.info("getOrRefreshToken: cache hit, return token from cache");
            return token;
        }

        // 3. 无缓存或已过期，使用分布式锁防止多实例并发请求
        String lockKey = "SWC_TAX_DIRECT_REFRESH_TOKEN_" + serviceId;
        // The lock is held to the end of this block, covering the remote call, so other nodes
        // waiting on the same key find the freshly cached token on their re-check instead of
        // requesting another one.
        try (DLock lock = DLock.create(lockKey)) {
            // 尝试获取锁
            if (!lock.tryLock(30000L)) {
                // 30秒内未获取到锁，返回空token
                logger.error("getOrRefreshToken: failed to acquire distributed lock, lockKey={}", lockKey);
                // An empty token is returned rather than thrown; callers place the returned value
                // into the access_token query parameter as is.
                return "";
            }

            // 4. 获取锁后，再次检查缓存（双检锁模式，防止并发重复请求）
            token = cache.get(serviceId, String.class);
            if (SWCStringUtils.isNotEmpty(token)) {
                logger.info("getOrRefreshToken: cache hit after acquiring lock, serviceId={}", serviceId);
                return token;
            }
            // 5. 缓存仍无值，执行token请求并入缓存
            logger.info("getOrRefreshToken: cache miss, requesting token from remote API");
            // requestTokenFromRemote caches the token itself when one comes back, so nothing is
            // stored here.
            token = requestTokenFromRemote(serviceId, serviceKey);
        }
        return token;
    }

    /**
     * 远程生成并获取access_token（刷新token）
     * POST /tenantmul/cloud_auth/refresh_token.do
     *
     * @param serviceId  服务ID
     * @param serviceKey 服务密钥
     * @return access_token
     */
    private String requestTokenFromRemote(String serviceId, String serviceKey) {
        // The endpoint takes form-encoded service_id and service_key and answers JSON whose
        // numeric code is 0 on success, unlike the string code 0000 checked for the taxbot
        // endpoints.
        Map<String, String> headers = new HashMap<>(16);
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, Object> body = new HashMap<>(16);
        body.put("service_id", serviceId);
        body.put("service_key", serviceKey);
        String taxApiUrl = TaxDirectServiceHelper.getTaxUrl();
        String url = taxApiUrl + "/tenantmul/cloud_auth/refresh_token.do";
        String response;
        try {
            logger.info("requestTokenFromRemote request: url={}, serviceId={}", url, serviceId);
            // Transport failures become a KDBizException with a localized message; every failure
            // after the call instead returns an empty string, and nothing is cached then.
            response = HttpClient.post(url, headers, body, 3600, 3600);
            logger.info("requestTokenFromRemote response");
        } catch (Exception e) {
            logger.error("requestTokenFromRemote: failed to request token", e);
            String msg = ResManager.loadKDString("调用个税服务的刷新/生成企业OAuth访问令牌接口失败，失败信息如下：{0}",
                    "TaxApiTaskDispatcher_3", "swc-hscs-business", e.getMessage());
            throw new KDBizException(msg);
        }
        // A body that parses to null is handled the same as an empty JSON object.
        JSONObject responseObj = JSONObject.parseObject(response);
        if (responseObj == null || responseObj.size() == 0) {
            logger.error("requestTokenFromRemote: response is null or empty");
            return "";
        }
        Integer code = responseObj.getInteger("code");
        // Both a missing code and any non-zero code count as failure; msg is only logged.
        if (code == null || code != 0) {
            logger.error("requestTokenFromRemote: response code={}, msg={}", code, responseObj.getString("msg"));
            return "";
        }
        JSONObject dataObj = responseObj.getJSONObject("data");
        if (dataObj == null || dataObj.size() == 0) {
            logger.error("requestTokenFromRemote: response data is null or empty");
            return "";
        }
        String token = dataObj.getString("access_token");
        // 6. 入缓存，有效期601200秒
        if (SWCStringUtils.isNotEmpty(token)) {
            ISWCAppCache cache = SWCAppCache.get(CACHE_KEY_TOKEN);
            // 601200 seconds is 167 hours, just under seven days; getOrRefreshToken returns the
            // cached value during that time without checking it against the server.
            cache.put(serviceId, token, TOKEN_EXPIRE_SECONDS);
            logger.info("requestTokenFromRemote: token cached, expires in {} seconds", TOKEN_EXPIRE_SECONDS);
        }
        return token;
    }

    /**
     * 从缓存获取service_id和service_key
     * 优先查询缓存，未命中再查询 hsbs_taxcloudconnect
     */
    private Map<String, String> getServiceIdAndKey() {
        // Credentials sit in their own cache, and all three values must be present for a hit, so a
        // record whose decryptkey is blank is read from the database on every call.
        ISWCAppCache cache = SWCAppCache.get("cache_tax_cloud_connect_info");
        String serviceId = cache.get("tax_cloud_connect_appid", String.class);
        String serviceKey = cache.get("tax_cloud_connect_appkey", String.class);
        String decryptKey = cache.get("decry_cache_key", String.class);
        Map<String, String> retMap = new HashMap<>(16);
        if (SWCStringUtils.isNotEmpty(serviceId) && SWCStringUtils.isNotEmpty(serviceKey)
                && SWCStringUtils.isNotEmpty(decryptKey)) {
            retMap.put("service_id", serviceId);
            retMap.put("service_key", serviceKey);
            retMap.put("decryptKey", decryptKey);
            return retMap;
        }
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper helper = new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsbs_taxcloudconnect");
        // The filter 1=1 matches every row and queryOriginalOne returns one of them, so only a
        // single connection record is ever used.
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("1", "=", 1);
        kd.bos.dataentity.entity.DynamicObject connectObj = helper.queryOriginalOne("serviceid,servicekey,decryptkey", filter.toArray());
        if (connectObj == null) {
            logger.error("getServiceIdAndKey: no record found in hsbs_taxcloudconnect");
            return retMap;
        }
        serviceId = connectObj.getString("serviceid");
        serviceKey = connectObj.getString("servicekey");
        decryptKey = connectObj.getString("decryptkey");
        // Values are cached only when both id and key are present, for the same 601200 seconds as
        // the token; the map is filled either way, possibly with null or blank values that callers
        // must check.
        if (SWCStringUtils.isNotEmpty(serviceId) && SWCStringUtils.isNotEmpty(serviceKey)) {
            cache.put("tax_cloud_connect_appid", serviceId, TOKEN_EXPIRE_SECONDS);
            cache.put("tax_cloud_connect_appkey", serviceKey, TOKEN_EXPIRE_SECONDS);
            cache.put("decry_cache_key", decryptKey, TOKEN_EXPIRE_SECONDS);
            logger.info("getServiceIdAndKey: cached service_id and service_key");
        }
        retMap.put("service_id", serviceId);
        retMap.put("service_key", serviceKey);
        retMap.put("decryptKey", decryptKey);
        return retMap;
    }

    // ==================== 单例 & 分发 ===========

    /**
     * 获取单例实例
     */
    public static TaxApiTaskDispatcher getInstance() {
        // Double-checked locking: the volatile field lets threads that skip the synchronized block
        // see a fully constructed instance.
        if (instance == null) {
            synchronized (TaxApiTaskDispatcher.class) {
                if (instance == null) {
                    instance = new TaxApiTaskDispatcher(DEFAULT_MAX_CONCURRENT_UNITS);
                }
            }
        }
        return instance;
    }

    /**
     * 触发分发，返回当前可用消费者线程数（无等待时间）
     * <p>
     * 如果分发循环尚未启动，则启动；如果已在运行，则通知其重新检查可用任务。
     *
     * @return 当前可用的消费者线程数（=maxConcurrentUnits时表示所有消费者空闲），纳税单位已锁定时返回-1
     */
    public int dispatch(long taxUnitId) {

        // 如果纳税单位已锁定，说明正在处理个税调用，直接返回
        Long mutex = mutexLock.isLockedBy(taxUnitId);
        // A non-null owner means this unit is already being consumed, so no loop is started or
        // woken; -1 lets the caller tell this case apart from a permit count.
        if (mutex != null) {
            return -1;
        }

        // The check and the setting of dispatching happen under dispatchLock, so two concurrent
        // callers cannot both start a loop.
        final int exitsAtStart;
        synchronized (dispatchLock) {
            if (dispatching) {
                // 分发循环已在运行，通知其重新检查有无新任务
                logger.info("dispatch loop is already running, notifying to re-check tasks");
                // Wakes the running loop if it is parked in dispatchLock.wait, making it query the
                // task table again for newly queued work.
                redispatch = true;
                dispatchLock.notifyAll();
                return semaphore.availablePermits();
            }
            // 启动分发循环
            dispatching = true;
            exitsAtStart = loopExits;
        }
        // 提交分发任务到线程池，执行完毕后重置 dispatching 标记。
        ThreadPools.executeOnce("TaxApiTaskDispatcher.doDispatchLoop", () -> {
            // dispatching is cleared in finally, under the same lock, so an exception or interrupt
            // inside the loop still lets the next dispatch start a new loop.
            try {
                doDispatchLoop();
            } finally {
                synchronized (dispatchLock) {
                    if (loopExits == exitsAtStart) {
                        dispatching = false;
                    }
                }
            }
        });
        // The returned count is a snapshot taken right after submission; the new loop may or may
        // not have taken its first permit yet.
        return semaphore.availablePermits();
    }

    /**
     * 分发循环：不断尝试分配任务给消费者，直到没有可用任务且所有消费者结束后退出
     */
    private void doDispatchLoop() {
        logger.info("doDispatchLoop start, maxConcurrentUnits={}", maxConcurrentUnits);
        while (true) {
            // 1. 获取消费者信号量，若无空闲消费者则阻塞等待
            try {
                // Blocks while all consumers are busy; the permit taken here is either handed to
                // the consumer submitted below or returned in every other branch, which keeps the
                // count balanced.
                semaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("semaphore acquire interrupted, exiting loop");
                break;
            }
            // 2. 尝试为当前消费者找到一个待处理任务
            Long taxUnitId = tryAcquireTaxUnit();
            if (taxUnitId != null) {
                // A fresh UUID per run ties the lock to this consumer, so the finally block
                // unlocks with the same value it locked with.
                String operateUuid = UUID.randomUUID().toString();
                // 3. 对该任务纳税单位获取互斥锁
                if (lockTaxUnit(taxUnitId, operateUuid)) {
                    // 4. 锁成功，提交到线程池执行具体任务
                    final long unitId = taxUnitId;
                    // From here the consumer owns both the unit lock and the permit; it releases
                    // both in its finally, then notifies dispatchLock so a waiting loop re-checks
                    // for work.
                    EXECUTOR.execute(() -> {
                        try {
                            consumeTaxUnit(unitId);
                        } catch (Exception e) {
                            logger.error("error consuming taxUnit={}", unitId, e);
                        } finally {
                            // 执行完毕后在finally中释放锁 + 释放信号量 + 通知分发循环
                            unlockTaxUnit(unitId, operateUuid);
                            // The permit is released before notifyAll, so when the loop wakes, its
                            // availablePermits check already counts this slot as free.
                            semaphore.release();
                            synchronized (dispatchLock) {
                                dispatchLock.notifyAll();
                            }
                        }
                    });
                } else {
                    // 5. 无法锁定（已被其他节点占用），释放消费者并继续循环
                    semaphore.release();
                }
            } else {
                // 无可用任务，释放本轮获取的消费者名额
                semaphore.release();
                // Checking availablePermits and waiting both happen under dispatchLock, and
                // consumers notify under the same lock, so a consumer that finishes between the
                // check and the wait cannot lose its notification.
                synchronized (dispatchLock) {
                    if (redispatch) {
                        // 分发循环运行期间有新的分发请求，重新检查可用任务
                        redispatch = false;
                        continue;
                    }
                    // Example with eight permits: while three consumers run, availablePermits is 5
                    // and the loop waits; once all three finish it reads 8, and with no task found
                    // the loop ends.
                    if (semaphore.availablePermits() != maxConcurrentUnits) {
                        // 仍有消费者在处理任务，阻塞等待其完成
                        try {
                            int running = maxConcurrentUnits - semaphore.availablePermits();
                            logger.info("no available tasks, {} consumer thread(s) still running, waiting...", running);
                            // Woken either by a finishing consumer or by dispatch; after waking,
                            // the loop takes a permit and queries for work again.
                            dispatchLock.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            logger.warn("dispatch wait interrupted, exiting loop");
                            break;
                        }
                    } else {
                        // 所有消费者已空闲，无需继续等待，退出分发循环
                        logger.info("no available tasks and all consumer threads finished, exiting loop");
                        // dispatching is cleared here under the lock, so a dispatch arriving after
                        // this point starts a new loop; the wrapper in dispatch then leaves it alone.
                        dispatching = false;
                        loopExits++;
                        break;
                    }
                }
            }
        }
    }

    /**
     * 查询数据库获取第一个未锁定的待处理纳税单位ID
     *
     * @return 可用的纳税单位ID，无则返回null
     */
    private Long tryAcquireTaxUnit() {
        // 1. 获取已被锁定的纳税单位ID集合（如果有）
        Set<Long> lockedIds = getLockedTaxUnitIds();
        // 2. 构造查询过滤条件：状态=创建
        QFilter filter = new QFilter("status", "=", TaxCalApiTaskStatusEnum.CREATE.getCode());
        // 3. 排除已被锁定的纳税单位
        if (!lockedIds.isEmpty()) {
            // Excluding units already in the mutex table keeps a unit that is being consumed, here
            // or on another node, from being offered again.
            filter.and("taxunit.id", "not in", lockedIds);
        }
        // 4. 查询第一个符合条件的任务明细
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // Any task in create status qualifies and only its tax unit is used, because
        // consumeTaxUnit then processes all of that unit's tasks in creation order.
        DynamicObject task = helper.queryOriginalOne("id,taxunit.id", filter.toArray());
        return task == null ? null : task.getLong("taxunit.id");
    }

    /**
     * 查询锁表，获取当前所有已锁定的纳税单位ID集合
     */
    private Set<Long> getLockedTaxUnitIds() {
        // 1. 通过 SWCDataServiceHelper 查询锁表，获取所有已锁定的业务key
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY_MUTEX);
        // The 1=1 filter reads every lock row; each bizkey is read as a long and used as a tax
        // unit id in the exclusion filter.
        DynamicObjectCollection rows =
                helper.queryOriginalCollection("bizkey", new QFilter[]{new QFilter("1", "=", 1)});
        // 2. 转为Long类型的ID集合
        Set<Long> ids = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.getLong("bizkey"));
        }
        return ids;
    }

    /**
     * 尝试为指定纳税单位获取互斥锁
     *
     * @param taxUnitId 纳税单位ID
     * @param operateUuid 操作UUID，用于锁定审计
     * @return true-成功获取锁，false-已被其他节点锁定
     */
    private boolean lockTaxUnit(long taxUnitId, String operateUuid) {
        try {
            // 调用 mutexLock.lockOne()，返回空map表示加锁成功
            Map<Object, String> result = mutexLock.lockOne(taxUnitId, operateUuid);
            // An empty result map is treated as success; any entry, or an exception from the lock
            // call, makes the loop give the permit back and search again.
            if (result.isEmpty()) {
                logger.info("locked taxUnit={}, operateUuid={}", taxUnitId, operateUuid);
                return true;
            }
            logger.info("taxUnit={} already locked by another node", taxUnitId);
            return false;
        } catch (Exception e) {
            // 锁定过程异常，记录日志并返回false
            logger.warn("failed to lock taxUnit={}: {}", taxUnitId, e.getMessage());
            return false;
        }
    }

    /**
     * 解锁指定纳税单位，释放互斥锁
     *
     * @param taxUnitId 纳税单位ID
     * @param operateUuid 操作UUID，用于锁定审计
     */
    private void unlockTaxUnit(long taxUnitId, String operateUuid) {
        try {
            // 1. 调用 mutexLock.unlockOne() 解锁
            mutexLock.unlockOne(taxUnitId, operateUuid);
            logger.info("released lock for taxUnit={}", taxUnitId);
        } catch (Exception e) {
            // 2. 解锁过程异常，记录日志
            logger.error("failed to release lock for taxUnit={}", taxUnitId, e);
        }
    }

    /**
     * 消费指定纳税单位下的所有待处理任务，逐条串行调用 handle()，直到任务队列清空
     * 异常时标记该任务失败并继续消费下一条
     *
     * @param taxUnitId 纳税单位ID
     */
    private void consumeTaxUnit(long taxUnitId) {
        logger.info("start consuming tasks for taxUnit={}", taxUnitId);
        // Counts only tasks that were submitted and then reached completion; failed tasks are not
        // counted.
        int consumed = 0;
        while (true) {
            // Each pass reloads the oldest create-status task of the unit; a task leaves that
            // status by being submitted (status 10) or marked failed, which is what moves this
            // loop forward.
            DynamicObject task = fetchNextTask(taxUnitId);
            if (task == null) {
                logger.info("finished consuming taxUnit={}, processed {} task(s)", taxUnitId, consumed);
                break;
            }
            // The database id is both the taskId sent to the service and the key that waitComplete
            // polls.
            long taskId = task.getLong("id");
            // 当前重试次数
            int retryTimes = 0;
            // 最大重试次数
            int maxRetryTimes = task.getInt("tasktype.maxretrytimes");
            try {
                // The key is read once per task and reused for resubmissions; handle fetches a key
                // of its own when the service answers code 9000.
                String aesKey = getAesSecretKey();
                if (handle(task, aesKey, 0)) {
                    // 等待本次消费完成
                    while (!waitComplete(taskId)) {
                        if (retryTimes++ >= maxRetryTimes) {
                            String errorMsg = ResManager.loadKDString("调用个税服务的创建任务接口失败，已超过最大重试次数。", "TaxApiTaskDispatcher_1",
                                    "swc-hscs-business");
                            // 超过最大重试次数，标记任务失败
                            throw new KDBizException(errorMsg);
                        } else {
                            // 未完成且未超过最大重试次数，再次调用handle进行重试
                            handle(task, aesKey, 0);
                        }
                    }
                    consumed++;
                }
            } catch (Exception e) {
                logger.error("task execution failed, taskId={}, taxUnit={}", taskId, taxUnitId, e);
                String errorMsg = null;
                // Business exceptions already carry a localized message and are kept as they are;
                // any other exception is wrapped in the generic create-failure text.
                if (e instanceof KDBizException) {
                    errorMsg = e.getMessage();
                } else {
                    errorMsg = ResManager.loadKDString("调用个税服务的创建任务接口失败，失败信息如下：{0}", "TaxApiTaskDispatcher_0", "swc-hscs-business",
                            e.getMessage());
                }
                // 标记任务失败，记录失败原因
                handleFailData(task, errorMsg, "1", null);
            }
        }
    }

    /**
     * 更新任务数据
     * @param task 任务
     */
    private void updateTaskData(DynamicObject task) {
        // 1. 使用SWCDataServiceHelper的updateOne方法更新任务数据
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // updateOne writes the loaded task object back to hsas_taxcalapitask, including the fields
        // that handle set on it.
        helper.updateOne(task);
    }

    /**
     * 从缓存获取AES密钥，若无则通过refreshKey接口获取并缓存
     *
     * @return AES密钥
     */
    private String getAesSecretKey() {
        // 1. 获取 service_id，作为缓存key
        Map<String, String> serviceIdAndKey = getServiceIdAndKey();
        // Like getOrRefreshToken, this returns an empty key instead of throwing when credentials
        // or the lock are unavailable.
        if (serviceIdAndKey.isEmpty()) {
            logger.error("getAesSecretKey: serviceIdAndKey is empty, cannot get secret key");
            return "";
        }
        String serviceId = serviceIdAndKey.get("service_id");
        if (SWCStringUtils.isEmpty(serviceId)) {
            logger.error("getAesSecretKey: serviceId is empty");
            return "";
        }
        String decryptKey = serviceIdAndKey.get("decryptKey");
        // 2. 先从缓存获取未过期的密钥
        ISWCAppCache cache = SWCAppCache.get(CACHE_KEY_SECRETKEY);
        // The AES key is kept per service_id in a cache separate from the token.
        String cachedKey = cache.get(serviceId, String.class);
        if (SWCStringUtils.isNotEmpty(cachedKey)) {
            logger.info("getAesSecretKey: cache hit, serviceId={}", serviceId);
            return cachedKey;
        }
        // 3. 无缓存或已过期，使用分布式锁防止多实例并发请求
        String lockKey = "SWC_TAX_DIRECT_REFRESH_SECRETKEY_" + serviceId;
        // Same double-checked pattern as the token: the distributed lock, waited for up to 30
        // seconds, serializes refreshes across nodes, and the re-check inside it avoids a second
        // remote call.
        try (DLock lock = DLock.create(lockKey)) {
            if (!lock.tryLock(30000L)) {
                logger.error("getAesSecretKey: failed to acquire distributed lock, lockKey={}", lockKey);
                return "";
            }
            // 4. 获取锁后再次检查缓存
            cachedKey = cache.get(serviceId, String.class);
            if (SWCStringUtils.isNotEmpty(cachedKey)) {
                logger.info("getAesSecretKey: cache hit after acquiring lock, serviceId={}", serviceId);
                return cachedKey;
            }
            // 5. 缓存仍无值，调用 refreshKey 接口获取密钥
            logger.info("getAesSecretKey: cache miss, requesting secret key from refreshKey API");
            // getOrRefreshToken takes a lock under a different key, so fetching the token while
            // this lock is held does not wait on this lock.
            String accessToken = getOrRefreshToken();
            String taxApiUrl = TaxDirectServiceHelper.getTaxUrl();
            // access_token travels in the query string; the URL logged below is built without it.
            String url =
                    taxApiUrl + "/taxbot/v4/refreshKey" + "?access_token=" + accessToken + "&app_id=" + APP_ID + "&company_id=" + serviceId;
            String response;
            try {
                logger.info("getAesSecretKey request: url={}",
                        taxApiUrl + "/taxbot/v4/refreshKey?app_id=" + APP_ID + "&company_id=" + serviceId);
                // The refreshKey request has an empty text/plain body, since all parameters are in
                // the URL.
                response = postWithTextBody(url, "");
                logger.info("getAesSecretKey response");
            } catch (Exception e) {
                logger.error("getAesSecretKey: failed to call refreshKey API", e);
                String msg = ResManager.loadKDString("调用个税服务的刷新密钥接口失败，失败信息如下：{0}", "TaxApiTaskDispatcher_4", "swc-hscs-business",
                        e.getMessage());
                throw new KDBizException(msg);
            }
            JSONObject responseObj = JSONObject.parseObject(response);
            // Success here is the string code 0000; a null or failing response becomes a
            // KDBizException, which consumeTaxUnit stores as the task's failure message.
            if (responseObj == null || !SUCCESS_CODE.equals(responseObj.getString("code"))) {
                String errMsg = responseObj != null ? responseObj.getString("msg") : "response is null";
                logger.error("getAesSecretKey: refreshKey API returned error: {}", errMsg);
                String msg = ResManager.loadKDString("调用个税服务的刷新密钥接口失败，失败信息如下：{0}", "TaxApiTaskDispatcher_4", "swc-hscs-business",
                        errMsg);
                throw new KDBizException(msg);
            }
            // 6. refreshKey 返回的密钥需要用 AES 解密，解密密钥为 decryptKey
            String encryptedBody = responseObj.getString("body");
            // decryptKey comes from hsbs_taxcloudconnect through getServiceIdAndKey; the decrypted
            // result is the key handle uses to encrypt createreqparams.
            String secretKey = AESGCMUtils.decrypt(encryptedBody, decryptKey);
            // 7. 入缓存，有效期5天
            cache.put(serviceId, secretKey, SECRETKEY_EXPIRE_SECONDS);
            logger.info("getAesSecretKey: secret key cached, expires in {} seconds", SECRETKEY_EXPIRE_SECONDS);
            return secretKey;
        }
    }

    /**
     * 处理任务的核心逻辑：调用个税接口
     *
     * @param task      待处理的任务明细
     * @param aesKey    AES密钥
     * @param times     重试次数
     * @return true-处理成功，false-处理失败
     */
    private boolean handle(DynamicObject task, String aesKey, int times) {
        // times counts code 9000 answers: the first call passes 0 and each key refresh adds one,
        // so up to four create calls (times 0 to 3) go out; a fourth code 9000 answer marks the
        // task failed.
        if (times > 3) {
            return false;
        }
        logger.info("TaxApiTaskDispatcher.handle start, taskId={}", task.getLong("id"));
        try {
            // 1. 获取 service_id
            Map<String, String> serviceIdAndKey = getServiceIdAndKey();
            String accessToken = getOrRefreshToken();
            String serviceId = serviceIdAndKey.get("service_id");
            // 2. 获取 taskId（业务ID）和 taskCatalog（任务类型编码）
            String taskId = String.valueOf(task.getLong("id"));
            // Converting through Integer drops leading zeros, so a number stored as 03 is sent as
            // taskCatalog 3; a non-numeric number throws and becomes a KDBizException below.
            String taskCatalog = String.valueOf(Integer.valueOf(task.getString("tasktype.number")));
            String taxApiUrl = TaxDirectServiceHelper.getTaxUrl();
            String url = taxApiUrl
                    + "/taxbot/v4/create?taskId=" + taskId + "&company_id=" + serviceId + "&taskCatalog="
                    + taskCatalog + "&access_token=" + accessToken + "&app_id=" + APP_ID;
            // 3. 明文参数 → AES/GCM 加密 → text/plain 发送
            String encryptedBody = encryptData(task.getString("createreqparams"), aesKey);
            logger.info("start-invoke-create interface:{}",
                    taxApiUrl + "/taxbot/v4/create?taskId=" + taskId + "&company_id=" + serviceId + "&taskCatalog="
                            + taskCatalog);
            // 4. 发送 POST 请求
            String response = postWithTextBody(url, encryptedBody);
            logger.info("end-invoke-create interface:{}, response is:{}",
                    taxApiUrl + "/taxbot/v4/create?taskId=" + taskId + "&company_id=" + serviceId
                            + "&taskCatalog=" + taskCatalog, response);

            JSONObject responseObj = JSONObject.parseObject(response);
            // Code 9000 means the key was rejected; the recursive call takes its key from
            // getAesSecretKey, which returns the cached key while one is present and otherwise
            // asks refreshKey.
            if (responseObj != null && FAILCODE_NOPERMS.equals(responseObj.getString("code"))) {
                if (times >= 3) {
                    handleFailData(task, responseObj.getString("msg"), "1", null);
                    return false;
                }
                // 9000错误码表示密钥已失效，需要重新获取密钥后再次调用create接口
                logger.info("handle: received code=9000, retrying with latest secret key, times={}", times);
                //重新获取并缓存密钥，再次调用handle方法
                String newAesKey = getAesSecretKey();
                return handle(task, newAesKey, times + 1); // 递归调用，times+1 防止死循环
            }
            // Any code other than 0000 and 9000 marks the task failed here with the service's msg
            // and returns false, so consumeTaxUnit does not wait on it.
            if (responseObj != null && !SUCCESS_CODE.equals(responseObj.getString("code"))) {
                String errorMsg = responseObj.getString("msg");
                handleFailData(task, errorMsg, "1", null);
                return false;
            }
        } catch (Exception ex) {
            logger.error("TaxApiTaskDispatcher handle error", ex);
            String errorMsg = ResManager.loadKDString("调用个税服务的创建任务接口失败，失败信息如下：{0}", "TaxApiTaskDispatcher_0", "swc-hscs-business",
                    ex.getMessage());
            // Every exception is wrapped, including a KDBizException from getAesSecretKey, and its
            // message is placed inside the generic create-failure text.
            throw new KDBizException(errorMsg);
        }
        // 添加最新密钥
        task.set("secretkey", aesKey);
        // 修改最近修改时间
        task.set("modifytime", new Date());
        // 修改任务状态为已提交
        task.set("status", "10");
        // 设置已提交时间
        task.set("submittime", new Date());
        // 更新任务明细数据
        updateTaskData(task);
        // 记录提交到个税接口的任务日志
        addTaxDirectTaskRecord(task, "1", TaxDirectTaskStatusEnum.UNPROCESSED.getCode(), null, null);
        // The task is now in status 10 with submittime set, and waitComplete measures the submit
        // timeout from that time.
        logger.info("TaxApiTaskDispatcher.handle end, taskId={}", task.getLong("id"));
        return true;
    }

    /**
     * 以 text/plain 发送 POST 请求
     *
     * @param url      请求地址
     * @param textBody 请求体文本（密文）
     * @return 响应体文本
     * @throws IOException 网络异常
     */
    private String postWithTextBody(String url, String textBody) throws IOException {
        // A new client is built per request with one-hour connect and socket timeouts (3,600,000
        // ms); try-with-resources closes it, and the finally releases the request's connection.
        HttpPost post = new HttpPost(url);
        try (CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(
                        RequestConfig.custom().setConnectTimeout(3_600_000).setSocketTimeout(3_600_000).build())
                .build()) {
            StringEntity entity = new StringEntity(textBody, "UTF-8");
            entity.setContentType("text/plain");
            post.setEntity(entity);
            HttpResponse response = client.execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 becomes an IOException carrying the status and the
            // response body, which callers turn into localized messages.
            if (statusCode != 200) {
                String respBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                logger.error("postWithTextBody failed, statusCode={}, respBody={}", statusCode, respBody);
                throw new IOException("HTTP " + statusCode + ": " + respBody);
            }
            String respBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            logger.info("postWithTextBody success, statusCode={}", statusCode);
            return respBody;
        } finally {
            post.releaseConnection();
        }
    }



    /**
     * 添加个税任务的实时日志
     * @param task  任务明细
     * @param taskType  任务类型：1-创建任务，2-查询任务
     * @param taskStatus  任务状态
     * @param errorMsg  错误信息（处理失败时需要传入错误信息，其余情况传null）
     * @param acceptId  接收ID
     */
    private void addTaxDirectTaskRecord(DynamicObject task, String taskType, String taskStatus, String errorMsg, String acceptId) {
        TaxDirectTaskRecordEntity taxDirectTaskRecordEntity = new TaxDirectTaskRecordEntity();
        // taskType 1 is the create step and 2 the query step, matching the values passed by
        // handle, consumeTaxUnit and callBackQueryByAcceptId.
        taxDirectTaskRecordEntity.setTaskStatus(taskStatus);
        taxDirectTaskRecordEntity.setTaskType(taskType);
        taxDirectTaskRecordEntity.setDescription(errorMsg);
        taxDirectTaskRecordEntity.setTaskId(task.getLong("id"));
        taxDirectTaskRecordEntity.setTaxUnitId(task.getLong("taxunit.id"));
        // The period is the year followed by a two-digit month, so a yearmonth in the sixth month
        // gives a value ending in 06.
        taxDirectTaskRecordEntity.setBelongPeriod(SWCDateTimeUtils.format(task.getDate("yearmonth"), "yyyyMM"));
        taxDirectTaskRecordEntity.setStartTime(new Date());
        taxDirectTaskRecordEntity.setReciveId(acceptId);
        // Only failure records get an end time when created; pending records stay open until
        // updateOrAddTaskLog closes them.
        if(SWCStringUtils.isNotEmpty(errorMsg)) {
            taxDirectTaskRecordEntity.setEndTime(new Date());
        }
        List<TaxDirectTaskRecordEntity> dataList = new ArrayList<>(1);
        dataList.add(taxDirectTaskRecordEntity);
        // The record is always inserted; callers decide beforehand whether one already exists.
        TaxDirectTaskRecordHelper.saveTaxDirectTaskRecord(dataList);
    }

    /**
     * taskId 轮询回调接口根据 acceptId 进行查询结果
     *
     * @param taskId    任务ID
     * @param acceptId  接收ID
     * @return 返回结果map，包含 success 标识和错误消息
     */
    public Map<String, Object> callBackQueryByAcceptId(String taskId, String acceptId) {
        Map<String, Object> retMap = new HashMap<>(16);
        //根据taskId 查询任务
        DynamicObject taxTask = getTaskCatalogByTaskId(taskId);
        // A null or empty message means the query call succeeded; a non-empty one is the failure
        // text.
        String message = invokeTaxQueryService(taxTask, acceptId, 0);
        if (SWCStringUtils.isNotEmpty(message)) {
            // Task type 2 records the failure against the query step, and the acceptId is stored
            // on any new failure record.
            handleFailData(taxTask, message, "2", acceptId);
            retMap.put("success", false);
            retMap.put("message", message);
            return retMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        QFilter filter = new QFilter("taxcalapitask.id", "=", taxTask.getLong("id"));
        filter.and(new QFilter("taskstatus", "=", TaxDirectTaskStatusEnum.UNPROCESSED.getCode()));
        filter.and(new QFilter("reciveid", "=", acceptId));
        filter.and(new QFilter("tasktype", "=", "2"));
        // The count check keeps repeated callbacks with the same acceptId from adding duplicate
        // pending query records for one task.
        int count = helper.count(filter.toArray());
        if (0 == count) {
            addTaxDirectTaskRecord(taxTask, "2", TaxDirectTaskStatusEnum.UNPROCESSED.getCode(), null, acceptId);
        }
        retMap.put("success", true);
        retMap.put("message", null);
        return retMap;
    }

    /**
     * 回调接口根据acceptId查询
     * @param taxTask 任务Task
     * @param acceptId 接收ID
     * @param retrySize 重试次数
     */
    private String invokeTaxQueryService(DynamicObject taxTask, String acceptId, int retrySize) {
        long taxTaskId = taxTask.getLong("id");
        logger.info("invokeTaxQueryService start, taskId={},retrySize = {}", taxTaskId, retrySize);
        String message = null;
        try {
            // 根据查询间隔时间，在查询前等待指定时间
            int queryIntervalTime = taxTask.getInt("tasktype.queryintervaltime");
            if (queryIntervalTime > 0) {
                Thread.sleep(queryIntervalTime * 1000L);
            }
            String taxApiUrl = TaxDirectServiceHelper.getTaxUrl();
            Map<String, String> serviceIdAndKey = getServiceIdAndKey();
            String accessToken = getOrRefreshToken();
            // Unlike the create call, taskCatalog is sent here exactly as stored, with no numeric
            // conversion.
            String url = taxApiUrl + "/taxbot/v4/query?taskId=" + taxTaskId + "&company_id="
                    + serviceIdAndKey.get("service_id") + "&taskCatalog=" + taxTask.getString("tasktype.number") + "&accept_id="
                    + acceptId + "&access_token=" + accessToken + "&app_id=" + APP_ID;
            logger.info("start-invoke-query interface,url={}", taxApiUrl + "/taxbot/v4/query?taskId=" + taxTaskId
                    + "&company_id=" + serviceIdAndKey.get("service_id") + "&taskCatalog=" + taxTask.getString("tasktype.number") + "&accept_id=" + acceptId);
            String retStr = getWithTextBody(url);
            logger.info("end-invoke-query interface,response={}", retStr);
            JSONObject responseObj = JSONObject.parseObject(retStr);
            // A non-0000 code returns the service message at once without retrying; only
            // exceptions such as HTTP errors or timeouts are retried.
            if (responseObj != null && !"0000".equals(responseObj.getString("code"))) {
                String errorMsg = responseObj.getString("msg");
                return errorMsg;
            }
        } catch (Exception ex) {
            logger.error("invokeTaxQueryService error", ex);
            // retrySize counts failed attempts: 0 becomes 1 and retries, 1 becomes 2 and retries,
            // 2 becomes 3 and stops, so at most three attempts are made before the localized error
            // is returned.
            retrySize++;
            if (retrySize < 3) {
                message = invokeTaxQueryService(taxTask, acceptId, retrySize);
                return message;
            } else {
                message = ResManager.loadKDString("调用个税服务的查询接口失败，失败信息如下：{0}", "TaxApiTaskDispatcher_2", "swc-hscs-business",
                        ex.getMessage());
                return message;
            }
        }
        return message;
    }


    /**
     * 发送 GET 请求
     *
     */
    private String getWithTextBody(String url) throws IOException {
        // Same one-hour timeouts as postWithTextBody; the finally releases the request's
        // connection.
        CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(
                        RequestConfig.custom().setConnectTimeout(3_600_000).setSocketTimeout(3_600_000).build())
                .build();
        HttpGet get = new HttpGet(url);
        try {
            HttpResponse response = client.execute(get);
            // A non-200 status raises IOException, which invokeTaxQueryService treats as a
            // retryable failure.
            if(response.getStatusLine().getStatusCode() != 200 ){
                String respBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + ": " + respBody);
            }
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } finally {
           get.releaseConnection();
           client.close();
        }

    }

    /**
     * 根据taskID查询任务
     *
     * @param taskId 任务ID
     * @return 任务对象
     */
    private DynamicObject getTaskCatalogByTaskId(String taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // Long.valueOf throws NumberFormatException for a non-numeric taskId.
        QFilter filter = new QFilter("id", "=", Long.valueOf(taskId));
        // Returns null when no task has this id.
        DynamicObject taskObj = helper.queryOriginalOne(
                "id,tasktype.number,tasktype.queryintervaltime,taxunit.id,taxunit.name,yearmonth,bizdataparams",
                filter.toArray());
        return taskObj;
    }

    /**
     * 加密创建任务接口的请求参数
     *
     * @param requestparam 请求参数
     */
    private String encryptData(String requestparam, String aesKey) {
        // Encrypts the plaintext with the key from getAesSecretKey; the result is sent as the
        // request body.
        return AESGCMUtils.encrypt(requestparam, aesKey);
    }

    /**
     * 等待提交任务完成：状态达到50及以上返回true，超过任务类型的提交超时时间返回false
     *
     * @param taskId 任务id
     */
    private boolean waitComplete(long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // The row is reloaded by id on every poll, so status changes written elsewhere become
        // visible here.
        DynamicObject object = helper.queryOriginalOne("id,status,submittime,tasktype.submittimeout", taskId);
        LocalDateTime submitTime =
                object.getDate("submittime").toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // submittimeout is in seconds and counts from the task's submittime, not from the start of
        // this wait; each resubmission through handle sets a new submittime.
        long submittimeout = object.getInt("tasktype.submittimeout");
        // Statuses compare as strings: for status 10, comparing 50 to 10 is positive, so polling
        // continues; 50 gives 0, and any lexically greater value ends the wait.
        while ("50".compareTo(object.getString("status")) > 0) {
            // 超过本次的超时等待时间
            if (Duration.between(LocalDateTime.from(submitTime), LocalDateTime.now()).getSeconds() > submittimeout) {
                return false;
            }
            try {
                // 开始等待
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling goes on; an interrupt does not by
                // itself end the wait.
                Thread.currentThread().interrupt();
            }
            object = helper.queryOriginalOne("id,status,submittime,tasktype.submittimeout", taskId);
        }
        return true;
    }

    /**
     * 按 taxUnitId 和 状态=创建 取最早创建的一条任务
     */
    private DynamicObject fetchNextTask(long taxUnitId) {
        // Filtering on the unit id keeps a consumer on the unit it locked, and create status
        // leaves out tasks already submitted or failed.
        QFilter filter = new QFilter("status", "=", TaxCalApiTaskStatusEnum.CREATE.getCode()).and("taxunit.id",
                "=", taxUnitId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // loadOne returns an entity that handle can modify and save; the field list has to include
        // everything that handle and handleFailData read or set, such as bizdataparams and
        // secretkey.
        return helper.loadOne(
                "id,tasktype.number,tasktype.maxretrytimes,yearmonth,createreqparams,bizdataparams,secretkey,modifytime,status,submittime,taxunit.id"
                , filter.toArray(), "createtime asc");
    }

    /**
     * 任务或记录处理失败的通用处理方法
     */
    private void handleFailData(DynamicObject task, String errorMsg, String taskType, String acceptId) {
        logger.info("handleFailData start,taskId = {}", task.getLong("id"));
        // requiresNew runs the failure writes in their own transaction, so they commit or roll
        // back apart from any caller transaction.
        // The task row is marked failed in a transaction of its own, so a failing follow-up
        // below cannot undo it.
        TXHandle failTx = TX.requiresNew();
        try {
            markTaskFailed(task.getLong("id"), errorMsg);
        } catch (Exception ex) {
            logger.error("handleFailData markTaskFailed fail", ex);
            failTx.markRollback();
        } finally {
            failTx.close();
        }
        TXHandle tx = TX.requiresNew();
        try {
            long taskId = task.getLong("id");
            // Its records are written first, then the type-specific follow-up; any exception
            // rolls both back together and is only logged.
            updateOrAddTaskLog(task, errorMsg, taskType, acceptId);
            String taskTypeNumber = task.getString("tasktype.number");
            // Personal report tasks update declaration person records; tax calculation, special
            // deduction and pension report tasks go to handleTaxDirectCalFailData; other types
            // stop after the task and its record.
            if (TaxApiTaskTypeEnum.PERSON_REPORT.getCode().equals(taskTypeNumber)) {
                TaxDeclareHelper.updateTaxPersonRecordForFail(taskId, errorMsg);
            } else if (TaxApiTaskTypeEnum.TAX_CALCULATE.getCode().equals(taskTypeNumber) || TaxApiTaskTypeEnum.SPECIAL_DEDUCTION.getCode().equals(taskTypeNumber) || TaxApiTaskTypeEnum.PENSION_REPORT.getCode().equals(taskTypeNumber)) {
                handleTaxDirectCalFailData(task, errorMsg);
            }
        } catch (Exception ex) {
            logger.error("handleFailData fail", ex);
            tx.markRollback();
        } finally {
            tx.close();
        }
        logger.info("handleFailData end,taskId = {}", task.getLong("id"));
    }

    /**
     * 查询当前任务对应的未处理个税任务记录
     * 如果存在更新该个税任务记录为失败状态，否则新增一条失败记录
     */
    private void updateOrAddTaskLog(DynamicObject task, String errorMsg, String taskType, String acceptId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxdirecttaskrecord");
        QFilter filter = new QFilter("taxcalapitask.id", "=", task.getLong("id"));
        filter.and(new QFilter("tasktype", "=", taskType));
        filter.and(new QFilter("taskstatus", "=", TaxDirectTaskStatusEnum.UNPROCESSED.getCode()));
        // Loads every pending record of the given step for this task; there may be several, and
        // all of them are closed.
        DynamicObject[] dataArr = helper.load("id,taskstatus,description,endtime,modifytime", new QFilter[]{filter});
        String msg = errorMsg;
        // Messages longer than 255 characters are cut to the first 255 before being stored;
        // markTaskFailed cuts its own copy the same way.
        if (errorMsg != null && errorMsg.length() > 255) {
            msg = errorMsg.substring(0, 255);
        }
        if (dataArr != null && dataArr.length > 0) {
            for (DynamicObject logObj : dataArr) {
                logObj.set("taskstatus", TaxDirectTaskStatusEnum.FAILED.getCode());
                logObj.set("description", msg);
                logObj.set("endtime", new Date());
                logObj.set("modifytime", new Date());
            }
            helper.update(dataArr);
        } else {
            // With no pending record, for example when the failure happened before handle wrote
            // one, a new failed record is added instead.
            addTaxDirectTaskRecord(task, taskType, TaxDirectTaskStatusEnum.FAILED.getCode(), msg, acceptId);
        }
    }

    /**
     * 将任务标记为失败
     *
     * @param taskId 任务ID
     */
    private void markTaskFailed(long taskId, String reason) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxcalapitask");
        // The row is reloaded by id rather than taken from the caller's object, so only status,
        // message and modifytime change on the stored data.
        DynamicObject task = helper.loadSingle(taskId);
        String msg = reason;
        if (msg != null && msg.length() > 255) {
            msg = msg.substring(0, 255);
        }
        // When no row has this id, nothing is written.
        if (task != null) {
            task.set("status", TaxCalApiTaskStatusEnum.FAILED.getCode());
            task.set("message", msg);
            task.set("modifytime", new Date());
            helper.updateOne(task);
        }
    }

    /**
     * 处理个税计算相关任务失败的情况，更新对应的hsas_calperson失败状态并记录异常数据
     */
    private void handleTaxDirectCalFailData(DynamicObject task, String errorMsg) {
        //解析bizdataparams参数获取计算人员ID列表和薪酬核算单ID   {"calRecordId":"218938699835440128","calTaskId":"218938699798747136","calBatchId":"218938700060499968","calPersonIdList":"234"}
        String bizDataParamsJson = task.getString("bizdataparams");
        // 如果bizdataparams为空，直接返回
        if (SWCStringUtils.isEmpty(bizDataParamsJson)) {
            return;
        }
        // The JSON becomes a raw map whose values may be strings or numbers; each value is turned
        // into text before parsing.
        Map<String, Object> bizDataParams = SerializationUtils.fromJsonString(bizDataParamsJson, Map.class);
        // 如果解析后的bizDataParams为空，直接返回
        if (bizDataParams == null) {
            return;
        }
        String calPersonIdStr = Objects.toString(bizDataParams.get("calPersonIdList"), null);
        // 如果calPersonIdStr为空，直接返回
        if (SWCStringUtils.isEmpty(calPersonIdStr)) {
            return;
        }
        // calRecordId must be present and numeric; otherwise Long.valueOf throws and the catch in
        // handleFailData rolls back the whole failure transaction.
        Long calRecordId = Long.valueOf(String.valueOf(bizDataParams.get("calRecordId")));
        // Example: calPersonIdList "11, 12," splits into "11" and " 12" (split drops trailing
        // empty parts), which trim to keys 11 and 12, each mapped to the same error message.
        String[] idArr = calPersonIdStr.split(",");
        Map<Long, String> errorMap = new HashMap<>(idArr.length);
        for (String id : idArr) {
            if (SWCStringUtils.isNotEmpty(id)) {
                errorMap.put(Long.valueOf(id.trim()), errorMsg);
            }
        }
        // 如果errorMap为空，直接返回
        if (errorMap.isEmpty()) {
            return;
        }
        // The cache name is built from the record id, so record 42 gives SWC_CAL_42; it is handed
        // to CalService for its error handling.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        String calTaskIdStr = String.valueOf(bizDataParams.get("calTaskId"));
        String calRecordIdStr = String.valueOf(calRecordId);
        String calBatchIdStr = String.valueOf(bizDataParams.get("calBatchId"));
        // CalService is built from the calculation task, record and batch ids carried in
        // bizdataparams, with false and an empty map as its remaining arguments.
        CalService calService = new CalService(calTaskIdStr,calRecordIdStr,calBatchIdStr,false,new HashMap<>(0));
        // 1. 更新异常数据记录
        calService.handleCheckErrorData(errorMap, appCache, "preTaxCal", null, false);
        // 2. 同步更新核算人员的个税直算状态为异常
        updateCalPersonTaxDirectCalStatus(errorMap.keySet());
    }

    /**
     * 根据calpersonId列表,更新hsas_calperson的个税直算状态为异常
     *
     * @param calPersonIds 核算人员ID集合
     */
    private void updateCalPersonTaxDirectCalStatus(Collection<Long> calPersonIds) {
        // Nothing is loaded or written for a null or empty set.
        if (calPersonIds == null || calPersonIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // All persons are read with a single in filter and written back in a single update call.
        DynamicObject[] calPersonArray = calPersonHelper.load("id,taxdirectcalstatus", new QFilter[]{new QFilter("id", "in", calPersonIds)});
        for (DynamicObject calPerson : calPersonArray) {
            // Every loaded person gets status 4, whatever its previous status was.
            calPerson.set("taxdirectcalstatus", "4");
        }
        calPersonHelper.update(calPersonArray);
    }
}
