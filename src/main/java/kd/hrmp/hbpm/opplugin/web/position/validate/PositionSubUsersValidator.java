/*
 * Rejects disabling positions that still have staff. For the change or disable operation it
 * collects the business ids (boid) of the positions to check and queries their assigned users in
 * one call. It then adds a fatal error to each entity whose position has any user.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionSubUsersValidator extends HRDataBaseValidator {

    private String operationKey;

    public PositionSubUsersValidator(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        if (PositionUtils.isArrayEmpty(dataEntities)) {
            return;
        }
        // The list stays empty for any other operation key, and for a change batch where no entity
        // is set to enable "0". In that case no query is made.
        List<Long> positionIds = new ArrayList<>(dataEntities.length);
        if (HRStringUtils.equals("dochange", operationKey)) {
            //变更操作：只校验变更为禁用状态的岗位
            positionIds = Arrays.stream(dataEntities).filter(dataEntity -> "0".equals(dataEntity.getDataEntity().getString("enable"))).map(dataEntity -> dataEntity.getDataEntity().getLong("boid")).collect(Collectors.toList());
        }
        if (HRStringUtils.equals("disable", operationKey)) {
            //禁用操作：校验全部被禁用的岗位
            positionIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("boid")).collect(Collectors.toList());
        }

        if(!positionIds.isEmpty()){

            Map<Long, Set<Long>> allUsersOfPosition = MserviceQueryRepository.getInstance().queryAllUsersByPosition(positionIds);
            // Every entity in the batch is looked up in the result map. An entity whose boid was
            // not queried, or whose user set is empty or missing, gets no error.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // The lookup uses boid, the same field that built the query list, not id.
                long positionId = dataEntity.getDataEntity().getLong("boid");
                if (!ObjectUtils.isEmpty(allUsersOfPosition)) {
                    Set<Long> userOfPositions = allUsersOfPosition.get(positionId);
                    if (!ObjectUtils.isEmpty(userOfPositions)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("岗位有在职人员，不允许禁用。", "PositionDisableValidator_3", "hrmp-hbpm-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
