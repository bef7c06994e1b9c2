/*
 * Drives position operation plugins through ExampleRunner with scenarios built in code: a shared
 * base store of one company, one administrative organization and one standard position, plus rows
 * added per test. The kd.today setting fixes today at 2024-06-01. The report prints each table row
 * as key=value pairs and each message sent as a "sent hbpm_positionchange:" line, and tests match
 * it with regexes. Rows of one position share a boid: the current record has iscurrentversion 1
 * and its versions have 0, each covering a bsed–bsled range. Most tests check how an operation
 * splits those ranges and which messages, relations and platform rows follow.
 */
package kd.hrmp.hbpm.position;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.hrmp.hbpm.example.ExampleRunner;

/**
 * Position operations through the service (save, change, enable, disable, delete, messages, platform positions) run
 * through the runner. Scenarios are written with ' for ".
 */
class PositionOperationJobsTest {

    /**
     * Base data placed first in every store: company 10, administrative organization 100
     * established 2020-01-01, and enabled standard position 500 (ST1) assigned to organization
     * 100.
     */
    private static final String ORGS = "'bos_org':[{'id':10,'number':'C1','name':{'zh_CN':'C'}}],"
        + "'haos_adminorghr':[{'id':100,'number':'O1','name':{'zh_CN':'HQ'},'enable':'1','org':10,"
        + "'establishmentdate':'2020-01-01','firstbsed':'2020-01-01'}],"
        + "'hbpm_stposition':[{'id':500,'boid':500,'iscurrentversion':'1','datastatus':'1','bsed':'2020-01-01','number':'ST1',"
        + "'name':{'zh_CN':'S'},'enable':'1','initstatus':'2','createorg':10,'orgdesignbu':10,'entryentity':[{'adminorg':100}]}]";

    /** P1: current record 1, versions 11 (2023) and 12 (from 2024-01-01), platform position 1. */
    private static String p1(String enable) {
        // Fields common to all three P1 rows; enable is a parameter so a test can start from an
        // enabled or a disabled position.
        String common = ",'firstbsed':'2023-01-01','initstatus':'2','number':'P1','adminorg':100,'org':10,'positiontype':'1',"
            + "'enable':'" + enable + "'}";
        // The fragment has no leading comma, so callers prepend one after ORGS. Its first "],"
        // closes the homs_position array, which tests use with replaceFirst to append more
        // position rows.
        return "'homs_position':[{'id':1,'boid':1,'iscurrentversion':'1','datastatus':'1','bsed':'2024-01-01','bsled':'2999-12-31',"
            + "'name':{'zh_CN':'Manager'}" + common + ",{'id':11,'boid':1,'iscurrentversion':'0','datastatus':'1','bsed':'2023-01-01',"
            + "'bsled':'2023-12-31','name':{'zh_CN':'Mgr'}" + common + ",{'id':12,'boid':1,'iscurrentversion':'0','datastatus':'1',"
            + "'bsed':'2024-01-01','bsled':'2999-12-31','name':{'zh_CN':'Manager'}" + common + "],"
            + "'bos_position':[{'id':1,'number':'P1','name':{'zh_CN':'Manager'},'org':100,'enable':'" + enable + "'}]";
    }

    /**
     * Left open so each test appends its own enable and bsed and closes the object.
     */
    private static final String CHANGE = "{'id':1,'boid':1,'number':'P1','name':{'zh_CN':'Head'},'adminorg':100,'org':10,"
        + "'positiontype':'1','stposition':500,";

    /**
     * Store and settings fragments are appended directly after ORGS and after kd.today, so each
     * must be empty or begin with a comma.
     */
    private static String run(String plugin, String entity, String op, String type, String store, String data, String settings) {
        String json = "{'entity':'" + entity + "','operation':'" + op + "','type':'" + type + "','plugins':['kd.hrmp.hbpm.opplugin.web."
            + plugin + "'],'settings':{'kd.today':'2024-06-01'" + settings + "},'store':{" + ORGS + store + "},'data':[" + data
            + "],'show':['homs_position','bos_position','hbpm_positionchangemsg','hbpm_darkposrelation']}";
        // The quote swap applies to all fragments, including those passed in by tests.
        return ExampleRunner.run(json.replace('\'', '"'));
    }

