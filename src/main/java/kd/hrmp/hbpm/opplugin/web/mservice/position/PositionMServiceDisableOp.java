/*
 * Service operation that disables positions. It opts into a custom validator handler, so the
 * common base class replaces its default handler with one built with false during initialize. It
 * registers status, sub-user, sub and future checks. Inside the transaction it sets the enable
 * status of the entities to "0".
 */
package kd.hrmp.hbpm.opplugin.web.mservice.position;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.opplugin.web.position.PositionCommonOp;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionDisableFutureValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionDisableSubValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionStatusValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionSubUsersValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.IValidatorHandler;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionCommonValidatorHandler;

/*
  人力云接口提供服务，职位停用
 */
public class PositionMServiceDisableOp extends PositionCommonOp {

    /**
     * Three validators receive the "disable" key. PositionDisableFutureValidator is built with its
     * no-argument constructor instead.
     */
    @Override
    protected void registerValidators() {
        validatorHandler.registerValidator(new PositionStatusValidator("disable"));
        validatorHandler.registerValidator(new PositionSubUsersValidator("disable"));
        validatorHandler.registerValidator(new PositionDisableSubValidator("disable"));
        validatorHandler.registerValidator(new PositionDisableFutureValidator());
    }

    /**
     * Returning true makes PositionCommonOp.initialize install the handler from
     * requireValidatorHandler before any validators are registered.
     */
    @Override
    protected boolean isCustomValidatorHandler() {
        return true;
    }

    /**
     * A new handler built with false replaces the default one, which the base class builds with
     * true.
     */
    @Override
    protected IValidatorHandler requireValidatorHandler() {
        return new PositionCommonValidatorHandler(false);
    }

    /**
     * Every data entity in the transaction is passed to changePositionEnable with "0".
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        PositionServiceApplicationImpl positionServiceApplication = new PositionServiceApplicationImpl();
        positionServiceApplication.changePositionEnable(args.getDataEntities(), "0");
    }

}
