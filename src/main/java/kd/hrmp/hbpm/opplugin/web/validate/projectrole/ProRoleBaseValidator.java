/*
 * Validates one project role before a save or change. initBaseData must run first: it takes the
 * first entity of the batch as the role under check and fills the shared fields that every check
 * reads. Most checks send that role to ProjectRoleValidateHelper, which returns either message
 * keys or finished message strings. Keys are turned into localized text by getErrMsgInfo, and
 * every resulting error is attached to the same extended entity. Subclasses choose which checks to
 * call and supply the text for the extra-leader message.
 */
package kd.hrmp.hbpm.opplugin.web.validate.projectrole;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbpm.business.domain.repository.position.ProjectRoleQueryRepository;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleValidateHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * Fields have no access modifier, so subclasses in this package read and reset the per-run state
 * directly. The state is rebuilt only when initBaseData is called.
 */
public abstract class ProRoleBaseValidator extends HRDataBaseValidator implements ProjectRoleConstants {
    final static Log LOG = LogFactory.getLog(ProRoleBaseValidator.class);
    /**
     * Passed to ResManager.loadKDString as the resource project for every message this class
     * loads.
     */
    final static String SYSTEM_TYPE = "hrmp-hbpm-opplugin";
    /**
     * Holds only the first entity's data, even when the batch has more entities, and is the source
     * of every value the checks read.
     */
    DynamicObject proRoleDyn;
    ExtendedDataEntity extendedDataEntity;
    /**
     * Both sets are sized for the whole batch, but this class adds only the first entity's number
     * and team id to them.
     */
    Set<String> numberSet;
    Set<Long> proTeamIdSet;
    /**
     * Collects name-validity messages, each ending in a newline. This class never attaches the
     * buffer as an error itself.
     */
    StringBuilder nameValidityErrMsgSb = new StringBuilder();
    ExtendedDataEntity[] extendedDataEntities;

    protected void initBaseData() {
        // An empty batch makes the index-0 access below throw ArrayIndexOutOfBoundsException, so
        // callers must have at least one entity.
        this.extendedDataEntities = this.getDataEntities();
        // 仅取第一条数据作为当前校验对象
        this.extendedDataEntity = this.extendedDataEntities[0];
        this.proRoleDyn = this.extendedDataEntity.getDataEntity();
        this.numberSet = new HashSet<>(this.extendedDataEntities.length);
        this.proTeamIdSet = new HashSet<>(this.extendedDataEntities.length);
        this.numberSet.add(proRoleDyn.getString("number"));
        this.proTeamIdSet.add(proRoleDyn.getLong("projteam.id"));
    }

    /**
     * Skips null or empty text, so the null that getErrMsgInfo returns for an unknown key adds no
     * error.
     */
    void addBizErrorMessage(ExtendedDataEntity dataEntity, String errMsg) {
        if (!StringUtils.isEmpty(errMsg)) {
            this.addErrorMessage(dataEntity, errMsg);
        }
    }

    /**
     * Converts each key with getErrMsgInfo and always attaches the result to the
     * extendedDataEntity field, not to anything tied to dyn. A null or empty key list adds
     * nothing.
     */
    void addBizErrMessage(List<String> checkName, DynamicObject dyn, String systemType) {
        if (ObjectUtils.isEmpty(checkName)) {
            return;
        }
        for (String mess : checkName) {
            this.addBizErrorMessage(extendedDataEntity, getErrMsgInfo(dyn, systemType, mess));
        }
    }

    /**
     * Returns an empty list for null or empty input. An unknown key yields a null entry at its
     * position, so the result has the same length as the input.
     */
    List<String> getErrMsgInfo(List<String> checkName, DynamicObject dyn, String systemType) {
        List<String> errMsgList = new ArrayList<>(0);
        if (ObjectUtils.isEmpty(checkName)) {
            return errMsgList;
        }
        for (String mess : checkName) {
            errMsgList.add(this.getErrMsgInfo(dyn, systemType, mess));
        }
        return errMsgList;
    }

