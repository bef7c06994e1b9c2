/*
 * Runs one operation over a scenario described in JSON, playing the platform's part. It clears the
 * shared stores and caches, seeds tables and builds the data rows. It then drives the operation
 * plug-ins through their events in platform order, with validation between adding validators and
 * the before event. Rows that fail a validator, or that a delete finds referenced, drop out and
 * keep their messages by row index. The platform effect (save, enable, disable, delete) runs
 * inside a store snapshot that is rolled back if an exception escapes before the transaction ends.
 * Finally it returns a text report of the rows, cancellation, option variables, sent messages and
 * chosen tables.
 */
package kd.hrmp.hbpm.example;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidatePriority;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.Store;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * The host's part of starting a job: runs one operation of a scenario (JSON) as the platform does and
 * prints each row's messages, whether it was cancelled, the option variables, what was sent and the
 * tables to show.
 */
public class ExampleRunner {

    /**
     * args[0] must be the path of a scenario file, which is read as UTF-8; the report is printed
     * as run returns it.
     */
    public static void main(String[] args) throws Exception {
        String scenario = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        System.out.print(run(scenario));
    }

    /**
     * Scenario keys are kept in file order (Feature.OrderedField), so entries are visited in the
     * order they are written. Each "settings" entry becomes a system property for this run only:
     * the finally block clears every such key even when execute throws, so one scenario's settings
     * do not carry into the next.
     */
    public static String run(String scenarioJson) {
        JSONObject scenario = JSON.parseObject(scenarioJson, Feature.OrderedField);
        JSONObject settings = scenario.containsKey("settings") ? scenario.getJSONObject("settings") : new JSONObject();
        settings.forEach((k, v) -> System.setProperty(k, String.valueOf(v)));
        try {
            return new ExampleRunner().execute(scenario);
        } finally {
            settings.keySet().forEach(System::clearProperty);
        }
    }

    /**
     * The store the runner seeds, loads rows from and reports on; execute clears it first, so each
     * run starts from the scenario's seed alone.
     */
    private final Store store = Store.get();

    /**
     * Report text built up by report and finish; run creates a new runner for each scenario, so
     * reports never mix.
     */
    private final StringBuilder out = new StringBuilder();

    /** Messages per data row index. */
    private final Map<Integer, List<OperateErrorInfo>> messages = new HashMap<>();

    private String execute(JSONObject scenario) {
        // Shared state is cleared before anything else so that nothing from an earlier run affects
        // this one: stored rows, sent messages, the HR app cache, the code-rule helper and the
        // request context.
        store.clear();
        MessagePublisher.clear();
        HRAppCache.clear();
        CodeRuleServiceHelper.clear();
        RequestContext.reset();
        String entity = scenario.getString("entity");
        String opKey = scenario.getString("operation");
        OperateOption option = OperateOption.create();
        JSONObject options = scenario.containsKey("option") ? scenario.getJSONObject("option") : new JSONObject();
        // Option values that are not strings are stored as their JSON text, e.g. {"ids":[1,2]}
        // sets the variable ids to "[1,2]"; a string value is stored without quotes.
        options.forEach((k, v) -> option.setVariableValue(k, v instanceof String ? (String) v : JSON.toJSONString(v)));
        boolean cancelled = false;
        List<DynamicObject> rows = new ArrayList<>();
        Object snapshot = null;
        Exception failure = null;
        try {
            JSONObject seed = scenario.containsKey("store") ? scenario.getJSONObject("store") : new JSONObject();
            // Each key of "store" is a table name, and its array holds the rows seeded before any
            // data row is loaded, so id-only data rows can refer to them.
            seed.keySet().forEach(table -> store.seed(table, seed.getJSONArray(table)));
            MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String name : names(scenario, "plugins")) {
                // Plug-ins are created by class name through a no-argument constructor and get the
                // entity type and option before any event; their list order is the order in which
                // every event reaches them.
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name).newInstance();
                plugin.setContext(type, option);
                plugins.add(plugin);
            }
            JSONArray data = scenario.getJSONArray("data");
            for (int i = 0; data != null && i < data.size(); i++) {
                JSONObject json = data.getJSONObject(i);
                // A data object holding only an id loads that stored row; any other object, even
                // one with an id and more fields, is built from the JSON itself. A missing stored
                // row throws KDBizException, which the catch below turns into an exception line
                // after the report of the rows loaded so far.
                DynamicObject row = json.size() == 1 && json.containsKey("id")
                        ? store.load(entity, json.getLong("id")) : store.fromJson(entity, json);
                if (row == null) {
                    throw new KDBizException("No " + entity + " row with id " + json.get("id") + ".");
                }
                // the platform gives a new data entity its id before the validators run
                if (row.getLong("id") == 0) {
                    row.set("id", store.newId());
                }
                rows.add(row);
            }
            DynamicObject[] all = rows.toArray(new DynamicObject[0]);

