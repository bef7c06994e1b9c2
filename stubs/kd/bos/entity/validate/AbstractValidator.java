// Stand-in for the host platform (not the real one): base of the validators: the rows, option and keys of the run, and error recording.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private ValidateContext validateContext;

    private final ValidateResult validateResult = new ValidateResult();

    private ValidatePriority validatePriority = ValidatePriority.Default;

    private boolean addBillNoForContent = true;

    public abstract void validate();

    /** Joins this validator to a validation run; its result becomes part of the run's results. */
    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
        this.dataEntities = validateContext.getDataEntities();
        validateContext.getValidateResults().addValidateResult(validateResult);
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    /** The validation run this validator takes part in. */
    public ValidateContext getValidation() {
        return validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public String getOperateKey() {
        return validateContext.getOperateKey();
    }

    public String getEntityKey() {
        return validateContext.getEntityKey();
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public ValidatePriority getValidatePriority() {
        return validatePriority;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
        this.addBillNoForContent = addBillNoForContent;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        record(dataEntity, ErrorLevel.Error, message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        record(dataEntity, ErrorLevel.FatalError, message);
    }

    /** A message that rejects the row like an error. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        record(dataEntity, ErrorLevel.Error, message);
    }

    private void record(ExtendedDataEntity dataEntity, ErrorLevel level, String message) {
        DynamicObject row = dataEntity.getDataEntity();
        String billNo = addBillNoForContent && row.containsProperty("number") ? row.getString("number") : null;
        String text = billNo == null || billNo.isEmpty() ? message : billNo + ": " + message;
        validateResult.addErrorInfo(dataEntity, new OperateErrorInfo(row.getLong("id"), level, text));
    }
}