    /**
     * Runs the service change plugin as dochange with type donothing and no extra settings.
     */
    private static String change(String store, String data) {
        return run("mservice.position.PositionMServiceChangeOp", "homs_position", "dochange", "donothing", store, data, "");
    }

    /**
     * find() lets the regex match anywhere in the report; on failure the message shows both the
     * regex and the full report.
     */
    private static void has(String out, String regex) {
        assertTrue(Pattern.compile(regex).matcher(out).find(), regex + "\n" + out);
    }

    private static void hasNot(String out, String regex) {
        assertFalse(Pattern.compile(regex).matcher(out).find(), regex + "\n" + out);
    }

    @Test
    void saveWritesMainAndVersionRowsRelationMessageAndPlatformPosition() {
        // A new P8 with no id and bsed 2024-05-01.
        String out = run("mservice.position.PositionMServiceSaveOp", "homs_position", "save", "donothing", "",
            "{'number':'P8','name':{'zh_CN':'Boss'},'adminorg':100,'org':10,'bsed':'2024-05-01','stposition':500}", "");
        has(out, "row 1 id=(\\d+) number=P8: ok");
        // The \1 back-reference requires the main record's boid to equal its own id, and firstbsed
        // is taken from bsed.
        has(out, "id=(\\d+) boid=\\1 iscurrentversion=1 bsed=2024-05-01 bsled=2999-12-31 datastatus=1 [^\n]*firstbsed=2024-05-01 number=P8");
        // A version row with the same open-ended range is written beside the main record.
        has(out, "id=\\d+ boid=\\d+ iscurrentversion=0 bsed=2024-05-01 bsled=2999-12-31 datastatus=1 ");
        has(out, "sent hbpm_positionchange: \\{\"entity\":\"homs_position\",\"operation\":\"new\",\"boid\":\\d+,\"bsed\":\"2024-05-01\"");
        has(out, "position=\\d+ stposition=500 adminorg=100");
        has(out, "table bos_position:\n  id=\\d+ number=P8 name=\\{zh_CN=Boss\\} org=100 enable=1");
    }

    @Test
    void changeWritesDatedVersionAndKeepsIntegrationRowsApart() {
        // P2 is marked with initdatasource 2, the row the later comment calls the integration row.
        String p2 = ",{'id':2,'boid':2,'iscurrentversion':'1','datastatus':'1','bsed':'2024-01-01','bsled':'2999-12-31',"
            + "'firstbsed':'2024-01-01','initstatus':'2','initdatasource':'2','number':'P2','name':{'zh_CN':'Clerk'},'enable':'1',"
            + "'adminorg':100,'org':10,'positiontype':'1'}";
        // replaceFirst puts P2 inside the homs_position array right after P1's rows.
        String out = change("," + p1("1").replaceFirst("\\],", p2 + "],"), CHANGE + "'enable':'1','bsed':'2024-06-01'},"
            + "{'id':2,'boid':2,'number':'P2','name':{'zh_CN':'Clerk2'},'adminorg':100,'org':10,'enable':'1','initdatasource':'2',"
            + "'positiontype':'1','stposition':500,'bsed':'2024-03-01'}");
        has(out, "id=1 boid=1 iscurrentversion=1 bsed=2024-06-01 [^\n]*name=\\{zh_CN=Head\\}[^\n]*changetype=1020");
        // Change dated 2024-06-01 inside version 12 (2024-01-01 onward): version 12 is cut to end
        // 2024-05-31, and a new version from 2024-06-01 records sourcevid 12.
        has(out, "id=12 boid=1 iscurrentversion=0 bsed=2024-01-01 bsled=2024-05-31 ");
        has(out, "id=\\d+ boid=1 iscurrentversion=0 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=12 ");
        has(out, "id=2 boid=2 iscurrentversion=1 bsed=2024-03-01 [^\n]*name=\\{zh_CN=Clerk2\\}");
        // The integration row is versioned and synced, but writes no message and no relation.
        has(out, "sent hbpm_positionchange: \\{[^\n]*\"operation\":\"change\",\"boid\":1,");
        // No message is written for boid 2, while its platform position is still renamed.
        hasNot(out, "\"boid\":2");
        has(out, "position=1 stposition=500");
        hasNot(out, "position=2 ");
        has(out, "id=1 number=P1 name=\\{zh_CN=Head\\}");
        has(out, "id=2 number=P2 name=\\{zh_CN=Clerk2\\}");
    }

