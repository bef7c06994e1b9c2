/*
 * Update-import variant of the position import checks, built on the two hooks of
 * PositionImptValidator. Per row it checks that the parent position and the position itself are
 * complete. In the batch hook it loads the stored positions matching the imported numbers, then
 * checks org permission, admin-org change, admin-org permission and position type for each row.
 * The stored positions reach the helper as a number-to-object map, so the admin-org-change check
 * compares each row with the stored position of the same number.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 岗位更新校验器
 */
public class PositionUpdateImptValidator extends PositionImptValidator {

    @Override
    protected void validateOther(DynamicObject position, ExtendedDataEntity data) {
        // 校验上级岗位是否完整数据
        validateParentIsComplete(position, data);
        validateIsInitComplete(position, data);
    }

    /**
     * 校验上级岗位是否完整数据
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateParentIsComplete(DynamicObject position, ExtendedDataEntity data) {
        // 校验上级岗位组织信息是否完整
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
     * 校验存量岗位是否完整
     */
    private void validateIsInitComplete(DynamicObject position, ExtendedDataEntity data) {
        // Guards against an empty data entity before it reaches the helper.
        if (HRObjectUtils.isEmpty(position)) {
            return;
        }
        String errorMessage = positionValidatorServiceHelper.validateIsInitComplete(position);
        if (StringUtils.isNotEmpty(errorMessage)) {
            addFatalErrorMessage(data, errorMessage);
        }
    }

    @Override
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
        // The set drops repeated numbers in the batch before the query.
        Set<String> numbers = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Arrays.stream(dataEntities).forEach(data -> numbers.add(data.getDataEntity().getString("number")));
        DynamicObject[] positionInfo = PositionQueryRepository.getInstance().queryPositionByNumbers(numbers);
        // When none of the numbers is stored, the method returns before any row is checked, so
        // that batch gets no permission, admin-org-change or position-type errors.
        if (PositionUtils.isArrayEmpty(positionInfo)) {
            return;
        }
        AuthorizedOrgResult hasPermAdminOrg = PositionPermissionUtil.getHasPermAdminOrg(RequestContext.get().getCurrUserId());
        // Keys are the stored numbers, matching each row's number field; Collectors.toMap throws
        // IllegalStateException if two stored positions share a number.
        Map<String, DynamicObject> numberAndAdminOrgMap = Arrays.stream(positionInfo).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));
        HasPermOrgResult posHasPermOrg = PositionPermissionUtil.getPosHasPermOrg();
        // All four checks run on each row, and their errors add up instead of stopping at the
        // first.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject position = data.getDataEntity();
            // 校验组织权限
            validateOrgHasPerm(position, data, posHasPermOrg);
            // 校验岗位所有者是否变更
            String msg = positionValidatorServiceHelper.validateAdminOrgIsChange(position, numberAndAdminOrgMap);
            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
            }
            //校验所有者权限
            String adminOrgHasPermMsg = positionValidatorServiceHelper.validateAdminOrgHasPerm(position.getDynamicObject("adminorg"), hasPermAdminOrg);
            if (StringUtils.isNotEmpty(adminOrgHasPermMsg)) {
                addFatalErrorMessage(data, adminOrgHasPermMsg);
            }
            //校验岗位类型为空
            msg = positionValidatorServiceHelper.validatePositionTypeIsEmpty(position);
            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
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
