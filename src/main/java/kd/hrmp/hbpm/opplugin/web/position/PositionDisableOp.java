/*
 * Position disable operation. It registers disable, future-version and position validators. Inside
 * the transaction it sets the enable status of the selected positions to "0". After the
 * transaction, it sends pending change messages and disables the matching positions by their boid
 * values.
 */
package kd.hrmp.hbpm.opplugin.web.position;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.opplugin.web.position.validate.BosPositionValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionDisableFutureValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionDisableValidator;

/*
  职位停用
 */
public class PositionDisableOp extends HRBaseDataOp {

    /**
     * 停用校验:
     *  1、岗位是否已停用
     *  2、岗位停用是否有下级
     * 3、导入停用的职位，岗位停用是否有生效的未来版本
     * 4、集成岗位停用
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The parent's validators are not kept, because super is not called. These three
        // validators are the only ones added here.
        args.addValidator(new PositionDisableValidator());
        args.addValidator(new PositionDisableFutureValidator());
        args.addValidator(new BosPositionValidator());
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // All entities that pass validation are handed to the service in one call, with "0" as the
        // new status.
        DynamicObject[] positions = args.getDataEntities();
        PositionServiceApplicationImpl positionServiceApplication=new PositionServiceApplicationImpl();
        positionServiceApplication.changePositionEnable(positions, "0");
    }

    /**
     * Messages are sent before the positions are disabled.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        changeMsgServiceImpl.sendMsg();

        // Each position is mapped to its boid field, not its id, before the ids are passed to
        // disablePositions.
        List<Long> positionIds = Arrays.stream(e.getDataEntities()).map(position -> position.getLong("boid")).collect(Collectors.toList());
        IBosPositionService.getInstance().disablePositions(positionIds);
    }
}
