/*
 * Runs the work role, duty work role and reporting relation operations through ExampleRunner on
 * one business object, and checks the version rows they write. Every run stores boid 1 as main row
 * 1 plus versions 10 and 11 of one entity, with today fixed at 2024-06-01. A change or disable
 * ends the version that held its date the day before, and adds a new version sourced from it. The
 * last test calls WorkRoleServiceHelper.queryPreHisVersion directly, to pin how the previous
 * version is chosen.
 */
package kd.hrmp.hbpm.workrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbpm.example.ExampleRunner;

/**
 * Jobs 24-29 (work roles, duty work roles, reporting relations) through the runner. Stored per entity:
 * business object 1 with version 10 (2023, expired) and version 11 (from 2024-01-01, derived from 10),
 * its main row copied from version 11; today is 2024-06-01.
 */
class WorkRoleJobsTest {

    private static final String OP = "kd.hrmp.hbpm.opplugin.web.workroles.";

    /**
     * Row of boid 1 with the given id, flags, dates and source version; enable 1 and firstbsed
     * 2023-01-01 are fixed.
     */
    private static String row(int id, String current, String status, String bsed, String bsled, int sourceVid) {
        return "{'id':" + id + ",'boid':1,'iscurrentversion':'" + current + "','datastatus':'" + status + "','enable':'1','bsed':'" + bsed
            + "','bsled':'" + bsled + "','firstbsed':'2023-01-01','sourcevid':" + sourceVid + "}";
    }

    private static String run(String entity, String plugin, String operation, String option, String data) {
        // Main row 1 mirrors version 11 (current, from 2024-01-01, sourcevid 10). Version 10
        // covers 2023 with datastatus 2; version 11 has datastatus 1.
        String store = "'" + entity + "':[" + row(1, "1", "1", "2024-01-01", "2999-12-31", 10) + "," + row(10, "0", "2", "2023-01-01", "2023-12-31", 0)
            + "," + row(11, "0", "1", "2024-01-01", "2999-12-31", 10) + "]";
        return ExampleRunner.run(("{'entity':'" + entity + "','operation':'" + operation + "','type':'donothing','plugins':['" + OP + plugin
            + "'],'option':{" + option + "},'store':{" + store + "},'data':[" + data + "],'settings':{'kd.today':'2024-06-01'},'show':['" + entity
            + "']}").replace('\'', '"'));
    }

    private static String bsed(String day) {
        // The option carries the day as its parsed millisecond time.
        return "'bsed':'" + HRDateTimeUtils.parseDate(day).getTime() + "'";
    }

    /** change_api back-dated to 2024-03-01: the new version comes from version 11, which now ends the day before. */
    private static void assertBackDatedChange(String entity, String plugin) {
        // The new version takes sourcevid 11 and starts 2024-03-01. Version 11 now ends
        // 2024-02-29, the day before in a leap year.
        String out = run(entity, plugin, "change_api", "", row(1, "1", "1", "2024-03-01", "2999-12-31", 10));
        assertTrue(out.contains("boid=1 iscurrentversion=0 bsed=2024-03-01 bsled=2999-12-31 datastatus=1 sourcevid=11"), out);
        assertTrue(out.contains("id=11 boid=1 iscurrentversion=0 bsed=2024-01-01 bsled=2024-02-29"), out);
    }

    @Test
    void workRoleSaveAndChange() {
        String out = run("hbpm_workroleshr", "WorkRoleOp", "save_api", "", "{'number':'W2','bsed':'2024-06-01','enable':'1'}");
        // the new row's id is the business object's: its main row
        String id = out.substring(out.indexOf("row 1 id=") + 9, out.indexOf(" number=W2: ok"));
        assertTrue(out.contains("id=" + id + " boid=" + id + " iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 "
            + "firstbsed=2024-06-01 enable=1 number=W2 status=C"), out);
        assertTrue(out.contains("iscurrentversion=0 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 firstbsed=2024-06-01 enable=1 number=W2 status=C"), out);
        assertBackDatedChange("hbpm_workroleshr", "WorkRoleOp");
    }

