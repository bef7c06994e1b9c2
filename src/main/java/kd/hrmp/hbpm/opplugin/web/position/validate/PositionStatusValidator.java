/*
 * Checks whether positions may be saved, changed, enabled or disabled, picking the checks by the
 * operation key given to the constructor. validate indexes the batch by position id and loads the
 * stored base info of those positions. The save and disable checks walk the incoming entities,
 * while the change and enable checks walk the stored records. For save and change, the
 * parent-enable check goes through integrationCheckParent, which can excuse integration-sourced
 * positions whose parent is enabled in the same batch. Every failure is a fatal error, attached by
 * id to the incoming entity.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionValidatorServiceHelper;

/**
 * 保存/变更/启用/禁用校验
 */
public class PositionStatusValidator extends HRDataBaseValidator {

    public PositionValidatorServiceHelper positionValidatorServiceHelper = new PositionValidatorServiceHelper();

    /**
     * Compared against "save", "dochange", "enable" and "disable". Any other key leaves the batch
     * without errors from this validator.
     */
    private String operationKey;

    public PositionStatusValidator(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        if (PositionUtils.isArrayEmpty(dataEntities)) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if two entities share an id, so each
        // position must appear only once in the batch. The map feeds the query and also lets an
        // error found on a stored record be attached to the matching incoming entity.
        Map<Long, ExtendedDataEntity> positionIdToEntityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(data -> data.getDataEntity().getLong("id"), data -> data));
        // The query runs for every operation, including save and disable, which never use its
        // result.
        DynamicObject[] positionDyns = PositionQueryRepository.getInstance().queryPositionBaseInfo(new ArrayList<>(positionIdToEntityMap.keySet()));
        if (HRStringUtils.equals("save", operationKey)) {
            checkSaveOperationData(positionIdToEntityMap, dataEntities);
        }
        if (HRStringUtils.equals("dochange", operationKey)) {
            checkChangeOperationData(positionIdToEntityMap, positionDyns);
        }
        if (HRStringUtils.equals("enable", operationKey)) {
            checkEnableOperationData(positionIdToEntityMap, positionDyns);
        }
        if (HRStringUtils.equals("disable", operationKey)) {
            checkDisableOperationData(dataEntities);
        }
    }

    private void checkSaveOperationData(Map<Long, ExtendedDataEntity> positionIdToEntityMap, ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject position = dataEntity.getDataEntity();
            String msg = null;
            // When integrationCheckParent returns true the parent check is skipped. Otherwise the
            // parent's enable state is validated, with the position name used in the message.
            if(!integrationCheckParent(position, positionIdToEntityMap)) {
                msg = positionValidatorServiceHelper.validateParentPositionEnable(position.getDynamicObject("parent"), position.getString("name"));
                if (StringUtils.isNotEmpty(msg)) {
                    this.addFatalErrorMessage(positionIdToEntityMap.get(position.getLong("id")), msg);
                }
            }
        }
    }

    /**
     * This works on the stored records, so the init-complete and admin-org checks see the
     * persisted state. Each check adds its own error, so one position can fail several of them.
     */
    private void checkChangeOperationData(Map<Long, ExtendedDataEntity> positionIdToEntityMap, DynamicObject[] positionDyns) {
        for (DynamicObject position : positionDyns) {
            String msg = null;
            if (!PositionServiceHelper.isInitComplete(position)) {
                msg = ResManager.loadKDString("只能变更初始化已完成的岗位。", "PositionStatusValidator_1", "hrmp-hbpm-opplugin", new Object[0]);
                this.addFatalErrorMessage(positionIdToEntityMap.get(position.getLong("id")), msg);
            }
            msg = positionValidatorServiceHelper.validateAdminOrgEnable(position.getDynamicObject("adminorg"));
            if (StringUtils.isNotEmpty(msg)) {
                this.addFatalErrorMessage(positionIdToEntityMap.get(position.getLong("id")), msg);
            }
            // integrationCheckParent still reads initdatasource, enable and parent from the
            // submitted entity in the map, not from the stored record being iterated here.
            if(!integrationCheckParent(position, positionIdToEntityMap)) {
                msg = positionValidatorServiceHelper.validateParentPositionEnable(position.getDynamicObject("parent"), position.getString("name"));
                if (StringUtils.isNotEmpty(msg)) {
                    this.addFatalErrorMessage(positionIdToEntityMap.get(position.getLong("id")), msg);
                }
            }
        }
    }

    private void checkEnableOperationData(Map<Long, ExtendedDataEntity> positionIdToEntityMap, DynamicObject[] positionDyns) {
        for (DynamicObject position : positionDyns) {
            String msg = null;
            if (!PositionServiceHelper.isInitComplete(position)) {
                msg = ResManager.loadKDString("只能启用初始化已完成的岗位。", "PositionStatusValidator_5", "hrmp-hbpm-opplugin", new Object[0]);
                this.addFatalErrorMessage(positionIdToEntityMap.get(position.getLong("id")), msg);
            }
            // Positions that are already enabled are rejected, so only pending or disabled ones
            // pass.
            if (PositionServiceHelper.isEnabled(position)) {
                msg = ResManager.loadKDString("只能启用待启用或者已禁用的岗位。", "PositionStatusValidator_4", "hrmp-hbpm-opplugin", new Object[0]);
                this.addFatalErrorMessage(positionIdToEntityMap.get(position.getLong("id")), msg);
            }
            msg = positionValidatorServiceHelper.validateAdminOrgEnable(position.getDynamicObject("adminorg"));
            if (StringUtils.isNotEmpty(msg)) {
                this.addFatalErrorMessage(positionIdToEntityMap.get(position.getLong("id")), msg);
            }
        }
    }

    /**
     * Only the submitted entities are read here, so init and enable state come from the data as
     * sent.
     */
    private void checkDisableOperationData(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject position = dataEntity.getDataEntity();
            String msg = null;
            if (!PositionServiceHelper.isInitComplete(position)) {
                msg = ResManager.loadKDString("只能禁用初始化已完成的岗位。", "PositionStatusValidator_2", "hrmp-hbpm-opplugin", new Object[0]);
                this.addFatalErrorMessage(dataEntity, msg);
            }
            if (!PositionServiceHelper.isEnabled(position)) {
                msg = ResManager.loadKDString("只能禁用已启用的岗位。", "PositionStatusValidator_3", "hrmp-hbpm-opplugin", new Object[0]);
                this.addFatalErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * 通过父岗位在本次校验中的启用情况判断是否可跳过上级岗位启用校验
     * @param pos 当前岗位
     * @param posMap 本次校验的岗位
     * @return  当前岗位不在本次校验中，返回true
     *          当前岗位来自集成且为禁用状态，返回true
     *          当前岗位来自集成、启用状态，且无父岗位或父岗位在本次校验中为启用状态，返回true
     *          其余情况返回false
     */
    private boolean integrationCheckParent(DynamicObject pos, Map<Long,ExtendedDataEntity> posMap){
        // Example: the batch holds integration positions A and B, both with enable "1", and B's
        // parent is A. For B, parent A is found in the map with enable "1", so this returns true
        // and the caller skips B's parent check. If A had enable "0", B would fall through to
        // false and get the normal check.
        long posId = pos.getLong("id");
        ExtendedDataEntity dataEntity = posMap.get ( posId );
        //不在本次校验中的岗位不做上级岗位校验

        if(dataEntity == null) {
            return  true;
        }

        DynamicObject position = dataEntity.getDataEntity ();

        //说明该岗位为非集成数据，进行正常校验
        if (!"2".equals(position.getString("initdatasource"))) {
            return false;
        } else {
            // Any enable value other than "0" or "1" also falls through to false.
            if("0".equals(position.getString("enable"))) {
                return true;
            }else if("1".equals(position.getString("enable"))){
                DynamicObject parent = position.getDynamicObject("parent");
                if (parent == null) {
                    return true;
                }
                long parentId = parent.getLong("id");
                ExtendedDataEntity parentFromParam = posMap.get(parentId);
                if(parentFromParam != null && "1".equals(parentFromParam.getDataEntity().getString("enable"))) {
                    return true;
                }
            }

            return  false;
        }

    }

}
