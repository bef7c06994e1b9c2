/*
 * Saves standard positions by registering validators in a fixed order and, when the caller asks,
 * stopping before the write. Rows pass StandardPositionValidator first, then the job level and
 * grade range check built on JobLevelGradeRangeImportSaveCheck, then any validators supplied
 * through the name-uniqueness extension point, and last StandardPostitionBsedValidator. The admin
 * org field is loaded for all of them. The isInitValidate option turns the save into a
 * validation-only run.
 */
package kd.hrmp.hbpm.opplugin.web.position;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.config.HRBaseDataOp;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeImportSaveCheck;
import kd.hrmp.hbpm.opplugin.web.position.validate.JobLevelGradeRangeImportValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.StandardPositionValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.StandardPostitionBsedValidator;
import kd.hrmp.hbpm.opplugin.web.position.validate.ext.DefaultNameUniqueIValidator;
import kd.sdk.hr.hrmp.hbpm.extpoint.IValidatorExtend;

public class StandardPositionSaveOp extends HRBaseDataOp {

    private static final Log logger = LogFactory.getLog(StandardPositionSaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new StandardPositionValidator());
        args.addValidator(new JobLevelGradeRangeImportValidator(new JobLevelGradeRangeImportSaveCheck()));
        // Resolves the IValidatorExtend plugin registered under this extension key, with
        // DefaultNameUniqueIValidator given as the default implementation.
        PluginProxy<IValidatorExtend> validatorExtendPluginProxy = PluginProxy.create(new DefaultNameUniqueIValidator(),
            IValidatorExtend.class,
            "kd.hr.hbpm.opplugin.web.position.validate.ext.namevalidator");
        validatorExtendPluginProxy.callReplaceIfPresent(extendPlugin -> {
            logger.info(String.format("standardposition proxy plugin: %s", extendPlugin.getClass()));
            // 增加扩展的校验器列表
            logger.info("before callReplace getExtendValidator");
            List<AbstractValidator> extendValidators = extendPlugin.getExtendValidator();
            // A null list from the extension adds nothing. Each returned validator is added in
            // list order, ahead of the effective-date validator registered below.
            if (extendValidators != null) {
                for (AbstractValidator extendValidator : extendValidators) {
                    args.addValidator(extendValidator);
                }
            }
            logger.info("after callReplace getExtendValidator");
            // The callback's return value is not used here.
            return null;
        });

        args.addValidator(new StandardPostitionBsedValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs preparePropertysEventArgs) {
        List<String> changeFields = preparePropertysEventArgs.getFieldKeys();
        // Loads the admin org field with every row so the registered validators can read it.
        changeFields.add("adminorg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        // Only the exact string "true" cancels. A missing option defaults to "false", so a normal
        // save goes ahead.
        String isInitValidate = getOption().getVariableValue("isInitValidate", "false");
        if (StringUtils.isNotEmpty(isInitValidate) && "true".equals(isInitValidate)) {
            // Cancelling here stops the operation before it writes the rows.
            args.setCancel(true);
        }
    }

}
