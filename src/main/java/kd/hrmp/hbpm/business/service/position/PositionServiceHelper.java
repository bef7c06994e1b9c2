/*
 * Static helpers for positions: two status checks read fixed codes, and two methods serve the
 * position bill's coding rule. transferPositionToPositionBill builds an unsaved bill from a
 * position, and recycleNumber returns bill numbers to that rule.
 */
package kd.hrmp.hbpm.business.service.position;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 岗位服务工具
 */
public class PositionServiceHelper {

    /**
     * One entity name creates the bill and keys the coding rule when numbers are recycled, so both
     * sides refer to the same rule.
     */
    private static final String POSITION_BILL = "homs_positionbill";

    private PositionServiceHelper() {
    }

    /**
     * Initialisation is complete only with initstatus "2".
     */
    public static boolean isInitComplete(DynamicObject position) {
        return "2".equals(position.getString("initstatus"));
    }

    public static boolean isEnabled(DynamicObject position) {
        // Enabled only when enable is exactly "1"; any other value, null included, reads as
        // disabled.
        return "1".equals(position.getString("enable"));
    }

    /**
     * A new, unsaved position bill carrying the position's values, for the bill's coding rule.
     */
    public static DynamicObject transferPositionToPositionBill(DynamicObject position) {
        DynamicObject bill = new HRBaseServiceHelper(POSITION_BILL).generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(position, bill);
        // The id is reset after the copy so the bill carries no id brought over from the position
        // and counts as new.
        bill.set("id", 0L);
        return bill;
    }

    /**
     * Gives the bills' numbers back to the coding rule.
     */
    public static void recycleNumber(DynamicObject[] bills) {
        List<String> numbers = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            String number = bill.getString("number");
            // Null or empty numbers are dropped; when none remain, the coding rule is not called
            // at all.
            if (HRStringUtils.isNotEmpty(number)) {
                numbers.add(number);
            }
        }
        if (!numbers.isEmpty()) {
            CodeRuleServiceHelper.recycleNumbers(POSITION_BILL, numbers);
        }
    }
}
