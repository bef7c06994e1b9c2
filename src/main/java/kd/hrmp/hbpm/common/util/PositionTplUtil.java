package kd.hrmp.hbpm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Field checks shared by position templates and template types. Each returns a message, or null
 * when the value is valid.
 */
public class PositionTplUtil {

    private PositionTplUtil() {
    }

    public static String checkNameValue(DynamicObject data) {
        String name = data.getString("name");
        if (HRStringUtils.isEmpty(name) || name.trim().isEmpty()) {
            return ResManager.loadKDString("Please fill in \"Name\" as required.", "PositionTplUtil_0", "hrmp-hbpm-common");
        }
        return null;
    }

    public static String checkEnableValue(DynamicObject data) {
        String enable = data.getString("enable");
        if (!"1".equals(enable) && !"0".equals(enable)) {
            return ResManager.loadKDString("Please fill in \"Usage status\" as required.", "PositionTplUtil_1", "hrmp-hbpm-common");
        }
        return null;
    }
}
