/*
 * Records and publishes position change messages. saveMsgs writes one to-be-sent row per business
 * object, its JSON payload built at write time from the business object as then loaded; sendMsg
 * later pushes every to-be-sent row, and retrySend pushes rows a caller already holds. push
 * publishes each payload to the topic, records state, error and send time on each row, and saves
 * them all in one call.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;

/**
 * 岗位变动消息：事务内写入待推送记录，事务后推送并记录推送结果
 */
public class ChangeMsgServiceImpl implements ChangeMsgService {

    private static final Log LOGGER = LogFactory.getLog(ChangeMsgServiceImpl.class);

    public static final String MSG_ENTITY = "hbpm_positionchangemsg";

    public static final String STPOSITION_ENTITY = "hbpm_stposition";

    public static final String TOPIC = "hbpm_positionchange";

    /** 待推送 */
    public static final String SEND_STATE_TOBE = "0";

    /** 已推送 */
    public static final String SEND_STATE_SENT = "1";

    /** 推送失败 */
    public static final String SEND_STATE_FAILED = "2";

    private static final HRBaseServiceHelper MSG_HELPER = new HRBaseServiceHelper(MSG_ENTITY);

    /**
     * Writes one to-be-sent message per business object; bizEntity is the entity the boids belong to.
     */
    public void saveMsgs(String bizEntity, String operation, Map<Long, Date> boIdToBsed) {
        // An empty map writes nothing and skips the save call.
        if (boIdToBsed.isEmpty()) {
            return;
        }
        List<DynamicObject> msgs = boIdToBsed.entrySet().stream().map(entry -> {
            DynamicObject msg = MSG_HELPER.generateEmptyDynamicObject();
            msg.set("bizentity", bizEntity);
            msg.set("operation", operation);
            msg.set("boid", entry.getKey());
            msg.set("bsed", entry.getValue());
            msg.set("sendstate", SEND_STATE_TOBE);
            // The payload is built only after bizentity, operation, boid and bsed are set, because
            // getMsgParams reads them back from the message.
            msg.set("msgparams", getMsgParams(msg));
            return msg;
        }).collect(Collectors.toList());
        MSG_HELPER.save(msgs.toArray(new DynamicObject[0]));
    }

    @Override
    public void sendMsg() {
        // Rows in the failed state are not picked up here; they go out again only through
        // retrySend.
        DynamicObject[] msgs = MSG_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("sendstate", "=", SEND_STATE_TOBE)});
        if (msgs != null && msgs.length > 0) {
            push(msgs);
        }
    }

    @Override
    public String getMsgParams(DynamicObject msg) {
        String bizEntity = msg.getString("bizentity");
        long boId = msg.getLong("boid");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("entity", bizEntity);
        params.put("operation", msg.getString("operation"));
        params.put("boid", boId);
        // Only the date part of bsed is kept; the time of day is dropped.
        params.put("bsed", HRDateTimeUtils.format(msg.getDate("bsed"), "yyyy-MM-dd"));
        // A boid that is not found leaves number, name, enable and org out of the payload instead
        // of failing.
        DynamicObject bo = new HRBaseServiceHelper(bizEntity).loadSingle(boId);
        if (bo != null) {
            params.put("number", bo.getString("number"));
            params.put("name", bo.getString("name"));
            params.put("enable", bo.getString("enable"));
            // A standard position lists its admin orgs in entry rows and gets an adminorgs list;
            // any other entity gets a single adminorg id.
            if (STPOSITION_ENTITY.equals(bizEntity)) {
                params.put("adminorgs", bo.getDynamicObjectCollection("entryentity").stream()
                    .map(row -> row.getLong("adminorg.id")).collect(Collectors.toList()));
            } else {
                params.put("adminorg", bo.getLong("adminorg.id"));
            }
        }
        // The LinkedHashMap keeps the keys in insertion order in the JSON text.
        return JSON.toJSONString(params);
    }

    @Override
    public void retrySend(DynamicObject[] msgs) {
        if (msgs.length > 0) {
            push(msgs);
        }
    }

    private void push(DynamicObject[] msgs) {
        // The time is taken once, so every message in a batch gets the same sendtime.
        Date now = HRDateTimeUtils.getNowDate();
        for (DynamicObject msg : msgs) {
            // Only KDBizException is caught; any other exception ends the loop before the save
            // below.
            try {
                MessagePublisher.publish(TOPIC, msg.getString("msgparams"));
                msg.set("sendstate", SEND_STATE_SENT);
                msg.set("errormsg", null);
            } catch (KDBizException e) {
                // Sending runs after the commit: a failure is kept on the message for a retry.
                LOGGER.error("position change message send failed", e);
                msg.set("sendstate", SEND_STATE_FAILED);
                msg.set("errormsg", e.getMessage());
            }
            msg.set("sendtime", now);
        }
        // Sent and failed rows are saved together in one call after the loop.
        MSG_HELPER.save(msgs);
    }
}
