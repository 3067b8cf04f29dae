/*
 * The start: does the platform's part for one call of the module. It reads a world file
 * (context, settings, store data, SQL rows, cache values and the call), calls the entry by
 * reflection, waits until every stand-in pool, queue and dispatched job is idle, and prints JSON:
 * the return value, the rows of every entity and SQL table written, the MQ messages published
 * to queues that no consumer of the module listens on, the notices sent and the errors logged.
 */
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.swc.hsbp.common.cache.SWCAppCache;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: host.Launcher world.json");
            System.exit(2);
        }
        String world = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        Map<String, Object> out = run(world);
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat,
            SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue));
        System.exit(0);
    }

    /** Runs the world's call on a fresh stand-in platform and returns what the launcher prints. */
    public static synchronized Map<String, Object> run(String worldJson) throws Exception {
        JSONObject world = JSON.parseObject(worldJson);
        DataStore.clear();
        Sql.reset();
        SWCAppCache.reset();
        Output.clear();
        Settings.clear();

        JSONObject context = world.getJSONObject("context");
        long userId = context == null ? 1L : context.getLongValue("userId");
        String traceId = context == null || context.getString("traceId") == null ? "trace" : context.getString("traceId");
        RequestContext.setRoot(new RequestContext(userId, traceId));
        Settings.putAll(plainMap(world.getJSONObject("settings")));
        if (Settings.get("taxCloud") != null) {
            Settings.putAll(Map.of("taxUrl", TaxCloudServer.start()));
        }
        JSONObject data = world.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                List<DynamicObject> rows = new ArrayList<>();
                for (Object row : data.getJSONArray(entity)) {
                    rows.add(DataStore.fromJson(entity, plainMap((JSONObject) row)));
                }
                DataStore.save(entity, rows);
            }
        }
        JSONArray sql = world.getJSONArray("sql");
        if (sql != null) {
            for (Object stmt : sql) {
                Sql.update(String.valueOf(stmt), null);
            }
        }
        JSONObject cache = world.getJSONObject("cache");
        if (cache != null) {
            Map<String, Map<String, Object>> regions = new LinkedHashMap<>();
            cache.forEach((region, entries) -> regions.put(region, plainMap((JSONObject) entries)));
            SWCAppCache.load(regions);
        }
        DataStore.clearWritten();
        Sql.clearWritten();

        Map<String, Object> out = new LinkedHashMap<>();
        try {
            out.put("return", plain(call(world.getJSONObject("call"))));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            Output.error("call failed: " + cause, cause);
            out.put("thrown", String.valueOf(cause.getMessage() == null ? cause : cause.getMessage()));
        }
        if (!Workers.awaitIdle(600_000L)) {
            Output.error("the stand-in workers did not get idle in time", null);
        }
        Map<String, Object> rows = new LinkedHashMap<>();
        DataStore.written().forEach((entity, objs) -> rows.put(entity, plain(objs)));
        out.put("data", rows);
        out.put("sql", plain(Sql.written()));
        out.put("messages", plain(new ArrayList<>(Output.MESSAGES)));
        out.put("notices", plain(new ArrayList<>(Output.NOTICES)));
        out.put("errors", new ArrayList<>(Output.ERRORS));
        return out;
    }

    private static Object call(JSONObject call) throws Exception {
        Class<?> cls = Class.forName(call.getString("class"));
        String name = call.getString("method");
        JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
        Object target = null;
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                method = m;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(cls.getName() + "." + name + " with " + args.size() + " arguments");
        }
        if (!Modifier.isStatic(method.getModifiers()) && call.getString("factory") != null) {
            target = cls.getMethod(call.getString("factory")).invoke(null);
        } else if (!Modifier.isStatic(method.getModifiers())) {
            JSONArray ctorArgs = call.getJSONArray("new") == null ? new JSONArray() : call.getJSONArray("new");
            for (Constructor<?> c : cls.getConstructors()) {
                if (c.getParameterCount() == ctorArgs.size()) {
                    target = c.newInstance(convertAll(c, ctorArgs));
                }
            }
            if (target == null) {
                throw new NoSuchMethodException(cls.getName() + " constructor with " + ctorArgs.size() + " arguments");
            }
        }
        return method.invoke(target, convertAll(method, args));
    }

    private static Object[] convertAll(Executable exe, JSONArray args) {
        Type[] types = exe.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = convert(args.get(i), types[i], exe.getParameterTypes()[i]);
        }
        return values;
    }

    /** A JSON argument as the declared (generic) parameter type; integral numbers as Long, dates as Date. */
    private static Object convert(Object json, Type type, Class<?> raw) {
        if (json == null) {
            if (raw == RequestContext.class) {
                return RequestContext.get();
            }
            return raw == MessageAcker.class ? null : (raw == boolean.class ? false : null);
        }
        if (raw == String.class) {
            return String.valueOf(json);
        }
        boolean generic = type instanceof ParameterizedType;
        if (generic) {
            for (Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
                generic &= !(arg == Object.class || arg == String.class || arg.getTypeName().equals("?"));
            }
        }
        Object value = fromJson(json);
        if (!generic && (raw.isInstance(value) || raw == Object.class)) {
            return value;
        }
        return fromJson(JSON.parseObject(JSON.toJSONString(json), type));
    }

    private static Map<String, Object> plainMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (json != null) {
            json.forEach((k, v) -> map.put(k, fromJson(v)));
        }
        return map;
    }

    /**
     * Walks parsed JSON: integral numbers become Long, "yyyy-MM-dd" texts Date, and an object
     * {"$enum": "<enum class>.<CONSTANT>"} that enum constant (for values that the module's
     * messages carry as objects).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object fromJson(Object v) {
        if (v instanceof Map && ((Map<?, ?>) v).size() == 1 && ((Map<?, ?>) v).get("$enum") instanceof String) {
            String name = (String) ((Map<?, ?>) v).get("$enum");
            int dot = name.lastIndexOf('.');
            try {
                return Enum.valueOf((Class<Enum>) Class.forName(name.substring(0, dot)), name.substring(dot + 1));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no enum " + name, e);
            }
        }
        if (v instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<Object, Object>) v).forEach((k, e) -> map.put(k, fromJson(e)));
            return map;
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<Object>) v).forEach(e -> list.add(fromJson(e)));
            return list;
        }
        if (v instanceof Integer || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Values.toDate(v);
        }
        return v;
    }

    /** A value as plain JSON: objects as their property maps, dates as text. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) v).values().forEach((k, e) -> map.put(k, plain(e)));
            return map;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, e) -> map.put(String.valueOf(k), plain(e)));
            return map;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) v).forEach(e -> list.add(plain(e)));
            return list;
        }
        if (v instanceof Object[]) {
            return plain(java.util.Arrays.asList((Object[]) v));
        }
        if (v instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        if (v == null || v instanceof Number || v instanceof String || v instanceof Boolean) {
            return v;
        }
        if (v.getClass().isEnum()) {
            return ((Enum<?>) v).name();
        }
        return plain(JSON.toJSON(v));
    }
}
