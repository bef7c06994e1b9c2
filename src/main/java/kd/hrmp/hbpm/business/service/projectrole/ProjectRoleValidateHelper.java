/*
 * Validates project roles against stored data. Most checks take the role as edited on a page or in
 * a list, query current, enabled rows of hbpm_projectroles, work roles or cooperation relations,
 * and return error keys or localized messages. The main-head rules share otherMainHead. The
 * hierarchy and cooperation-cycle checks walk stored links level by level with a visited set. Date
 * checks compare calendar days through dayBefore, which lets a missing date pass.
 * alterConfigWindow works in two rounds: it throws an interaction exception to ask, and on the
 * re-run operation it reads the answer from the operate option.
 */
package kd.hrmp.hbpm.business.service.projectrole;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;

/**
 * Checks and lookups of project roles. List checks return the keys that the validators turn into
 * messages; the collaboration and plan import checks return ready messages.
 */
public class ProjectRoleValidateHelper {

    /**
     * The shared helper for hbpm_projectroles; the role queries in this class go through it.
     */
    public static final HRBaseServiceHelper PR_SERVICE_HELPER = new HRBaseServiceHelper("hbpm_projectroles");
    /**
     * The confirmation answer is filed under this key, so asking and reading must use the same key
     * or the question would be asked again on every run.
     */
    private static final String CONFIRM_KEY = ProjectRoleValidateHelper.class.getName() + ".alterConfigWindow";
    private static final String SYSTEM_TYPE = "hrmp-hbpm-business";
    /**
     * Characters forbidden in role names: exclamation mark, underscore, slash and backslash, with
     * the backslash escaped in the Java literal.
     */
    private static final String SPECIAL_SYMBOLS = "!_/\\";

    public static Date formatDateYYYYMMDD(Date date) {
        // Drops the time of day so that later comparisons see only the date; null passes through
        // as null.
        return date == null ? null : HRDateTimeUtils.truncateDate(date);
    }

    /**
     * Per role id, its current cooperation relation with the latest bsed; roles without one are absent.
     */
    public static Map<Long, DynamicObject> getProRoleCoopLastEffDynMap(Set<Long> roleIds) {
        Map<Long, DynamicObject> lastMap = new HashMap<>(roleIds.size());
        if (roleIds.isEmpty()) {
            return lastMap;
        }
        for (DynamicObject relation : queryCoopRelations(new ArrayList<>(roleIds))) {
            Long roleId = relation.getLong("role.id");
            DynamicObject last = lastMap.get(roleId);
            // A relation replaces the kept one only on a later day. On the same day the first one
            // read stays, and a kept relation with a null bsed is never replaced.
            if (last == null || dayBefore(last.getDate("bsed"), relation.getDate("bsed"))) {
                lastMap.put(roleId, relation);
            }
        }
        return lastMap;
    }

    /**
     * The later of the role's bsed and the bsed of its latest cooperation relation.
     */
    public static Date getProRoleAndCoopLastDate(Map<Long, DynamicObject> coopLastMap, Long roleId, Date roleBsed) {
        DynamicObject last = coopLastMap.get(roleId);
        Date coopDate = last == null ? null : last.getDate("bsed");
        // The cooperation date wins only if it is strictly after roleBsed or roleBsed is null.
        // This compares full timestamps, so an equal instant keeps roleBsed, and a null
        // cooperation date returns roleBsed.
        return coopDate != null && (roleBsed == null || coopDate.after(roleBsed)) ? coopDate : roleBsed;
    }

    /**
     * "number;team name" of each enabled main head whose team keeps no other enabled main head.
     */
    public static List<String> disableCheckOneLeader(DynamicObject[] roles) {
        List<String> errors = new ArrayList<>(roles.length);
        // Ids of the whole batch, so a main head being disabled in the same call does not count as
        // the one that remains.
        Set<Long> ids = idsOf(roles);
        for (DynamicObject role : roles) {
            if (!"1".equals(role.getString("enable")) || !role.getBoolean("isdutypers")) {
                continue;
            }
            // The team comes from the stored row of this id, not from the list row.
            DynamicObject stored = PR_SERVICE_HELPER.queryOne("projteam", new QFilter("id", "=", role.getLong("id")));
            // With heads A and B in one team, disabling only A passes, while disabling both
            // reports each, because both are excluded.
            if (otherMainHead(stored.getLong("projteam.id"), ids) == null) {
                errors.add(role.getString("number") + ";" + role.getString("projteam.name"));
            }
        }
        return errors;
    }

