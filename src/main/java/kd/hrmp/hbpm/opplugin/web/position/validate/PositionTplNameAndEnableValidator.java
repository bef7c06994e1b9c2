/*
 * Narrows the base multilingual uniqueness check with a common filter that requires enable to
 * equal "1".
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import kd.bos.orm.query.QFilter;

public class PositionTplNameAndEnableValidator extends MultilangUniqueValidator {
    @Override
    protected QFilter getCommonFilter() {
        QFilter filter = new QFilter("enable","=","1");
        return filter;
    }
}