            // Events follow the platform order: initialize, prepare properties, add validators,
            // validate, before, begin, effect, end, after, return.
            plugins.forEach(p -> p.initialize(new InitOperationArgs()));
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));

            AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(all);
            // Validators the form adds by its metadata come before those of the plug-ins.
            for (String name : names(scenario, "validators")) {
                // A validator without a no-argument constructor takes the caller's list of failed rows.
                Class<?> c = Class.forName(name);
                // A validator class is instantiated with no arguments when it has such a public
                // constructor; otherwise it needs a public constructor taking a List, and it gets
                // a new empty ArrayList.
                boolean noArg = Arrays.stream(c.getConstructors()).anyMatch(k -> k.getParameterCount() == 0);
                addArgs.addValidator((AbstractValidator) (noArg ? c.newInstance()
                        : c.getConstructor(List.class).newInstance(new ArrayList<ExtendedDataEntity>())));
            }
            plugins.forEach(p -> p.onAddValidators(addArgs));
            // Only the rows that pass validation reach the later events; every loaded row stays in
            // rows for the report.
            DynamicObject[] valid = validate(entity, opKey, scenario.getString("type"), option, all, addArgs.getValidators());

            // With no valid row the operation counts as cancelled, and no before, transaction or
            // after event runs; onReturnOperation below still runs.
            if (valid.length == 0) {
                cancelled = true;
            } else {
                BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
                plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
                cancelled = before.isCancel();
            }
            if (!cancelled) {
                // The snapshot is taken before beginOperationTransaction, so a failure in begin,
                // the effect or end restores the store.
                snapshot = store.begin();
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, valid);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                // A plug-in that cancels in begin skips only the platform effect; the end and
                // after events still run.
                if (!begin.isCancelOperation()) {
                    effect(entity, scenario.getString("type"), valid);
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, valid);
                plugins.forEach(p -> p.endOperationTransaction(end));
                // Clearing the snapshot marks the transaction as done, so an exception from
                // afterExecuteOperationTransaction or onReturnOperation no longer rolls the store
                // back.
                snapshot = null;
                AfterOperationArgs after = new AfterOperationArgs(opKey, valid);
                plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
            }
            plugins.forEach(p -> p.onReturnOperation(new ReturnOperationArgs()));
        } catch (Exception e) {
            // Inside the transaction the store goes back to where the transaction began.
            if (snapshot != null) {
                store.rollback(snapshot);
            }
            failure = e;
        }
        // Rows are reported even after a failure, followed by one line for the exception, if there
        // was one.
        report(rows, cancelled);
        // An interaction exception is shown with its interaction key, and a KDBizException by its
        // class name and message; any other exception also prints its stack trace to standard
        // error.
        if (failure instanceof KDInteractionException) {
            out.append("interaction ").append(((KDInteractionException) failure).getInteractionKey()).append(": ")
                    .append(failure.getMessage()).append('\n');
        } else if (failure != null) {
            if (!(failure instanceof KDBizException)) {
                failure.printStackTrace();
            }
            out.append("exception ").append(failure.getClass().getSimpleName()).append(": ").append(failure.getMessage()).append('\n');
        }
        return finish(scenario, option);
    }

    /**
     * A missing key yields an empty list, so plugins, validators and show are optional.
     */
    private static List<String> names(JSONObject scenario, String key) {
        JSONArray names = scenario.getJSONArray(key);
        return names == null ? new ArrayList<>() : names.toJavaList(String.class);
    }

    /** Runs the validators (Last ones last), then a delete's reference check, and returns the rows without errors. */
    private DynamicObject[] validate(String entity, String opKey, String type, OperateOption option, DynamicObject[] rows,
            List<AbstractValidator> validators) {
        // Each ExtendedDataEntity carries its row's position in the data, which is the index the
        // messages map uses.
        ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            extended[i] = new ExtendedDataEntity(rows[i], i);
        }
        ValidateContext context = new ValidateContext(entity, opKey, option, extended);
        List<AbstractValidator> ordered = new ArrayList<>(validators);
        // Sorting on a boolean puts false first, and List.sort is stable, so validators keep their
        // added order and only the Last ones move to the end; e.g. [A(Last), B, C(Last), D] runs
        // as B, D, A, C.
        ordered.sort(Comparator.comparing(v -> v.getValidatePriority() == ValidatePriority.Last));
        try {
            for (AbstractValidator v : ordered) {
                v.setValidateContext(context);
                v.validate();
            }
        } finally {
            // Messages are collected in finally, so errors recorded before a validator throws are
            // still reported; the i-th error info is paired with the i-th error row of the same
            // result.
            for (ValidateResult result : context.getValidateResults().getValidateErrors()) {
                for (int i = 0; i < result.getAllErrorInfo().size(); i++) {
                    addMessage(result.getErrorRows().get(i).getDataEntityIndex(), result.getAllErrorInfo().get(i));
                }
            }
        }
        // Rows named in the validate results are skipped; the rest face the reference check when
        // the type is delete.
        Set<Integer> failed = context.getValidateResults().getErrorDataIndexs();
        // ignorerefentityids is a comma-separated list of entity names whose references do not
        // block a delete, e.g. "a,b" ignores a and b; the names are not trimmed.
        Set<String> ignored = new HashSet<>(Arrays.asList(option.getVariableValue("ignorerefentityids", "").split(",")));
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) {
            if (failed.contains(i)) {
                continue;
            }
            // A referenced row gets an Error message and is left out of the valid rows, like a
            // validation failure, though it is not in failed.
            String referrer = "delete".equals(type) ? referrer(entity, rows[i].getLong("id"), ignored) : null;
            if (referrer != null) {
                addMessage(i, new OperateErrorInfo(rows[i].getLong("id"), ErrorLevel.Error,
                        "The data is referenced by " + referrer + " and cannot be deleted."));
            } else {
                valid.add(rows[i]);
            }
        }
        return valid.toArray(new DynamicObject[0]);
    }

    /**
     * A row's messages accumulate in call order, so validator messages come before the reference
     * message.
     */
    private void addMessage(int index, OperateErrorInfo info) {
        messages.computeIfAbsent(index, k -> new ArrayList<>()).add(info);
    }

    /** The platform's own effect of the operation type on the valid rows. */
    private void effect(String entity, String type, DynamicObject[] valid) {
        // A null type means donothing, so the platform changes no table and only the plug-ins act.
        String kind = type == null ? "donothing" : type;
        if ("donothing".equals(kind)) {
            return;
        }
        for (DynamicObject row : valid) {
            if ("save".equals(kind)) {
                store.save(entity, row);
            } else if ("enable".equals(kind) || "disable".equals(kind)) {
                // Enable and disable store "1" or "0" in the enable field and then save the whole
                // row.
                row.set("enable", "enable".equals(kind) ? "1" : "0");
                store.save(entity, row);
            } else if ("delete".equals(kind)) {
                store.delete(entity, row.getPkValue());
            } else {
                // An unknown type throws on the first valid row, inside the transaction, so the
                // catch rolls the store back.
                throw new KDBizException("Unknown operation type " + kind + ".");
            }
        }
    }

    /** An entity (not ignored) with a stored row that references the given row, or null. */
    private String referrer(String entity, long id, Set<String> ignored) {
        // Entities are visited in sorted name order, so the first referrer by name is the one
        // reported.
        for (String other : schemaEntities()) {
            if (ignored.contains(other)) {
                continue;
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(other);
            for (DynamicObject row : store.rows(other)) {
                // A row of the same entity with the same id is the row itself and is skipped, so a
                // self-reference does not block the delete; other rows of the same entity can
                // still block it.
                if (!(other.equals(entity) && row.getLong("id") == id) && refers(row, type, entity, id)) {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * Searches an entry property (one with a row type) row by row, recursing into nested entries;
     * any other property refers when its referenced entity matches and the value at its name plus
     * ".id" equals the id.
     */
    private static boolean refers(DynamicObject row, DynamicObjectType type, String entity, long id) {
        for (IDataEntityProperty p : type.getProperties()) {
            // The cast requires every property of these types to be a FieldProp; any other kind
            // throws ClassCastException.
            FieldProp field = (FieldProp) p;
            if (field.getRowType() != null) {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(field.getName())) {
                    if (refers(entryRow, field.getRowType(), entity, id)) {
                        return true;
                    }
                }
            } else if (entity.equals(field.getRefEntity()) && row.getLong(field.getName() + ".id") == id) {
                return true;
            }
        }
        return false;
    }

    /** The entities with a schema resource. */
    private static Set<String> schemaEntities() {
        // A TreeSet keeps the names sorted and without duplicates.
        Set<String> names = new TreeSet<>();
        try {
            URL dir = ExampleRunner.class.getClassLoader().getResource("schema");
            // With no schema resource directory there are no entities, so no delete is blocked; a
            // directory that cannot become a File throws, and the catch turns that into a
            // KDBizException.
            File[] files = dir == null ? new File[0] : new File(dir.toURI()).listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().endsWith(".json")) {
                    // Strips the five-character ".json" suffix, e.g. position.json gives position.
                    names.add(file.getName().substring(0, file.getName().length() - 5));
                }
            }
        } catch (Exception e) {
            throw new KDBizException("Schema resources cannot be listed: " + e.getMessage());
        }
        return names;
    }

    private void report(List<DynamicObject> rows, boolean cancelled) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            List<OperateErrorInfo> infos = messages.get(i);
            // Rows are numbered from 1 while messages are keyed from 0, so row 1 shows the
            // messages of index 0.
            out.append("row ").append(i + 1).append(" id=").append(row.getLong("id"));
            // The number is printed only when the entity has that property.
            if (row.containsProperty("number")) {
                out.append(" number=").append(row.getString("number"));
            }
            // Any message, whatever its level, marks the row as failed.
            out.append(infos == null ? ": ok" : ": failed").append('\n');
            for (OperateErrorInfo info : infos == null ? new ArrayList<OperateErrorInfo>() : infos) {
                out.append("  ").append(info.getLevel()).append(": ").append(info.getMessage()).append('\n');
            }
        }
        if (rows.isEmpty()) {
            out.append("no data\n");
        }
        out.append("cancelled: ").append(cancelled).append('\n');
    }

    /**
     * The output order is fixed: every option variable (those set by plug-ins too), then the sent
     * messages, then each table named in show.
     */
    private String finish(JSONObject scenario, OperateOption option) {
        for (Map.Entry<String, String> v : option.getVariables().entrySet()) {
            out.append("option ").append(v.getKey()).append(" = ").append(v.getValue()).append('\n');
        }
        for (String sent : MessagePublisher.getSent()) {
            out.append("sent ").append(sent).append('\n');
        }
        for (String table : names(scenario, "show")) {
            out.append("table ").append(table).append(":\n");
            // Blank lines of the dump are dropped, and each remaining line is indented by two
            // spaces.
            for (String line : store.dump(table).split("\n")) {
                if (!line.isEmpty()) {
                    out.append("  ").append(line).append('\n');
                }
            }
        }
        return out.toString();
    }
}
