/*
 * Checks role plans on save only and stops at the first failing plan with a KDBizException. Every
 * plan needs at least one roleentryentity row. A default plan needs exactly one row whose
 * ismainhead equals "1".
 */
package kd.hrmp.hbpm.opplugin.web.projectrole.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

public class RolePlanValidate extends HRDataBaseValidator implements ProjectRoleConstants {

    @Override
    public void validate() {
        super.validate();
        String operateKey = getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            saveValidate();
        }
    }

    private void saveValidate() {
        for (ExtendedDataEntity data : this.getDataEntities()) {
            DynamicObject dataEntity = data.getDataEntity();
            boolean isDefaultPlan = dataEntity.getBoolean("isdefaultplan");
            DynamicObjectCollection objectCollection = dataEntity.getDynamicObjectCollection("roleentryentity");
            // A plan with no role rows fails, whether or not it is a default.
            if(objectCollection.size()==0){
                throw new KDBizException(ResManager.loadKDString("至少包含一名角色，请修改。", "RolePlanValidate_0", "hrmp-hbpm-opplugin"));
            }
            if (isDefaultPlan) {
                // Only rows whose value equals the string "1" count. For example, two rows marked
                // main head give 2, and the save fails.
                long count = objectCollection.stream().filter(s -> "1".equals(s.get("ismainhead"))).count();
                if (count != 1) {
                    throw new KDBizException(ResManager.loadKDString("默认方案下必须有且仅有一个主负责人角色，请修改。", "RolePlanValidate_1", "hrmp-hbpm-opplugin"));
                }
            }
        }
    }
}
