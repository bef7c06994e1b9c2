/*
 * Operation plugin that disables project roles inside the operation transaction. It reloads the
 * selected roles by id, keeps those whose enable is "1", builds changed copies through
 * WorkRoleNewHisUtils.getDy4ChgProp and stamps each with a disable-info object built from the
 * operation's variables. The copies are versioned through the project role application, and the
 * returned response feeds a disable change event.
 */
package kd.hrmp.hbpm.opplugin.web.projectrole;

import com.alibaba.fastjson.JSON;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.domain.repository.position.CommonQueryRepository;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;
import kd.hrmp.hbpm.business.utils.DynamicObjectBuilder;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;
import kd.hrmp.hbpm.opplugin.web.validate.ProjectRoleDisableValidator;

public class ProjectRoleDisableOp extends HRDataBaseOp implements ProjectRoleConstants {

    IProjectRoleApplication projectRoleApplication = ProjectRoleApplicationImpl.getInstance();


    /**
     * Declares no extra field keys and skips super, since the transaction step reloads the rows by
     * id itself.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ProjectRoleDisableValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only ids are taken from the operation's entities; duplicate ids collapse in the set.
        Set<Long> ProjectRoleIdSet = Arrays.stream(e.getDataEntities()).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] projectRoles = CommonQueryRepository.getInstance().loadDyById("hbpm_projectroles", ProjectRoleIdSet);
        List<DynamicObject> enableProRoleList = Arrays.stream(projectRoles)
                .filter(dyn -> "1".equals(dyn.getString("enable"))).collect(Collectors.toList());
        List<DynamicObject> projectRoleList = WorkRoleNewHisUtils.getDy4ChgProp(enableProRoleList);
        DynamicObject disableInfo = getDisableInfo();
        // Every copy receives the same disable-info object, so all roles share one change type,
        // reason, description and effective date.
        projectRoleList.forEach(dy-> PRJRoleUtils.changeDy4Disable(dy,disableInfo));
        HisResponse<VersionChangeRespData> hisResponse =projectRoleApplication.disableProjectRoles(projectRoleList);
        // The reason is stored as a primitive long and read back boxed; a null result falls back
        // to 0.
        Long changeReasonId = (Long) disableInfo.get("changereason");
        ProjRoleChangeEvent.handleChangeEvent(hisResponse, CHANGE_TYPE_DISABLE, CHANGE_OPERATE_DISABLE, PR_CHANGE_SCENE_DISABLE, changeReasonId == null ? 0L : changeReasonId);
    }


    private DynamicObject getDisableInfo(){
        Map<String, String> variables = this.getOption().getVariables();
        // Missing changetype and changereason default to "0"; a non-numeric value makes
        // Long.parseLong throw NumberFormatException and the operation fails.
        String changeType = variables.getOrDefault("changetype", "0");
        String changeReason = variables.getOrDefault("changereason", "0");
        String changeDesc = variables.getOrDefault("changedesc", "");
        ILocaleString changeDescLocaleString=JSON.parseObject(changeDesc, LocaleString.class);
        String effDtStr = variables.getOrDefault("bsed", "");
        // bsed arrives as an epoch-millisecond string; an empty or missing value means the current
        // time.
        Date effDt = "".equals(effDtStr) ? new Date() : Date.from(Instant.ofEpochMilli(Long.parseLong(effDtStr)));
        return getDisableInfo(changeDescLocaleString, Long.parseLong(changeType), Long.parseLong(changeReason), effDt);
    }

    /**
     * Builds an hbpm_disableinfo object carrying the four values under their field names, which
     * PRJRoleUtils.changeDy4Disable then applies to each role.
     */
    private DynamicObject getDisableInfo(ILocaleString changeDesc,long changeType,long changeReason,Date effDt){
        return DynamicObjectBuilder.createBuilder("hbpm_disableinfo")
                .set("changetype",changeType)
                .set("changereason",changeReason)
                .set("changedesc",changeDesc)
                .set("bsed",effDt)
                .build();
    }

}
