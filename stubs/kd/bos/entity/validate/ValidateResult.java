// Stand-in for the host platform (not the real one): the errors one validator recorded, each with its row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    /** Row of each entry of allErrorInfo, at the same position. */
    private final List<ExtendedDataEntity> errorRows = new ArrayList<>();

    public void addErrorInfo(ExtendedDataEntity row, OperateErrorInfo info) {
        allErrorInfo.add(info);
        errorRows.add(row);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<ExtendedDataEntity> getErrorRows() {
        return errorRows;
    }

    /** The rows with errors, each once, in the order of their first error. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return new ArrayList<>(new LinkedHashSet<>(errorRows));
    }
}
