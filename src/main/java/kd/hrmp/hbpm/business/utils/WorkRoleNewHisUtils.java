package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 工作角色、任职的工作角色、汇报关系及项目角色的新历史模型工具
 */
public class WorkRoleNewHisUtils {

    /**
     * 设置主数据-新增时，若角色表id为0，则直接生成id; a new business object's boid is its id.
     */
    public static void setNewId(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            if (row.getLong("id") == 0) {
                row.set("id", ORM.create().genLongId(row.getDataEntityType().getName()));
            }
            if (row.containsProperty("boid") && row.getLong("boid") == 0) {
                row.set("boid", row.getLong("id"));
            }
        }
    }

    /**
     * Detached copies of the given rows (same type, every property, id and boid included) to be
     * changed and saved as new versions.
     */
    public static List<DynamicObject> getDy4ChgProp(List<DynamicObject> rows) {
        List<DynamicObject> copies = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject copy = new DynamicObject(row.getDataEntityType());
            HRDynamicObjectUtils.copy(row, copy);
            copies.add(copy);
        }
        return copies;
    }

    /**
     * The effective date of an enable or disable: option "bsed" in epoch milliseconds, today when
     * it is missing or empty.
     */
    public static Date getEffectDateFromOption(OperateOption option) {
        String effectDate = option.getVariableValue("bsed", "");
        if (HRStringUtils.isEmpty(effectDate)) {
            return PositionUtils.getCurrentDate();
        }
        return new Date(Long.parseLong(effectDate));
    }

    /**
     * Writes, effective on effectDate, a version of each business object with enable "0" (disable)
     * or "1" (enable).
     */
    public static void changeEnableAndDisableStatus(String entityNumber, List<Long> boIds, boolean disable, Date effectDate) {
        DynamicObject[] mainRows = new HRBaseServiceHelper(entityNumber).loadDynamicObjectArray(boIds.toArray());
        List<DynamicObject> versions = getDy4ChgProp(Arrays.asList(mainRows));
        for (DynamicObject version : versions) {
            version.set("enable", disable ? "0" : "1");
            version.set("bsed", effectDate);
            // the source version is the one in force before effectDate, not the main row's
            version.set("sourcevid", 0L);
        }
        newHisBatchSave(versions);
    }

    /**
     * Saves each row as a version effective on its bsed; a row without a boid creates a new
     * business object.
     */
    public static void newHisBatchSave(List<DynamicObject> rows) {
        if (rows.isEmpty()) {
            return;
        }
        // copies, so the service's ids and dates don't land on the operation's rows
        List<DynamicObject> versions = getDy4ChgProp(rows);
        HisResponse<VersionChangeRespData> response =
                HisVersionService.saveVersions(rows.get(0).getDataEntityType().getName(), versions);
        if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
            throw new KDBizException(response.getErrorMessage());
        }
    }
}