    /**
     * "number;name" of each enabled role that has an enabled subordinate outside the given roles.
     */
    public static List<String> disableCheckSlave(DynamicObject[] roles) {
        List<String> errors = new ArrayList<>(roles.length);
        Set<Long> ids = idsOf(roles);
        for (DynamicObject role : roles) {
            if (!"1".equals(role.getString("enable"))) {
                continue;
            }
            // Stored subordinates of this role that are current and enabled.
            DynamicObject[] subs = PR_SERVICE_HELPER.queryOriginalArray("id",
                new QFilter[]{new QFilter("superroles.id", "=", role.getLong("id")), currentEnabled()});
            // Subordinates disabled in the same batch are ignored, so disabling a role together
            // with all of its children passes.
            if (Arrays.stream(subs).anyMatch(sub -> !ids.contains(sub.getLong("id")))) {
                errors.add(role.getString("number") + ";" + role.getString("name"));
            }
        }
        return errors;
    }

    /**
     * 根据项目团队查找普通&主负责角色: team id to its current, enabled roles.
     */
    public static Map<Long, List<DynamicObject>> getProRoleByProTeam(Set<Long> teamIds) {
        DynamicObject[] roles = PR_SERVICE_HELPER.query("id,name,projteam",
            new QFilter[]{new QFilter("projteam.id", "in", teamIds), currentEnabled()});
        // Teams with no matching role get no key; each list follows query order.
        return Arrays.stream(roles).collect(Collectors.groupingBy(role -> role.getLong("projteam.id")));
    }

    /**
     * Whether a role other than the current one has one of the numbers.
     */
    public static boolean isExistProRoleNumber(Set<String> numbers, long currentRoleId) {
        // Excluding both id and boid keeps the role's own rows from matching itself; only current
        // versions are searched.
        return PR_SERVICE_HELPER.isExists(new QFilter[]{new QFilter("number", "in", numbers), new QFilter("iscurrentversion", "=", "1"),
            new QFilter("id", "!=", currentRoleId), new QFilter("boid", "!=", currentRoleId)});
    }

    public static List<String> checkNameValidity(OrmLocaleValue name) {
        // One key covers the whole name, whichever language text holds the symbol.
        return hasSpecialSymbol(name) ? Collections.singletonList("specialsymbols") : Collections.emptyList();
    }

    /**
     * "projteam" when the team is disabled, "superroles" when the superior role is disabled, as stored.
     */
    public static List<String> checkEffectiveness(DynamicObject superRole, DynamicObject projTeam) {
        List<String> keys = new ArrayList<>(2);
        // A null reference skips its check; the enable state is read from storage, not from the
        // object passed in.
        if (projTeam != null && !isStoredEnabled(projTeam)) {
            keys.add("projteam");
        }
        if (superRole != null && !isStoredEnabled(superRole)) {
            keys.add("superroles");
        }
        return keys;
    }

    /**
     * Names of the disabled partner roles of the role's cooperation rows.
     */
    public static List<String> checkCollaborationEffective(DynamicObject role) {
        List<String> names = new ArrayList<>(1);
        for (DynamicObject row : role.getDynamicObjectCollection("entryentity")) {
            DynamicObject partner = row.getDynamicObject("parent");
            // The partner's enable state is read from storage for each row.
            if (partner != null && !isStoredEnabled(partner)) {
                names.add(partner.getString("name"));
            }
        }
        return names;
    }

    /**
     * Returns null when there are no names, because namesMessage gives no message for an empty
     * list.
     */
    public static String checkCollaborationDisable(List<String> partnerNames, String systemType) {
        return namesMessage(partnerNames, ResManager.loadKDString("Collaboration role \"%s\" is disabled, please modify.",
            "ProjectRoleValidateHelper_0", systemType));
    }

