/*
 * Saves project roles as new-history-model versions of hbpm_projectroles and mirrors each one into
 * an hbpm_workroleshr version with the same boid. Every public operation ends in saveVersions,
 * which copies each role into a fresh version row and saves it through HisVersionService. It
 * throws on failure and otherwise writes the work roles. Saving new roles first creates their
 * cooperation (non-administrative) reporting relations from the entry and stores each relation's
 * boid back on its entry row. Disabling also disables the existing cooperation relations from the
 * role's effective date.
 */
package kd.hrmp.hbpm.business.application.impl.projectrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.application.impl.workrole.ReportingRelationServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 项目角色应用服务. A project role is also a work role with the same id (its team as the work
 * role's org), so each project-role version is mirrored into a work-role version.
 */
public class ProjectRoleApplicationImpl implements IProjectRoleApplication {
    private static final String ENTITY = "hbpm_projectroles";
    /**
     * Created once when the class loads; getInstance always returns this object.
     */
    private static final IProjectRoleApplication INSTANCE = new ProjectRoleApplicationImpl();
    private final HRBaseServiceHelper projectRoleHelper = new HRBaseServiceHelper(ENTITY);
    private final HRBaseServiceHelper workRoleHelper = new HRBaseServiceHelper("hbpm_workroleshr");

    public static IProjectRoleApplication getInstance() {
        return INSTANCE;
    }

    /**
     * New project roles: first versions, with their cooperation relations created from the entry.
     */
    @Override
    public HisResponse<VersionChangeRespData> saveProjectRoles(List<DynamicObject> projectRoles) {
        ReportingRelationServiceApplicationImpl relationApplication = new ReportingRelationServiceApplicationImpl();
        for (DynamicObject projectRole : projectRoles) {
            DynamicObjectCollection relationEntry = projectRole.getDynamicObjectCollection("entryentity");
            List<DynamicObject> relations = new ArrayList<>(relationEntry.size());
            for (DynamicObject relationRow : relationEntry) {
                DynamicObject relation = PRJRoleUtils.createNonAdministrativeRelationFromEntry4New(relationRow);
                // The relation's role is the project role's boid, so boid must already be set on
                // each new role.
                relation.set("role", projectRole.getLong("boid"));
                relation.set("enable", projectRole.getString("enable"));
                relation.set("bsed", projectRole.getDate("bsed"));
                relation.set("initstatus", "2");
                relations.add(relation);
            }
            // A role without entry rows makes no call to the relation service.
            if (!relations.isEmpty()) {
                relationApplication.addReportRelations(relations);
                for (int i = 0; i < relations.size(); i++) {
                    // Relations are built in entry order, so relations.get(i) belongs to entry row
                    // i, and the boid read back after addReportRelations is stored on that row as
                    // reportingrelboid.
                    relationEntry.get(i).set("reportingrelboid", relations.get(i).getLong("boid"));
                }
            }
        }
        return saveVersions(projectRoles);
    }

    /**
     * New versions of the roles with their edited fields, the superior (administrative relation)
     * included; cooperation relations are left as they are.
     */
    @Override
    public HisResponse<VersionChangeRespData> changeProjectRolesOnlyADRelation(List<DynamicObject> projectRoles) {
        // Like enableProjectRoles, this only writes versions; the relation entry is not read.
        return saveVersions(projectRoles);
    }

    @Override
    public HisResponse<VersionChangeRespData> enableProjectRoles(List<DynamicObject> projectRoles) {
        return saveVersions(projectRoles);
    }

    /**
     * Disables the roles and, from the same day, their cooperation relations.
     */
    @Override
    public HisResponse<VersionChangeRespData> disableProjectRoles(List<DynamicObject> projectRoles) {
        // Versions are saved first. Then each role's cooperation relations are queried by its
        // boid, one query per role, and disabled effective on the role's bsed; a role with none is
        // skipped.
        HisResponse<VersionChangeRespData> response = saveVersions(projectRoles);
        ReportingRelationServiceApplicationImpl relationApplication = new ReportingRelationServiceApplicationImpl();
        for (DynamicObject projectRole : projectRoles) {
            DynamicObject[] relations = ReportingrelationQueryRepository.getInstance()
                    .queryNonAdministrativeRelationByDutyRoleIds(Collections.singletonList(projectRole.getLong("boid")));
            if (relations.length > 0) {
                relationApplication.enableOrDisableReportRelations(Arrays.asList(relations), "disable", projectRole.getDate("bsed"));
            }
        }
        return response;
    }

    /**
     * Writes one version per role (and its work role), effective on its bsed; returns the version rows
     * and the main rows.
     */
    private HisResponse<VersionChangeRespData> saveVersions(List<DynamicObject> projectRoles) {
        if (projectRoles.isEmpty()) {
            // An empty list writes nothing, not even work roles, and still reports success.
            return HisResponse.success(new VersionChangeRespData(new DynamicObject[0], new DynamicObject[0]));
        }
        List<DynamicObject> versions = new ArrayList<>(projectRoles.size());
        for (DynamicObject projectRole : projectRoles) {
            DynamicObject version = projectRoleHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(projectRole, version);
            // An id of 0 leaves the new row's id to the history service.
            version.set("id", 0L);
            // the end date and source version follow from the effective date
            version.set("bsled", null);
            version.set("sourcevid", 0L);
            versions.add(version);
        }
        HisResponse<VersionChangeRespData> response = HisVersionService.saveVersions(ENTITY, versions);
        if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
            // On failure the exception is thrown before any work role is written.
            throw new KDBizException(response.getErrorMessage());
        }
        // Work roles are written only after a successful save, in the same list order.
        saveWorkRoles(projectRoles);
        // The first array of the result holds the new versions followed by the main rows, and the
        // second holds the main rows alone; e.g. two roles with one main row each give arrays of
        // four rows and two.
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(response.getData().getNewDynamicObjects()));
        rows.addAll(Arrays.asList(response.getData().getMainDynamicObjects()));
        return HisResponse.success(new VersionChangeRespData(rows.toArray(new DynamicObject[0]), response.getData().getMainDynamicObjects()));
    }

    /**
     * The work-role view of each role version: same boid, the team as org, the main-head marker.
     */
    private void saveWorkRoles(List<DynamicObject> projectRoles) {
        List<DynamicObject> workRoles = new ArrayList<>(projectRoles.size());
        for (DynamicObject projectRole : projectRoles) {
            // Each work role starts empty and takes only these fields; its adminorg is the project
            // team's id.
            DynamicObject workRole = workRoleHelper.generateEmptyDynamicObject();
            workRole.set("boid", projectRole.getLong("boid"));
            workRole.set("number", projectRole.getString("number"));
            workRole.set("name", projectRole.get("name"));
            workRole.set("enable", projectRole.getString("enable"));
            workRole.set("bsed", projectRole.getDate("bsed"));
            workRole.set("adminorg", projectRole.getLong("projteam.id"));
            workRole.set("mainpeoincharge", projectRole.getBoolean("mainpeoincharge"));
            workRoles.add(workRole);
        }
        WorkRoleNewHisUtils.newHisBatchSave(workRoles);
    }
}
