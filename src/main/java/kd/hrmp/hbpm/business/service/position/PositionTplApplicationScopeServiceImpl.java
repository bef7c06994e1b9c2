/*
 * Collects an admin org and all of its descendants from haos_adminorghr. It runs one query per
 * tree level with the current level's ids as parents, and returns the ids in the order they were
 * found, starting with the given org.
 */
package kd.hrmp.hbpm.business.service.position;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PositionTplApplicationScopeServiceImpl implements IPositionTplApplicationScopeService {

    @Override
    public List<Long> getSubOrgId(Long orgId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghr");
        // Insertion order gives a breadth-first result: org 1 with children 2 and 3 and grandchild
        // 4 under 2 returns [1, 2, 3, 4].
        Set<Long> orgIds = new LinkedHashSet<>();
        orgIds.add(orgId);
        List<Long> parents = new ArrayList<>(orgIds);
        // Walks the tree level by level; an org seen before is not walked again.
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : helper.query("id", new QFilter[] {new QFilter("parentorg.id", "in", parents)})) {
                if (orgIds.add(org.getLong("id"))) {
                    children.add(org.getLong("id"));
                }
            }
            parents = children;
        }
        return new ArrayList<>(orgIds);
    }
}
