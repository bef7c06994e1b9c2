/*
 * Prepares and saves reporting relation history versions. For "change_api", changeHisField first
 * ties the entities to the version that precedes them. Then every operation hands all entities to
 * newHisBatchSave within the transaction. The hooks after the transaction and on return do
 * nothing.
 */
package kd.hrmp.hbpm.opplugin.web.workroles;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * 汇报关系单据插件
 */
public class ReportRelationOp extends HRDataBaseOp implements ProjectRoleConstants {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "change_api":
                changeHisField(e.getDataEntities());
                break;
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Called for every operation key, after any before-hook adjustment has been made to the
        // same entities.
        WorkRoleNewHisUtils.newHisBatchSave(Arrays.asList(e.getDataEntities()));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
    }

    private void changeHisField(DynamicObject[] dataEntities) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date2999 = HisEffDateCommonService.getInstance().getDate2999(sdf);
        // A row passes when its bsed is strictly before the current date and its bsled is null or
        // falls on the getDate2999 day. For example, a row begun yesterday with bsled on that day
        // passes, and one begun today does not.
        List<DynamicObject> dataCollect = Arrays.stream(dataEntities).filter(data -> PositionUtils.getCurrentDate().after(data.getDate("bsed")))
                .filter(data -> data.getDate("bsled") == null || HRDateTimeUtils
                        .dayEquals(HRDateTimeUtils.truncateDate(data.getDate("bsled")), date2999))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(dataCollect)) {
            // An empty selection leaves every entity as it arrived.
            return;
        }
        Map<Long, Date> boIdToBsedMap = PositionUtils.buildBoIdAndBSedMap(dataCollect);
        // Only the boids of the selected rows are queried, since the key set comes from
        // boIdToBsedMap.
        DynamicObject[] positionHisVersion = ReportingrelationQueryRepository.getInstance().queryPositionHisVersion(boIdToBsedMap.keySet());
        Map<Long, DynamicObject> preHisVersion = WorkRoleServiceHelper.queryPreHisVersion(boIdToBsedMap, positionHisVersion);
        // Walks the whole input array rather than only the selection; a row is touched only if
        // preHisVersion holds its boid.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject prePosition = preHisVersion.get(dataEntity.getLong("boid"));
            if (HRObjectUtils.isEmpty(prePosition)) {
                continue;
            }
            if (!HRStringUtils.equals(prePosition.getString("datastatus"), "1") || !HRStringUtils
                    .equals(dataEntity.getString("datastatus"), "1")) {
                // The previous version's bsled replaces the entity's own bsled unless both
                // datastatus values are "1".
                dataEntity.set("bsled", prePosition.getDate("bsled"));
            }
            // Always set once a previous version exists, independent of the datastatus comparison.
            dataEntity.set("sourcevid", prePosition.getLong("id"));
        }

    }

}
