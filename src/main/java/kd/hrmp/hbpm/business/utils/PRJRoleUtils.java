package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.domain.service.projectrole.ProRoleMsgService;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * 项目角色工具: "duty" is the main head (主负责) of a project team.
 */
public class PRJRoleUtils implements ProjectRoleConstants {
    private static final HRBaseServiceHelper PROJECT_ROLE_HELPER = new HRBaseServiceHelper("hbpm_projectroles");

    public static boolean isDuty(DynamicObject projectRole) {
        return projectRole.getBoolean("isdutypers");
    }

    /**
     * Main head on the page only: the stored role is not (yet) the main head.
     */
    public static boolean isDutyOnlyWithPage(DynamicObject projectRole) {
        if (!isDuty(projectRole)) {
            return false;
        }
        DynamicObject stored = PROJECT_ROLE_HELPER.queryOne("isdutypers", new QFilter("id", "=", projectRole.getLong("boid")));
        return stored == null || !stored.getBoolean("isdutypers");
    }

    /**
     * Sets the work-role main-head marker, leaving isdutypers as it is.
     */
    public static void setRoleTypeDynByMainHead(DynamicObject projectRole, Boolean isMainHead) {
        projectRole.set("mainpeoincharge", isMainHead);
    }

    /**
     * The stored current, enabled main head of the team, or null.
     */
    public static DynamicObject getDbMainDutyRoleDyn(long projTeamId) {
        DynamicObject[] mainRoles = queryMainRoles(new QFilter("projteam.id", "=", projTeamId));
        return mainRoles.length == 0 ? null : mainRoles[0];
    }

    public static Map<Long, DynamicObject> getTeamIdVsMainRoleMap(List<Long> teamIds) {
        Map<Long, DynamicObject> teamIdVsMainRole = new HashMap<>(teamIds.size());
        for (DynamicObject mainRole : queryMainRoles(new QFilter("projteam.id", "in", teamIds))) {
            teamIdVsMainRole.putIfAbsent(mainRole.getLong("projteam.id"), mainRole);
        }
        return teamIdVsMainRole;
    }

    private static DynamicObject[] queryMainRoles(QFilter teamFilter) {
        return PROJECT_ROLE_HELPER.loadDynamicObjectArray(new QFilter[]{teamFilter, new QFilter("isdutypers", "=", "1"),
                FILTER_IS_CURRENT_VERSION, Q_FILTER_ENABLE});
    }

    /**
     * The versions, effective on the new main head's bsed, of the roles that change when it replaces
     * the old one: the old main head becomes an ordinary role, and it and the old one's subordinates
     * get the new main head as superior. Key "allRole" holds them (empty without an old main head).
     */
    public static Map<String, List<DynamicObject>> getProjectRoleByChangeMainDutyRole(DynamicObject newMainRole, DynamicObject oldMainRole) {
        Map<String, List<DynamicObject>> changeMap = new HashMap<>(1);
        List<DynamicObject> allRole = new ArrayList<>(16);
        changeMap.put("allRole", allRole);
        if (oldMainRole == null) {
            return changeMap;
        }
        long oldBoId = oldMainRole.getLong("boid");
        List<DynamicObject> storedRoles = new ArrayList<>(Arrays.asList(PROJECT_ROLE_HELPER.loadDynamicObjectArray(new QFilter[]{
                new QFilter("superroles.id", "=", oldBoId), FILTER_IS_CURRENT_VERSION, Q_FILTER_ENABLE})));
        storedRoles.add(oldMainRole);
        for (DynamicObject role : WorkRoleNewHisUtils.getDy4ChgProp(storedRoles)) {
            if (role.getLong("boid") == oldBoId) {
                role.set("isdutypers", Boolean.FALSE);
                setRoleTypeDynByMainHead(role, Boolean.FALSE);
            }
            role.set("superroles", newMainRole.getLong("boid"));
            role.set("bsed", newMainRole.getDate("bsed"));
            allRole.add(role);
        }
        return changeMap;
    }

    /**
     * One message map per row.
     */
    public static void assemblyProRoleMsgParams(List<DynamicObject> rows, List<Map<String, Object>> msgMapList) {
        if (rows == null) {
            return;
        }
        for (DynamicObject row : rows) {
            Map<String, Object> msgMap = new LinkedHashMap<>(16);
            msgMap.put("boid", row.getLong("boid"));
            msgMap.put("id", row.getLong("id"));
            msgMap.put("number", row.getString("number"));
            msgMap.put("name", row.getString("name"));
            msgMap.put("projteamid", row.getLong("projteam.id"));
            msgMap.put("enable", row.getString("enable"));
            msgMap.put("bsed", row.getDate("bsed"));
            msgMap.put("bsled", row.getDate("bsled"));
            msgMap.put("isdutypers", row.getBoolean("isdutypers"));
            msgMap.put("superroleid", row.getLong("superroles.id"));
            msgMap.put("iscurrentversion", row.getString("iscurrentversion"));
            msgMap.put("datastatus", row.getString("datastatus"));
            msgMapList.add(msgMap);
        }
    }

    /**
     * After the transaction: sends its change events and the change message (none when no role changed).
     */
    public static void proRoleUpSendMsg(List<Map<String, Object>> msgMapList, Map<String, Object> mainDutyProRoleMap) {
        Map<String, Object> mainDutyMap = mainDutyProRoleMap == null ? Collections.emptyMap() : mainDutyProRoleMap;
        ProRoleMsgService.getInstance().sendProRoleChgMsg(msgMapList, (Long) mainDutyMap.get("newMainDutyProRoleBoId"),
                (Long) mainDutyMap.get("oldMainDutyProRoleBoId"), (Date) mainDutyMap.get("effDate"));
    }

