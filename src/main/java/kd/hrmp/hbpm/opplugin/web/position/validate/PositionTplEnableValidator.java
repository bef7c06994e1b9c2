/*
 * Before templates are enabled, checks that each record's organization has the template library
 * switched on in the system parameters. It returns early if earlier validation already recorded
 * errors. Otherwise it loads the parameters of every distinct organization in one batch call, and
 * adds a fatal error naming the organization when its parameters are missing or the switch is
 * false.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

/**
 * 启用数据时，校验所属组织的模板库是否已启用
 */
public class PositionTplEnableValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        getValidateResult();
        getValidation();
        // Any error already recorded for the batch skips the whole parameter check.
        List<ValidateResult> validateErrors = getValidateContext().getValidateResults().getValidateErrors();
        if(validateErrors.size() > 0){
            return;
        }
        //获取参数表中模板库启用情况
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Records of the same organization collapse to one entry, and the merge keeps the first
        // name seen.
        Map<Long, String> orgIdAndName = Arrays.stream(dataEntities).collect(Collectors.toMap(temp -> temp.getDataEntity().getLong("org.id"),
                temp -> temp.getDataEntity().getString("org.name"),(k1, k2)->k1));
        Map<String, Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(new ArrayList<>(orgIdAndName.keySet()));
        Arrays.asList(dataEntities).forEach(dataEntitity ->{
            long orgId = dataEntitity.getDataEntity().getLong("org.id");
            // The parameter map is keyed by the organization id as a string.
            Map<String, Object> parameterData = batchParameter.get(String.valueOf(orgId));
            String orgName = orgIdAndName.get(orgId);
            if(parameterData == null) {
                this.addFatalErrorMessage(dataEntitity, String.format(ResManager.loadKDString("组织体系管理组织“%1$s”未启用模板库，不可启用数据。", "PositionTplEnableValidator_0", "hrmp-hbpm-opplugin", new Object[0]),orgName));
                return;
            }
            Boolean openTpl = (Boolean)parameterData.get("openpositiontpl");
            // A null switch passes as if the library were on; only an explicit false is rejected.
            if(openTpl != null && !openTpl) {
                this.addFatalErrorMessage(dataEntitity, String.format(ResManager.loadKDString("组织体系管理组织“%1$s”未启用模板库，不可启用数据。", "PositionTplEnableValidator_0", "hrmp-hbpm-opplugin", new Object[0]),orgName));
            }
        });
    }
}
