// Stand-in for the host platform (not the real one): a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    boolean isDbIgnore();
}
