package kd.hrmp.hbpm.business.utils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 岗位通用工具
 */
public class PositionUtils {

    private PositionUtils() {
    }

    public static <T> boolean isArrayEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Today at midnight, so a bsed of today is not before it.
     */
    public static Date getCurrentDate() {
        return HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate());
    }

    /**
     * boid to bsed of each entity; for a repeated boid the first entity is kept.
     */
    public static Map<Long, Date> buildBoIdAndBSedMap(List<DynamicObject> list) {
        Map<Long, Date> map = new LinkedHashMap<>(list.size());
        for (DynamicObject dy : list) {
            map.putIfAbsent(dy.getLong("boid"), dy.getDate("bsed"));
        }
        return map;
    }
}
