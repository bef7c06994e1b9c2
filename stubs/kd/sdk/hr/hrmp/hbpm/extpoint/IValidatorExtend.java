// Stand-in for the host platform (not the real one): extension point that contributes validators.
package kd.sdk.hr.hrmp.hbpm.extpoint;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public interface IValidatorExtend {

    List<AbstractValidator> getExtendValidator();
}
