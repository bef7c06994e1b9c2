// Stand-in for the host platform (not the real one): the version rows and main rows written by the history service.
package kd.hr.hbp.business.domain.model.newhismodel;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {
    private final DynamicObject[] newDynamicObjects;
    private final DynamicObject[] mainDynamicObjects;

    public VersionChangeRespData(DynamicObject[] newDynamicObjects, DynamicObject[] mainDynamicObjects) {
        this.newDynamicObjects = newDynamicObjects;
        this.mainDynamicObjects = mainDynamicObjects;
    }

    public DynamicObject[] getNewDynamicObjects() {
        return newDynamicObjects;
    }

    public DynamicObject[] getMainDynamicObjects() {
        return mainDynamicObjects;
    }
}
