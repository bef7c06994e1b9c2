/*
 * Checks a batch of positions that are being disabled, or changed to an enable value of "0", and
 * marks each one that still has sub-positions which are not being disabled in the same batch. It
 * first collects the candidate positions that no earlier validator has failed. It then loads their
 * sub-positions and sorts every candidate into a success list or a failure list. A parent passes
 * only when all of its counted sub-positions pass, so candidates whose children are still
 * undecided are retried over several rounds. Candidates in the failure list get a fatal error.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * @Description 岗位与下级岗位关系变动公用校验服务类
 * HRMP
 */
public class PositionDisableSubValidator extends HRDataBaseValidator {

    /**
     * The operation key decides which entities count as candidates. "disable" takes every entity,
     * "dochange" takes only those whose enable value is "0", and any other key takes none, so no
     * error is raised.
     */
    private String operationKey;

    public PositionDisableSubValidator(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // With no entities there is nothing to check.
        if (PositionUtils.isArrayEmpty(dataEntities)) {
            //提前结束
            return;
        }

        //获取待禁用的岗位
        List<Long> enablePositionIds = getEnablePositionIds();
        //存在启用中下级岗位的岗位
        List<Long> containsSubPositionIds = getContainsSubPositionIds(enablePositionIds);

        for (ExtendedDataEntity data : dataEntities) {
            // Candidates and results are both keyed by boid, so the lookup uses boid too.
            if (containsSubPositionIds.contains(data.getDataEntity().getLong("boid"))) {
                this.addFatalErrorMessage(data, ResManager.loadKDString("禁用失败，岗位有已启用的下级岗位。", "PositionDisableValidator_2", "hrmp-hbpm-opplugin", new Object[0]));
            }
        }
    }

    //存在未一同禁用的下级岗位的岗位
    private List<Long> getContainsSubPositionIds(List<Long> enablePositionIds) {
        // Filled in place here and by filterWaitEnablePos; returned empty when there are no
        // candidates.
        List<Long> containsSubPositionIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(enablePositionIds)) {
            // 提前校验
            return containsSubPositionIds;
        }
        // 验证成功的岗位id
        List<Long> successPosId = new ArrayList<>();
        //获取下级岗位
        DynamicObject[] subPositions = PositionQueryRepository.getInstance().querySubPositions(enablePositionIds);
        // Sub-positions whose datastatus is "0" are left out, so they never stop their parent from
        // being disabled.
        DynamicObject[] subPositionExcludeFuture = Arrays.stream(subPositions)
                .filter(dyn -> !HRStringUtils.equals("0", dyn.getString("datastatus"))).toArray(DynamicObject[]::new);
        // Parent id to its child ids; a candidate with no entry counts as having no sub-positions.
        Map<Long, List<Long>> subPositionMap = groupSubPositionMap(subPositionExcludeFuture);

