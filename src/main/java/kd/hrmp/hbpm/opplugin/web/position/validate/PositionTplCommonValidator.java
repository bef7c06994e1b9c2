/*
 * Checks each position template in the batch for a valid name and a valid data status, both
 * through PositionTplUtil. Each non-empty message is added as an error, so one record can collect
 * two.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.common.util.PositionTplUtil;

public class PositionTplCommonValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // A null or empty batch returns at once, before doValidate runs.
        if(Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }
        doValidate(dataEntities);
    }

    private void doValidate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            // 校验名称
            String msgCheckName = PositionTplUtil.checkNameValue(data);
            // A null or empty message means the check passed.
            if (!HRStringUtils.isEmpty(msgCheckName)) {
                this.addErrorMessage(dataEntity, msgCheckName);
            }
            // 校验数据状态
            String msgCheckEnable = PositionTplUtil.checkEnableValue(data);
            if (!HRStringUtils.isEmpty(msgCheckEnable)) {
                this.addErrorMessage(dataEntity, msgCheckEnable);
            }
        }
    }
}
