/*
 * Saves project roles and records the change. Before the transaction every entity gets an id.
 * Inside it, the first entity decides whether a confirmation check runs and whether the duty-role
 * path runs. Every entity's org is set from its own team. A duty first entity is taken out of the
 * list and passed to newMainRoleWithSubstituteMainRole, which fills the message fields. The rest
 * are saved together, and afterExecuteOperationTransaction sends the messages collected.
 */
package kd.hrmp.hbpm.opplugin.web.projectrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;
import kd.hrmp.hbpm.opplugin.web.validate.projectrole.ProRoleSaveValidator;

/**
 * 角色保存操作插件
 */
public class ProjectRoleSaveOp extends HRDataBaseOp implements ProjectRoleConstants {
    private static final Log logger = LogFactory.getLog(ProjectRoleSaveOp.class);
    IProjectRoleApplication projectRoleApplication = ProjectRoleApplicationImpl.getInstance();
    private List<DynamicObject> hisRetDataList;
    private List<Map<String, Object>> msgMapList;
    private Map<String, Object> mainDutyProRoleMap;


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ProRoleSaveValidator());
    }

    /**
     * Runs before beginOperationTransaction, so the roles already have ids when they are linked or
     * saved there.
     */
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 设置主数据-新增时，若角色表id为0，则直接生成id
        WorkRoleNewHisUtils.setNewId(Arrays.asList(e.getDataEntities()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only this first entity drives the dialog and the branch; the save below takes every other
        // entity, and the first one too when it is not a duty role.
        DynamicObject projectRole = e.getDataEntities()[0];
        if(projectRole == null) return;

        // 新增主负责人时弹框确认
        boolean continueFlag = true;
        // The check uses isDutyOnlyWithPage, which is not the isDuty test that picks the branch
        // below.
        if(PRJRoleUtils.isDutyOnlyWithPage(projectRole)) {
            continueFlag = ProjectRoleValidateHelper.alterConfigWindow(projectRole, this.operateOption);
        }
        if (!continueFlag) {
            e.setCancelOperation(true);
            return;
        }
        // 补录新增的变化组织为当前项目团队的OU
        List<DynamicObject> projectRoles = new ArrayList<>(Arrays.asList(e.getDataEntities()));
        // Unlike the import, each role takes the OU of its own project team.
        projectRoles.forEach(role -> role.set("org", role.getLong("projteam.org.id")));

        if (PRJRoleUtils.isDuty(projectRole)) {
            // The first entity is removed here, so the batch save below never includes it.
            projectRoles.remove(projectRole);
            // 生成替代字段 & 处理异动 & 处理上级字段中下级的上级字段
            mainDutyProRoleMap = new HashMap<>(16);
            hisRetDataList = new ArrayList<>(16);
            PRJRoleUtils.newMainRoleWithSubstituteMainRole(projectRole, CHANGE_OPERATE_NEW, hisRetDataList, mainDutyProRoleMap);

            // 消息设置
            msgMapList = new ArrayList<>(16);
            PRJRoleUtils.assemblyProRoleMsgParams(hisRetDataList, msgMapList);
        }
        // The list is empty when a single duty role was saved; then no batch save or change event
        // happens.
        if (!projectRoles.isEmpty()) {
            HisResponse<VersionChangeRespData> hisResponse = projectRoleApplication.saveProjectRoles(projectRoles);
            // All saved roles are recorded under the first entity's change reason.
            long changeReasonId = projectRole.getLong("changereason.id");
            ProjRoleChangeEvent.getInstance().handleProRoleEventByHisResponse(hisResponse, PR_CHANGE_SCENE_ADD, PR_CHANGE_TYPE_ADD, CHANGE_OPERATE_NEW, changeReasonId);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Both arguments stay null unless the first entity was a duty role.
        PRJRoleUtils.proRoleUpSendMsg(msgMapList, mainDutyProRoleMap);
    }
}
