/*
 * Checks that the sort index of each position template type is unique, both within the saved batch
 * and against every stored type. A first pass counts how often each non-zero index occurs in the
 * batch. A second pass compares each row with all stored records, which are read once through the
 * repository. Failing rows get a message and set the option variable indexError to "true" for
 * later steps to read.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionTplTypeRepository;

/**
 * 模板分类排序号唯一性校验器
 */
public class PositionTplTypeIndexUniqueValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();

        // Index 0 is treated as unset and is never counted or checked.
        Map<Integer, Integer> indexVsCountMap = Maps.newHashMapWithExpectedSize(extendedDataEntities.length);
        //输入本张单的数据中，输入了相同的排序号的排序号列表
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Integer index = dataEntity.getInt("index");
            if (Objects.nonNull(index) && !index.equals(0)) {
                Integer curCount = indexVsCountMap.getOrDefault(index, 0) + 1;
                indexVsCountMap.put(index, curCount);
            }
        }

        // All stored types are loaded with their index; the list serves new rows and the id map
        // serves rows that already exist.
        DynamicObject[] dynArr = PositionTplTypeRepository.getInstance().getAllDyn("index");

        List<Integer> indexListFromDb = Arrays.stream(dynArr).map(dyn -> dyn.getInt("index")).collect(Collectors.toList());

        Map<Long, Integer> idVsIndexMap = Arrays.stream(dynArr).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getInt("index")));

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            Integer index = extendedDataEntity.getDataEntity().getInt("index");
            long id = dataEntity.getLong("id");
            if (Objects.nonNull(index) && !index.equals(0)) {
                //判断单据内当前行是否有重复
                if (indexVsCountMap.get(index) > 1) {
                    this.addMessage(extendedDataEntity, ResManager.loadKDString("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c\u6392\u5e8f\u53f7\u201d", "HRLogExportTaskClick_1", "hrmp-hbp-common"));
                    this.getOption().setVariableValue("indexError", "true");
                    // A row duplicated inside the batch is reported and skips the database
                    // comparison.
                    continue;
                }
              //是否存在于数据库，如果存在，再判断当前行关联的数据库行是否与当前行相同，如果相同则不需要提示
                if (!idVsIndexMap.containsKey(id)) {
                    if (indexListFromDb.contains(index)) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c\u6392\u5e8f\u53f7\u201d", "HRLogExportTaskClick_1", "hrmp-hbp-common"));
                        this.getOption().setVariableValue("indexError", "true");
                        continue;
                    }
                } else {
                    // For an existing row, its own stored entry is taken out first, so keeping an
                    // unchanged index does not clash with itself. For example, with stored {10→5,
                    // 11→7}, row 10 with index 7 fails and row 10 with index 5 passes.
                    Integer removeVal = idVsIndexMap.remove(id);
                    if (idVsIndexMap.containsValue(index)) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("\u8bf7\u6309\u8981\u6c42\u586b\u5199\u201c\u6392\u5e8f\u53f7\u201d", "HRLogExportTaskClick_1", "hrmp-hbp-common"));
                        this.getOption().setVariableValue("indexError", "true");
                        // The removed entry is put back only after a clash.
                        idVsIndexMap.put(id, removeVal);
                    }
                }
            }
        }
    }
}
