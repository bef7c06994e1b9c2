/*
 * Writes position changes as new-history-model versions of homs_position. Each submitted position
 * is copied into a fresh version row and saved through HisVersionService, and the submitted object
 * is then overwritten with the main record the service returns. New, changed, enabled and disabled
 * positions all go through writeVersions, which writes change messages when an operation is named
 * and registers every affected boid with BosPositionServiceImpl for syncing. Deletion removes
 * every row sharing a boid, together with its standard-position relation.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.domain.service.impl.position.BosPositionServiceImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 职位服务：新增、调档、启停用、删除，均按新历史模型写版本
 */
public class PositionServiceApplicationImpl implements IPositionServiceApplication {

    private static final String POSITION = "homs_position";

    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper(POSITION);

    /**
     * Fills the must-input fields left empty: a new id (so the rows of one batch are told apart before
     * validation), bsed today, enabled, initialisation complete.
     */
    public void setMustInputFieldDefaultValue(DynamicObject[] positions) {
        Date today = PositionUtils.getCurrentDate();
        for (DynamicObject position : positions) {
            // The id is generated for homs_position here rather than at save, so a new position
            // already has the id that getBoId later uses as its boid.
            if (position.getLong("id") == 0L) {
                position.set("id", ORM.create().genLongId(POSITION));
            }
            if (position.getDate("bsed") == null) {
                position.set("bsed", today);
            }
            if (HRStringUtils.isEmpty(position.getString("enable"))) {
                position.set("enable", "1");
            }
            if (HRStringUtils.isEmpty(position.getString("initstatus"))) {
                position.set("initstatus", "2");
            }
        }
    }

    @Override
    public Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, Object> params) {
        // The result holds one entry, hisVersions: the list of version rows written, with the
        // "new" change message.
        Map<String, Object> result = new HashMap<>(1);
        result.put("hisVersions", Arrays.asList(writeVersions(positions, "new")));
        return result;
    }

    @Override
    public DynamicObject[] changePosition(List<DynamicObject> positions, boolean recordMsg) {
        // When recordMsg is false, versions are written without a change message.
        return writeVersions(positions, recordMsg ? "change" : null);
    }

    @Override
    public DynamicObject[] integrationChangePosition(List<DynamicObject> positions) {
        // Integration changes never write a change message.
        return changePosition(positions, false);
    }

    /**
     * Writes each position's current record as a version effective today with the given enable.
     */
    public void changePositionEnable(DynamicObject[] positions, String enable) {
        // Current records are loaded by boid in one call and keyed by id, so the lookup below by
        // getBoId finds a record only when its id equals that boid, the same match writeVersions
        // makes with the main rows.
        Map<Long, DynamicObject> currents = Arrays.stream(POSITION_HELPER.loadDynamicObjectArray(
                Arrays.stream(positions).map(this::getBoId).toArray()))
            .collect(Collectors.toMap(current -> current.getLong("id"), current -> current));
        Date today = PositionUtils.getCurrentDate();
        for (DynamicObject position : positions) {
            DynamicObject current = currents.get(getBoId(position));
            if (current != null) {
                // Stored values replace the submitted ones, so only enable and bsed come from this
                // call; a position with no current record keeps its submitted fields.
                HRDynamicObjectUtils.copy(current, position);
            }
            position.set("enable", enable);
            position.set("bsed", today);
        }
        // Any enable other than "1" is written with the disable message.
        writeVersions(Arrays.asList(positions), "1".equals(enable) ? "enable" : "disable");
    }

    /**
     * Deletes every row (current record and versions) of the positions, and their standard-position relation.
     */
    public void deletePosition(DynamicObject[] positions) {
        List<Long> boIds = Arrays.stream(positions).map(this::getBoId).collect(Collectors.toList());
        if (boIds.isEmpty()) {
            return;
        }
        // Filtering by boid removes the current record and every version in one delete.
        POSITION_HELPER.deleteByFilter(new QFilter[]{new QFilter("boid", "in", boIds)});
        new HRBaseServiceHelper(DarkPositionApplicationImpl.RELATION_ENTITY).deleteByFilter(new QFilter[]{new QFilter("position", "in", boIds)});
    }

    /**
     * Writes each position as a version effective on its bsed; the submitted object then takes the values of
     * its current record. msgOperation null writes no change message.
     */
    private DynamicObject[] writeVersions(List<DynamicObject> positions, String msgOperation) {
        if (positions.isEmpty()) {
            return new DynamicObject[0];
        }
        List<DynamicObject> versions = positions.stream().map(position -> {
            DynamicObject version = POSITION_HELPER.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(position, version);
            // The copy is a new row: id and sourcevid are reset to 0, and boid ties it to the
            // position, falling back to its id for a new one.
            version.set("id", 0L);
            version.set("boid", getBoId(position));
            version.set("sourcevid", 0L);
            return version;
        }).collect(Collectors.toList());
        // A failed response throws before the submitted objects, messages or sync list are
        // touched.
        HisResponse<VersionChangeRespData> response = HisVersionService.saveVersions(POSITION, versions);
        if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
            throw new KDBizException(response.getErrorMessage());
        }
        VersionChangeRespData data = response.getData();
        // Main rows are keyed by id and matched below against each position's boid; if an id
        // repeats, the last row wins.
        Map<Long, DynamicObject> mainMap = Arrays.stream(data.getMainDynamicObjects())
            .collect(Collectors.toMap(main -> main.getLong("id"), main -> main, (v1, v2) -> v2));
        for (DynamicObject position : positions) {
            DynamicObject main = mainMap.get(getBoId(position));
            if (main != null) {
                HRDynamicObjectUtils.copy(main, position);
            }
        }
        DynamicObject[] hisVersions = data.getNewDynamicObjects();
        // The LinkedHashMap keeps version order; when one boid has several new versions, the bsed
        // of the later one in the array is kept.
        Map<Long, Date> boIdToBsed = new LinkedHashMap<>(hisVersions.length);
        for (DynamicObject hisVersion : hisVersions) {
            boIdToBsed.put(hisVersion.getLong("boid"), hisVersion.getDate("bsed"));
        }
        if (msgOperation != null) {
            new ChangeMsgServiceImpl().saveMsgs(POSITION, msgOperation, boIdToBsed);
        }
        // Every boid with a new version is queued for sync, with or without a change message.
        BosPositionServiceImpl.addSyncPositions(boIdToBsed.keySet());
        return hisVersions;
    }

    /** A new position's id becomes its boid. */
    private long getBoId(DynamicObject position) {
        // For example, boid 0 with id 42 gives 42, while boid 7 gives 7 whatever the id.
        long boId = position.getLong("boid");
        return boId == 0L ? position.getLong("id") : boId;
    }
}
