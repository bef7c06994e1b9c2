// Stand-in for the host platform (not the real one): base of the HR validators.
package kd.hr.hbp.opplugin.validator;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The platform's common HR checks; the stand-in has none, so no row is rejected here.
    }

    /** The rows on which this validator has recorded errors so far. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return getValidateResult().getFalseDataEntities();
    }
}
