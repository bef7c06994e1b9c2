package kd.hrmp.hbpm.business.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 工作角色服务
 */
public class WorkRoleServiceHelper {

    /**
     * Per boid, the history version in force the day before the given date: the one with the latest
     * bsed strictly before that day. Boids without such a version are left out.
     */
    public static Map<Long, DynamicObject> queryPreHisVersion(Map<Long, Date> boIdAndBsedMap, DynamicObject[] hisVersions) {
        Map<Long, DynamicObject> preVersionMap = new HashMap<>(boIdAndBsedMap.size());
        if (hisVersions == null) {
            return preVersionMap;
        }
        for (DynamicObject hisVersion : hisVersions) {
            long boId = hisVersion.getLong("boid");
            Date bsed = boIdAndBsedMap.get(boId);
            Date versionBsed = hisVersion.getDate("bsed");
            if (bsed == null || versionBsed == null || !HRDateTimeUtils.dayBefore(versionBsed, bsed)) {
                continue;
            }
            DynamicObject preVersion = preVersionMap.get(boId);
            if (preVersion == null || HRDateTimeUtils.dayAfter(versionBsed, preVersion.getDate("bsed"))) {
                preVersionMap.put(boId, hisVersion);
            }
        }
        return preVersionMap;
    }
}
