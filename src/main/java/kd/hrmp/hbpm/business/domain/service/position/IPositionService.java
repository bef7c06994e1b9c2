package kd.hrmp.hbpm.business.domain.service.position;

import java.util.Map;

/**
 * 岗位领域服务
 */
public interface IPositionService {

    /**
     * Stores the effect-failure reasons, keyed by position version id.
     */
    void saveFutureEffectFailResult(Map<Long, String> errMap);
}
