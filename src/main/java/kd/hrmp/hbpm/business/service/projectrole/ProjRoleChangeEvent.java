/*
 * Records project-role change events and publishes them. The entry points build per-boid maps of
 * change scene, type and operation, and handleProRoleEvent picks one version row per boid and
 * saves a record with sendstate "0". sendEvents later loads every record still at "0", publishes
 * each one as JSON through ProRoleMsgService.send, and saves the resulting state. The record table
 * therefore acts as an outbox shared by all callers of the singleton, and storing must come before
 * sending for an event to go out.
 */
package kd.hrmp.hbpm.business.service.projectrole;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hrmp.hbpm.business.domain.service.projectrole.ProRoleMsgService;

/**
 * 项目角色异动: one change event per business object, stored as a change record. handleChangeEvent
 * stores and sends it; what the instance methods store is sent after the transaction (sendEvents).
 */
public class ProjRoleChangeEvent {
    /**
     * Event topic, separate from the role-change topic that ProRoleMsgService publishes on.
     */
    private static final String TOPIC = "hbpm_projrole_changeevent";
    /**
     * Record fields copied into each event, in this order; a record field not listed here is never
     * sent.
     */
    private static final String[] EVENT_FIELDS = {"boid", "vid", "bsed", "changetype", "changeoperate", "changescene",
        "changesubscene", "changereason", "oldmaindutyrole", "newmaindutyrole"};
    private static final ProjRoleChangeEvent INSTANCE = new ProjRoleChangeEvent();
    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hbpm_projrolechgrecord");

    public static ProjRoleChangeEvent getInstance() {
        return INSTANCE;
    }

    /**
     * Events of the version rows written by a history call, all of one type, operation and scene.
     */
    public static void handleChangeEvent(HisResponse<VersionChangeRespData> response, Long changeTypeId, Long changeOperateId,
                                         Long changeSceneId, long changeReasonId) {
        // The instance methods take the scene first, so the arguments are reordered here to match.
        getInstance().handleProRoleEventByHisResponse(response, changeSceneId, changeTypeId, changeOperateId, changeReasonId);
        // Sending right after storing also publishes any older records still at "0".
        getInstance().sendEvents();
    }

    /**
     * Events of the given roles themselves, one per role.
     */
    public static void handleChangeEvent(DynamicObject[] projectRoles, Long changeTypeId, Long changeOperateId,
                                         Long changeSceneId, long changeReasonId) {
        // true keeps current-version rows as sources, because the given roles are themselves the
        // current rows.
        getInstance().handleEvent(Arrays.asList(projectRoles), changeSceneId, changeTypeId, changeOperateId, changeReasonId, true);
        getInstance().sendEvents();
    }

    public void handleProRoleEventByHisResponse(HisResponse<VersionChangeRespData> response, Long changeSceneId, Long changeTypeId,
                                                Long changeOperateId, long changeReasonId) {
        // A missing or unsuccessful response throws before anything is stored; "error" is the
        // message only when no response exists.
        if (response == null || !EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
            throw new KDBizException(response == null ? "error" : response.getErrorMessage());
        }
        // The new version rows written by the history call are the event sources.
        handleEvent(Arrays.asList(response.getData().getNewDynamicObjects()), changeSceneId, changeTypeId, changeOperateId,
                changeReasonId, false);
    }

    private void handleEvent(List<DynamicObject> rows, Long changeSceneId, Long changeTypeId, Long changeOperateId,
                             long changeReasonId, boolean withCurrentVersion) {
        Map<Long, Long> sceneMap = new HashMap<>(16);
        Map<Long, Long> typeMap = new HashMap<>(16);
        Map<Long, Long> operateMap = new HashMap<>(16);
        for (DynamicObject row : rows) {
            // When current versions are excluded, only non-current rows put their boid into the
            // maps, so a boid that appears only in current rows gets no event.
            if (withCurrentVersion || !row.getBoolean("iscurrentversion")) {
                sceneMap.put(row.getLong("boid"), changeSceneId);
                typeMap.put(row.getLong("boid"), changeTypeId);
                operateMap.put(row.getLong("boid"), changeOperateId);
            }
        }
        // These entry points never set a sub-scene or main-head ids, so those record fields stay
        // empty.
        handleProRoleEvent(rows, sceneMap, Collections.emptyMap(), typeMap, operateMap, null, null, changeReasonId);
    }

