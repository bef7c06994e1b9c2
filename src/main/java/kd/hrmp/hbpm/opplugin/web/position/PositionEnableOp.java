/*
 * Position enable operation. It registers enable, current-loop and position validators. The first
 * two share one entity list. It loads every bill property except the multilingual text property
 * and keys ending in "_id". Inside the transaction it sets the enable status of the positions to
 * "1". After the transaction, it sends pending change messages and synchronizes positions.
 */
package kd.hrmp.hbpm.opplugin.web.position;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeMsgServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.opplugin.web.position.validate.BosPositionValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionEnableValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.PositionHisLoopValidator;

/*
  职位启用
 */
public class PositionEnableOp extends HRBaseDataOp {

    /**
     * 启用校验:
     *  1、岗位是否已启用
     *  2、岗位相关下级是否停用
     *  3、岗位相关汇报是否停用
     *  4、启用的未来生效版本是否和当前现存版本编码重复
     *  5、集成岗位启用
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The same list instance is given to both the enable validator and the loop validator, so
        // whatever one adds is visible to the other.
        List<ExtendedDataEntity> falseDataentity = new ArrayList<>(8);
        args.addValidator(new PositionEnableValidator(falseDataentity));
        args.addValidator(new PositionHisLoopValidator(falseDataentity, "id").checkCurrent(true));
        args.addValidator(new BosPositionValidator());
        // The setting is applied to every validator in the event at this point, including any that
        // were already present.
        args.getValidators().forEach(validator -> validator.setAddBillNoForContent(false));
    }

    /**
     * The field keys are cleared and then rebuilt from the bill entity type's properties, so the
     * loaded set ends up being the filtered property list.
     */
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("parent");
        fieldKeys.add("adminorg");
        args.getFieldKeys().clear();
        // The list capacity is sized from the field count, while it is filled from the property
        // collection.
        List<String> fieldsNameList = Lists.newArrayListWithExpectedSize(billEntityType.getFields().size());
        DataEntityPropertyCollection collection = billEntityType.getProperties();
        collection.forEach(entityProperty -> {
            String propertyName = entityProperty.getName();
            // The filter compares names as they appear. For example, "adminorg" is kept but
            // "adminorg_id" is dropped, and "multilanguagetext" is skipped.
            if (!HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                fieldsNameList.add(propertyName);
            }
        });
        args.getFieldKeys().addAll(fieldsNameList);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // All validated entities are passed to the service in one call, with "1" as the new
        // status.
        DynamicObject[] positions = args.getDataEntities();
        PositionServiceApplicationImpl positionServiceApplication=new PositionServiceApplicationImpl();
        positionServiceApplication.changePositionEnable(positions, "1");
    }

    /**
     * Unlike the disable operation, this runs the common position sync after sending messages,
     * instead of acting on a list of ids.
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        ChangeMsgService changeMsgServiceImpl = new ChangeMsgServiceImpl();
        changeMsgServiceImpl.sendMsg();

        IBosPositionService.getInstance().commonSyncPositions();
    }
}
