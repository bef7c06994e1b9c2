package kd.hrmp.hbpm.business.domain.service.projectrole;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mq.MessagePublisher;

/**
 * 项目角色变更消息: tells the other apps which project roles changed.
 */
public class ProRoleMsgService {
    private static final String TOPIC = "hbpm_projectrole_change";
    private static final ProRoleMsgService INSTANCE = new ProRoleMsgService();

    public static ProRoleMsgService getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the changed roles with the main-head replacement, if any; nothing is sent when no role
     * changed.
     */
    public void sendProRoleChgMsg(List<Map<String, Object>> msgMapList, Long newMainDutyProRoleBoId, Long oldMainDutyProRoleBoId, Date effDate) {
        if (msgMapList == null || msgMapList.isEmpty()) {
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>(8);
        body.put("roles", msgMapList);
        body.put("newMainDutyProRoleBoId", newMainDutyProRoleBoId);
        body.put("oldMainDutyProRoleBoId", oldMainDutyProRoleBoId);
        body.put("effDate", effDate);
        MessagePublisher.publish(TOPIC, JSON.toJSONStringWithDateFormat(body, "yyyy-MM-dd"));
    }
}