    /**
     * One event per business object that has a type, operation or scene; its version row gives the
     * version id and effective date (the row itself when only the current row is given).
     */
    public void handleProRoleEvent(List<DynamicObject> rows, Map<Long, Long> changeSceneMap, Map<Long, Long> changeSceneSubMap,
                                   Map<Long, Long> changeTypeIdMap, Map<Long, Long> changeOperateIdMap,
                                   Long oldMainDutyProRoleBoId, Long newMainDutyProRoleBoId, long changeReasonId) {
        Map<Long, DynamicObject> boIdVsRow = new LinkedHashMap<>(16);
        for (DynamicObject row : rows) {
            long boId = row.getLong("boid");
            // A row counts only if its boid has a type, operation or scene; rows of other boids
            // are ignored.
            if (changeSceneMap.containsKey(boId) || changeTypeIdMap.containsKey(boId) || changeOperateIdMap.containsKey(boId)) {
                DynamicObject kept = boIdVsRow.get(boId);
                // A non-current row replaces a kept current row, but the first non-current row is
                // never replaced. For example, rows [current c, history h] of boid 7 give vid =
                // h.id and bsed = h.bsed.
                if (kept == null || kept.getBoolean("iscurrentversion")) {
                    boIdVsRow.put(boId, row);
                }
            }
        }
        List<DynamicObject> records = new ArrayList<>(boIdVsRow.size());
        for (Map.Entry<Long, DynamicObject> entry : boIdVsRow.entrySet()) {
            Long boId = entry.getKey();
            DynamicObject record = recordHelper.generateEmptyDynamicObject();
            record.set("boid", boId);
            record.set("vid", entry.getValue().getLong("id"));
            record.set("bsed", entry.getValue().getDate("bsed"));
            record.set("changetype", changeTypeIdMap.get(boId));
            record.set("changeoperate", changeOperateIdMap.get(boId));
            record.set("changescene", changeSceneMap.get(boId));
            record.set("changesubscene", changeSceneSubMap.get(boId));
            // One reason applies to every record of the call.
            record.set("changereason", changeReasonId);
            record.set("oldmaindutyrole", oldMainDutyProRoleBoId);
            record.set("newmaindutyrole", newMainDutyProRoleBoId);
            // "0" marks the record as unsent; sendEvents selects records by exactly this value.
            record.set("sendstate", "0");
            records.add(record);
        }
        // An empty batch skips the save call.
        if (!records.isEmpty()) {
            recordHelper.save(records.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Sends the events not sent yet; runs after the transaction that wrote them.
     */
    public void sendEvents() {
        // Loads every unsent record, not only this call's. Records that failed earlier are at "2"
        // and are not picked up here.
        DynamicObject[] records = recordHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("sendstate", "=", "0")});
        for (DynamicObject record : records) {
            Map<String, Object> event = new LinkedHashMap<>(16);
            for (String field : EVENT_FIELDS) {
                event.put(field, record.get(field));
            }
            // send catches KDBizException and sets sendstate "1" or "2" (with errormsg) on the
            // record instead of throwing.
            ProRoleMsgService.send(record, TOPIC, JSON.toJSONStringWithDateFormat(event, "yyyy-MM-dd"));
        }
        if (records.length > 0) {
            // Saving writes back each record's new sendstate; without this save the same records
            // would be published again on the next call.
            recordHelper.save(records);
        }
    }
}
