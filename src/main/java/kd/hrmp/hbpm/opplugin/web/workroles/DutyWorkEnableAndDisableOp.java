/*
 * Enables or disables duty work role records inside the operation transaction. The ids of the
 * submitted entities are passed to changeEnableAndDisableStatus for "hbpm_dutyworkroles", with an
 * effective date read from the operation option.
 */
package kd.hrmp.hbpm.opplugin.web.workroles;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

import org.apache.commons.lang.ArrayUtils;

public class DutyWorkEnableAndDisableOp extends HRCoreBaseBillOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (ArrayUtils.isEmpty(dataEntities)){
            return;
        }
        // 获取数据id
        List<Long> boIdList = Arrays.stream(dataEntities).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        // 操作类型
        String operationKey = e.getOperationKey();
        switch (operationKey){
            case "disable_api":
                // The flag is true for "disable_api" and false for "enable_api"; any other key
                // leaves the records untouched.
                WorkRoleNewHisUtils.changeEnableAndDisableStatus("hbpm_dutyworkroles", boIdList, true, WorkRoleNewHisUtils.getEffectDateFromOption(getOption()));
                break;
            case "enable_api":
                WorkRoleNewHisUtils.changeEnableAndDisableStatus("hbpm_dutyworkroles", boIdList, false,WorkRoleNewHisUtils.getEffectDateFromOption(getOption()));
                break;
        }
    }
}
