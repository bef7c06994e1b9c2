/*
 * Keeps an ordered list of validators. The constructor can seed it with a PositionBaseValidator,
 * and registerValidator appends after that.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class PositionCommonValidatorHandler implements IValidatorHandler {
    private List<AbstractValidator> validators = new ArrayList<>();

    public PositionCommonValidatorHandler(boolean isInitValidator) {
        if (isInitValidator) {
            this.validators.add(
                    new PositionBaseValidator());
        }
    }


    @Override
    public void registerValidator(AbstractValidator validator) {
        this.validators.add(validator);
    }

    @Override
    public List<AbstractValidator> getValidators() {
        // Returns the live list itself, so changes made by a caller also change the handler's
        // list.
        return this.validators;
    }
}
