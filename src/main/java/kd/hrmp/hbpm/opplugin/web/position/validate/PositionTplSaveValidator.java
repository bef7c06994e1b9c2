/*
 * Blocks saving position templates for organizations whose system parameters do not enable the
 * template library. After the parent validation runs, and only if no errors have been recorded, it
 * gathers the distinct org ids of the batch. It then loads their parameters in one batch call and
 * checks each data entity against the parameters of its own org. The importtype option variable
 * decides which of two message keys is used.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResult;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.service.position.IPositionTplApplicationScopeService;
import kd.hrmp.hbpm.business.service.position.PositionTplApplicationScopeServiceImpl;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

public class PositionTplSaveValidator extends HRDataBaseValidator {

    @Override
    public void validate() {
        super.validate();
        getValidateResult();
        getValidation();
        // Any error already in the validate context ends the check early, so these rules only run
        // on data that passed the earlier checks.
        List<ValidateResult> validateErrors = this.getValidateContext().getValidateResults().getValidateErrors();
        if (validateErrors.size() > 0) {
            return;
        }
        //获取dy的组织
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Duplicate org ids keep the first name seen; the map is used later to fill the org name
        // into messages.
        Map<Long, String> orgIdAndName = Arrays.stream(dataEntities).collect(Collectors.toMap(temp -> temp.getDataEntity().getLong("org.id"), temp -> temp.getDataEntity().getString("org.name"), (k1, k2) -> k1));

        ArrayList<Long> buids = new ArrayList<>(orgIdAndName.keySet());
        // 获取导入标志
        String importtype = this.getOption().getVariables().get("importtype");
        //获取组织id和部门id对应
        Set<Long> orgIds = buids.stream().collect(Collectors.toSet());
        Map<String,List<Long>> orgIdAndSubOrgList = new HashMap<>(16);
        // Sub-org ids are looked up one org at a time, and only when an import type was passed in
        // the options.
        if (importtype!=null) {
            orgIds.forEach(orgId -> {
                IPositionTplApplicationScopeService positionTplApplicationScopeService = new PositionTplApplicationScopeServiceImpl();
                List<Long> subOrgId = positionTplApplicationScopeService.getSubOrgId(orgId);
                orgIdAndSubOrgList.put(String.valueOf(orgId),subOrgId);
            });
        }

        // Parameters come back keyed by the org id as a string, which is why the lookup below
        // converts the long id.
        Map<String, Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(buids);
        Arrays.asList(dataEntities).forEach(dataEntitity -> {
            long orgId = dataEntitity.getDataEntity().getLong("org.id");
            Map<String, Object> parameterData = batchParameter.get(String.valueOf(orgId));
            String orgName = orgIdAndName.get(orgId);
            // Message key PositionTplSaveValidator_0 is the default. It is swapped for
            // PositionTplSaveValidator_1 only when an import type is present and is not "new":
            // null or "new" keeps _0, while "update" uses _1.
            String errorMsg = ResManager.loadKDString("\u7ec4\u7ec7\u4f53\u7cfb\u7ba1\u7406\u7ec4\u7ec7\u201c%1$s\u201d\u672a\u542f\u7528\u6a21\u677f\u5e93\uff0c\u4e0d\u53ef\u65b0\u589e\u3002", "PositionTplSaveValidator_0", "hrmp-hbpm-opplugin");
            // 做新增校验
            if (parameterData==null) {
                if (importtype!=null && !"new".equals(importtype)) {
                    errorMsg = String.format(ResManager.loadKDString("\u7ec4\u7ec7\u4f53\u7cfb\u7ba1\u7406\u7ec4\u7ec7\u201c%1$s\u201d\u672a\u542f\u7528\u6a21\u677f\u5e93\uff0c\u4e0d\u53ef\u53d8\u66f4\u3002", "PositionTplSaveValidator_1", "hrmp-hbpm-opplugin"), orgName);
                }
                addFatalErrorMessage(dataEntitity, String.format(errorMsg, orgName));
                // An org without any parameter entry is rejected outright and skips the
                // openpositiontpl check.
                return;
            }
            // A missing openpositiontpl value counts as enabled; only an explicit false rejects
            // the entity.
            Boolean openTpl = (Boolean) parameterData.get("openpositiontpl");
            // 数据是false的话，提示后，不准保存。
            if (openTpl!=null && !openTpl) {
                if (importtype!=null && !"new".equals(importtype)) {
                    errorMsg = String.format(ResManager.loadKDString("\u7ec4\u7ec7\u4f53\u7cfb\u7ba1\u7406\u7ec4\u7ec7\u201c%1$s\u201d\u672a\u542f\u7528\u6a21\u677f\u5e93\uff0c\u4e0d\u53ef\u53d8\u66f4\u3002", "PositionTplSaveValidator_1", "hrmp-hbpm-opplugin"), orgName);
                }
                addFatalErrorMessage(dataEntitity, String.format(errorMsg,orgName));
            }
        });
    }
}
