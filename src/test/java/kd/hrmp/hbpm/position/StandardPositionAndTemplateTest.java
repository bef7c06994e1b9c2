/*
 * Runs standard position, position-job relation, template-type and template scenarios through
 * ExampleRunner and checks the text it returns. Most scenarios are JSON resources under /pv2/, and
 * some tests edit that text with string replacements before running it, to add an option, switch
 * the operation or replace the data. Each test then checks the outcome of single rows (ok, failed
 * or a given message) and fragments of the printed store, such as level ranges and option flags.
 */
package kd.hrmp.hbpm.position;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.hrmp.hbpm.position.PositionCheckJobsTest.row;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.hrmp.hbpm.example.ExampleRunner;

/**
 * Standard position save (job 11), the template checks (job 13) and the job level/grade rules,
 * run through the runner.
 */
class StandardPositionAndTemplateTest {

    /**
     * Reads the whole resource as one string: the delimiter "\\A" matches only at the start of
     * input, so next() returns everything. A missing resource gives a null stream, which the
     * Scanner constructor rejects. An empty file makes next() throw.
     */
    private static String scenario(String name) {
        InputStream in = StandardPositionAndTemplateTest.class.getResourceAsStream("/pv2/" + name + ".json");
        return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }

    /**
     * Every listed row number must end with ": ok". The full output is the failure message, so a
     * failing row shows in context. Called with no numbers, it checks nothing.
     */
    private static void assertOk(String out, int... rows) {
        for (int n : rows) {
            assertTrue(row(out, n).endsWith(": ok"), out);
        }
    }

    @Test
    void standardPositionSaveChecksNameDateAndLevelRange() {
        String out = ExampleRunner.run(scenario("stsave"));
        assertOk(out, 1);
        // Row 1 saved; the store dump shows the level range 31 to 32 it was given.
        assertTrue(out.contains("lowjoblevel=31 highjoblevel=32"), out);
        // en_US "Manager" is held by a stored standard position
        assertTrue(row(out, 2).contains("failed") && out.contains("option nameError = true"), out);
        assertTrue(row(out, 3).contains("FatalError"), out);
        assertTrue(row(out, 4).contains("exceeds the job level range of job \"Dev\""), out);
        assertTrue(row(out, 5).contains("lowest job level cannot be higher"), out);

        // Same scenario with isInitValidate "true" added next to importtype. The replace only
        // takes effect if the resource holds exactly "\"importtype\": \"new\"" with that spacing;
        // otherwise it silently runs the plain scenario again.
        out = ExampleRunner.run(scenario("stsave").replace("\"importtype\": \"new\"",
            "\"importtype\": \"new\", \"isInitValidate\": \"true\""));
        // With that option the operation is cancelled, and no store line for id 51 (indented two
        // spaces after a newline) is printed.
        assertTrue(out.contains("cancelled: true") && !out.contains("\n  id=51"), out);
    }

    @Test
    void newRowsWithoutIdsAreCheckedEachOnItsOwn() {
        // the rows of stsave written without ids: only S2 holds a stored name
        String out = ExampleRunner.run(scenario("stsave").replaceAll("\\{\"id\": 5\\d, ", "{"));
        assertOk(out, 1);
        // Row 2 still fails on its stored name. Row 4 carries no plain "  Error:" line; its
        // failure is the level-range message checked next.
        assertTrue(row(out, 2).contains("failed") && !row(out, 4).contains("  Error:"), out);
        assertTrue(row(out, 4).contains("exceeds the job level range") && row(out, 5).contains("cannot be higher"), out);
    }

