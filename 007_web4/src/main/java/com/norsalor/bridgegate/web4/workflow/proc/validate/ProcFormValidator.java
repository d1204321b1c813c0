/*
 * Validates message queue forms for the edit and create actions. Each problem is added as a
 * separate localized global error through Errors.reject with a null code. Local name checks run
 * first. Then the AdminPersister singleton is asked whether the name is well formed and, for a new
 * queue, whether it already exists. If the persister throws, support is notified and the form is
 * rejected.
 */
package com.norsalor.bridgegate.web4.workflow.proc.validate;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.bridgegate.web4.workflow.proc.MsgQueParams;
import com.norsalor.util.FileUtil;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class ProcFormValidator extends AbstractMultiActionValidator {

	public void validate(MsgQueParams form, Errors errors) {

	}

	/**
	 * Checks each queue in the form's list, not the form's own queue name. A null list is treated
	 * as empty and yields no errors. The checks do not stop at the first failure, so one queue can
	 * add several messages.
	 */
	public void editMsgQueValidate(MsgQueParams form, Errors errors) {
		ArrayList<MsgQueParams> msgQueList = form.getMsgQueParamsList();

		if (msgQueList == null)
			msgQueList = new ArrayList<MsgQueParams>();

        for (MsgQueParams msgQueParams : msgQueList) {
            if (StringUtils.isBlank(msgQueParams.getQueueName())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_NULL", LocaleContextHolder.getLocale()));
            } else {
                // Only names longer than 200 characters are refused. A name of exactly 200
                // characters passes.
                if (msgQueParams.getQueueName().length() > 200) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_LENGTH_GRTR_200_CHARS", LocaleContextHolder.getLocale()));                }
                if (msgQueParams.getQueueName().length() == 0) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_BLANK", LocaleContextHolder.getLocale()));                }
                // FileUtil decides which characters are allowed. A name can fail this check and
                // the length or slash checks at the same time.
                if (!FileUtil.validateQueueName(msgQueParams.getQueueName())) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_INVALID_CHARS", LocaleContextHolder.getLocale()));                }
                // Only the exact word, in any letter case, is refused. A longer name that contains
                // it passes this check.
                if (msgQueParams.getQueueName().equalsIgnoreCase("bridgegate")) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_NEEDS_MORE_THAN_BG", LocaleContextHolder.getLocale()));                }
                if (msgQueParams.getQueueName().endsWith("/")) {

                    errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_ENDS_WITH_SLASH", LocaleContextHolder.getLocale()));                    }
            }
            // The persister check runs for every entry, even one with a blank name, because it
            // sits outside the else branch.
            try {
                AdminPersister ap = AdminPersister.getInstance();
                boolean isMsgQueWellFormed = ap
                        .isJMSMessageQueueWellFormed(msgQueParams.getQueueName());
                if (!isMsgQueWellFormed) {
                    errors.reject(null, LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_IS_NOT_WELL_FORMED", LocaleContextHolder.getLocale()));
                }
            } catch (Exception e) {
                // The stack trace is printed and support gets the exception message. The rejection
                // that follows still marks the form as failed.
                e.printStackTrace();
                BridgeGateController
                        .notifyBridgeGateSupport(
                                "BridgeGate Portal Exception",
                                e.getMessage());
                errors.reject(null, LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_", LocaleContextHolder.getLocale()) + " "+msgQueParams.getQueueName() +" "+LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS", LocaleContextHolder.getLocale()));            }
        }

	}

	/**
	 * Applies the same local name rules as the edit path to the single name on a new-queue form.
	 * Then it checks existence and well-formedness through the persister.
	 */
	public void newMsgQueValidate(MsgQueParams form, Errors errors) {

		if (StringUtils.isBlank(form.getQueueName())) {
			errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_NULL", LocaleContextHolder.getLocale()));
		}else {
			if (form.getQueueName().length() > 200) {
				errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_LENGTH_GRTR_200_CHARS", LocaleContextHolder.getLocale()));
			}
			if (form.getQueueName().length() == 0) {
				errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_BLANK", LocaleContextHolder.getLocale()));
			}
			if (!FileUtil.validateQueueName(form.getQueueName())) {
				errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_INVALID_CHARS", LocaleContextHolder.getLocale()));
			}
			if (form.getQueueName().equalsIgnoreCase("bridgegate")) {
				errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_NEEDS_MORE_THAN_BG", LocaleContextHolder.getLocale()));
			}
				if (form.getQueueName().endsWith("/")) {
					errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_MQUE_ENDS_WITH_SLASH", LocaleContextHolder.getLocale()));
				}
		}
		try {
			AdminPersister ap = AdminPersister.getInstance();

			// Existence is looked up by the queue name together with the form's queue type.
			boolean doesMsgQueExist = ap.doesJMSMessageQueueExist(
					form.getQueueName(), form.getQueueType());

			if (doesMsgQueExist) {
                errors.reject(null, LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_", LocaleContextHolder.getLocale()) + " "+form.getQueueName() +" "+LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
			}

			// This check runs even after a name is found to exist, so an existing, badly formed
			// name adds two errors.
			boolean isMsgQueWellFormed = ap
					.isJMSMessageQueueWellFormed(form.getQueueName());

			if (!isMsgQueWellFormed) {
                errors.reject(null, LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_IS_NOT_WELL_FORMED", LocaleContextHolder.getLocale()));
			}
		} catch (Exception e) {
			// If either persister call throws, no later persister check runs. Support is notified
			// and the form is rejected with a message that contains the queue name.
			e.printStackTrace();
			BridgeGateController
					.notifyBridgeGateSupport(
							"BridgeGate Portal Exception",
							e.getMessage());
            errors.reject(null, LocalizedText.getLocalizedString("FRG_ACC_MSGQUE_ENTERED_", LocaleContextHolder.getLocale()) + " "+form.getQueueName() +" "+LocalizedText.getLocalizedString("_ERR_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
		}
	}

	/**
	 * Returns true for any class, so this validator never declines a command object because of its
	 * type.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public boolean supports(Class clazz) {
		return true;
	}
}
