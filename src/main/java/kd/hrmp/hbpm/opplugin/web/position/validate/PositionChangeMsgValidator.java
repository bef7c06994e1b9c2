/*
 * Blocks retry sending of position change messages: under the retrysend operation, each message
 * whose sendstate is "1" gets an error saying that only records pending push or whose push failed
 * can be retried. All other messages pass, and other operations are not checked.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * @Description 岗位变动通知消息校验器 -- 岗位变动状态为重试发送时
 */
public class PositionChangeMsgValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (Objects.isNull(dataEntities) || dataEntities.length == 0) {
            return;
        }
        // Each message is checked on its own, so one rejected record does not stop the rest of the
        // batch from passing.
        if (HRStringUtils.equals(getOperateKey(), "retrysend")) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject msg = dataEntity.getDataEntity();
                if (HRStringUtils.equals(msg.getString("sendstate"), "1")) {
                    // 校验是否为重试状态为“待推送”或“推送失败”
                    String errorMsg = ResManager.loadKDString(
                        "只能重试发送状态为“待推送”和“推送失败”的消息记录。",
                        "PositionChangeMsgValidator_0", "hrmp-hbpm-opplugin");
                    this.addErrorMessage(dataEntity, errorMsg);
                    continue;
                }
            }
        }
    }
}
