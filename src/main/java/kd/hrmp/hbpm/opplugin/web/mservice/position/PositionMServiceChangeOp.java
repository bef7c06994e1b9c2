/*
 * Position change service operation. It fills default values for required fields before the
 * parent's validators are built, and registers its own change checks. When the positions are
 * saved, each one is stamped with a change type. Positions are then split by their initial data
 * source: integration-sourced ones go to the integration change service, and the rest go to the
 * normal change service. The history versions that the normal change returns are then passed to
 * the dark position relation maintenance.
 */
package kd.hrmp.hbpm.opplugin.web.mservice.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hrmp.hbpm.business.application.impl.position.DarkPositionApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.opplugin.web.position.PositionMServiceOp;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionDisableFutureValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionDisableSubValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionJobRelationValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionStatusValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionSubUsersValidator;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.PositionUpdateValidator;

/**
 *  调档
 * */
public class PositionMServiceChangeOp extends PositionMServiceOp {

    /**
     * Defaults are written onto the entities before super registers the validators, so every
     * validator sees the filled values.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        new PositionServiceApplicationImpl().setMustInputFieldDefaultValue(e.getDataEntities());
        super.onAddValidators(e);
    }

    /**
     * The status, sub-user, disable-sub and disable-future validators all receive the "dochange"
     * key. The loop validator runs in history mode through checkHis.
     */
    @Override
    protected void registerValidators() {
        validatorHandler.registerValidator(new PositionJobRelationValidator());
        validatorHandler.registerValidator(new PositionHisLoopValidator(null, "id").checkHis());
        validatorHandler.registerValidator(new PositionUpdateValidator());
        validatorHandler.registerValidator(new PositionStatusValidator("dochange"));
        validatorHandler.registerValidator(new PositionSubUsersValidator("dochange"));
        validatorHandler.registerValidator(new PositionDisableSubValidator("dochange"));
        validatorHandler.registerValidator(new PositionDisableFutureValidator("dochange"));
    }

    /**
     * Both lists are sized to the full input, because either one may end up holding every
     * position.
     */
    @Override
    protected void doSavePositions(IPositionServiceApplication positionServiceApplication, List<DynamicObject> positions) {
        List<DynamicObject> integrationPositions = new ArrayList<>(positions.size()), normalPositions = new ArrayList<>(positions.size());
        for (DynamicObject position : positions) {
            // The change type 1020 is set on every position before the split, so both service
            // paths receive it.
            position.set("changetype", 1020L);
            // Only an initdatasource of exactly "2" selects the integration path. A null or any
            // other value goes to the normal path.
            if ("2".equals(position.getString("initdatasource"))) {
                integrationPositions.add(position);
            } else {
                normalPositions.add(position);
            }
        }
        // Each service is called only when its group is non-empty. For example, if all positions
        // have source "2", changePosition and the dark relation step are skipped.
        if (!integrationPositions.isEmpty()) {
            positionServiceApplication.integrationChangePosition(integrationPositions);
        }
        if (!normalPositions.isEmpty()) {
            // The array of history versions returned by the change feeds the dark position
            // relation update. Both flags are passed as true.
            DynamicObject[] hisVersions = positionServiceApplication.changePosition(normalPositions, true);
            IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();
            darkPositionApplication.maintainDarkPositionRelation(Arrays.asList(hisVersions), true, true);
        }
    }
}