    /**
     * Saves a new main head that replaces the team's current one: the other roles concerned get new
     * versions, the events are written and the replacement is noted in mainDutyProRoleMap.
     */
    public static void newMainRoleWithSubstituteMainRole(DynamicObject newMainRole, Long changeOperateId,
                                                         List<DynamicObject> hisRetDataList, Map<String, Object> mainDutyProRoleMap) {
        IProjectRoleApplication application = ProjectRoleApplicationImpl.getInstance();
        DynamicObject oldMainRole = getDbMainDutyRoleDyn(newMainRole.getLong("projteam.id"));
        setRoleTypeDynByMainHead(newMainRole, Boolean.TRUE);
        Long newBoId = newMainRole.getLong("boid");
        Long oldBoId = oldMainRole == null ? null : oldMainRole.getLong("boid");
        Map<Long, Long> sceneMap = new HashMap<>(16);
        Map<Long, Long> subSceneMap = new HashMap<>(2);
        Map<Long, Long> typeMap = new HashMap<>(16);
        Map<Long, Long> operateMap = new HashMap<>(16);
        hisRetDataList.addAll(Arrays.asList(application.saveProjectRoles(Collections.singletonList(newMainRole))
                .getData().getNewDynamicObjects()));
        sceneMap.put(newBoId, PR_CHANGE_SCENE_ADD);
        typeMap.put(newBoId, PR_CHANGE_TYPE_ADD);
        operateMap.put(newBoId, changeOperateId);
        if (oldBoId != null) {
            subSceneMap.put(oldBoId, PR_CHANGE_SUB_SCENE_DUTY_REPLACE);
            subSceneMap.put(newBoId, PR_CHANGE_SUB_SCENE_DUTY_BE_REPLACE);
            List<DynamicObject> changeRoles = getProjectRoleByChangeMainDutyRole(newMainRole, oldMainRole).get("allRole");
            changeRoles.removeIf(role -> role.getLong("boid") == newBoId);
            if (!changeRoles.isEmpty()) {
                for (DynamicObject row : application.changeProjectRolesOnlyADRelation(changeRoles).getData().getNewDynamicObjects()) {
                    hisRetDataList.add(row);
                    sceneMap.put(row.getLong("boid"), PR_CHANGE_SCENE_UPDATE);
                    typeMap.put(row.getLong("boid"), CHANGE_TYPE_INFO);
                    operateMap.put(row.getLong("boid"), CHANGE_OPERATE_INFO);
                }
            }
        }
        ProjRoleChangeEvent.getInstance().handleProRoleEvent(hisRetDataList, sceneMap, subSceneMap, typeMap, operateMap,
                oldBoId, newBoId, newMainRole.getLong("changereason.id"));
        mainDutyProRoleMap.put("newMainDutyProRoleBoId", newBoId);
        mainDutyProRoleMap.put("oldMainDutyProRoleBoId", oldBoId);
        mainDutyProRoleMap.put("effDate", newMainRole.getDate("bsed"));
    }

    /**
     * A new project role from a role of a role plan.
     */
    public static DynamicObject createProjectRoleFromPlanRole(DynamicObject planRole) {
        DynamicObject projectRole = PROJECT_ROLE_HELPER.generateEmptyDynamicObject();
        projectRole.set("number", planRole.getString("number"));
        projectRole.set("name", planRole.get("name"));
        projectRole.set("isdutypers", "1".equals(planRole.get("ismainhead")));
        projectRole.set("enable", "1");
        return projectRole;
    }

    /**
     * Team, effective date and establishment date from the role-plan page.
     */
    public static void changeProjectRoleByRolePlanPage(DynamicObject projectRole, DynamicObject rolePlanPage) {
        projectRole.set("projteam", rolePlanPage.getDynamicObject("projteam"));
        projectRole.set("bsed", rolePlanPage.getDate("bsed"));
        projectRole.set("design", rolePlanPage.getDate("bsed"));
    }

    public static void changeDy4Disable(DynamicObject projectRole, DynamicObject disableInfo) {
        projectRole.set("enable", "0");
        projectRole.set("bsed", disableInfo.getDate("bsed"));
        projectRole.set("changereason", disableInfo.get("changereason"));
    }

    /**
     * Takes the partner and type of a cooperation entry row into its stored relation, effective on
     * the role's bsed.
     */
    public static void changeNonAdministrativeRelation(DynamicObject relation, DynamicObject relationEntryRow) {
        relation.set("parent", relationEntryRow.getLong("parent.id"));
        relation.set("reporttype", relationEntryRow.getLong("reporttype.id"));
        relation.set("bsed", ((DynamicObject) relationEntryRow.getParent()).getDate("bsed"));
    }

    /**
     * A new cooperation relation with the partner and type of the entry row.
     */
    public static DynamicObject createNonAdministrativeRelationFromEntry4New(DynamicObject relationEntryRow) {
        DynamicObject relation = new HRBaseServiceHelper("hbpm_reportingrelation").generateEmptyDynamicObject();
        relation.set("parent", relationEntryRow.getLong("parent.id"));
        relation.set("reporttype", relationEntryRow.getLong("reporttype.id"));
        return relation;
    }
}
