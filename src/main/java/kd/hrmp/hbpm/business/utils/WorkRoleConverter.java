package kd.hrmp.hbpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Maps project roles (by boid) to the current row of their work role.
 */
public class WorkRoleConverter {
    private final Map<Long, Long> boIdVsWorkRoleId = new HashMap<>(16);

    public WorkRoleConverter(List<Long> projectRoleBoIds) {
        DynamicObject[] workRoles = new HRBaseServiceHelper("hbpm_workroleshr").queryOriginalArray("id,boid",
                new QFilter[]{new QFilter("boid", "in", projectRoleBoIds), new QFilter("iscurrentversion", "=", "1")});
        for (DynamicObject workRole : workRoles) {
            boIdVsWorkRoleId.put(workRole.getLong("boid"), workRole.getLong("id"));
        }
    }

    /**
     * Project roles and work roles share one id space, so a role without a stored work role keeps
     * its own boid.
     */
    public Long getWorkRoleId(Long projectRoleBoId) {
        return boIdVsWorkRoleId.getOrDefault(projectRoleBoId, projectRoleBoId);
    }
}
