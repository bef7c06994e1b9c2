/*
 * Validates the "disable" operation on positions and does nothing for any other operation key. It
 * takes the entities whose enable value is "1" and sorts them into success and failure lists by
 * their sub-positions, using the same round-based method as the sub-position validator. It also
 * fetches the users attached to each of these positions. Each entity is then checked against all
 * three results. An entity gets a fatal error when it is not enabled, when it has sub-positions
 * still enabled, or when people are still assigned to it.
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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;

/**
 * @Description 岗位禁用
 * HRMP
 */
public class PositionDisableValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        String operateKey = this.getOperateKey();
        if ("disable".equals(operateKey)) {
            // Only enabled entities, keyed by id, go into the sub-position check and the user
            // query.
            List<Long> enablePositonId = Arrays.stream(datas)
                    .filter(dyn -> HRStringUtils.equals("1", dyn.getDataEntity().getString("enable")))
                    .map(dyn -> dyn.getDataEntity().getLong("id")).collect(Collectors.toList());
            //有启用的下级岗位
            List<Long> successPosId = new ArrayList<>();
            List<Long> failPosId = new ArrayList<>();
            // Fills both lists in place.
            validateSub(enablePositonId, successPosId, failPosId);
            // Position id to its set of user ids; a position missing from the map or with an empty
            // set passes the user check.
            Map<Long, Set<Long>> allUsersOfPosition = MserviceQueryRepository.getInstance().queryAllUsersByPosition(enablePositonId);
            check(datas, enablePositonId, failPosId,allUsersOfPosition);
        }
    }

    private void check(ExtendedDataEntity[] datas, List<Long> enablePositonId, List<Long> failPosId, Map<Long, Set<Long>> allUsersOfPosition) {
        // The three checks are independent, so one entity can collect more than one fatal message.
        for (ExtendedDataEntity data : datas) {
            Long id = data.getDataEntity().getLong("id");
            if (!enablePositonId.contains(id)) {
                this.addFatalErrorMessage(data, ResManager.loadKDString("只有已启用状态的岗位才能禁用。", "PositionDisableValidator_1", "hrmp-hbpm-opplugin", new Object[0]));
            }
            if (failPosId.contains(id)) {
                this.addFatalErrorMessage(data, ResManager.loadKDString("禁用失败，岗位有已启用的下级岗位。", "PositionDisableValidator_2", "hrmp-hbpm-opplugin", new Object[0]));
            }
            if (!ObjectUtils.isEmpty(allUsersOfPosition)) {
                Set<Long> userOfPositions = allUsersOfPosition.get(id);
                if (!ObjectUtils.isEmpty(userOfPositions)) {
                    this.addFatalErrorMessage(data, ResManager.loadKDString("岗位有在职人员，不允许禁用。", "PositionDisableValidator_3", "hrmp-hbpm-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * First pass: a position with no counted children succeeds, one with a child outside idList
     * fails, and the rest go to filterWaitEnablePos. Children whose datastatus is "0" are not
     * counted.
     */
    private void validateSub(List<Long> idList, List<Long> successPosId, List<Long> failPosId) {
        DynamicObject[] subPositions = PositionQueryRepository.getInstance().querySubPositions(idList);
        DynamicObject[] subPositionExcludeFuture = Arrays.stream(subPositions)
                .filter(dyn -> !HRStringUtils.equals("0", dyn.getString("datastatus"))).toArray(DynamicObject[]::new);
        Map<Long, List<Long>> idSubPosMap = groupSubPositionMap(subPositionExcludeFuture);
        Map<Long, List<Long>> waitIdMap = Maps.newHashMap();
        for (Long id : idList) {
            List<Long> subIds = idSubPosMap.get(id);
            if (subIds == null) {
                successPosId.add(id);
                continue;
            }
            if (idList.containsAll(subIds)) {
                filterWaitEnablePos(id, subIds, successPosId, failPosId, waitIdMap);
            } else {
                failPosId.add(id);
            }
        }
        // 如果有待计算列表，继续循环计算
        if (!ObjectUtils.isEmpty(waitIdMap)) {
            // At most ten rounds settle the parked positions; any still parked afterwards is in
            // neither list, so check() raises no sub-position error for it.
            for (int count = 0; count < 10; count++) {
                if (ObjectUtils.isEmpty(waitIdMap)) {
                    break;
                }
                Map<Long, List<Long>> copyIdMap = new HashMap<>();
                // Works on a copy because waitIdMap is changed during the loop.
                waitIdMap.forEach((key, value) -> copyIdMap.put(key, value));
                Iterator<Map.Entry<Long, List<Long>>> iterator = copyIdMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Long, List<Long>> next = iterator.next();
                    Long id = next.getKey();
                    if (successPosId.contains(id) || failPosId.contains(id)) {
                        continue;
                    }
                    List<Long> waitSubIds = next.getValue();
                    // Removed first so filterWaitEnablePos can put it back with its remaining
                    // undecided children.
                    waitIdMap.remove(id);
                    filterWaitEnablePos(id, waitSubIds, successPosId, failPosId, waitIdMap);
                }
            }
        }
    }

    /**
     * A child that has already failed fails the parent. Children that are still undecided park the
     * parent again. If all children succeeded, the parent succeeds.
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
            // Groups child ids under their parent.id; the map has an entry only for parents that
            // have children.
            Long parentId = subPosition.getLong("parent.id");
            List<Long> subIdList = subPositionMap.computeIfAbsent(parentId, v -> Lists.newArrayList());
            subIdList.add(subPosition.getLong("id"));
        }
        return subPositionMap;
    }
}
