/*
 * Resolves the orgs a user may handle positions in by asking the platform permission service for
 * every permission org of one fixed app, position entity and permission item. The no-argument form
 * takes the user from the current request context. getHasPermAdminOrg repacks the same lookup into
 * an AuthorizedOrgResult.
 */
package kd.hrmp.hbpm.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * 岗位权限工具
 */
public class PositionPermissionUtil {

    private static final String APP_ID = "homs";

    private static final String POSITION_ENTITY = "homs_position";

    /**
     * Permission item sent together with APP_ID and POSITION_ENTITY by both the current-user and
     * the admin-org lookups.
     */
    private static final String PERM_ITEM_ID = "47150e89000000ac";

    private PositionPermissionUtil() {
    }

    /**
     * Orgs the current user may handle positions for.
     */
    public static HasPermOrgResult getPosHasPermOrg() {
        return getPosHasPermOrg(RequestContext.get().getCurrUserId(), APP_ID, POSITION_ENTITY, PERM_ITEM_ID);
    }

    public static HasPermOrgResult getPosHasPermOrg(long userId, String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber, permItemId);
    }

    /**
     * Admin orgs the user is authorized for on positions.
     */
    public static AuthorizedOrgResult getHasPermAdminOrg(long userId) {
        HasPermOrgResult result = getPosHasPermOrg(userId, APP_ID, POSITION_ENTITY, PERM_ITEM_ID);
        // The all-orgs flag is carried over with the org list, so a caller can tell full
        // permission apart from an empty list.
        return new AuthorizedOrgResult(result.hasAllOrgPerm(), result.getHasPermOrgs());
    }
}
