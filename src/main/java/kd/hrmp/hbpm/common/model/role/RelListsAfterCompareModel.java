/*
 * Sorts a role's reporting relations into three lists: changed, deleted and new. The lists are
 * filled through the add methods and read through the getters. The getters return the live lists,
 * so anything added to a returned list also changes the model.
 */
package kd.hrmp.hbpm.common.model.role;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reporting relations of a role sorted by the comparison with its cooperation entry: changed,
 * dropped and new ones.
 */
public class RelListsAfterCompareModel {
    /**
     * Each list keeps insertion order and accepts duplicates.
     */
    private final List<DynamicObject> changeReportList = new ArrayList<>(16);
    private final List<DynamicObject> deleteReportList = new ArrayList<>(16);
    private final List<DynamicObject> newReportList = new ArrayList<>(16);

    public List<DynamicObject> getChangeReportList() {
        return changeReportList;
    }

    public List<DynamicObject> getDeleteReportList() {
        return deleteReportList;
    }

    public List<DynamicObject> getNewReportList() {
        return newReportList;
    }

    public void addChangeReportingRel(DynamicObject relation) {
        changeReportList.add(relation);
    }

    public void addDeleteReportingRel(DynamicObject relation) {
        deleteReportList.add(relation);
    }

    public void addNewReportingRel(DynamicObject relation) {
        newReportList.add(relation);
    }
}
