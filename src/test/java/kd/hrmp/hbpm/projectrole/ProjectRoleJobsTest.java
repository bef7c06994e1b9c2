/*
 * Runs project-role save, change, cooperation change, enable, disable, audit, role-plan import and
 * role-plan operations through ExampleRunner. It then asserts on the printed store rows,
 * relations, change records and sent events. Output lines list fields in a fixed order, so each
 * fragment pins a run of adjacent values. New row ids in these runs start at 2040. The last test
 * skips the runner: it seeds Store directly and calls the application service to see that a
 * refused version leaves the store untouched.
 */
package kd.hrmp.hbpm.projectrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.example.ExampleRunner;

/**
 * Jobs 17-23 (project roles and role plans) through the runner. Stored: team 100; role 1 (main head,
 * work role 1) and role 2 under it, each with a version row from 2024-01-01; disabled role 3 under 1;
 * cooperation relations 50 (type 1020) and 60 (type 1030) of role 2 to role 1.
 */
class ProjectRoleJobsTest {

    private static final String OP = "kd.hrmp.hbpm.opplugin.web.projectrole.";
    /**
     * Pre-answers Yes to the main-head replacement prompt, so a save that installs a new main head
     * goes ahead without stopping.
     */
    private static final String YES = "'interactionconfirmresult':{'kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper"
        + ".alterConfigWindow':'Yes'}";

    /**
     * Role boid 1 has current row 1 (main head) and non-current row 11; boid 2 has 2 and 12 under
     * role 1. Role 3 is disabled. Team 100 belongs to org 10, which new roles copy as org=10.
     * Relations 50 and 60 link role 2 to role 1.
     */
    private static final String STORE = "'bos_org':[{'id':10}],'haos_adminorghr':[{'id':100,'name':{'zh_CN':'Team'},'enable':'1','org':10,"
        + "'establishmentdate':'2024-01-01','firstbsed':'2024-01-01'}],"
        + "'hbpm_reportreltype':[{'id':1020,'name':{'zh_CN':'T1'}},{'id':1030,'name':{'zh_CN':'T2'}},{'id':1040,'name':{'zh_CN':'T3'}}],"
        + "'hbpm_projectroles':[" + role(1, 1, "1", "'isdutypers':true,'mainpeoincharge':true") + "," + role(11, 1, "0", "'isdutypers':true")
        + "," + role(2, 2, "1", "'superroles':1") + "," + role(12, 2, "0", "'superroles':1") + ","
        + role(3, 3, "1", "'superroles':1,'enable':'0'") + "],"
        + "'hbpm_workroleshr':[{'id':1,'boid':1,'iscurrentversion':'1','firstbsed':'2024-01-01','enable':'1','adminorg':100,'mainpeoincharge':true}],"
        + "'hbpm_reportingrelation':[" + relation(50, 1020) + "," + relation(60, 1030) + "]";

    /**
     * Version row of boid; number R<boid> and name N<boid> are shared by all versions of one boid.
     * more follows a comma after design, so it must not be empty.
     */
    private static String role(int id, int boid, String current, String more) {
        return "{'id':" + id + ",'boid':" + boid + ",'iscurrentversion':'" + current + "','datastatus':'1','enable':'1','projteam':100,'number':'R"
            + boid + "','name':{'zh_CN':'N" + boid + "'},'firstbsed':'2024-01-01','bsed':'2024-01-01','design':'2024-01-01'," + more + "}";
    }

    /**
     * Relation of role 2 to role 1 under the given type, current from 2024-01-01.
     */
    private static String relation(int id, int type) {
        return "{'id':" + id + ",'boid':" + id + ",'iscurrentversion':'1','datastatus':'1','enable':'1','role':2,'parent':1,'reporttype':" + type
            + ",'bsed':'2024-01-01','firstbsed':'2024-01-01'}";
    }

