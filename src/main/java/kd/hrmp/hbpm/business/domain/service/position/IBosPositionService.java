package kd.hrmp.hbpm.business.domain.service.position;

import java.util.List;

import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hrmp.hbpm.business.domain.service.impl.position.BosPositionServiceImpl;

/**
 * 平台岗位同步
 */
public interface IBosPositionService {

    static IBosPositionService getInstance() {
        return BosPositionServiceImpl.getInstance();
    }

    boolean isDisableSyncPlatformPosition();

    /**
     * One result per request, in the same order.
     */
    List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs);

    /**
     * Brings the platform positions of the positions changed in this request in step with them.
     */
    void commonSyncPositions();

    void disablePositions(List<Long> positionBoIds);
}
