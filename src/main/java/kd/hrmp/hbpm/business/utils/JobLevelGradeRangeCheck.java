/*
 * Validates one row's job system and its job level or job grade range, each check returning its
 * messages (a list, a string, or null when it passes) rather than throwing.
 * checkJobSystemRelatedInfo tests the design org against the user's permitted orgs and each scm
 * against the scm ids usable under that org. The range checks compare levels or grades only by
 * their "seq". insertOldLevelGradeScm fills a missing scm from the stored record through copyScm,
 * which subclasses reuse with their own lookup.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.constants.JobLevelGradeRangeEnum;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

/**
 * Checks of a row's job system and of its job level and job grade ranges. Levels and grades are
 * ordered by their "seq", low to high.
 */
public class JobLevelGradeRangeCheck {

    /**
     * Each pair is the row's field and the key of that scm's usable id list in the per-org map;
     * iterating in this order gives messages for job, level, then grade.
     */
    private static final String[][] SCM_KEYS = new String[][] {{"jobscm", "hbjm_jobscmhr"},
        {"joblevelscm", "hbjm_joblevelscmhr"}, {"jobgradescm", "hbjm_jobgradescmhr"}};

    /**
     * The design org must be permitted to the user, and each scm of the row must be usable under
     * it. scmBu null means nothing had to be queried.
     */
    public Object checkJobSystemRelatedInfo(DynamicObject dy, HasPermOrgResult posHasPermOrg,
            Map<Long, Map<String, List<Long>>> scmBu) {
        // An empty list means the row passed.
        List<String> messages = new ArrayList<>(4);
        DynamicObject bu = dy.getDynamicObject("orgdesignbu");
        // Without a design org nothing is checked, not even the scms.
        if (bu == null) {
            return messages;
        }
        long buId = bu.getLong("id");
        // Passes on all-org permission or when buId is in the permitted list; an empty or null
        // list without all-org permission fails, e.g. buId 10 with permitted orgs [3, 7] adds the
        // message.
        if (!posHasPermOrg.hasAllOrgPerm() && (CollectionUtils.isEmpty(posHasPermOrg.getHasPermOrgs())
                || !posHasPermOrg.getHasPermOrgs().contains(buId))) {
            messages.add(ResManager.loadKDString("The job system management org is not within your permission scope, please modify.",
                "JobLevelGradeRangeCheck_0", "hrmp-hbpm-business"));
        }
        // Returning here keeps any permission message already added.
        if (scmBu == null) {
            return messages;
        }
        // A null map for the org makes every set scm fail below.
        Map<String, List<Long>> usable = scmBu.get(buId);
        for (String[] scmKey : SCM_KEYS) {
            DynamicObject scm = dy.getDynamicObject(scmKey[0]);
            // An unset scm is skipped; a set one fails when the org has no map, the map has no
            // list for its key, or the list lacks its id, e.g. usable {"hbjm_joblevelscmhr": [5]}
            // with joblevelscm id 6 adds a message with that scm's name.
            if (scm != null && (usable == null || usable.get(scmKey[1]) == null
                    || !usable.get(scmKey[1]).contains(scm.getLong("id")))) {
                messages.add(String.format(ResManager.loadKDString("The system \"%s\" is not usable under the current job system management org.",
                    "JobLevelGradeRangeCheck_1", "hrmp-hbpm-business"), scm.getString("name")));
            }
        }
        return messages;
    }

    /**
     * A row of a stored record with no level (grade) scm gets the scm of the stored record.
     */
    public void insertOldLevelGradeScm(DynamicObject dy, JobLevelGradeTextEnum e) {
        // A row that already has the scm, or a new row with id 0 that has no stored record, keeps
        // its value.
        if (dy.getDynamicObject(e.getScmSign()) != null || dy.getLong("id") == 0L) {
            return;
        }
        // The stored record is loaded by id from the row's own entity; copyScm copes with a null
        // result.
        DynamicObject old = new HRBaseServiceHelper(dy.getDataEntityType().getName()).loadSingle(dy.getLong("id"));
        copyScm(dy, old, e);
    }

    /**
     * Copies only a non-null stored scm, so a row is never cleared, and a missing record leaves it
     * unchanged.
     */
    protected void copyScm(DynamicObject dy, DynamicObject old, JobLevelGradeTextEnum e) {
        if (old != null && old.getDynamicObject(e.getScmSign()) != null) {
            dy.set(e.getScmSign(), old.getDynamicObject(e.getScmSign()));
        }
    }

