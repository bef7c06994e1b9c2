package kd.hrmp.hbpm.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Looks up the job-system data of one position row in the maps the bulk queries returned.
 */
public class PositionJobRelationCheckUtil {

    private static final PositionJobRelationCheckUtil INSTANCE = new PositionJobRelationCheckUtil();

    private PositionJobRelationCheckUtil() {
    }

    public static PositionJobRelationCheckUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The level/grade systems of the row's job scm for the family of the row's job; null when
     * either is missing.
     */
    public DynamicObject getJobScmByCollects(DynamicObject dy, Map<Long, Map<Long, DynamicObject>> collects) {
        if (collects == null) {
            return null;
        }
        Map<Long, DynamicObject> byFamily = collects.get(dy.getLong("jobscm.id"));
        return byFamily == null ? null : byFamily.get(dy.getLong("job.jobfamily.id"));
    }

    /**
     * The levels and grades the job allows, keyed by JobLevelGradeRangeEnum.getSign(); null when
     * the job has none.
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<DynamicObject>> getLevelGradeRangeByJobId(Map<String, Object> info, String jobId) {
        if (info == null || jobId == null) {
            return null;
        }
        return (Map<String, List<DynamicObject>>) info.get(jobId);
    }
}
