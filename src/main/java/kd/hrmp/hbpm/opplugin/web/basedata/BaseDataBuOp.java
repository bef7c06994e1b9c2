/*
 * Operation plugin for base data that keeps every validator the parent registers and then adds a
 * CtrlStrategyValidator to the same operation.
 */
package kd.hrmp.hbpm.opplugin.web.basedata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.CtrlStrategyValidator;

public class BaseDataBuOp extends HRDataBaseOp {

    /**
     * 根据实体设置校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new CtrlStrategyValidator());
    }
}
