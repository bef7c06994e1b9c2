// Stand-in for the host platform (not the real one): a data entity holding values by the property names of its type; getters take dotted paths through references.
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    /** The object whose entry holds this row (set by the entry's addNew), else null. */
    Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp field = (FieldProp) p;
            if (field.getRowType() != null) {
                values.put(field.getName(), new DynamicObjectCollection(field.getRowType(), this));
            } else if ("text".equals(field.getKind())) {
                // an unset text property holds ""
                values.put(field.getName(), "");
            }
        }
        values.put("id", 0L);
    }

    public Object getParent() {
        return parent;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    /** Raw value; a path through an empty reference gives null. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            prop(path);
            return values.get(path);
        }
        Object head = get(path.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        FieldProp field = prop(name);
        Object v = convert(field, value);
        if (value instanceof String && v instanceof OrmLocaleValue && values.get(name) != null) {
            // a plain text sets the current language and keeps the others
            ((OrmLocaleValue) v).putAll((OrmLocaleValue) values.get(name));
            ((OrmLocaleValue) v).put(Store.lang(), (String) value);
        }
        if (field.getRowType() != null) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (v != rows) {
                rows.clear();
                if (v != null) {
                    rows.addAll((Collection<DynamicObject>) v);
                }
            }
            return;
        }
        values.put(name, v);
    }

    public String getString(String path) {
        Object v = get(path);
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).get(Store.lang());
        } else if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        return (int) toLong(get(path));
    }

    public boolean getBoolean(String path) {
        Object v = get(path);
        return v != null && Store.toBoolean(v);
    }

    public Date getDate(String path) {
        return Store.toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    public ILocaleString getLocaleString(String path) {
        return (ILocaleString) get(path);
    }

    private FieldProp prop(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new KDBizException("No property " + name + " on " + type.getName());
        }
        return (FieldProp) p;
    }

    private static Object convert(FieldProp field, Object v) {
        if (v == null || field.getRowType() != null) {
            return v;
        }
        switch (field.getKind()) {
            case "text":
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : String.valueOf(Store.norm(v, Store.lang()));
            case "long":
                return toLong(v);
            case "int":
                return (int) toLong(v);
            case "boolean":
                return Store.toBoolean(v);
            case "date":
                Date day = Store.toDate(v);
                return day == null ? null : HRDateTimeUtils.truncateDate(day);
            case "mltext":
                if (v instanceof OrmLocaleValue) {
                    return v;
                }
                OrmLocaleValue text = new OrmLocaleValue();
                if (v instanceof Map) {
                    text.putAll((Map<String, String>) v);
                } else {
                    text.put(Store.lang(), v.toString());
                }
                return text;
            default:
                // a reference: an object, or an id that is resolved from the store
                if (v instanceof DynamicObject) {
                    return v;
                }
                long id = toLong(v);
                return id == 0 ? null : Store.get().reference(field.getRefEntity(), id);
        }
    }

    private static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        } else if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v == null || v.toString().trim().isEmpty() ? 0 : Long.parseLong(v.toString().trim());
    }
}
