/*
 * Checks position validators by loading JSON scenarios from the /pv1 test resources, running each
 * through ExampleRunner and asserting on the messages of single rows cut out of the report.
 * Several tests run a scenario a second time after plain string replacements on its JSON, which
 * swap the operation, the plugin or a setting, and compare the outcome on the same data. The row
 * helper relies on the report listing each row as a "row n " line followed by its messages. The
 * last row must be followed by a "cancelled" line.
 */
package kd.hrmp.hbpm.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hrmp.hbpm.example.ExampleRunner;

/**
 * Position checks (retry/revoke, imports, the validators of the position operations) run through the runner.
 */
class PositionCheckJobsTest {

    /**
     * Cycle message used both to expect loop failures and to prove that a row failed for some
     * other reason.
     */
    private static final String LOOP = "The parent positions form a reporting loop. Please modify them.";

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole resource as
     * one string.
     */
    private static String scenario(String name) {
        InputStream in = PositionCheckJobsTest.class.getResourceAsStream("/pv1/" + name + ".json");
        return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }

    private static String run(String name) {
        return ExampleRunner.run(scenario(name));
    }

    /** The messages of one row: from its "row n" line up to the next row line. */
    static String row(String out, int n) {
        // The trailing space keeps "row 1 " from matching "row 10 ".
        int start = out.indexOf("row " + n + " ");
        // Searching from start + 1 skips the row's own line, so the next "\nrow " found belongs to
        // the following row.
        int end = out.indexOf("\nrow ", start + 1);
        // For the last row there is no further row line, so the slice ends at the cancelled line
        // instead.
        return out.substring(start, end < 0 ? out.indexOf("\ncancelled", start) : end);
    }

    @Test
    void retryStoresFailReasonsAndRevokeNeedsPendingVersion() {
        // The future scenario runs a retry: rows 1, 2 and 4 fail and row 3 succeeds.
        String out = run("future");
        assertTrue(row(out, 1).contains("failed"));
        assertTrue(row(out, 2).contains("failed"));
        assertTrue(row(out, 3).endsWith(": ok"), out);
        assertTrue(row(out, 4).contains("failed"));
        // (?s) lets .* cross lines, while [^\n]* keeps id=11 and effectfailreason on one printed
        // line, i.e. on the same record; record 13 must carry no reason.
        assertTrue(out.matches("(?s).*id=11 [^\n]*effectfailreason=.*"), out);
        assertFalse(out.matches("(?s).*id=13 [^\n]*effectfailreason.*"), out);

        // Swapping the quoted operation name turns the same data into a revoke: rows 1 and 3 now
        // pass, row 4 still fails, and no fail reason is written anywhere.
        out = ExampleRunner.run(scenario("future").replace("\"retry\"", "\"revoke\""));
        assertTrue(row(out, 1).endsWith(": ok") && row(out, 3).endsWith(": ok"), out);
        assertTrue(row(out, 4).contains("failed"), out);
        assertFalse(out.contains("effectfailreason"), out);
    }

    @Test
    void saveImportChecksDatesOrgsEntriesAndPermissions() {
        String out = run("impt-save");
        assertTrue(row(out, 1).endsWith(": ok"), out);
        // Row 2 breaks many rules at once, and each message is expected on that same row, so the
        // save import reports every failed check rather than only the first.
        String bad = row(out, 2);
        assertTrue(bad.contains("earlier than the establishment date of the administrative organization."), bad);
        assertTrue(bad.contains("earlier than the establishment date."), bad);
        assertTrue(bad.contains("first effective date of the parent position."), bad);
        assertTrue(bad.contains("The city does not belong to the selected country or region."), bad);
        assertTrue(bad.contains("Please fill in \"Target work role\".") && bad.contains("Please fill in \"Report type\"."), bad);
        assertTrue(bad.contains("Report type \"Direct\" is repeated."), bad);
        assertTrue(bad.contains("cannot be a virtual organization."), bad);
        assertTrue(bad.contains("The organization is outside your permission scope."), bad);
        assertTrue(bad.contains("The administrative organization is outside your permission scope."), bad);
        // Row 3 leaves required fields empty, and its parent P2 is reported as incomplete.
        String empty = row(out, 3);
        assertTrue(empty.contains("The effective date cannot be empty.") && empty.contains("The administrative organization cannot be empty."), empty);
        assertTrue(empty.contains("The data of parent position \"P2\" is incomplete."), empty);
    }

