package kd.hrmp.hbpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Reads the app parameters of several orgs at once.
 */
public class SystemParamHelper {

    private static final String OPEN_POSITION_TPL = "openpositiontpl";

    private SystemParamHelper() {
    }

    /**
     * Keyed by the org id as a string. An org whose parameter is not set is left out;
     * openpositiontpl is given as a Boolean.
     */
    public static Map<String, Map<String, Object>> getBatchParameter(List<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            Object value = SystemParamServiceHelper.getParameter(orgId, OPEN_POSITION_TPL);
            if (value != null) {
                Map<String, Object> params = new HashMap<>(1);
                params.put(OPEN_POSITION_TPL, Boolean.valueOf(String.valueOf(value)));
                result.put(String.valueOf(orgId), params);
            }
        }
        return result;
    }
}
