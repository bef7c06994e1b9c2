/*
 * Spreads errors along the parent chain of the positions in one batch. Entities that already
 * failed earlier validation, and ids named in the JSON error list, are the starting points.
 * Positions in the error list first get a direct "parent position does not exist" error. Each
 * entity is then wrapped in a PositionNodeEntity and linked under its parent when that parent is
 * in the batch. setErrorByParent is called from every starting point, and each node whose error
 * flag ends up set gets a message naming its parent's number.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.utils.model.PositionNodeEntity;

/**
 * 上级岗位校验
 */
public class PositionSubValidator extends HRDataBaseValidator {

    /**
     * A JSON array of position ids, parsed into Long values in validate.
     */
    private final String errorIdsStr;

    public PositionSubValidator(String errorIdsStr) {
        this.errorIdsStr = errorIdsStr;
    }

    private List<ExtendedDataEntity> getFalseExtendedDataEntity() {
        // With no results collected yet there can be no failed entities, so an empty list is
        // returned.
        ValidateResultCollection resultCollection = getValidateContext().getValidateResults();
        if (resultCollection == null) {
            return new ArrayList<> ( );
        }
        Set<Integer> falseSet = getValidateContext().getValidateResults().getErrorDataIndexs();

        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        if (!CollectionUtils.isEmpty(falseSet)) {
            List<ExtendedDataEntity> falseList = new ArrayList<>(falseSet.size());
            falseSet.forEach(index -> {
                // The error indexes point into the getDataEntities array, so each index must fall
                // inside it.
                falseList.add(extendedDataEntities[index]);
            });
            return falseList;
        }
        return new ArrayList<>();
    }


    @Override
    public void validate() {
        List<ExtendedDataEntity> falseList = getFalseExtendedDataEntity();

        List<Long> errorIdList = JSON.parseArray(errorIdsStr,Long.class);

        // Nothing happens when no entity has failed and the error list is null or empty. Past this
        // point the list is replaced by an empty one if it was null.
        if(CollectionUtils.isEmpty(falseList) && CollectionUtils.isEmpty(errorIdList)){
            return;
        }

        errorIdList = errorIdList == null ? new ArrayList<>() : errorIdList;


        // 上级岗位不存在
        String message = ResManager.loadKDString("上级岗位不存在。", "PositionSubValidator_0", "hrmp-hbpm-opplugin", new Object[0]);

        ExtendedDataEntity[] dataEntities = getDataEntities();

        Map<Long, PositionNodeEntity> map = new HashMap<>(dataEntities.length);

        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dy = dataEntity.getDataEntity();
            Long positionId = dy.getLong("id");
            // 先报一个错误信息
            if(errorIdList.contains(positionId)){
                this.addErrorMessage(dataEntity, message);
            }
            // Nodes are keyed by id, so a later entity with the same id replaces the earlier node.
            map.put(positionId,new PositionNodeEntity(positionId,dy.getLong("parent.id"),dataEntity));
        }

        // 建立父子岗位关系
        map.values().forEach(node ->{
            Long parentId = node.getParentId();
            PositionNodeEntity positionNodeEntity = map.get(parentId);
            if(positionNodeEntity != null) {
                positionNodeEntity.getSubNodeList().add(node);
            }
        });

        // 校验
        Set<Long> visited = new HashSet<>(dataEntities.length);
        falseList.forEach(extend -> {
            // 说明有关联错误的数据了
            map.get(extend.getDataEntity().getLong("id")).setErrorByParent(visited);
        });

        errorIdList.forEach(id -> {
            map.get(id).setErrorByParent(visited);
        });

        String errorMessage = ResManager.loadKDString("上级岗位“%s”有错误信息，请检查。", "PositionSubValidator_1", "hrmp-hbpm-opplugin", new Object[0]);
        map.values().stream().filter(PositionNodeEntity::isErrorFlag).forEach(entity -> {
            this.addErrorMessage(entity.getExtendedDataEntity(),String.format(Locale.ROOT,errorMessage,entity.getExtendedDataEntity().getDataEntity().getString("parent.number")));
        });
    }
}
