/*
 * Reads single project role rows by id for callers that need their stored field values.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目角色查询
 */
public class ProjectRoleQueryRepository {

    private static final ProjectRoleQueryRepository INSTANCE = new ProjectRoleQueryRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_projectroles");

    public static ProjectRoleQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * The stored row with this id, or null.
     */
    public DynamicObject queryOriginalOneById(String selectFields, long id) {
        DynamicObject[] rows = serviceHelper.queryOriginalArray(selectFields, new QFilter[]{new QFilter("id", "=", id)});
        // Id is the key, so at most one row matches; an unknown id gives null rather than an
        // exception, and callers have to check for it.
        return rows.length == 0 ? null : rows[0];
    }
}
