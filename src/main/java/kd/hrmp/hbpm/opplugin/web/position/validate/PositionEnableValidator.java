/*
 * Validates the "enablepos" operation by running two checks on each entity. An entity fails if its
 * enable value is already "1", or if its administrative organisation is missing or its enable
 * value is not "1". After the loop, every failed entity is appended to the list passed in by the
 * caller.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 岗位启用
 * HRMP
 */
public class PositionEnableValidator extends HRDataBaseValidator {

    /**
     * Supplied by the caller and filled with failed entities on each "enablepos" validation, so
     * the caller can see which ones failed.
     */
    private List<ExtendedDataEntity> falseDataentity;

    public PositionEnableValidator(List<ExtendedDataEntity> falseDataentity) {
        this.falseDataentity = falseDataentity;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        String operateKey = getOperateKey();
        if ("enablepos".equals(operateKey)) {
            // Both checks run on each entity, so it can collect two messages.
            for (ExtendedDataEntity dataEntity : datas) {
                validataEnable(dataEntity);
                validateOrg(dataEntity);
            }
            //记录校验失败的数据
            falseDataentity.addAll(getFalseDataEntities());
        }
    }

    //已启用的岗位不能再启用
    private void validataEnable(ExtendedDataEntity dataEntity) {
        String enable = dataEntity.getDataEntity().getString("enable");
        String number = dataEntity.getDataEntity().getString("number");
        // Only "1" is rejected; any other enable value may be enabled.
        if ("1".equals(enable)) {
            this.addFatalErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString(
                            "%s：只能启用待启用或已禁用状态的岗位数据。",
                            "PositionEnableValidator_1",
                            "hrmp-hbpm-opplugin", new Object[0]), number));
        }
    }

    //岗位的行政组织失效时，不允许启用。
    private void validateOrg(ExtendedDataEntity dataEntity) {
        DynamicObject adminorg = dataEntity.getDataEntity().getDynamicObject("adminorg");
        String number = dataEntity.getDataEntity().getString("number");
        // An empty admin org, or anything other than "1" on it, counts as not enabled.
        if (adminorg == null || !"1".equals(adminorg.getString("enable"))) {
            this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s：岗位的行政组织无效。", "PositionEnableValidator_3", "hrmp-hbpm-opplugin", new Object[0]), number));
        }
    }
}
