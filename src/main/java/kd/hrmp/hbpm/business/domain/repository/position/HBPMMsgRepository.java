/*
 * Finds position change messages that may be pushed again, using the same message entity and
 * send-state codes that ChangeMsgServiceImpl writes.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;

/**
 * 岗位变动消息查询
 */
public class HBPMMsgRepository {

    private static final HBPMMsgRepository INSTANCE = new HBPMMsgRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ChangeMsgServiceImpl.MSG_ENTITY);

    public static HBPMMsgRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Full message rows of the given ids that may be sent again: to be sent or failed.
     */
    public DynamicObject[] queryRetryMsgsById(List<Long> ids) {
        // Ids whose message was already sent are filtered out, so the result can be shorter than
        // ids; whole objects are loaded so their state can be changed and saved.
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids),
            new QFilter("sendstate", "in", new String[]{ChangeMsgServiceImpl.SEND_STATE_TOBE, ChangeMsgServiceImpl.SEND_STATE_FAILED})});
    }
}
