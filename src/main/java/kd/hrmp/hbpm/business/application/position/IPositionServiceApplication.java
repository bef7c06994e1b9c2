package kd.hrmp.hbpm.business.application.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 职位服务（新增、调档）
 */
public interface IPositionServiceApplication {

    /**
     * Saves new positions as new business objects. The result holds the written version rows under "hisVersions".
     */
    Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, Object> params);

    /**
     * Writes each position as a version effective on its bsed and returns the written version rows.
     */
    DynamicObject[] changePosition(List<DynamicObject> positions, boolean recordMsg);

    /**
     * The same dated change for integration positions, without change messages.
     */
    DynamicObject[] integrationChangePosition(List<DynamicObject> positions);
}
