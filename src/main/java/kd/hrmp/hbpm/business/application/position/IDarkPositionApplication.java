package kd.hrmp.hbpm.business.application.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 岗位与标准岗位关系维护
 */
public interface IDarkPositionApplication {

    /**
     * Keeps one relation row per position to the standard position its version refers to.
     * isUpdate: existing rows take the version's values; removeDisabled: disabled versions drop their row.
     */
    void maintainDarkPositionRelation(List<DynamicObject> positionVersions, boolean isUpdate, boolean removeDisabled);
}
