/*
 * Validates standard positions, picking the checks by operation key. Save, confirmchangenoaudit
 * and enablingsave check the admin org entry rows and the orgdesignbu permission.
 * Confirmchangenoaudit also requires a finished init status and forbids changing createorg or
 * ctrlstrategy against the current stored version. Disable rejects standard positions that still
 * have enabled positions linked to them. Any other operation key passes with no check.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.StandardPositionRepository;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class StandardPositionValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // An empty batch returns before any query or permission lookup.
        if (PositionUtils.isArrayEmpty(datas)) {
            return;
        }
        String operateKey = this.getOperateKey();
        if (Arrays.asList("save", "confirmchangenoaudit", "enablingsave").contains(operateKey)) {
            checkOrg(datas);
            checkOrgdesignbu(datas);
            if (HRStringUtils.equals("confirmchangenoaudit", operateKey)) {
                checkIsInitComplete(datas);
                checkPropChange(datas);
            }
        } else if (HRStringUtils.equals("disable", operateKey)) {
            checkDarkPosition(datas);
        }
    }

    /**
     *  初始化状态校验是否完成
     */
    private void checkIsInitComplete(ExtendedDataEntity[] data) {
        Arrays.stream(data).forEach(dataEntity -> validateIsInitComplete(dataEntity.getDataEntity(), dataEntity));
    }

    private void checkPropChange(ExtendedDataEntity[] datas) {
        List<Long> ids = Lists.newArrayListWithExpectedSize(datas.length);
        for (ExtendedDataEntity data : datas) {
            ids.add(data.getDataEntity().getLong("boid"));
        }
        // Stored versions are fetched in one query by boid; an entity with no stored match for its
        // boid skips the comparison.
        DynamicObject[] sourceDatas = StandardPositionRepository.getInstance().queryCurrentBoStdPositionByBoId(ids);
        // Collectors.toMap without a merge function throws IllegalStateException if two stored
        // rows share a boid.
        Map<Long, DynamicObject> sourceMap =
            Arrays.stream(sourceDatas).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        for (ExtendedDataEntity data : datas) {
            DynamicObject dyn = data.getDataEntity();
            DynamicObject source = sourceMap.get(dyn.getLong("boid"));
            if (source == null) {
                continue;
            }
            // Both values are compared as strings, so createorg is compared by id; for example,
            // "100" against "101" fails.
            if (!HRStringUtils.equals(dyn.getString("createorg.id"), source.getString("createorg.id"))) {
                String errorMsg = ResManager.loadKDString("\u521b\u5efa\u7ec4\u7ec7\u4e0d\u5141\u8bb8\u53d8\u66f4\u3002", "StandardPositionValidator_4", "hrmp-hbpm-opplugin");
                addFatalErrorMessage(data, errorMsg);
            }
            if (!HRStringUtils.equals(dyn.getString("ctrlstrategy"), source.getString("ctrlstrategy"))) {
                String errorMsg = ResManager.loadKDString("\u201c\u63a7\u5236\u7b56\u7565\u201d\u4e0d\u5141\u8bb8\u53d8\u66f4\u3002", "StandardPositionValidator_5", "hrmp-hbpm-opplugin");
                addFatalErrorMessage(data, errorMsg);
            }
        }
    }

    private void checkOrg(ExtendedDataEntity[] data) {
        Arrays.stream(data).forEach(dataEntity -> {
            // An entity without entry rows passes this check.
            DynamicObjectCollection entries = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            if (Objects.isNull(entries) || entries.isEmpty()) {
                return;
            }
            List<Long> ids = new ArrayList<>(entries.size());
            List<DynamicObject> removeDy = new LinkedList<>();
            // Each row takes only the first matching branch. An empty admin org marks the row for
            // removal, a repeat of an already accepted id is a duplicate error, and an org whose
            // enable is not "1" is an error; only accepted ids join the list. For rows A, empty, A
            // and a disabled B, the result is one duplicate message for A, one message for B, and
            // the empty row dropped.
            entries.forEach(dy -> {
                long id = dy.getLong("adminorg.id");
                if (id == 0) {
                    removeDy.add(dy);
                } else if (ids.contains(id)) {
                    String message = MessageFormat.format(
                        ResManager.loadKDString("\u884c\u653f\u7ec4\u7ec7\u201c{0}\u201d\u91cd\u590d\u6dfb\u52a0\uff0c\u8bf7\u4fee\u6539\u3002", "StandardPositionValidator_0", "hrmp-hbpm-opplugin"),
                        dy.getString("adminorg.name"));
                    addErrorMessage(dataEntity, message);
                } else if (!"1".equals(dy.getString("adminorg.enable"))) {
                    String message = MessageFormat.format(
                        ResManager.loadKDString("\u884c\u653f\u7ec4\u7ec7\u201c{0}\u201d\u672a\u542f\u7528\uff0c\u8bf7\u4fee\u6539\u3002", "StandardPositionValidator_6", "hrmp-hbpm-opplugin"),
                        dy.getString("adminorg.name"));
                    addErrorMessage(dataEntity, message);
                } else {
                    ids.add(id);
                }
            });
            // Blank rows are removed after the loop rather than while the same collection is being
            // iterated.
            if (!removeDy.isEmpty()) {
                entries.removeAll(removeDy);
            }
        });
    }

    private void checkOrgdesignbu(ExtendedDataEntity[] datas) {
        // The permitted-org result is fetched once for the current user and shared by every
        // entity.
        HasPermOrgResult hasPermOrg = PositionPermissionUtil.getPosHasPermOrg(RequestContext.get().getCurrUserId(),
            "homs", "hbpm_stposition", "47150e89000000ac");
        Arrays.stream(datas).forEach(dataEntity -> {
            DynamicObject orgdesignbu = dataEntity.getDataEntity().getDynamicObject("orgdesignbu");
            String message = validateOrgHasPerm(orgdesignbu, hasPermOrg);
            if (HRStringUtils.isNotEmpty(message)) {
                addErrorMessage(dataEntity, message);
            }
        });

    }

    private String validateOrgHasPerm(DynamicObject orgDy, HasPermOrgResult posHasPermOrg) {
        String msg = null;
        // No message is produced when the user has permission on all orgs or when orgdesignbu is
        // empty. Otherwise, an empty permitted list or an id not in it yields message key
        // StandardPositionValidator_3.
        if (posHasPermOrg.hasAllOrgPerm()) {
            return null;
        }
        if (HRObjectUtils.isEmpty(orgDy)) {
            return null;
        }
        List<Long> hasPermOrgs = posHasPermOrg.getHasPermOrgs();
        if (CollectionUtils.isEmpty(hasPermOrgs) || !hasPermOrgs.contains(orgDy.getLong("id"))) {
            msg = ResManager.loadKDString("\u804c\u4f4d\u4f53\u7cfb\u7ba1\u7406\u7ec4\u7ec7\u4e0d\u5728\u6743\u9650\u8303\u56f4\u5185\uff0c\u8bf7\u4fee\u6539\u3002", "StandardPositionValidator_3", "hrmp-hbpm-opplugin");
        }
        return msg;
    }

    private void validateIsInitComplete(DynamicObject stPosition, ExtendedDataEntity data) {
        // Any initstatus other than "2", including null, is a fatal error.
        if (!"2".equals(stPosition.getString("initstatus"))) {
            String msg =
                ResManager.loadKDString("\u6807\u51c6\u5c97\u4f4d\u7f16\u7801\u65e0\u6548\u3002", "StandardPositionValidator_2", "hrmp-hbpm-opplugin");
            addFatalErrorMessage(data, msg);
        }
    }

    private void checkDarkPosition(ExtendedDataEntity[] data) {
        // Entities are keyed by their id, and the first entity is kept for a duplicate id.
        Map<Long, ExtendedDataEntity> idToEntityMap = Arrays.stream(data)
            .collect(Collectors.toMap(entity -> entity.getDataEntity().getLong("id"), entity -> entity, (v1, v2) -> v1));
        DynamicObject[] dys = PositionQueryRepository.getInstance().queryEnablePositionById(idToEntityMap.keySet());
        if (PositionUtils.isArrayEmpty(dys)) {
            return;
        }
        // Each returned position carries its standard position id in stposition; rows that do not
        // map to a batch entity are skipped.
        for (DynamicObject dy : dys) {
            Long id = dy.getLong("stposition");
            ExtendedDataEntity entity = idToEntityMap.get(id);
            if (Objects.isNull(entity)) {
                continue;
            }
            String message = ResManager.loadKDString("\u7981\u7528\u5931\u8d25\uff0c\u6807\u51c6\u5c97\u4f4d\u5df2\u7ecf\u6709\u5728\u804c\u4eba\u5458\u4efb\u804c\u3002", "StandardPositionValidator_1",
                "hrmp-hbpm-opplugin");
            addFatalErrorMessage(entity, message);
            // Removing the entity after its first message means several matching positions produce
            // only one message per standard position.
            idToEntityMap.remove(id);
        }
    }
}
