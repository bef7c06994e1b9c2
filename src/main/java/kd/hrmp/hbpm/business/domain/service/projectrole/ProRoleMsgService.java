package kd.hrmp.hbpm.business.domain.service.projectrole;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.service.projectrole.ProjRoleChangeEvent;

/**
 * 项目角色变更消息: tells the other apps which project roles changed. Runs after the transaction; each
 * message is kept as a row with its send state ("1" sent, "2" failed).
 */
public class ProRoleMsgService {
    private static final Log LOGGER = LogFactory.getLog(ProRoleMsgService.class);
    private static final String TOPIC = "hbpm_projectrole_change";
    private static final ProRoleMsgService INSTANCE = new ProRoleMsgService();
    private final HRBaseServiceHelper msgHelper = new HRBaseServiceHelper("hbpm_projrolemsg");

    public static ProRoleMsgService getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the change events written in the transaction, then the changed roles with the main-head
     * replacement, if any; no role message when no role changed.
     */
    public void sendProRoleChgMsg(List<Map<String, Object>> msgMapList, Long newMainDutyProRoleBoId, Long oldMainDutyProRoleBoId, Date effDate) {
        ProjRoleChangeEvent.getInstance().sendEvents();
        if (msgMapList == null || msgMapList.isEmpty()) {
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>(8);
        body.put("roles", msgMapList);
        body.put("newMainDutyProRoleBoId", newMainDutyProRoleBoId);
        body.put("oldMainDutyProRoleBoId", oldMainDutyProRoleBoId);
        body.put("effDate", effDate);
        DynamicObject msg = msgHelper.generateEmptyDynamicObject();
        msg.set("msgparams", JSON.toJSONStringWithDateFormat(body, "yyyy-MM-dd"));
        send(msg, TOPIC, msg.getString("msgparams"));
        msgHelper.saveOne(msg);
    }

    /**
     * Publishes the body and notes the outcome on the row; a failed send is kept there, not thrown.
     */
    public static void send(DynamicObject row, String topic, String body) {
        try {
            MessagePublisher.publish(topic, body);
            row.set("sendstate", "1");
        } catch (KDBizException e) {
            LOGGER.error("project role message send failed", e);
            row.set("sendstate", "2");
            row.set("errormsg", e.getMessage());
        }
    }
}
