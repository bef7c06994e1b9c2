/*
 * Reads the current version of standard positions by business object id.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 标准岗位查询
 */
public class StandardPositionRepository {

    private static final StandardPositionRepository INSTANCE = new StandardPositionRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");

    public static StandardPositionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The current record of each boid.
     */
    public DynamicObject[] queryCurrentBoStdPositionByBoId(List<Long> boIds) {
        QFilter[] filters = {new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "1")};
        // Only the current-version flag is checked, not enable or datastatus, so disabled standard
        // positions come back too; a boid without a current row is simply absent from the result.
        return serviceHelper.query("id,boid,createorg,ctrlstrategy", filters);
    }
}
