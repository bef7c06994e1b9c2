package kd.hrmp.hbpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Builds an empty object of an entity and fills it; keys the entity does not have are left out.
 */
public class DynamicObjectBuilder {
    private final DynamicObject dynamicObject;

    private DynamicObjectBuilder(String entityNumber) {
        this.dynamicObject = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
    }

    public static DynamicObjectBuilder createBuilder(String entityNumber) {
        return new DynamicObjectBuilder(entityNumber);
    }

    public DynamicObjectBuilder set(String key, Object value) {
        if (dynamicObject.containsProperty(key)) {
            dynamicObject.set(key, value);
        }
        return this;
    }

    public DynamicObject build() {
        return dynamicObject;
    }
}
