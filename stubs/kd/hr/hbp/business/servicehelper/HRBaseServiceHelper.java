// Stand-in for the host platform (not the real one): data access to one entity of the in-memory store; results are detached copies with references loaded.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    // Rows carry every field, so the selected ones and the ids of references are all readable.
    public DynamicObject[] query(String fields, QFilter[] filters) {
        return query(fields, filters, null);
    }

    /** orderBy: ascending fields, like "boid,bsed". */
    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().query(entityName, filters, null);
        if (orderBy != null) {
            Comparator<DynamicObject> order = null;
            for (String field : orderBy.split("\\s*,\\s*")) {
                // Each comma-separated term is read whole as a field name, so a term such as "bsed
                // desc" gives no descending order here, unlike the platform ORM, which accepts asc
                // and desc after a field.
                Comparator<DynamicObject> byField = (a, b) -> Store.compare(a.get(field), b.get(field), Store.lang());
                order = order == null ? byField : order.thenComparing(byField);
            }
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        DynamicObject[] rows = query(fields, new QFilter[] {filter});
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        // The fields argument is ignored, so every row carries all fields of the entity, whereas
        // the platform returns only the selected fields.
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(Store.get().query(entityName, filters, null));
        return rows;
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return query(fields, filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(null, filter);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = loadSingle(pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public DynamicObject loadSingle(Object pk) {
        return Store.get().load(entityName, pk);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Inserts or updates by id; id 0 gets a new id (entry rows too). */
    public Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            pks[i] = Store.get().save(entityName, objs[i]);
        }
        return pks;
    }

    public Object saveOne(DynamicObject obj) {
        return Store.get().save(entityName, obj);
    }

    public void update(DynamicObject[] objs) {
        save(objs);
    }

    public void updateOne(DynamicObject obj) {
        saveOne(obj);
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(entityName, pk);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : query(null, filters)) {
            Store.get().delete(entityName, row.getPkValue());
        }
    }

    public boolean isExists(QFilter[] filters) {
        return query(null, filters).length > 0;
    }
}
