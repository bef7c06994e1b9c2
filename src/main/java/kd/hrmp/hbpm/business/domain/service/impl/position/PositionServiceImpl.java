/*
 * Stores effect-failure reasons on position version rows of homs_position. It loads the rows whose
 * ids are the map's keys, sets each row's effectfailreason from the map and writes all of them
 * back in one update.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

/**
 * 岗位领域服务
 */
public class PositionServiceImpl implements IPositionService {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_position");

    /**
     * Writes each reason into effectfailreason of the version with that id.
     */
    @Override
    public void saveFutureEffectFailResult(Map<Long, String> errMap) {
        // Only ids that load come back, so a map key with no stored row is skipped without error.
        DynamicObject[] versions = serviceHelper.loadDynamicObjectArray(errMap.keySet().toArray());
        for (DynamicObject version : versions) {
            version.set("effectfailreason", errMap.get(version.getLong("id")));
        }
        serviceHelper.update(versions);
    }
}
