/*
 * Drives the project-role validators through ExampleRunner and asserts that given error or prompt
 * messages appear, or stay absent. Every run shares one stored data set, uses operation type
 * donothing, fixes today as 2024-06-01 and prints only hbpm_projectroles. Store and data are
 * written as JSON with single quotes, which run swaps for double quotes just before running.
 */
package kd.hrmp.hbpm.projectrole;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hrmp.hbpm.example.ExampleRunner;

/**
 * The check rules of project roles, run through the operations that add their validators. Stored:
 * team 100 (established 2024-01-10, first effective 2024-01-05), disabled team 101; roles 201 (main
 * head), 203 under 201, 204 under 203, 205 disabled, 206; cooperation relations of 201 (type 1020 to
 * 206, type 1030 to 203, both from 2024-05-01) and of 206 (type 1030 to 201); a member of 206.
 */
class ProjectRoleCheckRulesTest {

    /**
     * Package prefix; run appends the plugin class name to it.
     */
    private static final String OP = "kd.hrmp.hbpm.opplugin.web.projectrole.";

    /**
     * A bare fragment that run places inside 'store':{...}. Role 201 is the only main head, and
     * its current work role sits in team 100. The duty work role 501 gives role 206 a member.
     * Relation 303 makes 206 report to 201 under type 1030, which the cooperation test turns into
     * a cycle.
     */
    private static final String STORE = "'haos_adminorghr':[{'id':100,'name':{'zh_CN':'Team'},'enable':'1','establishmentdate':'2024-01-10',"
        + "'firstbsed':'2024-01-05'},{'id':101,'name':{'zh_CN':'Off'},'enable':'0'}],"
        + "'hbpm_reportreltype':[{'id':1020,'name':{'zh_CN':'T1'}},{'id':1030,'name':{'zh_CN':'T2'}}],"
        + "'hbpm_projectroles':[" + role(201, ",'isdutypers':true") + "," + role(203, ",'superroles':201") + ","
        + role(204, ",'superroles':203") + "," + role(205, ",'enable':'0'") + "," + role(206, "") + "],"
        + "'hbpm_workroleshr':[{'id':201,'boid':201,'iscurrentversion':'1','enable':'1','adminorg':100}],"
        + "'hbpm_reportingrelation':[" + relation(301, 201, 206, 1020, "2024-05-01") + "," + relation(302, 201, 203, 1030, "2024-05-01")
        + "," + relation(303, 206, 201, 1030, "2024-01-01") + "],"
        + "'hbpm_dutyworkroles':[{'id':501,'boid':501,'iscurrentversion':'1','enable':'1','datastatus':'1','workrole':206}]";

    /**
     * Builds a current, enabled version row whose boid equals its id, with number PR<id>, name
     * R<id> and every date 2024-03-01. more is appended raw after design, so it must be empty or
     * begin with a comma.
     */
    private static String role(int id, String more) {
        return "{'id':" + id + ",'boid':" + id + ",'iscurrentversion':'1','datastatus':'1','enable':'1','projteam':100,'number':'PR" + id
            + "','name':{'zh_CN':'R" + id + "'},'firstbsed':'2024-03-01','bsed':'2024-03-01','design':'2024-03-01'" + more + "}";
    }

    /**
     * A current, enabled reporting relation: role reports to parent under the given type from
     * bsed.
     */
    private static String relation(int id, int role, int parent, int type, String bsed) {
        return "{'id':" + id + ",'boid':" + id + ",'iscurrentversion':'1','enable':'1','role':" + role + ",'parent':" + parent
            + ",'reporttype':" + type + ",'bsed':'" + bsed + "'}";
    }

    /**
     * option and data are spliced in as inner fragments, without their braces or brackets. Because
     * of the quote swap, no text passed in may hold an apostrophe.
     */
    private static String run(String entity, String plugin, String operation, String option, String data) {
        return ExampleRunner.run(("{'entity':'" + entity + "','operation':'" + operation + "','type':'donothing','plugins':['" + OP + plugin
            + "'],'option':{" + option + "},'store':{" + STORE + "},'data':[" + data + "],'settings':{'kd.today':'2024-06-01'},"
            + "'show':['hbpm_projectroles']}").replace('\'', '"'));
    }

