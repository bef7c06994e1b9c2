/*
 * Rejects a change to the ctrlstrategy field when a save comes from an import that updates
 * existing records. It loads the stored ctrlstrategy of every row in the batch with one query by
 * id. It then flags each row whose incoming value differs from a stored value that is not empty.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

/**
 * 控制策略字段，不可修改
 *
 */
public class CtrlStrategyValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        // Other operations return at once, so this check applies only to save.
        if (!HRStringUtils.equals("save", getOperateKey())){
            return;
        }
        //仅校验非新增方式的导入
        String importtype = getOption().getVariables().get("importtype");
        // An import with no importtype, or with importtype "new", creates records, so there is no
        // stored value to protect.
        if (HRStringUtils.isEmpty(importtype) || HRStringUtils.equals("new",importtype)) {
            return;
        }


        Set<Long> idSet = Arrays.stream(this.getDataEntities()).map(item -> item.getDataEntity().getLong("id")).collect(Collectors.toSet());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityKey());
        QFilter filter = new QFilter("id", "in", idSet);
        DynamicObjectCollection dYCol = serviceHelper.queryOriginalCollection("id,ctrlstrategy", new QFilter[]{filter});
        // The map runs from id to stored ctrlstrategy; a row whose id has no stored match gets
        // null and passes the check below.
        Map<Long, String> map = dYCol.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("ctrlstrategy")));
        String errorMsg = ResManager.loadKDString("“控制策略”不可修改。", "CtrlStrategyValidator_1", "hrmp-hbpm-opplugin", new Object[0]);
        ExtendedDataEntity[] entities = this.getDataEntities();

        for(int i = 0; i < entities.length; ++i) {
            ExtendedDataEntity entity = entities[i];
            DynamicObject dy = entity.getDataEntity();
            String dbCtrlStrategy = map.get(dy.getLong("id"));
            // An empty stored value allows any new value; for example, a stored "1" with an
            // incoming "2" is flagged, and a stored "1" with an incoming "1" passes.
            if (HRStringUtils.isNotEmpty(dbCtrlStrategy) && !dbCtrlStrategy.equals(dy.getString("ctrlstrategy"))) {
                this.addErrorMessage(entity, errorMsg);
            }
        }
    }
}
