/*
 * Operation plugin for position change messages. It loads the send state field and validates the
 * selected messages. For the "retrysend" operation only, it queries the retry messages by the
 * selected ids, builds any missing message parameters, and resends them through the change message
 * service.
 */
package kd.hrmp.hbpm.opplugin.web.position;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.domain.repository.position.HBPMMsgRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionChangeMsgValidator;

/**
 * 变更消息操作插件
 */
public class PositionChangeMsgOp extends HRDataBaseOp {

    /**
     * The sendstate field is added so it is loaded on each message for the validator and the
     * operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("sendstate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new PositionChangeMsgValidator());
    }

    /**
     * The work runs only when the operation key is "retrysend". Any other key leaves only the
     * parent's transaction handling.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        super.beginOperationTransaction(evt);

        if (evt.getOperationKey().equals("retrysend")){
            DynamicObject[] msgs = evt.getDataEntities();
            List<Long> msgIds = Arrays.stream(msgs).map(msg -> msg.getLong("id")).collect(Collectors.toList());
            // The messages are queried again by id instead of using the entities passed to the
            // operation. These re-queried objects are the ones that get filled in and resent.
            DynamicObject[] retryMsgs = HBPMMsgRepository.getInstance().queryRetryMsgsById(msgIds);

            ChangeMsgService msgService = new ChangeMsgServiceImpl();
            for (DynamicObject msg : retryMsgs) {
                // Parameters are built only for messages whose msgparams is empty, so values
                // already stored are kept as they are.
                if (HRStringUtils.isEmpty(msg.getString("msgparams"))){
                    msg.set("msgparams", msgService.getMsgParams(msg));
                }
            }
            // All queried messages are resent in one call after their parameters have been filled.
            msgService.retrySend(retryMsgs);
        }
    }
}