        // 待处理的岗位id
        Map<Long, List<Long>> waitIdMap = Maps.newHashMap();
        // First pass: no children means success. If a child lies outside the batch, the candidate
        // fails at once; for example, A with children B and D, where only A and B are candidates,
        // fails. Otherwise filterWaitEnablePos decides, or parks the candidate in waitIdMap.
        for (Long id : enablePositionIds) {
            List<Long> subIds = subPositionMap.get(id);
            if (subIds == null) {
                // 没有下级岗位，加入验证通过list
                successPosId.add(id);
                continue;
            }
            // 传入id列表包含所有下级岗位，待处理
            if (enablePositionIds.containsAll(subIds)) {
                filterWaitEnablePos(id, subIds, successPosId, containsSubPositionIds, waitIdMap);
            } else {
                containsSubPositionIds.add(id);
            }
        }
        // 如果有待计算列表，继续循环计算
        if (!ObjectUtils.isEmpty(waitIdMap)) {
            // At most ten rounds settle the parked candidates. Example: A has child B, B has child
            // C, and all three are candidates. C succeeds in the first pass, while A waits on B
            // and B waits on C. In round one B succeeds, and A either succeeds in the same round
            // or is re-parked and succeeds in round two, depending on the order in which the map
            // is iterated.
            for (int count = 0; count < 10; count++) {
                if (ObjectUtils.isEmpty(waitIdMap)) {
                    break;
                }
                Map<Long, List<Long>> copyIdMap = new HashMap<>();
                // Iterates over a copy because the loop removes and re-puts entries in waitIdMap.
                waitIdMap.forEach((key, value) -> copyIdMap.put(key, value));
                Iterator<Map.Entry<Long, List<Long>>> iterator = copyIdMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, List<Long>> next = iterator.next();
                    Long id = next.getKey();
                    // Already decided in an earlier step of this round.
                    if (successPosId.contains(id) || containsSubPositionIds.contains(id)) {
                        continue;
                    }
                    List<Long> waitSubIds = next.getValue();
                    // Removed before re-evaluation; filterWaitEnablePos puts it back only if some
                    // children are still undecided.
                    waitIdMap.remove(id);
                    filterWaitEnablePos(id, waitSubIds, successPosId, containsSubPositionIds, waitIdMap);
                }
            }
        }
        // A candidate still parked after ten rounds is in neither list, so it is not reported
        // here.
        return containsSubPositionIds;
    }

    /**
     * Fails the position if any listed child has already failed. Otherwise it parks the position
     * with only the children not yet in successPosId, or marks it successful when none remain.
     * Both lists and the map are changed in place.
     */
    private void filterWaitEnablePos(Long id, List<Long> subIds, List<Long> successPosId, List<Long> failPosId, Map<Long, List<Long>> waitIdMap) {
        // 先判断下级岗位中是否包含已校验失败岗位
        List<Long> failLowPositions = subIds.stream().filter(subId -> failPosId.contains(subId)).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(failLowPositions)) {
            // 下级岗位中包含已校验失败岗位，当前岗位校验失败
            failPosId.add(id);
            return;
        }
        // 查询出不在已校验成功列表中的下级岗位id，放入待处理map中
        List<Long> waitLowPositions = subIds.stream().filter(subId -> !successPosId.contains(subId)).collect(Collectors.toList());
        if (!ObjectUtils.isEmpty(waitLowPositions)) {
            waitIdMap.put(id, waitLowPositions);
        } else {
            // 下级岗位全部满足条件，校验成功
            successPosId.add(id);
        }
    }

    private Map<Long, List<Long>> groupSubPositionMap(DynamicObject[] subPositions) {
        Map<Long, List<Long>> subPositionMap = Maps.newHashMap();
        for (DynamicObject subPosition : subPositions) {
            Long parentId = subPosition.getLong("parent.id");
            // Collects every child under its parent.id.
            List<Long> subIdList = subPositionMap.computeIfAbsent(parentId, v -> Lists.newArrayList());
            subIdList.add(subPosition.getLong("id"));
        }
        return subPositionMap;
    }

    /**
     * @Description 获取未校验失败且待禁用的岗位
     * @return java.util.List<java.lang.Long>
     */
    private List<Long> getEnablePositionIds() {
        // The error indexes are positions in getDataEntities(), so entity i is skipped when an
        // earlier validator already failed it; a missing result collection skips nothing.
        ValidateResultCollection validateResults = this.getValidateContext().getValidateResults();
        Set<Integer> errorDataIndex = null;
        if (validateResults != null) {
            errorDataIndex = validateResults.getErrorDataIndexs();
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> positionIds = Lists.newArrayListWithExpectedSize(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            if (errorDataIndex == null || !errorDataIndex.contains(i)) {
                // Candidates are taken by boid, and the rules are those set by the operation key.
                if (HRStringUtils.equals("disable", operationKey)) {
                    positionIds.add(dataEntities[i].getDataEntity().getLong("boid"));
                } else if (HRStringUtils.equals("dochange", operationKey) && "0".equals(dataEntities[i].getDataEntity().getString("enable"))) {
                    positionIds.add(dataEntities[i].getDataEntity().getLong("boid"));
                }
            }
        }
        return positionIds;
    }
}
