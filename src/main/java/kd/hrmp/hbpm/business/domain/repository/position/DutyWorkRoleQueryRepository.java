package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 任职的工作角色查询
 */
public class DutyWorkRoleQueryRepository {

    private static final DutyWorkRoleQueryRepository INSTANCE = new DutyWorkRoleQueryRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");

    public static DutyWorkRoleQueryRepository getInstance() {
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
