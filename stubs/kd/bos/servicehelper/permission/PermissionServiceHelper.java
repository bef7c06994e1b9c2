// Stand-in for the host platform (not the real one): permissions: the orgs of the current user from setting kd.permorgs (unset = all orgs).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        String setting = System.getProperty("kd.permorgs");
        if (setting == null) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        List<Long> orgs = new ArrayList<>();
        for (String org : setting.split(",")) {
            if (!org.trim().isEmpty()) {
                orgs.add(Long.valueOf(org.trim()));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }
}
