/*
 * Part of the host-platform stand-in: the runner that does the platform's part for one job. It loads
 * a JSON data file into the database (the rows of each named entity replace that entity's rows),
 * creates the named class, calls it as the platform would and prints the result.
 *   call CLASS|app.Service METHOD ARGS.json  ARGS: {"data": DATA, "new": [ctor args], "args": [...],
 *                                                  "then": [{"method", "args"}]}
 *   op ENTITY OPKEY DATA.json PLUGIN...    DATA: {"<entity>": [rows], "sql": [...], "option": {name: value}}
 *   NAME ...                               runs kd.bos.stub.NameCommand.main with the other arguments
 */
package kd.bos.stub;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Builds entity objects straight from JSON rows and calls the named class by reflection, choosing
 * among overloads by argument count and then by how well the JSON values fit the parameter types,
 * rather than going through the platform's form or service layers.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: run call CLASS METHOD ARGS.json | op ENTITY OPKEY DATA.json PLUGIN...");
            System.exit(2);
        }
        switch (args[0]) {
            case "call":
                for (Object r : call(args[1], args[2], read(args[3]))) {
                    System.out.println(print(r));
                }
                break;
            case "op":
                JSONObject data = read(args[3]);
                List<Object> parts = new ArrayList<>();
                for (int i = 4; i < args.length; i++) {
                    parts.add(Class.forName(args[i]).getDeclaredConstructor().newInstance());
                }
                List<DynamicObject> objs = new ArrayList<>();
                OperationResult result = op(args[1], args[2], data, parts, objs);
                for (OperateErrorInfo e : result.getAllErrorInfo()) {
                    System.out.println("ERROR " + e.getMessage());
                }
                System.out.println("success: " + result.isSuccess());
                for (DynamicObject o : objs) {
                    DynamicObject saved = o.getPkValue() == null ? null : Store.loadSingle(args[1], o.getPkValue());
                    System.out.println(print(saved == null ? o : saved));
                }
                break;
            default:
                String cmd = "kd.bos.stub." + Character.toUpperCase(args[0].charAt(0)) + args[0].substring(1) + "Command";
                Class.forName(cmd).getMethod("main", String[].class).invoke(null, (Object) java.util.Arrays.copyOfRange(args, 1, args.length));
        }
    }

    public static JSONObject read(String file) throws java.io.IOException {
        return JSON.parseObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** Loads a data file: runs its "sql", then replaces the rows of each entity it names. */
    public static Map<String, List<DynamicObject>> load(JSONObject data) {
        Map<String, List<DynamicObject>> loaded = new LinkedHashMap<>();
        if (data == null) {
            return loaded;
        }
        JSONArray sql = data.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            Db.update(sql.getString(i));
        }
        for (String entity : data.keySet()) {
            if (MetaLoader.exists(entity)) {
                List<DynamicObject> objs = build(entity, data.getJSONArray(entity));
                for (DynamicObject o : objs) {
                    Store.save(o);
                }
                loaded.put(entity, objs);
            }
        }
        return loaded;
    }

    /** New objects of an entity from JSON rows, after the entity's stored rows are removed. */
    public static List<DynamicObject> build(String entity, JSONArray rows) {
        MainEntityType type = MetaLoader.get(entity);
        Store.clear(type);
        List<DynamicObject> objs = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            objs.add(fill(type, rows.getJSONObject(i)));
        }
        return objs;
    }

    private static DynamicObject fill(DynamicObjectType type, JSONObject row) {
        DynamicObject o = (DynamicObject) type.createInstance();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection items = o.getDynamicObjectCollection(p.getName());
                for (Object id : (JSONArray) e.getValue()) {
                    items.addNew().set("fbasedataid", id);
                }
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection items = o.getDynamicObjectCollection(p.getName());
                for (Object item : (JSONArray) e.getValue()) {
                    DynamicObject r = fill(((DynamicCollectionProperty) p).getItemType(), (JSONObject) item);
                    if (r.containsProperty("seq") && !((JSONObject) item).containsKey("seq")) {
                        r.set("seq", items.size() + 1); // rows are numbered as the form numbers them
                    }
                    items.add(r);
                }
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
        return o;
    }

    /** Runs an operation on the rows the data file gives for the entity; other entities are loaded. */
    public static OperationResult op(String entity, String opKey, JSONObject data, List<Object> parts, List<DynamicObject> objs) {
        JSONObject rest = new JSONObject(new LinkedHashMap<>(data));
        JSONArray rows = (JSONArray) rest.remove(entity);
        load(rest);
        objs.addAll(build(entity, rows));
        OperateOption option = OperateOption.create();
        JSONObject vars = data.getJSONObject("option");
        if (vars != null) {
            vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        return Operation.run(entity, opKey, objs.toArray(new DynamicObject[0]), option, parts);
    }

    /** Calls a method (static, or on an instance made with "new"), then each "then" call on it. */
    public static List<Object> call(String target, String method, JSONObject spec) throws Exception {
        List<Object> results = new ArrayList<>();
        load(spec.getJSONObject("data"));
        String service = target.contains(".") ? DispatchServiceHelper.serviceClass(target.substring(0, target.indexOf('.')),
                target.substring(target.indexOf('.') + 1)) : null;
        if (service != null) {
            JSONArray a = spec.getJSONArray("args") == null ? new JSONArray() : spec.getJSONArray("args");
            Object[] values = convert(pick(Class.forName(service).getMethods(), method, a), a);
            // The cloud passed to invokeBizService is fixed as "mpscmm" whatever TARGET is; only
            // the app and the service come from TARGET, split at its first dot.
            results.add(DispatchServiceHelper.invokeBizService("mpscmm", target.substring(0, target.indexOf('.')),
                    target.substring(target.indexOf('.') + 1), method, values));
            return results;
        }
        Class<?> cls = Class.forName(target);
        Object instance = null;
        JSONArray ctorArgs = spec.getJSONArray("new");
        List<JSONObject> calls = new ArrayList<>();
        JSONObject first = new JSONObject();
        first.put("method", method);
        first.put("args", spec.getJSONArray("args"));
        calls.add(first);
        JSONArray then = spec.getJSONArray("then");
        for (int i = 0; then != null && i < then.size(); i++) {
            calls.add(then.getJSONObject(i));
        }
        for (JSONObject c : calls) {
            JSONArray args = c.getJSONArray("args") == null ? new JSONArray() : c.getJSONArray("args");
            Method m = (Method) pick(cls.getMethods(), c.getString("method"), args);
            if (!Modifier.isStatic(m.getModifiers()) && instance == null) {
                JSONArray a = ctorArgs == null ? new JSONArray() : ctorArgs;
                Constructor<?> ctor = (Constructor<?>) pick(cls.getConstructors(), null, a);
                instance = ctor.newInstance(convert(ctor, a));
            }
            results.add(m.invoke(Modifier.isStatic(m.getModifiers()) ? null : instance, convert(m, args)));
        }
        return results;
    }

    /** The method or constructor for the arguments: by their count, then the first whose parameter types they fit. */
    public static Executable pick(Executable[] all, String name, List<Object> args) {
        Executable chosen = null;
        for (Executable e : all) {
            if ((name == null || e.getName().equals(name)) && e.getParameterCount() == args.size()
                    && (chosen == null || rank(e, args) < rank(chosen, args))) {
                chosen = e;
            }
        }
        if (chosen == null) {
            throw new IllegalArgumentException("no " + name + " with " + args.size() + " arguments");
        }
        return chosen;
    }

    private static int rank(Executable e, List<Object> args) {
        return (fits(e, args) ? 0 : 2) + (e.getParameterCount() > 0 && e.getParameterTypes()[0] == DynamicObjectType.class ? 1 : 0);
    }

    private static boolean fits(Executable e, List<Object> args) {
        for (int i = 0; i < args.size(); i++) {
            Class<?> p = e.getParameterTypes()[i];
            Object v = args.get(i);
            boolean many = p.isArray() || Collection.class.isAssignableFrom(p);
            if (v == null ? p.isPrimitive() : v instanceof JSONArray ? !many && !p.isAssignableFrom(JSONArray.class)
                    : v instanceof JSON || v instanceof String || v instanceof Number || v instanceof Boolean ? many
                    : !p.isInstance(v)) {
                return false;
            }
        }
        return true;
    }

    static Object[] convert(Executable e, JSONArray args) {
        Object[] values = new Object[args.size()];
        Type[] types = e.getGenericParameterTypes();
        for (int i = 0; i < values.length; i++) {
            values[i] = value(e.getParameterTypes()[i], types[i], args.get(i));
        }
        return values;
    }

    /** A JSON argument as the parameter type: entities by name, data by {"entity","id"}, DataSets by fields and rows. */
    public static Object value(Class<?> cls, Type type, Object v) {
        if (v == null || !(v instanceof JSON) && cls.isInstance(v)) {
            return v;
        }
        if (v instanceof JSONArray && (cls.isArray() || Collection.class.isAssignableFrom(cls) && type instanceof ParameterizedType)) {
            Type item = cls.isArray() ? cls.getComponentType() : ((ParameterizedType) type).getActualTypeArguments()[0];
            Collection<Object> items = Set.class.isAssignableFrom(cls) ? new LinkedHashSet<>() : new ArrayList<>();
            for (Object o : (JSONArray) v) {
                items.add(value(raw(item), item, o));
            }
            if (cls.isArray()) {
                Object array = java.lang.reflect.Array.newInstance(cls.getComponentType(), items.size());
                int i = 0;
                for (Object o : items) {
                    java.lang.reflect.Array.set(array, i++, o);
                }
                return array;
            }
            return items;
        }
        if (v instanceof JSONObject && Map.class.isAssignableFrom(cls) && type instanceof ParameterizedType) {
            Type[] kv = ((ParameterizedType) type).getActualTypeArguments();
            Map<Object, Object> map = new LinkedHashMap<>();
            ((JSONObject) v).forEach((k, o) -> map.put(value(raw(kv[0]), kv[0], k), value(raw(kv[1]), kv[1], o)));
            return map;
        }
        if (DynamicObjectType.class.isAssignableFrom(cls)) {
            return MetaLoader.get(v.toString());
        }
        if (cls == DynamicObject.class) {
            JSONObject o = (JSONObject) v;
            return o.containsKey("id") && o.size() == 2 ? Store.loadSingle(o.getString("entity"), o.get("id"))
                    : fill(MetaLoader.get(o.getString("entity")), o.getJSONObject("data"));
        }
        if (cls == DataSet.class) {
            JSONObject o = (JSONObject) v;
            JSONObject fields = o.getJSONObject("fields");
            List<Field> list = new ArrayList<>();
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                list.add(new Field(f.getKey(), dataType(f.getValue().toString())));
            }
            List<Object[]> rows = new ArrayList<>();
            JSONArray rs = o.getJSONArray("rows");
            for (int i = 0; rs != null && i < rs.size(); i++) {
                Object[] row = rs.getJSONArray(i).toArray();
                for (int j = 0; j < row.length; j++) {
                    row[j] = list.get(j).getDataType().convertValue(row[j]);
                }
                rows.add(row);
            }
            return DataSet.of(new RowMeta(list.toArray(new Field[0])), rows);
        }
        return JSON.parseObject(JSON.toJSONString(v), type);
    }

    private static Class<?> raw(Type type) {
        return type instanceof Class ? (Class<?>) type : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
    }

    private static DataType dataType(String name) {
        switch (name.toLowerCase()) {
            case "long": return DataType.LongType;
            case "integer": case "int": return DataType.IntegerType;
            case "bigdecimal": case "decimal": return DataType.BigDecimalType;
            case "boolean": return DataType.BooleanType;
            case "date": return DataType.DateType;
            default: return DataType.StringType;
        }
    }

    /** Printable form of a result: entities as their values, DataSets as columns and rows, else JSON. */
    public static String print(Object r) {
        if (r instanceof String) {
            return (String) r;
        }
        if (r instanceof DataSet) {
            DataSet ds = (DataSet) r;
            StringBuilder sb = new StringBuilder(String.join("\t", ds.getRowMeta().getFieldNames()));
            for (Row row : ds) {
                sb.append('\n');
                for (int i = 0; i < ds.getRowMeta().getFieldCount(); i++) {
                    sb.append(i > 0 ? "\t" : "").append(row.get(i));
                }
            }
            return sb.toString();
        }
        return JSON.toJSONString(plain(r), SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object r) {
        if (r instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) r;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
                Object v = p instanceof DynamicCollectionProperty ? o.get(p.getName()) : o.getRaw(p.getName());
                map.put(p.getName(), plain(v));
            }
            return map;
        }
        if (r instanceof IDataEntityProperty) {
            IDataEntityProperty p = (IDataEntityProperty) r;
            return p.getParent().getName() + "." + p.getName() + (p.getDisplayName() == null ? "" : " (" + p.getDisplayName() + ")");
        }
        if (r instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) r) {
                list.add(plain(o));
            }
            return list;
        }
        if (r instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) r).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return r;
    }
}