    private static String runRole(String plugin, String operation, String option, String data) {
        return run("hbpm_projectroles", plugin, operation, option, data);
    }

    /**
     * Checks each fragment separately and names the first missing one in the failure message.
     */
    private static void assertHas(String out, String... fragments) {
        for (String fragment : fragments) {
            assertTrue(out.contains(fragment), fragment + " missing in:\n" + out);
        }
    }

    @Test
    void saveRejectsTakenNumberAndNameEarlyDatesAndSecondMainHead() {
        // New role that reuses PR201 and R201 under 201. Its dates fall before the team's
        // establishment (2024-01-10) and first effective date (2024-01-05); bsed 2023-12-01 also
        // precedes its own design 2024-01-01; design also precedes the superior's 2024-03-01 and
        // is not today.
        String out = runRole("ProjectRoleSaveOp", "save_donothing", "", "{'number':'PR201','name':{'zh_CN':'R201'},'projteam':100,"
            + "'superroles':201,'design':'2024-01-01','bsed':'2023-12-01','isdutypers':true,'enable':'1'}");
        assertHas(out, "项目角色编码已存在", "项目角色名称已存在", "成立日期2024-01-10", "设立日期应晚于或等于所属项目团队的最早生效日期2024-01-05",
            "生效日期应晚于或等于项目角色的设立日期2024-01-01", "生效日期应晚于或等于所属项目团队的最早生效日期2024-01-05",
            "上级角色的设立日期2024-03-01", "设立日期请选择今天");
        // An en_US name with "/" triggers the separator message.
        out = runRole("ProjectRoleSaveOp", "save_donothing", "", "{'number':'N1','name':{'zh_CN':'A','en_US':'a/b'},'projteam':100}");
        assertHas(out, "特殊的分隔符");
        // Team 101 and superior 205 are both disabled; each message is prefixed with the team or
        // role name.
        out = runRole("ProjectRoleSaveOp", "save_donothing", "", "{'number':'N1','name':{'zh_CN':'A'},'projteam':101,'superroles':205,"
            + "'design':'2024-06-01','bsed':'2024-06-01'}");
        assertHas(out, "Off：所属项目团队已禁用", "A：上级角色已禁用");
    }

    @Test
    void newMainHeadAsksBeforeReplacingAndNoCancels() {
        // A second main head for team 100, where 201 already holds that role.
        String data = "{'number':'N1','name':{'zh_CN':'A'},'projteam':100,'design':'2024-06-01','bsed':'2024-06-01','isdutypers':true,'enable':'1'}";
        String key = "kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper.alterConfigWindow";
        // Without an answer the run stops at the interaction keyed by the helper, and the prompt
        // names the current head R201.
        assertHas(runRole("ProjectRoleSaveOp", "save_donothing", "", data), "interaction " + key, "R201");
        // Answering No leaves N1 unsaved and raises no second prompt.
        String out = runRole("ProjectRoleSaveOp", "save_donothing", "'interactionconfirmresult':{'" + key + "':'No'}", data);
        assertFalse(out.contains("number=N1 ") || out.contains("interaction " + key), out);
    }

    @Test
    void changeRejectsLosingTheMainHeadAndASubordinateAsSuperiorButKeepsItsOwnMainHead() {
        // Role 201 drops the main-head flag and picks 204, which sits under 203 under 201. The
        // subordinate check therefore follows two levels down.
        String out = runRole("ProjectRoleChangeOp", "save_change", "'changetype':'modify'", role(201, ",'isdutypers':false,'superroles':204"));
        assertHas(out, "Team：项目团队中至少需要有一个主负责角色", "R201：不能选择自己的下级角色为上级角色");
        // Choosing itself as superior gives the same subordinate message.
        out = runRole("ProjectRoleChangeOp", "save_change", "'changetype':'modify'", role(203, ",'superroles':203"));
        assertHas(out, "R203：不能选择自己的下级角色为上级角色");
        // 201 keeps its main-head flag and is back-dated to 2024-04-01; a change must not demand
        // today's date.
        out = runRole("ProjectRoleChangeOp", "save_change", "'changetype':'modify'", role(201, ",'isdutypers':true,'bsed':'2024-04-01'"));
        assertFalse(out.contains("生效日期请选择今天"), out);
    }

