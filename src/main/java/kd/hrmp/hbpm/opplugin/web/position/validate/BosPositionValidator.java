/*
 * Validates positions against the platform position service before they are saved, and links new
 * rows to the position created there. Unless sync is switched off, it builds one request per row.
 * When the row is a historic change dated before the currently effective record, the request uses
 * that record's name, number, org and object in place of the row's own. The service's results are
 * read back by index, so each result is matched to the row at the same position. Failures become
 * fatal errors, and successes may assign the row's id.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;

public class BosPositionValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(BosPositionValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities.length == 0) {
            LOGGER.info("dataEntities is empty");
            return;
        }
        // 判断是否禁用了同步
        if (IBosPositionService.getInstance().isDisableSyncPlatformPosition()) {
            return;
        }

        DynamicObject[] positions = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList()).toArray(new DynamicObject[0]);

        // 查询所有的当前记录
        List<Long> curPositionIds = Arrays.stream(positions).map(
                position -> position.getLong("boid")).filter(boId -> boId != 0L).collect(Collectors.toList());

        Map<Long, DynamicObject> updateHisCurPositionMap = new HashMap<>(curPositionIds.size());
        if (!CollectionUtils.isEmpty(curPositionIds)) {
            Map<Long, DynamicObject> curPositionMap = new HashMap<>(curPositionIds.size());
            DynamicObject[] curPositions = PositionQueryRepository.getInstance().queryCurEffectingPosition(curPositionIds, String.join(",", "adminorg.id", "boid", "bsed"));
            if (curPositions.length > 0) {
                // Keyed by each current record's id and looked up below by the row's boid. When
                // ids repeat, the first record is kept.
                curPositionMap.putAll(Arrays.stream(curPositions).collect(
                        Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1)));
                Arrays.stream(positions).forEach(position -> {
                    long positionId = position.getLong("boid");
                    DynamicObject curPosition = curPositionMap.get(positionId);
                    // A row whose bsed is before its current record's bsed (as
                    // HRDateTimeUtils.dayBefore judges it) is a change to history, so its current
                    // record is kept for the request. Other rows use their own values.
                    if (!HRObjectUtils.isEmpty(curPosition) && HRDateTimeUtils.dayBefore(position.getDate("bsed"), curPosition.getDate("bsed"))) {
                        updateHisCurPositionMap.put(positionId, curPosition);
                    }
                });
            }
        }

        List<BosPositionValidateReq> reqs = Arrays.stream(positions).map(position -> {
            BosPositionValidateReq req = new BosPositionValidateReq();
            long positionId = position.getLong("boid");
            req.setPositionId(positionId);
            ILocaleString positionName = position.getLocaleString("name");
            String positionNumber = position.getString("number");
            long positionOrgId = position.getLong("adminorg.id");
            req.setPosition(position);
            // For a historic change, the request describes the current record rather than the row
            // being saved, so the platform check sees the position as it stands now.
            if (updateHisCurPositionMap.containsKey(positionId)) {
                DynamicObject curPosition = updateHisCurPositionMap.get(positionId);
                positionName = curPosition.getLocaleString("name");
                positionNumber = curPosition.getString("number");
                positionOrgId = curPosition.getLong("adminorg.id");
                req.setPosition(curPosition);
            }

            req.setPositionOrgId(positionOrgId);
            req.setPositionNumber(positionNumber);
            req.setPositionName(positionName);
            return req;
        }).collect(Collectors.toList());

        List<BosPositionValidateResult> results = IBosPositionService.getInstance().bosPositionValidate(reqs);
        // An empty result list skips all per-row handling, so no row gets an error or an id.
        if (results.size() == 0) {
            LOGGER.error("results is empty");
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            BosPositionValidateResult result = results.get(i);
            ExtendedDataEntity dataEntity = dataEntities[i];
            if (!result.getResult()) {
                addFatalErrorMessage(dataEntity, result.getMessage());
            } else {
                DynamicObject position = dataEntity.getDataEntity();
                long positionId = position.getLong("boid");
                long bosPositionId = result.getBosPositionId();
                // Only a new row (boid 0) takes the id returned by the platform, and only when
                // that id is non-zero. Rows that already exist keep theirs.
                if (positionId == 0L &&  bosPositionId != 0L) {
                    position.set("id", bosPositionId);
                }
            }
        }
    }
}
