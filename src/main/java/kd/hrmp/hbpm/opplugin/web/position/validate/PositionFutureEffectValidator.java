/*
 * Validates the retry and revoke operations on positions and does nothing for other operation
 * keys. Revoke only requires datastatus "0". Retry also rejects a position whose effective date
 * (bsed) is after today. It then checks the positions that are still valid against their parent
 * position and administrative organisation, working from the top of the hierarchy down. For each
 * position that fails that check, the joined message text is saved by position id in a new
 * transaction.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.service.impl.position.PositionServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 生效重试和生效撤销操作校验
 */
public class PositionFutureEffectValidator extends HRDataBaseValidator {

    private static Log logger = LogFactory.getLog(PositionFutureEffectValidator.class);

    /**
     * 重写校验方法，定义校验逻辑
     */
    @Override
    public void validate() {
        // 校验外部传入数据是否为空
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            // An empty or null batch is accepted without checks.
            return;
        }
        // 不同操作进行不同校验
        if (HRStringUtils.equals(this.getOperateKey(), "retry")) {
            // 校验重试
            checkRetry();
            // Runs after checkRetry because checkBaseData skips entities that have already failed.
            checkBaseData();
        } else if (HRStringUtils.equals(this.getOperateKey(), "revoke")) {
            // 校验撤销
            checkRevoke();
        }
    }

    /**
     * 重试操作校验
     */
    private void checkRetry() {
        // The status check and the date check are separate, so a position can fail both.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject pos = dataEntity.getDataEntity();
            //校验岗位数据状态是否为待生效
            if (!HRStringUtils.equals(pos.getString("datastatus"), "0")) {
                //只能操作待生效数据，否则校验失败
                String errorMsg = ResManager.loadKDString("只能重试待生效数据。", "PositionFutureEffectValidator_0", "hrmp-hbpm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
            }
            //生效日期晚于当前日期，校验失败
            if (HRDateTimeUtils.dayAfter(pos.getDate("bsed"), HRDateTimeUtils.getNowDate())) {
                String errorMsg = ResManager.loadKDString("生效日期晚于当前日期，不能重试。", "PositionFutureEffectValidator_2", "hrmp-hbpm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }

    /**
     * 撤销操作校验
     */
    private void checkRevoke() {
        // Revoke checks only the data status.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject pos = dataEntity.getDataEntity();
            //校验岗位数据状态是否为待生效
            if (!HRStringUtils.equals(pos.getString("datastatus"), "0")) {
                //只能操作待生效数据，否则校验失败
                String errorMsg = ResManager.loadKDString("只能撤销待生效数据。", "PositionFutureEffectValidator_1", "hrmp-hbpm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }


    /**
     * 校验基础数据
     * 牵涉到其他岗位对本岗位的引用校验
     * 上级岗位生效且启用，行政组织启用
     */
    private void checkBaseData() {
        // Copies into an ArrayList because the list from Arrays.asList is fixed-size and would
        // throw on removeAll.
        List<ExtendedDataEntity> dataList = new ArrayList<>(Arrays.asList(this.dataEntities));
        if (CollectionUtils.isNotEmpty(this.getFalseDataEntities())) {
            dataList.removeAll(this.getFalseDataEntities());
        }
        if (dataList.size() == 0) {
            return;
        }

        //按岗位层级重新排列数据
        List<ExtendedDataEntity> sortDataList = sortFromHighToLow(dataList);

        // errMap holds position id to the joined messages, successBoIdList holds the boids that
        // passed, and errInfo collects the messages for one position.
        Map<Long, String> errMap = Maps.newHashMapWithExpectedSize(sortDataList.size());
        StringBuilder errInfo = new StringBuilder();
        List<Long> successBoIdList = Lists.newArrayListWithExpectedSize(sortDataList.size());
        // Parents in the batch come before their children, so a parent that passed earlier in this
        // loop is already in successBoIdList. That lifts the not-yet-effective check for its
        // children. The disabled-parent check and the organisation check are never lifted.
        for (ExtendedDataEntity dataEntity : sortDataList) {
            DynamicObject pos = dataEntity.getDataEntity();
            DynamicObject parent = pos.getDynamicObject("parent");
            DynamicObject adminorg = pos.getDynamicObject("adminorg");
            long posId = pos.getLong("id");
            long posBoid = pos.getLong("boid");
            String errorMsg = "";
            // 上级岗位未启用
            if (parent != null && !HRStringUtils.equals(parent.getString("enable"), "1")) {
                errorMsg = ResManager.loadKDString("上级岗位已禁用。", "PositionFutureEffectValidator_3", "hrmp-hbpm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                errInfo.append(errorMsg);
            }
            //上级岗位未生效
            if (parent != null && !HRStringUtils.equals(parent.getString("datastatus"), "1")
                    && !successBoIdList.contains(parent.getLong("id"))) {
                errorMsg = ResManager.loadKDString("上级岗位未生效。", "PositionFutureEffectValidator_4", "hrmp-hbpm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                errInfo.append(errorMsg);
            }
            // 行政组织数据不存在
            if (adminorg == null) {
                errorMsg = ResManager.loadKDString("行政组织数据不存在。", "PositionFutureEffectValidator_6", "hrmp-hbpm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                errInfo.append(errorMsg);
            } else if (!HRStringUtils.equals(adminorg.getString("enable"), "1")) {
                // 校验行政组织启用
                errorMsg = ResManager.loadKDString("行政组织已禁用。", "PositionFutureEffectValidator_5", "hrmp-hbpm-opplugin", new Object[0]);
                addErrorMessage(dataEntity, errorMsg);
                errInfo.append(errorMsg);
            }
            // The messages are joined without a separator, for example "上级岗位已禁用。上级岗位未生效。".
            String errMsgStr = errInfo.toString();
            if (HRStringUtils.isNotEmpty(errMsgStr)) {
                //校验有错误消息， 将岗位id和错误消息存入消息体
                errMap.put(posId, errMsgStr);
            } else {
                //校验通过，记录岗位id
                successBoIdList.add(posBoid);
            }
            // Cleared so the next position starts with no messages.
            errInfo.setLength(0);
        }
        //保存生效失败反馈信息
        if (errMap.size() > 0) {
            // Runs in its own new transaction. An exception is logged and that transaction is
            // rolled back without rethrowing, so validation still completes.
            TXHandle txHandle = TX.requiresNew();
            try {
                logger.info("save_futureeffect_failresult_start");
                IPositionService positionService = new PositionServiceImpl();
                positionService.saveFutureEffectFailResult(errMap);
            } catch (Exception e) {
                logger.error("save_futureeffect_failresult_error", e);
                txHandle.markRollback();
            } finally {
                txHandle.close();
                logger.info("save_futureeffect_failresult_end");
            }
        }
    }

    /**
     * 重新排列数据，按岗位层级从高到低排列
     * @param dataList 待排序数据列表
     * @return 排列后数据
     */
    private List<ExtendedDataEntity> sortFromHighToLow(List<ExtendedDataEntity> dataList) {
        // Both maps are keyed by boid, and parent.id is compared against those keys to find
        // parents within the batch.
        Map<Long, ExtendedDataEntity> posIdToDataMap = Maps.newHashMapWithExpectedSize(dataList.size());
        Map<Long, Long> posIdToParentMap = Maps.newHashMapWithExpectedSize(dataList.size());
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            DynamicObject pos = extendedDataEntity.getDataEntity();
            posIdToParentMap.put(pos.getLong("boid"), pos.getLong("parent.id"));
            posIdToDataMap.put(pos.getLong("boid"), extendedDataEntity);
        }
        List<ExtendedDataEntity> sortDataList = Lists.newArrayListWithExpectedSize(dataList.size());
        // Each entity is placed after its in-batch ancestors; the contains checks keep an entity
        // from being added twice.
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            long posId = extendedDataEntity.getDataEntity().getLong("boid");
            addDataFromHighToLow(posId, posIdToParentMap, posIdToDataMap, sortDataList);
        }
        return sortDataList;
    }

    /**
     * 按岗位层级调整数据排列，从高到低，向数据列表中添加一条数据
     * @param posId 岗位id
     * @param posParentBoIdMap 上级岗位boid map
     * @param posIdToDataMap 岗位id到数据map
     * @param sortDataList 排列过的岗位数据列表
     */
    private void addDataFromHighToLow(long posId, Map<Long, Long> posParentBoIdMap,
                                 Map<Long, ExtendedDataEntity> posIdToDataMap, List<ExtendedDataEntity> sortDataList) {
        // A root, meaning a missing or zero parent, is added directly. Otherwise an unplaced
        // in-batch parent is placed first by recursion. Example: for a batch [C, B, A] where C's
        // parent is B and B's parent is A, handling C places A, then B, then C.
        ExtendedDataEntity data = posIdToDataMap.get(posId);
        Long parent = posParentBoIdMap.get(posId);
        //如果父节点为空或者父节点为0
        if (parent == null || parent == 0) {
            if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
        } else {
            // A null value means the parent is outside the batch, so the entity is simply
            // appended.
            ExtendedDataEntity parentData = posIdToDataMap.get(parent);
            //如果父节点不为空并且父节点没有被排序
            if (parentData != null && !sortDataList.contains(parentData)) {
                //先排列父节点
                addDataFromHighToLow(parent, posParentBoIdMap, posIdToDataMap, sortDataList);
                if (!sortDataList.contains(data)) {
                    sortDataList.add(data);
                }
            } else {
                if (!sortDataList.contains(data)) {
                    sortDataList.add(data);
                }
            }
        }
    }
}
