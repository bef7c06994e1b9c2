package kd.hrmp.hbpm.business.domain.service.position;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 岗位变动消息
 */
public interface ChangeMsgService {

    /**
     * Pushes every message still to be sent and records the outcome on it.
     */
    void sendMsg();

    /**
     * Builds the payload of a message from its record.
     */
    String getMsgParams(DynamicObject msg);

    /**
     * Pushes the given messages again and records the outcome on them.
     */
    void retrySend(DynamicObject[] msgs);
}
