/*
 * Limits the multilingual name uniqueness check to template types whose enable field is "1".
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import kd.bos.orm.query.QFilter;

/**
 * 仅在已启用的数据范围内校验名称多语言唯一
 */
public class PositionTplTypeNameAndEnableValidator extends MultilangUniqueValidator {
    @Override
    protected QFilter getCommonFilter() {
        QFilter filter = new QFilter("enable", "=", "1");
        return filter;
    }
}
