/*
 * Operation plugin for report relation types that loads the name and org team type fields and
 * checks them with a NameValidator.
 */
package kd.hrmp.hbpm.opplugin.web.basedata;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbpm.opplugin.web.validate.basedata.NameValidator;

/**
 *  汇报关系类型插件
 */
public class ReportRelTypeOP extends HRDataBaseOp {

    /**
     * Both fields are added here so they are loaded on the entities the validator later reads.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("orgteamtype");
    }

    /**
     * The validator is built with the same two field keys that were loaded above.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new NameValidator("name", "orgteamtype"));
    }


}
