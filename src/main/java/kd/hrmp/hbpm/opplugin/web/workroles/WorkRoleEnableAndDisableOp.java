/*
 * Enables or disables work role records inside the operation transaction. The submitted entities'
 * ids are passed to changeEnableAndDisableStatus for "hbpm_workroleshr", together with an
 * effective date from the operation option.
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

/**
 * 启用和禁用的插件
 */
public class WorkRoleEnableAndDisableOp extends HRCoreBaseBillOp {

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
                // Passes true on "disable_api" and false on "enable_api"; other keys make no call.
                WorkRoleNewHisUtils.changeEnableAndDisableStatus("hbpm_workroleshr", boIdList, true, WorkRoleNewHisUtils.getEffectDateFromOption(getOption()));
                break;
            case "enable_api":
                WorkRoleNewHisUtils.changeEnableAndDisableStatus("hbpm_workroleshr", boIdList, false,WorkRoleNewHisUtils.getEffectDateFromOption(getOption()));
                break;
        }
    }
}
