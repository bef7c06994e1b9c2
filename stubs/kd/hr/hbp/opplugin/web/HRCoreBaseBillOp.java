// Stand-in for the host platform (not the real one): HR base of operation plug-ins (adds nothing to the platform base here).
package kd.hr.hbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRCoreBaseBillOp extends AbstractOperationServicePlugIn {
}
