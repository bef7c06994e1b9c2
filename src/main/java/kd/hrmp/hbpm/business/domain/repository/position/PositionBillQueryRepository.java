/*
 * Checks which position numbers are already taken by looking them up in the stored position rows.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 岗位编码占用查询
 */
public class PositionBillQueryRepository {

    private static final PositionBillQueryRepository INSTANCE = new PositionBillQueryRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_position");

    public static PositionBillQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Stored position rows, of any version, that use one of the numbers.
     */
    public DynamicObject[] queryPositionDataByNumbers(List<String> numbers) {
        // No version or status filter is set, so a number held only by a history or future version
        // still counts as used; only id and number are read.
        return serviceHelper.query("id,number", new QFilter[]{new QFilter("number", "in", numbers)});
    }
}
