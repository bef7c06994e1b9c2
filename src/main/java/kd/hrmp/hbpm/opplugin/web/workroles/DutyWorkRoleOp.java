/*
 * Prepares and saves duty work role history versions. For "change_api", changeHisField first links
 * the entities to their previous history version. Then, for every operation key, all entities go
 * to newHisBatchSave inside the transaction. The after-transaction and return hooks have empty
 * bodies.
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
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbpm.business.domain.repository.position.DutyWorkRoleQueryRepository;
import kd.hrmp.hbpm.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 任职的工作角色单据插件
 */
public class DutyWorkRoleOp extends HRCoreBaseBillOp {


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
        // Runs for every operation key, so whatever the before hook changed is what gets saved.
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
        // Keeps entities whose bsed is before the current date and whose bsled is null or on the
        // same day as getDate2999. For example, a row that started three days ago with no bsled is
        // kept, while one starting tomorrow is dropped.
        List<DynamicObject> dataCollect =
                Arrays.stream(dataEntities).filter(data -> PositionUtils.getCurrentDate().after(data.getDate("bsed")))
                        .filter(data -> data.getDate("bsled") == null || HRDateTimeUtils
                                .dayEquals(HRDateTimeUtils.truncateDate(data.getDate("bsled")), date2999))
                        .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(dataCollect)) {
            // With no kept entity there is nothing to look up, and no field is changed.
            return;
        }
        Map<Long, Date> boIdToBsedMap = PositionUtils.buildBoIdAndBSedMap(dataCollect);
        DynamicObject[] positionHisVersion =
                DutyWorkRoleQueryRepository.getInstance().queryPositionHisVersion(boIdToBsedMap.keySet());
        Map<Long, DynamicObject> preHisVersion = WorkRoleServiceHelper.queryPreHisVersion(boIdToBsedMap, positionHisVersion);
        // Visits every entity passed in, including those the filters dropped; each one is changed
        // only when preHisVersion has an entry for its boid.
        for(DynamicObject dataEntity : dataEntities){
            DynamicObject prePosition = preHisVersion.get(dataEntity.getLong("boid"));
            if (HRObjectUtils.isEmpty(prePosition)){
                continue;
            }
            if(!HRStringUtils.equals(prePosition.getString("datastatus"), "1") || !HRStringUtils.equals(
                    dataEntity.getString("datastatus"), "1")){
                // bsled is copied when either the previous version or the entity has a datastatus
                // other than "1"; when both are "1", the entity keeps its own bsled.
                dataEntity.set("bsled", prePosition.getDate("bsled"));
            }
            // sourcevid always points to the previous version's id once a match is found, whatever
            // the datastatus values are.
            dataEntity.set("sourcevid", prePosition.getLong("id"));
        }

    }

}