    @Test
    void updateImportComparesWithStoredPosition() {
        // The update import compares each row with the stored position, so a changed
        // administrative organization is reported as well as missing fields.
        String out = run("impt-update");
        assertTrue(row(out, 1).endsWith(": ok"), out);
        String bad = row(out, 2);
        assertTrue(bad.contains("parent position \"P3\" is incomplete.") && bad.contains("initialization is not complete"), bad);
        assertTrue(bad.contains("The administrative organization cannot be changed."), bad);
        assertTrue(bad.contains("The administrative organization is outside your permission scope."), bad);
        assertTrue(bad.contains("The position type cannot be empty."), bad);
    }

    @Test
    void ruleNumberImportReplacesTypedNumbersAndRecyclesFailedOnes() {
        // With the scenario's code rule "POS", the first three rows get generated numbers in place
        // of the typed ones, rows 2 and 3 fail, and row 4 keeps its typed X2.
        String out = run("impt-rule");
        assertTrue(row(out, 1).endsWith("number=POS0001: ok"), out);
        assertTrue(row(out, 2).contains("number=POS0002: failed"), out);
        assertTrue(row(out, 3).contains("number=POS0003: failed"), out);
        assertTrue(row(out, 4).endsWith("number=X2: ok"), out);
        // Setting the same property as the scenario lets the test ask the rule for one number;
        // getting POS0002 back shows the number of failed row 2 was returned for reuse.
        System.setProperty("kd.coderule.homs_positionbill", "POS");
        try {
            assertEquals(Collections.singletonList("POS0002"),
                    CodeRuleServiceHelper.getNumbers("homs_positionbill", Collections.singletonList(null)));
        } finally {
            // Cleared in finally so the rule does not leak into other tests in the same JVM.
            System.clearProperty("kd.coderule.homs_positionbill");
        }

        // Removing the code-rule setting from the scenario leaves no rule, so every row keeps its
        // typed number and none fails.
        out = ExampleRunner.run(scenario("impt-rule").replace(", \"kd.coderule.homs_positionbill\": \"POS\"", ""));
        assertFalse(out.contains("failed"), out);
        assertTrue(row(out, 2).endsWith("number=X1: ok"), out);

        // with no rule, an empty number is no generated one: not reported as such, nor recycled when the row fails elsewhere
        out = ExampleRunner.run(scenario("impt-rule").replace(", \"kd.coderule.homs_positionbill\": \"POS\"", "")
                .replace("{\"number\": \"X2\"}", "{\"number\": \"X2\"}, {\"adminorg\": 100}")
                .replace("[\"kd.hrmp", "[\"kd.hrmp.hbpm.opplugin.web.validate.PositionSaveImptValidator\", \"kd.hrmp"));
        // This variant adds a fifth row with only adminorg 100 and puts the save-import validator
        // before the other plugins. Row 5 must fail without the code-rule number message, and no
        // exception line may appear.
        assertTrue(row(out, 5).contains("failed") && !row(out, 5).contains("与编码规则生成编码"), out);
        assertFalse(out.contains("\nexception "), out);
    }

    @Test
    void enableRejectsPositionsInCurrentLoop() {
        // Row 1 fails on the current reporting loop, row 2 passes and row 3 fails for another
        // reason.
        String out = run("enable");
        assertTrue(row(out, 1).contains(LOOP), out);
        assertTrue(row(out, 2).endsWith(": ok"), out);
        assertTrue(row(out, 3).contains("failed") && !row(out, 3).contains(LOOP), out);
        // P5 has no administrative organization
        assertTrue(row(out, 4).contains("failed") && !out.contains("\nexception "), out);

        // Rerun with the service enable plugin and the operation renamed from enablepos to enable;
        // the first three rows must give the same results.
        out = ExampleRunner.run(scenario("enable").replace("position.PositionEnableOp", "mservice.position.PositionMServiceEnableOp")
                .replace("enablepos", "enable"));
        assertTrue(row(out, 1).contains(LOOP), out);
        assertTrue(row(out, 2).endsWith(": ok"), out);
        assertTrue(row(out, 3).contains("failed"), out);
    }

