// Stand-in for the host platform (not the real one): the orgs a user may use for a permission item.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean hasAllOrgPerm;

    private final List<Long> orgs;

    public HasPermOrgResult(boolean hasAllOrgPerm, List<Long> orgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.orgs = orgs;
    }

    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
