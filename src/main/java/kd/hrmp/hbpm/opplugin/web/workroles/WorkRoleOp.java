/*
 * Prepares and saves work role history versions. For "save_api", every entity's status is set to
 * "C" before the transaction. For "change_api", changeHisField links the entities to their
 * preceding version. Every operation then passes all entities to newHisBatchSave inside the
 * transaction. The after-transaction and return hooks are empty.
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
import kd.hrmp.hbpm.business.domain.repository.position.WorkRoleQueryRepository;
import kd.hrmp.hbpm.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 工作角色单据插件
 */
public class WorkRoleOp extends HRCoreBaseBillOp {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case "save_api":
                // Setting status here, before the transaction, means newHisBatchSave receives the
                // entities already marked "C".
                Arrays.stream(e.getDataEntities()).forEach(dy -> dy.set("status", "C"));
                break;
            case "change_api":
                // Only "change_api" adjusts history fields; "save_api" changes status alone.
                changeHisField(e.getDataEntities());
                break;
        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs for every key, so the status and history field changes made above are included in
        // the save.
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
        // Selects rows whose bsed is before the current date and whose bsled is null or on the
        // getDate2999 day. For example, a row starting a week ago with no bsled is selected, while
        // one starting next week is not.
        List<DynamicObject> dataCollect =
            Arrays.stream(dataEntities).filter(data -> PositionUtils.getCurrentDate().after(data.getDate("bsed")))
                .filter(data -> data.getDate("bsled") == null || HRDateTimeUtils
                    .dayEquals(HRDateTimeUtils.truncateDate(data.getDate("bsled")), date2999))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dataCollect)) {
            // Nothing was selected, so there is no history lookup and no change.
            return;
        }
        // Builds the boid-to-bsed map used both as the query key set and for finding the previous
        // version.
        Map<Long, Date> boIdToBsedMap = PositionUtils.buildBoIdAndBSedMap(dataCollect);
        DynamicObject[] positionHisVersion =
            WorkRoleQueryRepository.getInstance().queryPositionHisVersion(boIdToBsedMap.keySet());
        Map<Long, DynamicObject> preHisVersion = WorkRoleServiceHelper.queryPreHisVersion(boIdToBsedMap, positionHisVersion);
        // Loops over the kept entities; any without a previous version stays unchanged.
        for (DynamicObject dataEntity : dataCollect) {
            DynamicObject prePosition = preHisVersion.get(dataEntity.getLong("boid"));
            if (HRObjectUtils.isEmpty(prePosition)){
                continue;
            }
            if (!HRStringUtils.equals(prePosition.getString("datastatus"), "1")
                || !HRStringUtils.equals(dataEntity.getString("datastatus"), "1")) {
                // Copied unless both the previous version and the entity have datastatus "1", in
                // which case the entity keeps its own bsled.
                dataEntity.set("bsled", prePosition.getDate("bsled"));
            }
            // Set whenever a previous version is found, independent of datastatus.
            dataEntity.set("sourcevid", prePosition.getLong("id"));
        }
    }



}
