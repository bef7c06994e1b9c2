package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 岗位查询
 */
public class PositionQueryRepository {

    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_position");

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    private static QFilter currentFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /**
     * Current records with the given numbers, full objects.
     */
    public DynamicObject[] queryPositionByNumbers(Set<String> numbers) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("number", "in", numbers), currentFilter()});
    }

    /**
     * Enabled current sub positions of the given parents, whatever their datastatus.
     */
    public DynamicObject[] querySubPositions(List<Long> parentIds) {
        QFilter[] filters = {new QFilter("parent.id", "in", parentIds), currentFilter(), new QFilter("enable", "=", "1")};
        return serviceHelper.query("id,boid,number,parent,datastatus", filters);
    }

    /**
     * Enabled current positions that reference the given standard positions.
     */
    public DynamicObject[] queryEnablePositionById(Set<Long> stPositionIds) {
        QFilter[] filters = {new QFilter("stposition.id", "in", stPositionIds), currentFilter(), new QFilter("enable", "=", "1")};
        return serviceHelper.query("id,stposition", filters);
    }

    /**
     * Current effecting record of each boid; id, boid, number and name are always selected.
     */
    public DynamicObject[] queryCurEffectingPosition(List<Long> boIds, String selectFields) {
        QFilter[] filters = {new QFilter("boid", "in", boIds), currentFilter(), new QFilter("datastatus", "=", "1")};
        return serviceHelper.query("id,boid,number,name," + selectFields, filters);
    }

    /**
     * To-be-effective versions of the given business objects.
     */
    public DynamicObject[] queryPositionFutureVersion(List<Long> boIds) {
        QFilter[] filters = {new QFilter("boid", "in", boIds), new QFilter("datastatus", "=", "0")};
        return serviceHelper.query("id,boid", filters);
    }

    /**
     * Stored records with the given ids, full objects.
     */
    public DynamicObject[] queryPositionBaseInfo(List<Long> ids) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
