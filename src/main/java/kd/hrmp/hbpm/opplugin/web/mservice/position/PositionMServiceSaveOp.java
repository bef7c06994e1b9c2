/*
 * Position save service operation. It fills default values for required fields before validation.
 * It registers status, job relation, in-memory loop and superior checks, with the superior check
 * set to the lowest priority. When saving, it keeps only the returned history versions whose
 * enable value is "1", and maintains dark position relations for those.
 */
package kd.hrmp.hbpm.opplugin.web.mservice.position;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.ValidatePriority;
import kd.hrmp.hbpm.business.application.impl.position.DarkPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.opplugin.web.position.PositionMServiceOp;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionJobRelationValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionStatusValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionSubValidator;

/**
 * 保存操作
 * */
public class PositionMServiceSaveOp extends PositionMServiceOp {

    /**
     * Defaults are filled before super runs, so the validators registered through
     * registerValidators check the completed entities.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(e.getDataEntities());
        super.onAddValidators(e);
    }

    @Override
    protected void registerValidators() {
        // 1、校验职位状态
        validatorHandler.registerValidator(new PositionStatusValidator("save"));
        // 2、校验岗位组成
        validatorHandler.registerValidator(new PositionJobRelationValidator());
        //3、校验汇报关系是否有闭环（只校验内存关系）
        validatorHandler.registerValidator(new PositionHisLoopValidator(null, "id").checkMemory());
        //4、上级校验
        PositionSubValidator positionSubValidator=new PositionSubValidator(null);
        // The priority Last places the superior check after the validators that have normal
        // priority.
        positionSubValidator.setValidatePriority(ValidatePriority.Last);
        validatorHandler.registerValidator(positionSubValidator);
    }

    @Override
    protected void doSavePositions(IPositionServiceApplication positionServiceApplication, List<DynamicObject> positions) {
        // The result map is expected to hold a List of DynamicObject under "hisVersions". The cast
        // is unchecked.
        Map<String, Object> result = positionServiceApplication.savePosition(positions, null);
        List<DynamicObject> hisVersions = (List<DynamicObject>) result.get("hisVersions");
        // For example, if the save returns three versions with enable values "1", "0" and "1",
        // only the two enabled ones go on to the relation maintenance.
        List<DynamicObject> enabledPositions = hisVersions.stream().filter(pos -> "1".equals(pos.getString("enable"))).collect(Collectors.toList());
        IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();
        // Both flags are false here, while the change operation passes true for both.
        darkPositionApplication.maintainDarkPositionRelation(enabledPositions, false, false);
    }

}
