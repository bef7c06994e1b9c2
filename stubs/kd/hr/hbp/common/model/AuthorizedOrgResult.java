// Stand-in for the host platform (not the real one): the orgs a user is authorized for.
package kd.hr.hbp.common.model;

import java.util.List;

public class AuthorizedOrgResult {

    private final boolean hasAllOrgPerm;

    private final List<Long> orgs;

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> orgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.orgs = orgs;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
