// Stand-in for the host platform (not the real one): the results of all validators of one validation run.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;

public class ValidateResultCollection {

    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateResult(ValidateResult result) {
        results.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return results.stream().filter(r -> !r.getAllErrorInfo().isEmpty()).collect(Collectors.toList());
    }

    /** Indexes (into the rows of the run) of every row that has an error. */
    public Set<Integer> getErrorDataIndexs() {
        Set<Integer> indexes = new TreeSet<>();
        for (ValidateResult result : results) {
            for (ExtendedDataEntity row : result.getErrorRows()) {
                indexes.add(row.getDataEntityIndex());
            }
        }
        return indexes;
    }
}
