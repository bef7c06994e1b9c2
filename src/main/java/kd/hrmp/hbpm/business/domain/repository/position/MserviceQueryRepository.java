package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.constants.JobLevelGradeRangeEnum;

/**
 * Data of other apps: the users holding positions and the job management data (jobs, job
 * families and job, level and grade systems). The entry rows of a level (grade) system are its
 * levels (grades): a row has the id of its hbjm_joblevelhr (hbjm_jobgradehr) record.
 */
public class MserviceQueryRepository {

    private static final MserviceQueryRepository INSTANCE = new MserviceQueryRepository();

    private MserviceQueryRepository() {
    }

    public static MserviceQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Position id to the ids of the users holding it; positions without users are left out.
     */
    public Map<Long, Set<Long>> queryAllUsersByPosition(List<Long> positionIds) {
        Map<Long, Set<Long>> result = new HashMap<>(positionIds.size());
        if (positionIds.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = new HRBaseServiceHelper("hrpi_positionuser").query("position,user",
            new QFilter[] {new QFilter("position", "in", positionIds)});
        for (DynamicObject row : rows) {
            result.computeIfAbsent(row.getLong("position"), k -> new HashSet<>()).add(row.getLong("user"));
        }
        return result;
    }

    /**
     * Per design org and scm entity, the given ids that are usable under that org, i.e. created
     * by it.
     */
    public Map<Long, Map<String, List<Long>>> queryPermission(Map<Long, Map<String, List<Long>>> buToEntityIds) {
        Map<Long, Map<String, List<Long>>> result = new HashMap<>(buToEntityIds.size());
        for (Map.Entry<Long, Map<String, List<Long>>> bu : buToEntityIds.entrySet()) {
            Map<String, List<Long>> usable = new HashMap<>(bu.getValue().size());
            for (Map.Entry<String, List<Long>> entity : bu.getValue().entrySet()) {
                List<Long> ids = new ArrayList<>();
                DynamicObject[] rows = new HRBaseServiceHelper(entity.getKey()).query("id", new QFilter[] {
                    new QFilter("id", "in", entity.getValue()), new QFilter("createorg.id", "=", bu.getKey())});
                for (DynamicObject row : rows) {
                    ids.add(row.getLong("id"));
                }
                usable.put(entity.getKey(), ids);
            }
            result.put(bu.getKey(), usable);
        }
        return result;
    }

    /**
     * Job scm id to (job family id to the job scm), for the families that belong to the given
     * scms. The job scm carries the level and grade systems.
     */
    public Map<Long, Map<Long, DynamicObject>> getJobLevelGrade(List<Long> jobScmIds, List<Long> jobFamilyIds) {
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(jobScmIds.size());
        if (jobScmIds.isEmpty() || jobFamilyIds.isEmpty()) {
            return result;
        }
        Map<Long, DynamicObject> scms = loadById("hbjm_jobscmhr", jobScmIds);
        DynamicObject[] families = new HRBaseServiceHelper("hbjm_jobfamilyhr").query("jobscm.id", new QFilter[] {
            new QFilter("id", "in", jobFamilyIds), new QFilter("jobscm.id", "in", jobScmIds)});
        for (DynamicObject family : families) {
            long scmId = family.getLong("jobscm.id");
            result.computeIfAbsent(scmId, k -> new HashMap<>()).put(family.getLong("id"), scms.get(scmId));
        }
        return result;
    }

    /**
     * Job id to the job, which holds its low and high level and grade.
     */
    public Map<Long, DynamicObject> getJobLevelGradeRangeByJobIds(List<Long> jobIds) {
        return loadById("hbjm_jobhr", jobIds);
    }

    /**
     * Job id (as a string) to the levels and grades the job lists, keyed by
     * JobLevelGradeRangeEnum.getSign(); jobs that list none are left out.
     */
    public Map<String, Object> getJobLevelGradeRangeInfo(List<Long> jobIds) {
        Map<String, Object> result = new HashMap<>(jobIds.size());
        for (DynamicObject job : loadById("hbjm_jobhr", jobIds).values()) {
            Map<String, List<DynamicObject>> range = new HashMap<>(2);
            for (JobLevelGradeRangeEnum e : JobLevelGradeRangeEnum.values()) {
                List<DynamicObject> list = new ArrayList<>();
                job.getDynamicObjectCollection(e.getSign()).forEach(row -> list.add(row.getDynamicObject("fbasedataid")));
                if (!list.isEmpty()) {
                    range.put(e.getSign(), list);
                }
            }
            if (!range.isEmpty()) {
                result.put(String.valueOf(job.getLong("id")), range);
            }
        }
        return result;
    }

    private Map<Long, DynamicObject> loadById(String entity, List<Long> ids) {
        Map<Long, DynamicObject> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject dy : CommonQueryRepository.getInstance().loadDyById(entity, new HashSet<>(ids))) {
            result.put(dy.getLong("id"), dy);
        }
        return result;
    }
}
