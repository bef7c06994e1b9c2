// Stand-in for the host platform (not the real one): one validation run of an operation, shared by all its validators.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public class ValidateContext {

    private final String entityKey;

    private final String operateKey;

    private final OperateOption option;

    private final ExtendedDataEntity[] dataEntities;

    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
