/*
 * Handles save and enable for role plans, where at most one enabled default plan with otclassify
 * 1020 is allowed. onPreparePropertys loads isdefaultplan and otclassify, and RolePlanValidate
 * checks the save. Enable is a two-pass exchange keyed by OP_KEY. On the first pass, a conflicting
 * default throws KDInteractionException with a warning question. On the second pass the answer is
 * read from operateOption: "Yes" clears the old default, and any other answer cancels. After a
 * save, the default flag of another enabled default plan is cleared.
 */
package kd.hrmp.hbpm.opplugin.web.projectrole.basedata;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * @description 角色方案保存、启用操作插件
 */
public class RolePlanOperateOp extends HRDataBaseOp implements ProjectRoleConstants {
    /**
     * The same key names the question when it is thrown and finds the answer when it is read, so
     * both places must use it.
     */
    private static final String OP_KEY = "kd.hrmp.hbpm.opplugin.web.projectrole.basedata.RolePlanOperateOp";
    /**
     * A static helper on hbpm_roleplan, shared by every instance.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_roleplan");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isdefaultplan");
        e.getFieldKeys().add("otclassify");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RolePlanValidate());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if (HRStringUtils.equals("enable", operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            if (!enableValidateV2(dataEntities)) {
                e.setCancelOperation(true);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        if (HRStringUtils.equals("save", operationKey)) {
            DynamicObject dataEntity = e.getDataEntities()[0];
            saveOperate(dataEntity);
        }
    }

    /**
     * 保存后取消其他默认方案
     */
    private void saveOperate(DynamicObject dataEntity) {
        //查询状态为启用、组织形态为1020的其他默认方案（id不是当前页面的id）
        if (dataEntity.getBoolean("isdefaultplan")) {
            // The filter leaves out the plan being saved, so its own default flag is kept.
            QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("otclassify", "=", 1020L).and(new QFilter("isdefaultplan", "=", "1").and(new QFilter("id", "!=", dataEntity.getLong("id")))));
            // At most the single plan returned by queryOne is cleared.
            DynamicObject plan = helper.queryOne("id,name,isdefaultplan", filter);
            if (plan != null) {
                plan.set("isdefaultplan", false);
                helper.updateOne(plan);
            }
        }
    }

    /**
     * 启用校验逻辑
     */
    private boolean enableValidateV2(DynamicObject[] dataEntities) {
        // The variable is absent on the first pass and holds the user's answers after a question
        // has been answered.
        String confirmResultString = operateOption.getVariableValue("interactionconfirmresult", ""); // 获取确认的指令
        InteractionConfirmResult intConfirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (intConfirmResult.getResults().containsKey(OP_KEY)) {
            String result = (String) intConfirmResult.getResults().get(OP_KEY);
            // Any answer other than "Yes" returns false, and beginOperationTransaction then
            // cancels the enable.
            if ("Yes".equals(result)) {
                //状态为启用的，状态为默认方案，组织形态为1020 的方案设置默认方案设置为false
                QFilter filter = new QFilter("isdefaultplan", "=", "1").and(new QFilter("otclassify", "=", 1020L)).and(Q_FILTER_ENABLE);
                // Clears the existing default inside the same transaction as the enable.
                // None is left when it was disabled or cleared after the question was asked.
                DynamicObject dynamicObjectsDb = helper.loadDynamicObject(filter);
                if (dynamicObjectsDb != null) {
                    dynamicObjectsDb.set("isdefaultplan", "0");
                    helper.updateOne(dynamicObjectsDb);
                }
                return true;
            } else {
                return false;
            }
        } else {
            // 如果用户在当前表单提交时，已经设置了另一条记录为默认，则需要提示用户
            // 是否同时取消另一条默认记录，需要注意的是，这里不同形态之间不受影响，如 默认的方案在组织团队（启用）、组织形态(启用),需要特殊处理一下
            Set<Object> ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            QFilter filter = new QFilter("isdefaultplan", "=", "1").and(new QFilter("otclassify", "=", 1020L)).and(Q_FILTER_ENABLE);
            QFilter filterPage = new QFilter("id", "in", ids);
            /*
             * 在页面点击保存或者启用时，根据状态为启用并且组织形态为默认方案，且不在集合中的即为与页面重复的默认值；在页面时会过滤状态
             * 没有启用的，不会影响业务。没有根据组织形态过滤时候，会出现不同组织形态设置默认单独出现默认逻辑创建不了的情况。
             */
            DynamicObject[] dynamicObjectsPage = helper.loadDynamicObjectArray(new QFilter[]{filterPage});
            DynamicObject[] dynamicObjectsDb = helper.loadDynamicObjectArray(new QFilter[]{filter});
            //多条记录中是否仅存在一条记录是默认记录
            long countPage = Arrays.stream(dynamicObjectsPage).filter(s -> s.getBoolean("isdefaultplan")).count();
            // For example, enabling three plans where two are stored as default gives countPage 2
            // and stops the operation.
            if (countPage > 1) {
                throw new KDBizException(ResManager.loadKDString("不能同时启用多个默认角色方案。", "RolePlanOperateOp_1", "hrmp-hbpm-opplugin"));
            }
            /*
             *   启用一条默认方案且已存在一条启用的默认方案时，弹窗确认是否把已有方案设置为非默认方案
             */
            if (countPage == 1 && dynamicObjectsDb.length == 1) {
                InteractionContext interactionContext = new InteractionContext();
                StringBuilder message = new StringBuilder();
                String msg = ResManager.loadKDString("目前已存在默认方案“{0}”，是否把它设置为非默认方案？", "RolePlanOperateOp_2", "hrmp-hbpm-opplugin");
                msg = MessageFormat.format(msg, dynamicObjectsDb[0].getString("name"));
                message.append(msg);
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(message.toString());
                errorInfo.setLevel(ErrorLevel.Warning);
                interactionContext.addOperateInfo(errorInfo);
                // The throw ends this pass. The operation runs again once the user answers, and
                // the answer then arrives under OP_KEY.
                throw new KDInteractionException(OP_KEY, interactionContext);
            }
        }
        return true;
    }
}
