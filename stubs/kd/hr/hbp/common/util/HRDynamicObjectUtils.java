// Stand-in for the host platform (not the real one): copying between data entities.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class HRDynamicObjectUtils {
    /** Copies the values of the target type's properties that the source also has; entries row by row. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (!source.containsProperty(name)) {
                continue;
            }
            Object value = source.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew());
                }
            } else if (value instanceof OrmLocaleValue) {
                OrmLocaleValue text = new OrmLocaleValue();
                text.putAll((OrmLocaleValue) value);
                target.set(name, text);
            } else {
                target.set(name, value);
            }
        }
    }
}