    @Test
    void serviceSaveChecksBaseDataAndLoopsInBatch() {
        String out = run("msave");
        // Rows 1 and 2 form a loop only with each other inside the batch, so both are rejected.
        assertTrue(row(out, 1).contains(LOOP) && row(out, 2).contains(LOOP), out);
        assertTrue(row(out, 3).endsWith(": ok"), out);
        String bad = row(out, 4);
        // Row 4 has its effective date after today and also fails on organization, disabled admin
        // org and non-enabled parent checks, but not on the loop.
        assertTrue(bad.contains("The effective date must be on or before the current date."), bad);
        assertTrue(bad.contains("The organization cannot be empty.") && bad.contains("The administrative organization is disabled."), bad);
        assertTrue(bad.contains("The parent position of position \"N4\" is not enabled."), bad);
        assertFalse(bad.contains(LOOP), bad);
        // N5 under the failed N4 gets the (non-fatal) error of a failed parent
        assertTrue(row(out, 5).contains("\n  Error: N5"), out);
    }

    @Test
    void serviceChangeUsesVersionsOfEffectiveDateAndStoredValues() {
        // Each change row is checked against the version of its effective date and against the
        // stored values.
        String out = run("mchange");
        assertTrue(row(out, 1).contains(LOOP), out);
        // P3 on 2024-02-01 meets P1's expired version 11, whose parent was P3
        assertTrue(row(out, 2).contains(LOOP), out);
        assertTrue(row(out, 3).endsWith(": ok"), out);
        String bad = row(out, 4);
        // Row 4 is dated before both its original and its first effective date, and also changes
        // fields that are fixed after creation.
        assertTrue(bad.contains("earlier than the original effective date (2024-03-01)."), bad);
        assertTrue(bad.contains("earlier than the first effective date (2024-02-01)."), bad);
        assertTrue(bad.contains("The administrative organization cannot be changed.") && bad.contains("The establishment date cannot be changed."), bad);
        assertFalse(bad.contains(LOOP), bad);
        // disabling P6 through a record with its own id is blocked by P6's pending version
        assertTrue(row(out, 5).contains("failed"), out);
    }

    @Test
    void disableChecksSubsUsersFutureVersionsAndStatus() {
        // The same mdisable data is run under both disable plugins by swapping the class name, and
        // the results must be identical.
        for (String op : new String[] {"mservice.position.PositionMServiceDisableOp", "position.PositionDisableOp"}) {
            String out = ExampleRunner.run(scenario("mdisable").replace("mservice.position.PositionMServiceDisableOp", op));
            // Rows 1 to 4 each fail on one of the disable checks named in the test.
            for (int n = 1; n <= 4; n++) {
                assertTrue(row(out, n).contains("failed"), out);
            }
            assertTrue(row(out, 5).endsWith(": ok"), out);
            assertTrue(row(out, 6).endsWith(": ok") && row(out, 7).endsWith(": ok"), out);
            assertFalse(out.contains("\nexception "), out);
        }
    }

    @Test
    void relationImportChecksEnableEntriesAndDates() {
        // The relation import passes row 1, fails row 2 on enable, entry and date checks, and
        // fails row 3 on report type and a future date.
        String out = run("rel");
        assertTrue(row(out, 1).endsWith(": ok"), out);
        String bad = row(out, 2);
        assertTrue(bad.contains("not enabled") && bad.contains("\"Target work role\"") && bad.contains("is repeated"), bad);
        assertTrue(bad.contains("earlier than the first effective date (2024-01-01)."), bad);
        assertTrue(row(out, 3).contains("\"Report type\"") && row(out, 3).contains("on or before the current date"), out);
    }
}