    /**
     * Names of the relation types that more than one cooperation row uses.
     */
    public static List<String> checkSameTypeCollaborationUnique(DynamicObject role) {
        Map<Long, List<DynamicObject>> rowsByType = new LinkedHashMap<>(4);
        for (DynamicObject row : role.getDynamicObjectCollection("entryentity")) {
            long typeId = row.getLong("reporttype.id");
            // Rows without a relation type take no part in the uniqueness check.
            if (typeId != 0) {
                rowsByType.computeIfAbsent(typeId, k -> new ArrayList<>(2)).add(row);
            }
        }
        // Each repeated type is named once, by its first row, in first-seen order: types A, B, A
        // give [name of A].
        return rowsByType.values().stream().filter(rows -> rows.size() > 1)
            .map(rows -> rows.get(0).getString("reporttype.name")).collect(Collectors.toList());
    }

    public static String checkCollaborationUnique(List<String> typeNames, String systemType) {
        return namesMessage(typeNames, ResManager.loadKDString("Only one collaboration role is allowed per collaboration type: %s.",
            "ProjectRoleValidateHelper_1", systemType));
    }

    /**
     * Names of the partners whose stored relations of the row's type lead back to this role.
     */
    public static List<String> checkSameTypeCollaborationCycle(DynamicObject role) {
        List<String> names = new ArrayList<>(1);
        // A role with neither boid nor id has nothing stored that could point back to it, so it
        // cannot form a cycle.
        long selfId = selfId(role);
        if (selfId == 0) {
            return names;
        }
        for (DynamicObject row : role.getDynamicObjectCollection("entryentity")) {
            long partnerId = row.getLong("parent.id");
            // reachesRole starts at the partner itself, so choosing the role as its own partner
            // also counts as a cycle.
            if (partnerId != 0 && reachesRole(partnerId, row.getLong("reporttype.id"), selfId)) {
                names.add(row.getString("parent.name"));
            }
        }
        return names;
    }

    public static String checkCollaborationCycle(List<String> partnerNames, String systemType) {
        return namesMessage(partnerNames, ResManager.loadKDString("The collaboration with role \"%s\" forms a cycle, please modify.",
            "ProjectRoleValidateHelper_2", systemType));
    }

