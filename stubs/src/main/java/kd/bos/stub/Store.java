/*
 * Part of the host-platform stand-in: keeps entities in MariaDB tables named by their metadata (a
 * table per entity, per entry and per multi base-data field), loads them back as DynamicObjects and
 * answers queries. Filters (QFilter) are evaluated in Java on the loaded rows; select paths such as
 * "entryentity.material.number" flatten entries and follow base-data references.
 */
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Set<String> READY = ConcurrentHashMap.newKeySet();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() << 12);

    private Store() {
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static String pkKind(DynamicObjectType type) {
        return type.getPrimaryKey() instanceof TextProp ? "string" : "long";
    }

    public static Object pkValue(DynamicObjectType type, Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if ("string".equals(pkKind(type))) {
            return v.toString();
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    // ---------------------------------------------------------------- schema

    private static String columnType(IDataEntityProperty p) {
        if (p instanceof FieldProp) {
            return ((FieldProp) p).isPrimaryKey() ? (p instanceof TextProp ? "VARCHAR(100)" : "BIGINT") : ((FieldProp) p).getColumnType();
        }
        return ((BasedataProp) p).getColumnType();
    }

    private static String parentColumn(DynamicObjectType type) {
        return ((DynamicObjectType) type.getParent()).getPrimaryKey().getAlias();
    }

    /** Creates the tables of an entity (and its entries), with their preset rows, and adds columns the metadata gained. */
    public static void ensure(DynamicObjectType type) {
        String table = type.getAlias();
        if (table == null || !READY.add(table.toLowerCase())) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (table != null && p instanceof DynamicCollectionProperty) {
                    ensure(((DynamicCollectionProperty) p).getItemType());
                }
            }
            return;
        }
        boolean created = Db.with(c -> {
            Set<String> have = new HashSet<>();
            try (ResultSet rs = c.getMetaData().getColumns(Db.schema(), null, table, null)) {
                while (rs.next()) {
                    have.add(rs.getString("COLUMN_NAME").toLowerCase());
                }
            }
            Map<String, String> cols = new LinkedHashMap<>();
            String pk = type.getPrimaryKey().getAlias();
            cols.put(pk, columnType(type.getPrimaryKey()));
            if (type.getParent() != null) {
                cols.put(parentColumn(type), "string".equals(pkKind((DynamicObjectType) type.getParent())) ? "VARCHAR(100)" : "BIGINT");
            }
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    cols.putIfAbsent(p.getAlias().toLowerCase(), columnType(p));
                }
            }
            try (java.sql.Statement st = c.createStatement()) {
                if (have.isEmpty()) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS `" + table + "` (");
                    cols.forEach((k, v) -> sql.append('`').append(k).append("` ").append(v).append(", "));
                    st.execute(sql.append("PRIMARY KEY (`").append(pk).append("`))").toString());
                } else {
                    for (Map.Entry<String, String> e : cols.entrySet()) {
                        if (!have.contains(e.getKey().toLowerCase())) {
                            st.execute("ALTER TABLE `" + table + "` ADD COLUMN `" + e.getKey() + "` " + e.getValue());
                        }
                    }
                }
            }
            return have.isEmpty();
        });
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                ensure(((DynamicCollectionProperty) p).getItemType());
            }
        }
        if (created) {
            preset(table);
        }
    }

    /** Puts in the preset rows the application ships for a table (preset/<table>.sql), as its deployment does. */
    private static void preset(String table) {
        Db.script("preset/" + table.toLowerCase() + ".sql");
    }

    // ---------------------------------------------------------------- load

    private static Object read(IDataEntityProperty p, Object v) {
        if (v == null) {
            return p instanceof TextProp ? "" : null;
        }
        if (v instanceof java.sql.Timestamp) {
            v = new Date(((java.sql.Timestamp) v).getTime());
        }
        return ((DynamicProperty) p).toValue(v instanceof String && !(p instanceof TextProp) ? ((String) v).trim() : v);
    }

    private static List<DynamicObject> rows(DynamicObjectType type, String where, Object... params) {
        ensure(type);
        String order = type.getProperty("seq") != null ? " ORDER BY `fseq`" : "";
        return Db.with(c -> {
            List<DynamicObject> list = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM `" + type.getAlias() + "`" + where + order)) {
                Db.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject o = (DynamicObject) type.createInstance();
                        for (IDataEntityProperty p : type.getProperties()) {
                            if (!(p instanceof DynamicCollectionProperty)) {
                                o.set(p.getName(), read(p, rs.getObject(p.getAlias())));
                            }
                        }
                        list.add(o);
                    }
                }
            }
            for (DynamicObject o : list) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (p instanceof DynamicCollectionProperty) {
                        DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                        rows(item, " WHERE `" + parentColumn(item) + "` = ?", o.getPkValue())
                                .forEach(o.getDynamicObjectCollection(p.getName())::add);
                    }
                }
                o.getDataEntityState().setFromDatabase(true);
            }
            return list;
        });
    }

    public static List<DynamicObject> loadAll(MainEntityType type) {
        return rows(type, "");
    }

    public static DynamicObject loadSingle(String entity, Object pk) {
        if (!MetaLoader.exists(entity)) {
            return null;
        }
        MainEntityType type = MetaLoader.get(entity);
        List<DynamicObject> list = rows(type, " WHERE `" + type.getPrimaryKey().getAlias() + "` = ?", pkValue(type, pk));
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters, String orderBy) {
        List<Ctx> found = new ArrayList<>();
        String[] chain = entryChain(type, filterPaths(filters));
        for (DynamicObject o : loadAll(type)) {
            for (Ctx ctx : flatten(type, o, chain)) {
                if (matches(ctx, filters)) {
                    found.add(new Ctx(o, null, null));
                    break;
                }
            }
        }
        sort(type, found, orderBy, Map.of());
        List<DynamicObject> result = new ArrayList<>();
        for (Ctx ctx : found) {
            result.add(ctx.main);
        }
        return result;
    }

    // ---------------------------------------------------------------- query

    /** A flattened row: the entity, and the entry and sub-entry row it stands on. */
    public static final class Ctx {
        final DynamicObject main;
        final DynamicObject entry;
        final DynamicObject sub;

        Ctx(DynamicObject main, DynamicObject entry, DynamicObject sub) {
            this.main = main;
            this.entry = entry;
            this.sub = sub;
        }
    }

    /** Select items as alias -> path, from "a.b as c, d e, f". */
    public static LinkedHashMap<String, String> parseSelect(String select) {
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        int depth = 0, start = 0;
        for (int i = 0; i <= select.length(); i++) {
            char ch = i < select.length() ? select.charAt(i) : ',';
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (ch == ',' && depth == 0) {
                String item = select.substring(start, i).trim();
                start = i + 1;
                if (!item.isEmpty()) {
                    String[] parts = item.split("(?i)\\s+as\\s+|\\s+");
                    items.put(parts.length > 1 ? parts[parts.length - 1] : parts[0], parts[0]);
                }
            }
        }
        return items;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.isExpressValue()) {
                paths.add(f.getProperty());
            }
            if (f != null) {
                for (QFilter.QFilterNest n : f.getNests(true)) {
                    if (!n.getFilter().isExpressValue()) {
                        paths.add(n.getFilter().getProperty());
                    }
                }
            }
        }
        return paths;
    }

    /** The entry (and sub-entry) that a path stands in, or an empty array for a head path. */
    private static String[] entryOf(MainEntityType type, String path) {
        String[] segs = path.split("\\.");
        int i = segs.length > 1 && segs[0].equalsIgnoreCase(type.getName()) ? 1 : 0;
        DynamicProperty p = type.getProperty(segs[i]);
        if (p instanceof EntryProp) {
            DynamicObjectType item = ((EntryProp) p).getItemType();
            if (segs.length > i + 1 && item.getProperty(segs[i + 1]) instanceof EntryProp) {
                return new String[] {p.getName(), segs[i + 1]};
            }
            return new String[] {p.getName()};
        }
        if (p == null && !"id".equalsIgnoreCase(segs[i])) {
            for (IDataEntityProperty e : type.getProperties()) {
                if (e instanceof EntryProp) {
                    EntityType item = (EntityType) ((EntryProp) e).getItemType();
                    if (item.getProperty(segs[i]) != null) {
                        return new String[] {e.getName()};
                    }
                    for (IDataEntityProperty s : item.getProperties()) {
                        if (s instanceof EntryProp && ((EntryProp) s).getItemType().getProperty(segs[i]) != null) {
                            return new String[] {e.getName(), s.getName()};
                        }
                    }
                }
            }
        }
        return new String[0];
    }

    private static String[] entryChain(MainEntityType type, List<String> paths) {
        String[] chain = new String[0];
        for (String path : paths) {
            String[] c = entryOf(type, path);
            if (c.length > chain.length) {
                chain = c;
            }
        }
        return chain;
    }

    private static List<Ctx> flatten(MainEntityType type, DynamicObject o, String[] chain) {
        List<Ctx> list = new ArrayList<>();
        if (chain.length == 0) {
            list.add(new Ctx(o, null, null));
            return list;
        }
        DynamicObjectCollection entries = o.getDynamicObjectCollection(chain[0]);
        if (entries.isEmpty()) {
            list.add(new Ctx(o, null, null));
        }
        for (DynamicObject e : entries) {
            if (chain.length == 1 || e.getDynamicObjectCollection(chain[1]).isEmpty()) {
                list.add(new Ctx(o, e, null));
            } else {
                for (DynamicObject s : e.getDynamicObjectCollection(chain[1])) {
                    list.add(new Ctx(o, e, s));
                }
            }
        }
        return list;
    }

    /** The value of a path on a flattened row; a list where a multi base-data field is passed; a quoted constant as itself. */
    public static Object resolve(Ctx ctx, String path) {
        if (path.startsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        MainEntityType type = (MainEntityType) ctx.main.getDataEntityType();
        String[] segs = path.split("\\.");
        int i = segs.length > 1 && segs[0].equalsIgnoreCase(type.getName()) ? 1 : 0;
        String[] chain = entryOf(type, path.substring(i == 0 ? 0 : segs[0].length() + 1));
        DynamicObject cur = ctx.main;
        if (chain.length > 0) {
            boolean named = segs[i].equalsIgnoreCase(chain[0]);
            cur = chain.length == 2 ? ctx.sub : ctx.entry;
            i += named ? chain.length : 0;
        }
        return walk(cur, segs, i);
    }

    private static Object walk(Object cur, String[] segs, int i) {
        if (cur == null) {
            return null;
        }
        if (cur instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) cur) {
                Object v = walk(o, segs, i);
                if (v instanceof List) {
                    out.addAll((List<?>) v);
                } else {
                    out.add(v);
                }
            }
            return out;
        }
        DynamicObject obj = (DynamicObject) cur;
        if (i == segs.length) {
            return obj.getPkValue();
        }
        String seg = segs[i];
        DynamicProperty p = obj.getDynamicObjectType().getProperty(seg);
        if (p == null && seg.toLowerCase().endsWith("_id")) {
            return walk(obj.get(seg.substring(0, seg.length() - 3)), segs, segs.length);
        }
        if (p == null && "id".equalsIgnoreCase(seg)) {
            return obj.getPkValue();
        }
        Object v = obj.get(seg);
        if (p instanceof MulBasedataProp) {
            List<Object> refs = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                refs.add(row.get("fbasedataid"));
            }
            boolean named = i + 1 < segs.length && "fbasedataid".equalsIgnoreCase(segs[i + 1]);
            return walk(refs, segs, i + (named ? 2 : 1));
        }
        if (v instanceof DynamicObject) {
            return walk(v, segs, i + 1);
        }
        return i == segs.length - 1 ? v : null;
    }

    public static boolean matches(Ctx ctx, QFilter[] filters) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !test(ctx, f)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Ctx ctx, QFilter f) {
        boolean ok = f.isExpressValue() ? compare(f.getProperty(), f.getCP(), f.getValue()) : compare(resolve(ctx, f.getProperty()), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            ok = "or".equals(n.getOp()) ? ok || test(ctx, n.getFilter()) : ok && test(ctx, n.getFilter());
        }
        return ok;
    }

    /** One compare operator of a QFilter; a list on the left matches when any item does. */
    public static boolean compare(Object left, String cp, Object right) {
        if (left instanceof List && !cp.startsWith("is")) {
            for (Object l : (List<?>) left) {
                if (compare(l, cp, right)) {
                    return !cp.startsWith("not") && !"!=".equals(cp) && !"<>".equals(cp);
                }
            }
            return cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        }
        switch (cp) {
            case "is null": return left == null || left instanceof DynamicObject && ((DynamicObject) left).getPkValue() == null || "".equals(left) || left instanceof List && ((List<?>) left).isEmpty();
            case "is not null": return !compare(left, "is null", null);
            case "in": return QFilter.values(right).stream().anyMatch(r -> cmp(left, r) == 0);
            case "not in": return QFilter.values(right).stream().noneMatch(r -> cmp(left, r) == 0);
            case "like": return left != null && like(left.toString(), String.valueOf(right));
            case "not like": return left == null || !like(left.toString(), String.valueOf(right));
            case "=": return cmp(left, right) == 0;
            case "!=": case "<>": return cmp(left, right) != 0;
            case ">": return left != null && cmp(left, right) > 0;
            case ">=": return left != null && cmp(left, right) >= 0;
            case "<": return left != null && cmp(left, right) < 0;
            case "<=": return left != null && cmp(left, right) <= 0;
            default: throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(s).matches();
    }

    /** Compares values across numeric, text, boolean and date types; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int cmp(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == null && b == null ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static long time(Object v) {
        return v instanceof Date ? ((Date) v).getTime() : ((Date) new kd.bos.entity.property.DateTimeProp().toValue(v)).getTime();
    }

    private static void sort(MainEntityType type, List<Ctx> rows, String orderBy, Map<String, String> aliases) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Ctx> order = null;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String path = aliases.getOrDefault(parts[0], parts[0]);
            Comparator<Ctx> c = (x, y) -> cmp(resolve(x, path), resolve(y, path));
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    /** Flattened rows of an entity: select items by alias, filtered, ordered, at most top (-1: all). */
    public static List<Object[]> query(String entity, LinkedHashMap<String, String> select, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = MetaLoader.get(entity);
        List<String> paths = new ArrayList<>(select.values());
        paths.addAll(filterPaths(filters));
        String[] chain = entryChain(type, paths);
        List<Ctx> rows = new ArrayList<>();
        for (DynamicObject o : loadAll(type)) {
            for (Ctx ctx : flatten(type, o, chain)) {
                if (matches(ctx, filters)) {
                    rows.add(ctx);
                }
            }
        }
        sort(type, rows, orderBy, select);
        List<Object[]> out = new ArrayList<>();
        for (Ctx ctx : rows) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            Object[] values = new Object[select.size()];
            int i = 0;
            for (String path : select.values()) {
                Object v = resolve(ctx, path);
                values[i++] = v instanceof List ? (((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0)) : v;
            }
            out.add(values);
        }
        return out;
    }

    /** The property a path ends on (for typing query columns), or null. */
    public static IDataEntityProperty propertyOf(String entity, String path) {
        DynamicObjectType cur = MetaLoader.get(entity);
        IDataEntityProperty p = null;
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            if (i == 0 && segs.length > 1 && segs[0].equalsIgnoreCase(cur.getName())) {
                continue;
            }
            p = cur instanceof EntityType ? ((EntityType) cur).findProperty(segs[i]) : cur.getProperty(segs[i]);
            if (p == null) {
                return "id".equalsIgnoreCase(segs[i]) ? cur.getPrimaryKey() : null;
            }
            if (p instanceof BasedataProp) {
                cur = ((BasedataProp) p).getComplexType();
                if (i == segs.length - 1) {
                    return cur.getPrimaryKey();
                }
            } else if (p instanceof DynamicCollectionProperty) {
                cur = ((DynamicCollectionProperty) p).getItemType();
                if (i == segs.length - 1) {
                    return cur.getPrimaryKey();
                }
            }
        }
        return p;
    }

    // ---------------------------------------------------------------- save / delete

    private static Object column(DynamicObject o, IDataEntityProperty p) {
        Object v = o.getRaw(p.getName());
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    public static void save(DynamicObject o) {
        DynamicObjectType type = o.getDynamicObjectType();
        ensure(type);
        write(type, o, null);
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void write(DynamicObjectType type, DynamicObject o, Object parentId) {
        Object pk = o.getPkValue();
        if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L || "".equals(pk)) {
            o.set(type.getPrimaryKey().getName(), "string".equals(pkKind(type)) ? String.valueOf(newId()) : newId());
            pk = o.getPkValue();
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        if (parentId != null) {
            cols.add(parentColumn(type));
            vals.add(parentId);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                cols.add(p.getAlias());
                vals.add(column(o, p));
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO `" + type.getAlias() + "` (");
        StringBuilder upd = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i > 0 ? ", `" : "`").append(cols.get(i)).append('`');
            upd.append(i > 0 ? ", `" : "`").append(cols.get(i)).append("` = VALUES(`").append(cols.get(i)).append("`)");
        }
        sql.append(") VALUES (").append(String.join(", ", Collections.nCopies(cols.size(), "?")))
                .append(") ON DUPLICATE KEY UPDATE ").append(upd);
        Db.update(sql.toString(), vals.toArray());
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                deleteChildren(item, pk);
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    seq++;
                    if (item.getProperty("seq") != null && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    write(item, row, pk);
                }
            }
        }
    }

    private static void deleteChildren(DynamicObjectType item, Object parentId) {
        for (IDataEntityProperty p : item.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                List<Object> ids = Db.with(c -> {
                    List<Object> list = new ArrayList<>();
                    try (PreparedStatement ps = c.prepareStatement("SELECT `" + item.getPrimaryKey().getAlias() + "` FROM `"
                            + item.getAlias() + "` WHERE `" + parentColumn(item) + "` = ?")) {
                        ps.setObject(1, parentId);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                list.add(rs.getObject(1));
                            }
                        }
                    }
                    return list;
                });
                for (Object id : ids) {
                    deleteChildren(((DynamicCollectionProperty) p).getItemType(), id);
                }
            }
        }
        Db.update("DELETE FROM `" + item.getAlias() + "` WHERE `" + parentColumn(item) + "` = ?", parentId);
    }

    public static int delete(String entity, QFilter[] filters) {
        MainEntityType type = MetaLoader.get(entity);
        List<DynamicObject> found = load(type, filters, null);
        for (DynamicObject o : found) {
            deleteById(type, o.getPkValue());
        }
        return found.size();
    }

    /** Removes every row of a type and of its entries; the preset rows are put back. */
    public static void clear(DynamicObjectType type) {
        ensure(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                clear(((DynamicCollectionProperty) p).getItemType());
            }
        }
        Db.update("DELETE FROM `" + type.getAlias() + "`");
        preset(type.getAlias());
    }

    public static void deleteById(MainEntityType type, Object pk) {
        ensure(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                deleteChildren(((DynamicCollectionProperty) p).getItemType(), pk);
            }
        }
        Db.update("DELETE FROM `" + type.getAlias() + "` WHERE `" + type.getPrimaryKey().getAlias() + "` = ?", pk);
    }

    /** Reads a JDBC result set into column labels and rows. */
    public static List<Object[]> readAll(ResultSet rs, List<String> labels) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            labels.add(md.getColumnLabel(i));
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[labels.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    static Connection unused() {
        return null;
    }
}
