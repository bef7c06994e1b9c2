/*
 * Validates a project role change by running checks chosen by operation key, then a shared set of
 * checks for every key. For "save_change", a name validity failure aborts at once with an
 * exception. Otherwise it goes on to check number, name, main leader and item effective date. For
 * "save_coop_change", only the collaboration domain checks run first. The parent, common date,
 * subordinate, collaboration cycle and availability checks then run whatever the key is.
 */
package kd.hrmp.hbpm.opplugin.web.validate.projectrole;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper;

/**
 * 项目角色变更校验器
 */
public class ProRoleChgValidator extends ProRoleBaseValidator {

    @Override
    public void validate() {
        LOG.info("ProRoleChgValidator.validate is start.");
        // initBaseData is called before the empty check, so it runs even when there are no
        // entities to validate.
        initBaseData();

        // 判空
        if (this.extendedDataEntities.length == 0) {
            return;
        }

        // 变更校验
        String operateKey = getOperateKey();
        if (HRStringUtils.equals("save_change", operateKey)) {
            // 基础数据校验
            checkNameValidity();
            if (!ObjectUtils.isEmpty(nameValidityErrMsgSb)) {
                // A change throws here, while the save validator records the message and returns.
                // No later check and no end log run after this throw.
                throw new KDBizException(nameValidityErrMsgSb.toString());
            }

            Map<Long, List<DynamicObject>> proRoleByProTeamMap = ProjectRoleValidateHelper.getProRoleByProTeam(proTeamIdSet);

            // 1.编号校验
            boolean isExist = ProjectRoleValidateHelper.isExistProRoleNumber(numberSet, proRoleDyn.getLong("id"));
            checkNumberUnique(isExist);

            // 2.名称校验
            checkNameRepeat(proRoleByProTeamMap);

            // 3.主负责角色校验
            checkMainLeader();

            // 4.明细条目生效日期校验
            checkProRoleItemChgCurEffDate();
        }
        // 变更协同域校验
        else if (HRStringUtils.equals("save_coop_change", operateKey)) {
            checkCollaborationValidity();
            checkCoopRelDateValidity();
        }

        // 5.项目角色父级校验
        checkParentValidity();
        // 6.通用日期字段校验
        checkCommonDateValidity();
        // 7.直属关系校验
        checkSubordinateRelValidity();
        // 8.工作协同校验
        checkCollaborationCycle();
        // 9.可用性校验
        checkAvailability();

        LOG.info("ProRoleChgValidator.validate is end,proRoleDyn.number={}", this.proRoleDyn.getString("number"));
    }

    @Override
    protected String getAddAnotherLeaderMsg() {
        // The %s placeholder is left for the caller to fill. This text asks for today's effective
        // date when the original main leader role is replaced.
        return ResManager.loadKDString("%s：替换原主负责角色，生效日期请选择今天。", "ProRoleBaseValidator_16", "hrmp-hbpm-opplugin");
    }


}
