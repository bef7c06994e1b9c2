package kd.hrmp.hbpm.business.application.projectrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * 项目角色应用服务: every method writes history versions of the project roles and returns the
 * rows written; a failure throws KDBizException.
 */
public interface IProjectRoleApplication {

    HisResponse<VersionChangeRespData> saveProjectRoles(List<DynamicObject> projectRoles);

    HisResponse<VersionChangeRespData> changeProjectRolesOnlyADRelation(List<DynamicObject> projectRoles);

    HisResponse<VersionChangeRespData> enableProjectRoles(List<DynamicObject> projectRoles);

    HisResponse<VersionChangeRespData> disableProjectRoles(List<DynamicObject> projectRoles);
}