    @Test
    void aNameClashesOnlyWithTheSameLanguage() {
        // Single quotes become double quotes at the end, so no value may contain an apostrophe.
        // Store: S0 named zh_CN "Cash". T1 (zh_CN Teller, en_US Clerk), T3 (zh_CN Clerk) and T6
        // (en_US Cash) only share text across languages, so they pass. T7 repeats T1's zh_CN
        // "Teller" in the batch, and T8 repeats the stored zh_CN "Cash", so both fail.
        String out = ExampleRunner.run(("{'entity':'hbpm_stposition','operation':'save','type':'save',"
            + "'plugins':['kd.hrmp.hbpm.opplugin.web.position.StandardPositionSaveOp'],'store':{'hbpm_stposition':[{'id':50,'boid':50,"
            + "'iscurrentversion':'1','datastatus':'1','number':'S0','name':{'zh_CN':'Cash'},'enable':'1','bsed':'2024-01-01'}]},'data':["
            + "{'number':'T1','name':{'zh_CN':'Teller','en_US':'Clerk'},'enable':'1','bsed':'2024-01-01'},"
            + "{'number':'T3','name':{'zh_CN':'Clerk'},'enable':'1','bsed':'2024-01-01'},"
            + "{'number':'T6','name':{'en_US':'Cash'},'enable':'1','bsed':'2024-01-01'},"
            + "{'number':'T7','name':{'zh_CN':'Teller'},'enable':'1','bsed':'2024-01-01'},"
            + "{'number':'T8','name':{'zh_CN':'Cash'},'enable':'1','bsed':'2024-01-01'}]}").replace('\'', '"'));
        assertOk(out, 1, 2, 3);
        assertTrue(row(out, 4).contains("failed") && row(out, 5).contains("failed"), out);
    }

    @Test
    void importRangeUsesJobListScmPermissionDesignOrgAndStoredScm() {
        String out = ExampleRunner.run(scenario("stjob"));
        // Row 1's highest level lies outside the permitted range; row 3 names an unusable "Jobs"
        // entry; row 5's two levels cannot be matched to one level system.
        assertTrue(row(out, 1).contains("highest job level is not within"), out);
        assertOk(out, 2);
        assertTrue(row(out, 3).contains("\"Jobs\" is not usable"), out);
        assertTrue(row(out, 4).contains("not within your permission scope"), out);
        assertTrue(row(out, 5).contains("levels \"L1\" and \"L2\" cannot be matched"), out);
        // S6 has no level system of its own; it takes the one of the stored version of its boid
        assertOk(out, 6);
        // Row 6's stored range ends at 33, unlike the 32 of the stsave scenario.
        assertTrue(out.contains("lowjoblevel=31 highjoblevel=33"), out);
    }

    @Test
    void positionJobRelationChecksOrderAndJobRange() {
        String out = ExampleRunner.run(scenario("jobrel"));
        assertOk(out, 1, 5);
        assertTrue(row(out, 2).contains("exceeds the job level range"), out);
        assertTrue(row(out, 3).contains("cannot be higher"), out);
        // Row 4's highest job level is empty, so the message quotes "".
        assertTrue(row(out, 4).contains("highest job level \"\" does not exist"), out);
    }

    @Test
    void templateTypeChecksNamePerLanguageStatusAndIndex() {
        String out = ExampleRunner.run(scenario("tpltype"));
        // T1 keeps its own index and name; T3 shares a name only with a disabled type
        assertOk(out, 1, 2);
        // T4: en_US name of an enabled stored type; T7: en_US name of T6 in the same batch
        assertTrue(row(out, 3).contains("Error") && row(out, 6).split("Error").length == 3, out);
        assertTrue(row(out, 4).contains("Please fill in \"Name\""), out);
        assertTrue(row(out, 5).contains("\"Usage status\""), out);
        // T5 index 2 is stored on another type; T6 and T7 share index 6
        assertTrue(row(out, 4).split("Error").length == 3 && row(out, 5).split("Error").length == 3, out);
        // The duplicate index also sets indexError in the printed option.
        assertTrue(out.contains("option indexError = true"), out);
    }

    @Test
    void templateSaveAndEnableNeedTheOrgsTemplateLibrary() {
        String out = ExampleRunner.run(scenario("tpl"));
        assertOk(out, 1);
        assertTrue(row(out, 2).contains("FatalError") && row(out, 3).contains("FatalError"), out);

        // Switches the operation and validator to enable. The DOTALL regex greedily replaces
        // everything from "data" up to the last "show" with a single row id 9, dropping all
        // scenario rows.
        out = ExampleRunner.run(scenario("tpl").replace("\"save\", \"type\": \"save\"", "\"enable\", \"type\": \"enable\"")
            .replace("PositionTplSaveValidator", "PositionTplEnableValidator")
            .replaceAll("(?s)\"data\".*\"show\"", "\"data\": [{\"id\": 9}], \"show\""));
        // Enabling row 9 fails fatally, and the stored template stays at enable=0 for org 12.
        assertTrue(row(out, 1).contains("FatalError") && out.contains("enable=0 org=12"), out);
        // Only one row was sent, so no "row 2" line may appear.
        assertFalse(out.contains("row 2"), out);
    }
}
