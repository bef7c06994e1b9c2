/*
 * Narrows the multilingual uniqueness check for standard positions to current-version records
 * whose createmode is not "3" and whose datastatus is effecting, invalided, temp or
 * to-be-effective.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

public class StandardPositionMultilangUniqueValidator extends MultilangUniqueValidator {
    @Override
    protected QFilter getCommonFilter() {
        // All conditions are joined with and, so a record must match every one to be compared.
        QFilter filter= new QFilter("createmode", "!=","3");
        filter.and("iscurrentversion","=","1");
        filter.and(new QFilter("datastatus", "in", new String[] {
            EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.INVALIDED.getStatus(),
                EnumHisDataVersionStatus.TEMP.getStatus(),
                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()
        }));
        return filter;
    }

}
