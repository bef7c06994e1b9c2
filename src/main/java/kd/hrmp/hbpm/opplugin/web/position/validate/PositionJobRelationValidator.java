package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeCheck;
import kd.hrmp.hbpm.common.constants.JobLevelGradeRangeEnum;

/**
 * Checks a position's job level and job grade range against each other and against the range of
 * its job. Positions without a job pass, and so does a range with neither end set.
 */
public class PositionJobRelationValidator extends HRDataBaseValidator {

    private final JobLevelGradeRangeCheck check = new JobLevelGradeRangeCheck();

    @Override
    public void validate() {
        List<ExtendedDataEntity> withJob = new ArrayList<>();
        List<Long> jobIds = new ArrayList<>();
        for (ExtendedDataEntity entity : getDataEntities()) {
            DynamicObject dy = entity.getDataEntity();
            if (dy.getDynamicObject("job") != null) {
                withJob.add(entity);
                jobIds.add(dy.getLong("job.id"));
            }
        }
        if (withJob.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> jobs = MserviceQueryRepository.getInstance().getJobLevelGradeRangeByJobIds(jobIds);
        for (ExtendedDataEntity entity : withJob) {
            DynamicObject dy = entity.getDataEntity();
            for (JobLevelGradeRangeEnum e : JobLevelGradeRangeEnum.values()) {
                if (dy.getDynamicObject(e.getLowSign()) == null && dy.getDynamicObject(e.getHighSign()) == null) {
                    continue;
                }
                showErrorMessage(entity, check.checkJobLevelGradeRangeValid(dy, e));
                // Levels and grades carry their own order, so no scm is needed here.
                showErrorMessage(entity, check.checkRangeWithInJobRange(dy, null, jobs.get(dy.getLong("job.id")), e));
            }
        }
    }

    /**
     * The checks give a String or a List of String.
     */
    private void showErrorMessage(ExtendedDataEntity entity, Object content) {
        if (content instanceof String) {
            addFatalErrorMessage(entity, (String) content);
        } else if (content instanceof List) {
            ((List<?>) content).forEach(msg -> addFatalErrorMessage(entity, String.valueOf(msg)));
        }
    }
}
