/*
 * Imports project roles from a role-plan page inside one operation transaction. Each entry row
 * becomes a project role, which takes the team's org, gets a new id and, if a duty role is
 * present, goes through a confirmation check. Then one of two branches sets every role's superior:
 * a newly added duty role reports to the parent team's main head and the others report to it, or
 * else all report to the team's existing main role. The save fills hisRetDataList,
 * mainDutyProRoleMap and msgMapList, and afterExecuteOperationTransaction reads them to send
 * messages.
 */
package kd.hrmp.hbpm.opplugin.web.projectrole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;
import kd.hrmp.hbpm.opplugin.web.validate.RolePlanImportValidator;

public class ProjectRoleImportByRolePlanOp extends HRDataBaseOp implements ProjectRoleConstants {
    private static final Log logger = LogFactory.getLog(ProjectRoleImportByRolePlanOp.class);
    /**
     * Shared by every instance of this plugin, because it is held in a static field.
     */
    private static IProjectRoleApplication projectRoleApplication = ProjectRoleApplicationImpl.getInstance();

    /**
     * Filled by newMainRoleWithSubstituteMainRole only in the duty branch, then turned into
     * message parameters. It stays null otherwise.
     */
    private List<DynamicObject> hisRetDataList;
    private Map<String, Object> mainDutyProRoleMap;
    private List<Map<String, Object>> msgMapList;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RolePlanImportValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first entity is read; it is the role-plan page model that holds the entries.
        DynamicObject rolePlanPageModel = e.getDataEntities()[0];
        DynamicObjectCollection roleEntry = rolePlanPageModel.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(roleEntry)) {
            return;
        }

        // 按角色方案页面字段赋值
        List<DynamicObject> projectRoleList = roleEntry.stream()
                .map(PRJRoleUtils::createProjectRoleFromPlanRole)
                .peek(projectRole -> PRJRoleUtils.changeProjectRoleByRolePlanPage(projectRole, rolePlanPageModel))
                .collect(Collectors.toList());

        // 补全组织字段
        Long orgId = rolePlanPageModel.getLong("projteam.org.id");
        for (DynamicObject dyn : projectRoleList) {
            dyn.set("org", orgId);
            // All roles start marked as not main head; the one duty role picked below is switched
            // to TRUE later.
            PRJRoleUtils.setRoleTypeDynByMainHead(dyn, Boolean.FALSE);
        }

        // 设置主数据-新增时，若角色表id为0，则直接生成id
        WorkRoleNewHisUtils.setNewId(projectRoleList);

        // 弹窗交互
        boolean continueFlag = true;
        // findAny picks just one duty role, and only that one gets the main-head handling below.
        Optional<DynamicObject> newMainRoleOptional = projectRoleList.stream().filter(PRJRoleUtils::isDuty).findAny();
        if (newMainRoleOptional.isPresent()) {
            continueFlag = ProjectRoleValidateHelper.alterConfigWindow(newMainRoleOptional.get(), this.operateOption);
        }
        if (!continueFlag) {
            // Cancelling here returns before anything is saved or any message field is set.
            e.setCancelOperation(true);
            return;
        }

        if (newMainRoleOptional.isPresent()) {
            // 获取新增的主负责人
            DynamicObject mainRole = newMainRoleOptional.get();
            // 在新增主负责人时，补录上级为父团队的主负责人
            long parentTeamId = rolePlanPageModel.getLong("projteam.parentorg.id");
            // getSuperRole returns an id, or 0 when the parent team has no single current main
            // head.
            mainRole.set("superroles", getSuperRole(parentTeamId));
            PRJRoleUtils.setRoleTypeDynByMainHead(mainRole, Boolean.TRUE);


            // 生成替代字段 & 处理异动
            hisRetDataList = new ArrayList<>(16);
            mainDutyProRoleMap = new HashMap<>(16);
            PRJRoleUtils.newMainRoleWithSubstituteMainRole(mainRole, CHANGE_OPERATE_NEW, hisRetDataList, mainDutyProRoleMap);

            // 消息设置
            msgMapList = new ArrayList<>(16);
            PRJRoleUtils.assemblyProRoleMsgParams(hisRetDataList, msgMapList);

            // 设置上级为新录的主负责人
            List<DynamicObject> noMainRoleList = projectRoleList.stream().filter(dy -> !PRJRoleUtils.isDuty(dy)).peek(dy -> dy.set("superroles", mainRole)).collect(Collectors.toList());
            HisResponse<VersionChangeRespData> hisResponse = projectRoleApplication.saveProjectRoles(noMainRoleList);
            // Change reason 0L is passed because an import carries no change reason.
            ProjRoleChangeEvent.getInstance().handleProRoleEventByHisResponse(hisResponse, PR_CHANGE_SCENE_ADD, PR_CHANGE_TYPE_ADD, CHANGE_OPERATE_NEW, 0L);
        } else {
            // 同一个团队的数据，list中的第一个元素的项目团队即为本身需要导入的项目团队，上级值为该团队的主负责人。
            long prjTeamId = projectRoleList.get(0).getLong("projteam.id");
            Map<Long, DynamicObject> teamIdVsMainRoleMap = PRJRoleUtils.getTeamIdVsMainRoleMap(Collections.singletonList(prjTeamId));
            DynamicObject mainRole = teamIdVsMainRoleMap.get(prjTeamId);
            projectRoleList.forEach(dy -> dy.set("superroles", mainRole));

            HisResponse<VersionChangeRespData> hisResponse = projectRoleApplication.saveProjectRoles(projectRoleList);
            ProjRoleChangeEvent.getInstance().handleProRoleEventByHisResponse(hisResponse, PR_CHANGE_SCENE_ADD, PR_CHANGE_TYPE_ADD, CHANGE_OPERATE_NEW, 0L);
        }
    }

    /**
     * Looks up the enabled, current-version role in hbpm_workroleshr whose adminorg is the given
     * team and whose mainpeoincharge is "1". A team id of 0 returns 0 without a query.
     */
    private Long getSuperRole(Long projTeam) {
        if (projTeam == 0) {
            return 0L;
        }
        HRBaseServiceHelper workRoleHelper = new HRBaseServiceHelper("hbpm_workroleshr");
        QFilter prjFilter = new QFilter("adminorg", "=", projTeam);
        QFilter dutyFilter = new QFilter("mainpeoincharge", "=", "1");
        DynamicObject[] mainHeadRoles = workRoleHelper.queryOriginalArray("id", new QFilter[]{prjFilter, dutyFilter, FILTER_IS_CURRENT_VERSION, Q_FILTER_ENABLE});
        // Exactly one match is needed. No match or several matches, for example two current main
        // heads, both give 0.
        if (mainHeadRoles.length == 1)
            return mainHeadRoles[0].getLong("id");
        return 0L;

    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // When no duty role was imported, both arguments are still null as they reach
        // proRoleUpSendMsg.
        PRJRoleUtils.proRoleUpSendMsg(msgMapList, mainDutyProRoleMap);
    }
}
