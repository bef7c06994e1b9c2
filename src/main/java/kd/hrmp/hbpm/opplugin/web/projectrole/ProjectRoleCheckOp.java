package kd.hrmp.hbpm.opplugin.web.projectrole;

import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description：项目角色审核
 */
public class ProjectRoleCheckOp extends HRDataBaseOp  {
}
