package kd.hrmp.hbpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

/**
 * The range checks of the standard position save. Standard positions keep versions, so the stored
 * record of a row is the current version of its boid.
 */
public class JobLevelGradeRangeImportSaveCheck extends JobLevelGradeRangeCheck {

    @Override
    public void insertOldLevelGradeScm(DynamicObject dy, JobLevelGradeTextEnum e) {
        if (dy.getDynamicObject(e.getScmSign()) != null || dy.getLong("boid") == 0L) {
            return;
        }
        QFilter filter = new QFilter("boid", "=", dy.getLong("boid"));
        filter.and("iscurrentversion", "=", "1");
        copyScm(dy, new HRBaseServiceHelper(dy.getDataEntityType().getName()).queryOne(e.getScmSign(), filter), e);
    }
}