    /**
     * settings is an inner fragment, so an empty string leaves today unfixed. The output shows
     * roles, relations and change records. Apostrophes in any argument would be turned into
     * quotes.
     */
    private static String run(String entity, String plugin, String operation, String type, String option, String data, String settings) {
        return ExampleRunner.run(("{'entity':'" + entity + "','operation':'" + operation + "','type':'" + type + "','plugins':['" + OP + plugin
            + "'],'option':{" + option + "},'store':{" + STORE + "},'data':[" + data + "],'settings':{" + settings + "},"
            + "'show':['hbpm_projectroles','hbpm_reportingrelation','hbpm_projrolechgrecord']}").replace('\'', '"'));
    }

    /**
     * Every role run here fixes today at 2024-06-01 and uses type donothing.
     */
    private static String runRole(String plugin, String operation, String option, String data) {
        return run("hbpm_projectroles", plugin, operation, "donothing", option, data, "'kd.today':'2024-06-01'");
    }

    private static void assertHas(String out, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(out.contains(fragment), fragment + " missing in:\n" + out);
        }
    }

    @Test
    void saveOrdinaryRoleWritesVersionsAndItsCooperationRelation() {
        // New role R7 under role 1, with one cooperation entry to role 2 under type 1040.
        String data = "{'number':'R7','name':{'zh_CN':'QA'},'enable':'1','projteam':100,"
            + "'superroles':1,'bsed':'2024-06-01','design':'2024-06-01','entryentity':[{'parent':2,'reporttype':1040}]}";
        String out = runRole("ProjectRoleSaveOp", "save_donothing", "", data);
        // The role gets main row 2040 and a version row with the same dates that is not current.
        // Its relation takes boid 2041 and initstatus 2. The change event carries changetype 1010
        // for a new role.
        assertHas(out, "row 1 id=2040 number=R7: ok",
            "id=2040 number=R7 name={zh_CN=QA} enable=1 boid=2040 iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1",
            "boid=2040 iscurrentversion=0 bsed=2024-06-01 bsled=2999-12-31 datastatus=1", "reportingrelboid=2041 parent=2 reporttype=1040",
            "id=2041 boid=2041 iscurrentversion=1 bsed=2024-06-01", "initstatus=2 role=2040 parent=2 reporttype=1040",
            "sent hbpm_projrole_changeevent: {\"boid\":2040,\"vid\":2043,\"bsed\":\"2024-06-01\",\"changetype\":1010,\"changeoperate\":2010");
        // A new role sends only hbpm_projrole_changeevent, never the hbpm_projectrole_change
        // message.
        assertFalse(out.contains("sent hbpm_projectrole_change:"), out);
        // the event goes out after the transaction: a failed send leaves the role saved and is kept on the event
        out = run("hbpm_projectroles", "ProjectRoleSaveOp", "save_donothing", "donothing", "", data, "'kd.today':'2024-06-01','kd.send.fail':'true'");
        assertHas(out, "id=2040 number=R7", "changereason=0 sendstate=2 errormsg=Sending to hbpm_projrole_changeevent failed.");
    }

    @Test
    void newMainHeadReplacesTheOldOneOnlyWhenConfirmed() {
        String data = "{'number':'R7','name':{'zh_CN':'Boss'},'enable':'1','projteam':100,'isdutypers':true,'bsed':'2024-06-01','design':'2024-06-01'}";
        // Without the answer, the prompt appears and no boid 2040 row is written.
        String asked = runRole("ProjectRoleSaveOp", "save_donothing", "", data);
        assertHas(asked, "interaction kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper.alterConfigWindow");
        assertFalse(asked.contains("boid=2040"), asked);
        // After Yes, the old head boid 1 gets a version from 2024-06-01 that drops both main-head
        // flags and reports to 2040. Its old version 11 now ends 2024-05-31, the day before. Role
        // 2 gets a version from the same date. The event names old head 1 and new head 2040.
        String out = runRole("ProjectRoleSaveOp", "save_donothing", YES, data);
        // the old main head is demoted, and it and its subordinates report to the new one
        assertHas(out, "id=1 number=R1 name={zh_CN=N1} enable=1 boid=1 iscurrentversion=1 bsed=2024-06-01",
            "isdutypers=false mainpeoincharge=false projteam=100 superroles=2040",
            "id=2 number=R2 name={zh_CN=N2} enable=1 boid=2 iscurrentversion=1 bsed=2024-06-01",
            "id=11 number=R1 name={zh_CN=N1} enable=1 boid=1 iscurrentversion=0 bsed=2024-01-01 bsled=2024-05-31",
            "boid=2040 iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 firstbsed=2024-06-01 design=2024-06-01 "
                + "isdutypers=true mainpeoincharge=true",
            "boid=1 vid=2044 bsed=2024-06-01 changetype=1020 changeoperate=2020 changescene=3020 changesubscene=4010 changereason=0 "
                + "oldmaindutyrole=1 newmaindutyrole=2040",
            "changescene=3010 changesubscene=4020",
            "\"newMainDutyProRoleBoId\":2040,\"oldMainDutyProRoleBoId\":1,\"effDate\":\"2024-06-01\"");
        // role 3 is disabled and keeps its superior
        assertHas(out, "id=3 number=R3 name={zh_CN=N3} enable=0 boid=3 iscurrentversion=1 bsed=2024-01-01");
    }

    @Test
    void batchSaveAfterANewMainHeadSavesTheOtherRolesWithTheirOrg() {
        // Both roles carry org=10 from team 100. R8 is saved under role 1 in the same batch right
        // after the new head, and it gets its own change event.
        String out = runRole("ProjectRoleSaveOp", "save_donothing", YES, "{'number':'R7','name':{'zh_CN':'Boss'},'enable':'1','projteam':100,"
            + "'isdutypers':true,'bsed':'2024-06-01','design':'2024-06-01'},{'number':'R8','name':{'zh_CN':'QB'},'enable':'1','projteam':100,"
            + "'superroles':1,'bsed':'2024-06-01','design':'2024-06-01'}");
        assertHas(out, "isdutypers=true mainpeoincharge=true projteam=100 org=10",
            "id=2041 number=R8 name={zh_CN=QB} enable=1 boid=2041 iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 "
                + "firstbsed=2024-06-01 design=2024-06-01 projteam=100 superroles=1 org=10", "sent hbpm_projrole_changeevent: {\"boid\":2041");
    }

    @Test
    void modifyWritesANewVersionAndEndsThePreviousOne() {
        // Role 2 renamed Dev from 2024-06-01; replacing "N2" only touches the name, since the
        // number is R2. Version 12 ends 2024-05-31, and the new version records sourcevid 12. A
        // modify also sends hbpm_projectrole_change.
        String out = runRole("ProjectRoleChangeOp", "save_change", "'changetype':'modify'", role(2, 2, "1", "'superroles':1")
            .replace("'bsed':'2024-01-01'", "'bsed':'2024-06-01'").replace("N2", "Dev"));
        assertHas(out, "row 1 id=2 number=R2: ok", "id=2 number=R2 name={zh_CN=Dev} enable=1 boid=2 iscurrentversion=1 bsed=2024-06-01",
            "id=12 number=R2 name={zh_CN=N2} enable=1 boid=2 iscurrentversion=0 bsed=2024-01-01 bsled=2024-05-31",
            "name={zh_CN=Dev} enable=1 boid=2 iscurrentversion=0 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=12",
            "changetype=1020 changeoperate=2020 changescene=3020", "sent hbpm_projectrole_change: {\"roles\":[{\"boid\":2");
    }

    @Test
    void cooperationChangeChangesDisablesAndAddsRelations() {
        // Entry 501 keeps relation 50 but moves it to type 1040. Relation 60 has no entry, so it
        // gets a disabled version. The entry without an id creates a new type-1020 relation whose
        // firstbsed is 2024-06-01.
        String out = runRole("ProjectRoleChangeOp", "save_coop_change", "'changetype':'cooperationchange'", role(2, 2, "1", "'superroles':1,"
            + "'entryentity':[{'id':501,'reportingrelboid':50,'parent':1,'reporttype':1040},{'parent':1,'reporttype':1020}]")
            .replace("'bsed':'2024-01-01'", "'bsed':'2024-06-01'"));
        assertHas(out, "row 1 id=2 number=R2: ok",
            "id=50 boid=50 iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 firstbsed=2024-01-01 enable=1 "
                + "initstatus=2 role=2 parent=1 reporttype=1040",
            "id=60 boid=60 iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 firstbsed=2024-01-01 enable=0",
            "iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 firstbsed=2024-06-01 enable=1 initstatus=2 role=2 "
                + "parent=1 reporttype=1020",
            "boid=2 vid=2 bsed=2024-06-01 changetype=1020 changeoperate=2020 changescene=3020");
    }

    @Test
    void enableWritesAnEnabledVersion() {
        // No settings here, so today is not fixed. Role 3 gets an enabled current version, and a
        // modify-type change record.
        String out = run("hbpm_projectroles", "ProjectRoleEnableOp", "enable", "donothing", "", "{'id':3}", "");
        assertHas(out, "row 1 id=3 number=R3: ok", "id=3 number=R3 name={zh_CN=N3} enable=1 boid=3 iscurrentversion=1",
            "changetype=1020 changeoperate=2020 changescene=3020", "sent hbpm_projectrole_change:");
    }

    @Test
    void disableVersionsTheRoleAndItsCooperationRelations() {
        // Disable date in milliseconds with reason 0. Role 2 and both its relations get disabled
        // versions from 2024-06-01, with changetype 1030 and sendstate 1. Role 1, the main head,
        // fails.
        String out = runRole("ProjectRoleDisableOp", "disable", "'bsed':'1717243200000','changereason':'0'", "{'id':2},{'id':1}");
        assertHas(out, "row 1 id=2 number=R2: ok", "row 2 id=1 number=R1: failed",
            "id=2 number=R2 name={zh_CN=N2} enable=0 boid=2 iscurrentversion=1 bsed=2024-06-01",
            "id=50 boid=50 iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 firstbsed=2024-01-01 enable=0",
            "id=60 boid=60 iscurrentversion=1 bsed=2024-06-01", "changetype=1030 changeoperate=2030 changescene=3030 changereason=0 sendstate=1",
            "sent hbpm_projrole_changeevent: {\"boid\":2,");
        // The failed main head keeps enable=1.
        assertHas(out, "id=1 number=R1 name={zh_CN=N1} enable=1");
    }

    @Test
    void importByRolePlanSavesTheMainHeadFirstAndTheOthersUnderIt() {
        // Import row 2040 is the plan document. Main head P1 is saved first as 2041, then P2 as
        // 2042 under it. YES lets P1 replace the stored head 1, as the event shows.
        String out = run("hbpm_roleplanimport", "ProjectRoleImportByRolePlanOp", "import", "donothing", YES, "{'projteam':100,'bsed':'2024-06-01',"
            + "'entryentity':[{'number':'P1','name':{'zh_CN':'PM'},'ismainhead':'1'},{'number':'P2','name':{'zh_CN':'Dev'},'ismainhead':'0'}]}",
            "'kd.today':'2024-06-01'");
        assertHas(out, "row 1 id=2040: ok", "id=2041 number=P1 name={zh_CN=PM} enable=1 boid=2041 iscurrentversion=1",
            "isdutypers=true mainpeoincharge=true projteam=100 org=10",
            "id=2042 number=P2 name={zh_CN=Dev} enable=1 boid=2042 iscurrentversion=1 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=0 "
                + "firstbsed=2024-06-01 design=2024-06-01 isdutypers=false mainpeoincharge=false projteam=100 superroles=2041",
            "isdutypers=false mainpeoincharge=false projteam=100 superroles=2041", "boid=2042 vid=2052 bsed=2024-06-01 changetype=1010",
            "\"newMainDutyProRoleBoId\":2041,\"oldMainDutyProRoleBoId\":1");
    }

    @Test
    void auditRunsThroughTheBase() {
        // Audit only passes through the base operation: row ok and not cancelled.
        assertHas(runRole("ProjectRoleCheckOp", "audit", "", "{'id':2}"), "row 1 id=2 number=R2: ok\ncancelled: false");
    }

    @Test
    void rolePlanKeepsOneDefaultAndEnableActsOnTheAnswer() {
        // Two default plans of classify 1020: plan 1 enabled, plan 2 disabled.
        String plans = "'hbpm_roleplan':[{'id':1,'name':{'zh_CN':'Old'},'enable':'1','isdefaultplan':true,'otclassify':1020},"
            + "{'id':2,'name':{'zh_CN':'New'},'enable':'0','isdefaultplan':true,'otclassify':1020}]";
        String save = ExampleRunner.run(("{'entity':'hbpm_roleplan','operation':'save','type':'save','plugins':['" + OP + "basedata.RolePlanOperateOp'],"
            + "'store':{" + plans + "},'data':[{'id':3,'number':'PL3','name':{'zh_CN':'Third'},'enable':'1','isdefaultplan':true,'otclassify':1020,"
            + "'roleentryentity':[{'ismainhead':'1'}]}],'show':['hbpm_roleplan']}").replace('\'', '"'));
        // Saving a third enabled default plan clears the default flag on enabled plan 1.
        assertHas(save, "row 1 id=3 number=PL3: ok", "id=1 name={zh_CN=Old} enable=1 isdefaultplan=false", "id=3 number=PL3 name={zh_CN=Third} enable=1 isdefaultplan=true");
        // Enable template; %s receives the option, so nothing else in it may contain a percent
        // sign.
        String enable = "{'entity':'hbpm_roleplan','operation':'enable','type':'enable','plugins':['" + OP + "basedata.RolePlanOperateOp'],"
            + "'store':{" + plans + "},'data':[{'id':2}],'show':['hbpm_roleplan'],'option':{%s}}";
        String key = "kd.hrmp.hbpm.opplugin.web.projectrole.basedata.RolePlanOperateOp";
        // With no answer, the run stops at the prompt and both plans stay as stored. Yes moves the
        // default from plan 1 to plan 2 and enables it. No changes nothing.
        assertHas(ExampleRunner.run(String.format(enable, "").replace('\'', '"')), "interaction " + key,
            "id=1 name={zh_CN=Old} enable=1 isdefaultplan=true", "id=2 name={zh_CN=New} enable=0");
        assertHas(ExampleRunner.run(String.format(enable, "'interactionconfirmresult':{'" + key + "':'Yes'}").replace('\'', '"')),
            "id=1 name={zh_CN=Old} enable=1 isdefaultplan=false", "id=2 name={zh_CN=New} enable=1 isdefaultplan=true");
        assertHas(ExampleRunner.run(String.format(enable, "'interactionconfirmresult':{'" + key + "':'No'}").replace('\'', '"')),
            "id=1 name={zh_CN=Old} enable=1 isdefaultplan=true", "id=2 name={zh_CN=New} enable=0");
    }

    @Test
    void aRefusedVersionThrowsAndWritesNothing() {
        // Clears the shared Store and seeds only role 1, so the write checks below start from a
        // known count.
        Store.get().clear();
        Store.get().seed("hbpm_projectroles", JSON.parseArray(("[" + role(1, 1, "1", "'isdutypers':true") + "]").replace('\'', '"')));
        DynamicObject role = Store.get().load("hbpm_projectroles", 1L);
        // 2023-12-01 precedes the role's firstbsed of 2024-01-01.
        role.set("bsed", "2023-12-01");
        KDBizException e = assertThrows(KDBizException.class,
            () -> ProjectRoleApplicationImpl.getInstance().changeProjectRolesOnlyADRelation(Collections.singletonList(role)));
        assertTrue(e.getMessage().contains("2023-12-01"), e.getMessage());
        // After the exception, the role table still holds its one seeded row, and no work role was
        // written.
        assertEquals(1, Store.get().rows("hbpm_projectroles").size());
        assertTrue(Store.get().rows("hbpm_workroleshr").isEmpty());
    }
}
