/*
 * Supplies the extension validator list for positions, holding one
 * StandardPositionMultilangUniqueValidator that the host gets through the IValidatorExtend hook;
 * each call builds a new list.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate.ext;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.StandardPositionMultilangUniqueValidator;
import kd.sdk.hr.hrmp.hbpm.extpoint.IValidatorExtend;

/**
 * @Description：默认岗位名称唯一性校验
 *
 */
public class DefaultNameUniqueIValidator implements IValidatorExtend {

    @Override
    public List<AbstractValidator> getExtendValidator() {
        List<AbstractValidator> validatorList = new ArrayList<>(10);
        validatorList.add(new StandardPositionMultilangUniqueValidator());
        return validatorList;
    }
}
