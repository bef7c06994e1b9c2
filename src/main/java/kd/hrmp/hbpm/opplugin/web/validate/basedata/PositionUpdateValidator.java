/*
 * Checks edits to existing positions against their stored versions. It gathers the batch's
 * numbers, loads the stored positions once, and maps them by number. If nothing is stored, the
 * whole check is skipped. Each row is then checked for a parent change and its first effective
 * date, and for admin org, position type and establishment date changes. Every non-empty message
 * from PositionValidatorServiceHelper becomes a fatal error.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionUpdateValidator extends HRDataBaseValidator {
    public PositionValidatorServiceHelper positionValidatorServiceHelper = new PositionValidatorServiceHelper();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        Set<String> numbers = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Arrays.stream(dataEntities).forEach(data -> numbers.add(data.getDataEntity().getString("number")));
        // One query serves the whole batch instead of one lookup per row.
        DynamicObject[] positionInfo = PositionQueryRepository.getInstance().queryPositionByNumbers(numbers);
        if (PositionUtils.isArrayEmpty(positionInfo)) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if two stored positions share a number, so
        // numbers are expected to be unique here.
        Map<String, DynamicObject> oldPositionMap = Arrays.stream(positionInfo).collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject position = dataEntity.getDataEntity();
            //验证上级是否变更及首次生效日期
            validateParentIsModifier(position, oldPositionMap, dataEntity);
            //验证管理组织 编制类型 成立日期 是否有变更
            validateBaseInfoIsModifier(position, oldPositionMap, dataEntity);
        }

    }

    private void validateParentIsModifier(DynamicObject position, Map<String, DynamicObject> oldPositionMap, ExtendedDataEntity data) {
        DynamicObject oldPositionBillFromDB = oldPositionMap.get(position.getString("number"));
        // A number with no stored version is a new position and skips the parent and
        // first-effective-date checks.
        if (oldPositionBillFromDB == null) {
            return;
        }
        //原首次生效日期
        Date firstbsed;
        //原生效日期
        Date bsedFromDB = oldPositionBillFromDB.getDate("bsed");
        //新生效日期早于原生效日期时，校验上级是否变更
        if ((position.getDate("bsed").before(bsedFromDB))) {
            //应该取修改之前的老的生效日期
            String msg = positionValidatorServiceHelper.validateParentIsModifier(position.getLong("parent.id"), oldPositionBillFromDB.getLong("parent.id"), bsedFromDB);
            // The parent change is only examined when the new effective date is moved earlier than
            // the stored one; moving it later skips this check.
            if (StringUtils.isNotEmpty(msg)) {
                this.addFatalErrorMessage(data, msg);
            }
        }
        // The first-effective-date comparison runs whether or not the effective date moved
        // earlier.
        firstbsed = oldPositionBillFromDB.getDate("firstbsed");
        //生效日期与原首次生效日期比较
        String msg = positionValidatorServiceHelper.validateFirstBsed(position.getDate("bsed"), firstbsed);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }

    private void validateBaseInfoIsModifier(DynamicObject position, Map<String, DynamicObject> oldPositionMap, ExtendedDataEntity data) {
        // The helper receives the whole stored map and does its own lookup by number, so this runs
        // even for rows without a stored version.
        String msg = positionValidatorServiceHelper.validateAdminOrgIsChange(position, oldPositionMap);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
        // The position type check looks only at the incoming row, not the stored version.
        msg = positionValidatorServiceHelper.validatePositionTypeIsEmpty(position);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
        msg = positionValidatorServiceHelper.validateEstabDateIsChange(position, oldPositionMap);
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }

}
