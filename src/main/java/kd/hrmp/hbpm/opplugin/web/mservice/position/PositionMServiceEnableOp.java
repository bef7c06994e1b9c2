/*
 * Service operation that enables positions. Like the disable service, it swaps in a
 * PositionCommonValidatorHandler built with false. It checks status and the current reporting
 * loop, then sets the enable status of the entities to "1" inside the transaction.
 */
package kd.hrmp.hbpm.opplugin.web.mservice.position;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.opplugin.web.position.PositionCommonOp;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionStatusValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.IValidatorHandler;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionCommonValidatorHandler;

/*
  人力云接口提供服务，职位启用
 */
public class PositionMServiceEnableOp extends PositionCommonOp {

    @Override
    protected void registerValidators() {
        // The loop validator runs in current-data mode with checkCurrent(true), and no list is
        // shared with the other validators.
        validatorHandler.registerValidator(new PositionStatusValidator("enable"));
        validatorHandler.registerValidator(new PositionHisLoopValidator(null, "id").checkCurrent(true));
    }

    @Override
    protected boolean isCustomValidatorHandler() {
        return true;
    }

    @Override
    protected IValidatorHandler requireValidatorHandler() {
        return new PositionCommonValidatorHandler(false);
    }

    /**
     * Every data entity is passed to changePositionEnable with "1".
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        PositionServiceApplicationImpl positionServiceApplication = new PositionServiceApplicationImpl();
        positionServiceApplication.changePositionEnable(args.getDataEntities(), "1");
    }

}
