/*
 * Produces disable messages for standard positions. Each position is keyed by its business object
 * id and dated today, then stored through ChangeMsgServiceImpl under the standard-position entity,
 * and the pending messages are pushed straight away.
 */
package kd.hrmp.hbpm.business.service.position;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * 标准岗位消息
 */
public class StandardPositionMsgService {

    private StandardPositionMsgService() {
    }

    /**
     * Writes one disable message per standard position and pushes it at once, through the change messages.
     */
    public static void sendStandardPositionDisableMsg(DynamicObject[] stPositions) {
        Date today = PositionUtils.getCurrentDate();
        Map<Long, Date> boIdToBsed = new LinkedHashMap<>(stPositions.length);
        for (DynamicObject stPosition : stPositions) {
            long boId = stPosition.getLong("boid");
            // A row with boid 0 is keyed by its own id; two rows with the same key keep one map
            // entry, so they yield one message.
            boIdToBsed.put(boId == 0L ? stPosition.getLong("id") : boId, today);
        }
        ChangeMsgServiceImpl changeMsgService = new ChangeMsgServiceImpl();
        changeMsgService.saveMsgs(ChangeMsgServiceImpl.STPOSITION_ENTITY, "disable", boIdToBsed);
        // sendMsg works on all messages still to be sent, so unsent messages saved earlier go out
        // along with these.
        changeMsgService.sendMsg();
    }
}
