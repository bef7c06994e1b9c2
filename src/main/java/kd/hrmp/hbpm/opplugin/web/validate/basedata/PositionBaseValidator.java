/*
 * Runs basic checks on each position in the batch. The effective date is compared with today, the
 * admin org's establishment date, the position's establishment date and the parent's first
 * effective date. Country/region is checked against city, org must be filled, and the admin org
 * must be enabled. Each check asks PositionValidatorServiceHelper, which returns a message or an
 * empty string, and every non-empty message becomes a fatal error. All checks run for every row,
 * so one row can collect several errors.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionBaseValidator extends HRDataBaseValidator {

    /**
     * A single helper per validator instance, shared by all checks and rows.
     */
    public PositionValidatorServiceHelper positionValidatorServiceHelper = new PositionValidatorServiceHelper();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch produces no messages.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject position = dataEntity.getDataEntity();
            //生效日期校验
            validateBSedAbility(position, dataEntity);
            //国家地区和城市的关系
            validateCountryAndCity(position, dataEntity);
            //判断组织是否为空
            validateOrgNotNull(position, dataEntity);

            //管理组织是否可用
            validateAdminOrgAbility(position, dataEntity);
        }
    }

    /**
     * 管理组织是否可用
     */
    private void validateAdminOrgAbility(DynamicObject position, ExtendedDataEntity dataEntity) {
        //按当前方法名判断是否跳过该校验
        if (this.positionValidatorServiceHelper.isSkip(Thread.currentThread().getStackTrace()[1].getMethodName())) {
            // Element 1 of the stack trace is this method's own frame, so the helper is asked
            // about "validateAdminOrgAbility" by name; when it answers skip, the admin org check
            // does not run.
            return;
        } else {
            if (("0".equals(position.getString("enable"))) && "2".equals(position.getString("initdatasource"))) {
                //停用且初始化来源为"2"的职位不校验
                return;
            }
        }
        // The helper returns a non-empty message when the admin org fails its enable check.
        String msg = positionValidatorServiceHelper.validateAdminOrgEnable(position.getDynamicObject("adminorg"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(dataEntity, msg);
        }
    }

    /**
     * 生效日期基本检查
     */
    private void validateBSedAbility(DynamicObject position, ExtendedDataEntity data) {
        //生效日期与当前日期比较
        String msg = positionValidatorServiceHelper.validateBSedLessAssignDate(position.getDate("bsed"), PositionUtils.getCurrentDate());
        // The four date checks are independent, so a single row can receive up to four
        // effective-date errors.
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
        //生效日期与行政组织的成立日期比较
        msg = positionValidatorServiceHelper.validateBSedAndAdminOrgEstablishmentDate(position.getDate("bsed"), position.getDynamicObject("adminorg"));
        // Compares the effective date with the establishment date of the position's admin org.
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
        //生效日期与成立日期比较
        msg = positionValidatorServiceHelper.validateBSedAndEstablishmentDate(position.getDate("bsed"), position.getDate("establishmentdate"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
        //生效日期与上级的首次生效日期比较
        msg = positionValidatorServiceHelper.validateEstablishLessParentFirstBsed(position.getDate("bsed"), position.getDynamicObject("parent"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 国家地区和城市基本校验
     */
    private void validateCountryAndCity(DynamicObject position, ExtendedDataEntity data) {
        // Country/region and city are passed together so the helper can check that the city
        // belongs to the chosen country or region.
        String msg = positionValidatorServiceHelper.validateCountryAndCity(position.getDynamicObject("countryregion"), position.getDynamicObject("city"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 组织非空校验
     */
    private void validateOrgNotNull(DynamicObject position, ExtendedDataEntity data) {
        // A missing org yields a message here, and the row is still run through the admin org
        // check afterwards.
        String msg = positionValidatorServiceHelper.validateOrgNotNull(position.getDynamicObject("org"));
        if (StringUtils.isNotEmpty(msg)) {
            this.addFatalErrorMessage(data, msg);
        }
    }
}
