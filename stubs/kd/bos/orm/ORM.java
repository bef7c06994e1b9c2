// Stand-in for the host platform (not the real one): queries on the in-memory store and new ids.
package kd.bos.orm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

public class ORM {
    private final Hint hint = new Hint();

    public static ORM create() {
        return new ORM();
    }

    public Hint hint() {
        return hint;
    }

    /** Full rows; with a hint language, multilanguage filters compare and results hold that language's text. */
    public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.get().query(entityNumber, filters, hint.lang);
        DynamicObjectCollection result = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityNumber));
        for (DynamicObject row : rows) {
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                Object v = row.get(p.getName());
                if (hint.lang != null && v instanceof OrmLocaleValue) {
                    ((OrmLocaleValue) v).keySet().retainAll(java.util.Collections.singleton(hint.lang));
                }
            }
            result.add(row);
        }
        return result;
    }

    public long genLongId(String entityNumber) {
        return Store.get().newId();
    }

    public static class Hint {
        private String lang;

        public void setLang(Lang lang) {
            this.lang = lang.toString();
        }
    }
}
