/*
 * Operation plugin that enables project roles. Inside the transaction it reloads the selected
 * roles by id, copies each into a new hbpm_projectrolesdetail object with enable "1" and effective
 * date now, and versions them through the project role application. An unsuccessful response
 * aborts with a KDBizException. On success it builds message parameters from the new versions and
 * raises an update change event; after the transaction those parameters are used to send messages.
 */
package kd.hrmp.hbpm.opplugin.web.projectrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.domain.repository.position.CommonQueryRepository;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;
import kd.hrmp.hbpm.opplugin.web.validate.ProjectRoleEnableValidator;

/**
 * @Description：项目角色启用
 */
public class ProjectRoleEnableOp extends HRDataBaseOp implements ProjectRoleConstants {
    private static final Log LOGGER = LogFactory.getLog(ProjectRoleEnableOp.class);
    /**
     * Bound to the hbpm_projectrolesdetail entity and used only to create empty objects to copy
     * into.
     */
    private static final HRBaseServiceHelper HBPM_PROJECTROLESDETAIL = new HRBaseServiceHelper("hbpm_projectrolesdetail");
    IProjectRoleApplication projectRoleApplication = ProjectRoleApplicationImpl.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // These fields are loaded on the operation's entities in addition to the default ones.
        evt.getFieldKeys().add("enable");
        evt.getFieldKeys().add("projteam");
        evt.getFieldKeys().add("superroles");
        evt.getFieldKeys().add("sourcevid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new ProjectRoleEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        //查询项目角色数据行
        Set<Long> ProjectRoleIdSet = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        // Rows are reloaded by id, so the copies below start from stored values rather than the
        // operation's entities.
        DynamicObject[] projectRoles = CommonQueryRepository.getInstance().loadDyById("hbpm_projectroles", ProjectRoleIdSet);
        // A null or empty reload does nothing, leaving msgMapList unassigned.
        if (projectRoles != null && projectRoles.length > 0) {
            List<DynamicObject> projectRoleList = new ArrayList<>(dataEntities.length);
            //复制项目角色行，修改生效日期，启用标记为true
            for (DynamicObject dynamicObject : projectRoles) {
                DynamicObject newDy = HBPM_PROJECTROLESDETAIL.generateEmptyDynamicObject();
                // All properties come from the stored row before enable and bsed are overridden,
                // so the new version takes effect at the moment of the operation.
                HRDynamicObjectUtils.copy(dynamicObject, newDy);
                newDy.set("enable", "1");
                newDy.set("bsed", new Date());
                projectRoleList.add(newDy);
            }
            HisResponse<VersionChangeRespData> response = projectRoleApplication.enableProjectRoles(projectRoleList);
            // A null response or any code other than SUCCESS throws and aborts the operation, with
            // the response's error text or "error" when there is no response.
            if (response == null || !EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
                throw new KDBizException(response != null ? response.getErrorMessage() : "error");
            } else {
                msgMapList = new ArrayList<>(16);
                // Parameters are built from the new versions the response returns, not from the
                // copies sent.
                PRJRoleUtils.assemblyProRoleMsgParams(Arrays.asList(response.getData().getNewDynamicObjects()), msgMapList);
                // No change reason is read for enabling, so 0 is passed.
                ProjRoleChangeEvent.handleChangeEvent(response, CHANGE_TYPE_INFO, CHANGE_OPERATE_INFO, PR_CHANGE_SCENE_UPDATE, 0L);
            }
        }
    }

    /**
     * Written inside the transaction and read after it; stays unassigned when no role was
     * reloaded.
     */
    private List<Map<String, Object>> msgMapList;

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterExecuteOperationTransaction(args);
        LOGGER.info("ProjectRoleEnableOp afterExecuteOperationTransaction sendMsg start, msgMapList:{}", msgMapList);
        try {
            // Sending runs after the transaction, and an exception is only logged, so a messaging
            // failure leaves the enabled roles in place.
            PRJRoleUtils.proRoleUpSendMsg(msgMapList, null);
        } catch (Exception exception) {
            LOGGER.error("ProjectRoleEnableOp.afterExecuteOperationTransaction sendProRoleChgMsg is Exception", exception);
        }
        LOGGER.info("ProjectRoleEnableOp afterExecuteOperationTransaction sendMsg end.");
    }

}
