/*
 * Enables or disables reporting relation records inside the operation transaction. The submitted
 * entities' ids go to changeEnableAndDisableStatus for "hbpm_reportingrelation", with an effective
 * date read from the operation option.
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
 * 汇报关系操作插件
 */
public class ReportRelationEnableAndDisableOp extends HRCoreBaseBillOp {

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
                // true marks a disable and false an enable; keys other than these two do nothing.
                WorkRoleNewHisUtils.changeEnableAndDisableStatus("hbpm_reportingrelation", boIdList, true, WorkRoleNewHisUtils.getEffectDateFromOption(getOption()));
                break;
            case "enable_api":
                WorkRoleNewHisUtils.changeEnableAndDisableStatus("hbpm_reportingrelation", boIdList, false, WorkRoleNewHisUtils.getEffectDateFromOption(getOption()));
                break;
        }
    }
}
