/*
 * Checks one imported role plan: its bsed must not be earlier than its team's establishment date.
 * Every message returned by ProjectRoleValidateHelper.validRolePlanImportInfo is then added as a
 * further error on the same entity.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.login.utils.DateUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * 角色计划导入数据校验
 *
 */
public class RolePlanImportValidator extends HRDataBaseValidator implements ProjectRoleConstants {
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // An empty batch returns before the first element is read.
        if (extendedDataEntities.length == 0) {
            return;
        }
        // Only the first data entity is validated. All messages, including the helper's, go to that
        // entity.
        ExtendedDataEntity dataEntity = this.getDataEntities()[0];
        DynamicObject rolePlanDyn = dataEntity.getDataEntity();

        DynamicObject pjDyn = rolePlanDyn.getDynamicObject("projteam");
        Date establishmentDate = pjDyn.getDate("establishmentdate");
        Date bsed = rolePlanDyn.getDate("bsed");
        // Date.after is strict, so a bsed equal to the establishment date passes. Both dates and
        // the team reference must be non-null for this comparison.
        if (establishmentDate.after(bsed)) {
            String establishmentS = DateUtils.formatDate(establishmentDate, "yyyy-MM-dd");
            String errMsg = String.format(ResManager.loadKDString("设立日期应晚于或等于所属项目团队的成立日期“%s”。",
                    "RolePlanImportValidator_10", "hrmp-hbpm-opplugin",
                    new Object[0]), establishmentS);
            this.addErrorMessage(dataEntity, errMsg);
        }

        // Runs whatever the date check found, so all errors for the row are reported together.
        List<String> errMsgList = ProjectRoleValidateHelper.validRolePlanImportInfo(rolePlanDyn, pjDyn);
        errMsgList.forEach(errMsg -> this.addErrorMessage(dataEntity, errMsg));
    }

}
