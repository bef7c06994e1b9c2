package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 通用查询
 */
public class CommonQueryRepository {

    private static final CommonQueryRepository INSTANCE = new CommonQueryRepository();

    public static CommonQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Full objects of the entity by id; ids not found are left out.
     */
    public DynamicObject[] loadDyById(String entityNumber, Set<Long> ids) {
        return new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
