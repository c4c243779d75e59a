/*
 * Part of the host-platform stand-in: builds entity types from metadata/<entity>.json on the
 * classpath. Format: {"name", "caption", "kind": bill|basedata|query, "table", "pk": long|string,
 * "fields": {name: "type" | "type:refEntity" | {"type", "entity", "caption", "column", "scale", "items": {value: name}}},
 * "entries": {name: {"table", "caption", "fields", "entries"}}}. Columns default to "f" + name; the
 * key columns are fid (entity), fentryid (entry), fdetailid (sub-entry), fpkid (multi base data).
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.*;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Builds entity types from JSON files on the classpath instead of the platform's deployed
 * metadata, and caches each type by name; fresh skips the cache. Only the main entity's key can be
 * a string, while entry and sub-entry keys are always long.
 */
public final class MetaLoader {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final String[] KEY_COLUMNS = {"fid", "fentryid", "fdetailid", "fsubdetailid"};

    private MetaLoader() {
    }

    public static boolean exists(String entity) {
        return TYPES.containsKey(entity) || MetaLoader.class.getClassLoader().getResource("metadata/" + entity + ".json") != null;
    }

    public static MainEntityType get(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t != null) {
            return t;
        }
        synchronized (TYPES) {
            t = TYPES.get(entity);
            if (t == null) {
                t = load(entity);
                TYPES.put(entity, t);
            }
            return t;
        }
    }

    /** A new, unshared type read from the metadata file (for design-time metadata that may be changed). */
    public static MainEntityType fresh(String entity) {
        return load(entity);
    }

    private static MainEntityType load(String entity) {
        try (InputStream in = MetaLoader.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                throw new KDException(new ErrorCode("MetadataNotFound", "实体元数据不存在：" + entity));
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            String kind = json.getString("kind");
            MainEntityType t = "bill".equals(kind) ? new BillEntityType() : "basedata".equals(kind)
                    ? new BasedataEntityType() : "query".equals(kind) ? new QueryEntityType() : new MainEntityType();
            t.setName(entity);
            t.setAppId(json.getString("app"));
            build(t, json, 0, "string".equals(json.getString("pk")));
            return t;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void build(EntityType t, JSONObject json, int level, boolean stringPk) {
        t.setAlias(json.getString("table"));
        t.setDisplayName(new LocaleString(json.getString("caption") == null ? t.getName() : json.getString("caption")));
        FieldProp pk = stringPk ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(KEY_COLUMNS[level]);
        pk.setPrimaryKey(true);
        t.addProperty(pk);
        if (level > 0) {
            t.addProperty(simple(new IntegerProp(), "seq", "fseq"));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                t.addProperty(field(t, f.getKey(), f.getValue(), level));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject ej = (JSONObject) e.getValue();
                EntryType item = new EntryType();
                item.setName(e.getKey());
                item.setParent(t);
                if (ej.getString("table") == null) {
                    ej.put("table", t.getAlias() + "_" + e.getKey());
                }
                build(item, ej, level + 1, false);
                EntryProp prop = new EntryProp();
                prop.setName(e.getKey());
                prop.setItemType(item);
                prop.setDisplayName(item.getDisplayName());
                t.addProperty(prop);
            }
        }
    }

    private static DynamicProperty simple(FieldProp p, String name, String column) {
        p.setName(name);
        p.setAlias(column);
        return p;
    }

    private static DynamicProperty field(EntityType owner, String name, Object spec, int level) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String type = spec instanceof String ? (String) spec : o.getString("type");
        String ref = o.getString("entity");
        if (type.contains(":")) {
            ref = type.substring(type.indexOf(':') + 1);
            type = type.substring(0, type.indexOf(':'));
        }
        DynamicProperty p;
        if ("mulbasedata".equals(type)) {
            MulBasedataProp mp = new MulBasedataProp();
            mp.setBaseEntityId(ref);
            EntryType item = new EntryType();
            item.setName(name);
            item.setParent(owner);
            item.setAlias(o.getString("table") != null ? o.getString("table") : owner.getAlias() + "_" + name);
            FieldProp pk = new LongProp();
            pk.setPrimaryKey(true);
            item.addProperty(simple(pk, "pkid", "fpkid"));
            BasedataProp bd = new BasedataProp();
            bd.setBaseEntityId(ref);
            bd.setName("fbasedataid");
            bd.setAlias("fbasedataid");
            item.addProperty(bd);
            mp.setItemType(item);
            p = mp;
        } else {
            p = create(type);
            if (p instanceof BasedataProp) {
                ((BasedataProp) p).setBaseEntityId("user".equals(type) ? "bos_user" : ref);
            }
            if (p instanceof ComboProp && o.getJSONObject("items") != null) {
                o.getJSONObject("items").forEach((k, v) -> ((ComboProp) p).getComboItems()
                        .add(new kd.bos.entity.ValueMapItem(k, new LocaleString(String.valueOf(v)))));
            }
            if (p instanceof DecimalProp && o.getInteger("scale") != null) {
                ((DecimalProp) p).setScale(o.getInteger("scale"));
            }
        }
        p.setName(name);
        p.setAlias(o.getString("column") != null ? o.getString("column") : "f" + name);
        p.setDisplayName(new LocaleString(o.getString("caption") != null ? o.getString("caption") : name));
        return p;
    }

    private static DynamicProperty create(String type) {
        switch (type) {
            case "text": case "mulilang": return new TextProp();
            case "largetext": return new LargeTextProp();
            case "combo": return new ComboProp();
            case "mulcombo": return new MulComboProp();
            case "integer": return new IntegerProp();
            case "long": return new LongProp();
            case "bigint": return new BigIntProp();
            case "decimal": return new DecimalProp();
            case "qty": return new QtyProp();
            case "baseqty": return new BaseUnitqtyProp();
            case "price": return new PriceProp();
            case "amount": return new AmountProp();
            case "boolean": return new BooleanProp();
            case "date": return new DateProp();
            case "datetime": return new DateTimeProp();
            case "basedata": case "user": return new BasedataProp();
            case "org": return new OrgProp();
            case "material": return new MaterielProp();
            case "unit": return new UnitProp();
            case "currency": return new CurrencyProp();
            case "masterbasedata": return new MasterBasedataProp();
            case "flex": return new FlexProp();
            default: throw new IllegalArgumentException("unknown field type " + type);
        }
    }

    /** A plain type for query results: one property per selected name. */
    public static DynamicObjectType queryType(String name, Iterable<String> columns) {
        DynamicObjectType t = new DynamicObjectType(name);
        for (String c : columns) {
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(c);
            p.setAlias(c);
            t.addProperty(p);
        }
        return t;
    }
}
