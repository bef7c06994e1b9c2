package kd.hrmp.hbpm.business.application.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 岗位与标准岗位关系维护
 */
public interface IDarkPositionApplication {

    /**
     * Keeps one relation row per enabled position to the standard position of its version in effect today.
     * isUpdate: existing rows take the version's values; removeDisabled: disabled versions drop their row.
     */
    void maintainDarkPositionRelation(List<DynamicObject> positionVersions, boolean isUpdate, boolean removeDisabled);
}
