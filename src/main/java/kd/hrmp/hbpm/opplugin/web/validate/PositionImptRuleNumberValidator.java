/*
 * Checks imported position rows when a numbering rule is active. Rows that carry an admin org are
 * turned into position bills, numbers are generated for all of them in one batch, and each number
 * is written onto its row. Each number is then checked against the number typed on the row, a
 * per-request cache map and the numbers already stored. The cache entry is keyed by the request
 * trace id; it is read first and reset to an empty map after the checks. Last, rows marked as
 * errors that still hold an unused generated number return it through the recycle call, with
 * getFalseExtendedDataEntity supplying those rows.
 */
package kd.hrmp.hbpm.opplugin.web.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;

/**
 * 启用编码规则时，校验导入的数据
 */
public class PositionImptRuleNumberValidator extends HRDataBaseValidator {
    private static final Log LOGGER = LogFactory.getLog(PositionImptRuleNumberValidator.class);

    public PositionImptRuleNumberValidator() {
    }

    public PositionImptRuleNumberValidator(List<ExtendedDataEntity> falseDataentity) {
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataArr = this.getDataEntities();

        List<ExtendedDataEntity> dataList = new ArrayList<>(Arrays.asList(dataArr));

        long startTime = System.currentTimeMillis();

        // 缓存中保存的当前导入数据的新编码
        Map<String, Long> generatedNumbers = (Map<String, Long>) HRAppCache.get("hbpm")
                .get("IMPORT_NEW_GENERATE_NUMBERS" + RequestContext.get().getTraceId(), Map.class);
        // A missing cache entry becomes an empty map, so every containsKey test below is false and
        // each row is judged only against generated and stored numbers.
        if (generatedNumbers == null) {
            generatedNumbers = new HashMap<>();
        }

        List<DynamicObject> positionBills = new ArrayList<>(dataList.size());
        // Rows without an admin org are skipped here and again in the second loop by the same
        // test, which keeps ruleNumbers index-aligned with the rows; e.g. rows A, B (no admin
        // org), C give bills [A, C] and numbers [nA, nC], and the second loop pairs A with index 0
        // and C with index 1.
        for (ExtendedDataEntity data : dataList) {
            DynamicObject position = data.getDataEntity();
            if (position.getDynamicObject("adminorg") == null) {
                continue;
            }
            DynamicObject positionBill = PositionServiceHelper.transferPositionToPositionBill(position);
            positionBills.add(positionBill);
        }
        // 生成所有编码
        List<String> ruleNumbers = CodeRuleServiceHelper.getNumbers("homs_positionbill", positionBills);

        Map<String, DynamicObject> ruleNumberToPositionBillMap = new HashMap<>();
        // positionBills.get(i) relies on ruleNumbers holding one entry per bill in the same order;
        // empty numbers are left out so the lookup and recycling only see real numbers, and a
        // repeated number keeps the later bill.
        for (int i = 0; i < ruleNumbers.size(); i++) {
            String ruleNumber = ruleNumbers.get(i);
            if (HRStringUtils.isNotEmpty(ruleNumber)) {
                ruleNumberToPositionBillMap.put(ruleNumber, positionBills.get(i));
            }
        }

        // 找出数据库中已存在的生成编码
        DynamicObject[] existPosByNumber = PositionBillQueryRepository.getInstance()
                .queryPositionDataByNumbers(new ArrayList<>(ruleNumberToPositionBillMap.keySet()));
        // Any row whose generated number appears in this list is rejected below and is never
        // recycled.
        List<String> dbExistNumber = Arrays.stream(existPosByNumber).map(dyn -> dyn.getString("number"))
                .collect(Collectors.toList());

        int index = 0;
        for (ExtendedDataEntity data : dataList) {
            DynamicObject position = data.getDataEntity();
            if (position.getDynamicObject("adminorg") == null) {
                continue;
            }
            String fillNumber = position.getString("number");
            // index advances only for rows that passed the admin-org test, matching the first
            // loop.
            String ruleNumber = ruleNumbers.get(index++);

            // 有编码规则时，excel文件不需要填写，若填写将被作为错误数据返回
            if (!StringUtils.isEmpty(ruleNumber)) {
                // The generated number replaces the typed one before the comparisons, which is why
                // fillNumber was read first.
                position.set("number", ruleNumber);

                // A typed number that is not a cache key passes only when it equals the generated
                // number and no stored position has it; any other typed value gets the error.
                if (!generatedNumbers.containsKey(fillNumber)) {
                    // 填写的编码与生成编码相同且数据库中不存在时视为正常
                    if (HRStringUtils.equals(ruleNumber, fillNumber) && !dbExistNumber.contains(ruleNumber)) {
                        continue;
                    }

                    String errMsg = ResManager.loadKDString("已启用自动编码规则，岗位编码不需要填写。",
                            "PositinRuleNumberImportPlugin_2", "hrmp-hbpm-opplugin", new Object[0]);
                    addFatalErrorMessage(data, errMsg);
                } else {
                    // When the typed number is a cache key, the only error is a stored position
                    // already holding the generated number, and the row's number is then blanked.
                    if (dbExistNumber.contains(ruleNumber)) {
                        String errMsg = ResManager.loadKDString("编码规则生成编码“%s”已存在。",
                                "PositinRuleNumberImportPlugin_3", "hrmp-hbpm-opplugin", new Object[]{ruleNumber});
                        // 使用了编码规则时，发现数据库中存在相同编码，作为错误数据但又不保存
                        addFatalErrorMessage(data, errMsg);
                        position.set("number", "");
                    }
                }
            } else {
                // Without a generated number, a typed value that is a cache key is rejected, and a
                // typed value equal to another row's generated number is rejected and blanked.
                if (generatedNumbers.containsKey(fillNumber)) {
                    String errMsg = ResManager.loadKDString("没有启用自动编码规则，请填写岗位编码。",
                            "PositinRuleNumberImportPlugin_1", "hrmp-hbpm-opplugin", new Object[0]);
                    addFatalErrorMessage(data, errMsg);
                } else {
                    // excel文件填写的编码与编码规则生成的编码相同，这样会出现数据库中存在2条编码相同的岗位
                    if (HRStringUtils.isNotEmpty(fillNumber) && ruleNumbers.contains(fillNumber)) {
                        String errMsg = ResManager.loadKDString("与编码规则生成编码“%s”重复。",
                                "PositinRuleNumberImportPlugin_4", "hrmp-hbpm-opplugin", new Object[]{fillNumber});
                        addFatalErrorMessage(data, errMsg);
                        position.set("number", "");
                    }
                }
            }
        }
        // Resetting the entry means the cached map feeds only one pass of this validator for the
        // trace id.
        HRAppCache.get("hbpm").put("IMPORT_NEW_GENERATE_NUMBERS" + RequestContext.get().getTraceId(),
                new HashMap<String, Long>(16));

        List<DynamicObject> falseBills = new ArrayList<>();
        // Error rows come from the validate context, so rows flagged before this point count, not
        // only rows flagged in this method.
        for (ExtendedDataEntity falseData : getFalseExtendedDataEntity()) {
            DynamicObject pos = falseData.getDataEntity();
            String number = pos.getString("number");
            // 如果同时满足以下2条, 执行回收动作
            // 1. 错误数据的编码不存在数据库中
            // 2. 错误数据的编码属于编码规则生成的编码
            if (HRStringUtils.isNotEmpty(number) && ruleNumbers.contains(number) && !dbExistNumber.contains(number)) {
                // The bill is the one the number was generated for; its number field is set again
                // before recycling.
                DynamicObject bill = ruleNumberToPositionBillMap.get(number);
                bill.set("number", number);
                falseBills.add(bill);
                // Dropping the number after the first match stops a second error row holding the
                // same value from recycling it again.
                ruleNumbers.remove(number);
            }
        }
        // 回收放号
        PositionServiceHelper.recycleNumber(falseBills.toArray(new DynamicObject[0]));

        LOGGER.info(String.format("PositionImptRuleNumberValidator base valiate time : %s",
                (System.currentTimeMillis() - startTime)));
    }

    /**
     * Maps the error indexes of the validate context back to this validator's entities; with no
     * result collection or no error indexes it returns an empty list.
     */
    private List<ExtendedDataEntity> getFalseExtendedDataEntity() {
        ValidateResultCollection resultCollection = getValidateContext().getValidateResults();
        if (resultCollection == null) {
            return new ArrayList<>();
        }
        Set<Integer> falseSet = this.getValidateContext().getValidateResults().getErrorDataIndexs();
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (!CollectionUtils.isEmpty(falseSet)) {
            List<ExtendedDataEntity> falseList = new ArrayList<>(falseSet.size());
            falseSet.forEach(index -> {
                falseList.add(extendedDataEntities[index]);
            });
            return falseList;
        } else {
            return new ArrayList<>();
        }
    }
}
