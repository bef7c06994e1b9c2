/*
 * Runs three base-data operation plugins by building JSON scenarios in code and handing them to
 * ExampleRunner, then matching substrings of the text report it returns. Each scenario supplies
 * stored tables ("store"), the rows submitted to the operation ("data") and options. The tests
 * then check the per-row ok/failed lines and the table printed afterwards. Scenarios are written
 * with single quotes and turned into double quotes just before running, so no value may itself
 * contain a single quote.
 */
package kd.hrmp.hbpm.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.hrmp.hbpm.example.ExampleRunner;

/**
 * Jobs 14-16 (base data: control strategy, deputy type delete, report relation type name) through the runner.
 */
class BaseDataJobsTest {

    /**
     * The short plugin class name passed to run is appended to this package prefix to form the
     * plugin listed in the scenario.
     */
    private static final String OP = "kd.hrmp.hbpm.opplugin.web.basedata.";

    /**
     * The operation name is also used as the scenario type, and only the operated entity's table
     * is printed after the run.
     */
    private static String run(String entity, String plugin, String operation, String option, String store, String data) {
        // The quote replacement runs on the whole assembled string, so it also converts the
        // option, store and data fragments the callers pass in.
        return ExampleRunner.run(("{'entity':'" + entity + "','operation':'" + operation + "','type':'" + operation + "','plugins':['" + OP + plugin
            + "'],'option':{" + option + "},'store':{" + store + "},'data':[" + data + "],'show':['" + entity + "']}").replace('\'', '"'));
    }

    private static String saveDeputyTypes(String option) {
        // Stored D1 and D2 have strategy 1 and D3 has none; the submitted rows move D1 to 2, keep
        // D2 at 1 and give D3 a 2, so only D1 changes an existing value.
        String store = "'hbpm_deputytype':[{'id':1,'number':'D1','ctrlstrategy':'1'},{'id':2,'number':'D2','ctrlstrategy':'1'},{'id':3,'number':'D3'}]";
        return run("hbpm_deputytype", "BaseDataBuOp", "save", option, store,
            "{'id':1,'number':'D1','ctrlstrategy':'2'},{'id':2,'number':'D2','ctrlstrategy':'1'},{'id':3,'number':'D3','ctrlstrategy':'2'}");
    }

    @Test
    void ctrlStrategyUnchangedOnUpdateImport() {
        // Under an override import, D1 fails and keeps its stored strategy 1, while D3 passes
        // because its stored value was empty.
        String out = saveDeputyTypes("'importtype':'override'");
        assertTrue(out.contains("row 1 id=1 number=D1: failed\n  Error: D1: “控制策略”不可修改。\nrow 2 id=2 number=D2: ok\nrow 3 id=3 number=D3: ok"), out);
        assertTrue(out.contains("id=1 number=D1 ctrlstrategy=1\n"), out);
    }

    @Test
    void ctrlStrategyFreeOnNewImportAndPlainSave() {
        // The empty option builds an empty option object, i.e. a plain save, and must behave like
        // a new-type import.
        for (String option : new String[] {"'importtype':'new'", ""}) {
            String out = saveDeputyTypes(option);
            assertFalse(out.contains("failed"), out);
            assertTrue(out.contains("id=1 number=D1 ctrlstrategy=2\n"), out);
        }
    }

    @Test
    void deputyTypeDeleteIgnoresPositionReferences() {
        // D1 is referenced only from a position's deputytype and D2 from a position-user row; only
        // the second kind of reference blocks the delete.
        String store = "'hbpm_deputytype':[{'id':1,'number':'D1'},{'id':2,'number':'D2'}],'homs_position':[{'id':5,'boid':5,'deputytype':1}],"
            + "'hrpi_positionuser':[{'id':6,'position':5,'deputytype':2}]";
        String out = run("hbpm_deputytype", "DeputyTypeDeleteOp", "delete", "", store, "{'id':1},{'id':2}");
        assertTrue(out.contains("row 1 id=1 number=D1: ok\nrow 2 id=2 number=D2: failed\n  Error: The data is referenced by hrpi_positionuser"), out);
        // D2 left as the only stored deputy type shows that D1 was actually removed.
        assertTrue(out.contains("table hbpm_deputytype:\n  id=2 number=D2\n"), out);
    }

    /**
     * Ids above 10 are sent as 0 so the row is saved as new, while the number still carries the
     * given id (T11, T12, …) so each row can be found in the report.
     */
    private static String type(int id, String name, int org, String teamTypes) {
        return "{'id':" + (id > 10 ? 0 : id) + ",'number':'T" + id + "','name':{'zh_CN':'" + name + "'},'createorg':" + org + ",'orgteamtype':[" + teamTypes + "]}";
    }

    @Test
    void reportRelTypeNameOverlap() {
        // One stored type, T7, is named A under org 10 with team type 1.
        String store = "'bos_org':[{'id':10},{'id':20}],'haos_orgteamtype':[{'id':1},{'id':2},{'id':3}],'hbpm_reportreltype':[" + type(7, "A", 10, "1") + "]";
        String data = type(11, "B", 10, "1,2") + "," + type(12, "B", 10, "2") + "," + type(13, "A", 10, "1,3") + "," + type(14, "A", 20, "1") + ","
            + type(15, "A", 10, "2") + "," + type(16, "B", 20, "2");
        String out = run("hbpm_reportreltype", "ReportRelTypeOP", "save", "", store, data);
        // new rows T11-T16: the second B under org 10 overlaps the first in the batch, the first A under org 10 overlaps stored row 7
        String[] results = {"ok", "failed", "failed", "ok", "ok", "ok"};
        // Index i maps to number T(i+11); for example, T12 fails because it shares team type 2
        // with T11 under org 10, while T16 also has name B and type 2 but passes because it is
        // under org 20.
        for (int i = 0; i < results.length; i++) {
            assertTrue(out.contains(" number=T" + (i + 11) + ": " + results[i]), out);
        }
    }
}
