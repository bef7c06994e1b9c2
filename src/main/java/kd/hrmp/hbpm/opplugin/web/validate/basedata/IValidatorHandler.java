/*
 * Contract for an object that collects validators by registration and returns the accumulated
 * list.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public interface IValidatorHandler {

    /**
     * 注册校验器
     */
    void registerValidator(AbstractValidator validator);

    /**
     * 获取校验器
     */
    List<AbstractValidator> getValidators();
}