    @Test
    void cooperationChangeChecksPartnersTypesCyclesAndDates() {
        // Entry 401 keeps relation 301 (to 206, type 1020); the second entry repeats 206 with
        // 1020; the third points to disabled 205. Relation 302 is left out and so counts as
        // deleted. Both 301 and 302 start 2024-05-01, after the new bsed of 2024-04-01.
        String out = runRole("ProjectRoleChangeOp", "save_coop_change", "'changetype':'cooperationchange'", role(201,
            ",'isdutypers':true,'bsed':'2024-04-01','entryentity':[{'id':401,'reportingrelboid':301,'parent':206,'reporttype':1020},"
            + "{'parent':206,'reporttype':1020},{'parent':205,'reporttype':1030}]"));
        assertHas(out, "Collaboration role \"R205\" is disabled", "per collaboration type: T1.");
        // Length 2 means the "current effective date 2024-05-01" message occurs once, alongside
        // the refusal to delete 302.
        assertTrue(out.split("当前生效日期2024-05-01").length == 2 && out.contains("协作角色存在2024-05-01生效的项目协作关系，不能删除"), out);
        // With bsed today, the date messages vanish. 203 (via 302) and the new 206 entry now share
        // type 1030 (T2). Stored relation 303 already links 206 back to 201 under 1030, so only
        // R206 forms a cycle.
        out = runRole("ProjectRoleChangeOp", "save_coop_change", "'changetype':'cooperationchange'", role(201,
            ",'isdutypers':true,'bsed':'2024-06-01','entryentity':[{'id':401,'reportingrelboid':301,'parent':206,'reporttype':1020},"
            + "{'id':402,'reportingrelboid':302,'parent':203,'reporttype':1030},{'parent':206,'reporttype':1030}]"));
        assertHas(out, "type: T2.", "R206\" forms a cycle");
        assertFalse(out.contains("R203\" forms a cycle") || out.contains("当前生效日期"), out);
    }

    @Test
    void disableChecksLeaderSubordinatesMembersAndRelationDates() {
        // The disable date is given in milliseconds. The expected message places it before role
        // 201's current effective date of 2024-05-01.
        String out = runRole("ProjectRoleDisableOp", "disable", "'bsed':'1712707200000'", "{'id':201},{'id':203},{'id':206}");
        assertHas(out, "PR201：生效日期应晚于或等于当前生效日期2024-05-01", "Team，项目团队中至少需要有一个主负责角色",
            "R203：有启用的下级角色时无法禁用", "R206: the project role has members");
        // No enabled-subordinate message is raised for 201, although 203 reports to it; 203 is
        // disabled in the same batch.
        assertFalse(out.contains("R201：有启用的下级角色"), out);
    }

    @Test
    void rolePlanImportChecksTeamDateMainHeadsAndNames() {
        // bsed 2024-01-02 precedes both the team's establishment and its first effective date. Two
        // entries claim main head. R203 is a stored name. X_y has a forbidden character. Q's en_US
        // name X_y repeats N2's in the batch.
        String out = run("hbpm_roleplanimport", "ProjectRoleImportByRolePlanOp", "importbyroleplan", "", "{'projteam':100,'bsed':'2024-01-02',"
            + "'entryentity':[{'number':'N1','name':{'zh_CN':'R203'},'ismainhead':'1'},{'number':'N2','name':{'zh_CN':'X_y'},'ismainhead':'1'},"
            + "{'number':'N3','name':{'zh_CN':'Q','en_US':'X_y'}}]}");
        assertHas(out, "成立日期“2024-01-10”", "earliest effective date 2024-01-05", "Only one role can be the main head",
            "R203: the role name is already used", "X_y: the role name must not contain", "Q: the role name is already used");
        // A single valid entry with bsed 2024-05-01 fails only because the date is not today.
        out = run("hbpm_roleplanimport", "ProjectRoleImportByRolePlanOp", "importbyroleplan", "", "{'projteam':100,'bsed':'2024-05-01',"
            + "'entryentity':[{'number':'N1','name':{'zh_CN':'Q'},'ismainhead':'1'}]}");
        assertHas(out, "establishment date must be today");
    }
}
