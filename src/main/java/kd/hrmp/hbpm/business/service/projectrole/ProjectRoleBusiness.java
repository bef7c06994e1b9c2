package kd.hrmp.hbpm.business.service.projectrole;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目角色业务
 */
public class ProjectRoleBusiness {

    /**
     * 校验：项目角色是否有成员. Role id to message, only for roles that have a current, enabled
     * member (a duty work role of the role that is effecting or to be effective).
     */
    public static Map<Long, StringBuilder> validProjectRoleMembers(Map<Long, String> idToName) {
        Map<Long, StringBuilder> tipMap = new HashMap<>(idToName.size());
        if (idToName.isEmpty()) {
            return tipMap;
        }
        QFilter filter = new QFilter("workrole.id", "in", idToName.keySet()).and("iscurrentversion", "=", "1")
            .and("enable", "=", "1").and("datastatus", "in", new String[]{"0", "1"});
        DynamicObject[] members = new HRBaseServiceHelper("hbpm_dutyworkroles").queryOriginalArray("workrole.id", new QFilter[]{filter});
        String msg = ResManager.loadKDString("%s: the project role has members and cannot be disabled.", "ProjectRoleBusiness_0",
            "hrmp-hbpm-business");
        for (DynamicObject member : members) {
            long roleId = member.getLong("workrole.id");
            tipMap.computeIfAbsent(roleId, k -> new StringBuilder(String.format(msg, idToName.get(k))));
        }
        return tipMap;
    }
}
