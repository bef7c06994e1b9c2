/*
 * Checks job, job level and job grade data on imported or initialised position rows, and fills in
 * each row's lowest and highest level and grade from the names it carries. First, each row's
 * job-system information is checked against the user's permitted orgs and a scheme permission map
 * built per business unit. Then level, grade and job range data are queried in batch for the rows
 * still free of errors. Each row's range names are resolved to records and checked against the
 * job's range. Last, for imports, rows that are not enabled are rejected. Steps after the first
 * skip rows that already hold an error.
 */
package kd.hrmp.hbpm.opplugin.web.position.validate;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeCheck;
import kd.hrmp.hbpm.business.utils.PositionJobRelationCheckUtil;
import kd.hrmp.hbpm.business.utils.PositionPermissionUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.JobLevelGradeRangeEnum;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

public class JobLevelGradeRangeImportValidator extends HRDataBaseValidator {
    private List<ExtendedDataEntity> falseDataentity = new ArrayList<>();
    private static final Log LOGGER = LogFactory.getLog(JobLevelGradeRangeImportValidator.class);

    private JobLevelGradeRangeCheck check = new JobLevelGradeRangeCheck();
    /**
     * Evaluated on each call rather than at construction, so it reads the operation option in
     * effect when validation runs. The enable check applies only when an importtype option is
     * present.
     */
    private BooleanSupplier isCheckEnable = () -> getOption().containsVariable("importtype");

    /**
     * Set only through the boolean constructor. When true, the enable check is skipped.
     */
    private boolean isRevise;

    public JobLevelGradeRangeImportValidator() {
    }

    /**
     * Replaces the default JobLevelGradeRangeCheck, so an operation can supply its own check
     * implementation, as the save operation does.
     */
    public JobLevelGradeRangeImportValidator(JobLevelGradeRangeCheck check) {
        this.check = check;
    }

    public JobLevelGradeRangeImportValidator(JobLevelGradeRangeCheck check, List<ExtendedDataEntity> falseDataentity) {
        this.check = check;
        this.falseDataentity = falseDataentity;
    }

