/*
 * Lists position template types through one shared instance and its helper.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Position template types (hbpm_positiontpltype).
 */
public class PositionTplTypeRepository {

    private static final PositionTplTypeRepository INSTANCE = new PositionTplTypeRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positiontpltype");

    private PositionTplTypeRepository() {
    }

    public static PositionTplTypeRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Every stored type, with its id and the given fields.
     */
    public DynamicObject[] getAllDyn(String selectFields) {
        // An empty filter array sets no condition, so every stored type is returned; selectFields
        // is joined after "id," and so must be given without a leading comma.
        return helper.query("id," + selectFields, new QFilter[0]);
    }
}
