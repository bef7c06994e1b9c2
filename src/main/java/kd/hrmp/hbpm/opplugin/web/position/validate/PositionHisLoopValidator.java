/*
 * Builds a map from node id to parent id out of the batch. For the checks that are switched on, it
 * tops the map up with stored parents, then walks each row's chain and flags the row once the
 * chain reaches its own id again. The builder methods choose the checks and must be called before
 * validate. For the history check, rows are grouped by the day of their bsed, and each group is
 * checked against the batch rows already effective that day plus the stored versions valid on it.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * Rejects positions whose parent chain leads back to themselves. checkMemory looks only at the
 * batch, checkCurrent at the current records and checkHis at the versions valid on each row's bsed;
 * in the last two the batch's own parents replace the stored ones.
 */
public class PositionHisLoopValidator extends HRDataBaseValidator {

    /**
     * Caps the number of load rounds in checkLoop. Each round resolves one more level of
     * ancestors, so deeper ancestors stay unloaded and a walk stops at the first parent missing
     * from the map.
     */
    private static final int MAX_DEPTH = 1000;

    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("homs_position");

    /**
     * Rows that already failed; they are neither checked nor laid over the stored structure.
     */
    private final List<ExtendedDataEntity> falseDataentity;

    /**
     * Property of a batch row that holds its node id. Stored rows are keyed by boid, so batch and
     * stored ids must share one id space for the batch to replace stored parents.
     */
    private final String idKey;

    private boolean memory;

    private boolean current;

    private boolean his;

    public PositionHisLoopValidator(List<ExtendedDataEntity> falseDataentity, String idKey) {
        // A null list means no row failed earlier.
        this.falseDataentity = falseDataentity == null ? new ArrayList<>() : falseDataentity;
        this.idKey = idKey;
    }

    public PositionHisLoopValidator checkMemory() {
        this.memory = true;
        return this;
    }

    public PositionHisLoopValidator checkCurrent(boolean flag) {
        this.current = flag;
        return this;
    }

    public PositionHisLoopValidator checkHis() {
        this.his = true;
        return this;
    }

    @Override
    public void validate() {
        List<ExtendedDataEntity> rows = new ArrayList<>(Arrays.asList(getDataEntities()));
        // Rows that failed earlier are matched by equals and dropped before any graph is built, so
        // their parents never enter a graph and they are never reported again.
        rows.removeAll(falseDataentity);
        if (rows.isEmpty()) {
            return;
        }
        if (memory) {
            // With no store filters nothing is loaded, so a loop is found only when every link
            // lies inside the batch.
            checkLoop(rows, buildGraph(rows, null), null);
        }
        if (current) {
            // Parents are loaded only for ids missing from the map, so a batch row's parent always
            // wins over its current stored version.
            checkLoop(rows, buildGraph(rows, null), new QFilter[]{new QFilter("iscurrentversion", "=", "1")});
        }
        if (his) {
            Map<Date, List<ExtendedDataEntity>> rowsByDate = new HashMap<>();
            for (ExtendedDataEntity row : rows) {
                // Truncation puts rows with the same day but different times in one group, so each
                // day is queried once.
                Date bsed = HRDateTimeUtils.truncateDate(row.getDataEntity().getDate("bsed"));
                rowsByDate.computeIfAbsent(bsed, k -> new ArrayList<>()).add(row);
            }
            // The graph is built from all rows, while only dateRows are reported. A batch row
            // effective after bsed is left out of the map so that its version valid on bsed is
            // loaded instead. Example: A effective on day 1 with parent B, and B effective on day
            // 10 with parent A. For day 1 the map holds only A→B, and B's parent comes from B's
            // stored version valid on day 1.
            rowsByDate.forEach((bsed, dateRows) -> checkLoop(dateRows, buildGraph(rows, bsed), new QFilter[]{
                new QFilter("iscurrentversion", "=", "0"), new QFilter("bsed", "<=", bsed), new QFilter("bsled", ">=", bsed),
                new QFilter("datastatus", "!=", EnumHisDataVersionStatus.TEMP.getStatus())}));
        }
    }

    /**
     * Node id to parent id over the batch rows; with a date, only rows effective by then count.
     */
    private Map<Long, Long> buildGraph(List<ExtendedDataEntity> rows, Date date) {
        Map<Long, Long> graph = new HashMap<>(rows.size());
        for (ExtendedDataEntity row : rows) {
            DynamicObject dy = row.getDataEntity();
            // dayAfter is true when the row's bsed falls on a later day, so rows effective on or
            // before the date count.
            if (date == null || !HRDateTimeUtils.dayAfter(dy.getDate("bsed"), date)) {
                graph.put(dy.getLong(idKey), dy.getLong("parent.id"));
            }
        }
        return graph;
    }

    /**
     * Completes the graph from the stored rows matching storeFilters (none: batch only), level by
     * level, then reports each row whose parent chain returns to it.
     */
    private void checkLoop(List<ExtendedDataEntity> rows, Map<Long, Long> graph, QFilter[] storeFilters) {
        if (storeFilters != null) {
            // Starts from the parents the batch names that are not nodes yet. A parent of 0 means
            // no parent and is never looked up.
            Set<Long> missing = missingParents(graph, graph.values());
            for (int depth = 0; !missing.isEmpty() && depth < MAX_DEPTH; depth++) {
                List<QFilter> filters = new ArrayList<>(Arrays.asList(storeFilters));
                filters.add(new QFilter("boid", "in", missing));
                Map<Long, Long> loaded = new HashMap<>(missing.size());
                for (DynamicObject dy : POSITION_HELPER.query("boid,parent", filters.toArray(new QFilter[0]))) {
                    loaded.put(dy.getLong("boid"), dy.getLong("parent.id"));
                }
                // A missing id with no stored match is mapped to 0, which makes it a root, so it
                // is not asked for again in a later round.
                missing.forEach(id -> graph.put(id, loaded.getOrDefault(id, 0L)));
                // Only the parents loaded in this round can open new gaps; entries from earlier
                // rounds were already resolved.
                missing = missingParents(graph, loaded.values());
            }
        }
        for (ExtendedDataEntity row : rows) {
            long start = row.getDataEntity().getLong(idKey);
            Set<Long> visited = new HashSet<>();
            Long cur = graph.get(start);
            // cur is unboxed, so ids compare by value. A parent of 0 or an id absent from the map
            // ends the chain. visited stops a loop that does not pass through start, such as
            // start→A→B→A, and that loop is not reported for this row.
            while (cur != null && cur != 0L && visited.add(cur)) {
                if (cur == start) {
                    addFatalErrorMessage(row, ResManager.loadKDString("The parent positions form a reporting loop. Please modify them.",
                            "PositionHisLoopValidator_0", "hrmp-hbpm-business"));
                    break;
                }
                cur = graph.get(cur);
            }
        }
    }

    private Set<Long> missingParents(Map<Long, Long> graph, Iterable<Long> parents) {
        Set<Long> missing = new HashSet<>();
        for (Long parent : parents) {
            // Parents of 0 and parents already in the map need no load.
            if (parent != 0L && !graph.containsKey(parent)) {
                missing.add(parent);
            }
        }
        return missing;
    }
}
