/*
 * Part of the host-platform stand-in: the runner's "calls" command, several calls in one process (so
 * that they share the in-process caches and background threads), e.g. a service run and its later
 * reads.  ./run calls ARGS.json
 * ARGS: {"data": DATA, "calls": [{"call": CLASS|app.Service, "method", "args": [...], "wait": ms},
 *                                {"on": "$N", "method", "args": [...]},
 *                                {"op": ENTITY, "key": OPKEY, "rows": [...], "plugins": [...], "option": {}}]}
 * "wait" sleeps before the call; "on" calls a method on the result of call N; "op" runs an operation
 * on new rows (stored rows of the entity stay; a row giving only its "id" is the stored row) and gives
 * its success and errors; an argument "$N" is the result of call N (the object itself where it fits the
 * parameter), and "$Nsuffix" that result as text followed by the suffix.
 */
package kd.bos.stub;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class CallsCommand {
    private static final Pattern REF = Pattern.compile("\\$(\\d+)(.*)", Pattern.DOTALL);

    private CallsCommand() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject spec = Runner.read(args[0]);
        Runner.load(spec.getJSONObject("data"));
        List<Object> results = new ArrayList<>();
        JSONArray calls = spec.getJSONArray("calls");
        for (int i = 0; i < calls.size(); i++) {
            JSONObject c = calls.getJSONObject(i);
            if (c.getLongValue("wait") > 0) {
                Thread.sleep(c.getLongValue("wait"));
            }
            JSONArray a = new JSONArray();
            for (Object v : c.getJSONArray("args") == null ? new JSONArray() : c.getJSONArray("args")) {
                a.add(ref(v, results));
            }
            Object r;
            if (c.containsKey("on")) {
                Object target = ref(c.getString("on"), results);
                r = invoke(target, c.getString("method"), a);
            } else if (c.containsKey("op")) {
                r = op(c);
            } else {
                JSONObject one = new JSONObject();
                one.put("args", a);
                List<Object> rs = Runner.call(c.getString("call"), c.getString("method"), one);
                r = rs.get(rs.size() - 1);
            }
            results.add(r);
            System.out.println(i + ": " + Runner.print(r));
        }
    }

    private static Map<String, Object> op(JSONObject c) throws Exception {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object row : c.getJSONArray("rows")) {
            JSONObject o = new JSONObject();
            o.put("entity", c.getString("op"));
            boolean stored = ((JSONObject) row).keySet().equals(Set.of("id"));
            o.put(stored ? "id" : "data", stored ? ((JSONObject) row).get("id") : row);
            objs.add((DynamicObject) Runner.value(DynamicObject.class, DynamicObject.class, o));
        }
        List<Object> parts = new ArrayList<>();
        for (Object name : c.getJSONArray("plugins")) {
            parts.add(Class.forName(name.toString()).getDeclaredConstructor().newInstance());
        }
        OperateOption option = OperateOption.create();
        if (c.getJSONObject("option") != null) {
            c.getJSONObject("option").forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        OperationResult result = Operation.run(c.getString("op"), c.getString("key"), objs.toArray(new DynamicObject[0]), option, parts);
        List<String> errors = new ArrayList<>();
        for (OperateErrorInfo e : result.getAllErrorInfo()) {
            errors.add(e.getMessage());
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", result.isSuccess());
        r.put("errors", errors);
        return r;
    }

    private static Object ref(Object v, List<Object> results) {
        Matcher m = v instanceof String ? REF.matcher((String) v) : null;
        if (m == null || !m.matches()) {
            return v;
        }
        Object r = results.get(Integer.parseInt(m.group(1)));
        return m.group(2).isEmpty() ? r : r + m.group(2);
    }

    private static Object invoke(Object target, String name, JSONArray a) throws Exception {
        Method m = (Method) Runner.pick(target.getClass().getMethods(), name, a);
        m.setAccessible(true);
        return m.invoke(target, Runner.convert(m, a));
    }
}
