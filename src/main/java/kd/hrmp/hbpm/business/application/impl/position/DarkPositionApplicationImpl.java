/*
 * Keeps one relation row per position boid in hbpm_darkposrelation, recording its standard
 * position, admin org and effective date from the position versions passed in. Only versions with
 * datastatus "1" whose end date is not before today count. Among them, enabled versions with a
 * standard position create or update a relation, and the others may remove it. Existing relations
 * are loaded in one query, changes collect in a save list and a delete list, and deletes are
 * written before saves.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 岗位与标准岗位关系：每个启用且引用了标准岗位的职位一行
 */
public class DarkPositionApplicationImpl implements IDarkPositionApplication {

    public static final String RELATION_ENTITY = "hbpm_darkposrelation";

    private static final HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper(RELATION_ENTITY);

    /**
     * isUpdate lets existing relations be overwritten, or removed by enabled versions without a
     * standard position; removeDisabled lets disabled versions remove theirs. Several versions of
     * one boid in the list act in turn on the same map entry.
     */
    @Override
    public void maintainDarkPositionRelation(List<DynamicObject> positionVersions, boolean isUpdate, boolean removeDisabled) {
        if (positionVersions.isEmpty()) {
            return;
        }
        List<Long> boIds = positionVersions.stream().map(version -> version.getLong("boid")).collect(Collectors.toList());
        // If the table holds more than one row for a position, the first one loaded is kept.
        Map<Long, DynamicObject> relations = Arrays.stream(RELATION_HELPER.loadDynamicObjectArray(
                new QFilter[]{new QFilter("position", "in", boIds)}))
            .collect(Collectors.toMap(relation -> relation.getLong("position"), relation -> relation, (v1, v2) -> v1));
        List<DynamicObject> toSave = new ArrayList<>(positionVersions.size());
        List<Object> toDelete = new ArrayList<>();
        Date today = PositionUtils.getCurrentDate();
        for (DynamicObject version : positionVersions) {
            // The relation follows the version in effect today; back-dated and future versions leave it as it is.
            if (!"1".equals(version.getString("datastatus")) || version.getDate("bsled").before(today)) {
                continue;
            }
            long boId = version.getLong("boid");
            DynamicObject relation = relations.get(boId);
            long stPositionId = version.getLong("stposition.id");
            boolean enabled = "1".equals(version.getString("enable"));
            if (!enabled || stPositionId == 0L) {
                // A disabled version drops its row only when asked; a version without a standard position on update.
                if (relation != null && (enabled ? isUpdate : removeDisabled)) {
                    // A relation already queued for saving by an earlier version in this list is
                    // taken off the save list instead; otherwise its pk is queued for deletion.
                    if (!toSave.remove(relation)) {
                        toDelete.add(relation.getPkValue());
                    }
                    // Dropping the map entry lets a later version of the same boid create a fresh
                    // relation.
                    relations.remove(boId);
                }
                continue;
            }
            if (relation == null) {
                relation = RELATION_HELPER.generateEmptyDynamicObject();
                relation.set("position", boId);
                // The new relation goes into the map so that later versions of the same boid reuse
                // it instead of creating another.
                relations.put(boId, relation);
            } else if (!isUpdate) {
                // Without isUpdate an existing relation is kept as stored.
                continue;
            }
            relation.set("stposition", stPositionId);
            relation.set("adminorg", version.getLong("adminorg.id"));
            relation.set("bsed", version.getDate("bsed"));
            // The contains check keeps a relation from being queued twice when several versions of
            // its boid qualify.
            if (!toSave.contains(relation)) {
                toSave.add(relation);
            }
        }
        if (!toDelete.isEmpty()) {
            RELATION_HELPER.delete(toDelete.toArray());
        }
        if (!toSave.isEmpty()) {
            RELATION_HELPER.save(toSave.toArray(new DynamicObject[0]));
        }
    }
}