    /**
     * Maps a message key to localized text filled with values from dyn, and returns null for any
     * key not listed. Date placeholders are rendered as yyyy-MM-dd. For "designBeforeEst", for
     * example, the first placeholder gets the role number and the second the team's establishment
     * date.
     */
    String getErrMsgInfo(DynamicObject dyn, String systemType, String mess) {
        String errMsg = null;
        switch (mess) {
            case "NumberExist":
                errMsg = String.format(Locale.ROOT, ResManager.loadKDString("%s：项目角色编码已存在，请修改。",
                    "ProRoleBaseValidator_0", systemType, dyn.getString("number")));
                break;
            case "NameExist":
                errMsg = String.format(Locale.ROOT, ResManager.loadKDString("%s：项目角色名称已存在，请修改。",
                    "ProRoleBaseValidator_1", systemType, dyn.getString("number")));
                break;
            case "specialsymbols":
                errMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("%s：项目角色名称不允许有特殊的分隔符（!_/\\），请修改。",
                            "ProRoleBaseValidator_2", systemType), dyn.getString("name"));
                break;
            case "projteam":
                // The team message fills its single placeholder with the team name, not the role
                // number.
                String projTeam = ResManager.loadKDString("%s：所属项目团队已禁用，请修改。",
                        "ProRoleBaseValidator_3", systemType);
                errMsg = String.format(Locale.ROOT, projTeam, dyn.getString("projteam.name"));
                break;
            case "superroles":
                errMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s：上级角色已禁用，请修改。", "ProRoleBaseValidator_4", systemType),
                    dyn.getString("name"));
                break;
            case "subordinateRelations":
                String subordinateRelations = ResManager.loadKDString("%s：不能选择自己的下级角色为上级角色，请修改。",
                        "ProRoleBaseValidator_5", systemType);
                errMsg = String.format(Locale.ROOT, subordinateRelations, dyn.getString("name"));
                break;
            case "designBeforeEst":
                String designBeforeEst = ResManager.loadKDString(
                        "%1$s：设立日期应晚于或等于所属项目团队的成立日期%2$s，请修改。",
                        "ProRoleBaseValidator_6", systemType);
                errMsg = String.format(Locale.ROOT, designBeforeEst, dyn.getString("number"),
                    HRDateTimeUtils.format(dyn.getDate("projteam.establishmentdate"), "yyyy-MM-dd"));
                break;
            case "efiBeforeDesign":
                String efiBeforeDesign = ResManager.loadKDString(
                        "%1$s：生效日期应晚于或等于项目角色的设立日期%2$s，请修改。",
                        "ProRoleBaseValidator_7", systemType);
                errMsg = String.format(Locale.ROOT, efiBeforeDesign, dyn.getString("number"),
                    HRDateTimeUtils.format(dyn.getDate("design"), "yyyy-MM-dd"));
                break;
            case "efiBeforeProEarliestEfi":
                String efiBeforeProEarliestEfi = ResManager.loadKDString(
                        "%1$s：生效日期应晚于或等于所属项目团队的最早生效日期%2$s，请修改。",
                        "ProRoleBaseValidator_8", systemType);
                errMsg = String.format(Locale.ROOT, efiBeforeProEarliestEfi, dyn.getString("number"),
                    HRDateTimeUtils.format(dyn.getDate("projteam.firstbsed"), "yyyy-MM-dd"));
                break;
            case "designBeforeEarliestEfi":
                String designBeforeEarliestEfi = ResManager.loadKDString(
                        "%1$s：设立日期应晚于或等于所属项目团队的最早生效日期%2$s，请修改。",
                        "ProRoleBaseValidator_9", systemType);
                errMsg = String.format(Locale.ROOT, designBeforeEarliestEfi, dyn.getString("number"),
                    HRDateTimeUtils.format(dyn.getDate("projteam.firstbsed"), "yyyy-MM-dd"));
                break;
            case "atLeastOneLeader":
                String atLeastOneLeader =
                    ResManager.loadKDString("%1$s：项目团队中至少需要有一个主负责角色。",
                            "ProRoleBaseValidator_10", systemType);
                errMsg = String.format(Locale.ROOT, atLeastOneLeader, dyn.getString("projteam.name"));
                break;
            case "addAnotherLeader":
                // The subclass template must take exactly one argument, the role number.
                String addAnotherLeader = getAddAnotherLeaderMsg();
                errMsg = String.format(Locale.ROOT, addAnotherLeader, dyn.getString("number"));
                break;
            default:
                break;
        }
        return errMsg;
    }

    /**
     * The helper inspects every language value of the localized name and returns keys such as
     * "specialsymbols". Two problems give two newline-terminated lines in the buffer.
     */
    void checkNameValidity() {
        List<String> checkRetList = ProjectRoleValidateHelper.checkNameValidity((OrmLocaleValue) proRoleDyn.get("name"));
        List<String> errMsgInfoList = getErrMsgInfo(checkRetList, proRoleDyn, SYSTEM_TYPE);
        if (!ObjectUtils.isEmpty(errMsgInfoList)) {
            errMsgInfoList.stream().forEach(msg -> nameValidityErrMsgSb.append(msg).append("\n"));
        }
    }

    void checkNumberUnique(boolean isExistProRoleNumber) {
        if (isExistProRoleNumber) {
            this.addBizErrorMessage(this.extendedDataEntity, this.getErrMsgInfo(this.proRoleDyn, SYSTEM_TYPE, "NumberExist"));
        }
    }

    /**
     * proRoleByProTeam groups roles by team id, and only roles in the current role's team are
     * compared. Each non-empty value of the current name, in any language, is compared with every
     * language value of another role's name. Matching the current Chinese name against another
     * role's English name counts as a repeat.
     */
    void checkNameRepeat(Map<Long, List<DynamicObject>> proRoleByProTeam) {
        Long projTeamId = proRoleDyn.getLong("projteam.id");
        List<DynamicObject> proRoleDynList = proRoleByProTeam.get(projTeamId);
        if (ObjectUtils.isEmpty(proRoleDynList)) {
            return;
        }
        OrmLocaleValue dataNameObj = (OrmLocaleValue) proRoleDyn.get("name");
        long curProRoleId = proRoleDyn.getLong("id");
        dataLoop:
        for (DynamicObject proDyn : proRoleDynList) {
            OrmLocaleValue roleName = (OrmLocaleValue) proDyn.get("name");
            Long dataId = proDyn.getLong("id");
            // Skips the current role's own stored row, so re-saving an unchanged name does not
            // conflict with itself.
            if (curProRoleId == dataId) {
                continue;
            }
            Set<Map.Entry<String, String>> dataNameEntries = dataNameObj.entrySet();
            for (Map.Entry<String, String> dataEntry : dataNameEntries) {
                for (Map.Entry<String, String> roleNameEntry : roleName.entrySet()) {
                    String nameValue = dataEntry.getValue();
                    if (HRStringUtils.isNotEmpty(nameValue) && nameValue.equals(roleNameEntry.getValue())) {
                        this.addBizErrorMessage(extendedDataEntity, getErrMsgInfo(proRoleDyn, SYSTEM_TYPE, "NameExist"));
                        // Records at most one NameExist error per conflicting role, then moves on
                        // to the next role. Three conflicting roles give three errors.
                        continue dataLoop;
                    }
                }
            }
        }
    }

    /**
     * The helper checks the chosen superior role and the owning team together and returns keys
     * such as "superroles" or "projteam", which are then turned into messages.
     */
    void checkParentValidity() {
        List<String> checkEffectiveness =
            ProjectRoleValidateHelper.checkEffectiveness(proRoleDyn.getDynamicObject("superroles"),
                proRoleDyn.getDynamicObject("projteam"));
        this.addBizErrMessage(checkEffectiveness, proRoleDyn, SYSTEM_TYPE);
    }

    /**
     * Two independent checks, each building its message from the helper's intermediate result.
     * Either message is attached only when it is non-empty, so both, one or neither may be
     * reported.
     */
    void checkCollaborationValidity() {
        String errMsg = ProjectRoleValidateHelper.checkCollaborationDisable(ProjectRoleValidateHelper.checkCollaborationEffective(proRoleDyn),
            SYSTEM_TYPE);
        this.addBizErrorMessage(extendedDataEntity, errMsg);
        String errUniqMsg = ProjectRoleValidateHelper.checkCollaborationUnique(ProjectRoleValidateHelper.checkSameTypeCollaborationUnique(proRoleDyn),
            SYSTEM_TYPE);
        this.addBizErrorMessage(extendedDataEntity, errUniqMsg);
    }

    /**
     * Returns the "subordinateRelations" key when the chosen superior is among this role's own
     * subordinates.
     */
    void checkSubordinateRelValidity() {
        List<String> checkSubordinateRelations = ProjectRoleValidateHelper.checkSubordinateRelations(proRoleDyn);
        this.addBizErrMessage(checkSubordinateRelations, proRoleDyn, SYSTEM_TYPE);
    }

    void checkCollaborationCycle() {
        String errCycleMsg = ProjectRoleValidateHelper.checkCollaborationCycle(ProjectRoleValidateHelper.checkSameTypeCollaborationCycle(proRoleDyn),
            SYSTEM_TYPE);
        this.addBizErrorMessage(extendedDataEntity, errCycleMsg);
    }

    void checkCommonDateValidity() {
        String operateKey = this.getOperateKey();
        // A cooperation-change save checks the design date only when the entry has a row with id
        // 0, meaning a relation not yet saved. Editing only existing rows skips every date check.
        if (HRStringUtils.equals("save_coop_change", operateKey)) {
            DynamicObjectCollection coopInfoList = proRoleDyn.getDynamicObjectCollection("entryentity");
            Optional<DynamicObject> anyOptional = coopInfoList.stream().filter(dyn -> dyn.getLong("id") == 0).findAny();
            if (anyOptional.isPresent()) {
                // 存在新增的协作关系时校验设立日期
                this.addBizErrMessage(ProjectRoleValidateHelper.checkProRoleDesignDate(proRoleDyn), proRoleDyn, SYSTEM_TYPE);
            }
        } else {
            // The establishment-date and design-date checks each add their own keys. An ordinary
            // save can therefore report several date errors at once.
            this.addBizErrMessage(ProjectRoleValidateHelper.checkEstablishDate(proRoleDyn), proRoleDyn, SYSTEM_TYPE);
            this.addBizErrMessage(ProjectRoleValidateHelper.checkProRoleDesignDate(proRoleDyn), proRoleDyn, SYSTEM_TYPE);
            Date designDate = proRoleDyn.getDate("design");
            // The superior-role date rule applies only to the save_donothing operation. The
            // message shows the superior's firstbsed as the date to compare against.
            if (HRStringUtils.equals("save_donothing", operateKey)
                && !ProjectRoleValidateHelper.checkSuperRolesEffDate(proRoleDyn.getLong("superroles.id"), designDate)) {
                Date superRoleDesignDate = proRoleDyn.getDate("superroles.firstbsed");
                String errMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString("%1$s：设立日期应晚于或等于上级角色的设立日期%2$s，请修改。",
                        "ProRoleBaseValidator_11", SYSTEM_TYPE), proRoleDyn.getString("number"),
                    HRDateTimeUtils.format(superRoleDesignDate, "yyyy-MM-dd"));
                // Added without the empty check because the formatted message is never empty.
                this.addErrorMessage(extendedDataEntity, errMsg);
            }
        }
    }

    /**
     * New rows (id 0) must not take effect before the cooperating role's earliest effective date.
     * Both dates are cut to whole days, so the same day passes and only a strictly earlier day
     * fails. For new saves no stored role is looked up, so the existing-relation checks below are
     * skipped.
     */
    void checkCoopRelDateValidity() {
        DynamicObject workRoleDyn = null;
        if (!isNewSaveChangeType(this.getOperateKey())) {
            workRoleDyn = ProjectRoleValidateHelper.getWorkRoleDyn(proRoleDyn.getLong("id"));
        }
        Date curProCoopEffDate = ProjectRoleValidateHelper.formatDateYYYYMMDD(proRoleDyn.getDate("bsed"));
        DynamicObjectCollection coopInfoList = proRoleDyn.getDynamicObjectCollection("entryentity");
        String newSaveErrMsg = ResManager.loadKDString(
                "%1$s：生效日期应晚于或等于协作角色“%2$s”的最早生效日期%3$s，请修改。",
                "ProRoleBaseValidator_12", SYSTEM_TYPE);
        for (DynamicObject coopInfo : coopInfoList) {
            Date coopRoleFirstBsed = ProjectRoleValidateHelper.formatDateYYYYMMDD(coopInfo.getDate("parent.firstbsed"));
            // Saved rows (non-zero id) are not compared here. They are handled by the
            // existing-relation check below.
            if (coopInfo.getLong("id") == 0 && curProCoopEffDate.before(coopRoleFirstBsed)) {
                String message = String.format(Locale.ROOT, newSaveErrMsg, proRoleDyn.getString("number"), coopInfo.getString("parent.name"),
                    DateUtils.formatDate(coopRoleFirstBsed, "yyyy-MM-dd"));
                this.addErrorMessage(this.extendedDataEntity, message);
            }
        }
        Map<Long, DynamicObject> roleCoopRelMap = new HashMap<>(16);
        if (workRoleDyn != null) {
            roleCoopRelMap = ProjectRoleValidateHelper.getRoleCoopRelMap(workRoleDyn.getLong("id"));
        }
        // An empty map also covers the case where the stored role has no cooperation relations,
        // not only a new save.
        if (ObjectUtils.isEmpty(roleCoopRelMap)) {
            // 如果为新增状态，则不需要校验现有协作关系
            return;
        }
        List<DynamicObject> proTeamChgSaveErrList = new ArrayList<>(16);
        List<DynamicObject> proTeamDelErrList = new ArrayList<>(16);
        Map<Long, Date> coopRelChgLastDateMap = new HashMap<>(16);
        // The helper fills the two lists and the date map in place. Each row in
        // proTeamChgSaveErrList has its latest effective date in coopRelChgLastDateMap under the
        // row's id.
        ProjectRoleValidateHelper.addCoopRelErrInfo(coopInfoList, proRoleDyn, roleCoopRelMap, proTeamChgSaveErrList, coopRelChgLastDateMap,
            proTeamDelErrList);
        proTeamChgSaveErrList.stream().forEach(coopInfo -> {
            Date lastDate = coopRelChgLastDateMap.get(coopInfo.getLong("id"));
            String message = String.format(Locale.ROOT, ResManager.loadKDString(
                    "%1$s：生效日期应晚于或等于当前生效日期%2$s，请修改。",
                    "ProRoleBaseValidator_13", SYSTEM_TYPE), proRoleDyn.getString("number"), DateUtils.formatDate(lastDate, "yyyy-MM-dd"));
            this.addErrorMessage(this.extendedDataEntity, message);
        });
        // 不能删除协作角色存在当前生效或未来生效的项目协作关系
        proTeamDelErrList.forEach(coopInfo -> {
            Date coopRelBsed = coopInfo.getDate("bsed");
            String message = String.format(Locale.ROOT, ResManager.loadKDString(
                "%1$s：协作角色存在%2$s生效的项目协作关系，不能删除。", "ProRoleBaseValidator_15", SYSTEM_TYPE),
                proRoleDyn.getString("number"), DateUtils.formatDate(coopRelBsed, "yyyy-MM-dd"));
            this.addErrorMessage(this.extendedDataEntity, message);
        });
    }

    /**
     * Only these two operation keys count as saving a new record. Every other key is treated as a
     * change to a stored role.
     */
    private boolean isNewSaveChangeType(String changeType) {
        // 只表示是一条新增数据
        return "save_donothing".equals(changeType) || "donothing_saveandnew".equals(changeType);
    }

    void checkMainLeader() {
        // Returns keys such as "atLeastOneLeader" or "addAnotherLeader". The latter uses the
        // subclass template.
        List<String> checkTheMainLeader = ProjectRoleValidateHelper.checkTheMainLeader(proRoleDyn);
        this.addBizErrMessage(checkTheMainLeader, proRoleDyn, SYSTEM_TYPE);
    }

    // 生效日期不能早于已保存的生效日期
    void checkProRoleItemChgCurEffDate() {
        // Requires the role to already exist under this id. If no row is found, queryOne gives
        // nothing and reading bsed from it fails. Both dates are cut to whole days, so keeping the
        // same day is allowed.
        HRBaseServiceHelper proRoleHelper = new HRBaseServiceHelper("hbpm_projectroles");
        DynamicObject dyn =
            proRoleHelper.queryOne("id,bsed", new QFilter("id", "=", proRoleDyn.get("id")));
        Date dbEffDate = ProjectRoleValidateHelper.formatDateYYYYMMDD(dyn.getDate("bsed"));
        Date effDate = ProjectRoleValidateHelper.formatDateYYYYMMDD(proRoleDyn.getDate("bsed"));
        if (effDate.before(dbEffDate)) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString(
                "%1$s：生效日期应晚于或等于当前生效日期%2$s，请修改。", "ProRoleBaseValidator_14", SYSTEM_TYPE),
                proRoleDyn.getString("number"), DateUtils.formatDate(dbEffDate, "yyyy-MM-dd"));
            addBizErrorMessage(this.extendedDataEntity, message);
        }
    }

    void checkAvailability() {
        // Checks the stored enable flag by boid rather than id. Any value other than "1",
        // including null, blocks the change.
        long boid = this.proRoleDyn.getLong("boid");
        DynamicObject dbCurRole = ProjectRoleQueryRepository.getInstance().queryOriginalOneById("enable", boid);
        if (!"1".equals(dbCurRole.getString("enable"))) {
            String message = String.format(Locale.ROOT, ResManager.loadKDString(
                "%s：数据已为禁用状态，不可变更。", "ProRoleBaseValidator_17", SYSTEM_TYPE),
                proRoleDyn.getString("number"));
            this.addBizErrorMessage(this.extendedDataEntity, message);
        }
    }

    /**
     * Supplies the template for the "addAnotherLeader" key, which getErrMsgInfo formats with the
     * role number as its only argument.
     */
    protected abstract String getAddAnotherLeaderMsg();
}
