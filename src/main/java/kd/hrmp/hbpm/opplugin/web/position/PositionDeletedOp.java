/*
 * Position delete operation. It keeps the parent's validators. Inside the transaction it deletes
 * the selected positions through the position service and then marks the operation as cancelled.
 */
package kd.hrmp.hbpm.opplugin.web.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;

/*
  职位删除
 */
public class PositionDeletedOp  extends HRBaseDataOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);

    }


    /**
     * The parent's transaction step runs before the service deletes the entities.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);

        DynamicObject[] positions = args.getDataEntities();
        PositionServiceApplicationImpl positionServiceApplication=new PositionServiceApplicationImpl();
        positionServiceApplication.deletePosition(positions);
        // The cancel flag is set only after deletePosition has returned for all the entities.
        args.setCancelOperation(true);
    }
}
