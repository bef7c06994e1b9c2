/*
 * Checks a batch of project roles before they are enabled, using four independent checks that each
 * add errors to the offending entities. The checks cover: the role is already enabled, the role's
 * team is not enabled, the role name clashes within its team, and the superior role is disabled.
 * The name check compares entities within the batch and also against stored enabled,
 * current-version roles. The superior check sorts the batch so that a superior is handled before
 * its subordinates. This lets a parent enabled in the same batch satisfy its children. Both stored
 * lookups go through the shared static helper for hbpm_projectrolesdetail.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

public class ProjectRoleEnableValidator extends HRDataBaseValidator implements ProjectRoleConstants {
    /**
     * Static and shared by every instance; checkName and checkParentEnable use it for their
     * queries on the role detail entity.
     */
    private static final HRBaseServiceHelper HBPM_PROJECTROLESDETAIL = new HRBaseServiceHelper("hbpm_projectrolesdetail");

    @Override
    public void validate() {
        // The checks run in sequence and none returns early for the others, so a single entity can
        // collect messages from several of them.
        checkSelfDisable();
        checkProjTeam();
        checkName();
        checkParentEnable();
    }

    /**
     * 
     * @Desc 检查数据状态
     *
     * @return void
     */
    private void checkSelfDisable() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String msg = ResManager.loadKDString("数据已为已启用状态。", "ProjectRoleEnableValidator_0",
                "hrmp-hbpm-opplugin", new Object[0]);
        Arrays.stream(dataEntities).forEach(pjtExt -> {
            String enable  = pjtExt.getDataEntity().getString("enable");
            // 1是 0否
            if ("1".equals(enable)) {
                this.addErrorMessage(pjtExt, msg);
            }
        });
    }


    /**
     * 
     * @Desc 检查项目团队状态
     *
     * @return void
     */
    private void checkProjTeam() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String msg = ResManager.loadKDString("项目角色的所属项目团队必须是已启用状态，请先启用项目团队。",
                "ProjectRoleEnableValidator_1", "hrmp-hbpm-opplugin",
                new Object[0]);
        Arrays.stream(dataEntities).forEach(pjtExt-> {
            // Reads the enable flag of the referenced team from the submitted entity; any value
            // other than "1", including null, counts as not enabled.
            String enable  = pjtExt.getDataEntity().getString("projteam.enable");
            // 0否 1是
            if (!"1".equals(enable)) {
                this.addErrorMessage(pjtExt, msg);
            }

        });
    }
    

    /**
     * 
     * @Desc 检查角色重名
     *
     * @return void
     */
    private void checkName() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String msg = ResManager.loadKDString("角色名称在该项目团队已启用的角色中已存在。",
                "ProjectRoleEnableValidator_2", "hrmp-hbpm-opplugin",
                new Object[0]);
        // Names only have to be unique within a team, so entities are grouped by team id and each
        // group is checked on its own.
        Map<Long, List<ExtendedDataEntity>> map = Arrays.stream(dataEntities).collect(Collectors.groupingBy(val -> val.getDataEntity().getLong("projteam.id")));
        Set<Long> teamIds = new HashSet<>(dataEntities.length);
        Set<String> roleNames = new HashSet<>(dataEntities.length);
        Set<ExtendedDataEntity> errorDatas = new HashSet<>(dataEntities.length/2+1);
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : map.entrySet()) {
            List<ExtendedDataEntity> list = entry.getValue();
            Set<String> names = new HashSet<>(list.size());
            for (ExtendedDataEntity dataEntity : list) {
                DynamicObject dy = dataEntity.getDataEntity();
                String name = dy.getString("name");
                // The first entity with a name in a team becomes a candidate for the stored-data
                // check, and later ones are flagged here. For example, two entities in team 100
                // both named "X": the first passes on, the second gets the error and goes into
                // errorDatas.
                if (names.add(name)) {
                    roleNames.add(name);
                    teamIds.add(entry.getKey());
                } else {
                    this.addErrorMessage(dataEntity, msg);
                    errorDatas.add(dataEntity);
                }
            }
        }
        // Every non-empty group adds its team id, so this is empty only when the batch is empty.
        if (!teamIds.isEmpty()) {
            // The name and team filters match independently, so rows with a matching name in
            // another team can come back. The "teamId-name" key of nameFormat narrows them to the
            // exact pair. Only enabled, current-version rows with datastatus "1" count as
            // conflicts.
            QFilter qFilter = new QFilter("name", "in", roleNames).and("projteam.id", "in", teamIds).and("enable", "in", "1").and("iscurrentversion", "=", "1").and("datastatus", "=", "1");
            DynamicObject[] dys = HBPM_PROJECTROLESDETAIL.query("name,projteam",
                    new QFilter[]{qFilter});
            // No stored enabled role shares a name and team with the batch, so no more conflicts
            // are possible.
            if (dys == null || dys.length == 0) {
                return;
            }
            Map<String, List<DynamicObject>> nameMap = Arrays.stream(dys).collect(Collectors.groupingBy(val -> nameFormat(val)));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // Entities already flagged as in-batch duplicates are skipped so they do not get
                // the same message a second time.
                if (errorDatas.contains(dataEntity)) {
                    continue;
                }
                DynamicObject dy = dataEntity.getDataEntity();
                List<DynamicObject> list = nameMap.get(nameFormat(dy));
                if (list == null) {
                    continue;
                }
                for (DynamicObject dyn : list) {
                    // The stored row that is the entity itself is not a conflict. Each other
                    // matching row adds one message, so two conflicting stored rows give two
                    // identical messages.
                    if (dyn.getLong("id") == dy.getLong("id")) {
                        continue;
                    }
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }

    /**
     * Builds the key used on both the stored rows and the submitted entities; team id 100 and name
     * "X" give "100-X".
     */
    private String nameFormat(DynamicObject dy) {
        return dy.getLong("projteam.id")+ "-" +dy.getString("name");
    }

    /**
     * 
     * @Desc 检查上级角色状态
     *
     * @return void
     */
    private void checkParentEnable() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<Long> ids = new HashSet<>(dataEntities.length);
        List<ExtendedDataEntity> hasParentDatas = new ArrayList<>(dataEntities.length);
        Set<Long> parentIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            ids.add(dy.getLong("id"));
            long supRoleId = dy.getLong("superroles.id");
            // Only a positive superior id counts as having a parent; roles with id 0 are never
            // reported by this check.
            if (supRoleId > 0) {
                hasParentDatas.add(extendedDataEntity);
                parentIds.add(supRoleId);
            }
        }
        if (!parentIds.isEmpty()) {
            String msg = ResManager.loadKDString("该数据的上级角色是已禁用状态，请先启用上级角色。",
                    "ProjectRoleEnableValidator_3", "hrmp-hbpm-opplugin",
                    new Object[0]);
            // Parents enabled in this same batch are not queried. Their outcome is decided by
            // processing order in the loop below.
            Set<Long> parentIdsNotCur = parentIds.stream().filter(val -> !ids.contains(val)).collect(Collectors.toSet());
            DynamicObject[] dys = HBPM_PROJECTROLESDETAIL.query( "id",
                    new QFilter[]{new QFilter("id", "in", parentIdsNotCur).and("enable", "=", "1")});
            Set<Long> enableIds;
            // enableIds starts as the superiors outside the batch that are stored as enabled; an
            // empty result still gives a set that the loop can extend.
            if (dys != null && dys.length >0) {
                enableIds = Arrays.stream(dys).map(val -> val.getLong("id")).collect(Collectors.toSet());
            } else {
                enableIds = new HashSet<>(hasParentDatas.size());
            }
            // 按上下级关系从高到低排序，上级先于下级处理
            List<ExtendedDataEntity> sortList = sortFromHighToLow(dataEntities);
            for (ExtendedDataEntity extendedDataEntity : sortList) {
                long supRoleId = extendedDataEntity.getDataEntity().getLong("superroles.id");
                // A role fails when its superior is neither stored as enabled nor already accepted
                // earlier in the sorted list. Otherwise its own id is added, so its subordinates
                // later in the list count it as enabled. For example, if P's superior is enabled,
                // P passes and its child C then passes; if P fails, C fails too. Roles without a
                // superior are always added, whatever the other checks reported for them.
                if (supRoleId > 0 && !enableIds.contains(supRoleId)) {
                    this.addErrorMessage(extendedDataEntity, msg);
                } else {
                    enableIds.add(extendedDataEntity.getDataEntity().getLong("id"));
                }
            }
        }
    }

    /**
     * Returns the batch reordered so that every entity comes after any of its superiors that are
     * also in the batch. Superiors outside the batch do not affect the order.
     */
    private  List<ExtendedDataEntity> sortFromHighToLow(ExtendedDataEntity[] list) {
        Map<Long, ExtendedDataEntity> idToDataMap = Maps.newHashMapWithExpectedSize(list.length);
        Map<Long, Long> idToParentMap = Maps.newHashMapWithExpectedSize(list.length);
        for (ExtendedDataEntity extendedDataEntity : list){
            DynamicObject dy = extendedDataEntity.getDataEntity();
            Long id = dy.getLong("id");
            idToParentMap.put(id, dy.getLong("superroles.id"));
            idToDataMap.put(id, extendedDataEntity);
        }
        List<ExtendedDataEntity> sortDataList = Lists.newArrayListWithExpectedSize(list.length);
        for (ExtendedDataEntity extendedDataEntity : list){
            long id = extendedDataEntity.getDataEntity().getLong("id");
            addDataFromHighToLow(id, idToParentMap, idToDataMap, sortDataList);
        }
        return sortDataList;
    }

    /**
     * Walks up the superior chain inside the batch and lists the highest unlisted ancestor first.
     * For example, with C under P under G all in the batch, a call for C recurses to P and then to
     * G. G's superior is not in the batch, so G is added first, giving the order G, P, C.
     */
    private  void addDataFromHighToLow(long roleId, Map<Long, Long> idToParentMap,
                                            Map<Long, ExtendedDataEntity> idToDataMap, List<ExtendedDataEntity> sortDataList) {
        ExtendedDataEntity data = idToDataMap.get(roleId);
        Long parent = idToParentMap.get(roleId);
        // Null when the superior id is 0 or belongs to a role outside the batch, which ends the
        // recursion.
        ExtendedDataEntity parentData = idToDataMap.get(parent);
        if (parentData != null && !sortDataList.contains(parentData)){
            addDataFromHighToLow(parent, idToParentMap, idToDataMap, sortDataList);
            // sortDataList.contains is a linear scan that keeps each entity in the list only once,
            // even though the outer loop calls this for every entity.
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
