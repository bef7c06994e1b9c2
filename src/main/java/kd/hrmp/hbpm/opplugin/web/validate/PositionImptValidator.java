/*
 * Base validator for position imports: validate walks every row, always runs the enable-date
 * checks, and unless isInit is set also runs the establishment-date, location, org, admin-org and
 * virtual-org checks, with the admin-org-required check limited to the "new" import type. Two
 * protected hooks, validateOther per row and validatePostProcessor once over all rows, do nothing
 * here and are overridden by subclasses; the post-processor runs even in init mode. Each check
 * asks the shared PositionValidatorServiceHelper for a message and turns a non-empty one into a
 * fatal error on the row, so one row can collect several errors.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

/**
 * 岗位导入校验
 */
public class PositionImptValidator extends HRDataBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(PositionImptValidator.class);
    /**
     * 校验服务类，用来校验基础属性数据，用于各个校验器复用该数据
     */
    public PositionValidatorServiceHelper positionValidatorServiceHelper = new PositionValidatorServiceHelper();
    /**
     * 当前所有数据，用于全局校验
     */
    public ExtendedDataEntity[] dataEntities;

    /**
     * Set only through the constructors; the no-argument constructor leaves it false, which skips
     * the comparison with the current date.
     */
    private boolean validateBsedLessAssignDate;

    /**
     * When true, rows get only the basic enable-date checks, without the admin-org establishment
     * comparison, plus the post-processor hook.
     */
    private boolean isInit;

    public PositionImptValidator() {
    }

    public PositionImptValidator(boolean validateBsedLessAssignDate) {
        this.validateBsedLessAssignDate = validateBsedLessAssignDate;
    }

    public PositionImptValidator(boolean validateBsedLessAssignDate, boolean isInit) {
        this.validateBsedLessAssignDate = validateBsedLessAssignDate;
        this.isInit = isInit;
    }

    @Override
    public void validate() {
        // 所有待校验数据
        dataEntities = this.getDataEntities();
        // An empty batch returns before the hooks, so validatePostProcessor is never called from
        // here with an empty array.
        if (ArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        long startTime = System.currentTimeMillis();

        // Only the exact value "new" of this option variable turns on the admin-org-required
        // check.
        String importtype = getOption().getVariables().get("importtype");

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject position = data.getDataEntity();
            //校验启用日期能力
            validateBsedAbility(position, data);
            // Init mode stops each row after the enable-date checks.
            if (isInit) {
                continue;
            }

            //校验成立日期能力
            validateEstablishAbility(position, data);
            // 校验国家区域和城市
            validateCountryAndCity(position, data);
            // 校验组织不能为空
            validateOrgNotNull(position, data);
            validateOther(position, data);
            if (HRStringUtils.equals("new", importtype)) {
                //校验所有者不能为空
                validateAdminorgNotNull(position, data);
            }

            //校验所有者是否虚拟组织
            validateAdminorgIsvirtual(position, data);

        }
        // 岗位后处理器
        validatePostProcessor(dataEntities);
        LOGGER.info(String.format("PositionImptValidator base valiate time : %s", (System.currentTimeMillis() - startTime)));
    }

    /**
     * 其他校验
     *
     * @param position 岗位
     * @param data     岗位
     */
    protected void validateOther(DynamicObject position, ExtendedDataEntity data) {
    }

    /**
     * 由子类实现的其他校验处理
     *
     * @param dataEntities 所有需要校验的数据
     */
    protected void validatePostProcessor(ExtendedDataEntity[] dataEntities) {
    }

    /**
     * 校验启用日期的能力
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateBsedAbility(DynamicObject position, ExtendedDataEntity data) {
        // 校验启用日期不能为空
        String msg = positionValidatorServiceHelper.validateBSed(position.getDate("bsed"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
            // A failed basic enable-date check returns here so the comparisons below never run on
            // that date.
            return;
        }

        // 是否要校验启用日期小于等于系统当前时间
        if (validateBsedLessAssignDate) {
            // 校验启用日期小于等于系统当前时间
            msg = positionValidatorServiceHelper.validateBSedLessAssignDate(position.getDate("bsed"), PositionUtils.getCurrentDate());
            // This failure does not return, so the admin-org establishment comparison still runs
            // and can add a second error.
            if (StringUtils.isNotEmpty(msg)) {
                addFatalErrorMessage(data, msg);
            }
        }

        // Init mode skips the comparison with the admin org's establishment date.
        if (isInit) {
            return;
        }
        // 校验启用日期与所有者成立日期
        String message = positionValidatorServiceHelper.validateBSedAndAdminOrgEstablishmentDate(position.getDate("bsed"), position.getDynamicObject("adminorg"));
        if (StringUtils.isNotEmpty(message)) {
            addFatalErrorMessage(data, message);
        }
    }

    /**
     * 校验成立日期的校验
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateEstablishAbility(DynamicObject position, ExtendedDataEntity data) {
        //校验启用日期与成立日期
        String msg = positionValidatorServiceHelper.validateBSedAndEstablishmentDate(position.getDate("bsed"), position.getDate("establishmentdate"));
        // The two comparisons are independent; a row can get both errors.
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }

        //校验启用日期与上级岗位首次启用日期
        String message = positionValidatorServiceHelper.validateEstablishLessParentFirstBsed(position.getDate("bsed"), position.getDynamicObject("parent"));
        if (StringUtils.isNotEmpty(message)) {
            addFatalErrorMessage(data, message);
        }
    }

    /**
     * 校验工作地点的国家和城市
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateCountryAndCity(DynamicObject position, ExtendedDataEntity data) {
        String msg = positionValidatorServiceHelper.validateCountryAndCity(position.getDynamicObject("countryregion"), position.getDynamicObject("city"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 校验所有者的组织不能为空
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateOrgNotNull(DynamicObject position, ExtendedDataEntity data) {
        DynamicObject adminOrg = position.getDynamicObject("adminorg");
        // A missing admin org is not reported here; validateAdminorgNotNull reports it, and only
        // for the "new" import type.
        if (HRObjectUtils.isEmpty(adminOrg)) {
            return;
        }
        String msg = positionValidatorServiceHelper.validateOrgNotNull(adminOrg.getDynamicObject("org"));
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 校验岗位所有者不能为空
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateAdminorgNotNull(DynamicObject position, ExtendedDataEntity data) {
        // 校验所有者不能为空
        DynamicObject adminOrg = position.getDynamicObject("adminorg");
        String msg = positionValidatorServiceHelper.validateAdminorgNotNull(adminOrg);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

    /**
     * 校验岗位所有者是否虚拟组织
     *
     * @param position 岗位
     * @param data     岗位
     */
    private void validateAdminorgIsvirtual(DynamicObject position, ExtendedDataEntity data) {
        DynamicObject adminOrg = position.getDynamicObject("adminorg");
        // A missing admin org is skipped, leaving the virtual-org check to rows that have one.
        if (adminOrg == null) {
            return;
        }
        String msg = positionValidatorServiceHelper.validateAdminorgIsvirtual(adminOrg);
        if (StringUtils.isNotEmpty(msg)) {
            addFatalErrorMessage(data, msg);
        }
    }

}
