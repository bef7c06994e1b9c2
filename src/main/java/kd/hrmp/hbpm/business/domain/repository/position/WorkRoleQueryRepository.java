package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 工作角色查询
 */
public class WorkRoleQueryRepository {

    private static final WorkRoleQueryRepository INSTANCE = new WorkRoleQueryRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");

    public static WorkRoleQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The history version rows (not the main rows) of the given business objects, by boid and bsed.
     */
    public DynamicObject[] queryPositionHisVersion(Set<Long> boIds) {
        QFilter[] filters = {new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "0")};
        return serviceHelper.query("id,boid,bsed,bsled,datastatus", filters, "boid,bsed");
    }
}
