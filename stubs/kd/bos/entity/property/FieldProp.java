// Stand-in for the host platform (not the real one): a schema field: kind (text, long, int, boolean, date, mltext, ref, mref, entry), referenced entity, row type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType rowType;

    public FieldProp(String name, String kind, String refEntity, DynamicObjectType rowType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.rowType = rowType;
    }

    @Override
    public String getName() {
        return name;
    }

    // Every schema field is stored.
    @Override
    public boolean isDbIgnore() {
        return false;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    /** Row type of an entry or multi-select field, else null. */
    public DynamicObjectType getRowType() {
        return rowType;
    }
}
