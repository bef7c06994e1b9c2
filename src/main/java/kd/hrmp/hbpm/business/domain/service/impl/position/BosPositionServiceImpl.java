/*
 * Keeps platform positions in step with positions, which use the same id. Writers note boids in a
 * per-thread set through addSyncPositions; commonSyncPositions later copies number, name, org,
 * parent and enable onto the platform rows, creating missing ones, and empties the set.
 * disablePositions takes ids out of that set and switches their platform rows off, and
 * bosPositionValidate checks a number before a position claims it. The system parameter switches
 * both writes off.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;

/**
 * 平台岗位同步：平台岗位与职位共用主键（平台岗位 id = 职位 boid）
 */
public class BosPositionServiceImpl implements IBosPositionService {

    private static final BosPositionServiceImpl INSTANCE = new BosPositionServiceImpl();

    public static final String BOS_POSITION = "bos_position";

    /** Application-level parameter (kept under org 0): "true" switches the sync off. */
    private static final String PARAM_DISABLE_SYNC = "disablesyncposition";

    /** Positions written in this request, synced after the commit. */
    private static final ThreadLocal<Set<Long>> SYNC_POSITIONS = ThreadLocal.withInitial(LinkedHashSet::new);

    private final HRBaseServiceHelper bosHelper = new HRBaseServiceHelper(BOS_POSITION);

    private final HRBaseServiceHelper positionHelper = new HRBaseServiceHelper("homs_position");

    public static BosPositionServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Duplicates collapse and first-added order is kept; the set is only emptied by
     * commonSyncPositions running on the same thread.
     */
    public static void addSyncPositions(Collection<Long> positionBoIds) {
        SYNC_POSITIONS.get().addAll(positionBoIds);
    }

    @Override
    public boolean isDisableSyncPlatformPosition() {
        // The value is compared as text, so only "true" (or a Boolean true) disables sync; a null
        // parameter becomes "null" and leaves sync on.
        return "true".equals(String.valueOf(SystemParamServiceHelper.getParameter(0L, PARAM_DISABLE_SYNC)));
    }

    @Override
    public List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs) {
        // Requests without a number match no platform row below; with no numbers at all the query
        // is skipped.
        Set<String> numbers = reqs.stream().map(BosPositionValidateReq::getPositionNumber).filter(Objects::nonNull).collect(Collectors.toSet());
        List<DynamicObject> bosPositions = numbers.isEmpty() ? Collections.emptyList()
            : Arrays.asList(bosHelper.query("id,number,org", new QFilter[]{new QFilter("number", "in", numbers)}, "id"));
        Map<String, List<DynamicObject>> numberToBos = bosPositions.stream().collect(Collectors.groupingBy(bos -> bos.getString("number")));
        // Platform positions that already belong to a position.
        Set<Long> linkedIds = new HashSet<>();
        if (!bosPositions.isEmpty()) {
            List<Long> bosIds = bosPositions.stream().map(bos -> bos.getLong("id")).collect(Collectors.toList());
            Arrays.stream(positionHelper.query("id", new QFilter[]{new QFilter("id", "in", bosIds),
                new QFilter("iscurrentversion", "=", "1")}, null)).forEach(position -> linkedIds.add(position.getLong("id")));
        }
        List<BosPositionValidateResult> results = new ArrayList<>(reqs.size());
        for (BosPositionValidateReq req : reqs) {
            long positionId = req.getPositionId();
            long bosPositionId = 0L;
            boolean passed = true;
            // Example: a new position (id 0) in org 5 with number P1 meets rows 11 (org 5, free)
            // and 12 (org 7); row 11 is adopted and marked linked, row 12 sets passed to false, so
            // the result reports failure and id 0.
            for (DynamicObject bos : numberToBos.getOrDefault(req.getPositionNumber(), Collections.emptyList())) {
                long bosId = bos.getLong("id");
                if (bosId == positionId) {
                    continue;
                }
                // A new position adopts a free platform position of the same number in its org; once taken it counts as linked.
                if (positionId == 0L && bosPositionId == 0L && bos.getLong("org") == req.getPositionOrgId() && linkedIds.add(bosId)) {
                    bosPositionId = bosId;
                } else {
                    // A second free match for the same request also lands here, because
                    // bosPositionId is already set.
                    passed = false;
                }
            }
            BosPositionValidateResult result = new BosPositionValidateResult();
            result.setResult(passed);
            result.setBosPositionId(passed ? bosPositionId : 0L);
            if (!passed) {
                result.setMessage(String.format(ResManager.loadKDString("Number %s is already used by another platform position.",
                    "BosPositionServiceImpl_0", "hrmp-hbpm-business"), req.getPositionNumber()));
            }
            results.add(result);
        }
        return results;
    }

    @Override
    public void commonSyncPositions() {
        // The ids are taken and the set cleared before the parameter check, so ids noted while
        // sync is disabled are dropped, not kept for a later run.
        Set<Long> boIds = SYNC_POSITIONS.get();
        Object[] ids = boIds.toArray();
        boIds.clear();
        if (ids.length == 0 || isDisableSyncPlatformPosition()) {
            return;
        }
        Map<Long, DynamicObject> bosMap = Arrays.stream(bosHelper.loadDynamicObjectArray(ids))
            .collect(Collectors.toMap(bos -> bos.getLong("id"), bos -> bos));
        // Rows rolled back since they were noted are simply not found.
        DynamicObject[] positions = positionHelper.loadDynamicObjectArray(ids);
        List<DynamicObject> toSave = new ArrayList<>(positions.length);
        for (DynamicObject position : positions) {
            long id = position.getLong("id");
            DynamicObject bos = bosMap.get(id);
            if (bos == null) {
                // A position with no platform row gets a new one carrying the position's id, which
                // keeps the shared key.
                bos = bosHelper.generateEmptyDynamicObject();
                bos.set("id", id);
            }
            bos.set("number", position.getString("number"));
            bos.set("name", position.get("name"));
            bos.set("org", position.getLong("adminorg.id"));
            long parentId = position.getLong("parent.id");
            // A parent id of 0 means no parent and is stored as null.
            bos.set("parent", parentId == 0L ? null : parentId);
            bos.set("enable", position.getString("enable"));
            toSave.add(bos);
        }
        bosHelper.save(toSave.toArray(new DynamicObject[0]));
    }

    @Override
    public void disablePositions(List<Long> positionBoIds) {
        // Removing the ids first keeps a later commonSyncPositions on this thread from rewriting
        // these rows.
        SYNC_POSITIONS.get().removeAll(positionBoIds);
        if (positionBoIds.isEmpty() || isDisableSyncPlatformPosition()) {
            return;
        }
        // Ids without a platform row are not found and are skipped; only the enable flag changes.
        DynamicObject[] bosPositions = bosHelper.loadDynamicObjectArray(positionBoIds.toArray());
        for (DynamicObject bos : bosPositions) {
            bos.set("enable", "0");
        }
        bosHelper.save(bosPositions);
    }
}
