/*
 * Checks a batch of project roles before they are disabled, using the effective date passed in the
 * operation variable "bsed" and a fresh query of each role's stored state. A role that is not
 * stored as enabled gets a fatal error. Each enabled role must have an effective date on or after
 * the last date derived from its stored record and its cooperation records. The batch then goes
 * through three helper checks: each team keeps a lead role, no enabled subordinate roles remain,
 * and the role has no members. Every check adds its messages to the matching entity and does not
 * stop the checks after it.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleBusiness;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * @description: 项目角色禁用操作校验器
 */
public class ProjectRoleDisableValidator extends HRDataBaseValidator implements ProjectRoleConstants {

    private static final Log LOG = LogFactory.getLog(ProjectRoleDisableValidator.class);
    /**
     * Resource project passed to ResManager for the "already disabled" message; the other messages
     * pass the same literal directly.
     */
    private static final String SYSTEM_TYPE = "hrmp-hbpm-opplugin";

    @Override
    public void validate() {
        super.validate();
        Map<String, String> variables = this.getOption().getVariables();
        // The variable carries epoch milliseconds; a missing or non-numeric value makes
        // Long.parseLong throw before any check runs.
        String effDateStr = variables.get("bsed");
        Date effDate = new Date(Long.parseLong(effDateStr));
        // This passes through the same helper as the stored date below, so both sides of the
        // comparison are normalised the same way.
        effDate = ProjectRoleValidateHelper.formatDateYYYYMMDD(effDate);


        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // One pass builds four lookups: by number for helper results that come back keyed by
        // number, by id for the member check, the id list for the query, and id to name for the
        // member check. If two entities share a key, the later one replaces the earlier in these
        // maps.
        Map<String, ExtendedDataEntity> dynMap = new HashMap<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> idDynMap = new HashMap<>(dataEntities.length);
        List<Long> ids = new ArrayList<>(dataEntities.length);
        Map<Long, String> idNameMap = new HashMap<>(dataEntities.length);
        Arrays.stream(dataEntities).forEach(dyn -> {
            DynamicObject dy = dyn.getDataEntity();
            dynMap.put(dy.getString("number"), dyn);
            idDynMap.put(dy.getLong("id"), dyn);
            ids.add(dy.getLong("id"));
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
        });
        // Enable state and bsed are read from the stored rows rather than the submitted entities,
        // so the checks see what is currently saved.
        DynamicObject[] proRoleDynArr = ProjectRoleValidateHelper.PR_SERVICE_HELPER.queryOriginalArray("id,name,number,isdutypers,bsed,enable,projteam.name",
                new QFilter[]{new QFilter("id", "in", ids)});

        Set<Long> enableRoleIdSet = new HashSet<>(proRoleDynArr.length);
        Map<Long, DynamicObject> proRoleMap = new HashMap<>(proRoleDynArr.length);
        Arrays.stream(proRoleDynArr).forEach(dyn -> {
            Long id = dyn.getLong("id");
            // Only the exact string "1" marks a role as enabled; ids that the query does not
            // return are also left out of this set.
            if (HRStringUtils.equals("1", dyn.getString("enable"))){
                enableRoleIdSet.add(id);
            }
            proRoleMap.put(id, dyn);
        });
        String curEffDateMsg = ResManager.loadKDString("%1$s：生效日期应晚于或等于当前生效日期%2$s，请修改。", "ProjectRoleDisableValidator_4", "hrmp-hbpm-opplugin", new Object[0]);
        // Cooperation data is loaded only for the enabled roles, since only those reach the
        // timeline check below.
        Map<Long, DynamicObject> proRoleCoopLastEffDynMap = ProjectRoleValidateHelper.getProRoleCoopLastEffDynMap(enableRoleIdSet);
        for (ExtendedDataEntity data : dataEntities){
            Long id = data.getDataEntity().getLong("id");
            // 校验状态：数据状态为已禁用
            if (!enableRoleIdSet.contains(id)){
                addFatalErrorMessage(data, ResManager.loadKDString("数据已为禁用状态。", "ProjectRoleDisableValidator_0", SYSTEM_TYPE, new Object[0]));
            } else {
                // 项目角色/项目班子时间线校验
                DynamicObject proRoleDyDb = proRoleMap.get(id);
                Date bseDate = proRoleDyDb.getDate("bsed");
                // The stored bsed and the records from getProRoleAndCoopLastEffDynMap go to the
                // helper, and its result becomes the lower bound for the new effective date.
                bseDate = ProjectRoleValidateHelper.getProRoleAndCoopLastDate(proRoleCoopLastEffDynMap, id, bseDate);
                bseDate = ProjectRoleValidateHelper.formatDateYYYYMMDD(bseDate);
                // Date.before is strict, so an effective day equal to the bound passes; a day
                // earlier than the bound adds an error showing the role number and the bound as
                // yyyy-MM-dd.
                if (effDate.before(bseDate) && HRStringUtils.equals("1", proRoleDyDb.getString("enable"))){
                    addErrorMessage(data, String.format(Locale.ROOT, curEffDateMsg, proRoleDyDb.getString("number"),HRDateTimeUtils.format(bseDate, "yyyy-MM-dd")));
                }
            }
        }
        // 校验：项目团队中至少需要有一个主负责角色
        List<String> oneLeaders = ProjectRoleValidateHelper.disableCheckOneLeader(proRoleDynArr);
        String oneLeadersClues = ResManager.loadKDString("%1$s，项目团队中至少需要有一个主负责角色。", "ProjectRoleDisableValidator_1", "hrmp-hbpm-opplugin", new Object[0]);
        for (String oneLeader : oneLeaders) {
            // Each helper entry has the form "number;text": the number finds the entity in dynMap
            // and the text fills the message placeholder.
            String[] split = oneLeader.split(";");
            addErrorMessage(dynMap.get(split[0]), String.format(Locale.ROOT, oneLeadersClues, split[1]));
        }
        // 校验：是否有启用的下级角色
        List<String> slaves = ProjectRoleValidateHelper.disableCheckSlave(proRoleDynArr);
        String slavesClues = ResManager.loadKDString("%s：有启用的下级角色时无法禁用。", "ProjectRoleDisableValidator_2", "hrmp-hbpm-opplugin", new Object[0]);
        for (String slave : slaves) {
            String[] split = slave.split(";");
            addErrorMessage(dynMap.get(split[0]), String.format(Locale.ROOT, slavesClues, split[1]));
        }
        // 校验：项目角色是否有成员
        Map<Long, StringBuilder> idTipMap = ProjectRoleBusiness.validProjectRoleMembers(idNameMap);
        // Each entry's accumulated text becomes one error message on the entity with that id.
        idTipMap.forEach((k,v)->addErrorMessage(idDynMap.get(k), v.toString()));

        LOG.info("ProjectRoleDisableValidator.validate end===");

    }
}
