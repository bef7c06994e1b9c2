/*
 * Stops positions from being disabled while they or their sub-positions have versions waiting to
 * take effect. validate picks the target positions from the batch and asks the repository for
 * their sub-positions. checkExistFutureVersion then queries future versions for targets and
 * sub-positions together and adds a fatal error to each target entity that owns such a version or
 * whose sub-positions do. How targets are picked and read depends on the operation key given to
 * the constructor.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 岗位停用操作属性校验器
 */
public class PositionDisableFutureValidator extends HRDataBaseValidator {
    /**
     * Stays null with the no-argument constructor, which makes validate take the non-dochange
     * path.
     */
    private String operationKey;
    public PositionDisableFutureValidator() {

    }
    public PositionDisableFutureValidator(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        List<Long> enablePositonId;
        // Under dochange the targets are the boids of entities whose enable is "0"; otherwise they
        // are the ids of entities whose enable is "1". Example: outside dochange, entities {id 1,
        // enable 1} and {id 2, enable 0} give targets [1].
        if (HRStringUtils.equals("dochange", operationKey)) {
            enablePositonId = getEnablePositionIds();
        } else {
            enablePositonId = Arrays.stream(datas)
                    .filter(dyn -> HRStringUtils.equals("1", dyn.getDataEntity().getString("enable")))
                    .map(dyn -> dyn.getDataEntity().getLong("id")).collect(Collectors.toList());
        }
        DynamicObject[] subPositionDyns = PositionQueryRepository.getInstance().querySubPositions(enablePositonId);
        checkExistFutureVersion(datas, subPositionDyns, enablePositonId);
    }

    private void checkExistFutureVersion(ExtendedDataEntity[] datas, DynamicObject[] subPositionDyns,
        List<Long> ids) {
        // Targets and their sub-positions are queried for future versions in one call, and the
        // versions found are matched back by boid.
        List<Long> allSubIds = Arrays.stream(subPositionDyns).map(dyn -> dyn.getLong("id"))
            .collect(Collectors.toList());
        List<Long> positionIdList = new ArrayList<>(ids);
        positionIdList.addAll(allSubIds);
        DynamicObject[] futureVersions = PositionQueryRepository.getInstance()
            .queryPositionFutureVersion(positionIdList);
        // No future versions at all means there is nothing to report.
        if (futureVersions.length == 0) {
            return;
        }
        List<Long> hasFutureVersionList = Arrays.stream(futureVersions).map(dyn -> dyn.getLong("boid"))
            .collect(Collectors.toList());
        Map<Long, List<Long>> idSubPosMap = groupSubPositionMap(subPositionDyns);
        for (ExtendedDataEntity data : datas) {
            // Read by the same key that chose the targets.
            Long id = data.getDataEntity().getLong(HRStringUtils.equals("dochange", operationKey) ? "boid" : "id");
            // Entities not among the targets are skipped. A target can receive both errors when it
            // has its own future version and a sub-position with one.
            if (ids.contains(id)) {
                if (hasFutureVersionList.contains(id)) {
                    this.addFatalErrorMessage(data, ResManager.loadKDString("岗位有待生效版本，不允许禁用。", "PositionDisableFutureValidator_1", "hrmp-hbpm-opplugin"));
                }
                List<Long> subIds = idSubPosMap.get(id);
                if (CollectionUtils.isEmpty(subIds)) {
                    continue;
                }
                // retainAll narrows the map's own list to the sub-position ids that have a future
                // version; a non-empty result means at least one sub-position blocks the disable.
                subIds.retainAll(hasFutureVersionList);
                if (subIds.size() > 0) {
                    this.addFatalErrorMessage(data,ResManager.loadKDString("下级岗位有待生效版本，不允许禁用。", "PositionDisableFutureValidator_2", "hrmp-hbpm-opplugin"));
                }
            }
        }
    }

    /**
     * Groups sub-position ids by their parent.id, so each target is checked only against
     * sub-positions whose parent is that target.
     */
    private Map<Long, List<Long>> groupSubPositionMap(DynamicObject[] subPositions) {
        Map<Long, List<Long>> subPositionMap = Maps.newHashMap();
        for (DynamicObject subPosition : subPositions) {
            Long parentId = subPosition.getLong("parent.id");
            List<Long> subIdList = subPositionMap.computeIfAbsent(parentId, v -> Lists.newArrayList());
            subIdList.add(subPosition.getLong("id"));
        }
        return subPositionMap;
    }

    /**
     * Used for dochange: collects the boid of each entity whose enable is "0", in batch order.
     */
    private List<Long> getEnablePositionIds() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> positionIds = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if ("0".equals(dataEntity.getDataEntity().getString("enable"))) {
                positionIds.add(dataEntity.getDataEntity().getLong("boid"));
            }
        }

        return positionIds;
    }

}