    @Test
    void backDatedChangeLeavesTheCurrentRecordAndRelation() {
        // A back-dated change on 2023-06-01 falls in version 11 (2023-01-01 to 2023-12-31).
        // Version 11 ends 2023-05-31 and the new version covers 2023-06-01 to 2023-12-31. The
        // current record keeps its 2024 name and no relation is written for it.
        String out = change("," + p1("1"), CHANGE + "'enable':'1','bsed':'2023-06-01'}");
        has(out, "id=11 boid=1 iscurrentversion=0 bsed=2023-01-01 bsled=2023-05-31 ");
        has(out, "id=\\d+ boid=1 iscurrentversion=0 bsed=2023-06-01 bsled=2023-12-31 datastatus=1 sourcevid=11 ");
        has(out, "id=1 boid=1 iscurrentversion=1 bsed=2024-01-01 [^\n]*name=\\{zh_CN=Manager\\}");
        hasNot(out, "position=1 ");
    }

    @Test
    void changeToDisabledDropsTheRelation() {
        // Relation 900 already links P1 to the standard position.
        String store = "," + p1("1") + ",'hbpm_darkposrelation':[{'id':900,'position':1,'stposition':500,'adminorg':100}]";
        String out = change(store, CHANGE + "'enable':'0','bsed':'2024-06-01'}");
        has(out, "row 1 id=1 number=P1: ok");
        // Disabling through a change deletes relation 900 and disables platform position 1.
        hasNot(out, "position=1 ");
        has(out, "id=1 number=P1 name=\\{zh_CN=Head\\} org=100 enable=0");
    }

    @Test
    void serviceEnableWritesAVersionEffectiveToday() {
        // Enable of the disabled P1 splits version 12 at today: the old part ends 2024-05-31 still
        // disabled, and the new part starts 2024-06-01 enabled.
        String out = run("mservice.position.PositionMServiceEnableOp", "homs_position", "enable", "donothing", "," + p1("0"), "{'id':1}", "");
        has(out, "id=1 boid=1 iscurrentversion=1 bsed=2024-06-01 [^\n]*enable=1");
        has(out, "id=12 boid=1 iscurrentversion=0 bsed=2024-01-01 bsled=2024-05-31 [^\n]*enable=0");
        has(out, "id=\\d+ boid=1 iscurrentversion=0 bsed=2024-06-01 bsled=2999-12-31 datastatus=1 sourcevid=12 [^\n]*enable=1");
        has(out, "sent hbpm_positionchange: [^\n]*\"operation\":\"enable\"");
        has(out, "id=1 number=P1 name=\\{zh_CN=Manager\\} org=100 enable=1");
    }

    @Test
    void serviceDisable() {
        // The disable writes a version effective today with enable 0 and stores its message with
        // sendstate 1.
        String out = run("mservice.position.PositionMServiceDisableOp", "homs_position", "disable", "donothing", "," + p1("1"), "{'id':1}", "");
        has(out, "id=\\d+ boid=1 iscurrentversion=0 bsed=2024-06-01 [^\n]*enable=0");
        has(out, "sendstate=1 [^\n]*\"operation\":\"disable\"");
        has(out, "id=1 number=P1 name=\\{zh_CN=Manager\\} org=100 enable=0");
    }

    @Test
    void enablePos() {
        // The non-service enablepos plugin is checked only on the current record and the platform
        // position.
        String out = run("position.PositionEnableOp", "homs_position", "enablepos", "donothing", "," + p1("0"), "{'id':1}", "");
        has(out, "id=1 boid=1 iscurrentversion=1 [^\n]*enable=1");
        has(out, "id=1 number=P1 name=\\{zh_CN=Manager\\} org=100 enable=1");
    }

