/*
 * Requires each standard position's effective date bsed to be set and no later than the moment of
 * validation.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class StandardPostitionBsedValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        // The current time is read once, so every entity is compared with the same instant.
        // Because Date holds a full timestamp, a bsed later today is also rejected, while a value
        // equal to this instant passes.
        Date current = new Date();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity exdy : dataEntities) {
            Date bsed = exdy.getDataEntity().getDate("bsed");
            if (bsed == null) {
                this.addFatalErrorMessage(exdy,
                        ResManager.loadKDString("\u751f\u6548\u65e5\u671f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "StandardPostitionBsedValidator_2", "hrmp-hbpm-opplugin"));
            } else if (bsed.after(current)) {
                this.addFatalErrorMessage(exdy,
                        ResManager.loadKDString("\u751f\u6548\u65e5\u671f\u5e94\u65e9\u4e8e\u6216\u7b49\u4e8e\u5f53\u524d\u65e5\u671f\uff0c\u8bf7\u4fee\u6539\u3002",
                                "StandardPostitionBsedValidator_1", "hrmp-hbpm-opplugin"));
            }
        }
    }
}
