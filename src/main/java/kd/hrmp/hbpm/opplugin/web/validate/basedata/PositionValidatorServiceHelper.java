/*
 * Independent checks on position data. Each returns a localized message when the check fails and
 * null when it passes, so a caller can add any non-null result as an error. Date comparisons go by
 * day through HRDateTimeUtils, and the before/after checks pass when either date is null. The
 * permission checks pass when the user has full org permission or the org is empty. isSkip reports
 * whether a check name is listed in a system property.
 */
package kd.hrmp.hbpm.opplugin.web.validate.basedata;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;

/**
 * Shared position checks; each returns the message of a failed check, or null when it passes.
 */
public class PositionValidatorServiceHelper {

    /**
     * Setting that lists, comma separated, the names of the checks to skip.
     */
    private static final String SKIP_SETTING = "hbpm.position.skipvalidate";

    /**
     * Resource project used for every message lookup in this class.
     */
    private static final String PROJECT = "hrmp-hbpm-business";

    /**
     * The message key is the fixed prefix plus n, so each message needs its own n, and that n must
     * match the stored resources.
     */
    private static String msg(String text, int n) {
        return ResManager.loadKDString(text, "PositionValidatorServiceHelper_" + n, PROJECT);
    }

    private static Date date(DynamicObject dy, String key) {
        // A null object gives a null date, and the date checks treat a null date as passing.
        return dy == null ? null : dy.getDate(key);
    }

    private static boolean before(Date date, Date other) {
        // Returns false when either date is null, so a missing date never fails a before check.
        return date != null && other != null && HRDateTimeUtils.dayBefore(date, other);
    }

    private static boolean sameDay(Date date, Date other) {
        // Two nulls count as the same day, one null against a date does not, and two dates compare
        // by day only.
        return date == null ? other == null : other != null && HRDateTimeUtils.dayEquals(date, other);
    }

    public boolean isSkip(String methodName) {
        String skip = System.getProperty(SKIP_SETTING);
        // Names are split on commas and matched whole, with no trimming. With "a, b", "a" and " b"
        // are skipped, but "b" is not.
        return HRStringUtils.isNotEmpty(skip) && Arrays.asList(skip.split(",")).contains(methodName);
    }

    public String validateAdminOrgEnable(DynamicObject adminorg) {
        // A null admin org passes, and any enable value other than "1" fails.
        if (adminorg != null && !"1".equals(adminorg.getString("enable"))) {
            return msg("The administrative organization is disabled.", 1);
        }
        return null;
    }

    public String validateBSedLessAssignDate(Date bsed, Date assignDate) {
        // A bsed on the same day as assignDate passes; only a later day fails.
        if (bsed != null && assignDate != null && HRDateTimeUtils.dayAfter(bsed, assignDate)) {
            return msg("The effective date must be on or before the current date.", 2);
        }
        return null;
    }

    public String validateBSedAndAdminOrgEstablishmentDate(Date bsed, DynamicObject adminorg) {
        // The admin org's establishmentdate is read through date, so a null admin org passes.
        if (before(bsed, date(adminorg, "establishmentdate"))) {
            return msg("The effective date cannot be earlier than the establishment date of the administrative organization.", 3);
        }
        return null;
    }

    public String validateBSedAndEstablishmentDate(Date bsed, Date establishmentdate) {
        if (before(bsed, establishmentdate)) {
            return msg("The effective date cannot be earlier than the establishment date.", 4);
        }
        return null;
    }

    public String validateEstablishLessParentFirstBsed(Date bsed, DynamicObject parent) {
        // Compares against the parent's firstbsed; a null parent, or a parent without that date,
        // passes.
        if (before(bsed, date(parent, "firstbsed"))) {
            return msg("The effective date cannot be earlier than the first effective date of the parent position.", 5);
        }
        return null;
    }

    public String validateCountryAndCity(DynamicObject countryregion, DynamicObject city) {
        // Passes when the country or the city is missing, or when the city has no country (id 0).
        // Only two differing country ids fail.
        if (countryregion != null && city != null && city.getLong("country.id") != 0
                && city.getLong("country.id") != countryregion.getLong("id")) {
            return msg("The city does not belong to the selected country or region.", 6);
        }
        return null;
    }

    public String validateOrgNotNull(DynamicObject org) {
        return HRObjectUtils.isEmpty(org) ? msg("The organization cannot be empty.", 7) : null;
    }

    public String validateBSed(Date bsed) {
        return bsed == null ? msg("The effective date cannot be empty.", 8) : null;
    }

    public String validateAdminorgNotNull(DynamicObject adminorg) {
        return HRObjectUtils.isEmpty(adminorg) ? msg("The administrative organization cannot be empty.", 9) : null;
    }

    public String validateAdminorgIsvirtual(DynamicObject adminorg) {
        // adminorg must not be null here; the empty case is left to validateAdminorgNotNull.
        if (adminorg.getBoolean("isvirtualorg")) {
            return msg("The administrative organization of a position cannot be a virtual organization.", 10);
        }
        return null;
    }

    /**
     * The parent is complete when it has an admin org and its initialisation is complete.
     */
    public String validateParentIsComplete(DynamicObject parent) {
        if (HRObjectUtils.isEmpty(parent.getDynamicObject("adminorg")) || !PositionServiceHelper.isInitComplete(parent)) {
            // The parent's number fills %s in the loaded message, so a translated text must keep
            // the placeholder.
            return String.format(msg("The data of parent position \"%s\" is incomplete.", 11), parent.getString("number"));
        }
        return null;
    }