    @Test
    void disableExampleDisablesPlatformPositionsByBoid() throws IOException {
        // The scenario is read from a file relative to the working directory, not from the
        // classpath.
        String out = ExampleRunner.run(new String(Files.readAllBytes(Paths.get("example/position-disable.json")), StandardCharsets.UTF_8));
        has(out, "row 2 id=3 number=P3: ok");
        has(out, "id=3 number=P3 name=\\{zh_CN=Driver\\} org=100 enable=0");
        has(out, "id=1 number=P1 name=\\{zh_CN=Manager\\} org=100 enable=1");
        has(out, "boid=3 operation=disable bsed=2024-06-01 sendstate=1 ");
    }

    @Test
    void deleteRemovesAllRowsOfThePositionOnly() {
        // Relation 901 belongs to position 2 and must survive the delete of position 1.
        String store = "," + p1("0") + ",'hbpm_darkposrelation':[{'id':900,'position':1,'stposition':500},{'id':901,'position':2}]";
        // replaceFirst adds a current P2 row to the homs_position array.
        String out = run("position.PositionDeletedOp", "homs_position", "delete", "delete",
            store.replaceFirst("\\],", ",{'id':2,'boid':2,'iscurrentversion':'1','number':'P2'}],"), "{'id':1}", "");
        // No row with boid 1 remains, whether current or version.
        hasNot(out, "boid=1 ");
        has(out, "id=2 boid=2 ");
        hasNot(out, "id=900 ");
        has(out, "id=901 position=2");
    }

    @Test
    void deleteRefusesAPositionThatAnotherPositionReferences() {
        // P75 names P74 as its parent, and P74 has a version row 740.
        String store = ",'homs_position':[{'id':74,'boid':74,'iscurrentversion':'1','number':'P74','enable':'1'},"
            + "{'id':740,'boid':74,'iscurrentversion':'0','number':'P74'},{'id':75,'boid':75,'iscurrentversion':'1','number':'P75','parent':74},"
            + "{'id':76,'boid':76,'iscurrentversion':'1','number':'P76'}]";
        String out = run("position.PositionDeletedOp", "homs_position", "delete", "delete", store, "{'id':74},{'id':76}", "");
        has(out, "row 1 id=74 number=P74: failed\n  Error: The data is referenced by homs_position");
        has(out, "row 2 id=76 number=P76: ok");
        // The refused delete leaves P74's version row in place.
        has(out, "id=740 boid=74 ");
        hasNot(out, "boid=76 ");
    }

    @Test
    void retrySendsOnlyRetryableMessagesAndRebuildsEmptyParams() {
        // Message 1 is stored with sendstate 1, message 2 with sendstate 2 and params b, and
        // message 3 with sendstate 0 and no params.
        String msgs = ",'homs_position':[{'id':1,'boid':1,'number':'P1','enable':'1','adminorg':100}],'hbpm_positionchangemsg':["
            + "{'id':1,'bizentity':'homs_position','boid':1,'operation':'new','sendstate':'1','msgparams':'a'},"
            + "{'id':2,'bizentity':'homs_position','boid':1,'operation':'new','sendstate':'2','msgparams':'b'},"
            + "{'id':3,'bizentity':'homs_position','boid':1,'operation':'disable','bsed':'2024-02-01','sendstate':'0'}]";
        // The kd.send.fail setting makes every send fail, so the sendable messages stay at
        // sendstate 2 with a send time and error field.
        String out = run("position.PositionChangeMsgOp", "hbpm_positionchangemsg", "retrysend", "donothing", msgs,
            "{'id':1},{'id':2},{'id':3}", ",'kd.send.fail':'true'");
        // Message 1 is rejected as a row, and the second run never sends its params a.
        has(out, "row 1 id=1: failed");
        has(out, "id=2 [^\n]*sendstate=2 msgparams=b sendtime=2024-06-01 errormsg=");
        // The empty params of message 3 are rebuilt from the message's entity, operation, boid and
        // bsed plus P1's number.
        has(out, "id=3 [^\n]*sendstate=2 msgparams=\\{\"entity\":\"homs_position\",\"operation\":\"disable\",\"boid\":1,"
            + "\"bsed\":\"2024-02-01\",\"number\":\"P1\"");

        out = run("position.PositionChangeMsgOp", "hbpm_positionchangemsg", "retrysend", "donothing", msgs, "{'id':1},{'id':2},{'id':3}", "");
        // Without the failure setting, message 2 is sent with its stored params before the rebuilt
        // message 3, and both move to sendstate 1.
        has(out, "sent hbpm_positionchange: b\nsent hbpm_positionchange: \\{");
        hasNot(out, "sent hbpm_positionchange: a");
        has(out, "id=2 [^\n]*sendstate=1 ");
        has(out, "id=3 [^\n]*sendstate=1 ");
    }

