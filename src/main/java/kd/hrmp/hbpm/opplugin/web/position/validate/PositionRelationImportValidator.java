/*
 * Validates imported position relation data. For each entity in the batch it checks enablement,
 * every row of the report-relation entry and the effective dates, and attaches fatal errors to
 * that entity through the base validator. After the whole batch is processed, it appends every
 * entity the base class reports as failed to the list the caller passed in, so the caller can tell
 * which rows were rejected.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

public class PositionRelationImportValidator extends HRDataBaseValidator {
    /**
     * The caller owns this list and this validator only appends to it, so the list must be
     * mutable.
     */
    private List<ExtendedDataEntity> falseDataentity;

    private PositionValidatorServiceHelper positionValidatorServiceHelper = new PositionValidatorServiceHelper();

    public PositionRelationImportValidator(List<ExtendedDataEntity> falseDataentity) {
        this.falseDataentity = falseDataentity;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject position = data.getDataEntity();
            // All three checks run for each entity even after an earlier one has failed, so one
            // row can collect several messages.
            validateEnable(position, data);
            validateEntryEntity(position, data);
            validateRelBsed(position, data);
        }
        // This runs once, after the loop, so the failed entities are copied in a single batch.
        falseDataentity.addAll(this.getFalseDataEntities());
    }

    private void validateEnable(DynamicObject position, ExtendedDataEntity data) {
        String msg = positionValidatorServiceHelper.validatePositionEnable(position);
        if (StringUtils.isNotEmpty(msg)){
            this.addFatalErrorMessage(data, msg);
        }
    }

    private void validateRelBsed(DynamicObject position, ExtendedDataEntity data) {
        Date bsed =  position.getDate("bsed");
        Date firstBsed =  position.getDate("firstbsed");
        // bsed is checked first against firstbsed and then against the current date. Each message
        // is added on its own, so a row can fail both checks.
        String msg = positionValidatorServiceHelper.validateFirstBsed(bsed,firstBsed);
        if (StringUtils.isNotEmpty(msg)){
            this.addFatalErrorMessage(data, msg);
        }
        msg = positionValidatorServiceHelper.validateBSedLessAssignDate(bsed, PositionUtils.getCurrentDate());
        if (StringUtils.isNotEmpty(msg)){
            this.addFatalErrorMessage(data, msg);
        }
    }

    private void validateEntryEntity(DynamicObject position, ExtendedDataEntity data) {
        DynamicObjectCollection entryEntity = position.getDynamicObjectCollection("entryentity");

        // A missing or empty entry is not an error here; the position simply has no relation rows
        // to check.
        if (entryEntity == null || entryEntity.size() <= 0) {
            return;
        }
        // One list is created per position and passed to the uniqueness check of every row. It is
        // the only value carried from row to row, so the helper can relate a row's report type to
        // those of earlier rows.
        List<Long> reportTypeIds = Lists.newArrayListWithExpectedSize(8);
        for (DynamicObject entity : entryEntity) {
            DynamicObject reportType = entity.getDynamicObject("reporttype");
            DynamicObject targetWorkRole = entity.getDynamicObject("targetworkrole");
            // The two fields are required together. A row with a target work role must name a
            // report type, and a row with a report type must name a target work role. A row with
            // neither passes both checks and only reaches the uniqueness check.
            if(!HRObjectUtils.isEmpty(targetWorkRole)) {
                String reportTypeMessage = positionValidatorServiceHelper.validateMustForReportType(reportType);
                if (StringUtils.isNotEmpty(reportTypeMessage)) {
                    this.addFatalErrorMessage(data, reportTypeMessage);
                }
            }
            if(!HRObjectUtils.isEmpty(reportType)) {
                String targetWorkRoleMessage = positionValidatorServiceHelper.validateMustForTargetWorkRole(targetWorkRole);
                if (StringUtils.isNotEmpty(targetWorkRoleMessage)) {
                    this.addFatalErrorMessage(data, targetWorkRoleMessage);
                }
            }
            String reportTypeUniqueMessage = positionValidatorServiceHelper.validateReportTypeUnique(reportTypeIds, reportType);
            if (StringUtils.isNotEmpty(reportTypeUniqueMessage)) {
                this.addFatalErrorMessage(data, reportTypeUniqueMessage);
            }

        }
    }
}