    public JobLevelGradeRangeImportValidator(boolean isRevise) {
        this.isRevise = isRevise;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] data = this.getDataEntities();
        // Only the first row decides whether this is an import, so the whole batch is treated as
        // imports or none is. An empty batch is skipped.
        if (PositionUtils.isArrayEmpty(data) || !isImport(data[0].getDataEntity())) {
            return;
        }
        long startTime = System.currentTimeMillis();
        // The range checks run before the enable check, so a row can collect errors from both.
        checkJobRelatedInformation(data);
        checkDataEnable(data);
        LOGGER.info(String.format("JobLevelGradeRangeImportValidator validate all time : %s", System.currentTimeMillis() - startTime));
    }

    private void checkDataEnable(ExtendedDataEntity[] data) {
        if (!isCheckEnable.getAsBoolean() || isRevise) {
            return;
        }
        for (ExtendedDataEntity entity : data) {
            // Each disabled row gets its own fatal error; enabled rows pass.
            if (!entity.getDataEntity().getBoolean("enable")) {
                addFatalErrorMessage(entity, ResManager.loadKDString("数据不是“启用”状态。", "JobLevelGradeRangeImportValidator_0", "hrmp-hbpm-opplugin", new Object[]{}));
            }
        }
    }

    private void checkJobRelatedInformation(ExtendedDataEntity[] data) {
        List<Long> scmLists = new LinkedList<>();
        List<Long> jobFamilyLists = new LinkedList<>();
        List<Long> jobLists = new LinkedList<>();
        long startTime = System.currentTimeMillis();
        // Permitted orgs and the scheme permission map are fetched once for the whole batch and
        // shared by every row's check.
        HasPermOrgResult posHasPermOrg = PositionPermissionUtil.getPosHasPermOrg();
        Map<Long, Map<String, List<Long>>> scmBu = getScmBu(data);
        LOGGER.info(String.format("JobLevelGradeRangeImportValidator getScmBu time : %s", System.currentTimeMillis() - startTime));
        for (ExtendedDataEntity dataEntity : data) {
            DynamicObject dy = dataEntity.getDataEntity();
            showErrorMessage(dataEntity, check.checkJobSystemRelatedInfo(dy, posHasPermOrg, scmBu));

            // Rows with an error already in this validator's result are left out of the batch
            // queries below.
            if (!isAlreadyCheckedError(dy)) {
                DynamicObject scm = dy.getDynamicObject("jobscm");
                DynamicObject job = dy.getDynamicObject("job");
                // Ids are gathered only for rows with a job scheme. A job family and job are added
                // only when a job is also set, so jobFamilyLists and jobLists stay the same length
                // but can be shorter than scmLists.
                if (Objects.nonNull(scm)) {
                    scmLists.add(scm.getLong("id"));
                    if (Objects.nonNull(job)) {
                        jobFamilyLists.add(job.getLong("jobfamily.id"));
                        jobLists.add(job.getLong("id"));
                    }
                }
            }
        }
        populateRange(data, scmLists, jobFamilyLists, jobLists);
    }

    /**
     * Groups each row's job, level and grade scheme ids by business unit, keyed by scheme entity
     * name, and sends them to the permission query in one call. Example: rows in unit 5 with job
     * schemes 10 and 11, one of them also with level scheme 20, give {5: {hbjm_jobscmhr: [10, 11],
     * hbjm_joblevelscmhr: [20]}}. Duplicates are kept.
     */
    private Map<Long, Map<String, List<Long>>> getScmBu(ExtendedDataEntity[] data) {
        Map<Long, Map<String, List<Long>>> bu = Maps.newHashMap();
        for (ExtendedDataEntity entity : data) {
            DynamicObject dy = entity.getDataEntity();
            // These run before the scheme ids are read below, so anything they set on the row is
            // included.
            check.insertOldLevelGradeScm(dy, JobLevelGradeTextEnum.LEVEL);
            check.insertOldLevelGradeScm(dy, JobLevelGradeTextEnum.GRADE);

            Long buId = dy.getLong("orgdesignbu.id");
            Long jobScmId = dy.getLong("jobscm.id");
            Long levelScmId = dy.getLong("joblevelscm.id");
            Long gradeScmId = dy.getLong("jobgradescm.id");
            // Rows with no business unit, or with none of the three schemes, add nothing to the
            // map.
            if (buId == 0L || (jobScmId == 0L && levelScmId == 0L && gradeScmId == 0L)) {
                continue;
            }
            Map<String, List<Long>> map = bu.get(buId);
            if (Objects.isNull(map)) {
                map = Maps.newHashMap();
                bu.put(buId, map);
            }
            if (jobScmId != 0L) {
                List<Long> list = map.get("hbjm_jobscmhr");
                if (Objects.isNull(list)) {
                    list = new LinkedList<>();
                    map.put("hbjm_jobscmhr", list);
                }
                list.add(jobScmId);
            }
            if (levelScmId != 0L) {
                List<Long> list = map.get("hbjm_joblevelscmhr");
                if (Objects.isNull(list)) {
                    list = new LinkedList<>();
                    map.put("hbjm_joblevelscmhr", list);
                }
                list.add(levelScmId);
            }
            if (gradeScmId != 0L) {
                List<Long> list = map.get("hbjm_jobgradescmhr");
                if (Objects.isNull(list)) {
                    list = new LinkedList<>();
                    map.put("hbjm_jobgradescmhr", list);
                }
                list.add(gradeScmId);
            }
        }
        // When there is nothing to ask about, null is returned instead of a query result, and
        // checkJobSystemRelatedInfo receives that null.
        if (CollectionUtils.isEmpty(bu)) {
            return null;
        }
        return MserviceQueryRepository.getInstance().queryPermission(bu);
    }

    /**
     * A row counts as an import when its initdatasource is "1" or when the operation carries an
     * importtype option.
     */
    private Boolean isImport(DynamicObject dy) {
        if (!HRStringUtils.equals(dy.getString("initdatasource"), "1")) {
            if (!getOption().containsVariable("importtype")) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    // 填充职级和职等范围并与职位范围校验
    private void populateRange(ExtendedDataEntity[] data, List<Long> scmLists, List<Long> jobFamilyLists, List<Long> jobs) {

        long startTime = System.currentTimeMillis();
        // Three batch queries serve every row: scheme data by scheme and job family, each job's
        // range record, and the level and grade range details by job.
        Map<Long, Map<Long, DynamicObject>> collects = MserviceQueryRepository.getInstance().getJobLevelGrade(scmLists, jobFamilyLists);
        Map<Long, DynamicObject> jobLevelGradeRange = MserviceQueryRepository.getInstance().getJobLevelGradeRangeByJobIds(jobs);
        Map<String, Object> jobLevelGradeRangeInfo = MserviceQueryRepository.getInstance().getJobLevelGradeRangeInfo(jobs);
        LOGGER.info(String.format("JobLevelGradeRangeImportValidator getJobLevel time : %s", System.currentTimeMillis() - startTime));

        for (ExtendedDataEntity entity : data) {
            DynamicObject dy = entity.getDataEntity();
            // Rows that have already failed are skipped here. This also covers the rows left out
            // of the id lists above.
            if (isAlreadyCheckedError(dy)) {
                continue;
            }
            DynamicObject scmDy = PositionJobRelationCheckUtil.getInstance().getJobScmByCollects(dy, collects);
            DynamicObject jobByQuery = jobLevelGradeRange.get(dy.getLong("job.id"));
            Map<String, List<DynamicObject>> levelGradeRangeInfo = PositionJobRelationCheckUtil.getInstance().getLevelGradeRangeByJobId(jobLevelGradeRangeInfo, dy.getString("job.id"));
            populateLevelGradeRange(entity, scmDy, dy, levelGradeRangeInfo, JobLevelGradeRangeEnum.LEVEL);
            populateLevelGradeRange(entity, scmDy, dy, levelGradeRangeInfo, JobLevelGradeRangeEnum.GRADE);
            // Checked again because filling the ranges may have just added an error. Only rows
            // that are still clean are compared with the job's range.
            if (!isAlreadyCheckedError(dy)) {
                showErrorMessage(entity, check.checkRangeWithInJobRange(dy, scmDy, jobByQuery, JobLevelGradeRangeEnum.LEVEL));
                showErrorMessage(entity, check.checkRangeWithInJobRange(dy, scmDy, jobByQuery, JobLevelGradeRangeEnum.GRADE));
            }

        }
    }

    /**
     * Looks for any error in this validator's result whose primary key equals the row's id. The
     * cost of each call grows with the number of errors already recorded.
     */
    private boolean isAlreadyCheckedError(DynamicObject dy) {
        return getValidateResult().getAllErrorInfo().stream().anyMatch(info -> info.getPkValue().equals(dy.getLong("id")));
    }

    private void populateLevelGradeRange(ExtendedDataEntity en,
            DynamicObject scmDy, DynamicObject entity,
            Map<String, List<DynamicObject>> levelGradeRangeInfo, JobLevelGradeRangeEnum rangeEnum) {
        String lowName = entity.getString(rangeEnum.getLowSign() + "text");
        String highName = entity.getString(rangeEnum.getHighSign() + "text");
        // Both ends of the range need a name. If either text is empty, this level or grade is left
        // as it is.
        if (HRStringUtils.isEmpty(lowName) || HRStringUtils.isEmpty(highName)) {
            return;
        }
        Map<String, DynamicObject> lowAndHighLevelGrade = Maps.newHashMapWithExpectedSize(4);
        boolean fromJobRange = false;
        // When the job defines its own list for this level or grade, the names are matched against
        // that list. Otherwise they are matched against the entries of the level or grade scheme.
        if (Objects.nonNull(levelGradeRangeInfo) && !CollectionUtils.isEmpty(levelGradeRangeInfo.get(rangeEnum.getSign()))) {
            List<DynamicObject> dynamicObjects = levelGradeRangeInfo.get(rangeEnum.getSign());
            for (DynamicObject dynamicObject : dynamicObjects) {
                // One record can match both ends, and a later record with the same name replaces
                // an earlier one. An end with no match stays null.
                if (HRStringUtils.equals(lowName, dynamicObject.getString(rangeEnum.getName()))) {
                    lowAndHighLevelGrade.put(rangeEnum.getLowSign(), dynamicObject);
                }
                if (HRStringUtils.equals(highName, dynamicObject.getString(rangeEnum.getName()))) {
                    lowAndHighLevelGrade.put(rangeEnum.getHighSign(), dynamicObject);
                }
            }
            fromJobRange = true;
        }
        if (fromJobRange) {
            // 与职位范围进行匹配,并且提示信息
            String message = check.checkJobRangeValid(rangeEnum, lowAndHighLevelGrade.get(rangeEnum.getLowSign()), lowAndHighLevelGrade.get(rangeEnum.getHighSign()));
            // An invalid match against the job's range stops here, without setting the row's range
            // fields.
            if (!HRStringUtils.isEmpty(message)) {
                showErrorMessage(en, message);
                return;
            }
        } else {
            // 数据上没有体系时，从职位体系中取对应的体系
            DynamicObject levelScm = entity.getDynamicObject(rangeEnum.getScmSign());
            // The row's own scheme wins. Only when the row has none is the scheme taken from the
            // job scheme record, and the assignment inside the condition is what stores it in
            // levelScm. Missing means the row has none, and there is either no job scheme record
            // or no scheme on it.
            boolean levelScmMissing = Objects.isNull(levelScm) && (Objects.isNull(scmDy) || Objects.isNull(levelScm = scmDy.getDynamicObject(rangeEnum.getScmSign())));
            if (levelScmMissing) {
                // 取不到体系时校验并提示
                showErrorMessage(en, check.checkLevelGradeScmValid(levelScm, lowName, highName, rangeEnum));
                return;
            }
            DynamicObjectCollection dynamicObjectCollection = levelScm.getDynamicObjectCollection("entryentity");
            // A scheme without entries matches no names, which leaves both ends null for the range
            // check below.
            if (Objects.nonNull(dynamicObjectCollection)) {
                for (DynamicObject dy : dynamicObjectCollection) {
                    if (HRStringUtils.equals(lowName, dy.getString(rangeEnum.getNameSign()))) {
                        lowAndHighLevelGrade.put(rangeEnum.getLowSign(), dy);
                    }

                    if (HRStringUtils.equals(highName, dy.getString(rangeEnum.getNameSign()))) {
                        lowAndHighLevelGrade.put(rangeEnum.getHighSign(), dy);
                    }
                }
            }
        }
        // An end with no match is set to null, which clears any earlier value on the row.
        entity.set(rangeEnum.getLowSign(), lowAndHighLevelGrade.get(rangeEnum.getLowSign()));
        entity.set(rangeEnum.getHighSign(), lowAndHighLevelGrade.get(rangeEnum.getHighSign()));
        // The filled range is then validated on the row itself, and any message becomes a fatal
        // error.
        showErrorMessage(en, check.checkJobLevelGradeRangeValid(entity, rangeEnum));
    }

    /**
     * Accepts a single message or a list of messages. Null, an empty list or any other type adds
     * nothing.
     */
    private void showErrorMessage(ExtendedDataEntity dataEntity, Object content) {
        if (Objects.isNull(content)) {
            return;
        }
        if (content instanceof String) {
            addFatalErrorMessage(dataEntity, (String)content);
        } else if (content instanceof List) {
            List<String> result = (List<String>)content;
            if (CollectionUtils.isEmpty(result)) {
                return;
            }
            result.forEach(value -> addFatalErrorMessage(dataEntity, value));
        }
    }

}
