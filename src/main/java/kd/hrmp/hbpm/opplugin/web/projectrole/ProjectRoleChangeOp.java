/*
 * Operation plugin for changing project roles: its work runs inside the operation transaction and
 * depends on the option variable changetype. For cooperationchange it compares the role's entry
 * rows with its stored non-administrative reporting relations, then changes, disables and adds
 * relations and raises a change event. For modify it versions the edited roles, and when the first
 * role is a duty-only page role it first moves the main-duty marking and versions the team's other
 * affected roles. The modify path stores message parameters, old and new main-duty boids and the
 * effective date in instance fields that afterExecuteOperationTransaction reads to send change
 * messages.
 */
package kd.hrmp.hbpm.opplugin.web.projectrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.ReportingRelationServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.domain.service.projectrole.ProRoleMsgService;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleConverter;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;
import kd.hrmp.hbpm.common.model.role.RelListsAfterCompareModel;
import kd.hrmp.hbpm.opplugin.web.validate.projectrole.ProRoleChgValidator;

/**
*@description:项目角色变更
 */
public class ProjectRoleChangeOp extends HRDataBaseOp implements ProjectRoleConstants {
    private static final Log logger = LogFactory.getLog(ProjectRoleChangeOp.class);
    /**
     * Every versioning call in this class goes through this instance obtained from getInstance.
     */
    IProjectRoleApplication projectRoleApplication = ProjectRoleApplicationImpl.getInstance();
    /**
     * Assigned only by assemblyParams in the modify branch and read after the transaction to send
     * messages.
     */
    private List<Map<String, Object>> msgMapList;
    /**
     * Boid of the team's main-duty role read before the change; stays unassigned when the team has
     * none or the duty path is not taken.
     */
    private Long oldMainDutyProRoleBoId = null;
    /**
     * Boid of the edited role when it takes over main duty; set only on the duty path of the
     * modify branch.
     */
    private Long newMainDutyProRoleBoId = null;
    /**
     * Effective date (bsed) of the edited role, handed to the message service after the
     * transaction.
     */
    private Date effDate = null;

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ProRoleChgValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A missing variable falls back to the string default, which matches no case, so nothing
        // is written.
        String changeType = this.getOption().getVariableValue("changetype", "default");
        List<DynamicObject> projectRoleList = Arrays.asList(e.getDataEntities());
        switch (changeType) {
            //协作关系变更
            case "cooperationchange":
                changeNonAdministrativeRelations(projectRoleList);
                // All entities share the info change type, info operate and update scene, with the
                // change reason taken from the first entity.
                ProjRoleChangeEvent.handleChangeEvent(e.getDataEntities(), CHANGE_TYPE_INFO, CHANGE_OPERATE_INFO, PR_CHANGE_SCENE_UPDATE, projectRoleList.get(0).getLong("changereason.id"));
                break;
            case "modify":
                //唯一性校验
                DynamicObject projectRole = projectRoleList.get(0);
                boolean continueFlag = true;
                if (PRJRoleUtils.isDutyOnlyWithPage(projectRole)) {
                    // A false result cancels the operation below, before any version is written.
                    continueFlag = ProjectRoleValidateHelper.alterConfigWindow(projectRole, operateOption);
                }
                if (continueFlag) {
                    List<DynamicObject> eventDataList = new ArrayList<>(16);
                    Map<Long, Long> changeSceneSubMap = new HashMap<>(16);
                    // Captured before versioning because the message is sent only after the
                    // transaction ends.
                    effDate = projectRole.getDate("bsed");
                    if (PRJRoleUtils.isDutyOnlyWithPage(projectRole)) {
                        PRJRoleUtils.setRoleTypeDynByMainHead(projectRole, Boolean.TRUE);
                        long proTeamId = projectRole.getLong("projteam.id");
                        // Called before anything in this branch is written; a null result means
                        // the team has no main-duty role to replace.
                        DynamicObject dbMainDutyRoleDyn = PRJRoleUtils.getDbMainDutyRoleDyn(proTeamId);
                        newMainDutyProRoleBoId = projectRole.getLong("boid");
                        // Sub-scenes are recorded only when a previous main-duty role exists: its
                        // boid gets the replace sub-scene and the new boid the be-replace one.
                        if (dbMainDutyRoleDyn != null) {
                            oldMainDutyProRoleBoId = dbMainDutyRoleDyn.getLong("boid");
                            changeSceneSubMap.put(oldMainDutyProRoleBoId, PR_CHANGE_SUB_SCENE_DUTY_REPLACE);
                            changeSceneSubMap.put(newMainDutyProRoleBoId, PR_CHANGE_SUB_SCENE_DUTY_BE_REPLACE);
                        }
                        // The allRole list of the returned map holds the roles whose versions
                        // change because main duty moves; it is filtered in place below.
                        Map<String, List<DynamicObject>> changeMap = PRJRoleUtils.getProjectRoleByChangeMainDutyRole(projectRole, dbMainDutyRoleDyn);
                        List<DynamicObject> needChangeProjectRoleList = changeMap.get("allRole");
                        // The role being edited is removed here because it is versioned below
                        // together with the rest of the list. Leaving it in would change it twice.
                        needChangeProjectRoleList.removeIf(dy -> HRStringUtils.equals(dy.getString("boid"), projectRole.getString("boid")));
                        if (!CollectionUtils.isEmpty(needChangeProjectRoleList)) {
                            // WorkRoleNewHisUtils.setNewId is applied to these rows before they
                            // are sent for versioning.
                            WorkRoleNewHisUtils.setNewId(needChangeProjectRoleList);
                            HisResponse<VersionChangeRespData> response = projectRoleApplication.changeProjectRolesOnlyADRelation(needChangeProjectRoleList);
                            // New versions of the other roles go in first, so they precede the
                            // edited role's versions in eventDataList.
                            eventDataList.addAll(Arrays.asList(response.getData().getNewDynamicObjects()));
                        }
                    }
                    // Versions every entity passed to the operation, including the edited role,
                    // whatever the duty path did.
                    HisResponse<VersionChangeRespData> hisResponse = projectRoleApplication.changeProjectRolesOnlyADRelation(projectRoleList);
                    eventDataList.addAll(Arrays.asList(hisResponse.getData().getNewDynamicObjects()));
                    //构造模型入参
                    Map<Long, Long> changeTypeIdMap = new HashMap<>(16);
                    Map<Long, Long> changeOperateIdMap = new HashMap<>(16);
                    Map<Long, Long> changeSceneMap = new HashMap<>(16);
                    // Must run before the event is raised, since it fills the three maps the event
                    // reads and sets msgMapList for the later message.
                    assemblyParams(eventDataList, changeTypeIdMap, changeOperateIdMap, changeSceneMap);
                    ProjRoleChangeEvent.getInstance().handleProRoleEvent(eventDataList, changeSceneMap, changeSceneSubMap,
                            changeTypeIdMap, changeOperateIdMap, oldMainDutyProRoleBoId, newMainDutyProRoleBoId,
                            projectRoleList.get(0).getLong("changereason.id"));
                } else {
                    e.setCancelOperation(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 构造项目角色变更后发消息入参
     *
     * @param proRoleDynList 变更后项目角色行
     * @param changeTypeIdMap 变更类型
     * @param changeOperateIdMap 变更操作
     * @param changeSceneMap 变更场景
     */
    private void assemblyParams(List<DynamicObject> proRoleDynList, Map<Long, Long> changeTypeIdMap, Map<Long, Long> changeOperateIdMap, Map<Long, Long> changeSceneMap) {
        // Replaced on each call, so only the parameters of the latest modify run are sent.
        msgMapList = new ArrayList<>(16);
        PRJRoleUtils.assemblyProRoleMsgParams(proRoleDynList, msgMapList);
        // Only rows whose iscurrentversion is false get entries; with boid A false and boid B
        // true, each map holds A alone, mapped to info type, info operate and update scene.
        proRoleDynList.forEach(dyn -> {
            if (!dyn.getBoolean("iscurrentversion")) {
                Long boId = dyn.getLong("boid");
                changeTypeIdMap.put(boId, CHANGE_TYPE_INFO);
                changeOperateIdMap.put(boId, CHANGE_OPERATE_INFO);
                changeSceneMap.put(boId, PR_CHANGE_SCENE_UPDATE);
            }
        });
    }

    /**
     * 协作关系变更
     * @param PRJRoleList 项目角色变更后行
     */
    private void changeNonAdministrativeRelations(List<DynamicObject> PRJRoleList) {
        // A new service instance is created for each call.
        ReportingRelationServiceApplicationImpl reportingRelationServiceApplication = new ReportingRelationServiceApplicationImpl();
        DynamicObject projectRole = PRJRoleList.get(0);

        RelListsAfterCompareModel relListsAfterCompareModel = compareEntryAndGetResult(projectRole);

        // Relations are applied in the order change, disable, add, and each step is skipped when
        // its list is empty.
        List<DynamicObject> changeReportList = relListsAfterCompareModel.getChangeReportList();
        if(!CollectionUtils.isEmpty(changeReportList)){
            reportingRelationServiceApplication.changeReportRelationsProp("2", changeReportList);
        }
        List<DynamicObject> deleteReportList = relListsAfterCompareModel.getDeleteReportList();
        if(!CollectionUtils.isEmpty(deleteReportList)){
            // compareEntryAndGetResult stamps the role's bsed on every deleted relation, so the
            // first item's date stands for the whole list.
            Date effectDate = deleteReportList.get(0).getDate("bsed");
            reportingRelationServiceApplication.enableOrDisableReportRelations(deleteReportList, "disable", effectDate);
        }
        List<DynamicObject> newReportList = relListsAfterCompareModel.getNewReportList();
        if(!CollectionUtils.isEmpty(newReportList)){
            reportingRelationServiceApplication.addReportRelations(newReportList);
        }
    }

    /**
     * 比对非行政汇报关系实体与dy，返回比对结果
     * @param projectRole 项目角色变更后行
     * @return 返回比对后差异对象的DyList
     */
    private RelListsAfterCompareModel compareEntryAndGetResult(DynamicObject projectRole) {
        DynamicObjectCollection relationEntry = projectRole.getDynamicObjectCollection("entryentity");
        long projectRoleBoId = projectRole.getLong("boid");
        // Resolves the work-role id of this boid, which is set as role on every new relation.
        WorkRoleConverter workRoleConverter = new WorkRoleConverter(Collections.singletonList(projectRoleBoId));
        DynamicObject[] nonADRelations = ReportingrelationQueryRepository.getInstance().queryNonAdministrativeRelationByDutyRoleIds(Collections.singletonList(projectRole.getLong("boid")));
        // Collectors.toMap throws IllegalStateException if two stored relations share a boid.
        Map<Long, DynamicObject> boIdVsRelation = Arrays.stream(nonADRelations).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        RelListsAfterCompareModel relListsAfterCompareModel = new RelListsAfterCompareModel();
        Object effectDate = projectRole.get("bsed");
        // An entry row whose reportingrelboid matches a stored relation is merged into it; any
        // other row becomes a new relation.
        for (DynamicObject rowRelation : relationEntry) {
            //转换为dy，判断新增还是修改
            long entryRelationBoId = rowRelation.getLong("reportingrelboid");
            DynamicObject dbRelation = boIdVsRelation.get(entryRelationBoId);
            if (dbRelation != null) {
                //修改
                PRJRoleUtils.changeNonAdministrativeRelation(dbRelation, rowRelation);
                relListsAfterCompareModel.addChangeReportingRel(dbRelation);
            } else {
                //新增关系
                DynamicObject newRelation = PRJRoleUtils.createNonAdministrativeRelationFromEntry4New(rowRelation);
                newRelation.set("role", workRoleConverter.getWorkRoleId(projectRoleBoId));
                newRelation.set("enable", projectRole.getString("enable"));
                newRelation.set("bsed", effectDate);
                newRelation.set("initstatus", "2");
                relListsAfterCompareModel.addNewReportingRel(newRelation);
            }
        }
        // Example: stored boids A, B, C and entry rows A, D give one changed (A) and one new (D);
        // 1 differs from 3, so B and C, absent from the entry, are queued for disabling.
        if (relListsAfterCompareModel.getChangeReportList().size() != nonADRelations.length) {
            Set<Long> entryRelationBoIdSet = relationEntry.stream().map(dy -> dy.getLong("reportingrelboid")).collect(Collectors.toSet());
            //有 疑似 删除的关系
            boIdVsRelation.entrySet().stream().filter(entry -> !entryRelationBoIdSet.contains(entry.getKey()))
                    .peek(entry -> entry.getValue().set("bsed", effectDate))
                    .forEach(entry -> relListsAfterCompareModel.addDeleteReportingRel(entry.getValue()));
        }
        return relListsAfterCompareModel;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        logger.info("ProjectRoleChangeOp endOperationTransaction sendMsg start, oldMainDutyProRoleId={}, newMainDutyProRoleBoId={}",
                this.oldMainDutyProRoleBoId, this.newMainDutyProRoleBoId);
        // Sending runs after the transaction, and an exception is only logged, so a messaging
        // failure does not fail the finished operation.
        try {
            // These fields are assigned only in the modify branch; otherwise they hold whatever
            // this instance last set, or null if never set.
            ProRoleMsgService.getInstance().sendProRoleChgMsg(this.msgMapList, this.newMainDutyProRoleBoId, this.oldMainDutyProRoleBoId, this.effDate);
        } catch (Exception e1) {
            logger.error("ProjectRoleChangeOp.endOperationTransaction sendProRoleChgMsg is Exception", e1);
        }
        logger.info("ProjectRoleChangeOp endOperationTransaction sendMsg end.");
    }
}
