package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * 汇报关系查询
 */
public class ReportingrelationQueryRepository {

    private static final ReportingrelationQueryRepository INSTANCE = new ReportingrelationQueryRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");

    public static ReportingrelationQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The current, enabled cooperation (non-administrative) relations of the given roles, one main
     * row per relation, loaded whole so that they can be changed and saved as new versions.
     */
    public DynamicObject[] queryNonAdministrativeRelationByDutyRoleIds(List<Long> roleIds) {
        QFilter[] filters = {new QFilter("role", "in", roleIds), new QFilter("iscurrentversion", "=", "1"),
                new QFilter("enable", "=", "1"), new QFilter("reporttype", "!=", ProjectRoleConstants.ADMIN_REPORT_TYPE_ID)};
        return serviceHelper.loadDynamicObjectArray(filters);
    }

    /**
     * The history version rows (not the main rows) of the given business objects, by boid and bsed.
     */
    public DynamicObject[] queryPositionHisVersion(Set<Long> boIds) {
        QFilter[] filters = {new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "0")};
        return serviceHelper.query("id,boid,bsed,bsled,datastatus", filters, "boid,bsed");
    }
}
