package kd.hrmp.hbpm.business.service.position;

import java.util.List;

/**
 * The application scope of position templates.
 */
public interface IPositionTplApplicationScopeService {

    /**
     * The given org and every org below it in the admin org tree.
     */
    List<Long> getSubOrgId(Long orgId);
}