    /**
     * The row's low and high must lie within the low and high of the job.
     */
    public Object checkRangeWithInJobRange(DynamicObject dy, DynamicObject scmDy, DynamicObject jobByQuery,
            JobLevelGradeRangeEnum e) {
        DynamicObject low = dy.getDynamicObject(e.getLowSign());
        DynamicObject high = dy.getDynamicObject(e.getHighSign());
        // Without the job or either bound there is nothing to compare, so null (no message) is
        // returned.
        if (jobByQuery == null || low == null || high == null) {
            return null;
        }
        DynamicObject jobLow = jobByQuery.getDynamicObject(e.getLowSign());
        DynamicObject jobHigh = jobByQuery.getDynamicObject(e.getHighSign());
        // A job bound that is unset leaves that side open; with job seq 2..5, a row 1..4 or 3..6
        // fails, while 2..5 passes.
        if ((jobLow != null && seq(low) < seq(jobLow)) || (jobHigh != null && seq(high) > seq(jobHigh))) {
            String msg = e == JobLevelGradeRangeEnum.LEVEL
                ? ResManager.loadKDString("The job level range exceeds the job level range of job \"%s\".", "JobLevelGradeRangeCheck_2", "hrmp-hbpm-business")
                : ResManager.loadKDString("The job grade range exceeds the job grade range of job \"%s\".", "JobLevelGradeRangeCheck_3", "hrmp-hbpm-business");
            return String.format(msg, jobByQuery.getString("name"));
        }
        return null;
    }

    /**
     * low or high null: the name was not in the job's own list.
     */
    public String checkJobRangeValid(JobLevelGradeRangeEnum e, DynamicObject low, DynamicObject high) {
        boolean level = e == JobLevelGradeRangeEnum.LEVEL;
        if (low == null) {
            return level ? ResManager.loadKDString("The lowest job level is not within the job level range of the job.", "JobLevelGradeRangeCheck_4", "hrmp-hbpm-business")
                : ResManager.loadKDString("The lowest job grade is not within the job grade range of the job.", "JobLevelGradeRangeCheck_5", "hrmp-hbpm-business");
        }
        if (high == null) {
            return level ? ResManager.loadKDString("The highest job level is not within the job level range of the job.", "JobLevelGradeRangeCheck_6", "hrmp-hbpm-business")
                : ResManager.loadKDString("The highest job grade is not within the job grade range of the job.", "JobLevelGradeRangeCheck_7", "hrmp-hbpm-business");
        }
        // Equal seq passes; only low above high gives the order message.
        return seq(low) > seq(high) ? orderMessage(e) : null;
    }

    public Object checkLevelGradeScmValid(DynamicObject levelScm, String lowName, String highName, JobLevelGradeRangeEnum e) {
        // Only a missing scm fails; the two names serve just to fill the message.
        if (levelScm != null) {
            return null;
        }
        String msg = e == JobLevelGradeRangeEnum.LEVEL
            ? ResManager.loadKDString("No job level system is maintained, so the job levels \"%s\" and \"%s\" cannot be matched.", "JobLevelGradeRangeCheck_8", "hrmp-hbpm-business")
            : ResManager.loadKDString("No job grade system is maintained, so the job grades \"%s\" and \"%s\" cannot be matched.", "JobLevelGradeRangeCheck_9", "hrmp-hbpm-business");
        return String.format(msg, lowName, highName);
    }

    /**
     * Low and high must both be set, low not above high. A missing one is named by its import text.
     */
    public Object checkJobLevelGradeRangeValid(DynamicObject entity, JobLevelGradeRangeEnum e) {
        // Both bounds missing give two messages; the order check runs only when both are set.
        List<String> messages = new ArrayList<>(2);
        boolean level = e == JobLevelGradeRangeEnum.LEVEL;
        DynamicObject low = entity.getDynamicObject(e.getLowSign());
        DynamicObject high = entity.getDynamicObject(e.getHighSign());
        if (low == null) {
            messages.add(String.format(level ? ResManager.loadKDString("The lowest job level \"%s\" does not exist.", "JobLevelGradeRangeCheck_10", "hrmp-hbpm-business")
                : ResManager.loadKDString("The lowest job grade \"%s\" does not exist.", "JobLevelGradeRangeCheck_11", "hrmp-hbpm-business"), text(entity, e.getLowSign())));
        }
        if (high == null) {
            messages.add(String.format(level ? ResManager.loadKDString("The highest job level \"%s\" does not exist.", "JobLevelGradeRangeCheck_12", "hrmp-hbpm-business")
                : ResManager.loadKDString("The highest job grade \"%s\" does not exist.", "JobLevelGradeRangeCheck_13", "hrmp-hbpm-business"), text(entity, e.getHighSign())));
        }
        if (low != null && high != null && seq(low) > seq(high)) {
            messages.add(orderMessage(e));
        }
        return messages;
    }

    private String orderMessage(JobLevelGradeRangeEnum e) {
        return e == JobLevelGradeRangeEnum.LEVEL
            ? ResManager.loadKDString("The lowest job level cannot be higher than the highest job level.", "JobLevelGradeRangeCheck_14", "hrmp-hbpm-business")
            : ResManager.loadKDString("The lowest job grade cannot be higher than the highest job grade.", "JobLevelGradeRangeCheck_15", "hrmp-hbpm-business");
    }

    private String text(DynamicObject entity, String sign) {
        // The import text sits in the field named sign plus "text"; an entity without it puts an
        // empty string into the message.
        return entity.containsProperty(sign + "text") ? entity.getString(sign + "text") : "";
    }

    private int seq(DynamicObject levelOrGrade) {
        // Every range comparison in this class goes through this seq value.
        return levelOrGrade.getInt("seq");
    }
}