    @Test
    void platformPositionIsAdoptedByNumberAndADuplicateNumberFails() {
        String store = ",'homs_position':[{'id':1,'boid':1,'iscurrentversion':'1','number':'P1','enable':'1','adminorg':100}],"
            + "'bos_position':[{'id':1,'number':'P1','org':100,'enable':'1'},{'id':77,'number':'P9','org':100,'enable':'1'}]";
        // Shared start of a new-position row; each use appends the number and closes the object.
        String row = "{'name':{'zh_CN':'N'},'adminorg':100,'org':10,'bsed':'2024-05-01','number':";
        String out = run("mservice.position.PositionMServiceSaveOp", "homs_position", "save", "donothing", store,
            row + "'P9'}," + row + "'P1'}", "");
        // P9 matches platform position 77, so the new position takes id and boid 77 and renames
        // it. P1's number is held by platform position 1, which already backs stored position 1,
        // so the second row fails fatally.
        has(out, "row 1 id=77 number=P9: ok");
        has(out, "row 2 id=\\d+ number=P1: failed\n  FatalError: P1: Number P1 is already used by another platform position.");
        has(out, "id=77 boid=77 iscurrentversion=1 ");
        has(out, "id=77 number=P9 name=\\{zh_CN=N\\}");

        out = run("mservice.position.PositionMServiceSaveOp", "homs_position", "save", "donothing", store, row + "'P1'}",
            ",'kd.sysparam.0.disablesyncposition':'true'");
        has(out, "row 1 id=\\d+ number=P1: ok");
        // The platform table still starts with the stored P1 row, which has no name, followed by
        // row 77.
        has(out, "table bos_position:\n  id=1 number=P1 org=100 enable=1\n  id=77 ");
        // Any number of table lines may follow the header; the assertion holds only if no P1 row
        // with a name was added.
        hasNot(out, "table bos_position:(\n  [^\n]*)*\n  id=\\d+ number=P1 name");
    }

    @Test
    void standardPositionDisableSendsItsMessage() {
        // The disable message carries the standard position's number, name, enable 0 and the
        // administrative organizations of its entries, here [100].
        String out = run("position.StandardPositionDisableOp", "hbpm_stposition", "disable", "disable", "", "{'id':500}", "");
        has(out, "sent hbpm_positionchange: \\{\"entity\":\"hbpm_stposition\",\"operation\":\"disable\",\"boid\":500,"
            + "\"bsed\":\"2024-06-01\",\"number\":\"ST1\",\"name\":\"S\",\"enable\":\"0\",\"adminorgs\":\\[100\\]\\}");
        // The sent message is also stored with sendstate 1.
        has(out, "bizentity=hbpm_stposition boid=500 operation=disable [^\n]*sendstate=1 ");

        // An enabled position still on the standard position stops its disable.
        out = run("position.StandardPositionDisableOp", "hbpm_stposition", "disable", "disable",
            ",'homs_position':[{'id':1,'boid':1,'iscurrentversion':'1','number':'P1','enable':'1','stposition':500}]", "{'id':500}", "");
        // The failed disable sends no message at all.
        has(out, "row 1 id=500 number=ST1: failed");
        hasNot(out, "sent ");
    }
}
