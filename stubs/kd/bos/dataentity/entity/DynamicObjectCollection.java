// Stand-in for the host platform (not the real one): rows of an entry, a multi-select field or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;
    private final DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this(rowType, null);
    }

    /** Rows of an entry of the parent object. */
    public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        row.parent = parent;
        add(row);
        return row;
    }
}
