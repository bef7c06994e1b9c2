// Stand-in for the host platform (not the real one): the in-memory database behind ORM and HRBaseServiceHelper, with the runner's helpers.
package kd.bos.orm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Store {
    /** References are resolved this many levels deep; below that they hold only the id. */
    private static final int DEPTH = 3;
    private static final Store INSTANCE = new Store();

    private Map<String, TreeMap<Long, DynamicObject>> tables = new HashMap<>();
    private long nextId = 1000L;

    public static Store get() {
        return INSTANCE;
    }

    /** The current language (setting kd.lang). */
    public static String lang() {
        return System.getProperty("kd.lang", "zh_CN");
    }

    public synchronized void clear() {
        tables = new HashMap<>();
        nextId = 1000L;
    }

    public synchronized long newId() {
        return nextId++;
    }

    public synchronized void seed(String entity, JSONArray rows) {
        List<DynamicObject> objs = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject obj = fromJson(entity, rows.getJSONObject(i));
            ids(obj, true);
            objs.add(obj);
        }
        for (DynamicObject obj : objs) {
            save(entity, obj);
        }
    }

    /** Builds a data entity from scenario JSON without storing it. */
    public DynamicObject fromJson(String entity, JSONObject row) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, row);
        return obj;
    }

    public synchronized List<DynamicObject> rows(String entity) {
        return query(entity, null, null);
    }

    public synchronized String dump(String entity) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : table(entity).values()) {
            sb.append(format(row)).append('\n');
        }
        return sb.toString();
    }

    // Stored rows are never changed in place (a save puts a new row), so a snapshot shares them.
    public synchronized Object begin() {
        return copyOf(tables);
    }

    /** Restores the tables; ids handed out meanwhile stay used. */
    public synchronized void rollback(Object snapshot) {
        tables = copyOf((Map<String, TreeMap<Long, DynamicObject>>) snapshot);
    }

    private static Map<String, TreeMap<Long, DynamicObject>> copyOf(Map<String, TreeMap<Long, DynamicObject>> tables) {
        Map<String, TreeMap<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, TreeMap<Long, DynamicObject>> t : tables.entrySet()) {
            copy.put(t.getKey(), new TreeMap<>(t.getValue()));
        }
        return copy;
    }

    /** Rows matching all filters (null ones skipped), as detached copies sorted by id; lang null = current. */
    public synchronized List<DynamicObject> query(String entity, QFilter[] filters, String lang) {
        List<DynamicObject> result = new ArrayList<>();
        String textLang = lang == null ? lang() : lang;
        for (DynamicObject row : table(entity).values()) {
            DynamicObject copy = resolve(row, 0);
            boolean match = true;
            for (int i = 0; filters != null && i < filters.length && match; i++) {
                match = filters[i] == null || filters[i].matches(copy, textLang);
            }
            if (match) {
                result.add(copy);
            }
        }
        return result;
    }

    /** A detached copy of the row, or null. */
    public synchronized DynamicObject load(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(Long.valueOf(id.toString()));
        return row == null ? null : resolve(row, 0);
    }

    /** The referenced row, or an object holding only the id when the store has none. */
    public synchronized DynamicObject reference(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? placeholder(entity, id) : resolve(row, 1);
    }

    /** Inserts or replaces by id; id 0 (also of entry rows) gets a new id, set on the given object too. */
    public synchronized Object save(String entity, DynamicObject obj) {
        ids(obj, false);
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // references are kept by id only
        table(entity).put(obj.getLong("id"), copy(obj, row, DEPTH));
        return obj.getPkValue();
    }

    public synchronized void delete(String entity, Object id) {
        table(entity).remove(Long.valueOf(id.toString()));
    }

    /** Lenient order of two values: references by id, multilanguage text in lang, numbers, dates, booleans. */
    public static int compare(Object a, Object b, String lang) {
        a = norm(a, lang);
        b = norm(b, lang);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(toDate(a).getTime(), toDate(b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        String number = "-?\\d+(\\.\\d+)?";
        if ((a instanceof Number || b instanceof Number) && a.toString().matches(number) && b.toString().matches(number)) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }

    /** The comparable form of a value: a reference gives its id, multilanguage text the text in lang. */
    public static Object norm(Object v, String lang) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof OrmLocaleValue ? ((OrmLocaleValue) v).get(lang) : v;
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).longValue() != 0 : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    /** A Date, epoch milliseconds or "yyyy-MM-dd" as a Date; null or "" gives null. */
    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        try {
            return v instanceof Number ? new Date(((Number) v).longValue())
                : v.toString().isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (ParseException e) {
            throw new KDBizException("Not a date: " + v);
        }
    }

    private TreeMap<Long, DynamicObject> table(String entity) {
        // entities of one table (schema key "table") share their rows
        String tableName = EntityMetadataCache.getDataEntityType(entity).getTableName();
        TreeMap<Long, DynamicObject> table = tables.get(tableName);
        if (table == null) {
            table = new TreeMap<>();
            tables.put(tableName, table);
        }
        return table;
    }

    // Gives rows (entry rows too) with id 0 a new id; with raise, only moves the counter above their ids.
    private void ids(DynamicObject obj, boolean raise) {
        if (raise) {
            nextId = Math.max(nextId, obj.getLong("id") + 1000);
        } else if (obj.getLong("id") == 0) {
            obj.set("id", newId());
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    ids(row, raise);
                }
            }
        }
    }

    private void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String name = e.getKey();
            if (!obj.containsProperty(name)) {
                throw new KDBizException("No property " + name + " on " + obj.getDataEntityType().getName());
            }
            FieldProp field = (FieldProp) obj.getDataEntityType().getProperties().get(name);
            if (field.getRowType() == null) {
                obj.set(name, e.getValue());
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
            for (Object item : (JSONArray) e.getValue()) {
                if ("mref".equals(field.getKind())) {
                    rows.addNew().set("fbasedataid", item);
                } else {
                    fill(rows.addNew(), (JSONObject) item);
                }
            }
        }
    }

    private DynamicObject placeholder(String entity, long id) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        return obj;
    }

    private DynamicObject resolve(DynamicObject row, int depth) {
        return copy(row, new DynamicObject(row.getDataEntityType()), depth);
    }

    /** Copies the values of src for the properties of dst; references below DEPTH hold only the id. */
    private DynamicObject copy(DynamicObject src, DynamicObject dst, int depth) {
        for (IDataEntityProperty p : dst.getDataEntityType().getProperties()) {
            FieldProp field = (FieldProp) p;
            String name = field.getName();
            if (!src.containsProperty(name)) {
                continue;
            }
            Object v = src.get(name);
            if (field.getRowType() != null && v instanceof Collection) {
                DynamicObjectCollection rows = dst.getDynamicObjectCollection(name);
                for (DynamicObject row : (Collection<DynamicObject>) v) {
                    copy(row, rows.addNew(), depth);
                }
            } else if ("ref".equals(field.getKind()) && v instanceof DynamicObject) {
                long id = ((DynamicObject) v).getLong("id");
                DynamicObject target = depth < DEPTH ? table(field.getRefEntity()).get(id) : null;
                dst.set(name, target == null ? placeholder(field.getRefEntity(), id) : resolve(target, depth + 1));
            } else if (v instanceof OrmLocaleValue) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((OrmLocaleValue) v);
                dst.set(name, text);
            } else {
                dst.set(name, v);
            }
        }
        return dst;
    }

    private String format(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.get(p.getName());
            if (v == null || "".equals(v) || v instanceof Collection && ((Collection<?>) v).isEmpty()) {
                continue;
            }
            String s;
            if (v instanceof DynamicObjectCollection) {
                List<String> items = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) v) {
                    items.add("{" + format(item) + "}");
                }
                s = items.toString();
            } else if (v instanceof Date) {
                s = new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
            } else if (v instanceof OrmLocaleValue) {
                s = new TreeMap<>((OrmLocaleValue) v).toString();
            } else {
                s = String.valueOf(norm(v, null));
            }
            sb.append(sb.length() > 0 ? " " : "").append(p.getName()).append('=').append(s);
        }
        return sb.toString();
    }
}
