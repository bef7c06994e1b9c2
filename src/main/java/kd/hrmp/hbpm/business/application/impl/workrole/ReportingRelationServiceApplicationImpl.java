package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 汇报关系应用服务: writes history versions of reporting relations.
 */
public class ReportingRelationServiceApplicationImpl {
    private static final String ENTITY = "hbpm_reportingrelation";

    /**
     * Writes the changed relations as new versions effective on their bsed, stamped with the given
     * init status.
     */
    public void changeReportRelationsProp(String initStatus, List<DynamicObject> relations) {
        for (DynamicObject relation : relations) {
            relation.set("initstatus", initStatus);
            // the end date and source version follow from the effective date
            relation.set("bsled", null);
            relation.set("sourcevid", 0L);
        }
        WorkRoleNewHisUtils.newHisBatchSave(relations);
    }

    /**
     * Enables ("enable") or disables ("disable") the relations from effectDate on.
     */
    public void enableOrDisableReportRelations(List<DynamicObject> relations, String operate, Date effectDate) {
        List<Long> boIds = relations.stream().map(relation -> relation.getLong("boid")).collect(Collectors.toList());
        WorkRoleNewHisUtils.changeEnableAndDisableStatus(ENTITY, boIds, "disable".equals(operate), effectDate);
    }

    /**
     * Creates the relations as new business objects; their new boid is set on them.
     */
    public void addReportRelations(List<DynamicObject> relations) {
        WorkRoleNewHisUtils.setNewId(relations);
        WorkRoleNewHisUtils.newHisBatchSave(relations);
    }
}
