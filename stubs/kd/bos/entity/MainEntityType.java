// Stand-in for the host platform (not the real one): type of a main entity (read from schema/<entity>.json).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private String tableName;

    public MainEntityType(String name) {
        super(name);
    }

    /** The table that holds the rows: the schema's "table", else the entity itself. */
    public String getTableName() {
        return tableName == null ? getName() : tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }
}