    /**
     * "subordinateRelations" when the superior role is the role itself or one of its subordinates.
     */
    public static List<String> checkSubordinateRelations(DynamicObject role) {
        long superId = role.getLong("superroles.id");
        // Walks down from the role through stored subordinates, looking for the chosen superior.
        long selfId = selfId(role);
        if (superId == 0 || selfId == 0) {
            return Collections.emptyList();
        }
        // For example, with role 1 over 2 and 2 over 3, choosing 3 as the superior of 1 gives
        // levels [1], [2], [3]; 3 is found, so the key is returned.
        Set<Long> visited = new HashSet<>(16);
        List<Long> level = Collections.singletonList(selfId);
        while (!level.isEmpty()) {
            if (level.contains(superId)) {
                return Collections.singletonList("subordinateRelations");
            }
            DynamicObject[] subs = PR_SERVICE_HELPER.queryOriginalArray("id",
                new QFilter[]{new QFilter("superroles.id", "in", level), currentEnabled()});
            // visited::add drops ids seen before, so the walk ends even when stored superior links
            // loop.
            level = Arrays.stream(subs).map(sub -> sub.getLong("id")).filter(visited::add).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * The design date against the team's establishment date and earliest effective date.
     */
    public static List<String> checkEstablishDate(DynamicObject role) {
        List<String> keys = new ArrayList<>(2);
        Date design = role.getDate("design");
        // Both checks compare whole days; a missing design date or team date raises nothing.
        if (dayBefore(design, role.getDate("projteam.establishmentdate"))) {
            keys.add("designBeforeEst");
        }
        if (dayBefore(design, role.getDate("projteam.firstbsed"))) {
            keys.add("designBeforeEarliestEfi");
        }
        return keys;
    }

    /**
     * The effective date against the design date and the team's earliest effective date.
     */
    public static List<String> checkProRoleDesignDate(DynamicObject role) {
        List<String> keys = new ArrayList<>(2);
        Date bsed = role.getDate("bsed");
        if (dayBefore(bsed, role.getDate("design"))) {
            keys.add("efiBeforeDesign");
        }
        if (dayBefore(bsed, role.getDate("projteam.firstbsed"))) {
            keys.add("efiBeforeProEarliestEfi");
        }
        return keys;
    }

    /**
     * False when the design date is before the stored superior role's earliest effective date.
     */
    public static boolean checkSuperRolesEffDate(long superRoleId, Date designDate) {
        // A non-positive id or no design date leaves nothing to compare, so the check passes.
        if (superRoleId <= 0 || designDate == null) {
            return true;
        }
        DynamicObject superRole = PR_SERVICE_HELPER.queryOne("firstbsed", new QFilter("id", "=", superRoleId));
        // A superior that is not stored, or has no firstbsed, also passes.
        return superRole == null || !dayBefore(designDate, superRole.getDate("firstbsed"));
    }

    /**
     * The current work role row of the project role (same boid), or null.
     */
    public static DynamicObject getWorkRoleDyn(long projectRoleId) {
        return new HRBaseServiceHelper("hbpm_workroleshr").queryOne("id",
            new QFilter("boid", "=", projectRoleId).and("iscurrentversion", "=", "1"));
    }

    /**
     * The stored cooperation relations of the work role, by relation boid.
     */
    public static Map<Long, DynamicObject> getRoleCoopRelMap(long workRoleId) {
        // Two relations with the same boid would make toMap throw IllegalStateException.
        return Arrays.stream(queryCoopRelations(Collections.singletonList(workRoleId)))
            .collect(Collectors.toMap(relation -> relation.getLong("boid"), relation -> relation));
    }

    /**
     * Collects the kept rows and the dropped relations whose stored bsed is after the role's bsed.
     */
    public static void addCoopRelErrInfo(DynamicObjectCollection coopRows, DynamicObject role, Map<Long, DynamicObject> storedByBoid,
                                         List<DynamicObject> chgErrRows, Map<Long, Date> lastDateByRowId, List<DynamicObject> delErrRelations) {
        // Truncated so the comparisons below see the day only.
        Date effDate = formatDateYYYYMMDD(role.getDate("bsed"));
        Set<Long> keptBoIds = new HashSet<>(coopRows.size());
        for (DynamicObject row : coopRows) {
            long relationBoId = row.getLong("reportingrelboid");
            keptBoIds.add(relationBoId);
            DynamicObject stored = storedByBoid.get(relationBoId);
            // Only saved rows (id not 0) with a stored relation can conflict. A stored bsed on a
            // later day than the role's effective date puts the row in chgErrRows and records that
            // date by row id.
            if (row.getLong("id") != 0 && stored != null && dayBefore(effDate, stored.getDate("bsed"))) {
                chgErrRows.add(row);
                lastDateByRowId.put(row.getLong("id"), stored.getDate("bsed"));
            }
        }
        // Stored relations whose boid no page row keeps are being removed; those that take effect
        // after the role's date go to delErrRelations.
        storedByBoid.forEach((boId, stored) -> {
            if (!keptBoIds.contains(boId) && dayBefore(effDate, stored.getDate("bsed"))) {
                delErrRelations.add(stored);
            }
        });
    }

    /**
     * "atLeastOneLeader" when the stored main head is unset on the page; "addAnotherLeader" when the
     * page makes the role main head beside another one and its date (design for a new role, bsed
     * otherwise) is not today.
     */
    public static List<String> checkTheMainLeader(DynamicObject role) {
        long boId = role.getLong("boid");
        // boid 0 means a new role with no stored row; otherwise the stored row with id = boid
        // holds the saved main-head flag.
        DynamicObject stored = boId == 0 ? null : PR_SERVICE_HELPER.queryOne("isdutypers", new QFilter("id", "=", boId));
        if (!role.getBoolean("isdutypers")) {
            // Only clearing the flag on a role stored as main head is an error; a role that was
            // never main head passes.
            return stored != null && stored.getBoolean("isdutypers") ? Collections.singletonList("atLeastOneLeader")
                : Collections.emptyList();
        }
        // A new role is judged by its design date, a stored one by its effective date.
        Date date = role.getDate(stored == null ? "design" : "bsed");
        // The role's own boid is excluded so its stored row is not taken for another main head.
        if (otherMainHead(role.getLong("projteam.id"), Collections.singleton(boId)) != null && !isToday(date)) {
            return Collections.singletonList("addAnotherLeader");
        }
        return Collections.emptyList();
    }

    /**
     * 新增主负责人时弹框确认: asks before the role replaces the team's main head; true to go on.
     */
    public static boolean alterConfigWindow(DynamicObject role, OperateOption option) {
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(option.getVariableValue("interactionconfirmresult", ""));
        // Second round: the operation is run again with the user's answer under CONFIRM_KEY. "Yes"
        // goes on; any other answer stops the operation.
        if (confirmResult.getResults().containsKey(CONFIRM_KEY)) {
            return "Yes".equals(confirmResult.getResults().get(CONFIRM_KEY));
        }
        DynamicObject oldMainHead = otherMainHead(role.getLong("projteam.id"), Collections.singleton(role.getLong("boid")));
        // A team without another main head needs no confirmation.
        if (oldMainHead == null) {
            return true;
        }
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(MessageFormat.format(ResManager.loadKDString(
            "The project team already has the main head role \"{0}\". Replace it with the current role?",
            "ProjectRoleValidateHelper_3", SYSTEM_TYPE), oldMainHead.getString("name")));
        errorInfo.setLevel(ErrorLevel.Warning);
        InteractionContext interactionContext = new InteractionContext();
        interactionContext.addOperateInfo(errorInfo);
        // The exception carries the question to the user and ends this run; the answer arrives
        // with the next run.
        throw new KDInteractionException(CONFIRM_KEY, interactionContext);
    }

    /**
     * Messages of the role plan import page: team state and date, main heads and entry names.
     */
    public static List<String> validRolePlanImportInfo(DynamicObject planPage, DynamicObject projTeam) {
        List<String> messages = new ArrayList<>(2);
        long teamId = projTeam.getLong("id");
        Date bsed = planPage.getDate("bsed");
        // A disabled team adds its message, and the remaining checks still run.
        if (!"1".equals(projTeam.getString("enable"))) {
            messages.add(ResManager.loadKDString("The project team is disabled.", "ProjectRoleValidateHelper_4", SYSTEM_TYPE));
        }
        // The plan's date must not fall on a day before the team's earliest effective date; a
        // missing date on either side passes.
        if (dayBefore(bsed, projTeam.getDate("firstbsed"))) {
            messages.add(String.format(Locale.ROOT, ResManager.loadKDString(
                "The establishment date should be on or after the earliest effective date %s of the project team.",
                "ProjectRoleValidateHelper_5", SYSTEM_TYPE), HRDateTimeUtils.format(projTeam.getDate("firstbsed"), "yyyy-MM-dd")));
        }
        DynamicObjectCollection entries = planPage.getDynamicObjectCollection("entryentity");
        // Counts plan entries marked as main head.
        long mainHeadCount = entries.stream().filter(row -> "1".equals(row.getString("ismainhead"))).count();
        if (mainHeadCount > 1) {
            messages.add(ResManager.loadKDString("Only one role can be the main head.", "ProjectRoleValidateHelper_6", SYSTEM_TYPE));
        } else if (mainHeadCount == 1 && !isToday(bsed) && otherMainHead(teamId, Collections.emptySet()) != null) {
            messages.add(ResManager.loadKDString("To replace the main head role of the project team, the establishment date must be today.",
                "ProjectRoleValidateHelper_7", SYSTEM_TYPE));
        }
        Set<String> usedNames = new HashSet<>(16);
        // Seeds the used names with every language text of the team's current, enabled roles.
        getProRoleByProTeam(Collections.singleton(teamId)).getOrDefault(teamId, Collections.emptyList())
            .forEach(role -> usedNames.addAll(nameValues((OrmLocaleValue) role.get("name"))));
        for (DynamicObject row : entries) {
            OrmLocaleValue name = (OrmLocaleValue) row.get("name");
            if (hasSpecialSymbol(name)) {
                messages.add(String.format(Locale.ROOT, ResManager.loadKDString("%s: the role name must not contain the separators (!_/\\).",
                    "ProjectRoleValidateHelper_8", SYSTEM_TYPE), row.getString("name")));
            }
            List<String> values = nameValues(name);
            // A clash in any language counts, whether with the team or with an earlier plan row.
            // Two rows both named "Lead" flag the second.
            if (values.stream().anyMatch(usedNames::contains)) {
                messages.add(String.format(Locale.ROOT, ResManager.loadKDString("%s: the role name is already used in the project team or the plan.",
                    "ProjectRoleValidateHelper_9", SYSTEM_TYPE), row.getString("name")));
            }
            // A row's names are added only after its own check, so a row never clashes with
            // itself.
            usedNames.addAll(values);
        }
        return messages;
    }

    private static boolean hasSpecialSymbol(OrmLocaleValue name) {
        // True when any character of any language text is one of the forbidden symbols.
        return nameValues(name).stream().anyMatch(value -> value.chars().anyMatch(c -> SPECIAL_SYMBOLS.indexOf(c) >= 0));
    }

    /**
     * The non-empty texts of a multilanguage name, of every language.
     */
    private static List<String> nameValues(OrmLocaleValue name) {
        if (name == null) {
            return Collections.emptyList();
        }
        // One entry per language; null or empty texts are left out so they cannot count as
        // clashes.
        return name.entrySet().stream().map(Map.Entry::getValue).filter(value -> value != null && !value.isEmpty())
            .collect(Collectors.toList());
    }

    private static boolean isStoredEnabled(DynamicObject ref) {
        // Looks the row up by the reference's own entity type and primary key, so teams and roles
        // are handled alike; a row that is not stored counts as disabled.
        DynamicObject stored = new HRBaseServiceHelper(ref.getDataEntityType().getName()).queryOne("enable",
            new QFilter("id", "=", ref.getPkValue()));
        return stored != null && "1".equals(stored.getString("enable"));
    }

    /**
     * A current, enabled main head of the team whose id is not excluded, or null.
     */
    private static DynamicObject otherMainHead(long teamId, Collection<Long> excludedIds) {
        DynamicObject[] mainHeads = PR_SERVICE_HELPER.queryOriginalArray("id,name",
            new QFilter[]{new QFilter("projteam.id", "=", teamId), new QFilter("isdutypers", "=", "1"), currentEnabled()});
        // Returns the first match in query order when a team has several main heads.
        return Arrays.stream(mainHeads).filter(head -> !excludedIds.contains(head.getLong("id"))).findFirst().orElse(null);
    }

    /**
     * Whether stored relations of the type lead from the start role, partner by partner, to the target.
     */
    private static boolean reachesRole(long startId, long typeId, long targetId) {
        Set<Long> visited = new HashSet<>(16);
        List<Long> level = Collections.singletonList(startId);
        while (!level.isEmpty()) {
            if (level.contains(targetId)) {
                return true;
            }
            // Ids are marked visited before the next level is built, so relation loops end the
            // walk.
            visited.addAll(level);
            // Follows only relations of the given type, from each role to its partner, and keeps
            // each new partner once.
            level = Arrays.stream(queryCoopRelations(level)).filter(relation -> relation.getLong("reporttype.id") == typeId)
                .map(relation -> relation.getLong("parent.id")).filter(id -> !visited.contains(id)).distinct().collect(Collectors.toList());
        }
        return false;
    }

    private static DynamicObject[] queryCoopRelations(List<Long> roleIds) {
        // Non-administrative reporting relations whose duty role is one of the given ids.
        return ReportingrelationQueryRepository.getInstance().queryNonAdministrativeRelationByDutyRoleIds(roleIds);
    }

    private static String namesMessage(List<String> names, String template) {
        // Null rather than an empty string when there is nothing to report.
        return names == null || names.isEmpty() ? null : String.format(Locale.ROOT, template, String.join(", ", names));
    }

    private static QFilter currentEnabled() {
        return new QFilter("iscurrentversion", "=", "1").and("enable", "=", "1");
    }

    private static Set<Long> idsOf(DynamicObject[] roles) {
        return Arrays.stream(roles).map(role -> role.getLong("id")).collect(Collectors.toSet());
    }

    private static long selfId(DynamicObject role) {
        // Versioned roles are identified by boid; a new role has boid 0 and falls back to its id.
        return role.getLong("boid") != 0 ? role.getLong("boid") : role.getLong("id");
    }

    private static boolean dayBefore(Date date, Date bound) {
        // A null on either side counts as not before, so missing dates never raise an error.
        return date != null && bound != null && HRDateTimeUtils.dayBefore(date, bound);
    }

    private static boolean isToday(Date date) {
        // Compares days only, against the current date, so any time on today matches; null is
        // never today.
        return date != null && HRDateTimeUtils.dayEquals(date, HRDateTimeUtils.getNowDate());
    }
}
