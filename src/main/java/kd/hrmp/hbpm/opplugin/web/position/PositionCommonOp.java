/*
 * Abstract base for position operations that collect validators through a shared
 * IValidatorHandler. During initialize, a subclass can swap in its own handler. In
 * onAddValidators, the subclass registers its validators first and a BosPositionValidator is
 * appended last. The handler's whole list is then copied into the operation. After the transaction
 * commits, pending change messages are sent and positions are synchronized.
 */
package kd.hrmp.hbpm.opplugin.web.position;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.opplugin.web.position.validate.BosPositionValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.IValidatorHandler;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionCommonValidatorHandler;

/**
 *  职位公用操作插件
 */
public abstract  class PositionCommonOp extends HRDataBaseOp {

    /**
     * The default handler is built with true. It is used unless initialize replaces it, so it must
     * be settled before onAddValidators reads it.
     */
    protected IValidatorHandler validatorHandler = new PositionCommonValidatorHandler(true);

    /**
     * The parent initialize is not called here. The handler swap happens only when the subclass
     * returns true from isCustomValidatorHandler.
     */
    @Override
    public void initialize(InitOperationArgs e) {
        if (isCustomValidatorHandler()) {
            validatorHandler = requireValidatorHandler();
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Subclass validators are registered first, so BosPositionValidator always comes last in
        // the handler's list.
        registerValidators();
        validatorHandler.registerValidator(new BosPositionValidator());
        List<AbstractValidator> validators = validatorHandler.getValidators();
        // The validators are added to the event only when the handler holds at least one. A null
        // or empty list adds nothing.
        if (!CollectionUtils.isEmpty(validators)) {
            e.getValidators().addAll(validators);
        }
    }

    /**
     * 是否自定义ValidatorHandler，默认false
     * */
    protected boolean isCustomValidatorHandler() {
        return false;
    }

    /**
     * 自定义ValidatorHandler其他参数
     * */
    protected IValidatorHandler requireValidatorHandler() {
        return validatorHandler;
    }

    protected abstract void registerValidators();

    /**
     * Messages are sent first, and then all positions are synchronized through the common sync
     * service.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        changeMsgServiceImpl.sendMsg();

        IBosPositionService.getInstance().commonSyncPositions();
    }
}