    @Test
    void changeFollowsTheVersionThatHeldItsDate() {
        // into expired version 10: it ends the day before
        String out = run("hbpm_workroleshr", "WorkRoleOp", "change_api", "", row(1, "1", "1", "2023-06-01", "2999-12-31", 10));
        assertTrue(out.contains("id=10 boid=1 iscurrentversion=0 bsed=2023-01-01 bsled=2023-05-31"), out);
        assertTrue(out.contains("bsed=2023-06-01 bsled=2023-12-31 datastatus=1 sourcevid=10"), out);
        // after today, sent as the main row that carries version 11's source: it comes from version 11
        out = run("hbpm_workroleshr", "WorkRoleOp", "change_api", "", row(1, "1", "1", "2024-07-01", "2999-12-31", 10));
        assertTrue(out.contains("bsed=2024-07-01 bsled=2999-12-31 datastatus=0 sourcevid=11"), out);
    }

    @Test
    void workRoleDisableOnFutureDate() {
        // Version 11 ends 2024-06-30, the day before 2024-07-01, and the main row stays enabled.
        String out = run("hbpm_workroleshr", "WorkRoleEnableAndDisableOp", "disable_api", bsed("2024-07-01"), "{'id':1}");
        // a version to be effective; the main row stays enabled until then
        assertTrue(out.contains("boid=1 iscurrentversion=0 bsed=2024-07-01 bsled=2999-12-31 datastatus=0 sourcevid=11 firstbsed=2023-01-01 enable=0"), out);
        assertTrue(out.contains("id=11 boid=1 iscurrentversion=0 bsed=2024-01-01 bsled=2024-06-30"), out);
        assertTrue(out.contains("id=1 boid=1 iscurrentversion=1 bsed=2024-01-01 bsled=2999-12-31 datastatus=1 sourcevid=10 firstbsed=2023-01-01 enable=1"), out);
    }

    @Test
    void dutyWorkRoleChange() {
        assertBackDatedChange("hbpm_dutyworkroles", "DutyWorkRoleOp");
    }

    @Test
    void dutyWorkRoleDisableToday() {
        // no date in the option: effective today, so the main row is disabled at once
        String out = run("hbpm_dutyworkroles", "DutyWorkEnableAndDisableOp", "disable_api", "", "{'id':1}");
        assertTrue(out.contains("id=1 boid=1 iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=11 firstbsed=2023-01-01 enable=0"), out);
    }

    @Test
    void reportRelationChange() {
        assertBackDatedChange("hbpm_reportingrelation", "ReportRelationOp");
    }

    @Test
    void reportRelationEnableBeforeFirstDateFails() {
        // 2022-12-01 precedes firstbsed 2023-01-01, so the operation throws and writes no version.
        String out = run("hbpm_reportingrelation", "ReportRelationEnableAndDisableOp", "enable_api", bsed("2022-12-01"), "{'id':1}");
        assertTrue(out.contains("exception KDBizException: The effective date 2022-12-01 is before the first effective date"), out);
        assertFalse(out.contains("bsed=2022-12-01"), out);
    }

    /**
     * Empty work-role object carrying only boid and bsed, as input for queryPreHisVersion.
     */
    private static DynamicObject version(long boid, String bsed) {
        DynamicObject version = new HRBaseServiceHelper("hbpm_workroleshr").generateEmptyDynamicObject();
        version.set("boid", boid);
        version.set("bsed", HRDateTimeUtils.parseDate(bsed));
        return version;
    }

    @Test
    void previousVersionIsTheLatestBeforeTheDate() {
        DynamicObject jan = version(1, "2024-01-01");
        DynamicObject mar = version(1, "2024-03-01");
        DynamicObject other = version(2, "2024-01-01");
        // The array is unordered (mar before jan), so the result cannot depend on input order.
        DynamicObject[] versions = {mar, version(1, "2024-05-01"), jan, other};
        Map<Long, Date> dates = new HashMap<>();
        dates.put(1L, HRDateTimeUtils.parseDate("2024-03-01"));
        dates.put(2L, HRDateTimeUtils.parseDate("2024-01-01"));
        Map<Long, DynamicObject> pre = WorkRoleServiceHelper.queryPreHisVersion(dates, versions);
        // strictly before the date: a version starting on it is not the previous one
        assertEquals(jan, pre.get(1L));
        assertFalse(pre.containsKey(2L));
        dates.put(1L, HRDateTimeUtils.parseDate("2024-04-15"));
        // At 2024-04-15, mar is the latest version before it; the May version is later and is
        // skipped.
        assertEquals(mar, WorkRoleServiceHelper.queryPreHisVersion(dates, versions).get(1L));
    }
}
