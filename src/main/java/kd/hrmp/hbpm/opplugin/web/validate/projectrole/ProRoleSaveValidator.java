/*
 * Validates a project role save, with a name validity check that gates everything else. If that
 * check fails, the message is attached to the current entity and validation stops. Otherwise it
 * checks number uniqueness and name repeats among the project team's roles. It then checks parent,
 * common dates, main leader, subordinate relation and collaboration, in that order.
 */
package kd.hrmp.hbpm.opplugin.web.validate.projectrole;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper;

/**
 * 项目角色保存校验
 */
public class ProRoleSaveValidator extends ProRoleBaseValidator {

    @Override
    public void validate() {
        LOG.info("ProRoleSaveValidator.validate is start.");
        initBaseData();

        // 判空
        if (this.extendedDataEntities.length == 0) {
            return;
        }

        // 基础数据校验
        checkNameValidity();
        if (!ObjectUtils.isEmpty(nameValidityErrMsgSb)) {
            addErrorMessage(this.extendedDataEntity, nameValidityErrMsgSb.toString());
            // Returning here skips the team role lookup and every numbered check, so only the name
            // error is reported for this save.
            return;
        }

        // 根据项目团队查找普通&主负责角色，用于名称校验
        Map<Long, List<DynamicObject>> proRoleByProTeamMap = ProjectRoleValidateHelper.getProRoleByProTeam(proTeamIdSet);

        // 1.编号校验
        boolean isExist = ProjectRoleValidateHelper.isExistProRoleNumber(numberSet, proRoleDyn.getLong("id"));
        checkNumberUnique(isExist);

        // 2.名称校验
        checkNameRepeat(proRoleByProTeamMap);

        // 3.项目角色父级校验
        checkParentValidity();
        // 4.通用日期字段校验
        checkCommonDateValidity();
        // 5.主负责角色校验
        checkMainLeader();
        // 6.直属关系校验
        checkSubordinateRelValidity();
        // 7.工作协同校验
        checkCollaborationValidity();
        // 8.工作协同域日期校验
        checkCoopRelDateValidity();

        LOG.info("ProRoleSaveValidator.validate is end,proRoleDyn.number={}", this.proRoleDyn.getString("number"));
    }


    @Override
    protected void initBaseData() {
        // Adds nothing to the base behaviour and only delegates.
        super.initBaseData();
    }

    @Override
    protected String getAddAnotherLeaderMsg() {
        // Matches the change validator's message, but asks for today's establishment date instead
        // of the effective date; %s is filled by the caller.
        return ResManager.loadKDString("%s：替换原主负责角色，设立日期请选择今天。", "ProRoleBaseValidator_15", "hrmp-hbpm-opplugin");
    }
}
