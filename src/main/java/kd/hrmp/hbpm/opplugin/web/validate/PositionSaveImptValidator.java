/*
 * Save-import variant of the position import checks, built on the two hooks of
 * PositionImptValidator. Per row it checks the parent position's org data and the report-line
 * entries; once over all rows it checks org permission and admin-org permission. Permission
 * results for the current user are loaded once per batch and shared by every row.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;

/**
 * 岗位保存导入校验器
 */
public class PositionSaveImptValidator extends PositionImptValidator {

    public PositionSaveImptValidator() {
        super();
    }

    public PositionSaveImptValidator(List<ExtendedDataEntity> falseDataentity) {
    }

    @Override
    public void validate() {
        super.validate();
    }

    @Override
    protected void validateOther(DynamicObject position, ExtendedDataEntity data) {
        validateParentIsComplete(position, data);
        validateEntryEntity(position, data);
    }

    //校验组织权限和所有者权限
    @Override
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
        // Both permission results are fetched before the loop and reused for every row, not
        // queried per position.
        AuthorizedOrgResult hasPermAdminOrg = PositionPermissionUtil.getHasPermAdminOrg(RequestContext.get().getCurrUserId());
        HasPermOrgResult posHasPermOrg = PositionPermissionUtil.getPosHasPermOrg();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject position = data.getDataEntity();
            validateOrgHasPerm(position, data, posHasPermOrg);
            // Unlike validateOrgHasPerm, this call is made even when the admin org is missing; the
            // helper decides what an empty value means.
            String adminOrgHasPermMsg = positionValidatorServiceHelper.validateAdminOrgHasPerm(position.getDynamicObject("adminorg"), hasPermAdminOrg);
            if (StringUtils.isNotEmpty(adminOrgHasPermMsg)) {
                addFatalErrorMessage(data, adminOrgHasPermMsg);
            }
        }
    }


    /**
     * 校验上级岗位组织信息是否完整
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateParentIsComplete(DynamicObject position, ExtendedDataEntity data) {
        DynamicObject parent = position.getDynamicObject("parent");
        if (HRObjectUtils.isEmpty(parent)) {
            return;
        }
        String errorMessage = positionValidatorServiceHelper.validateParentIsComplete(parent);
        if (StringUtils.isNotEmpty(errorMessage)) {
            addFatalErrorMessage(data, errorMessage);
        }
    }

    /**
     * 校验分录中的汇报类型和目标工作角色
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateEntryEntity(DynamicObject position, ExtendedDataEntity data) {
        DynamicObjectCollection entryEntity = position.getDynamicObjectCollection("entryentity");
        // A null or empty entry collection means no report lines to check.
        if (entryEntity == null || entryEntity.size() <= 0) {
            return;
        }
        // Created once per position and passed to every uniqueness call for its entries, so report
        // types are compared only within one position's entries, never across rows.
        List<Long> reportTypeIds = Lists.newArrayListWithExpectedSize(8);
        for (DynamicObject entity : entryEntity) {
            DynamicObject reportType = entity.getDynamicObject("reporttype");
            DynamicObject targetWorkRole = entity.getDynamicObject("targetworkrole");
            // Together with the next test this makes report type and target work role required as
            // a pair: filling either one requires the other, while an entry with neither passes
            // both.
            if (!HRObjectUtils.isEmpty(targetWorkRole)) {
                String reportTypeMessage = positionValidatorServiceHelper.validateMustForReportType(reportType);
                if (StringUtils.isNotEmpty(reportTypeMessage)) {
                    addFatalErrorMessage(data, reportTypeMessage);
                }
            }

            if (!HRObjectUtils.isEmpty(reportType)) {
                String targetWorkRoleMessage = positionValidatorServiceHelper.validateMustForTargetWorkRole(targetWorkRole);
                if (StringUtils.isNotEmpty(targetWorkRoleMessage)) {
                    addFatalErrorMessage(data, targetWorkRoleMessage);
                }
            }

            // The uniqueness check runs for every entry, including ones with no report type.
            String reportTypeUniqueMessage = positionValidatorServiceHelper.validateReportTypeUnique(reportTypeIds, reportType);
            if (StringUtils.isNotEmpty(reportTypeUniqueMessage)) {
                addFatalErrorMessage(data, reportTypeUniqueMessage);
            }
        }
    }


    /**
     * 校验岗位组织权限
     *
     * @param position      岗位
     * @param data          岗位
     * @param posHasPermOrg 有权限的组织
     */
    private void validateOrgHasPerm(DynamicObject position, ExtendedDataEntity data, HasPermOrgResult posHasPermOrg) {
        DynamicObject adminOrg = position.getDynamicObject("adminorg");
        if (HRObjectUtils.isEmpty(adminOrg)) {
            return;
        }
        // 校验组织权限
        String msg = positionValidatorServiceHelper.validateOrgHasPerm(adminOrg.getDynamicObject("org"), posHasPermOrg);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }
}
