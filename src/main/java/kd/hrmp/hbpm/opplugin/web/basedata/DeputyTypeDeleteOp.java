/*
 * Operation plugin for deputy position types that tells the delete operation to skip reference
 * checks against the position-related entities listed in its option.
 */
package kd.hrmp.hbpm.opplugin.web.basedata;

import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
  * 副岗类型
  */
public class DeputyTypeDeleteOp extends HRDataBaseOp {


    /**
     * 增加要忽略的实体
     */
    @Override
    public void initialize(InitOperationArgs initOperationArgs) {
        super.initialize(initOperationArgs);
        // The option is set after the parent has initialized, so this comma-separated list of
        // eight entity keys is the value the operation sees under "ignorerefentityids".
        this.getOption().setVariableValue("ignorerefentityids", "homs_position,homs_positionbill,hbpm_positioninit,"
                + "homs_subposition,hbpm_positionlist,hbpm_orgpositionlist,homs_positionhis,homs_positionchangerecord");
    }
}
