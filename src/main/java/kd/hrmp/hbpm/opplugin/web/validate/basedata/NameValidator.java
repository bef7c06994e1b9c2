/*
 * Detects duplicates on save and enable, where two records clash if they share the checkKey value
 * and the creating org and their multi-select base data id sets overlap. The first pass compares
 * batch rows with each other in memory, using a map from name||org to the union of ids accepted so
 * far. Rows that pass are kept for the second pass. That pass queries stored rows sharing any
 * batch name, rebuilds the map from those not among the passed rows, and checks each passed row
 * against it.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 名称重复性校验：保存、启用时，名称与创建组织相同且多选基础数据有交集的数据视为重复，先在内存中跨行校验，再与数据库中的数据校验
 *
 *
 */
public class NameValidator extends HRDataBaseValidator {
    //创建组织ID字段
    private static final String CREATE_ORG_ID = "createorg.id";
    //名称与创建组织拼接的分隔符
    private static final String DIVISION = "||";
    /**
     * Field key of the multi-select base data collection whose entry ids are compared for overlap.
     */
    private String multiBdKey;
    /**
     * Field key of the name-like value that forms the first half of the duplicate key.
     */
    private String checkKey;

    /**
     * Both keys are required; a null for either throws NullPointerException before any field is
     * set.
     */
    public NameValidator(String checkKey, String multiBdKey) {
        Objects.requireNonNull(multiBdKey);
        Objects.requireNonNull(checkKey);
        this.multiBdKey = multiBdKey;
        this.checkKey = checkKey;
    }

    @Override
    public void validate() {
        // Any operation other than save or enable leaves the batch without messages.
        switch (getOperateKey()) {
            case "save":
            case "enable":
                this.valid();
                break;
            default:
                break;
        }
    }

    private void valid() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        //记录第一次判重通过的数据，方便准确的进行第二次判重
        List<ExtendedDataEntity> memoryCheckedExDyList = new ArrayList<>(extendedDataEntities.length);
        //先进行一次内存校验
        Map<String, Set<Long>> nameVsBdIdsMap = new HashMap<>(extendedDataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // For example, name "A" with creating org 100 gives the key "A||100".
            String nameKey = dataEntity.getString(checkKey) + DIVISION + dataEntity.getString(CREATE_ORG_ID);
            if (StringUtils.isNotBlank(nameKey)) {
                Set<Long> curMultiBdIds = getSetFromDynamicObjectCollection(dataEntity.getDynamicObjectCollection(multiBdKey));
                //上一条（或者最初）数据的信息
                Set<Long> checkedMultiBdIds = nameVsBdIdsMap.get(nameKey);
                // For example, a row A/100 with ids {1,2} passes, a second A/100 row with {2,3} is
                // flagged, and a third with {3} passes, because the rejected row's ids never enter
                // the map.
                if (isJoint(curMultiBdIds, checkedMultiBdIds)) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("“创建组织”“所属组织团队”“名称” 的组合值重复，请至少修改一项。", "NameValidator_1", "hrmp-hbpm-opplugin", new Object[0]));
                } else {
                    memoryCheckedExDyList.add(extendedDataEntity);
                    //放入内存map，为下一条数据判重做准备
                    nameVsBdIdsMap.computeIfAbsent(nameKey, key -> new HashSet<>()).addAll(curMultiBdIds);
                }
            }
        }

        //内存校验完后开始准备数据库判重 -- 要查询的名称的集合
        QFilter nameFilter = new QFilter(checkKey, "in", Arrays.stream(extendedDataEntities).map(item -> item.getDataEntity().getString(checkKey)).collect(Collectors.toSet()));
        //获取入参对应的元数据名称
        String entityName = this.getDataEntities()[0].getDataEntity().getDataEntityType().getName();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityName);
        // The filter matches on name only; the creating org is compared through the composite key
        // built below.
        DynamicObject[] storedRows = hrBaseServiceHelper.query("createorg.id," + checkKey + "," + multiBdKey, new QFilter[]{nameFilter});
        // The in-memory map is reused, so it must be emptied before it holds stored data instead
        // of batch data.
        nameVsBdIdsMap.clear();
        //已经在内存中校验成功的数据的ID集合
        Set<Long> checkedMemoryIdSet = memoryCheckedExDyList.stream().map(ExtendedDataEntity::getDataEntity).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        //准备第二次数据库判重map
        for (DynamicObject dynamicObject : storedRows) {
            //除去在内存中校验过的值
            if (!checkedMemoryIdSet.contains(dynamicObject.getLong("id"))) {
                // Stored rows with the same name and org pool their ids into one set, so overlap
                // with any of them is reported.
                nameVsBdIdsMap.computeIfAbsent(dynamicObject.getString(checkKey) + DIVISION + dynamicObject.getString(CREATE_ORG_ID),
                        key -> new HashSet<>()).addAll(getSetFromDynamicObjectCollection(dynamicObject.getDynamicObjectCollection(multiBdKey)));
            }
        }

        // Rows already flagged in the first pass are not checked again, so each row gets at most
        // one duplicate message.
        for (ExtendedDataEntity extendedDataEntity : memoryCheckedExDyList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String nameKey = dataEntity.getString(checkKey) + DIVISION + dataEntity.getString(CREATE_ORG_ID);
            Set<Long> curMultiBdIds = getSetFromDynamicObjectCollection(dataEntity.getDynamicObjectCollection(multiBdKey));
            Set<Long> checkedMultiBdIds = nameVsBdIdsMap.get(nameKey);
            if (isJoint(curMultiBdIds, checkedMultiBdIds)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("“创建组织”“所属组织团队”“名称” 的组合值重复，请至少修改一项。", "NameValidator_1", "hrmp-hbpm-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断传入的两个集合是否有交集
     */
    private boolean isJoint(Set<Long> set1, Set<Long> set2) {
        // When either set is empty there is nothing to overlap, so a row with no multi-select
        // entries never counts as a duplicate.
        if (CollectionUtils.isEmpty(set1) || CollectionUtils.isEmpty(set2)) {
            return false;
        } else {
            return set1.stream().anyMatch(set2::contains);
        }

    }

    private Set<Long> getSetFromDynamicObjectCollection(DynamicObjectCollection dynamicObjectCollection) {
        if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
            // Each collection entry contributes the id under fbasedataid.id, and zero ids are
            // dropped; an empty collection gives an empty set.
            return dynamicObjectCollection.stream().map(dy -> dy.getLong("fbasedataid.id")).filter(id -> id != 0).collect(Collectors.toSet());
        } else {
            return new HashSet<>();
        }
    }

}
