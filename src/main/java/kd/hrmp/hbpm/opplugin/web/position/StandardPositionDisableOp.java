/*
 * Disables standard positions: each selected row is checked by StandardPositionValidator and has
 * its admin org field loaded. After the operation's transaction ends, the rows are passed to
 * StandardPositionMsgService, which sends the disable message. Shared HR base-data handling comes
 * from the parent operation.
 */
package kd.hrmp.hbpm.opplugin.web.position;

import java.util.List;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;
import kd.hrmp.hbpm.business.service.position.StandardPositionMsgService;
import kd.hrmp.hbpm.opplugin.web.position.validate.StandardPositionValidator;

/**
 * @Description:标准岗位禁用
 * @Program: kd.hrmp.hbpm.opplugin.web.position.StandardPositionDisableOp
 */
public class StandardPositionDisableOp extends HRBaseDataOp {

    private static final Log logger = LogFactory.getLog(StandardPositionDisableOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new StandardPositionValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        List<String> changeFields = preparePropertysEventArgs.getFieldKeys();
        // Adds adminorg to the fields loaded for each row, so the validator and the message step
        // can read it.
        changeFields.add("adminorg");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The parent's end-of-transaction handling runs first. The message is sent only after it,
        // using the same entities the operation processed.
        super.endOperationTransaction(e);
        logger.info("StandardPositionDisableOp endOperationTransaction sendMsg start");
        StandardPositionMsgService.sendStandardPositionDisableMsg(e.getDataEntities());
        logger.info("StandardPositionDisableOp endOperationTransaction sendMsg end");
    }
}