    public String validateIsInitComplete(DynamicObject position) {
        if (!PositionServiceHelper.isInitComplete(position)) {
            return msg("The position's initialization is not complete, so it cannot be updated.", 12);
        }
        return null;
    }

    public String validateAdminOrgIsChange(DynamicObject position, Map<String, DynamicObject> storedByNumber) {
        // Stored rows are matched by number, so a position with no stored row counts as new and
        // passes.
        DynamicObject stored = storedByNumber.get(position.getString("number"));
        if (stored != null && stored.getLong("adminorg.id") != position.getLong("adminorg.id")) {
            return msg("The administrative organization cannot be changed.", 13);
        }
        return null;
    }

    public String validatePositionTypeIsEmpty(DynamicObject position) {
        if (HRStringUtils.isEmpty(position.getString("positiontype"))) {
            return msg("The position type cannot be empty.", 14);
        }
        return null;
    }

    public String validateEstabDateIsChange(DynamicObject position, Map<String, DynamicObject> storedByNumber) {
        DynamicObject stored = storedByNumber.get(position.getString("number"));
        // Establishment dates compare by day through sameDay, so a change of time of day alone
        // passes, but clearing or setting the date fails.
        if (stored != null && !sameDay(stored.getDate("establishmentdate"), position.getDate("establishmentdate"))) {
            return msg("The establishment date cannot be changed.", 15);
        }
        return null;
    }

    public String validateParentIsModifier(long newParentId, long oldParentId, Date oldBsed) {
        // Only the parent ids are compared. The message assumes the caller invokes this check only
        // when the new effective date is earlier than oldBsed, and it shows oldBsed as yyyy-MM-dd.
        if (newParentId != oldParentId) {
            return String.format(msg("The parent position cannot be changed when the effective date is earlier than the original effective date (%s).", 16),
                    HRDateTimeUtils.format(oldBsed, "yyyy-MM-dd"));
        }
        return null;
    }

    public String validateFirstBsed(Date bsed, Date firstBsed) {
        if (before(bsed, firstBsed)) {
            // firstBsed fills %s as yyyy-MM-dd; a bsed on the same day as firstBsed passes.
            return String.format(msg("The effective date cannot be earlier than the first effective date (%s).", 17),
                    HRDateTimeUtils.format(firstBsed, "yyyy-MM-dd"));
        }
        return null;
    }

    public String validateOrgHasPerm(DynamicObject org, HasPermOrgResult perm) {
        // Full permission or an empty org returns before the list is read. After that, a null list
        // fails just like an org id missing from it.
        if (perm.hasAllOrgPerm() || HRObjectUtils.isEmpty(org)) {
            return null;
        }
        List<Long> orgs = perm.getHasPermOrgs();
        if (orgs == null || !orgs.contains(org.getLong("id"))) {
            return msg("The organization is outside your permission scope. Please modify it.", 18);
        }
        return null;
    }

    public String validateAdminOrgHasPerm(DynamicObject adminorg, AuthorizedOrgResult auth) {
        // Same order as validateOrgHasPerm, but reads the flag and list from an
        // AuthorizedOrgResult.
        if (HRObjectUtils.isEmpty(adminorg) || auth.isHasAllOrgPerm()) {
            return null;
        }
        List<Long> orgs = auth.getHasPermOrgs();
        if (orgs == null || !orgs.contains(adminorg.getLong("id"))) {
            return msg("The administrative organization is outside your permission scope. Please modify it.", 19);
        }
        return null;
    }

    public String validateParentPositionEnable(DynamicObject parent, String positionName) {
        // A null parent passes, and positionName fills %s in the message.
        if (parent != null && !"1".equals(parent.getString("enable"))) {
            return String.format(msg("The parent position of position \"%s\" is not enabled.", 20), positionName);
        }
        return null;
    }

    public String validatePositionEnable(DynamicObject position) {
        if (!"1".equals(position.getString("enable"))) {
            return msg("The position is not enabled, so its reporting relations cannot be maintained.", 21);
        }
        return null;
    }

    public String validateMustForReportType(DynamicObject reportType) {
        return HRObjectUtils.isEmpty(reportType) ? msg("Please fill in \"Report type\".", 22) : null;
    }

    public String validateMustForTargetWorkRole(DynamicObject targetWorkRole) {
        return HRObjectUtils.isEmpty(targetWorkRole) ? msg("Please fill in \"Target work role\".", 23) : null;
    }

    /**
     * Adds a new report type id to the caller's list, so uniqueness holds within that list.
     */
    public String validateReportTypeUnique(List<Long> reportTypeIds, DynamicObject reportType) {
        // An empty report type is neither recorded nor failed; the must-fill rule belongs to
        // validateMustForReportType.
        if (HRObjectUtils.isEmpty(reportType)) {
            return null;
        }
        long id = reportType.getLong("id");
        // Example: with the list [5], type 5 fails, while type 7 passes and the list becomes [5,
        // 7], so the next 7 fails.
        if (reportTypeIds.contains(id)) {
            return String.format(msg("Report type \"%s\" is repeated.", 24), reportType.getString("name"));
        }
        reportTypeIds.add(id);
        return null;
    }
}
