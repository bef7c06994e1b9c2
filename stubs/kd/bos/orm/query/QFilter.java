// Stand-in for the host platform (not the real one): a query condition evaluated on stored rows; and() joins further conditions.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;

public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> joined = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            joined.add(filter);
        }
        return this;
    }

    /** Whether the row meets the filter; multilanguage text is compared in lang. */
    public boolean matches(DynamicObject row, String lang) {
        boolean result = false;
        List<Object> values = new ArrayList<>();
        collect(row, property, values);
        for (Object v : values) {
            result = result || test(v, lang);
        }
        for (QFilter filter : joined) {
            result = result && filter.matches(row, lang);
        }
        return result;
    }

    // The values at a dotted path (an entry gives one per row); a numeric literal such as "1" is itself.
    private static void collect(Object obj, String path, List<Object> out) {
        int dot = path.indexOf('.');
        if (obj instanceof Collection) {
            for (Object row : (Collection<?>) obj) {
                collect(row, path, out);
            }
        } else if (obj == null || path.matches("\\d+")) {
            out.add(obj == null ? null : path);
        } else if (dot < 0) {
            out.add(((DynamicObject) obj).get(path));
        } else {
            collect(((DynamicObject) obj).get(path.substring(0, dot)), path.substring(dot + 1), out);
        }
    }

    private boolean test(Object v, String lang) {
        switch (op) {
            case "=":
                return same(v, value, lang);
            case "!=":
                return !same(v, value, lang);
            case "in":
                return in(v, lang);
            case ">=":
            case "<=":
                if (isEmpty(Store.norm(v, lang)) || value == null) {
                    return false;
                }
                int c = Store.compare(v, value, lang);
                return ">=".equals(op) ? c >= 0 : c <= 0;
            // Only =, !=, in, >= and <= are evaluated here, and any other operator throws; the
            // platform's QFilter also accepts operators such as like and >.
            default:
                throw new KDBizException("Unknown operator: " + op);
        }
    }

    private boolean in(Object v, String lang) {
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else {
            items.add(value);
        }
        for (Object item : items) {
            if (same(v, item, lang)) {
                return true;
            }
        }
        return false;
    }

    // Equal leniently; an empty value equals null, "" and 0 (as an empty reference does in a table).
    private static boolean same(Object a, Object b, String lang) {
        Object x = Store.norm(a, lang);
        Object y = Store.norm(b, lang);
        if (x == null || y == null) {
            return isEmpty(x) && isEmpty(y) || isZero(x == null ? y : x);
        }
        return Store.compare(x, y, lang) == 0;
    }

    private static boolean isEmpty(Object v) {
        return v == null || "".equals(v);
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && ((Number) v).doubleValue() == 0;
    }
}
