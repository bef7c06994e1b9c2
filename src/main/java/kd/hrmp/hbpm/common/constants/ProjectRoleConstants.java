package kd.hrmp.hbpm.common.constants;

import kd.bos.orm.query.QFilter;

/**
 * Constants of project roles: ids of the preset change types, operations, scenes and sub-scenes,
 * and shared filters.
 */
public interface ProjectRoleConstants {

    // 变动类型
    Long PR_CHANGE_TYPE_ADD = 1010L;
    Long CHANGE_TYPE_INFO = 1020L;
    Long CHANGE_TYPE_DISABLE = 1030L;

    // 变动操作
    Long CHANGE_OPERATE_NEW = 2010L;
    Long CHANGE_OPERATE_INFO = 2020L;
    Long CHANGE_OPERATE_DISABLE = 2030L;

    // 变动场景
    Long PR_CHANGE_SCENE_ADD = 3010L;
    Long PR_CHANGE_SCENE_UPDATE = 3020L;
    Long PR_CHANGE_SCENE_DISABLE = 3030L;

    // 变动子场景：主负责角色替换
    Long PR_CHANGE_SUB_SCENE_DUTY_REPLACE = 4010L;
    Long PR_CHANGE_SUB_SCENE_DUTY_BE_REPLACE = 4020L;

    // 预置的行政汇报关系类型，其余类型为协作（非行政）关系
    Long ADMIN_REPORT_TYPE_ID = 1010L;

    QFilter FILTER_IS_CURRENT_VERSION = new QFilter("iscurrentversion", "=", "1");
    QFilter Q_FILTER_ENABLE = new QFilter("enable", "=", "1");
}
