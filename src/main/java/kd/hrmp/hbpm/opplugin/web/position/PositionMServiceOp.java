/*
 * Base for position save operations. Inside the operation's transaction it passes the operation's
 * rows, as a fresh mutable list, to doSavePositions together with a new position service
 * application. Each subclass implements doSavePositions to do the write.
 */
package kd.hrmp.hbpm.opplugin.web.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;

/**
 * 人力云接口提供服务，职位保存类操作：事务内由子类通过职位服务写入
 */
public abstract class PositionMServiceOp extends PositionCommonOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] positions = args.getDataEntities();
        // A null or empty batch never reaches the subclass, so doSavePositions can assume at least
        // one position.
        if (positions == null || positions.length == 0) {
            return;
        }
        // The same objects are handed on, so what the subclass sets on them is what gets saved.
        doSavePositions(new PositionServiceApplicationImpl(), new ArrayList<>(Arrays.asList(positions)));
    }

    protected abstract void doSavePositions(IPositionServiceApplication positionServiceApplication, List<DynamicObject> positions);
}
