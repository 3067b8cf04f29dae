/*
 * Stand-in for the tax cloud that the tax API task dispatcher calls over HTTP: a small local HTTP
 * server on a loopback port, started by the launcher when the world has the setting "taxCloud"
 * (true, or {"callbackDelay": seconds}, default 1). Tenants are the hsbs_taxcloudconnect rows of
 * the store (serviceid, servicekey, decryptkey). It issues access tokens for a tenant's id and key,
 * issues AES keys (sent encrypted with the tenant's decryptkey), takes create requests whose body
 * is encrypted with the issued key (code 9000 when it can't be decrypted), refuses a request that
 * holds no persons, and for an accepted one calls back the hsas app after the delay with the task
 * id and a new accept id, which the query endpoint then knows.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import host.service.IHSASService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.encrypt.util.AESGCMUtils;

public final class TaxCloudServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** access token -> tenant (service id) */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    /** tenant -> AES key last issued */
    private static final Map<String, String> KEYS = new ConcurrentHashMap<>();
    /** accept id -> task id */
    private static final Map<String, String> ACCEPTED = new ConcurrentHashMap<>();
    private static HttpServer server;

    private TaxCloudServer() {
    }

    /** Starts the server once, forgets what earlier runs were given, and returns its base URL. */
    public static synchronized String start() throws IOException {
        TOKENS.clear();
        KEYS.clear();
        ACCEPTED.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "tax-cloud");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", TaxCloudServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        Object answer;
        if (path.endsWith("/cloud_auth/refresh_token.do")) {
            answer = token(params(body));
        } else if (tenant(query) == null) {
            answer = fail("1001", "invalid access token");
        } else if (path.endsWith("/taxbot/v4/refreshKey")) {
            answer = refreshKey(tenant(query));
        } else if (path.endsWith("/taxbot/v4/create")) {
            answer = create(tenant(query), query.get("taskId"), body);
        } else if (path.endsWith("/taxbot/v4/query")) {
            answer = query.get("taskId") != null && query.get("taskId").equals(ACCEPTED.get(query.get("accept_id")))
                ? ok(null) : fail("1004", "unknown accept_id for the task");
        } else {
            answer = null;
        }
        byte[] out = (answer == null ? "not found" : JSON.toJSONString(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object token(Map<String, String> form) {
        DynamicObject tenant = tenantRow(form.get("service_id"));
        if (tenant == null || !Values.eq(tenant.getString("servicekey"), form.get("service_key"))) {
            Map<String, Object> answer = new HashMap<>();
            answer.put("code", 401);
            answer.put("msg", "invalid service_id or service_key");
            return answer;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, form.get("service_id"));
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", 0);
        answer.put("data", Map.of("access_token", token));
        return answer;
    }

    private static Object refreshKey(String serviceId) {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        String key = Base64.getEncoder().encodeToString(raw);
        KEYS.put(serviceId, key);
        return ok(AESGCMUtils.encrypt(key, tenantRow(serviceId).getString("decryptkey")));
    }

    private static Object create(String serviceId, String taskId, String body) {
        JSONObject request;
        try {
            request = JSON.parseObject(AESGCMUtils.decrypt(body, KEYS.getOrDefault(serviceId, "")));
        } catch (RuntimeException e) {
            return fail("9000", "secret key expired");
        }
        JSONArray persons = request == null ? null : request.getJSONArray("persons");
        if (persons == null || persons.isEmpty()) {
            return fail("2001", "the task holds no persons");
        }
        String acceptId = UUID.randomUUID().toString();
        ACCEPTED.put(acceptId, taskId);
        Object setting = Settings.get("taxCloud");
        long delay = setting instanceof Map && ((Map<?, ?>) setting).get("callbackDelay") != null
            ? Values.toLong(((Map<?, ?>) setting).get("callbackDelay")) : 1L;
        Workers.QUEUE.execute(Workers.track(() -> {
            try {
                Thread.sleep(delay * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            IHSASService.taxCloudCallback(new Object[] {taskId, acceptId});
        }));
        return ok(Map.of("accept_id", acceptId));
    }

    private static String tenant(Map<String, String> query) {
        String serviceId = TOKENS.get(String.valueOf(query.get("access_token")));
        return serviceId != null && serviceId.equals(query.get("company_id")) && "AIHR".equals(query.get("app_id"))
            ? serviceId : null;
    }

    private static DynamicObject tenantRow(String serviceId) {
        List<DynamicObject> rows = DataStore.find("hsbs_taxcloudconnect",
            new QFilter[] {new QFilter("serviceid", "=", serviceId)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<String, Object> ok(Object body) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", "0000");
        answer.put("msg", "success");
        answer.put("body", body);
        return answer;
    }

    private static Map<String, Object> fail(String code, String msg) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }

    private static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
