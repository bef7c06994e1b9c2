// Stand-in for the host platform (not the real one): HR base of base-data operation plug-ins (adds nothing to the platform base here).
package kd.hr.hbp.opplugin.web.config;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class HRBaseDataOp extends AbstractOperationServicePlugIn {
}
